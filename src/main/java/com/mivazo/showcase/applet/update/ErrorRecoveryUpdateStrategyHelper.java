/*
 * Minimal helper for error recovery: it never ignores updates, does nothing on a source update or
 * listener registration, and counts as destroyed once the component stops showing.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.Component;

import org.w3c.dom.Document;

public class ErrorRecoveryUpdateStrategyHelper implements UpdateStrategyHelper
{
	private Component showing;

	public ErrorRecoveryUpdateStrategyHelper(Component showing)
	{
		this.showing = showing;
	}

	public boolean isDestroyed()
	{
		return !showing.isShowing();
	}

	public void updateSource(Document d) {}

	public boolean isIgnoreUpdate()
	{
		return false;
	}

	public void addStatusChangedListener(SimpleEventListener statusChangeListener) {}
}
