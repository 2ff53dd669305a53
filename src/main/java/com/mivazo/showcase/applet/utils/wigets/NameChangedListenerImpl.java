package com.mivazo.showcase.applet.utils.wigets;

import java.awt.Component;

/**
 * A simple implementation for the listener that will update the name
 * in the passed in component.
 */
public class NameChangedListenerImpl implements NameChangedListener
{
	private Component c;
	
	/**
	 * The thing we should name.
	 */
	public NameChangedListenerImpl(Component c)
	{
		this.c = c;
	}

	/**
	 * Update the name.
	 */
	public void nameChanged(String to)
	{
		// Sets the AWT component name returned by getName, not any visible label or title.
		c.setName(to);
	}
}
