/*
 * Scrolls a TimeSeriesCollection to a requested index through
 * JFreeChartUtil.scrollToTimeSeriesCollectionDataset. The call is wrapped in a Runnable and handed
 * to this object's RunLastRunnableOnly. The task holds the collection's lock and then the source
 * document's lock, and logs any exception it throws.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto;

import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.wigets.RunLastRunnableOnly;

import org.jfree.data.time.TimeSeriesCollection;
import org.w3c.dom.Document;

/**
 * TimeSeriesCollection equivalent of <code>PieCategoryScrollTo</code>.
 *
 * @see PieCategoryScrollTo
 */
public class TimeSeriesCollectionScrollToImpl
    implements ScrollTo
{
    private TimeSeriesCollection tsc = null;
    private Document source = null;
    private RunLastRunnableOnly runLastRunnableOnly = null;

    public TimeSeriesCollectionScrollToImpl(TimeSeriesCollection tsc, Document source)
    {
        super();
        this.tsc = tsc;
        this.source = source;

        runLastRunnableOnly = new RunLastRunnableOnly();
    }

    public void scrollTo(final int index)
    {
        Runnable r =
            new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Locks the collection before source, matching the plot-then-source order
                        // used by the category and pie classes.
                        synchronized(tsc)
                        {
                            synchronized(source)
                            {
                                JFreeChartUtil
                                    .scrollToTimeSeriesCollectionDataset(index, tsc, source);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        ExceptionUtil.logException(e);
                    }
                }
            };

        runLastRunnableOnly.add(r);
    }
}
