/*
 * Builds chart panels from the XML Document supplied by a DocumentFactory: one pie chart and two
 * 3D bar charts of the same pie data. Each result is wrapped in an ErrorShowcaseJPanelImpl and
 * gets a right-click popup menu with a threshold item, threshold setup and UpdateConfigurator
 * wiring. The bar path builds its renderer first and then delegates chart, scrolling and menu
 * setup to createShowcaseJPanelWith3DAxes, passing in the error wrapper it already created. Any
 * exception is caught and the method returns null; the pie builder also shows an error dialog,
 * while the bar builders only log.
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
import com.mivazo.showcase.applet.showcasejpanel.widgets.PieCategoryScrollableValueAndMaxHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.PieDocumentHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.PieDocumentHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableDecorator;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableValueAndMaxHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.PieCategoryScrollTo;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollTo;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollToAdjustmentListener;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.wigets.PieToolTipHelper;
import com.mivazo.showcase.applet.utils.wigets.ToolTipHelper;

import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.SortOrder;
import org.w3c.dom.Document;

public class PieShowcaseJPanelUtil {
    
    
    private PieShowcaseJPanelUtil() {
        // never create
    }
    
    /**
     * Configures the caller's PiePlot in place and returns the error wrapper as a ShowcaseJPanel,
     * or null if any step throws.
     */
    public static ShowcaseJPanel createPie(PiePlot plot,
                                                GraphChangeListener graphChangeListener, 
                                                NewGraphListener newGraphListener,
                                                GlobalHelper globalHelper,
                                                DocumentFactory documentFactory,
                                                ShowcaseJPanelFactory factory) {
        
        ShowcaseJPanel panel = null;
        
        try {
            Document source = documentFactory.getDocument();
            PieDocumentHelper pieDocumentHelper = new PieDocumentHelperImpl(source);

            // The dataset and the helper both read the same Document, so the section count used
            // for colouring below comes from that same source.
            PieDataset dataset  = JFreeChartUtil.createPieDataset(source);
            
            plot.setDataset(dataset);
            
            plot.setToolTipGenerator(new StandardPieToolTipGenerator());
            
            plot.setForegroundAlpha(0.5f);
            
            ColorFactory colorFactory = new ColorFactory();
            
            int numEntries = pieDocumentHelper.numEntries();
            
            // Sections are painted by index from 0 up to the helper's entry count, with one
            // gradientPaintFactory call per index.
            for (int ii = 0; ii < numEntries; ii++) {
                plot.setSectionPaint(ii, colorFactory.gradientPaintFactory());
            }
            
            String chartNameString = pieDocumentHelper.getGraphName();
            
            // The last argument false tells JFreeChart to create no legend, unlike the bar chart
            // built below.
            JFreeChart chart = new JFreeChart(chartNameString,
                    JFreeChart.DEFAULT_TITLE_FONT, plot, false);

            ToolTipHelper tth = new PieToolTipHelper(source);

            ChartPanel chartPanel = JFreeChartUtil.createChartPanel(chart,
                    chartNameString, tth);
            
            ShowcaseSerializable ss = new DefaultShowcaseJPanelSerializer(factory, documentFactory);
            
            // The chart panel is nested in a ShowcaseJPanelImpl, which in turn becomes the nested
            // component of the error wrapper two steps later.
            ShowcaseJPanel topPanel = new ShowcaseJPanelImpl(chartPanel, ss);

            DoubleClickUtil.setPie(source, newGraphListener, chartPanel);

            JPopupMenu pm = RightClickPopupMenuUtil.createPopupMenuForPieNoPauseResume(documentFactory, factory,
                                                                            chart,
                                                                            graphChangeListener, 
                                                                            newGraphListener, globalHelper);
            
            // The wrapper is the object returned to the caller, and it is also passed to the
            // threshold setup and UpdateConfigurator below.
            ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface = new ErrorShowcaseJPanelImpl(graphChangeListener);
            
            errorShowcaseJPanelInterface.setNestedComponent(topPanel);
            
            // The threshold item is appended after the entries the popup was created with.
            pm.add(RightClickPopupMenuUtil.createThresholdJMenuItemForPie(chartPanel, source));
            RightClickPopupMenuUtil.initPieThreshold(source, errorShowcaseJPanelInterface, plot);

            // The same wrapper is passed twice, once cast to ShowcaseJPanel and once through its
            // error interface.
            UpdateConfigurator.configurePie(pm, (ShowcaseJPanel)errorShowcaseJPanelInterface, source, plot, errorShowcaseJPanelInterface, 
                                                    globalHelper);
            
            // The popup menu is attached only after all its items are added and configured.
            chartPanel.setPopupMenu(pm);

            panel = (ShowcaseJPanel)errorShowcaseJPanelInterface;

        } catch (Exception e) {
                // Shows the error dialog and logs the exception; panel is still null, so null is
                // returned.
                ExceptionUtil.exceptionOccured(e);
        }
        
        return panel;
                
    }  

    
    /**
     * Creates a BarRenderer3D coloured per series and an error wrapper, builds the scrollable
     * chart with createShowcaseJPanelWith3DAxes, and nests the result in the wrapper, which it
     * returns. The method returns null if anything throws.
     */
    public static ShowcaseJPanel createShowcaseJPanelFor3DBar(GraphChangeListener graphChangeListener,
                                                                  NewGraphListener newGraphListener,
                                                                  GlobalHelper globalHelper,
                                                                  DocumentFactory documentFactory,
                                                                  ShowcaseJPanelFactory showcaseJPanelFactory,
                                                                  boolean isVertical,
                                                                  String defaultGraphsFileName) {

        ShowcaseJPanel panel = null;

        try {
            Document source = documentFactory.getDocument();

            PieDocumentHelper pieDocumentHelper = new PieDocumentHelperImpl(source);
            
            BarRenderer3D renderer = new BarRenderer3D();
            
            renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
            
            ColorFactory colorFactory = new ColorFactory();
            
            // Series are painted by index 0 up to the entry count read from the document, with one
            // gradient paint per series.
            int numEntries = pieDocumentHelper.numEntries();
            
            for (int ii = 0; ii < numEntries; ii++) {
                renderer.setSeriesPaint(ii, colorFactory.gradientPaintFactory());
            }
            
            // The wrapper is created before the inner panel because the builder needs it for
            // threshold setup and UpdateConfigurator wiring.
            ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface = new ErrorShowcaseJPanelImpl(graphChangeListener);
            
            ShowcaseJPanel topPanel = createShowcaseJPanelWith3DAxes(graphChangeListener,
                                                               newGraphListener,
                                                               globalHelper,
                                                               documentFactory,
                                                               renderer,
                                                               showcaseJPanelFactory,
                                                               isVertical,
                                                               defaultGraphsFileName, errorShowcaseJPanelInterface);
            
            // The builder returns null after logging its own failure, and in that case this call
            // receives null.
            errorShowcaseJPanelInterface.setNestedComponent(topPanel);
            
            panel = (ShowcaseJPanel)errorShowcaseJPanelInterface;
            
        } catch (Exception e) {
            // Unlike createPie, this only logs the exception, shows no dialog and returns null.
            ExceptionUtil.logException(e);
        }
        
          
          return panel;
          
    }  

    
    /**
     * Builds a CategoryPlot of the pie data with 3D axes and the given renderer, puts its chart
     * panel inside a ScrollableDecoratorShowcaseJPanel whose scroll adjustments are forwarded to a
     * PieCategoryScrollTo, and wires double-click, popup menu, threshold and updates. It returns
     * the scroll decorator rather than the error wrapper, so the caller nests it; on any exception
     * it logs and returns null.
     */
    public static ShowcaseJPanel createShowcaseJPanelWith3DAxes(GraphChangeListener graphChangeListener,
                                                                NewGraphListener newGraphListener,
                                                                GlobalHelper globalHelper,
                                                                DocumentFactory documentFactory,
                                                                CategoryItemRenderer renderer,
                                                                ShowcaseJPanelFactory showcaseJPanelFactory,
                                                                boolean isVertical,
                                                                String defaultGraphsFileName,
                                                                ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface) {

        ShowcaseJPanel panel = null;

        try {
            CategoryAxis categoryAxis = new CategoryAxis3D();
            ValueAxis rangeAxis = new NumberAxis3D();

            Document source = documentFactory.getDocument();

            // The pie-style document is converted into a category dataset, so each entry becomes a
            // bar.
            CategoryDataset dataset = JFreeChartUtil.createCategoryDatasetForPieData(source);

            PieDocumentHelper pieDocumentHelper = new PieDocumentHelperImpl(source);

            CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, rangeAxis, renderer);

            // Vertical keeps JFreeChart's default rendering orders; horizontal sets descending row
            // and column order and reverses the dataset order.
            if (isVertical) {
                plot.setOrientation(PlotOrientation.VERTICAL);
            } else {
                plot.setOrientation(PlotOrientation.HORIZONTAL);
                plot.setRowRenderingOrder(SortOrder.DESCENDING);
                plot.setColumnRenderingOrder(SortOrder.DESCENDING);
                plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
            }

            plot.setForegroundAlpha(0.6f);


            String chartNameString = pieDocumentHelper.getGraphName();
            
            // The last argument true tells JFreeChart to create a legend.
            JFreeChart chart = new JFreeChart(chartNameString,
                    JFreeChart.DEFAULT_TITLE_FONT, plot, true);

            ToolTipHelper tth = new PieToolTipHelper(source);

            ChartPanel chartPanel = JFreeChartUtil.createChartPanel(chart,
                    chartNameString, tth);

            // scrollTo holds the plot and the document; the adjustment listener forwards scrollbar
            // changes to it.
            ScrollTo scrollTo = new PieCategoryScrollTo(plot, source);
            
            ScrollToAdjustmentListener scrollToAdjustmentListener = new ScrollToAdjustmentListener(scrollTo);
            
            ShowcaseSerializable showcaseSerializable = new DefaultShowcaseJPanelSerializer(showcaseJPanelFactory, documentFactory);

            ShowcaseJPanelImpl nestedPanel = new ShowcaseJPanelImpl(chartPanel, showcaseSerializable);
            
            // The decorator receives the same orientation flag as the plot.
            ScrollableDecoratorShowcaseJPanel topPanel = new ScrollableDecoratorShowcaseJPanel(isVertical);

            // The same object is used through its ScrollableDecorator interface for scroll setup
            // and as topPanel for the return value.
            ScrollableDecorator scrollableDecorator = topPanel;

            ScrollableValueAndMaxHelper scrollableValueAndMaxHelper = new PieCategoryScrollableValueAndMaxHelperImpl(source);
            
            // Value and maximum are applied before the listener is attached, so adjustment events
            // fired while they are applied do not reach scrollTo.
            scrollableValueAndMaxHelper.applyTo(scrollableDecorator);
            
            scrollableDecorator.addAdjustmentListener(scrollToAdjustmentListener);
            
            // The chart panel, nested in ShowcaseJPanelImpl, goes inside the scroll decorator.
            scrollableDecorator.setShowcaseJPanel(nestedPanel);
            
            // Uses the bar-chart variant of double-click handling, not the setPie variant used by
            // createPie.
            DoubleClickUtil.setPieForBarCharts(source, newGraphListener, chartPanel);

            JPopupMenu topRightClickPopupMenu = RightClickPopupMenuUtil.createPopupMenuForPieNoPauseResume(documentFactory, showcaseJPanelFactory,
                                                                   chart, graphChangeListener, 
                                                                   newGraphListener, globalHelper);

            
            topRightClickPopupMenu.add(RightClickPopupMenuUtil.createThresholdJMenuItemForPie(chartPanel, source));
            // The category variant of threshold setup targets the caller's error wrapper, not
            // topPanel.
            RightClickPopupMenuUtil.initPieThresholdForCategory(source, errorShowcaseJPanelInterface, plot);

            // topPanel and scrollableDecorator are the same object, passed under both of its types
            // together with scrollTo.
            UpdateConfigurator.configurePieCategoryScrollable(topRightClickPopupMenu,
                                                                    scrollableDecorator,
                                                                    topPanel,
                                                                    scrollTo,
                                                                    source,
                                                                    plot,
                                                                    errorShowcaseJPanelInterface, globalHelper);

            
            chartPanel.setPopupMenu(topRightClickPopupMenu);

            // The caller, not this method, nests this panel inside the error wrapper.
            panel = topPanel;

        } catch (Exception e) {
            // Only logs; the caller then receives null.
            ExceptionUtil.logException(e);
        }
        
          
          return panel;
          
    }  

}
