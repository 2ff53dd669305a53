/*
 * Applies a combined high-low XY plot's dataset to a requested index, then gives the plot a new
 * date axis built from the updated dataset. The work is wrapped in a Runnable and handed to this
 * object's RunLastRunnableOnly. Only the source document is locked while JFreeChartUtil changes
 * the data. Exceptions are logged inside the task.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto;

import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.wigets.RunLastRunnableOnly;

import java.util.Arrays;

import org.jfree.chart.axis.ShowcaseDateAxis;
import org.jfree.chart.plot.XYPlot;
import org.w3c.dom.Document;

public class HiLoScrollToImpl
    implements ScrollTo
{
    private XYPlot plot = null;
    private Document source = null;
    private RunLastRunnableOnly runLastRunnableOnly = null;

    public HiLoScrollToImpl(XYPlot plot, Document source)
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
                        // Only source is locked. The axis rebuild below runs after the lock is
                        // released and reads plot.getDataset(), which is dataset 0.
                        synchronized(source)
                        {
                            JFreeChartUtil
                                .scrollToHiLoCombinedDataset(
                                    index,
                                    plot,
                                    source);
                        }
                        // rebuild the date axis for the scrolled dataset
                        ShowcaseDateAxis sda = new ShowcaseDateAxis("", plot.getDataset());
                        plot.setDomainAxis(1, sda, false); // don't notify
                        // Maps dataset 0 to domain axes 1 and 0, listing the freshly built axis 1
                        // first, so the dataset is laid out against the new dates.
                        plot.mapDatasetToDomainAxes(0, Arrays.asList(1, 0));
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
