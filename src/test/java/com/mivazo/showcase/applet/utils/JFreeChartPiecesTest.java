/*
 * These tests check the JFreeChart helpers the charts rely on. Range markers are kept one per
 * series name, on XY and category plots, optionally on a given range axis. A pie threshold reports
 * each entry above it to an error panel. A time series plot gets a second date axis whose range
 * covers its bars and follows the series. Each test builds its own plots from documents parsed
 * with DomUtil. ErrorTexts collects the error texts the threshold code reports so the tests can
 * compare them.
 */
package com.mivazo.showcase.applet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanelfactory.DocumentFactoryShowcaseJPanelFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ShowcaseDateAxis;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer;
import org.jfree.chart.renderer.xy.XYShowcaseBarRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.ui.Layer;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The rules of the pieces the code once had in its own JFreeChart that the charts rest on:
 * range markers by series name, the pie threshold and the ShowcaseDateAxis.
 */
public class JFreeChartPiecesTest {

	@Test
	public void aSeriesNameHasOneRangeMarkerOnItsPlot() {
		XYPlot plot = new XYPlot();
		// The listener counts plot change events, so the test can tell which marker calls notify
		// the plot.
		final int[] events = { 0 };
		plot.addChangeListener(new PlotChangeListener() {
			public void plotChanged(PlotChangeEvent event) {
				events[0]++;
			}
		});
		ValueMarker first = new ValueMarker(40);
		ValueMarker second = new ValueMarker(45);
		JFreeChartUtil.addSeriesNameRangeMarker(plot, "Web", first);
		// Adding a second marker under the same name replaces the first, so only the second is
		// left in the foreground layer.
		JFreeChartUtil.addSeriesNameRangeMarker(plot, "Web", second);
		assertEquals(Arrays.asList(second), markers(plot.getRangeMarkers(Layer.FOREGROUND)));
		assertSame(second, JFreeChartUtil.getMarkerBySeriesName(plot, "Web"));
		// A plot without markers gives null for the name.
		assertNull(JFreeChartUtil.getMarkerBySeriesName(new XYPlot(), "Web"));
		JFreeChartUtil.removeSeriesNameRangeMarker(plot, "Phone");
		// The two adds fired one event each, and removing a name that has no marker fired none.
		assertEquals(2, events[0]);
		JFreeChartUtil.removeSeriesNameRangeMarker(plot, "Web");
		assertTrue(markers(plot.getRangeMarkers(Layer.FOREGROUND)).isEmpty());
		assertNull(JFreeChartUtil.getMarkerBySeriesName(plot, "Web"));
		// Removing the existing marker fires exactly one more event.
		assertEquals(3, events[0]);
	}

	@Test
	public void anIndexedMarkerIsOnItsRangeAxisAndFoundByNameAlone() {
		// MXLine: a range axis a series
		XYPlot plot = new XYPlot();
		ValueMarker phone = new ValueMarker(12);
		// With index 1 the marker goes on range axis 1's list, and axis 0 stays empty.
		JFreeChartUtil.addSeriesNameRangeMarker(plot, "Phone", phone, 1);
		assertEquals(Arrays.asList(phone), markers(plot.getRangeMarkers(1, Layer.FOREGROUND)));
		assertTrue(markers(plot.getRangeMarkers(0, Layer.FOREGROUND)).isEmpty());
		// A lookup by name alone also searches the indexed axis.
		assertSame(phone, JFreeChartUtil.getMarkerBySeriesName(plot, "Phone"));
		// Removing with the wrong axis index leaves the marker in place; only index 1 removes it.
		JFreeChartUtil.removeSeriesNameRangeMarker(plot, "Phone", 0);
		assertSame(phone, JFreeChartUtil.getMarkerBySeriesName(plot, "Phone"));
		JFreeChartUtil.removeSeriesNameRangeMarker(plot, "Phone", 1);
		assertTrue(markers(plot.getRangeMarkers(1, Layer.FOREGROUND)).isEmpty());

		// a pie drawn as bars: its threshold is the marker "all"
		CategoryPlot bars = new CategoryPlot();
		ValueMarker all = new ValueMarker(40);
		// Category plots take name markers too, on their default range axis.
		JFreeChartUtil.addSeriesNameRangeMarker(bars, "all", all);
		assertEquals(Arrays.asList(all), markers(bars.getRangeMarkers(Layer.FOREGROUND)));
		JFreeChartUtil.removeSeriesNameRangeMarker(bars, "all");
		assertTrue(markers(bars.getRangeMarkers(Layer.FOREGROUND)).isEmpty());
	}

	@Test
	public void thePieThresholdIsCheckedWhenSetAndWhenTheDocumentHasOne() throws Exception {
		// With a threshold of 40, North (42) is above it and South (27) is not.
		Document source = DomUtil.getDocumentFromString("<graphData><name>Sales</name><pie>"
				+ "<entry><name>North</name><value>42</value></entry><entry><name>South</name><value>27</value></entry>"
				+ "</pie><thrsh><value>40</value></thrsh></graphData>");
		PiePlot plot = new PiePlot(JFreeChartUtil.createPieDataset(source));
		ErrorTexts errors = new ErrorTexts();
		// The threshold is read from the document's thrsh value and checked at once, so North is
		// already reported.
		RightClickPopupMenuUtil.initPieThreshold(source, errors, plot);
		assertEquals(40.0, JFreeChartUtil.getThreshold(plot), 0);
		// Each entry over the threshold is reported as "Threshold exceeded: <name> <value>"
		// followed by a newline.
		assertTrue(errors.texts.toString(), errors.texts.contains("Threshold exceeded: North 42\n"));

		errors.texts.clear();
		// A threshold of 50 lies above both values, so no text is produced.
		JFreeChartUtil.setThreshold(plot, 50.0);
		assertTrue(errors.texts.toString(), errors.texts.isEmpty());
		JFreeChartUtil.setThreshold(plot, 20.0);
		// At 20 both entries exceed the threshold and come in one text, in dataset order.
		assertEquals(Arrays.asList("Threshold exceeded: North 42\nThreshold exceeded: South 27\n"), errors.texts);

		errors.texts.clear();
		// Setting null clears the threshold without reporting anything.
		JFreeChartUtil.setThreshold(plot, null);
		assertNull(JFreeChartUtil.getThreshold(plot));
		assertTrue(errors.texts.isEmpty());
	}

	@Test
	public void dateAxisSpansItsBarsFollowsItsSeriesAndKeepsARangeForOneOrNoPoint() throws Exception {
		// The two points are an hour apart, which gives the bars a width that the axis range must
		// cover.
		String doc = "<graphData><name>Orders</name><xAxis><name>Time</name><format>dayTime</format></xAxis><series><name>Web</name><points>"
				+ "<point><xValue>06/05/02 09:00</xValue><yValue>31</yValue></point>"
				+ "<point><xValue>06/05/02 10:00</xValue><yValue>38</yValue></point></points></series></graphData>";
		TimeSeriesCollection dataset = JFreeChartUtil.createTimeSeriesCollectionDataset(DomUtil.getDocumentFromString(doc));
		XYPlot plot = new XYPlot(dataset, new DateAxis("Time"), new NumberAxis(), new XYShowcaseBarRenderer());
		TimeSeriesShowcaseJPanelUtil.configureDatePlot(plot, dataset, "Time");
		Range range = plot.getDomainAxis(1).getRange();
		// The range starts before the first bar and ends after the last bar's end, so neither bar
		// is cut off.
		assertTrue(range.toString(), range.getLowerBound() < dataset.getStartXValue(0, 0));
		assertTrue("the last bar's minute", range.getUpperBound() > dataset.getEndXValue(0, 1));
		// The original domain axis 0 gets the same range as axis 1, within a second.
		assertEquals(range.getLowerBound(), plot.getDomainAxis(0).getRange().getLowerBound(), 1000);
		assertEquals(range.getUpperBound(), plot.getDomainAxis(0).getRange().getUpperBound(), 1000);
		// as scrolling does: the series changes in place
		dataset.getSeries(0).delete(0, 0);
		// Deleting the first item moves axis 1's lower bound up without configuring the plot
		// again.
		assertTrue(plot.getDomainAxis(1).getRange().getLowerBound() > range.getLowerBound());

		// a stacked area of one point
		TableXYDataset table = JFreeChartUtil.createTableXYDataset(0, DomUtil.getDocumentFromString(doc.replaceFirst("<point>.*?</point>", "")));
		plot = new XYPlot(table, new DateAxis("Time"), new NumberAxis(), new StackedXYAreaRenderer());
		TimeSeriesShowcaseJPanelUtil.configureDatePlot(plot, table, "Time");
		range = plot.getDomainAxis(1).getRange();
		// With one point the range still has a length greater than zero and contains that point.
		assertTrue(range.toString(), range.getLength() > 0 && range.contains(table.getXValue(0, 0)));

		// no points: as a DateAxis without data
		ShowcaseDateAxis empty = new ShowcaseDateAxis("", new TimeSeriesCollection());
		DateAxis plain = new DateAxis();
		// Placing each axis on a plot without data gives the ShowcaseDateAxis with no series the
		// same range as a plain DateAxis.
		new XYPlot(null, empty, new NumberAxis(), null);
		new XYPlot(null, plain, new NumberAxis(), null);
		assertEquals(plain.getRange(), empty.getRange());
	}

	private static List<Object> markers(Collection<?> markers) {
		// A null marker collection counts as empty, and copying into a list makes the assertEquals
		// comparisons work.
		return markers == null ? new ArrayList<Object>() : new ArrayList<Object>(markers);
	}

	/** An error panel that keeps the texts it is given. */
	private static class ErrorTexts implements ErrorShowcaseJPanelInterface {

		/**
		 * Every text passed to setErrorText is kept in order, and a non-empty list makes the panel
		 * report an error state.
		 */
		final List<String> texts = new ArrayList<String>();

		public void setErrorText(String text) {
			texts.add(text);
		}

		public void setNestedComponent(ShowcaseJPanel nestedComponent) {
		}

		public boolean isInErrorState() {
			return !texts.isEmpty();
		}

		public void setErrorDocument(Document errorDoc) {
		}

		public void setGraphChangeRecovery(Document errorDoc, DocumentFactoryShowcaseJPanelFactory recoverTo) {
		}

		public void recover(DocumentFactory df) {
		}
	}
}
