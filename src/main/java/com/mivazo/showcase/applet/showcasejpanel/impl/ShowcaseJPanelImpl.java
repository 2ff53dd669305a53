/*
 * Wraps any AWT component as a showcase panel that fills its center, while serialization goes to a
 * separate ShowcaseSerializable.
 */
package com.mivazo.showcase.applet.showcasejpanel.impl;

import com.mivazo.showcase.applet.ShowcaseSerializable;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;

import java.awt.BorderLayout;
import java.awt.Component;

public class ShowcaseJPanelImpl extends ShowcaseJPanel {

    /**
     * Default serial ID
     */
    private static final long serialVersionUID = 1;

    private ShowcaseSerializable serializable;

    public ShowcaseJPanelImpl(Component displayableComponent, ShowcaseSerializable serializable) {
        // The name is copied once; later renames of the component do not reach this panel.
        setName(displayableComponent.getName());
        this.serializable = serializable;
        setLayout(new BorderLayout());
        add(displayableComponent, BorderLayout.CENTER);
    }

    public String serialize() {
        return serializable.serialize();
    }
}
