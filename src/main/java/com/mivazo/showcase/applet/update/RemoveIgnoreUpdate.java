/*
 * Receives an ignore source to be removed.
 */
package com.mivazo.showcase.applet.update;

public interface RemoveIgnoreUpdate
{
	public void remove(IgnoreUpdate ignoreUpdate);
}
