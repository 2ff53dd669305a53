/*
 * Tests how charts update when their documents carry an observer element, against a showcase that
 * stays up for the whole class. Each test writes the documents the server will hand out, opens a
 * chart from the menu, and polls the Swing tree until the chart shows the expected values, error
 * text or pause state. The helper builders produce the small graphData documents, whose observer
 * points at the next key to poll with a delay of one second. One test runs the document factory
 * against a server that never answers, and another finds the polling threads by their stack
 * frames.
 */
package com.mivazo.showcase.applet.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.ShowcaseFixture;
import com.mivazo.showcase.applet.documentfactory.LazyUrlDocumentFactory;
import com.mivazo.showcase.applet.showcasejpanel.impl.ErrorShowcaseJPanelImpl;
import com.mivazo.showcase.applet.utils.Constants;
import com.mivazo.showcase.applet.utils.DomUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

/**
 * The update strategies as the program joins them: charts opened from the server's menu
 * poll BASE_URL + key through UpdateObserverManager; the tests change the served files.
 */
public class UpdateObserverManagerTest {

	/**
	 * One fixture shared by all tests, so charts from earlier tests stay open in tabs that are no
	 * longer shown.
	 */
	private static ShowcaseFixture f;

	@BeforeClass
	public static void start() throws Exception {
		f = new ShowcaseFixture();
	}

	@AfterClass
	public static void stop() throws Exception {
		f.close();
	}

	/** Each test works in a tab of its own, so earlier tests' charts are hidden. */
	@Before
	public void newTab() throws Exception {
		// Counted before the click, so the wait can tell when the new tab has arrived.
		final int before = f.tabs().getTabCount();
		f.click("Tools", "New tab");
		ShowcaseFixture.waitFor("a new tab", new Callable<Boolean>() {
			public Boolean call() {
				return f.tabs().getTabCount() > before;
			}
		});
	}

	/** Polls every second: a poll that comes before a new chart is displayable drops it as destroyed. */
	private static String observer(String key, String append) {
		// Builds an observer that polls key every 1000 ms; a non-null append adds the append
		// parameter with that value.
		return "<observer><key>" + key + "</key><parameter><name>delay</name><value>1000</value></parameter>"
				+ (append == null ? "" : "<parameter><name>append</name><value>" + append + "</value></parameter>")
				+ "</observer>";
	}

	/**
	 * A two-slice pie in which only North changes, so waitNorth can tell an update has arrived.
	 */
	private static String pie(int north, String key) {
		return "<graphData><name>Sales</name><pie><entry><name>North</name><value>" + north
				+ "</value></entry><entry><name>South</name><value>27</value></entry></pie>" + observer(key, null)
				+ "</graphData>";
	}

	/**
	 * xy holds pairs of x and y values, so its length must be even; for example, "Q1", "12", "Q2",
	 * "15" gives two points.
	 */
	private static String series(String xAxis, String name, String key, String append, String... xy) {
		StringBuilder sb = new StringBuilder("<graphData><name>S</name>" + xAxis
				+ "<yAxis><name>Y</name></yAxis><series><name>" + name + "</name><points>");
		for (int i = 0; i < xy.length; i += 2) {
			sb.append("<point><xValue>" + xy[i] + "</xValue><yValue>" + xy[i + 1] + "</yValue></point>");
		}
		return sb.append("</points></series>" + observer(key, append) + "</graphData>").toString();
	}

	private static String time(String key, String append, String... xy) {
		// A time series on an HHmm axis with a single series named Calls.
		return series("<xAxis><name>Time</name><format>HHmm</format></xAxis>", "Calls", key, append, xy);
	}

	private static Object plot(JInternalFrame frame) {
		ChartPanel cp = (ChartPanel) ShowcaseFixture.findComponent(frame, ChartPanel.class);
		// Null while the frame has no chart panel yet, for example during a first load or while it
		// shows an error.
		return cp == null ? null : cp.getChart().getPlot();
	}

	private static Number north(JInternalFrame frame) {
		// The dataset value of the North slice, read from the frame's pie plot.
		return ((PiePlot) plot(frame)).getDataset().getValue("North");
	}

	private static void waitNorth(final JInternalFrame frame, final int value) throws Exception {
		ShowcaseFixture.waitFor("North " + value, new Callable<Boolean>() {
			public Boolean call() {
				return plot(frame) instanceof PiePlot && north(frame).intValue() == value;
			}
		});
	}

	private static ErrorShowcaseJPanelImpl errorPanel(JInternalFrame frame) {
		return (ErrorShowcaseJPanelImpl) ShowcaseFixture.findComponent(frame, ErrorShowcaseJPanelImpl.class);
	}

	/** The error panel's red text, or null. */
	private static JEditorPane redText(Component c) {
		// Searched depth first, and the first editor pane with a red background is returned.
		if (c instanceof JEditorPane && Color.red.equals(c.getBackground())) {
			return (JEditorPane) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JEditorPane found = redText(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void clickPopupItem(JInternalFrame frame, final String text) throws Exception {
		ChartPanel cp = (ChartPanel) ShowcaseFixture.findComponent(frame, ChartPanel.class);
		// Clicks the first popup item with this text, and fails at once when there is none.
		for (final Component c : cp.getPopupMenu().getComponents()) {
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				ShowcaseFixture.onEdt(new Runnable() {
					public void run() {
						((JMenuItem) c).doClick(0);
					}
				});
				return;
			}
		}
		throw new AssertionError("no " + text + " item");
	}

	private static void waitPopupItem(final JInternalFrame frame, final String text) throws Exception {
		// Polls until the popup has an item with this text, such as Resume after a pause.
		ShowcaseFixture.waitFor("item " + text, new Callable<Boolean>() {
			public Boolean call() {
				ChartPanel cp = (ChartPanel) ShowcaseFixture.findComponent(frame, ChartPanel.class);
				for (Component c : cp.getPopupMenu().getComponents()) {
					if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void replaceRedrawsPieSeriesTimeSeriesAndText() throws Exception {
		// Each first document points at a replacement document that polls itself and holds one
		// changed value, so each chart must change once.
		f.write("pie.xml", pie(42, "rPie.xml"));
		f.write("rPie.xml", pie(45, "rPie.xml"));
		f.write("series.xml", series("<xAxis><name>Quarter</name></xAxis>", "Hardware", "rSeries.xml", null, "Q1", "12", "Q2", "15"));
		f.write("rSeries.xml", series("<xAxis><name>Quarter</name></xAxis>", "Hardware", "rSeries.xml", null, "Q1", "12", "Q2", "18"));
		f.write("tseries.xml", time("rTime.xml", null, "0900", "14", "0905", "17"));
		f.write("rTime.xml", time("rTime.xml", null, "0900", "14", "0905", "23"));
		f.write("text.xml", "<graphData><name>T</name><text>old</text>" + observer("rText.xml", null) + "</graphData>");
		// The escaped tags reach the text chart as markup, so the new text is expected as bold
		// HTML.
		f.write("rText.xml", "<graphData><name>T</name><text>&lt;b&gt;new&lt;/b&gt;</text>" + observer("rText.xml", null) + "</graphData>");

		JInternalFrame pie = f.open("Pie", "Sales by region (updates)");
		final JInternalFrame bars = f.open("Series", "Vertical bars");
		final JInternalFrame tBars = f.open("Time series", "Orders, vertical bars");
		final JInternalFrame text = f.open("Other", "About the showcase");

		waitNorth(pie, 45);
		ShowcaseFixture.waitFor("Q2 18", new Callable<Boolean>() {
			public Boolean call() {
				return ((CategoryPlot) plot(bars)).getDataset().getValue("Hardware", "Q2").intValue() == 18;
			}
		});
		ShowcaseFixture.waitFor("0905 23", new Callable<Boolean>() {
			public Boolean call() {
				TimeSeries ts = ((TimeSeriesCollection) ((XYPlot) plot(tBars)).getDataset()).getSeries(0);
				// Replacing the data must keep two points, with the second point's value changed
				// from 17 to 23.
				return ts.getItemCount() == 2 && ts.getValue(1).intValue() == 23;
			}
		});
		ShowcaseFixture.waitFor("the new text", new Callable<Boolean>() {
			public Boolean call() {
				JEditorPane ta = (JEditorPane) ShowcaseFixture.findComponent(text, JEditorPane.class);
				return ta.getText().contains("<b>new</b>");
			}
		});
	}

	@Test
	public void appendMergesByXDropsOldestAndFollowsTheNextObserver() throws Exception {
		// Starts with 0900 to 0915 and a limit of 5. a1 adds 0920 and keeps 0915 at 4, which gives
		// five points. a2 adds 0925 and 0930, which gives seven, so the two oldest are dropped,
		// leaving 0910 (3) to 0930 (7).
		f.write("append.xml", time("a1.xml", "5", "0900", "1", "0905", "2", "0910", "3", "0915", "4"));
		// 0915 is already there: it stays 4; the chart then polls a2.xml as a1.xml says
		f.write("a1.xml", time("a2.xml", "5", "0915", "99", "0920", "5"));
		f.write("a2.xml", time("a2.xml", "5", "0925", "6", "0930", "7"));

		final JInternalFrame frame = f.open("Time series", "Calls today (appends)");
		ShowcaseFixture.waitFor("0930 appended", new Callable<Boolean>() {
			public Boolean call() {
				TimeSeries ts = ((TimeSeriesCollection) ((XYPlot) plot(frame)).getDataset()).getSeries(0);
				return ts.getItemCount() > 0 && ts.getValue(ts.getItemCount() - 1).intValue() == 7;
			}
		});
		TimeSeries ts = ((TimeSeriesCollection) ((XYPlot) plot(frame)).getDataset()).getSeries(0);
		assertEquals(5, ts.getItemCount());
		assertEquals(3, ts.getValue(0).intValue()); // 0900 and 0905 dropped past the limit of 5
		assertEquals(4, ts.getValue(1).intValue()); // 0915 kept, not replaced by the update's 99
	}

	@Test
	public void appendAddsToEachSeriesThePointsItLacks() throws Exception {
		// Three placeholders: the points of Calls, the points of Mails, and the observer key.
		String two = "<graphData><name>S</name><xAxis><name>Time</name><format>HHmm</format></xAxis><yAxis><name>Y</name></yAxis>"
				+ "<series><name>Calls</name><points>%s</points></series><series><name>Mails</name><points>%s</points></series>"
				+ observer("%s", "5") + "</graphData>";
		String point = "<point><xValue>%s</xValue><yValue>%s</yValue></point>";
		// At first, Calls has 0900 and 0905, while Mails has only 0910 with the value 3.
		f.write("append.xml", String.format(two, String.format(point, "0900", "1") + String.format(point, "0905", "2"),
				String.format(point, "0910", "3"), "t1.xml"));
		// 0905 is new to Mails though Calls has it; Mails keeps its own 0910
		f.write("t1.xml", String.format(two, "", String.format(point, "0905", "5") + String.format(point, "0910", "6"), "t2.xml"));
		// t2 has no points and polls itself, so no more points arrive once t1 has been merged.
		f.write("t2.xml", String.format(two, "", "", "t2.xml"));
		final JInternalFrame frame = f.open("Time series", "Calls today (appends)");
		ShowcaseFixture.waitFor("Mails 0905 appended", new Callable<Boolean>() {
			public Boolean call() {
				TimeSeries mails = ((TimeSeriesCollection) ((XYPlot) plot(frame)).getDataset()).getSeries(1);
				return mails.getItemCount() > 1 && mails.getValue(0).intValue() == 5;
			}
		});
		TimeSeries mails = ((TimeSeriesCollection) ((XYPlot) plot(frame)).getDataset()).getSeries(1);
		assertEquals(2, mails.getItemCount());
		// Mails becomes 0905 = 5 and 0910 = 3; the update's 6 for 0910 is ignored.
		assertEquals(3, mails.getValue(1).intValue());
	}

	@Test
	public void errorDocumentShowsRedTextAndTheNextGoodDocumentRecovers() throws Exception {
		f.write("pie.xml", pie(42, "ePie.xml"));
		// The error document replaces the chart with the error panel and shows its text in red.
		f.write("ePie.xml", "<graphData><name>Sales</name><error>down</error><text>Sales are being recounted.</text></graphData>");
		final JInternalFrame frame = f.open("Pie", "Sales by region (updates)");
		ShowcaseFixture.waitFor("the red error text", new Callable<Boolean>() {
			public Boolean call() {
				JEditorPane red = redText(frame);
				return errorPanel(frame).isInErrorState() && red != null && red.getText().contains("Sales are being recounted.");
			}
		});
		// a later error shows its own text
		f.write("ePie.xml", "<graphData><name>Sales</name><error>down</error><text>Still recounting.</text>" + observer("ePie.xml", null) + "</graphData>");
		// The error panel must show the new error's text, not only the first one.
		ShowcaseFixture.waitFor("the second error text", new Callable<Boolean>() {
			public Boolean call() {
				JEditorPane red = redText(frame);
				return red != null && red.getText().contains("Still recounting.");
			}
		});

		// A good document again: the pie comes back, and the error state and the red text are
		// cleared.
		f.write("ePie.xml", pie(45, "ePie.xml"));
		waitNorth(frame, 45);
		ShowcaseFixture.waitFor("the error cleared", new Callable<Boolean>() {
			public Boolean call() {
				return !errorPanel(frame).isInErrorState() && redText(frame) == null;
			}
		});
	}

	@Test
	public void aFailedPollShowsItsErrorAlsoWhenItsAddressHoldsAnAmpersand() throws Exception {
		// In XML, &amp; stands for a single &, so the key polled is a URL whose query holds an
		// ampersand.
		f.write("pie.xml", pie(42, "gone.xml?region=north&amp;year=2006"));
		final JInternalFrame frame = f.open("Pie", "Sales by region (updates)");
		ShowcaseFixture.waitFor("the 404", new Callable<Boolean>() {
			public Boolean call() {
				JEditorPane red = redText(frame);
				return red != null && red.getText().contains("404 Not Found");
			}
		});
	}

	/**
	 * The JUnit timeout of 90 seconds leaves room for a client timeout of about a minute.
	 */
	@Test(timeout = 90000)
	public void aServerThatNeverAnswersGivesATimeoutAfterAMinute() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// Listens on the loopback address at a free port chosen by the system.
		HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		silent.createContext("/", exchange -> {
			try {
				// Each request is held for up to 120 seconds, or until the test releases the
				// latch.
				done.await(120, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answer now
			}
			// A 404 with a length of -1, which means a response with no body.
			exchange.sendResponseHeaders(404, -1);
		});
		silent.setExecutor(Executors.newCachedThreadPool());
		silent.start();
		try {
			Document d = new LazyUrlDocumentFactory("http://127.0.0.1:" + silent.getAddress().getPort() + "/pie.xml").getDocument();
			// Instead of a data document, the factory returns a document whose text reports the
			// timeout.
			assertEquals("connection timed out.", DomUtil.getDescendantNodeText("text", d));
		} finally {
			// Releases the waiting handlers first, so stop(0) does not leave them blocked.
			done.countDown();
			silent.stop(0);
		}
	}

	@Test
	public void anInterruptedPollingLoopEndsUntilItIsResumed() throws Exception {
		// Taken before the chart opens, so that charts from other tests are left out of the count.
		Set<Thread> before = pollers();
		f.write("pie.xml", pie(42, "iPie.xml"));
		f.write("iPie.xml", pie(42, "iPie.xml"));
		f.open("Pie", "Sales by region (updates)");
		final Set<Thread> loop = pollers();
		loop.removeAll(before);
		// Opening one updating chart must start exactly one new polling thread.
		assertEquals(1, loop.size());
		loop.iterator().next().interrupt();
		ShowcaseFixture.waitFor("the loop ended", new Callable<Boolean>() {
			public Boolean call() {
				return !loop.iterator().next().isAlive();
			}
		});
		// The test asserts that Constants.RUNNABLES holds exactly one entry after the loop has
		// ended.
		assertEquals(1, Constants.RUNNABLES.size());
	}

	/** The threads of the observers' polling loops. */
	private static Set<Thread> pollers() {
		Set<Thread> pollers = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				// Threads are matched by having any stack frame in a class whose name starts with
				// the observer's inner class name.
				if (frame.getClassName().startsWith(UpdateObserverManager.class.getName() + "$ThreadedLoopingUpdateObserver")) {
					pollers.add(e.getKey());
				}
			}
		}
		return pollers;
	}

	@Test
	public void chartWhoseFirstLoadFailedRecoversWhenItsDocumentAppears() throws Exception {
		// The first document is an error whose observer polls stock.xml, which is not written
		// until later in the test.
		f.write("error.xml", "<graphData><name>Stock</name><error>Not yet.</error><text>No answer.</text>"
				+ observer("stock.xml", null) + "</graphData>");
		final JInternalFrame frame = f.open("Other", "Stock levels (unavailable)");
		ShowcaseFixture.waitFor("the error state", new Callable<Boolean>() {
			public Boolean call() {
				return errorPanel(frame).isInErrorState();
			}
		});
		Thread.sleep(2500); // polls of the missing stock.xml (404) are no recovery
		assertNull(plot(frame));
		// After several polls that failed, the chart still has no plot and is still in the error
		// state.
		assertTrue(errorPanel(frame).isInErrorState());

		f.write("stock.xml", pie(45, "stock.xml"));
		// Once stock.xml exists, the next poll replaces the error with the pie.
		waitNorth(frame, 45);
	}

	@Test
	public void pauseAndResumeOneChartFromItsRightClickMenu() throws Exception {
		f.write("pie.xml", pie(42, "pPie.xml"));
		f.write("pPie.xml", pie(42, "pPie.xml"));
		JInternalFrame paused = f.open("Pie", "Sales by region (updates)");
		// A second chart polling the same key serves as the control.
		JInternalFrame other = f.open("Pie", "Sales by region (updates)");
		clickPopupItem(paused, "Pause");
		waitPopupItem(paused, "Resume");

		f.write("pPie.xml", pie(45, "pPie.xml"));
		waitNorth(other, 45);
		// The control shows 45, so the update has been served, while the paused chart still shows
		// 42.
		assertEquals(42, north(paused).intValue());

		clickPopupItem(paused, "Resume");
		waitNorth(paused, 45);
	}

	@Test
	public void pauseAndResumeThisTab() throws Exception {
		f.write("pie.xml", pie(42, "tPie.xml"));
		f.write("tPie.xml", pie(42, "tPie.xml"));
		JInternalFrame frame = f.open("Pie", "Sales by region (updates)");
		// Pausing the tab changes the popup of the tab's charts to offer Resume.
		f.click("Tools", "This tab", "Pause");
		waitPopupItem(frame, "Resume");

		f.write("tPie.xml", pie(45, "tPie.xml"));
		// 2.5 seconds spans at least two poll delays of 1000 ms, yet the paused chart must still
		// show 42.
		Thread.sleep(2500);
		assertEquals(42, north(frame).intValue());

		f.click("Tools", "This tab", "Resume");
		waitNorth(frame, 45);
	}

	@Test
	public void hiddenAndClosedChartsTakeNoUpdates() throws Exception {
		f.write("pie.xml", pie(42, "hPie.xml"));
		f.write("hPie.xml", pie(42, "hPie.xml"));
		// Remembered, so the test can return to this tab after switching away from it.
		final int hiddenTab = f.tabs().getSelectedIndex();
		JInternalFrame hidden = f.open("Pie", "Sales by region (updates)");
		final JInternalFrame closed = f.open("Pie", "Sales by region (updates)");
		ShowcaseFixture.onEdt(new Runnable() {
			public void run() {
				// The chart is closed on the event thread; it is still checked below, to show that
				// it stopped taking updates.
				closed.doDefaultCloseAction();
			}
		});
		// Called directly to open and select a new tab, which hides the first one.
		newTab();
		JInternalFrame showing = f.open("Pie", "Sales by region (updates)");

		f.write("hPie.xml", pie(45, "hPie.xml"));
		waitNorth(showing, 45);
		assertEquals(42, north(hidden).intValue());
		assertEquals(42, north(closed).intValue());

		ShowcaseFixture.onEdt(new Runnable() {
			public void run() {
				// Selecting the hidden tab again lets its chart pick up the pending update.
				f.tabs().setSelectedIndex(hiddenTab);
			}
		});
		waitNorth(hidden, 45);
	}
}
