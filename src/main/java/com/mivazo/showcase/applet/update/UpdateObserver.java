/*
 * Registers and removes update listeners and lets a listener request an update.
 */
package com.mivazo.showcase.applet.update;

public interface UpdateObserver
{
	public void add(UpdateListener ul);
	public void remove(UpdateListener ul);
	public void requestUpdate(UpdateListener ul);
}
