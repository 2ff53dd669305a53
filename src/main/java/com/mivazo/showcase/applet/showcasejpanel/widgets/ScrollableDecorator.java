/*
 * A scroll bar wrapper that also carries the IgnoreUpdate contract and is bound to a
 * ShowcaseJPanel after construction.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.update.IgnoreUpdate;

public interface ScrollableDecorator extends ScrollBarWrapper, IgnoreUpdate {
    void setShowcaseJPanel(ShowcaseJPanel showcaseJPanel);
}
