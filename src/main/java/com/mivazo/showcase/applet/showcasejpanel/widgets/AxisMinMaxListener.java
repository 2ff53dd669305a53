/*
 * Callback that receives the new bounds for an axis, identified by its XML element name.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

public interface AxisMinMaxListener {
    public void set(String axisXMLName, MinMaxHolder mmh);
}
