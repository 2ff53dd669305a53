/*
 * Receives update events from an observer it is registered with.
 */
package com.mivazo.showcase.applet.update;

public interface UpdateListener
{
	public void update(UpdateEvent d);
}
