/*
 * Tests the scroll bar that ScrollableDecoratorShowcaseJPanel adds around a chart with more points
 * than its view. Each test builds a decorator, sets its range either directly or through
 * SeriesScrollableValueAndMaxHelperImpl fed with SERIES, and checks on the event thread whether
 * the bar sits at its newest end. A listener records the index of the first point that the bar
 * relays.
 */
package com.mivazo.showcase.applet.showcasejpanel.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.ShowcaseFixture;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesScrollableValueAndMaxHelperImpl;
import com.mivazo.showcase.applet.utils.DomUtil;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.junit.Test;

/**
 * The scroll bar of a chart with more points than its view, as the chart classes set it up
 * (SeriesScrollableValueAndMaxHelperImpl): it relays the index of the first point to show.
 */
public class ScrollableDecoratorShowcaseJPanelTest {

	/** Ten points, eight in view: the newest view starts at index 2. */
	private static final String SERIES = "<graphData><name>Calls</name><xAxis><name>Time</name><view>8</view></xAxis><series><name>Calls</name><points>"
			+ "<point><xValue>1</xValue><yValue>1</yValue></point><point><xValue>2</xValue><yValue>1</yValue></point>"
			+ "<point><xValue>3</xValue><yValue>1</yValue></point><point><xValue>4</xValue><yValue>1</yValue></point>"
			+ "<point><xValue>5</xValue><yValue>1</yValue></point><point><xValue>6</xValue><yValue>1</yValue></point>"
			+ "<point><xValue>7</xValue><yValue>1</yValue></point><point><xValue>8</xValue><yValue>1</yValue></point>"
			+ "<point><xValue>9</xValue><yValue>1</yValue></point><point><xValue>10</xValue><yValue>1</yValue></point>"
			+ "</points></series></graphData>";

	@Test
	public void bottomAndSideBarsStayAtTheNewestEndAndRelayTheNewestView() throws Exception {
		// Both bar placements are checked: true for the bottom bar and false for the side bar.
		for (boolean bottom : new boolean[] { true, false }) {
			final ScrollableDecoratorShowcaseJPanel decorator = new ScrollableDecoratorShowcaseJPanel(bottom);
			decorator.setShowcaseJPanel(new ShowcaseJPanelImpl(new JPanel(), null));
			final List<Integer> relayed = Collections.synchronizedList(new ArrayList<Integer>());
			decorator.addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					relayed.add(e.getValue());
				}
			});
			// A bar given only a maximum must already sit at its newest end.
			decorator.setMax(3);
			assertTrue("a new bar is at its newest end", atMax(decorator));
			// Ten points with a view of eight leave first indexes 0 to 2, so the newest view
			// starts at 10 - 8 = 2.
			new SeriesScrollableValueAndMaxHelperImpl(DomUtil.getDocumentFromString(SERIES)).applyTo(decorator);
			assertTrue(atMax(decorator));
			assertFalse(relayed.isEmpty());
			// A copy is iterated, because the synchronized list could still be written by other
			// threads.
			for (Integer index : new ArrayList<Integer>(relayed)) {
				assertEquals("bottom " + bottom + " relayed " + relayed, 2, index.intValue());
			}
			// a drag's values are relayed as they come, in order
			relayed.clear();
			// The side bar runs the other way: bar values 2, 1 and 0 must relay indexes 0, 1 and
			// 2, the same as values 0, 1 and 2 on the bottom bar.
			final int[] drag = bottom ? new int[] { 0, 1, 2 } : new int[] { 2, 1, 0 };
			ShowcaseFixture.onEdt(new Runnable() {
				public void run() {
					JScrollBar bar = (JScrollBar) ShowcaseFixture.findComponent(decorator, JScrollBar.class);
					for (int ii = 0; ii < drag.length; ii++) {
						bar.setValue(drag[ii]);
						// Each setValue must relay exactly one index before the next step, so
						// relaying happens at once and in order.
						assertEquals(relayed.toString(), ii + 1, relayed.size());
					}
				}
			});
			assertEquals(Arrays.asList(0, 1, 2), relayed);
		}
	}

	@Test
	public void aBottomBarShowingSeveralPointsIsAtItsNewestEndWhenItsViewEndsThere() throws Exception {
		ScrollableDecoratorShowcaseJPanel decorator = new ScrollableDecoratorShowcaseJPanel(true);
		// A maximum of 5 with two points visible and a value of 3 gives 3 + 2 = 5, so the view
		// ends at the newest point.
		decorator.setMax(5);
		decorator.setValue(0);
		decorator.setVisibleAmount(2);
		decorator.setValue(3);
		assertTrue(atMax(decorator));
	}

	/** Whether the bar is at its newest end, once its pending updates are done. */
	private static boolean atMax(final ScrollableDecoratorShowcaseJPanel decorator) throws Exception {
		// An array, so the event-thread runnable can hand its result back.
		final boolean[] atMax = { false };
		ShowcaseFixture.onEdt(new Runnable() {
			public void run() {
				atMax[0] = decorator.isScrollAtMax();
			}
		});
		return atMax[0];
	}
}
