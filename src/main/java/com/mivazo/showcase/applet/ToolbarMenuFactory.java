/*
 * Declares methods returning a restore menu, an auto-arrange button and a new-tab menu item.
 */
package com.mivazo.showcase.applet;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public interface ToolbarMenuFactory {

	public JMenu getRestoreMenu();
	
	public JButton createAutoArrangeButton();
	
	public JMenuItem createNewTabMenuItem();
}
