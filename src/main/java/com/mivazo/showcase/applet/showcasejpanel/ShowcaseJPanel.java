/*
 * Base Swing panel for showcase components that tells registered NameChangedListeners about every
 * setName call, while subclasses supply serialize from ShowcaseSerializable. The listener set is
 * created on the first add and is synchronized.
 */
package com.mivazo.showcase.applet.showcasejpanel;

import com.mivazo.showcase.applet.ShowcaseSerializable;
import com.mivazo.showcase.applet.utils.wigets.NameChangedListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

/**
 * This is the base showcase component
 */
public abstract class ShowcaseJPanel extends JPanel implements ShowcaseSerializable {

    /**
     * Default serial ID
     */
    private static final long serialVersionUID = 1;

    private Set<NameChangedListener> nameChangedListeners;

    /**
     * Adds a name changed listener
     */
    public void addNameChangedListener(NameChangedListener ncl) {
        if (nameChangedListeners == null) {
            nameChangedListeners = Collections.synchronizedSet(new HashSet<NameChangedListener>());
        }
        nameChangedListeners.add(ncl);
    }

    /**
     * Sets the name and notifies the name changed listeners
     */
    @Override
    public void setName(String name) {
        // The superclass name is set first, so listeners that call getName see the new value.
        super.setName(name);
        if (nameChangedListeners != null) {
            // Copying to an array lets a listener add or remove listeners during nameChanged
            // without a ConcurrentModificationException.
            Object[] ncls = nameChangedListeners.toArray();
            for (int ii = 0; ii < ncls.length; ii++) {
                ((NameChangedListener) ncls[ii]).nameChanged(name);
            }
        }
    }

    /**
     * Removes a listener
     */
    public void removeNameChangedListener(NameChangedListener ncl) {
        nameChangedListeners.remove(ncl);
    }

}
