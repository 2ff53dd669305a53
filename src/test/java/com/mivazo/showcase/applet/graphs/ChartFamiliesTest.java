package com.mivazo.showcase.applet.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.ShowcaseFixture;
import com.mivazo.showcase.applet.showcasejpanel.impl.ErrorShowcaseJPanelImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.ShowcaseDateAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PercentagePiePlot3D;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYShowcaseBarRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.OHLCDataset;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each chart family opened from the running applet's menu items (GraphMakerActionListener and
 * ShowcaseJPanelFactoryFactory), with its data, axes and tool tips; the time charts scroll.
 */
public class ChartFamiliesTest {

	/**
	 * Opened once for the class and closed in stop(). Every test shares its site and applet, so a
	 * test that rewrites a document writes it back afterwards.
	 */
	private static ShowcaseFixture fx;

	/** Six points a series, five in view. */
	private static final String TSERIES = "<graphData><name>Orders by hour</name>"
			+ "<xAxis><name>Time</name><format>dayTime</format><view>5</view></xAxis><yAxis><name>Orders</name></yAxis>"
			+ series("Web", "06/05/02 %02d:00", 9, 31, 38, 44, 29, 35, 40)
			+ series("Phone", "06/05/02 %02d:00", 9, 12, 15, 11, 8, 13, 9) + "</graphData>";

	/**
	 * Hours 9 to 13 written as 0900 to 1300: five points with four in view, so the newest view
	 * runs 1000 to 1300.
	 */
	private static final String HHMM = "<graphData><name>Calls today</name>"
			+ "<xAxis><name>Clock</name><format>HHmm</format><view>4</view></xAxis><yAxis><name>Calls</name></yAxis>"
			+ series("Calls", "%02d00", 9, 14, 17, 21, 19, 24) + "</graphData>";

	/**
	 * Four days with three in view. ohlc(4, 23.0) gives high 26.0 and low 22.0, the last point of
	 * the newest view.
	 */
	private static final String HILO = "<graphData><name>Share price</name>"
			+ "<xAxis><name>Day</name><format>dayTime</format><view>3</view></xAxis><yAxis><name>Price</name></yAxis>"
			+ "<series><name>ACME</name><points>" + ohlc(1, 21.0) + ohlc(2, 22.1) + ohlc(3, 21.8) + ohlc(4, 23.0)
			+ "</points></series></graphData>";

	/**
	 * The entries sum to 100, so North's 42 is also its 42 percent label.
	 */
	private static final String PIE = "<graphData><name>Sales by region</name><pie>"
			+ "<entry><name>North</name><value>42</value></entry><entry><name>South</name><value>27</value></entry>"
			+ "<entry><name>East</name><value>18</value></entry><entry><name>West</name><value>13</value></entry>"
			+ "</pie></graphData>";

	/**
	 * One point per y value, with x the format applied to first + index. TSERIES thus runs 09:00
	 * to 14:00, six hours for six values.
	 */
	private static String series(String name, String x, int first, int... ys) {
		StringBuilder sb = new StringBuilder("<series><name>" + name + "</name><points>");
		for (int ii = 0; ii < ys.length; ii++) {
			sb.append("<point><xValue>" + String.format(x, first + ii) + "</xValue><yValue>" + ys[ii] + "</yValue></point>");
		}
		return sb.append("</points></series>").toString();
	}

	/**
	 * day is appended as a single digit, so only 1 to 9 give a readable day. High is open + 3, low
	 * is open − 1 and close is open + 0.5.
	 */
	private static String ohlc(int day, double open) {
		return "<point><xValue>06/05/0" + day + " 17:30</xValue><yValue><open>" + open + "</open><high>" + (open + 3)
				+ "</high><low>" + (open - 1) + "</low><close>" + (open + 0.5) + "</close></yValue></point>";
	}

	@BeforeClass
	public static void start() throws Exception {
		fx = new ShowcaseFixture();
		// the site's documents, with more points than their views and without updates
		fx.write("tseries.xml", TSERIES);
		fx.write("append.xml", HHMM);
		fx.write("hilo.xml", HILO);
		fx.write("pie.xml", PIE);
	}

	@AfterClass
	public static void stop() throws Exception {
		fx.close();
	}

	/**
	 * Frames are closed on the event thread, as Swing work must be.
	 */
	private static void closeAll() throws Exception {
		ShowcaseFixture.onEdt(new Runnable() {
			public void run() {
				for (JInternalFrame f : fx.frames()) {
					f.doDefaultCloseAction();
				}
			}
		});
	}

	@Test
	public void pieFamilyShowsItsEntries() throws Exception {
		// item[1] is the first row key expected when the item draws as a category plot. Pie plots
		// are checked against PIE's entries instead.
		String[][] items = { { "Sales by region (updates)", "North" }, { "Sales by region, percent", "North" },
				{ "Sales by product (parameters)", "Hardware" }, { "Sales by region, bars", "North" } };
		for (String[] item : items) {
			ChartPanel panel = chartPanel(open("Pie", item[0]));
			if (panel.getChart().getPlot() instanceof PiePlot) {
				PiePlot plot = (PiePlot) panel.getChart().getPlot();
				PieDataset data = plot.getDataset();
				assertEquals(4, data.getItemCount());
				assertEquals(42, data.getValue("North").intValue());
				if (plot instanceof PercentagePiePlot3D) {
					assertEquals("North = 42%", plot.getLabelGenerator().generateSectionLabel(data, "North"));
				}
			} else {
				CategoryDataset data = ((CategoryPlot) panel.getChart().getPlot()).getDataset();
				assertEquals(item[1], data.getRowKey(0));
				assertTrue(data.getValue(0, 0).doubleValue() > 0);
			}
			// The tip names a region or a product, whichever the chart's data holds.
			assertTrue(item[0], toolTip(panel).matches(".*(North|South|East|West|Hardware|Software|Services).*"));
		}
	}

	@Test
	public void categorySeriesFamilyShowsEachSeriesByX() throws Exception {
		String[] items = { "Horizontal bars", "Vertical bars", "Stacked horizontal bars", "Stacked vertical bars", "Area", "Line" };
		for (String item : items) {
			ChartPanel panel = chartPanel(open("Series", item));
			CategoryPlot plot = (CategoryPlot) panel.getChart().getPlot();
			CategoryDataset data = plot.getDataset();
			assertEquals(item, "[Hardware, Software]", data.getRowKeys().toString());
			assertEquals(item, "[Q1, Q2, Q3, Q4]", data.getColumnKeys().toString());
			assertEquals(item, 19, data.getValue("Hardware", "Q4").intValue());
			assertEquals(item, "Quarter", plot.getDomainAxis().getLabel());
			assertEquals(item, "Sales (k$)", plot.getRangeAxis().getLabel());
			assertTrue(item, toolTip(panel).matches("\\((Hardware|Software), Q.*"));
		}
		final JInternalFrame frame = open("Series", "Table");
		// One row per quarter, with the quarter in column 0 and Hardware in column 1.
		JTable table = (JTable) waitForComponent(frame, JTable.class);
		assertEquals(4, table.getRowCount());
		assertEquals("Q4", String.valueOf(table.getValueAt(3, 0)));
		// The cell need not be a String, so it is compared through its text.
		assertEquals(19.0, Double.parseDouble(String.valueOf(table.getValueAt(3, 1))), 0);
		// its frame (and so its tab) takes the document's name
		ShowcaseFixture.waitFor("the table's frame named", new Callable<Boolean>() {
			public Boolean call() {
				return "North: sales by quarter".equals(frame.getName());
			}
		});
	}

	@Test
	public void timeSeriesFamilyDrawsOnItsDateAxes() throws Exception {
		// Six hours with five in view: the newest view drops 09:00 and runs 10:00 to 14:00.
		long first = dayTime("06/05/02 10:00");
		long last = dayTime("06/05/02 14:00");
		String[] items = { "Orders, vertical bars", "Orders, horizontal bars", "Orders, stacked area", "Orders, an axis each" };
		for (String item : items) {
			ChartPanel panel = chartPanel(open("Time series", item));
			XYPlot plot = (XYPlot) panel.getChart().getPlot();
			assertEquals(item, 5, plot.getDataset().getItemCount(0));
			assertEquals(item, "Web", plot.getDataset().getSeriesKey(0));
			// Index 1 of that view is 11:00, the third Web value.
			assertEquals(item, 44, plot.getDataset().getY(0, 1).intValue());
			assertDateAxes(item, plot, first, last);
			assertTrue(item, toolTip(panel).matches("(Web|Phone): \\(.*"));
		}
		XYPlot hbar = (XYPlot) chartPanel(open("Time series", "Orders, horizontal bars")).getChart().getPlot();
		assertTrue(hbar.getRenderer() instanceof XYShowcaseBarRenderer);
		assertEquals(PlotOrientation.HORIZONTAL, hbar.getOrientation());

		// HHmm x values: minutes of today
		ChartPanel panel = chartPanel(open("Time series", "Calls today (appends)"));
		XYPlot plot = (XYPlot) panel.getChart().getPlot();
		assertEquals("Clock", plot.getDomainAxis().getLabel());
		// Five HHmm points with four in view: 1000 to 1300 on the current day.
		assertDateAxes("HHmm", plot, today(10, 0), today(13, 0));
		assertTrue(toolTip(panel).startsWith("Calls: ("));
	}

	@Test
	public void hiLoShowsEachDaysRange() throws Exception {
		ChartPanel panel = chartPanel(open("Time series", "Share price"));
		XYPlot plot = (XYPlot) panel.getChart().getPlot();
		OHLCDataset data = (OHLCDataset) plot.getDataset();
		assertEquals(3, data.getItemCount(0));
		// Index 2 of the newest view is day 4: high 23.0 + 3, low 23.0 − 1.
		assertEquals(26.0, data.getHighValue(0, 2), 0);
		assertEquals(22.0, data.getLowValue(0, 2), 0);
		assertEquals("Price", plot.getRangeAxis().getLabel());
		Range y = plot.getRangeAxis().getRange();
		// 20.8 is day 3's low, so the range must cover the whole view and not only day 4.
		assertTrue("lowest low and highest high in " + y, y.contains(20.8) && y.contains(26.0));
		assertDateAxes("HiLo", plot, dayTime("06/05/02 17:30"), dayTime("06/05/04 17:30"));
		assertTrue(toolTip(panel).startsWith("ACME"));

		// without a format the days are read all the same; a day that can't be read is left out, also when scrolled to
		fx.write("hilo.xml", HILO.replace("<format>dayTime</format>", "").replace("<open>22.1</open>", "<open>n/a</open>"));
		try {
			JInternalFrame frame = open("Time series", "Share price");
			final XYPlot fewer = (XYPlot) chartPanel(frame).getChart().getPlot();
			assertEquals(2, fewer.getDataset().getItemCount(0));
			assertEquals(26.0, ((OHLCDataset) fewer.getDataset()).getHighValue(0, 1), 0);
			final JScrollBar bar = (JScrollBar) waitForComponent(frame, JScrollBar.class);
			ShowcaseFixture.onEdt(new Runnable() {
				public void run() {
					bar.setValue(0);
				}
			});
			final long first = dayTime("06/05/01 17:30");
			ShowcaseFixture.waitFor("the first and third days", new Callable<Boolean>() {
				public Boolean call() {
					OHLCDataset data = (OHLCDataset) fewer.getDataset();
					// 24.8 is day 3's high, at index 1 once day 2 is left out.
					return data.getItemCount(0) == 2 && data.getXValue(0, 0) == first && data.getHighValue(0, 1) == 24.8;
				}
			});
		} finally {
			// Restored even when an assertion fails, since later tests open Share price from the
			// same site.
			fx.write("hilo.xml", HILO);
		}
	}

	@Test
	public void chartsWithMorePointsThanTheirViewScroll() throws Exception {
		String[] items = { "Orders, vertical bars", "Orders, horizontal bars", "Orders, stacked area", "Orders, an axis each", "Share price" };
		for (String item : items) {
			final JInternalFrame frame = open("Time series", item);
			final XYPlot plot = (XYPlot) chartPanel(frame).getChart().getPlot();
			final JScrollBar bar = (JScrollBar) waitForComponent(frame, JScrollBar.class);
			// to the first points: the left end, or the bottom of a vertical bar
			ShowcaseFixture.onEdt(new Runnable() {
				public void run() {
					bar.setValue(bar.getOrientation() == JScrollBar.HORIZONTAL ? 0 : bar.getMaximum() - 1);
				}
			});
			final boolean hiLo = item.equals("Share price");
			// The oldest views: 09:00 to 13:00 for the orders, days 1 to 3 for the share price.
			final long first = hiLo ? dayTime("06/05/01 17:30") : dayTime("06/05/02 09:00");
			final long last = hiLo ? dayTime("06/05/03 17:30") : dayTime("06/05/02 13:00");
			ShowcaseFixture.waitFor(item + " scrolled to its first points", new Callable<Boolean>() {
				public Boolean call() {
					try {
						Range x = DatasetUtilities.findDomainBounds(plot.getDataset(), false);
						// Both domain axes must follow the scroll, not only the data.
						return x.getLowerBound() == first && x.getUpperBound() == last
								&& plot.getDomainAxis(0).getRange().contains(first) && plot.getDomainAxis(1).getRange().contains(first);
					} catch (RuntimeException changing) {
						return false;
					}
				}
			});
			assertDateAxes(item, plot, first, last);
		}
	}

	@Test
	public void textShowsItsHtml() throws Exception {
		JInternalFrame frame = open("Other", "About the showcase");
		JEditorPane pane = (JEditorPane) waitForComponent(frame, JEditorPane.class);
		assertTrue(pane.getText(), pane.getText().contains("ESALPS Showcase"));
		assertNull(ShowcaseFixture.findComponent(frame, ChartPanel.class));
	}

	@Test
	public void errorOrMissingDocumentShowsTheErrorPanel() throws Exception {
		JInternalFrame frame = open("Other", "Stock levels (unavailable)");
		assertTrue(((ErrorShowcaseJPanelImpl) waitForComponent(frame, ErrorShowcaseJPanelImpl.class)).isInErrorState());
		assertTrue(text(frame), text(frame).contains("Stock levels are not available right now."));

		assertTrue(new File(fx.site, "error.xml").delete());
		frame = open("Other", "Stock levels (unavailable)");
		assertTrue(((ErrorShowcaseJPanelImpl) waitForComponent(frame, ErrorShowcaseJPanelImpl.class)).isInErrorState());
		assertTrue(text(frame), text(frame).contains("error.xml"));
		assertNull(ShowcaseFixture.findComponent(frame, ChartPanel.class));
	}

	/** Both domain axes (the labelled one and the ShowcaseDateAxis the data is mapped to) span the points shown. */
	private static void assertDateAxes(String what, XYPlot plot, long first, long last) {
		// Bounds of the x values alone, without bar widths, so they equal the first and last
		// points.
		Range x = DatasetUtilities.findDomainBounds(plot.getDataset(), false);
		assertEquals(what, first, (long) x.getLowerBound());
		assertEquals(what, last, (long) x.getUpperBound());
		assertTrue(what, plot.getDomainAxis(1) instanceof ShowcaseDateAxis);
		for (int ii = 0; ii < 2; ii++) {
			Range r = plot.getDomainAxis(ii).getRange();
			assertTrue(what + " axis " + ii + " " + r, r.contains(first) && r.contains(last));
			// The axis may pad, but it spans less than twice the points' range: for 10:00 to
			// 14:00, under eight hours.
			assertTrue(what + " axis " + ii + " " + r, r.getLength() < 2 * (last - first));
		}
	}

	private static long dayTime(String s) throws Exception {
		// Parsed in the default time zone.
		return new SimpleDateFormat("yy/MM/dd HH:mm").parse(s).getTime();
	}

	private static long today(int hour, int minute) {
		// The current day in the default zone, with only the time of day set.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Opens a menu item's chart as the only frame. */
	private static JInternalFrame open(String... path) throws Exception {
		// Closing first leaves the new chart as the only frame, so searches by type find its
		// components.
		closeAll();
		return fx.open(path);
	}

	private static ChartPanel chartPanel(JInternalFrame frame) throws Exception {
		return (ChartPanel) waitForComponent(frame, ChartPanel.class);
	}

	private static Component waitForComponent(final Container c, final Class<?> type) throws Exception {
		// A holder, because the callable can't assign a local; it keeps the first match.
		final Component[] found = { null };
		ShowcaseFixture.waitFor(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				found[0] = ShowcaseFixture.findComponent(c, type);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The texts of the frame's text components. */
	private static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		// Children of a text component are not searched.
		for (Component child : c.getComponents()) {
			if (child instanceof JTextComponent) {
				sb.append(((JTextComponent) child).getText());
			} else if (child instanceof Container) {
				sb.append(text((Container) child));
			}
		}
		return sb.toString();
	}

	/** The tool tip the panel gives with the mouse over the first drawn item that has one. */
	private static String toolTip(final ChartPanel panel) throws Exception {
		final String[] tip = { null };
		// Entities exist only after the chart is drawn, so this retries until a tip shows. The
		// lookup runs on the event thread.
		ShowcaseFixture.waitFor("a tool tip", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ShowcaseFixture.onEdt(new Runnable() {
					public void run() {
						tip[0] = toolTipAtAnItem(panel);
					}
				});
				return tip[0] != null;
			}
		});
		return tip[0];
	}

	private static String toolTipAtAnItem(ChartPanel panel) {
		EntityCollection entities = panel.getChartRenderingInfo().getEntityCollection();
		Insets in = panel.getInsets();
		// The collection is null before the first draw.
		for (int ii = 0; entities != null && ii < entities.getEntityCount(); ii++) {
			ChartEntity entity = entities.getEntity(ii);
			Rectangle r = entity.getArea().getBounds();
			if (entity.getToolTipText() == null) {
				continue;
			}
			// Bounds can overlap other entities, so only a pixel where this entity is the one
			// found counts.
			for (int x = r.x; x <= r.x + r.width; x++) {
				for (int y = r.y; y <= r.y + r.height; y++) {
					if (entities.getEntity(x, y) == entity) {
						// Entity areas are in chart coordinates, and the panel may scale the chart
						// and adds its insets. The point is mapped back before the panel is asked.
						int mx = in.left + (int) Math.ceil(x * panel.getScaleX());
						int my = in.top + (int) Math.ceil(y * panel.getScaleY());
						String tip = panel.getToolTipText(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, mx, my, 0, false));
						if (tip != null) {
							return tip;
						}
					}
				}
			}
		}
		return null;
	}
}
