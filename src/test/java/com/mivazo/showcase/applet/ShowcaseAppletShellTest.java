package com.mivazo.showcase.applet;

import static com.mivazo.showcase.applet.ShowcaseFixture.findComponent;
import static com.mivazo.showcase.applet.ShowcaseFixture.onEdt;
import static com.mivazo.showcase.applet.ShowcaseFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.utils.ExceptionUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PiePlot;
import org.junit.After;
import org.junit.Test;

/**
 * The applet's shell as a user of the page drives it: ShowcaseApplet in the
 * applet viewer on a page of the server stand-in (ShowcaseFixture).
 */
public class ShowcaseAppletShellTest {

	/**
	 * JUnit makes a new instance for each test, so this is null until the test builds its fixture,
	 * and tearDown then skips close.
	 */
	private ShowcaseFixture f;

	@After
	public void tearDown() throws Exception {
		if (f != null) {
			f.close();
		}
		// dialog() matches any showing JDialog by its title, so an About or Troubleshoot dialog
		// left open by one test could otherwise satisfy a later test's wait.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog) {
					w.dispose();
				}
			}
		});
	}

	@Test
	public void startShowsServerMenusToolsHelpAutoArrangeAndOneEmptyTab() throws Exception {
		f = new ShowcaseFixture();
		assertNotNull(f.item("Time series", "Calls today (appends)"));
		for (String menu : new String[] { "Views", "Tools", "Help" }) {
			assertTrue(f.item(menu) instanceof JMenu);
		}
		assertNotNull(button("Auto arrange"));
		// On start there is one tab, titled Empty, and its pane holds no frames.
		assertEquals(1, f.tabs().getTabCount());
		assertEquals("Empty", f.tabs().getTitleAt(0));
		assertEquals(0, f.frames().length);
		assertAboutShows("ESALPS Version 5.0 (server menu)");
	}

	@Test
	public void withoutServerMenuTheBundledMenuDrawsEachChartInline() throws Exception {
		// Withholding menuBar.xml leaves the server without its menu, so the applet shows the
		// bundled one.
		f = new ShowcaseFixture(true, "menuBar.xml");
		JMenuBar bar = (JMenuBar) findComponent(f.applet(), JMenuBar.class);
		List<String[]> items = new ArrayList<String[]>();
		for (Component menu : bar.getComponents()) {
			// Only the chart menus are collected; the three fixed menus are skipped, and each pair
			// of menu text and item text becomes a path for f.open.
			if (menu instanceof JMenu && !Arrays.asList("Views", "Tools", "Help").contains(((JMenu) menu).getText())) {
				for (Component item : ((JMenu) menu).getMenuComponents()) {
					items.add(new String[] { ((JMenu) menu).getText(), ((JMenuItem) item).getText() });
				}
			}
		}
		// Each of the 18 bundled items must open a new frame in the current tab, and no frame may
		// be named Error.
		assertEquals(18, items.size());
		for (String[] path : items) {
			f.open(path);
		}
		for (JInternalFrame frame : f.frames()) {
			assertFalse("Error".equals(frame.getName()));
		}
		assertAboutShows("ESALPS Version 5.0 (bundled menu)");
	}

	@Test
	public void menuItemOpensItsChartInAFrameOfTheCurrentTab() throws Exception {
		f = new ShowcaseFixture();
		f.click("Tools", "New tab");
		// The new tab may be added later on the event thread, so the chart is opened only once
		// index 1 is selected.
		waitFor("second tab", () -> f.tabs().getSelectedIndex() == 1);
		JInternalFrame frame = f.open("Pie", "Sales by region (updates)");
		// The frame lives in the second tab's pane and the first tab's pane is still empty, so the
		// chart went only to the selected tab.
		assertSame(f.tabs().getComponentAt(1), frame.getDesktopPane());
		assertEquals(0, ((Container) f.tabs().getComponentAt(0)).getComponentCount());
		ChartPanel chart = (ChartPanel) findComponent(frame, ChartPanel.class);
		assertEquals("Sales by region", chart.getChart().getTitle().getText());
	}

	@Test
	public void newTabFromToolsAndAltN() throws Exception {
		f = new ShowcaseFixture();
		f.click("Tools", "New tab");
		waitFor("second tab", () -> f.tabs().getTabCount() == 2 && f.tabs().getSelectedIndex() == 1);
		// Alt+N must add and select a third tab, titled Empty like one made from the menu.
		press(KeyEvent.VK_N);
		waitFor("third tab", () -> f.tabs().getTabCount() == 3 && f.tabs().getSelectedIndex() == 2);
		assertEquals("Empty", f.tabs().getTitleAt(2));
	}

	@Test
	public void closeIconClosesItsTab() throws Exception {
		f = new ShowcaseFixture();
		f.click("Tools", "New tab");
		waitFor("second tab", () -> f.tabs().getTabCount() == 2);
		final Component second = f.tabs().getComponentAt(1);
		onEdt(() -> {
			JLabel close = null;
			for (Component c : ((Container) f.tabs().getTabComponentAt(0)).getComponents()) {
				if (c instanceof JLabel && "Close tab".equals(((JLabel) c).getToolTipText())) {
					close = (JLabel) c;
				}
			}
			// A left-button single click at (4, 4) on the first tab's close label. No wait
			// follows, so the tab must already be gone when invokeAndWait returns, and the second
			// tab's pane moves to index 0.
			close.dispatchEvent(new MouseEvent(close, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 4, 4, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(1, f.tabs().getTabCount());
		assertSame(second, f.tabs().getComponentAt(0));
	}

	@Test
	public void tabTitleFollowsTheSelectedFrameAndIsEmptyWhenTheLastCloses() throws Exception {
		f = new ShowcaseFixture();
		final JInternalFrame pie = f.open("Pie", "Sales by region (updates)");
		final JInternalFrame bars = f.open("Series", "Vertical bars");
		// The tab title follows the selected frame: the bars frame opened last names the tab,
		// selecting the pie frame renames it, and closing both brings back Empty. Renames can pass
		// through the event queue, hence each waitFor.
		waitFor("title of the new frame", () -> "North: sales by quarter".equals(f.tabs().getTitleAt(0)));
		onEdt(() -> select(pie));
		waitFor("title of the selected frame", () -> "Sales by region".equals(f.tabs().getTitleAt(0)));
		onEdt(() -> {
			pie.doDefaultCloseAction();
			bars.doDefaultCloseAction();
		});
		waitFor("Empty", () -> "Empty".equals(f.tabs().getTitleAt(0)));
	}

	@Test
	public void thisTabPausesAndResumesItsCharts() throws Exception {
		f = new ShowcaseFixture();
		// an observer of its own (observers are per key and JVM) polling every 200 ms
		f.write("pie.xml", read("pie.xml").replace("10000", "200").replace("pieUpdate.xml", "pausedPie.xml"));
		f.write("pausedPie.xml", read("pie.xml").replace("10000", "200").replace("pieUpdate.xml", "pausedPie.xml"));
		final ChartPanel chart = (ChartPanel) findComponent(f.open("Pie", "Sales by region (updates)"), ChartPanel.class);
		final PiePlot plot = (PiePlot) chart.getChart().getPlot();
		f.click("Tools", "This tab", "Pause");
		// The chart's popup offering Resume shows that Pause has reached this chart.
		waitFor("the chart paused", () -> button(chart.getPopupMenu(), "Resume") != null);
		f.write("pausedPie.xml", read("pieUpdate.xml"));
		// Sleeping for 1500 ms spans several 200 ms polls, so North staying at 42 shows that the
		// paused chart ignored the changed file. After Resume it must reach 45.
		Thread.sleep(1500);
		assertEquals(42, plot.getDataset().getValue("North").intValue());
		f.click("Tools", "This tab", "Resume");
		waitFor("the update", () -> plot.getDataset().getValue("North").intValue() == 45);
	}

	@Test
	public void globalParamsOnlyForTabsWithDynaParams() throws Exception {
		f = new ShowcaseFixture();
		// Global params stays disabled with no frames and after the Sales overview view (two
		// frames). It is enabled only for the tab that Sales by product opens, which holds one
		// frame.
		assertFalse(f.item("Tools", "This tab", "Global params").isEnabled());
		f.click("Views", "Load view", "Sales overview");
		waitFor("the view", () -> f.frames().length == 2);
		assertFalse(f.item("Tools", "This tab", "Global params").isEnabled());
		f.click("Views", "Load view", "Sales by product");
		waitFor("the view", () -> f.tabs().getTabCount() == 2 && f.tabs().getSelectedIndex() == 1 && f.frames().length == 1);
		f.click("Tools", "This tab", "Global params");
		final JDialog d = dialog("Adjust global parameters");
		// Choosing south and submitting must rename the tab's only frame to the South chart.
		onEdt(() -> {
			((JComboBox<?>) findComponent(d, JComboBox.class)).setSelectedItem("south");
			button(d, "submit").doClick(0);
		});
		waitFor("the south chart", () -> "Sales by product: South".equals(f.frames()[0].getName()));
	}

	@Test
	public void troubleshootShowsTheExceptionLog() throws Exception {
		// Without hilo.xml on the server, opening Share price fails, and the FileNotFoundException
		// must reach the Troubleshoot log.
		f = new ShowcaseFixture(true, "hilo.xml");
		f.open("Time series", "Share price");
		// logged on a thread of its own
		waitFor("the logged exception", () -> ExceptionUtil.getExceptionString().contains("hilo.xml"));
		f.click("Tools", "Troubleshoot");
		JTextPane log = (JTextPane) findComponent(dialog("Troubleshoot"), JTextPane.class);
		assertTrue(log.getText().contains("FileNotFoundException"));
		assertTrue(log.getText().contains("hilo.xml"));
	}

	@Test
	public void helpAsksThePageToOpenEsahelp() throws Exception {
		f = new ShowcaseFixture();
		// The help request is detected only in what reaches System.out, so the stream is swapped
		// for a buffer and restored in finally, even when the wait times out.
		PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			f.click("Help", "Help");
			waitFor("window.open", () -> printed.toString().contains("window.open('" + f.base + "esahelp.html'"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void autoArrangeTilesTheFramesAndMaximisesALoneOne() throws Exception {
		f = new ShowcaseFixture();
		final JInternalFrame pie = f.open("Pie", "Sales by region (updates)");
		final JInternalFrame bars = f.open("Series", "Vertical bars");
		onEdt(() -> button("Auto arrange").doClick(0));
		// Two tiles side by side at full height and y 0. With integer halving, a width of 801
		// gives 400, so one frame sits at x 0 and the other at x 400, and each is 400 wide.
		final int half = f.pane().getWidth() / 2;
		final int height = f.pane().getHeight();
		waitFor("two tiles", () -> !pie.isMaximum() && pie.getX() + bars.getX() == half && pie.getY() == 0 && bars.getY() == 0
			&& pie.getWidth() == half && bars.getWidth() == half && pie.getHeight() == height && bars.getHeight() == height);
		onEdt(() -> bars.doDefaultCloseAction());
		// Once only one frame is left, Alt+A must maximise it instead of tiling it.
		press(KeyEvent.VK_A);
		waitFor("maximised", () -> pie.isMaximum());
	}

	private void assertAboutShows(String version) throws Exception {
		f.click("Help", "About");
		JDialog about = dialog("About");
		List<String> texts = new ArrayList<String>();
		// Every child of the About panel's first component is cast to JLabel, so a child of any
		// other type fails the test with a ClassCastException.
		for (Component c : ((Container) about.getContentPane().getComponent(0)).getComponents()) {
			texts.add(((JLabel) c).getText());
		}
		assertTrue(texts.toString(), texts.contains(version));
	}

	// Alt+key with the focus in the tabs, as a user presses it
	private void press(final int key) throws Exception {
		// processKeyBindings runs the event through the bindings of the tabs and their ancestors,
		// as if the tabs held the focus.
		onEdt(() -> SwingUtilities.processKeyBindings(new KeyEvent(f.tabs(), KeyEvent.KEY_PRESSED,
			System.currentTimeMillis(), KeyEvent.ALT_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
	}

	private AbstractButton button(String text) {
		return button(f.applet(), text);
	}

	/**
	 * Searches depth first and returns the first button whose text matches exactly, or null when
	 * none does.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			AbstractButton b = child instanceof Container ? button((Container) child, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** Waits for a showing dialog of that title and gives it. */
	static JDialog dialog(final String title) throws Exception {
		// The array lets the lambda store its result; when several showing dialogs share the
		// title, the last one found wins.
		final JDialog[] found = new JDialog[1];
		waitFor("dialog " + title, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found[0] = (JDialog) w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * setSelected can throw PropertyVetoException, which the lambdas passed to onEdt cannot throw,
	 * so it is wrapped.
	 */
	private static void select(JInternalFrame frame) {
		try {
			frame.setSelected(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the original stub file, not the fixture's temp copy, which a test may already have
	 * rewritten.
	 */
	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File("stubs/site", name).toPath()), "UTF-8");
	}
}
