/*
 * Scrolls a table XY plot by building a new TableXYDataset for a computed start index and putting
 * it in place as dataset 0. It then builds a date axis from that dataset, with change notification
 * switched off, and fires a single DatasetChangeEvent at the end. Each request is wrapped in a
 * Runnable and queued on this object's RunLastRunnableOnly, and exceptions are logged inside the
 * task.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto;

import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.RunLastRunnableOnly;

import java.util.Arrays;

import org.jfree.chart.axis.ShowcaseDateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.xy.TableXYDataset;
import org.w3c.dom.Document;

/**
 * Scrolls a table XY plot by rebuilding its dataset for a given index.
 */
public class TableXYScrollToImpl
    implements ScrollTo
{
    private XYPlot plot = null;
    private Document source = null;
    /**
     * The view width, in points, taken from the source document when the object is built. It is
     * not recomputed on later scrolls.
     */
    private int viewInt = -1;

    private RunLastRunnableOnly runLastRunnableOnly = null;

    public TableXYScrollToImpl(XYPlot plot, Document source)
    {
        super();
        this.plot = plot;
        this.source = source;

        viewInt =
            ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);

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
                        TableXYDataset dataset = null;
                        synchronized(source)
                        {
                            int numPoints = GraphUtil.numPointsInSeries(0, source);
                            // Counts the start back from the end of series 0. With 100 points and
                            // a view of 20, index 0 gives 80 (the last 20 points) and index 80
                            // gives 0. The point count is read under the lock, so it matches the
                            // dataset built from it.
                            int newIndex = numPoints - viewInt - index;
                            dataset =
                                JFreeChartUtil.createTableXYDataset(newIndex, source);
                        }

                        // set dataset without firing an event
                        plot.setNotify(false);
                        // Notification was switched off first, so this swap and the axis change
                        // below do not each trigger a redraw.
                        plot.setDataset(0, dataset);

                        // rebuild the date axis for the new dataset
                        ShowcaseDateAxis sda = new ShowcaseDateAxis("", dataset);
                        plot.setDomainAxis(1, sda, false); // don't notify
                        // Points dataset 0 at the new date axis (index 1) first and at axis 0
                        // second.
                        plot.mapDatasetToDomainAxes(0, Arrays.asList(1, 0));

                        // Fire dataset change event instead
                        plot.setNotify(true);
                        DatasetChangeEvent event = new DatasetChangeEvent(this, dataset);
                        // Notification is back on, so this one event tells the plot's listeners
                        // about the dataset, the axis and the mapping at once.
                        plot.datasetChanged(event);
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
