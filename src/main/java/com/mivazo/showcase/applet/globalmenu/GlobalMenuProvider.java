/*
 * Creates the Swing menu items for the global dynamic-parameter, resume and pause commands.
 */
package com.mivazo.showcase.applet.globalmenu;

import javax.swing.JMenuItem;

public interface GlobalMenuProvider {
	public JMenuItem createGlobalDynaParamJMenuItem();
	public JMenuItem createGlobalResumeJMenuItem();
	public JMenuItem createGlobalPauseJMenuItem();
}
