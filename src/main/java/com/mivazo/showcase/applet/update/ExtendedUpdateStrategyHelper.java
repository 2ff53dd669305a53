/*
 * Adds an append-mode flag and hooks called before and after the source is updated.
 */
package com.mivazo.showcase.applet.update;

public interface ExtendedUpdateStrategyHelper extends UpdateStrategyHelper
{
	public boolean isAppend();
	public void preUpdateSource();
	public void postSourceUpdate();
}
