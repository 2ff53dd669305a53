/*
 * Applies a category plot's dataset to a requested index. scrollTo does not do the work itself: it
 * wraps a call to JFreeChartUtil.scrollToCategoryDataset in a Runnable and hands it to this
 * object's own RunLastRunnableOnly. The task locks the plot and then the source document while it
 * runs, and it logs any exception rather than letting it escape.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto;

import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.wigets.RunLastRunnableOnly;

import org.jfree.chart.plot.CategoryPlot;
import org.w3c.dom.Document;

/**
 * CategoryDataset equivalent of <code>PieCategoryScrollTo</code>.
 *
 * @see PieCategoryScrollTo
 */
public class CategoryScrollToImpl
    implements ScrollTo
{
    private CategoryPlot plot = null;
    private Document source = null;
    private RunLastRunnableOnly runLastRunnableOnly = null;

    public CategoryScrollToImpl(CategoryPlot plot, Document source)
    {
        super();
        this.plot = plot;
        this.source = source;

        runLastRunnableOnly =
            new RunLastRunnableOnly();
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
                        // Locks are taken plot first, then source. Other code that holds both
                        // should use the same order, or two threads could each wait on the other's
                        // lock.
                        synchronized(plot)
                        {
                            synchronized(source)
                            {
                                JFreeChartUtil
                                    .scrollToCategoryDataset(index, plot, source);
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
