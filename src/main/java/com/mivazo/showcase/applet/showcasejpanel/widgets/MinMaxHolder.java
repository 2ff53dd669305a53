/*
 * Common contract for a range whose bounds are exposed as text.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

public interface MinMaxHolder {
    String getMin();
    String getMax();
}
