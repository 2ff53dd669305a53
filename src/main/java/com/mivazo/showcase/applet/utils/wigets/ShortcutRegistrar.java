package com.mivazo.showcase.applet.utils.wigets;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * When building a menu we might want to extract the Action and register it under a Shortcut.
 */
public interface ShortcutRegistrar
{
	/**
	 * Register the passed Action to where it expects to be and map that to the passed
	 * KeyStroke.
	 */
	public void addShortcut(KeyStroke key, Action action);
}
