/*
 * Builds a multi-axis time-series line chart from a document read once through the document
 * factory. Each dataset in the list built from that document gets its own plot index, line
 * renderer and colored range axis, and the axes alternate between left and right. The chart panel
 * is wrapped in turn in a serializable panel, a scrollable decorator and an error panel, and the
 * error panel is returned.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.impl.ErrorShowcaseJPanelImpl;
import com.mivazo.showcase.applet.showcasejpanel.impl.ScrollableDecoratorShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.impl.ShowcaseJPanelImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.DefaultShowcaseJPanelSerializer;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableDecorator;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableValueAndMaxHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesScrollableValueAndMaxHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.MXLineScrollToImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollTo;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollToAdjustmentListener;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.ColorFactory;
import com.mivazo.showcase.applet.utils.DoubleClickUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil;
import com.mivazo.showcase.applet.utils.TimeSeriesShowcaseJPanelUtil;
import com.mivazo.showcase.applet.utils.UpdateConfigurator;
import com.mivazo.showcase.applet.utils.wigets.TimeSeriesToolTipHelper;
import com.mivazo.showcase.applet.utils.wigets.ToolTipHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.w3c.dom.Document;

public class MXLine implements ShowcaseJPanelFactory {
	public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory) {
		Document source = null;
		// A failed read is only logged, and construction goes on with a null source.
		try {
			source = documentFactory.getDocument();
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		List<TimeSeriesCollection> datasetList = JFreeChartUtil.createTimeSeriesCollectionDatasetList(0, source);
		SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
		XYPlot plot = new XYPlot();
		String xAxisName = seriesDocumentHelper.getXAxisName();
		DateAxis domainAxis = new DateAxis(xAxisName);
		plot.setDomainAxis(0, domainAxis, false);
		String graphName = seriesDocumentHelper.getGraphName();
		JFreeChart chart = new JFreeChart(graphName, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		// This uses the first dataset, so the list must hold at least one. On an empty list get(0)
		// throws IndexOutOfBoundsException, which is not caught here.
		TimeSeriesShowcaseJPanelUtil.configureDatePlot(plot, datasetList.get(0), xAxisName);

		int datasetSize = datasetList.size();
		ColorFactory cf = new ColorFactory();
		// Dataset ii is drawn by renderer ii against range axis ii, so three datasets yield three
		// renderers and three axes at indexes 0, 1 and 2.
		for (int ii = 0; ii < datasetSize; ii++) {
			XYDataset dataset = datasetList.get(ii);
			plot.setDataset(ii, dataset);
			XYItemRenderer renderer = new StandardXYItemRenderer();
			renderer.setToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance());
			Color paint = cf.colorFactory();
			// Only series 0 gets the color, and the axis below is named after series 0, so only
			// each dataset's first series is matched. Its key must be a String for the cast.
			renderer.setSeriesPaint(0, paint);
			// setStroke applies one 1.5-unit-wide stroke to every series of this renderer.
			renderer.setStroke(new BasicStroke(1.5f));
			plot.setRenderer(ii, renderer);
			NumberAxis axis = new NumberAxis((String)dataset.getSeriesKey(0));
			// Without zero forced in, the axis fits the data: values from 95 to 105 show near that
			// span instead of 0 to 105.
			axis.setAutoRangeIncludesZero(false);
			axis.setAxisLinePaint(paint);
			// Bold labels and tick labels in the series color tie each axis to its line.
			Font oldFont = axis.getLabelFont();
			Font newFont = oldFont.deriveFont(Font.BOLD);
			axis.setLabelFont(newFont);
			axis.setTickLabelFont(newFont);
			axis.setLabelPaint(paint);
			axis.setTickLabelPaint(paint);
			plot.setRangeAxis(ii, axis);
			plot.mapDatasetToRangeAxis(ii, ii);
			// alternate the range axes between the two sides of the plot
			if (ii % 2 == 0) {
				// For example, datasets 0 and 2 get the left side and datasets 1 and 3 get the
				// right.
				plot.setRangeAxisLocation(ii, AxisLocation.BOTTOM_OR_LEFT);
			} else {
				plot.setRangeAxisLocation(ii, AxisLocation.TOP_OR_RIGHT);
			}
		}// for (int ii = 0; ii < datasetSize; ii++) {
		
		// Tooltips on the chart panel come from a helper that reads the document.
		ToolTipHelper tth = new TimeSeriesToolTipHelper(source);
		ChartPanel chartPanel = JFreeChartUtil.createChartPanel(chart, graphName, tth);
		
		DefaultShowcaseJPanelSerializer dsjps = new DefaultShowcaseJPanelSerializer(this, documentFactory);
		ShowcaseJPanelImpl sjpi = new ShowcaseJPanelImpl(chartPanel, dsjps);
		ScrollableDecoratorShowcaseJPanel sdsjp = new ScrollableDecoratorShowcaseJPanel(true);
		ScrollableDecorator scrollableDecorator = sdsjp;
		ScrollableValueAndMaxHelper scrollableValueAndMaxHelper = new SeriesScrollableValueAndMaxHelperImpl(source);
		// Scroll position and maximum come from the document and are applied before the chart
		// panel is attached.
		scrollableValueAndMaxHelper.applyTo(scrollableDecorator);
		scrollableDecorator.setShowcaseJPanel(sjpi);
		// Unlike the HiLo chart, the ScrollTo here works on the dataset list rather than on the
		// plot.
		ScrollTo scrollTo = new MXLineScrollToImpl(datasetList, source);
		ScrollToAdjustmentListener scrollToAdjustmentListener = new ScrollToAdjustmentListener(scrollTo);
		scrollableDecorator.addAdjustmentListener(scrollToAdjustmentListener);
		scrollableDecorator.setShowcaseJPanel(sjpi);
		
		DoubleClickUtil.setTimeSeries(source, newGraphListener, chartPanel);

		// The shared helper builds the base popup from the document factory, this factory and the
		// default-graphs XML name. The range marker item is added after the markers are set up.
		JPopupMenu topRightClickPopupMenu = RightClickPopupMenuUtil.createDefaultJPopupMenuForSeriesNoRange(documentFactory, this, graphChangeListener, newGraphListener, globalHelper, "TimeSeriesDefaultGraphs.xml");
		
		// The error panel wraps the scrollable decorator, is passed with the chart panel to the
		// marker setup, and is the object returned.
		ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface = new ErrorShowcaseJPanelImpl(graphChangeListener);
		errorShowcaseJPanelInterface.setNestedComponent(sdsjp);
		JFreeChartUtil.initXYPlotMarkersForMX(chartPanel, errorShowcaseJPanelInterface, source);
		topRightClickPopupMenu.add(RightClickPopupMenuUtil.createRangeMarkerJMenuItemForMX(chartPanel, source));
		// The error panel goes in both as a ShowcaseJPanel and through its error interface, along
		// with the popup, decorator, document and global helper.
		UpdateConfigurator.configureScrollable(topRightClickPopupMenu, scrollableDecorator, (ShowcaseJPanel)errorShowcaseJPanelInterface, source, errorShowcaseJPanelInterface, globalHelper);
		
		// Set last so the popup already holds every item added above; it replaces the chart
		// panel's default menu.
		chartPanel.setPopupMenu(topRightClickPopupMenu);
		return (ShowcaseJPanel)errorShowcaseJPanelInterface;
	}// createShowcaseJPanel(GraphChangeListener
}
