/*
 * Builds a ShowcaseJPanel from the listeners, the global helper and the source of its document,
 * all supplied per call instead of held by the factory.
 */
package com.mivazo.showcase.applet.showcasejpanelfactory;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;

public interface ShowcaseJPanelFactory
{
    /**
     * The listeners are passed in here.
     */
    public ShowcaseJPanel createShowcaseJPanel(
        GraphChangeListener graphChangeListener,
        NewGraphListener newGraphListener,
        GlobalHelper globalHelper,
        DocumentFactory documentFactory);
}
