/*
 * Builds a scrollable JFreeChart time-series panel, and a matching bar renderer, from the XML
 * document that a DocumentFactory supplies. createShowcaseJPanelForTimeSeriesCollection reads the
 * document once. It turns the document into a TimeSeriesCollection and an XYPlot, then nests the
 * ChartPanel inside a ShowcaseJPanelImpl, a scrollable decorator and an error panel. After that it
 * wires scrolling, double-click, markers, the popup menu and live updates, and returns the error
 * panel. configureDatePlot is called on that path to add a second date axis. createBarRenderer is
 * a separate helper whose result a caller may pass in as the renderer.
 */
package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.ShowcaseSerializable;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.impl.ErrorShowcaseJPanelImpl;
import com.mivazo.showcase.applet.showcasejpanel.impl.ScrollableDecoratorShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.impl.ShowcaseJPanelImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.DefaultShowcaseJPanelSerializer;
import com.mivazo.showcase.applet.showcasejpanel.widgets.MinMaxDoubleHolder;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableDecorator;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableValueAndMaxHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesScrollableValueAndMaxHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollTo;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollToAdjustmentListener;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.TimeSeriesCollectionScrollToImpl;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.wigets.TimeSeriesToolTipHelper;
import com.mivazo.showcase.applet.utils.wigets.ToolTipHelper;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ShowcaseDateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYShowcaseBarRenderer;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.w3c.dom.Document;

public class TimeSeriesShowcaseJPanelUtil {
	
    private TimeSeriesShowcaseJPanelUtil() {

    }

    /**
     * The renderer is built even when the document cannot be read: the exception is only logged,
     * and source stays null and is handed to GraphUtil.numPointsInSeries as is.
     */
    public static XYShowcaseBarRenderer createBarRenderer(final DocumentFactory documentFactory) {
        Document source = null;
        try {
            source = documentFactory.getDocument();
        } catch (final Exception e) {
            ExceptionUtil.logException(e);
        }
        final XYShowcaseBarRenderer renderer = new XYShowcaseBarRenderer();
        // In the tooltip pattern, {0} is the series name, {1} the x value shown as a time of day
        // and {2} the y value in the default number format.
        renderer.setToolTipGenerator(new StandardXYToolTipGenerator("{0}: ({1}, {2})",
                DateFormat.getTimeInstance(),
                NumberFormat.getInstance()));
        final ColorFactory cf = new ColorFactory();
        int ii;
        // The count returned for index 0 bounds the loop, so series indexes 0 to n-1 each get
        // their own gradientPaintFactory result; with n of 3, indexes 0, 1 and 2 are painted.
        final int numSeries = GraphUtil.numPointsInSeries(0, source);
        for (ii = 0; ii < numSeries; ii++) {
            renderer.setSeriesPaint(ii, cf.gradientPaintFactory());
        }

        return renderer;

    }

    /**
     * Returns null if any step throws, because the exception goes to
     * ExceptionUtil.exceptionOccured and panel is never assigned, so callers must handle a null
     * result.
     */
    public static ShowcaseJPanel createShowcaseJPanelForTimeSeriesCollection(final GraphChangeListener graphChangeListener,
    		final NewGraphListener newGraphListener,
            final GlobalHelper globalHelper,
            final DocumentFactory documentFactory,
            final XYItemRenderer renderer,
            final ShowcaseJPanelFactory showcaseJPanelFactory,
            final boolean isVertical) {
        ShowcaseJPanel panel = null;
        try {
            final Document source = documentFactory.getDocument();
            final TimeSeriesCollection dataset = JFreeChartUtil.createTimeSeriesCollectionDataset(source);
            final SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
            final DateAxis domainAxis = new DateAxis(seriesDocumentHelper.getXAxisName());
            final NumberAxis rangeAxis = new NumberAxis(seriesDocumentHelper.getYAxisName());

            final XYPlot plot = new XYPlot(dataset, domainAxis, rangeAxis, renderer);
            // This adds a second domain axis to the plot built above and maps dataset 0 onto both
            // axes.
            configureDatePlot(plot, dataset, seriesDocumentHelper.getXAxisName());
            // isVertical also decides the orientation of the scrollable decorator built further
            // down, so the plot and its scrollbar follow the same flag.
            if (isVertical) {
                plot.setOrientation(PlotOrientation.VERTICAL);
            } else {
                plot.setOrientation(PlotOrientation.HORIZONTAL);
            }
            final String chartNameString = seriesDocumentHelper.getGraphName();
            final JFreeChart chart =
                new JFreeChart(chartNameString,
                        JFreeChart.DEFAULT_TITLE_FONT,
                        plot,
                        true);

            final ToolTipHelper tth = new TimeSeriesToolTipHelper(source);
            final ChartPanel chartPanel = JFreeChartUtil.createChartPanel(chart,
                    chartNameString,
                    tth);

            final MinMaxDoubleHolder mmdh = seriesDocumentHelper.getYAxisMinMax();
            // Y limits are applied only when the document provides them; otherwise the axis keeps
            // its automatic range.
            if (mmdh!=null) {
                    mmdh.applyTo(rangeAxis);
            }

            // scrollTo is reached only through scrollToAdjustmentListener, which is attached to
            // the decorator's adjustment events below.
            final ScrollTo scrollTo = new TimeSeriesCollectionScrollToImpl(dataset, source);

            final ScrollToAdjustmentListener scrollToAdjustmentListener =
                new ScrollToAdjustmentListener(scrollTo);
            final ShowcaseSerializable showcaseSerializable = new DefaultShowcaseJPanelSerializer(
                    showcaseJPanelFactory,
                    documentFactory);
            final ShowcaseJPanelImpl nestedPanel = new ShowcaseJPanelImpl(chartPanel, showcaseSerializable);

            final ScrollableDecoratorShowcaseJPanel topPanel = new ScrollableDecoratorShowcaseJPanel(isVertical);
            // One object serves under two types: topPanel is the component that gets nested and
            // checked for visibility, and scrollableDecorator is the face used for scroll setup
            // and update handling.
            final ScrollableDecorator scrollableDecorator = topPanel;

            final ScrollableValueAndMaxHelper scrollableValueAndMaxHelper =
                new SeriesScrollableValueAndMaxHelperImpl(source);
            // The initial scroll value and maximum from the document are set before the adjustment
            // listener is added.
            scrollableValueAndMaxHelper.applyTo(scrollableDecorator);

            scrollableDecorator.addAdjustmentListener(scrollToAdjustmentListener);
            scrollableDecorator.setShowcaseJPanel(nestedPanel);

            DoubleClickUtil.setTimeSeries(source, newGraphListener, chartPanel);

            final JPopupMenu topRightClickPopupMenu =
                RightClickPopupMenuUtil.createDefaultJPopupMenuForSeries(
                        documentFactory,
                        showcaseJPanelFactory,
                        graphChangeListener,
                        newGraphListener,
                        globalHelper,
                        rangeAxis,
                        "TimeSeriesDefaultGraphs.xml");


            final ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface =
                new ErrorShowcaseJPanelImpl(
                		graphChangeListener);
            // The finished nesting runs, from outside in: error panel, topPanel, nestedPanel,
            // chartPanel.
            errorShowcaseJPanelInterface.setNestedComponent(topPanel);


            synchronized (dataset) { // TimeSeriesCollectionScrollToImpl refills it under this lock
                JFreeChartUtil.initXYPlotMarkers(
                        chartPanel,
                        errorShowcaseJPanelInterface,
                        source);
            }

            // The range-marker item follows the default series items; configureScrollable may then
            // append a pause item, so menu order depends on this call order.
            topRightClickPopupMenu.add(RightClickPopupMenuUtil.createRangeMarkerJMenuItemForTimeSeries(chartPanel, source));
            UpdateConfigurator.configureScrollable(topRightClickPopupMenu,
                    scrollableDecorator,
                    topPanel,
                    source,
                    errorShowcaseJPanelInterface,
                    globalHelper);

            // The popup is attached only after every item has been added.
            chartPanel.setPopupMenu(topRightClickPopupMenu);
            // The cast requires ErrorShowcaseJPanelImpl to be a ShowcaseJPanel; a
            // ClassCastException would be caught above and yield null.
            panel = (ShowcaseJPanel) errorShowcaseJPanelInterface;
        } catch (final Exception e) {
            ExceptionUtil.exceptionOccured(e);
        }
        return panel;
    }

    /**
     * A foreground alpha of 0.76 lets overlapping series show through. The extra ShowcaseDateAxis
     * with an empty label goes in at domain index 1 without a change event, and dataset 0 is
     * mapped to axes 1 and 0 in that order.
     */
    public static void configureDatePlot(final XYPlot plot, final XYDataset dataset, final String xAxisName) {
        plot.setForegroundAlpha(0.76f);

        final ShowcaseDateAxis sda = new ShowcaseDateAxis("", dataset);
        plot.setDomainAxis(1, sda, false);
        plot.mapDatasetToDomainAxes(0, Arrays.asList(1, 0));
    }
}
