/*
 * Source of an ignore-updates flag whose changes can be reported to registered listeners.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

public interface IgnoreUpdate
{
	public boolean isIgnoreUpdate();
	public void addStatusChangedListener(SimpleEventListener statusChangeListener);
}
