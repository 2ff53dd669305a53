package com.mivazo.showcase.applet.showcasejpanel.impl;

import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableDecorator;
import com.mivazo.showcase.applet.update.IgnoreUpdateImpl;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * This decorates the position component with a scrolling component
 */
public class ScrollableDecoratorShowcaseJPanel extends ShowcaseJPanel implements ScrollableDecorator {

    /**
     * Default serial ID
     */
    private static final long serialVersionUID = 1;

    /**
     * The panel this decorates
     */
    private ShowcaseJPanel nestedPanel;

    /**
     * Whether the scroll bar is on a bottom
     */
    private boolean scrollBarOnBottom;

    /**
     * The set of adjustment listeners
     */
    private Set<AdjustmentListener> adjustmentListeners;

    /**
     * Tracks whether updates are ignored, which is when the scrollbar isn't at the max
     */
    private IgnoreUpdateImpl ignoreUpdateImpl;

    /**
     * The actual scrollbar
     */
    private JScrollBar scrollBar;

    /**
     * Constructor takes whether on the bottom
     */
    public ScrollableDecoratorShowcaseJPanel(boolean scrollBarOnBottom) {
        this.scrollBarOnBottom = scrollBarOnBottom;
        adjustmentListeners = Collections.synchronizedSet(new HashSet<AdjustmentListener>());
        ignoreUpdateImpl = new IgnoreUpdateImpl();
        // Range 0 to 100 with extent 1, so the highest value is 99. A bottom bar starts at 99. A
        // side bar starts at 0, which maps to logical 100 - 0 - 1 = 99, so both start at the end.
        scrollBar = new JScrollBar(ShowcaseUtil.getScrollBarOrientation(this.scrollBarOnBottom), this.scrollBarOnBottom ? 99 : 0, 1, 0, 100);

        scrollBar.addAdjustmentListener(new AdjustmentListener() {

            public void adjustmentValueChanged(final AdjustmentEvent adjustmentEvent) {
                // run here, on the event thread, so that listeners take the values in order
                relayAdjustmentValueChanged(adjustmentEvent);
            }
        });

    }

    public void setShowcaseJPanel(ShowcaseJPanel nestedPanel) {
        if (this.nestedPanel != null) {
            remove(this.nestedPanel);
        }
        this.nestedPanel = nestedPanel;
        setName(this.nestedPanel.getName());
        // BorderLayout is set on every call. The nested panel is re-added in CENTER.
        setLayout(new BorderLayout());
        add(this.nestedPanel, BorderLayout.CENTER);
        if (scrollBarOnBottom) {
            add(scrollBar, BorderLayout.SOUTH);
        }
        else {
            add(scrollBar, BorderLayout.EAST);
        }
    }

    /**
     * Calls the serialize method from the nested panel
     */
    public String serialize() {
        String serializedString = "";
        if (nestedPanel != null) {
            serializedString = nestedPanel.serialize();
        }

        return serializedString;
    }

    /**
     * Sets the value
     */
    public void setValue(final int index) {
        Runnable r = new Runnable() {

            public void run() {
                if (scrollBarOnBottom) {
                    scrollBar.setValue(index);
                }
                else {
                    // A side bar is inverted. With maximum 100, index 99 becomes value 0, the top.
                    scrollBar.setValue((scrollBar.getMaximum()) - index - 1);
                }
                // Ensure that we send out an update
                if (isScrollAtMax()) {
                    // Listeners are relayed to even when the value didn't change. The raw value is
                    // passed because the relay itself inverts it for a side bar.
                    relayAdjustmentValueChanged(new AdjustmentEvent(scrollBar, -1, -1, scrollBar.getValue()));
                }
            }
        };
        // The scrollbar is only touched on the event thread.
        SwingUtilities.invokeLater(r);
    }

    /**
     * Set the maximum
     */
    public void setMax(final int max) {
        Runnable r = new Runnable() {

            public void run() {
                scrollBar.setMaximum(max);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Sets the visible amount
     */
    public void setVisibleAmount(final int visibleAmount) {
        Runnable r = new Runnable() {

            public void run() {
                scrollBar.setVisibleAmount(visibleAmount);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Adds in an adjustment listener
     */
    public void addAdjustmentListener(AdjustmentListener adjustmentListener) {
        adjustmentListeners.add(adjustmentListener);
    }

    /**
     * Relays the adjustment value changed message on
     */
    private void relayAdjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
        int adjustmentEventValue = adjustmentEvent.getValue();
        int scrollBarMaximum = scrollBar.getMaximum();
        if (!scrollBarOnBottom) {
            // This turns a side bar's raw value back into the logical index: maximum 100 and raw 0
            // give 99.
            adjustmentEventValue = (scrollBarMaximum) - adjustmentEventValue - 1;
            adjustmentEvent = new AdjustmentEvent(adjustmentEvent.getAdjustable(), adjustmentEvent.getID(), adjustmentEvent.getAdjustmentType(), adjustmentEventValue, adjustmentEvent.getValueIsAdjusting());
        }

        Object[] adjustmentListenersArray = null;

        synchronized (adjustmentListeners) {
            // Iterating a synchronized set needs its lock. Listeners are then called outside the
            // lock.
            adjustmentListenersArray = adjustmentListeners.toArray();
        }
        for (int ii = 0; ii < adjustmentListenersArray.length; ii++) {
            ((AdjustmentListener) adjustmentListenersArray[ii]).adjustmentValueChanged(adjustmentEvent);
        }
        // the bottom bar's value ends a visible amount below its maximum
        if (isAtMaxKludge(scrollBarOnBottom ? adjustmentEventValue + scrollBar.getVisibleAmount() - 1 : adjustmentEventValue, scrollBarMaximum)) {
            // Updated only after the listeners have run. Example for a bottom bar: maximum 100,
            // visible 10, value 90 gives 99, which counts as at max.
            ignoreUpdateImpl.setIgnoreUpdate(false);
        }
        else {
            ignoreUpdateImpl.setIgnoreUpdate(true);
        }

    }

    /**
     * Treats the value as at the max when it's at the max or one below it
     */
    private boolean isAtMaxKludge(int scrollValue, int maxValue) {
        // With maximum 100, both 99 and 100 count as at max.
        return scrollValue == maxValue || scrollValue + 1 == maxValue;
    }

    /**
     * Returns whether the scrollbar is at the max
     */
    public boolean isScrollAtMax() {
        boolean isAtMax;
        if (scrollBarOnBottom) {
            isAtMax = isAtMaxKludge(scrollBar.getValue() + scrollBar.getVisibleAmount() - 1, scrollBar.getMaximum());
        }
        else {
            // A side bar is at max when the raw value is 0, the top.
            isAtMax = scrollBar.getValue() == 0;
        }

        return isAtMax;
    }

    /**
     * Returns whether it's ignoring update
     */
    public boolean isIgnoreUpdate() {
        // Also refreshes the tracked ignore state from the current scrollbar position.
        if (isScrollAtMax()) {
            ignoreUpdateImpl.setIgnoreUpdate(false);
            return false;
        }
        ignoreUpdateImpl.setIgnoreUpdate(true);
        return true;
    }

    /**
     * Adds the status changed listener
     */
    public void addStatusChangedListener(SimpleEventListener statusChangeListener) {
        ignoreUpdateImpl.addStatusChangedListener(statusChangeListener);
    }
}
