/*
 * Drives the chart right-click menu of a running applet from start to finish. Each test opens a
 * chart through the shared fixture and clicks popup items by their path of texts on the event
 * thread. It then fills whatever dialog appears and waits for, or asserts, the effect: on the
 * JFreeChart plot, in the frame's serialized XML, in its error pane or in the captured standard
 * output. Standard output is teed once per class into one buffer, so tests can match the server's
 * request lines and the page's JavaScript. After every test all internal frames are closed and all
 * JDialogs disposed, so each test sees only its own windows.
 */
package com.mivazo.showcase.applet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.ShowcaseFixture;
import com.mivazo.showcase.applet.ShowcaseSerializable;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil.GenericDynamicParameterDialog;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil.PieThresholdDialog;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil.SeriesThresholdDialog;
import com.mivazo.showcase.applet.utils.wigets.ShowcaseJDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.ui.Layer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The right-click menu jobs, each through RightClickPopupMenuUtil's own listeners on a
 * chart the running applet built from its menu (server documents in a copy of stubs/site).
 */
public class RightClickPopupMenuUtilTest {

	/**
	 * One fixture for the whole class, made in start() after output is redirected and closed in
	 * stop().
	 */
	private static ShowcaseFixture fx;

	/** What the program printed: the server's requests and the page's JavaScript. */
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		// The real console is kept so that every byte still reaches it as well as the buffer.
		final PrintStream console = System.out;
		// Bytes come one at a time from whatever thread prints. Writing under the OUT lock, the
		// same lock printed() reads under, keeps a snapshot from interleaving with a write in
		// progress.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (OUT) {
					OUT.write(b);
				}
			}
		}, true));
		// Created after the redirect, so whatever it prints from its start-up on is captured too.
		fx = new ShowcaseFixture();
	}

	@AfterClass
	public static void stop() throws Exception {
		fx.close();
	}

	@After
	public void closeChartsAndDialogs() throws Exception {
		// Runs on the event thread, since frames and windows are Swing components; the first test
		// also calls it directly to clear its pie chart before a second part.
		ShowcaseFixture.onEdt(() -> {
			for (JInternalFrame f : fx.frames()) {
				try {
					// A vetoed close is rethrown unchecked rather than leaving a frame open for
					// the next test.
					f.setClosed(true);
				} catch (PropertyVetoException e) {
					throw new IllegalStateException(e);
				}
			}
			// Catches threshold, parameter and message dialogs alike, as long as they are
			// JDialogs.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog) {
					w.dispose();
				}
			}
		});
	}

	/**
	 * Everything printed since the class started; it is never cleared, so a match may also hit an
	 * earlier test's output.
	 */
	private static String printed() {
		synchronized (OUT) {
			return OUT.toString();
		}
	}

	/**
	 * The unedited document, read relative to the working folder; tests edit copies of it and
	 * write it back to restore the fixture's document.
	 */
	private static String site(String name) throws Exception {
		return new String(Files.readAllBytes(new File("stubs/site", name).toPath()), "UTF-8");
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		ShowcaseFixture.waitFor(what, condition);
	}

	/**
	 * Tests compare this with null while a graph is being replaced.
	 */
	private static ChartPanel chartPanel(JInternalFrame frame) {
		return (ChartPanel) ShowcaseFixture.findComponent(frame, ChartPanel.class);
	}

	private static Plot plot(JInternalFrame frame) {
		return chartPanel(frame).getChart().getPlot();
	}

	private static double marker(JInternalFrame frame, String seriesName) {
		// The cast fails when the series has no marker, which is why tests wait for
		// getMarkerBySeriesName first.
		return ((ValueMarker) JFreeChartUtil.getMarkerBySeriesName(plot(frame), seriesName)).getValue();
	}

	/** The item at the end of a path of texts in the frame's right-click menu, null when absent. */
	private static JMenuItem popupItem(JInternalFrame frame, String... path) {
		// The search starts at the popup's top-level entries.
		Component[] items = chartPanel(frame).getPopupMenu().getComponents();
		JMenuItem item = null;
		for (String text : path) {
			// Each level starts unmatched, so one missing text makes the whole path null.
			item = null;
			for (Component c : items) {
				// When two entries share a text, the later one wins.
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
					item = (JMenuItem) c;
				}
			}
			if (item == null) {
				return null;
			}
			// Only a submenu moves the search down a level. For ("Change graph", "Vertical bars")
			// the second text is looked up among the "Change graph" menu's children.
			if (item instanceof JMenu) {
				items = ((JMenu) item).getMenuComponents();
			}
		}
		return item;
	}

	private static void popup(JInternalFrame frame, String... path) throws Exception {
		final JMenuItem item = popupItem(frame, path);
		assertTrue("no menu item " + Arrays.asList(path), item != null);
		// A press time of 0 fires the action at once instead of holding the button pressed.
		ShowcaseFixture.onEdt(() -> item.doClick(0));
	}

	private static Window dialog(final Class<?> holding) throws Exception {
		// The window is looked up again after the wait, because the condition's result is not
		// kept.
		waitFor(holding.getSimpleName(), () -> ShowcaseFixture.window(holding) != null);
		return ShowcaseFixture.window(holding);
	}

	/** Waits for the 'Invalid' message a refused threshold shows, and closes it. */
	private static void invalidShown() throws Exception {
		waitFor("Invalid", () -> {
			for (Window w : Window.getWindows()) {
				// The message is disposed inside the condition, so it is closed the first time it
				// is seen and cannot block the dialog that comes back.
				if (w instanceof ShowcaseJDialog && w.isShowing() && "Invalid".equals(((ShowcaseJDialog) w).getTitle())) {
					w.dispose();
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * Depth-first over the tree, returning the first button whose text matches exactly, or null. A
	 * missing button then fails as a NullPointerException in the caller.
	 */
	private static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
			return (AbstractButton) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton b = button(child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Types into the dialog's first text field, ticks the named box if any, and clicks the button. */
	private static void fill(final Window dialog, final String text, final String box, final String button) throws Exception {
		// All steps run in one event-thread task, so the text is in the field before the box and
		// the button are clicked.
		ShowcaseFixture.onEdt(() -> {
			((JTextField) ShowcaseFixture.findComponent(dialog, JTextField.class)).setText(text);
			if (box != null) {
				button(dialog, box).doClick(0);
			}
			button(dialog, button).doClick(0);
		});
	}

	private static String serialized(JInternalFrame frame) {
		// Relies on the frame's first content component implementing ShowcaseSerializable.
		return ((ShowcaseSerializable) frame.getContentPane().getComponent(0)).serialize();
	}

	private static String errorText(JInternalFrame frame) {
		JEditorPane pane = (JEditorPane) ShowcaseFixture.findComponent(frame, JEditorPane.class);
		// An empty string rather than null, so contains() checks inside waits just keep polling
		// until the pane appears.
		return pane == null ? "" : pane.getText();
	}

	@Test
	public void changeGraphRedrawsTheDataAsTheChosenClassInTheSameFrame() throws Exception {
		final JInternalFrame frame = fx.open("Pie", "Sales by region (updates)");
		JMenu graphs = (JMenu) popupItem(frame, "Change graph");
		assertEquals("Pie", ((JMenuItem) graphs.getMenuComponent(0)).getText());
		// The default list has four graphs, with Pie first.
		assertEquals(4, graphs.getMenuComponentCount());
		popup(frame, "Change graph", "Vertical bars");
		waitFor("bars", () -> chartPanel(frame) != null && plot(frame) instanceof CategoryPlot);
		// The new chart replaces the old one in the same frame instead of opening a second one.
		assertEquals(Arrays.asList(frame), Arrays.asList(fx.frames()));
		assertEquals(Arrays.asList("North", "South", "East", "West"), ((CategoryPlot) plot(frame)).getDataset().getRowKeys());
		// a document's own graphs replace the defaults
		closeChartsAndDialogs();
		// Adds a graphs element holding one graph just before the closing tag; the original file
		// is written back at the end of the test.
		fx.write("series.xml", site("series.xml").replace("</graphData>", "<graphs><graph><name>Lines</name><class>SeriesLine</class></graph></graphs></graphData>"));
		JInternalFrame series = fx.open("Series", "Vertical bars");
		assertEquals(1, ((JMenu) popupItem(series, "Change graph")).getMenuComponentCount());
		assertTrue(popupItem(series, "Change graph", "Lines") != null);
		fx.write("series.xml", site("series.xml"));
	}

	@Test
	public void pieThresholdWarnsWritesThrshAndIsRemovedWhileNonNumbersAreRefused() throws Exception {
		final JInternalFrame frame = fx.open("Pie", "Sales by region (updates)");
		final PiePlot plot = (PiePlot) plot(frame);
		popup(frame, "Set threshold");
		// "lots" is not a number, so the threshold stays unset.
		fill(dialog(PieThresholdDialog.class), "lots", null, "OK");
		invalidShown();
		assertNull(JFreeChartUtil.getThreshold(plot));
		fill(dialog(PieThresholdDialog.class), "40", null, "OK");
		assertEquals(Double.valueOf(40), JFreeChartUtil.getThreshold(plot));
		assertTrue(serialized(frame), serialized(frame).contains("<thrsh><value>40.0</value></thrsh>"));
		// The warning is waited for, not asserted, because it shows up after the threshold is
		// applied.
		waitFor("threshold exceeded", () -> errorText(frame).contains("Threshold exceeded: North"));
		popup(frame, "Set threshold");
		// An empty value with the remove box ticked clears the threshold.
		fill(dialog(PieThresholdDialog.class), "", "remove", "OK");
		assertNull(JFreeChartUtil.getThreshold(plot));
		assertFalse(serialized(frame), serialized(frame).contains("thrsh"));
	}

	@Test
	public void pieAsBarsThresholdIsAMarkerOverAllBars() throws Exception {
		final JInternalFrame frame = fx.open("Pie", "Sales by region, bars");
		popup(frame, "Set threshold");
		fill(dialog(PieThresholdDialog.class), "30", null, "OK");
		// Drawn as bars, a pie threshold is one marker kept under the series name "all".
		assertEquals(30.0, marker(frame, "all"), 0);
		assertTrue(serialized(frame), serialized(frame).contains("<thrsh><value>30.0</value></thrsh>"));
		waitFor("threshold exceeded", () -> errorText(frame).contains("Threshold exceeded: North"));
		popup(frame, "Set threshold");
		fill(dialog(PieThresholdDialog.class), "", "remove", "OK");
		assertNull(JFreeChartUtil.getMarkerBySeriesName(plot(frame), "all"));
		// Either no foreground marker list at all or an empty one counts as removed.
		assertTrue(((CategoryPlot) plot(frame)).getRangeMarkers(Layer.FOREGROUND) == null
				|| ((CategoryPlot) plot(frame)).getRangeMarkers(Layer.FOREGROUND).isEmpty());
		assertFalse(serialized(frame), serialized(frame).contains("thrsh"));
	}

	@Test
	public void categorySeriesThresholdMarksTheChosenSeries() throws Exception {
		final JInternalFrame frame = fx.open("Series", "Vertical bars");
		popup(frame, "Set threshold");
		fill(dialog(SeriesThresholdDialog.class), "lots", null, "OK");
		invalidShown();
		// The series dialog comes back after the refusal and takes 16 for the Hardware series.
		fill(dialog(SeriesThresholdDialog.class), "16", null, "OK");
		waitFor("thrsh", () -> serialized(frame).contains("<name>Hardware</name><thrsh><value>16.0</value></thrsh>"));
		waitFor("marker", () -> JFreeChartUtil.getMarkerBySeriesName(plot(frame), "Hardware") != null);
		assertEquals(16.0, marker(frame, "Hardware"), 0);
		// 19.0 is a Hardware value above the threshold of 16.
		waitFor("threshold exceeded", () -> errorText(frame).contains("Hardware threshold exceeded: 19.0"));
		popup(frame, "Set threshold");
		fill(dialog(SeriesThresholdDialog.class), "", "remove marker", "OK");
		assertNull(JFreeChartUtil.getMarkerBySeriesName(plot(frame), "Hardware"));
		assertFalse(serialized(frame), serialized(frame).contains("<value>"));
	}

	/** Changes the frame's graph and waits for the new chart. */
	private static void changeGraph(final JInternalFrame frame, String graph, final Class<?> renderer) throws Exception {
		popup(frame, "Change graph", graph);
		// The cast to XYPlot limits this helper to XY charts; the wait ends once the new chart's
		// renderer has the expected class.
		waitFor(graph, () -> chartPanel(frame) != null && renderer.isInstance(((XYPlot) plot(frame)).getRenderer()));
	}

	@Test
	public void timeSeriesThresholdWarnsWhenNewDataPassItAlsoAfterChangingGraphs() throws Exception {
		final JInternalFrame frame = fx.open("Time series", "Calls today (appends)");
		// the same data drawn again, back and forth (before the first poll), warns too
		changeGraph(frame, "Vertical bars", XYBarRenderer.class);
		changeGraph(frame, "Area", XYAreaRenderer.class);
		changeGraph(frame, "Vertical bars", XYBarRenderer.class);
		popup(frame, "Set threshold");
		fill(dialog(SeriesThresholdDialog.class), "35", null, "OK");
		waitFor("thrsh", () -> serialized(frame).contains("<thrsh><value>35.0</value></thrsh>"));
		waitFor("marker", () -> JFreeChartUtil.getMarkerBySeriesName(plot(frame), "Calls") != null);
		// 35.0 comes from the text typed into the dialog.
		assertEquals(35.0, marker(frame, "Calls"), 0);
		// new points, then no more polls for a minute (a good poll clears the warning)
		fx.write("appendMore.xml", site("appendMore.xml").replace("appendMore.xml", "appendNone.xml").replace("5000", "60000")
				.replace("</points>", "<point><xValue>1010</xValue><yValue>40</yValue></point></points>"));
		waitFor("threshold exceeded", () -> errorText(frame).contains("Calls threshold exceeded: 40.0"));
	}

	@Test
	public void hiLoThresholdWarnsOnHighs() throws Exception {
		final JInternalFrame frame = fx.open("Time series", "Share price");
		popup(frame, "Set threshold");
		fill(dialog(SeriesThresholdDialog.class), "24", null, "OK");
		waitFor("thrsh", () -> serialized(frame).contains("<thrsh><value>24.0</value></thrsh>"));
		waitFor("marker", () -> JFreeChartUtil.getMarkerBySeriesName(plot(frame), "ACME") != null);
		assertEquals(24.0, marker(frame, "ACME"), 0);
		waitFor("threshold exceeded", () -> errorText(frame).contains("ACME threshold exceeded: 24.1"));
	}

	@Test
	public void mxLineThresholdGoesOnTheAxisOfItsSeries() throws Exception {
		final JInternalFrame frame = fx.open("Time series", "Orders, an axis each");
		popup(frame, "Set threshold");
		final Window d = dialog(SeriesThresholdDialog.class);
		// The combo chooses which series gets the threshold; it is set before fill() types the
		// value.
		ShowcaseFixture.onEdt(() -> ((JComboBox) ShowcaseFixture.findComponent(d, JComboBox.class)).setSelectedItem("Phone"));
		fill(d, "14", null, "OK");
		waitFor("thrsh", () -> serialized(frame).contains("<name>Phone</name><thrsh><value>14.0</value></thrsh>"));
		waitFor("marker", () -> JFreeChartUtil.getMarkerBySeriesName(plot(frame), "Phone") != null);
		// Phone is drawn from dataset 1, so its marker must sit among that dataset's foreground
		// range markers, not those of axis 0.
		assertEquals("Phone", ((XYPlot) plot(frame)).getDataset(1).getSeriesKey(0));
		assertTrue(((XYPlot) plot(frame)).getRangeMarkers(1, Layer.FOREGROUND).contains(JFreeChartUtil.getMarkerBySeriesName(plot(frame), "Phone")));
		popup(frame, "Set threshold");
		final Window d2 = dialog(SeriesThresholdDialog.class);
		ShowcaseFixture.onEdt(() -> ((JComboBox) ShowcaseFixture.findComponent(d2, JComboBox.class)).setSelectedItem("Phone"));
		fill(d2, "", "remove marker", "OK");
		assertNull(JFreeChartUtil.getMarkerBySeriesName(plot(frame), "Phone"));
		assertFalse(serialized(frame), serialized(frame).contains("<value>"));
	}

	@Test
	public void yAxisAdjustAppliesTheRangeAndWritesIt() throws Exception {
		final JInternalFrame frame = fx.open("Series", "Vertical bars");
		popup(frame, "Adjust Sales (k$) axis");
		// The fields are picked by position in the content pane: index 1 is the lower bound and 3
		// the upper, as the bound assertions below confirm.
		final Container d = ((JDialog) dialog(JTextField.class)).getContentPane();
		ShowcaseFixture.onEdt(() -> {
			((JTextField) d.getComponent(1)).setText("5");
			((JTextField) d.getComponent(3)).setText("30");
			button(d, "submit").doClick(0);
		});
		assertEquals(5, ((CategoryPlot) plot(frame)).getRangeAxis().getLowerBound(), 0);
		assertEquals(30, ((CategoryPlot) plot(frame)).getRangeAxis().getUpperBound(), 0);
		assertTrue(serialized(frame), serialized(frame).contains("<min>5</min><max>30</max></yAxis>"));

		// a bound of ten million or more is offered written out
		popup(frame, "Adjust Sales (k$) axis");
		final Container big = ((JDialog) dialog(JTextField.class)).getContentPane();
		ShowcaseFixture.onEdt(() -> {
			((JTextField) big.getComponent(3)).setText("30000000");
			button(big, "submit").doClick(0);
		});
		popup(frame, "Adjust Sales (k$) axis");
		assertEquals("30000000.00", ((JTextField) ((JDialog) dialog(JTextField.class)).getContentPane().getComponent(3)).getText());
	}

	@Test
	public void adjustParamsValidatesThenRefetchesWithTheChosenParameters() throws Exception {
		// A float parameter added to the document's own parameters, so that an entry which is not
		// a number can be refused.
		String discount = "<dynaParam><displayName>Discount</displayName><paramKey>discount</paramKey><type>float</type></dynaParam>";
		fx.write("regionPie.xml", site("regionPie.xml").replace("</dynaParams>", discount + "</dynaParams>"));
		// The same reply is served for both orders of the two parameters, since the test does not
		// fix the order in the request.
		for (String query : new String[] { "discount=0.5&region=south", "region=south&discount=0.5" }) {
			fx.write("regionPie.xml?" + query, site("regionPie.xml?region=south"));
		}
		final JInternalFrame frame = fx.open("Pie", "Sales by product (parameters)");
		popup(frame, "Adjust params");
		final Window d = dialog(GenericDynamicParameterDialog.class);
		ShowcaseFixture.onEdt(() -> {
			((JComboBox) ShowcaseFixture.findComponent(d, JComboBox.class)).setSelectedItem("south");
			((JTextField) ShowcaseFixture.findComponent(d, JTextField.class)).setText("half");
			button(d, "submit").doClick(0);
		});
		waitFor("Try again", () -> ShowcaseFixture.window(JOptionPane.class) != null);
		assertTrue(d.isShowing());
		// The message is dismissed so that the retry below can reach the dialog.
		ShowcaseFixture.onEdt(() -> ShowcaseFixture.window(JOptionPane.class).dispose());
		fill(d, "0.5", null, "submit");
		waitFor("South", () -> chartPanel(frame) != null && chartPanel(frame).getChart().getTitle().getText().equals("Sales by product: South"));
		// The dotall flag lets the pattern span all output lines; one GET line with either order
		// of the query must be present.
		assertTrue(printed(), printed().matches("(?s).*GET /\\S*/regionPie.xml\\?(discount=0.5&region=south|region=south&discount=0.5) .*"));

		// past thirty parameters the rest go three to a row, the last row as full as they make it
		StringBuilder many = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			// Thirty copies named p0 to p29, added to the document's own parameter.
			many.append(discount.replace("discount", "p" + i));
		}
		fx.write("regionPie.xml", site("regionPie.xml").replace("</dynaParams>", many + "</dynaParams>"));
		popup(fx.open("Pie", "Sales by product (parameters)"), "Adjust params");
		final Window crowded = dialog(GenericDynamicParameterDialog.class);
		// a label and a widget each, and the submit button
		assertEquals(2 * 31 + 1, ((Container) ((JScrollPane) ShowcaseFixture.findComponent(crowded, JScrollPane.class)).getViewport().getView()).getComponentCount());
		fx.write("regionPie.xml", site("regionPie.xml"));
	}

	@Test
	public void globalParamsRefetchEveryChartOfARestoredTab() throws Exception {
		fx.click("Views", "Load view", "Sales by product");
		// Loading the view opens one chart; the wait holds until its chart panel exists.
		waitFor("restored chart", () -> fx.frames().length == 1 && chartPanel(fx.frames()[0]) != null);
		fx.click("Tools", "This tab", "Global params");
		final Window d = dialog(GenericDynamicParameterDialog.class);
		ShowcaseFixture.onEdt(() -> {
			((JComboBox) ShowcaseFixture.findComponent(d, JComboBox.class)).setSelectedItem("south");
			button(d, "submit").doClick(0);
		});
		// The restored frame's chart is re-fetched with region south, which gives it the South
		// title.
		waitFor("South", () -> chartPanel(fx.frames()[0]) != null
				&& chartPanel(fx.frames()[0]).getChart().getTitle().getText().equals("Sales by product: South"));
	}

	@Test
	public void helpAsksThePageToOpenTheChartsHelp() throws Exception {
		JInternalFrame frame = fx.open("Pie", "Sales by region (updates)");
		popup(frame, "Help");
		// The page's window.open call is found in the captured output, with the chart's help name
		// in the query.
		waitFor("help window", () -> printed().contains("window.open('" + fx.base + "vsihelp.cgi?name=salesByRegion'"));
	}

	@Test
	public void pauseHoldsUpdatesOfTheChartAndResumeTakesThemAgain() throws Exception {
		// Both update documents are rewritten here and restored at the end of the test.
		fx.write("pie.xml", site("pie.xml").replace("10000", "300"));
		fx.write("pieUpdate.xml", site("pieUpdate.xml").replace("10000", "300"));
		final JInternalFrame frame = fx.open("Pie", "Sales by region (updates)");
		// The first update sets North to 45.
		waitFor("update", () -> ((PiePlot) plot(frame)).getDataset().getValue("North").intValue() == 45);
		popup(frame, "Pause");
		waitFor("Resume", () -> popupItem(frame, "Resume") != null);
		Thread.sleep(600);
		// North becomes 50 in the served update while the chart is paused; 1.5 s later the plot
		// must still show 45.
		fx.write("pieUpdate.xml", site("pieUpdate.xml").replace("10000", "300").replace("45", "50"));
		Thread.sleep(1500);
		assertEquals(45, ((PiePlot) plot(frame)).getDataset().getValue("North").intValue());
		popup(frame, "Resume");
		waitFor("Pause", () -> popupItem(frame, "Pause") != null);
		// After Resume, the held change is taken up and North reaches 50.
		waitFor("update", () -> ((PiePlot) plot(frame)).getDataset().getValue("North").intValue() == 50);
		fx.write("pie.xml", site("pie.xml"));
		fx.write("pieUpdate.xml", site("pieUpdate.xml"));
	}
}
