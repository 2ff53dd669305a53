/*
 * Scrolls every time series collection in a list to a requested index through one call to
 * JFreeChartUtil.scrollToTimeSeriesCollectionDatasetMX. The call is wrapped in a Runnable, handed
 * to this object's RunLastRunnableOnly, and run while holding the source document's lock. Any
 * exception is logged inside the task.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto;

import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.wigets.RunLastRunnableOnly;

import java.util.List;

import org.jfree.data.time.TimeSeriesCollection;
import org.w3c.dom.Document;

/**
 * Scrolls a list of time series collections to a given index.
 */
public class MXLineScrollToImpl
    implements ScrollTo
{
    /**
     * The caller's own list is stored by reference, not copied, so the collections it holds are
     * the ones changed on each scroll.
     */
    private List<TimeSeriesCollection> datasetList = null;
    private Document source = null;

    private RunLastRunnableOnly runLastRunnableOnly = null;

    public MXLineScrollToImpl(List<TimeSeriesCollection> datasetList, Document source)
    {
        super();
        this.datasetList = datasetList;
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
                        // Unlike the plot-based classes, this locks only source. Neither the list
                        // nor its collections are synchronized on here.
                        synchronized(source)
                        {
                            JFreeChartUtil.scrollToTimeSeriesCollectionDatasetMX(
                                    index,
                                    datasetList,
                                    source);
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
