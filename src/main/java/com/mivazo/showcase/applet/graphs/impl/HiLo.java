/*
 * Builds a high-low chart panel from a document read once through the document factory and passed
 * to every helper that takes it. That document supplies the combined dataset, axis names and
 * limits, the title, tooltips, scrolling, double-click handling, markers and the right-click menu.
 * The chart panel is wrapped in turn in a serializable panel, a scrollable decorator and an error
 * panel, and the error panel is returned.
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
import com.mivazo.showcase.applet.showcasejpanel.widgets.MinMaxDoubleHolder;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableDecorator;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableValueAndMaxHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesScrollableValueAndMaxHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.TimeSeriesAxisMinMaxListenerImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.TimeSeriesAxisMinMaxProviderImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.HiLoScrollToImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollTo;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollToAdjustmentListener;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.ColorFactory;
import com.mivazo.showcase.applet.utils.DoubleClickUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil;
import com.mivazo.showcase.applet.utils.UpdateConfigurator;
import com.mivazo.showcase.applet.utils.wigets.HiLoToolTipHelper;
import com.mivazo.showcase.applet.utils.wigets.ToolTipHelper;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ShowcaseDateAxis;
import org.jfree.chart.labels.HighLowItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.HighLowRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.CombinedDataset;
import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYDataset;
import org.w3c.dom.Document;

public class HiLo implements ShowcaseJPanelFactory {
	public ShowcaseJPanel createShowcaseJPanel(
			GraphChangeListener graphChangeListener,
			NewGraphListener newGraphListener, GlobalHelper globalHelper,
			DocumentFactory documentFactory) {
		Document source = null;
		// If reading fails, the exception is only logged and construction goes on with a null
		// source passed to the helpers below.
		try {
			source = documentFactory.getDocument();
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		// The combined dataset becomes the plot's dataset at index 0, the index the renderer and
		// the domain-axis mapping below apply to.
		CombinedDataset combinedDataset = JFreeChartUtil.createCombinedDatasetForHiLo(0, source);
		SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
		XYPlot plot = new XYPlot();
		plot.setDataset(combinedDataset);
		HighLowRenderer renderer = new HighLowRenderer() {
			// the CombinedDataset gives only its closes as the range: span every low and high
			public Range findRangeBounds(XYDataset dataset) {
				OHLCDataset ohlc = (OHLCDataset) dataset;
				// Starting from null lets Range.combine return the first item's range as is. For
				// example, items spanning 2..5 and 4..9 give 2..9, and a dataset with no items
				// yields null.
				Range range = null;
				for (int ii = 0; ii < ohlc.getSeriesCount(); ii++) {
					for (int jj = 0; jj < ohlc.getItemCount(ii); jj++) {
						range = Range.combine(range, new Range(ohlc.getLowValue(ii, jj), ohlc.getHighValue(ii, jj)));
					}
				}
				return range;
			}
		};
		// Tooltips come from JFreeChart's high-low generator, which lists an item's date and price
		// values.
		renderer.setBaseToolTipGenerator(new HighLowItemLabelGenerator());
		plot.setRenderer(renderer);
		String xAxisName = seriesDocumentHelper.getXAxisName();
		DateAxis domainAxis = new DateAxis(xAxisName);
		// Passing false sets the axis without firing a plot change event, before any chart exists.
		plot.setDomainAxis(0, domainAxis, false);
		NumberAxis rangeAxis = new NumberAxis(seriesDocumentHelper.getYAxisName());
		plot.setRangeAxis(rangeAxis);
		// Y-axis limits from the document are applied only when present; otherwise the axis keeps
		// auto-ranging.
		MinMaxDoubleHolder mmdh = seriesDocumentHelper.getYAxisMinMax();
		if (mmdh != null) {
			mmdh.applyTo(rangeAxis);
		}
		String graphName = seriesDocumentHelper.getGraphName();
		JFreeChart chart = new JFreeChart(graphName, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		ShowcaseDateAxis sda = new ShowcaseDateAxis("", combinedDataset);
		plot.setDomainAxis(1, sda, false);
		// A second date axis on the combined dataset sits at domain index 1, and dataset 0 is
		// mapped to axes 1 and 0. The first listed axis is the one the plot uses to place items,
		// while axis 0 still ranges on the same data.
		plot.mapDatasetToDomainAxes(0, Arrays.asList(1, 0));
		int numSeries = combinedDataset.getSeriesCount();
		ColorFactory cf = new ColorFactory();
		// Each series takes the next color from a color factory created for this panel, and the
		// one renderer draws all of them.
		for (int ii = 0; ii < numSeries; ii++) {
			Color paint = cf.colorFactory();
			renderer.setSeriesPaint(ii, paint);
		}// for (int ii = 0; ii < numSeries; ii++) {
		ToolTipHelper tth = new HiLoToolTipHelper(source);
		ChartPanel chartPanel = JFreeChartUtil.createChartPanel(chart, graphName, tth);
		
		// The serializer holds this factory and the document factory rather than the document
		// already read.
		DefaultShowcaseJPanelSerializer dsjps = new DefaultShowcaseJPanelSerializer(this, documentFactory);
		ShowcaseJPanelImpl sjpi = new ShowcaseJPanelImpl(chartPanel, dsjps);
		ScrollableDecoratorShowcaseJPanel sdsjp = new ScrollableDecoratorShowcaseJPanel(true);
		ScrollableDecorator scrollableDecorator = sdsjp;
		ScrollableValueAndMaxHelper scrollableValueAndMaxHelper = new SeriesScrollableValueAndMaxHelperImpl(source);
		// Scroll position and maximum come from the document and are applied before the chart
		// panel is attached.
		scrollableValueAndMaxHelper.applyTo(scrollableDecorator);
		scrollableDecorator.setShowcaseJPanel(sjpi);
		// Scrollbar adjustments are routed to a HiLo ScrollTo that works on the plot and the
		// document.
		ScrollTo scrollTo = new HiLoScrollToImpl(plot, source);
		ScrollToAdjustmentListener scrollToAdjustmentListener = new ScrollToAdjustmentListener(scrollTo);
		scrollableDecorator.addAdjustmentListener(scrollToAdjustmentListener);
		scrollableDecorator.setShowcaseJPanel(sjpi);
		
		DoubleClickUtil.setHiLo(source, newGraphListener, chartPanel);
	
		JPopupMenu topRightClickPopupMenu = new JPopupMenu();
		// The popup is assembled in order: the global submenu, an optional help item, the y-axis
		// adjust item, the dynamic-parameter entries, then the range marker item.
		topRightClickPopupMenu.add(RightClickPopupMenuUtil.createGlobalJMenu(globalHelper));
		JMenuItem helpMenuItem = RightClickPopupMenuUtil.getHelpJMenuItem(source);
		if (helpMenuItem != null) {
			topRightClickPopupMenu.add(helpMenuItem);
		}
		// The listener and the provider, keyed "yValue", both act on the range axis, which ties
		// the y-axis adjust item to that axis.
		TimeSeriesAxisMinMaxListenerImpl tsammli = new TimeSeriesAxisMinMaxListenerImpl(source, rangeAxis);
		TimeSeriesAxisMinMaxProviderImpl tsammpi = new TimeSeriesAxisMinMaxProviderImpl("yValue", rangeAxis);
		JMenuItem yAxisAdjustMenuItem = RightClickPopupMenuUtil.getAxisAdjustJMenuItem("yAxis", tsammli, tsammpi, source);
		topRightClickPopupMenu.add(yAxisAdjustMenuItem);
		RightClickPopupMenuUtil.addDynaParamsToJMenu(source, topRightClickPopupMenu, this, graphChangeListener, newGraphListener, globalHelper);
		// The error panel wraps the scrollable decorator and is passed, together with the chart
		// panel, to the marker setup.
		ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface = new ErrorShowcaseJPanelImpl(graphChangeListener);
		errorShowcaseJPanelInterface.setNestedComponent(sdsjp);
		JFreeChartUtil.initXYPlotMarkersForHiLo(chartPanel, errorShowcaseJPanelInterface, source);
		
		topRightClickPopupMenu.add(RightClickPopupMenuUtil.createRangeMarkerJMenuItemForTimeSeries(chartPanel, source));
		// The error panel goes in twice, as a ShowcaseJPanel and through its error interface; the
		// cast holds because the instance is an ErrorShowcaseJPanelImpl.
		UpdateConfigurator.configureScrollable(topRightClickPopupMenu, scrollableDecorator, (ShowcaseJPanel)errorShowcaseJPanelInterface, source, errorShowcaseJPanelInterface, globalHelper);
		
		// Set last so the popup already holds every item added above; it replaces the chart
		// panel's default menu.
		chartPanel.setPopupMenu(topRightClickPopupMenu);
		return (ShowcaseJPanel)errorShowcaseJPanelInterface;
	}
}
