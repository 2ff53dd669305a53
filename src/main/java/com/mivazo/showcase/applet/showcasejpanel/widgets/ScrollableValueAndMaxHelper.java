/*
 * Computes a scroll position and maximum from a document and pushes them to a scroll bar or a
 * ScrollTo target; call updateValues after the data changes.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollTo;

public interface ScrollableValueAndMaxHelper {
    void updateValues();
    void applyTo(ScrollBarWrapper scrollBarWrapper);
    void applyTo(ScrollTo scrollTo);
}
