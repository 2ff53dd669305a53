/*
 * Creates a ShowcaseJPanel from a DocumentFactory alone, leaving any other collaborators to the
 * implementation.
 */
package com.mivazo.showcase.applet.showcasejpanelfactory;

import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;

public interface DocumentFactoryShowcaseJPanelFactory
{
    public ShowcaseJPanel createShowcaseJPanel(DocumentFactory documentFactory);
}
