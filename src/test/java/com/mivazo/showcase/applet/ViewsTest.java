/*
 * Tests the Views menu when JavaScript works and views are kept in browser cookies. Each test
 * drives the live applet through a ShowcaseFixture, saves or loads views with the static helpers
 * below, and polls the cookie persistence manager or the Swing tree until the background work has
 * finished. ViewsFileTest reuses saveAs, waitForStored, clickView and waitForTab for its
 * file-backed views. The default time zone is set once before every test, because cookie dates
 * depend on it.
 */
package com.mivazo.showcase.applet;

import static com.mivazo.showcase.applet.ShowcaseAppletShellTest.dialog;
import static com.mivazo.showcase.applet.ShowcaseFixture.findComponent;
import static com.mivazo.showcase.applet.ShowcaseFixture.onEdt;
import static com.mivazo.showcase.applet.ShowcaseFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.persitance.PersistanceManager;
import com.mivazo.showcase.applet.persitance.PersistanceManagerCookieImpl;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import standin.AppletViewer;

/**
 * The Views menu with JavaScript working (http page): views kept in cookies.
 */
public class ViewsTest {

	private ShowcaseFixture f;
	/**
	 * Reads the same cookies the applet writes, so tests can check what was saved or deleted.
	 */
	private final PersistanceManager cookies = new PersistanceManagerCookieImpl();

	@BeforeClass
	public static void eastOfGreenwich() {
		// the user's clock is ahead of GMT, which cookie dates are in
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@Before
	public void start() throws Exception {
		f = new ShowcaseFixture();
	}

	@After
	public void stop() throws Exception {
		f.close();
	}

	/** Views > Save view as ...: types the name into the program's dialog and presses save. */
	static void saveAs(ShowcaseFixture f, String name) throws Exception {
		f.click("Views", "Save view as ...");
		// A one-element array so the lambda can hand the dialog it found back to the enclosing
		// method.
		JDialog[] d = new JDialog[1];
		waitFor("the Save view as dialog", () -> {
			for (Window w : Window.getWindows()) {
				// Only a showing dialog with this exact title counts; if several match, the last
				// one found is kept.
				if (w.isShowing() && w instanceof JDialog && "Save view as ...".equals(((JDialog) w).getTitle())) {
					d[0] = (JDialog) w;
				}
			}
			return d[0] != null;
		});
		// The name is typed and the button pressed on the event thread, and doClick(0) presses it
		// without a pause.
		onEdt(() -> {
			((JTextField) findComponent(d[0], JTextField.class)).setText(name);
			((JButton) findComponent(d[0], JButton.class)).doClick(0);
		});
	}

	/** What the persistence manager holds under the name, "" when nothing. */
	static String stored(PersistanceManager pm, String name) {
		// Both a null value and an exception from retrieve become "", so callers compare with ""
		// and never handle null.
		try {
			String s = pm.retrieve(name);
			return s == null ? "" : s.trim();
		} catch (Exception e) {
			return "";
		}
	}

	static void waitForStored(PersistanceManager pm, String name) throws Exception {
		// A value counts as stored only once its trimmed text ends with the closing tab element,
		// so an empty or partly written value keeps the wait going.
		waitFor("view '" + name + "' stored", () -> stored(pm, name).endsWith("</tab>"));
	}

	/**
	 * Opens Views and clicks the item of the submenu (Load view, Delete view) once the
	 * submenu, which fills in the background at each opening, has settled.
	 */
	static void clickView(ShowcaseFixture f, String submenu, String name) throws Exception {
		JMenu menu = (JMenu) f.item("Views", submenu);
		// Arrays let the polling lambda keep state from one poll to the next: the last contents
		// seen, when they last changed, and the item found.
		Object[] last = { null };
		long[] since = { 0 };
		JMenuItem[] item = { null };
		waitFor(submenu + " > " + name, () -> {
			List<Component> now = Arrays.asList(menu.getPopupMenu().getComponents());
			// Any change in the popup's children restarts the clock, so a submenu that is still
			// filling is never clicked too early.
			if (!now.equals(last[0])) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			// Cleared on every poll, so an item that has disappeared since the last poll is not
			// clicked.
			item[0] = null;
			for (Component c : now) {
				// Every child of the popup is cast to JMenuItem, so the submenu must hold only
				// menu items.
				if (name.equals(((JMenuItem) c).getText())) {
					item[0] = (JMenuItem) c;
				}
			}
			// The item must be present and the contents unchanged for more than 500 ms; for
			// example, a change at t=1000 allows the click at t=1501 at the earliest.
			return item[0] != null && System.currentTimeMillis() - since[0] > 500;
		});
		// Clicked on the event thread, like the other helpers' clicks.
		onEdt(() -> item[0].doClick(0));
	}

	/** Waits for the last tab, selected, to be titled so and to hold that many frames. */
	static JInternalFrame[] waitForTab(ShowcaseFixture f, int tabs, String title, int frames) throws Exception {
		waitFor("tab " + tabs + " '" + title + "' with " + frames + " frames", () -> {
			JTabbedPane tp = f.tabs();
			// The tab count, the selection of the last tab, its title and the frame count must all
			// hold in the same poll.
			return tp != null && tp.getTabCount() == tabs && tp.getSelectedIndex() == tabs - 1
				&& title.equals(tp.getTitleAt(tabs - 1)) && f.frames().length == frames;
		});
		// The frames are read again once the condition holds, which gives the frames the fixture
		// reports at that moment.
		return f.frames();
	}

	/** Whether one of the frames is where (to the pixel lost in the percent round trip). */
	private static boolean oneAt(Rectangle where, JInternalFrame[] frames) {
		for (JInternalFrame jif : frames) {
			Rectangle r = jif.getBounds();
			// Each of x, y, width and height may differ by at most one pixel; for example, x 300
			// against 301 passes, while 302 fails.
			if (Math.abs(where.x - r.x) <= 1 && Math.abs(where.y - r.y) <= 1 && Math.abs(where.width - r.width) <= 1
				&& Math.abs(where.height - r.height) <= 1) {
				return true;
			}
		}
		return false;
	}

	private static ChartPanel chart(JInternalFrame[] frames, Class<?> plotType) {
		for (JInternalFrame jif : frames) {
			ChartPanel cp = (ChartPanel) findComponent(jif, ChartPanel.class);
			// Returns the first frame's chart panel whose plot is of the given type, or null when
			// no frame holds one yet.
			if (cp != null && plotType.isInstance(cp.getChart().getPlot())) {
				return cp;
			}
		}
		return null;
	}

	@Test
	public void saveViewAsThenLoadViewRestoresTheChartsWhereTheyWereAndTheName() throws Exception {
		f.open("Pie", "Sales by region (updates)");
		JInternalFrame bars = f.open("Series", "Vertical bars");
		// An arbitrary position, away from the default placement, so the check after loading shows
		// that the bounds were saved.
		Rectangle where = new Rectangle(300, 100, 400, 250);
		onEdt(() -> bars.setBounds(where));

		saveAs(f, "Mine");
		waitForStored(cookies, "Mine");
		waitFor("the tab renamed", () -> "Mine".equals(f.tabs().getTitleAt(0)));
		// a frame serializes as the chart it holds
		assertEquals(((ShowcaseSerializable) bars.getContentPane().getComponent(0)).serialize(), ((JShowcaseInternalFrame) bars).serialize());

		clickView(f, "Load view", "Mine");
		JInternalFrame[] loaded = waitForTab(f, 2, "Mine", 2);
		// The loaded frames come in no fixed order, so the bars are searched among them and either
		// frame may be the maximized pie.
		waitFor("the bars where they were, the pie maximized", () -> oneAt(where, loaded)
			&& (loaded[0].isMaximum() || loaded[1].isMaximum()));
	}

	@Test
	public void aViewThatCannotBeSavedSaysSoAndKeepsTheDialog() throws Exception {
		f.click("Views", "Save view as ...");
		JDialog d = dialog("Save view as ...");
		// the tab closed while the dialog is open: no tab to save
		onEdt(() -> {
			// All three steps run in one event-thread call, so the tab is already gone when the
			// save button is pressed.
			f.tabs().removeTabAt(0);
			((JTextField) findComponent(d, JTextField.class)).setText("Lost");
			((JButton) findComponent(d, JButton.class)).doClick(0);
		});
		// Waits until a dialog titled Error is showing.
		dialog("Error");
		assertTrue(d.isShowing());
		// Nothing may be stored under the rejected name.
		assertEquals("", stored(cookies, "Lost"));
		onEdt(d::dispose);
	}

	@Test
	public void anEmptyNameIsAHarmlessMistake() throws Exception {
		f.open("Pie", "Sales by region (updates)");
		saveAs(f, "");
		// An empty name is still saved like any other view.
		waitForStored(cookies, "");
		// Saving does not open, duplicate or close any frame of the current tab.
		assertEquals(1, f.frames().length);

		clickView(f, "Delete view", "");
		// The view counts as deleted only when both its value and its key are gone.
		waitFor("the nameless view deleted", () -> stored(cookies, "").equals("") && !cookies.getKeys().contains(""));
	}

	@Test
	public void saveViewKeepsALoadedServerViewUnderItsName() throws Exception {
		// With a single tab that has no name of its own, the server's view loads into that first
		// tab rather than a new one.
		clickView(f, "Load view", "Sales overview");
		JInternalFrame[] loaded = waitForTab(f, 1, "Sales overview", 2);
		Rectangle where = new Rectangle(100, 300, 300, 200);
		onEdt(() -> loaded[0].setBounds(where));

		JMenuItem save = f.item("Views", "Save view");
		// Save view is enabled only after the load, so the test waits for that before it clicks.
		waitFor("Save view enabled", save::isEnabled);
		onEdt(() -> save.doClick(0));
		waitForStored(cookies, "Sales overview");

		clickView(f, "Load view", "Sales overview");
		// The second load opens a new tab, and the moved frame must come back where it was put
		// before the save.
		JInternalFrame[] again = waitForTab(f, 2, "Sales overview", 2);
		waitFor("the moved chart where it was put", () -> oneAt(where, again));
	}

	@Test
	public void setAsDefaultWithAltDIsRestoredIntoTheFirstTabAtStart() throws Exception {
		f.open("Series", "Vertical bars");
		f.open("Pie", "Sales by region (updates)");
		onEdt(() -> {
			JRootPane root = f.applet().getRootPane();
			// Finds the action that the root pane binds to Alt+D and runs it directly with a null
			// event, the same path as pressing the keys.
			Object key = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.get(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK));
			root.getActionMap().get(key).actionPerformed(null);
		});
		waitForStored(cookies, "Default");

		// the page opened again in the same browser (same cookies)
		AppletViewer again = new AppletViewer(new URL(f.base + "showcase.html"));
		try {
			waitFor("the Default view in the first tab", () -> {
				JTabbedPane tabs = (JTabbedPane) findComponent(again.getApplet(), JTabbedPane.class);
				// The restored Default tab must hold both of the frames that were opened before
				// the save.
				return tabs != null && tabs.getTabCount() == 1 && "Default".equals(tabs.getTitleAt(0))
					&& ((JComponent) tabs.getComponentAt(0)).getComponentCount() == 2;
			});
		} finally {
			// Closed in finally, so a failed wait still leaves no second viewer running.
			again.close();
		}
	}

	@Test
	public void deleteViewRemovesIt() throws Exception {
		f.open("Pie", "Sales by region (updates)");
		saveAs(f, "Gone");
		saveAs(f, "Kept");
		waitForStored(cookies, "Gone");
		waitForStored(cookies, "Kept");

		clickView(f, "Delete view", "Gone");
		waitFor("Gone deleted", () -> !cookies.getKeys().contains("Gone"));
		assertEquals("", stored(cookies, "Gone"));
		assertTrue(cookies.getKeys().contains("Kept"));
	}

	@Test
	public void reloadRestoresEveryTab() throws Exception {
		f.open("Pie", "Sales by region (updates)");
		f.click("Tools", "New tab");
		// New tab selects the tab it creates, so index 1 shows that the following charts open in
		// the second tab.
		waitFor("a second tab", () -> f.tabs().getSelectedIndex() == 1);
		f.open("Series", "Vertical bars");
		f.open("Series", "Line");
		String first = f.tabs().getTitleAt(0);
		String second = f.tabs().getTitleAt(1);

		// the event thread kept busy a moment after the reload, as when it paints
		onEdt(() -> {
			try {
				// Sleeping on the event thread keeps any restore work that is queued there waiting
				// for a full second.
				f.viewer.reload();
				Thread.sleep(1000);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waitFor("both tabs back", () -> {
			JTabbedPane tabs = f.tabs();
			// The first tab must have its single chart back, the second tab must be selected
			// again, and the frame count must be 2.
			return tabs != null && tabs.getTabCount() == 2 && tabs.getSelectedIndex() == 1
				&& ((JComponent) tabs.getComponentAt(0)).getComponentCount() == 1 && f.frames().length == 2;
		});
		assertEquals(first, f.tabs().getTitleAt(0));
		assertEquals(second, f.tabs().getTitleAt(1));
	}

	@Test
	public void aLargeViewSpreadsOverSeveralCookiesAndComesBackWhole() throws Exception {
		// Ten charts, so that the saved view is large enough to be split over more than one
		// cookie.
		String[][] charts = { { "Series", "Horizontal bars" }, { "Series", "Vertical bars" }, { "Series", "Stacked horizontal bars" },
			{ "Series", "Stacked vertical bars" }, { "Series", "Area" }, { "Series", "Line" }, { "Series", "Table" },
			{ "Pie", "Sales by region, percent" }, { "Pie", "Sales by region, bars" }, { "Time series", "Orders, vertical bars" } };
		for (String[] chart : charts) {
			f.open(chart);
		}
		saveAs(f, "Big");
		waitForStored(cookies, "Big");
		// A cookie with the suffix _1 shows that the view was split.
		assertTrue(JavaScriptManager.getAllCookies().contains("sc_Big_1="));

		clickView(f, "Load view", "Big");
		waitForTab(f, 2, "Big", charts.length);
	}

	@Test
	public void thresholdsAndAxisSettingsComeBackFromTheView() throws Exception {
		// The original documents are kept, so they can be written back once the view is saved.
		String tseries = new String(Files.readAllBytes(new File(f.site, "tseries.xml").toPath()), "UTF-8");
		String pie = new String(Files.readAllBytes(new File(f.site, "pie.xml").toPath()), "UTF-8");
		// Adds a 10 to 60 range to the axis, thresholds to the Web and Phone series, and a
		// threshold of 30 to the pie.
		f.write("tseries.xml", tseries.replace("<name>Orders</name>", "<name>Orders</name><min>10</min><max>60</max>")
			.replace("<name>Web</name>", "<name>Web</name><thrsh><value>40</value></thrsh>")
			.replace("<name>Phone</name>", "<name>Phone</name><thrsh><value>10</value></thrsh>"));
		f.write("pie.xml", pie.replace("<pie>", "<thrsh><value>30</value><text>high</text></thrsh><pie>"));
		f.open("Time series", "Orders, vertical bars");
		f.open("Pie", "Sales by region (updates)");
		saveAs(f, "Marks");
		waitForStored(cookies, "Marks");
		// the server's documents no longer carry them
		f.write("tseries.xml", tseries);
		f.write("pie.xml", pie);

		clickView(f, "Load view", "Marks");
		JInternalFrame[] loaded = waitForTab(f, 2, "Marks", 2);
		waitFor("both charts", () -> chart(loaded, XYPlot.class) != null && chart(loaded, PiePlot.class) != null);
		XYPlot plot = (XYPlot) chart(loaded, XYPlot.class).getChart().getPlot();
		// The saved bounds replace whatever the axis would otherwise get from the data.
		assertEquals(10, plot.getRangeAxis().getLowerBound(), 0.001);
		assertEquals(60, plot.getRangeAxis().getUpperBound(), 0.001);
		assertEquals(40, ((ValueMarker) JFreeChartUtil.getMarkerBySeriesName(plot, "Web")).getValue(), 0.001);
		PiePlot piePlot = (PiePlot) chart(loaded, PiePlot.class).getChart().getPlot();
		assertEquals(Double.valueOf(30), JFreeChartUtil.getThreshold(piePlot));

		// a series the server no longer has drops its threshold; the next series keeps its own
		f.write("tseries.xml", tseries.replace("<name>Web</name>", "<name>Online</name>"));
		clickView(f, "Load view", "Marks");
		// Each load adds one more tab, which makes this the third one.
		JInternalFrame[] renamed = waitForTab(f, 3, "Marks", 2);
		waitFor("both charts", () -> chart(renamed, XYPlot.class) != null);
		XYPlot renamedPlot = (XYPlot) chart(renamed, XYPlot.class).getChart().getPlot();
		// Phone still gets its own threshold of 10 even though the series before it lost its
		// threshold.
		assertEquals(10, ((ValueMarker) JFreeChartUtil.getMarkerBySeriesName(renamedPlot, "Phone")).getValue(), 0.001);
	}

	@Test
	public void aViewReadsRightFromAThreadPerChart() throws Exception {
		// restoring a tab reads its document from a thread per chart
		StringBuffer tab = new StringBuffer("<tab>");
		// Twenty graphs, each naming its own file g0.xml to g19.xml.
		for (int i = 0; i < 20; i++) {
			tab.append("<graph><class>Pie</class><source><sourceType>suffixUrl</sourceType><sourceContent>g" + i
				+ ".xml</sourceContent></source><memento/></graph>");
		}
		tab.append("</tab>");
		// Thirty rounds, so that a mix-up between threads has many chances to show.
		for (int round = 0; round < 30; round++) {
			Document d = DomUtil.getDocumentFromString(tab.toString());
			List<Node> graphs = DomUtil.getChildNodesForName("graph", DomUtil.getDescendantNodeForName("tab", d));
			String[] read = new String[graphs.size()];
			Thread[] threads = new Thread[graphs.size()];
			for (int i = 0; i < threads.length; i++) {
				Node graph = graphs.get(i);
				int k = i;
				// Seeded with the expected value, because the loop runs only while the last read
				// still matches it.
				read[k] = "g" + k + ".xml";
				threads[i] = new Thread(() -> {
					try {
						// Up to 100 reads per thread; the first wrong value ends the loop and
						// stays in read[k] for the assertion.
						for (int n = 0; n < 100 && ("g" + k + ".xml").equals(read[k]); n++) {
							Node source = DomUtil.getChildNodeForName("source", graph);
							read[k] = DomUtil.getText(DomUtil.getDescendantNodeForName("sourceContent", source));
						}
					} catch (RuntimeException e) {
						// An exception is kept as text, so that the assertion shows it rather than
						// letting the thread die quietly.
						read[k] = e.toString();
					}
				});
				threads[i].start();
			}
			for (int i = 0; i < threads.length; i++) {
				// Joined before the check, so each thread's last write to read[i] is visible here.
				threads[i].join();
				assertEquals("g" + i + ".xml", read[i]);
			}
		}
	}
}
