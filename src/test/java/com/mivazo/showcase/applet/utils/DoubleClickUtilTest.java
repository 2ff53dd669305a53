package com.mivazo.showcase.applet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.ShowcaseFixture;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JInternalFrame;
import javax.swing.JToolTip;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Double-clicking a chart item, on the ChartPanel of a chart opened from the
 * server's menu, opens the chart its drill names (stubs/site documents).
 */
public class DoubleClickUtilTest {

	private ShowcaseFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new ShowcaseFixture();
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	@Test
	public void pieSliceOpensItsEntryDrill() throws Exception {
		JInternalFrame pie = fixture.open("Pie", "Sales by region (updates)");
		assertDrill("V3DBar", "series.xml", doubleClick(pie, "North"));
	}

	@Test
	public void pieAsBarsBarOpensItsEntryDrill() throws Exception {
		JInternalFrame bars = fixture.open("Pie", "Sales by region, bars");
		// the tip is green where the bar's entry has a drill
		assertEquals(Color.green, toolTipBackground(bars, "North"));
		assertFalse(Color.green.equals(toolTipBackground(bars, "South")));
		assertDrill("V3DBar", "series.xml", doubleClick(bars, "North"));
	}

	@Test
	public void categoryBarOpensItsPointDrillElseTheChartDrill() throws Exception {
		JInternalFrame bars = fixture.open("Series", "Vertical bars");
		assertDrill("TSeriesVBar", "tseries.xml", doubleClick(bars, "Hardware Q4"));
		assertDrill("PctPie", "pie.xml", doubleClick(bars, "Software Q1"));
	}

	@Test
	public void timeSeriesPointOpensItsDrill() throws Exception {
		JInternalFrame bars = fixture.open("Time series", "Orders, vertical bars");
		assertDrill("HiLo", "hilo.xml", doubleClick(bars, "Web 2"));
	}

	@Test
	public void hiLoItemOpensItsDrill() throws Exception {
		JInternalFrame hiLo = fixture.open("Time series", "Share price");
		assertDrill("Pie", "pie.xml", doubleClick(hiLo, "ACME 2"));
	}

	@Test
	public void itemWithoutDrillOpensNothing() throws Exception {
		JInternalFrame pie = fixture.open("Pie", "Sales by region (updates)");
		int before = fixture.frames().length;
		// Threads alive before the click, so any a drill starts can be told apart.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		doubleClick(pie, "South", false);
		// a drill builds its chart on a thread of its own, then adds the frame on the event thread
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(thread)) {
				// Each new thread gets at most 20 seconds, so one that never ends cannot hang the
				// test.
				thread.join(20000);
			}
		}
		// An empty task on the event thread lets work queued before it run before the frames are
		// counted.
		ShowcaseFixture.onEdt(new Runnable() {
			public void run() {
				// after the frame a drill would add
			}
		});
		assertEquals(before, fixture.frames().length);
	}

	private static void assertDrill(String chartClass, String suffix, JInternalFrame frame) {
		String graph = ((ShowcaseJPanel) ShowcaseFixture.findComponent(frame.getContentPane(), ShowcaseJPanel.class))
				.serialize();
		assertTrue(graph, graph.contains("<class>com.mivazo.showcase.applet.graphs.impl." + chartClass + "</class>"));
		assertTrue(graph, graph.contains("<sourceContent>" + suffix + "</sourceContent>"));
	}

	private JInternalFrame doubleClick(JInternalFrame frame, String item) throws Exception {
		return doubleClick(frame, item, true);
	}

	/**
	 * Double-clicks, on the frame's ChartPanel, the item whose pie key, category row and column keys
	 * or XY series key and item index are given; with wait, waits for and gives the new frame.
	 */
	private JInternalFrame doubleClick(JInternalFrame frame, final String item, boolean wait) throws Exception {
		final ChartPanel chartPanel = (ChartPanel) ShowcaseFixture.findComponent(frame, ChartPanel.class);
		// Frames open before the click, so newFrame can tell which one the drill added.
		final List<JInternalFrame> before = Arrays.asList(fixture.frames());
		final boolean[] clicked = new boolean[1];
		// Retried until the item is drawn: the entities exist only after the ChartPanel has
		// painted.
		ShowcaseFixture.waitFor("item " + item + " drawn", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ShowcaseFixture.onEdt(new Runnable() {
					public void run() {
						// where the entities drawn last put the item, as the ChartPanel looks it up
						MouseEvent click = clickOn(chartPanel, item);
						if (click != null) {
							// The event goes straight to the panel with a click count of 2, which
							// makes it a double click.
							chartPanel.dispatchEvent(click);
							clicked[0] = true;
						}
					}
				});
				return clicked[0];
			}
		});
		if (!wait) {
			return null;
		}
		return fixture.newFrame(before, "the drill chart");
	}

	// the background of the tool tip the ChartPanel shows over the item
	private static Color toolTipBackground(JInternalFrame frame, final String item) throws Exception {
		final ChartPanel chartPanel = (ChartPanel) ShowcaseFixture.findComponent(frame, ChartPanel.class);
		final Color[] background = new Color[1];
		ShowcaseFixture.waitFor("item " + item + " drawn", () -> {
			ShowcaseFixture.onEdt(() -> {
				MouseEvent at = clickOn(chartPanel, item);
				if (at != null) {
					JToolTip tip = chartPanel.createToolTip();
					tip.setTipText(chartPanel.getToolTipText(at));
					background[0] = tip.getBackground();
				}
			});
			return background[0] != null;
		});
		return background[0];
	}

	// a double click at a point where the ChartPanel finds the item's entity, null while not drawn
	private static MouseEvent clickOn(ChartPanel chartPanel, String item) {
		if (chartPanel.getChartRenderingInfo() == null) {
			return null;
		}
		EntityCollection entities = chartPanel.getChartRenderingInfo().getEntityCollection();
		for (Iterator<?> i = entities.iterator(); i.hasNext();) {
			ChartEntity entity = (ChartEntity) i.next();
			if (!item.equals(keyOf(entity))) {
				continue;
			}
			// Entity areas are in chart coordinates; the panel may scale the drawing and adds
			// insets, so panel pixels are found with the scale and insets.
			Rectangle r = entity.getArea().getBounds();
			Insets insets = chartPanel.getInsets();
			double sx = chartPanel.getScaleX();
			double sy = chartPanel.getScaleY();
			// Every pixel of the bounds is tried because a bounding box can cover points outside a
			// pie slice or under another entity.
			for (int px = (int) (r.x * sx) + insets.left; px <= Math.ceil((r.x + r.width) * sx) + insets.left; px++) {
				for (int py = (int) (r.y * sy) + insets.top; py <= Math.ceil((r.y + r.height) * sy) + insets.top; py++) {
					// Maps the pixel back the way the ChartPanel does and accepts it only if the
					// panel's own lookup there gives this entity.
					if (entities.getEntity((int) ((px - insets.left) / sx), (int) ((py - insets.top) / sy)) == entity) {
						return new MouseEvent(chartPanel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
								InputEvent.BUTTON1_DOWN_MASK, px, py, 2, false, MouseEvent.BUTTON1);
					}
				}
			}
		}
		return null;
	}

	private static String keyOf(ChartEntity entity) {
		if (entity instanceof PieSectionEntity) {
			return String.valueOf(((PieSectionEntity) entity).getSectionKey());
		}
		if (entity instanceof CategoryItemEntity) {
			CategoryItemEntity cie = (CategoryItemEntity) entity;
			// "Hardware Q4" is row key and column key joined by a space; trim drops the space when
			// a key prints empty.
			return (cie.getRowKey() + " " + cie.getColumnKey()).trim();
		}
		if (entity instanceof XYItemEntity) {
			XYItemEntity xyie = (XYItemEntity) entity;
			// "Web 2" is the series key and the zero-based item index.
			return xyie.getDataset().getSeriesKey(xyie.getSeriesIndex()) + " " + xyie.getItem();
		}
		// Other entities, such as axes or the plot area, never match an item.
		return null;
	}
}
