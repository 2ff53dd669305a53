/*
 * Supplies an axis's current lower and upper bounds as text.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

public interface AxisMinMaxProvider {
    public String getMin();
    public String getMax();
}
