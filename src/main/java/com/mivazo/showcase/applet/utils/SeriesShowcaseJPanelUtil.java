/*
 * Builds JFreeChart category-chart panels from the XML document that a DocumentFactory supplies.
 * The 3D bar and 3D stacked-bar entry points each create a renderer with gradient series paints
 * and pass it to createShowcaseJPanelWith3DAxes, which names 3D axes from the document.
 * createShowcaseJPanelWithRegularAxes does the same with flat axes. Every path ends in
 * createShowcaseJPanelForCategoryDataset, which assembles the plot, chart, scrollbar wrapper,
 * popup menu and error wrapper. Each method catches any exception and returns null; only that
 * final method reports through exceptionOccured, while the others only log.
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
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.CategoryScrollToImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollTo;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollToAdjustmentListener;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.wigets.SeriesToolTipHelper;
import com.mivazo.showcase.applet.utils.wigets.ToolTipHelper;

import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.data.category.CategoryDataset;
import org.jfree.util.SortOrder;
import org.w3c.dom.Document;

/**
 * Static helpers only; all state lives in the Swing and JFreeChart objects they build.
 */
public class SeriesShowcaseJPanelUtil {

    /**
     * Private so the class cannot be instantiated.
     */
    private SeriesShowcaseJPanelUtil() {

    }


    /**
     * Takes the x and y axis titles from the document's series helper and hands 3D axes to the
     * common builder. Any exception while reading the document is logged and gives null. A failure
     * inside the builder also comes back as null.
     */
    public static ShowcaseJPanel createShowcaseJPanelWith3DAxes(GraphChangeListener graphChangeListener
        , NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory
        , CategoryItemRenderer renderer,
        ShowcaseJPanelFactory showcaseJPanelFactory, boolean isVertical, String defaultGraphsFileName) {

        ShowcaseJPanel panel = null;
        try {
            Document source = documentFactory.getDocument();
            SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
            // The 3D axis classes draw with the depth offset that BarRenderer3D and
            // StackedBarRenderer3D use, which is why the 3D entry points route through here.
            CategoryAxis categoryAxis = new CategoryAxis3D(seriesDocumentHelper.getXAxisName());
            ValueAxis rangeAxis = new NumberAxis3D(seriesDocumentHelper.getYAxisName());
            panel = createShowcaseJPanelForCategoryDataset(graphChangeListener
                , newGraphListener, globalHelper, documentFactory, renderer,
                categoryAxis, rangeAxis, showcaseJPanelFactory, isVertical, defaultGraphsFileName);
        } catch(Exception e) {
            ExceptionUtil.logException(e);
        }
        return panel;

    }

    /**
     * Side-by-side 3D bars with one gradient paint set per index, then the 3D-axes path.
     */
    public static ShowcaseJPanel createShowcaseJPanelFor3DBar(GraphChangeListener graphChangeListener
        , NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory
        , ShowcaseJPanelFactory showcaseJPanelFactory, boolean isVertical, String defaultGraphsFileName) {

        ShowcaseJPanel panel = null;
        try {
            Document source = documentFactory.getDocument();
            BarRenderer3D renderer = new BarRenderer3D();
            // The standard generator supplies the text that the ChartPanel shows as a tool tip for
            // each bar.
            renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
            ColorFactory colorFactory = new ColorFactory();
            // The loop bound is the point count of series index 0, as given by
            // GraphUtil.numPointsInSeries. For example, 5 points set paints for indices 0 to 4,
            // and any higher series index keeps the renderer's default paint lookup.
            int numSeries = GraphUtil.numPointsInSeries(0, source);
            for(int ii = 0; ii < numSeries; ii++) {
                // gradientPaintFactory is called once per index, so each index is given the paint
                // returned by its own call.
                renderer.setSeriesPaint(ii, colorFactory.gradientPaintFactory());
            }

            panel = createShowcaseJPanelWith3DAxes(graphChangeListener, newGraphListener, globalHelper
                , documentFactory, renderer, showcaseJPanelFactory, isVertical, defaultGraphsFileName);
        } catch(Exception e) {
            ExceptionUtil.logException(e);
        }
        return panel;
    }

    /**
     * Same construction as the 3D bar method, except that StackedBarRenderer3D stacks the series
     * values within each category instead of placing them side by side.
     */
    public static ShowcaseJPanel createShowcaseJPanelFor3DStackedBar(GraphChangeListener graphChangeListener
        , NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory
        , ShowcaseJPanelFactory showcaseJPanelFactory, boolean isVertical, String defaultGraphsFileName) {

        ShowcaseJPanel panel = null;
        try {
            Document source = documentFactory.getDocument();
            StackedBarRenderer3D renderer = new StackedBarRenderer3D();
            renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
            ColorFactory colorFactory = new ColorFactory();
            int numSeries = GraphUtil.numPointsInSeries(0, source);
            for(int ii = 0; ii < numSeries; ii++) {
                renderer.setSeriesPaint(ii, colorFactory.gradientPaintFactory());
            }

            panel = createShowcaseJPanelWith3DAxes(graphChangeListener, newGraphListener, globalHelper
                , documentFactory, renderer, showcaseJPanelFactory, isVertical, defaultGraphsFileName);
        } catch(Exception e) {
            ExceptionUtil.logException(e);
        }
        return panel;
    }


    /**
     * Flat-axis counterpart of createShowcaseJPanelWith3DAxes, for renderers that do not draw a 3D
     * offset.
     */
    public static ShowcaseJPanel createShowcaseJPanelWithRegularAxes(GraphChangeListener graphChangeListener
        , NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory
        , CategoryItemRenderer renderer,
        ShowcaseJPanelFactory showcaseJPanelFactory, boolean isVertical, String defaultGraphsFileName) {

        ShowcaseJPanel panel = null;
        try {
            Document source = documentFactory.getDocument();
            SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
            CategoryAxis categoryAxis = new CategoryAxis(seriesDocumentHelper.getXAxisName());
            // A category margin of 0.0 gives no axis space to gaps between neighbouring
            // categories, so their items sit edge to edge.
            categoryAxis.setCategoryMargin(0.0);
            ValueAxis rangeAxis = new NumberAxis(seriesDocumentHelper.getYAxisName());
            panel = createShowcaseJPanelForCategoryDataset(graphChangeListener, newGraphListener, globalHelper
                , documentFactory, renderer,
                categoryAxis, rangeAxis, showcaseJPanelFactory, isVertical, defaultGraphsFileName);
        } catch(Exception e) {
            ExceptionUtil.logException(e);
        }
        return panel;
    }

    /**
     * Builds the chart and wraps it in three layers: a ShowcaseJPanelImpl, inside a scrollable
     * decorator, inside an error panel. The error panel is the object returned. The given axes
     * become part of the plot, and rangeAxis is also handed to the popup menu and to any min/max
     * taken from the document.
     */
    public static ShowcaseJPanel createShowcaseJPanelForCategoryDataset(GraphChangeListener graphChangeListener
        , NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory
        , CategoryItemRenderer renderer,
        CategoryAxis categoryAxis, ValueAxis rangeAxis
        , ShowcaseJPanelFactory showcaseJPanelFactory, boolean isVertical, String defaultGraphsFileName) {
        ShowcaseJPanel panel = null;
        try {

            Document source = documentFactory.getDocument();
            // The dataset is built from the same source document that supplies the titles, tool
            // tips, markers and scroll settings below.
            CategoryDataset dataset = JFreeChartUtil.createDefaultCategoryDataset(source);
            SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
            CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, rangeAxis, renderer);

            // Vertical orientation keeps JFreeChart's default drawing order. Horizontal
            // orientation reverses the drawing order of rows, columns and datasets.
            if(isVertical) {
                plot.setOrientation(PlotOrientation.VERTICAL);
            } else {
                plot.setOrientation(PlotOrientation.HORIZONTAL);
                plot.setRowRenderingOrder(SortOrder.DESCENDING);
                plot.setColumnRenderingOrder(SortOrder.DESCENDING);
                plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
            }

            // At 0.6 the data items are drawn 60% opaque, so items that overlap show through each
            // other.
            plot.setForegroundAlpha(0.6f);
            String chartNameString = seriesDocumentHelper.getGraphName();
            // The final true asks JFreeChart to add a legend.
            JFreeChart chart = new JFreeChart(
                chartNameString
                , JFreeChart.DEFAULT_TITLE_FONT
                , plot
                , true
                );
            ToolTipHelper tth = new SeriesToolTipHelper(source);
            ChartPanel chartPanel = JFreeChartUtil.createChartPanel(chart, chartNameString, tth);
            // If the document gives no y-axis bounds, the holder is null and the range axis keeps
            // its own default range.
            MinMaxDoubleHolder mmdh = seriesDocumentHelper.getYAxisMinMax();
            if(mmdh != null) {
                mmdh.applyTo(rangeAxis);
            }
            // Scrollbar movements reach the plot through this chain: decorator, then adjustment
            // listener, then the category ScrollTo.
            ScrollTo scrollTo = new CategoryScrollToImpl(plot, source);
            ScrollToAdjustmentListener scrollToAdjustmentListener = new ScrollToAdjustmentListener(scrollTo);
            ShowcaseSerializable showcaseSerializable = new DefaultShowcaseJPanelSerializer(showcaseJPanelFactory, documentFactory);
            ShowcaseJPanelImpl nestedPanel = new ShowcaseJPanelImpl(chartPanel, showcaseSerializable);
            // topPanel is used twice. Through the ScrollableDecorator interface it holds the
            // scrollbar, and as a component it is nested in the error panel. isVertical is passed
            // to it as well.
            ScrollableDecoratorShowcaseJPanel topPanel = new ScrollableDecoratorShowcaseJPanel(isVertical);
            ScrollableDecorator scrollableDecorator = topPanel;
            ScrollableValueAndMaxHelper scrollableValueAndMaxHelper = new SeriesScrollableValueAndMaxHelperImpl(source);
            // The document's initial value and maximum are applied before the listener is
            // attached, so any adjustment events raised while setting them reach no ScrollTo.
            scrollableValueAndMaxHelper.applyTo(scrollableDecorator);
            scrollableDecorator.addAdjustmentListener(scrollToAdjustmentListener);
            // The chart panel sits inside the decorator that scrolls it.
            scrollableDecorator.setShowcaseJPanel(nestedPanel);
            DoubleClickUtil.setSeries(source, newGraphListener, chartPanel);

            // The default series menu receives rangeAxis, so its actions can act on the same axis
            // object the plot uses.
            JPopupMenu topRightClickPopupMenu = RightClickPopupMenuUtil.createDefaultJPopupMenuForSeries(
                documentFactory, showcaseJPanelFactory, graphChangeListener, newGraphListener, globalHelper, rangeAxis,
                defaultGraphsFileName
                );

            // The error panel wraps topPanel. It is also passed to the marker setup below, and it
            // is what callers receive.
            ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface = new ErrorShowcaseJPanelImpl(graphChangeListener);
            errorShowcaseJPanelInterface.setNestedComponent(topPanel);


            JFreeChartUtil.initCategoryPlotMarkers(chartPanel, errorShowcaseJPanelInterface, source);

            // The range-marker item is appended after the default entries built above.
            topRightClickPopupMenu.add(RightClickPopupMenuUtil.createRangeMarkerJMenuItemForSeries(chartPanel, source));

            // Receives the menu, the decorator and the error panel, so update handling can reach
            // the scrollbar and the error display.
            UpdateConfigurator.configureScrollable(topRightClickPopupMenu, scrollableDecorator, topPanel
                , source, errorShowcaseJPanelInterface, globalHelper
                );

            // The menu is attached only after every item has been added.
            chartPanel.setPopupMenu(topRightClickPopupMenu);

            // If the error panel implementation were not a ShowcaseJPanel, this cast would throw,
            // and the catch below would leave panel null.
            panel = (ShowcaseJPanel)errorShowcaseJPanelInterface;
        } catch(Exception e) {

            // Unlike the other methods, this one reports the failure through exceptionOccured
            // instead of only logging it.
            ExceptionUtil.exceptionOccured(e);
        }

        return panel;

    }

}
