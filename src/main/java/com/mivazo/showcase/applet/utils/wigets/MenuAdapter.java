package com.mivazo.showcase.applet.utils.wigets;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Empty implementation of MenuListener so derived classes only need to
 * override the methods they care about.
 */
public class MenuAdapter implements MenuListener
{
	/**
	 * Derived classes may want to override this.
	 */
	public void menuSelected(MenuEvent me)
	{
	}

	/**
	 * Derived classes may want to override this.
	 */
	public void menuDeselected(MenuEvent me)
	{
	}

	/**
	 * Derived classes may want to override this.
	 */
	public void menuCanceled(MenuEvent me)
	{
	}	
}
