/*
 * Abstraction over a scroll bar that covers its value, maximum and visible extent, whether it is
 * at the maximum, and adjustment listeners.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import java.awt.event.AdjustmentListener;

public interface ScrollBarWrapper {
    void setValue(int value);
    void setMax(int max);
    void setVisibleAmount(int visibleAmount);
    boolean isScrollAtMax();
    void addAdjustmentListener(AdjustmentListener adjustmentListener);
}
