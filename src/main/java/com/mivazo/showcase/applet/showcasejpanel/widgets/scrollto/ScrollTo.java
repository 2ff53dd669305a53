/*
 * Single-method contract for moving a chart's view to an integer position.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto;

public interface ScrollTo
{
    public void scrollTo(int index);
}
