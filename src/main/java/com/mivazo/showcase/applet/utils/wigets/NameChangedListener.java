package com.mivazo.showcase.applet.utils.wigets;

/**
 * Call this if you change the name of the thing.
 */
public interface NameChangedListener
{
	/**
	 * The name has changed react as appropriate.
	 */
	public void nameChanged(String to);
}
