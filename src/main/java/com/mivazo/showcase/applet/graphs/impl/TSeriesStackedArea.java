/*
 * Builds a stacked area chart over time from the XML document supplied by the DocumentFactory, and
 * returns it inside a scrollable, error-reporting panel. The source document is read once, and
 * that one object feeds the dataset, axis titles, tooltip helper, scroll target, scroll range
 * helper, double-click handler and update configuration, so all of them describe the same data.
 * The chart panel is nested in a ShowcaseJPanelImpl, which sits inside a scrollable decorator,
 * which in turn sits inside an ErrorShowcaseJPanelImpl; that outer wrapper is what the caller
 * receives. Any exception during construction is reported and the method returns null.
 */
package com.mivazo.showcase.applet.graphs.impl;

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
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.TableXYScrollToImpl;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.ColorFactory;
import com.mivazo.showcase.applet.utils.DoubleClickUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil;
import com.mivazo.showcase.applet.utils.TimeSeriesShowcaseJPanelUtil;
import com.mivazo.showcase.applet.utils.UpdateConfigurator;
import com.mivazo.showcase.applet.utils.wigets.TimeSeriesToolTipHelper;
import com.mivazo.showcase.applet.utils.wigets.ToolTipHelper;

import java.text.DateFormat;
import java.text.NumberFormat;

import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer;
import org.jfree.data.xy.TableXYDataset;
import org.w3c.dom.Document;

/**
 * Builds a stacked area time series chart from a {@link TableXYDataset} rendered with a
 * {@link StackedXYAreaRenderer}, wrapped in a scrollable, error-handling panel.
 */
public class TSeriesStackedArea implements ShowcaseJPanelFactory {
	
	public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory) {
		ShowcaseJPanel panel = null;
		try {
			Document source = documentFactory.getDocument();

			TableXYDataset dataset = JFreeChartUtil.createTableXYDataset(0, source);
			
			//dateaxis, numberaxis
			StackedXYAreaRenderer renderer = new StackedXYAreaRenderer(StackedXYAreaRenderer.AREA);
			// Draws an outline around each stacked area in addition to its fill.
			renderer.setOutline(true);  
			// Tooltips show the series name, then the x value formatted as a time of day and the y
			// value as a locale number, for example "Load: (10:15:00, 42)".
			renderer.setToolTipGenerator(new StandardXYToolTipGenerator("{0}: ({1}, {2})", DateFormat.getTimeInstance(), NumberFormat.getInstance()));


			ColorFactory colorFactory = new ColorFactory();

			//set the paints of all the series
			int numSeries = GraphUtil.numPointsInSeries(0, source);
			// Gives each series index below numSeries its own gradient from the factory; indices
			// at or above that count keep the renderer's default paint.
			for (int ii = 0; ii < numSeries; ii++) {
				renderer.setSeriesPaint(ii, colorFactory.gradientPaintFactory());
			}

			SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
			DateAxis domainAxis = new DateAxis(seriesDocumentHelper.getXAxisName());
			NumberAxis rangeAxis = new NumberAxis(seriesDocumentHelper.getYAxisName());
			// The renderer is handed to the plot here, so the paints and tooltip settings above
			// apply to this chart.
			XYPlot plot = new XYPlot(dataset, domainAxis, rangeAxis, renderer);
			TimeSeriesShowcaseJPanelUtil.configureDatePlot(plot, dataset, seriesDocumentHelper.getXAxisName());
			//render the series in forward order
			plot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);

	
			String chartNameString = seriesDocumentHelper.getGraphName();
			// The final true turns on the chart legend.
			JFreeChart chart = new JFreeChart(chartNameString,
					JFreeChart.DEFAULT_TITLE_FONT, plot, true);

			//create the panel
			
			ToolTipHelper tth = new TimeSeriesToolTipHelper(source);
			// The chart panel gets the graph name and a time series tooltip helper built from the
			// same source.
			ChartPanel chartPanel = JFreeChartUtil.createChartPanel(chart, chartNameString,tth);


			/// slight customization 
			MinMaxDoubleHolder mmdh = seriesDocumentHelper.getYAxisMinMax();
			// Without a configured min/max, the range axis keeps its automatic range.
			if (mmdh != null) {
				mmdh.applyTo(rangeAxis);
			}
			
			// Scroll bar movement reaches the plot through ScrollTo, which is built from both the
			// plot and the source.
			ScrollTo scrollTo = new TableXYScrollToImpl(plot, source);
			
			ScrollToAdjustmentListener scrollToAdjustmentListener = new ScrollToAdjustmentListener(scrollTo);
				
			// The serializer keeps this factory and the document factory, so the panel is
			// serialized in terms of them.
			ShowcaseSerializable showcaseSerializable = new DefaultShowcaseJPanelSerializer(this, documentFactory);
			ShowcaseJPanelImpl nestedPanel = new ShowcaseJPanelImpl(chartPanel,showcaseSerializable);
			
			ScrollableDecoratorShowcaseJPanel topPanel = new ScrollableDecoratorShowcaseJPanel(true);
			ScrollableDecorator scrollableDecorator = topPanel;
			
			ScrollableValueAndMaxHelper scrollableValueAndMaxHelper = new SeriesScrollableValueAndMaxHelperImpl(source);
			// The scroll value and maximum come from the source and are applied before the
			// adjustment listener is attached and before the nested panel is set.
			scrollableValueAndMaxHelper.applyTo(scrollableDecorator);
			scrollableDecorator.addAdjustmentListener(scrollToAdjustmentListener);
			scrollableDecorator.setShowcaseJPanel(nestedPanel);

			DoubleClickUtil.setTimeSeries(source, newGraphListener, chartPanel);

			JPopupMenu topRightClickPopupMenu = RightClickPopupMenuUtil.createDefaultJPopupMenuForSeries(documentFactory, this, graphChangeListener, newGraphListener, globalHelper, rangeAxis, "TimeSeriesDefaultGraphs.xml");
			
			// The error wrapper receives the whole scrollable panel as its nested component, and
			// UpdateConfigurator is given both of them together with the menu.
			ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface = new ErrorShowcaseJPanelImpl(graphChangeListener);
			errorShowcaseJPanelInterface.setNestedComponent(topPanel);
			
			UpdateConfigurator.configureScrollable(topRightClickPopupMenu, scrollableDecorator, topPanel, source, errorShowcaseJPanelInterface, globalHelper);
			
			//need to set the popup menu on the chartPanel again since it sets the default menu	
			chartPanel.setPopupMenu(topRightClickPopupMenu);

			
			panel = (ShowcaseJPanel) errorShowcaseJPanelInterface;
		} catch (Exception e){
			// On any exception the failure is reported and panel stays null, so callers must
			// handle a null result.
			ExceptionUtil.exceptionOccured(e);
		}
		return panel;
	}


}
