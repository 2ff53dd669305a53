package com.mivazo.showcase.applet.jtoolbarfactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * <p>This JMenu object is used in the Toolbar.  By default
 * it will run textually left to right in the JMenuBar.</p>
 * <p>It can switch its orientation when instructed, laying out the
 * JPopupMenu in the opposite direction.</p>
 */
public class VerticalHorizontalJMenu extends JMenu {

	 private static final long serialVersionUID = 1L;
	/**
	 * Constructor takes a label used in the toolbar.
	 * @param label - String holding the label.
	 */
	public VerticalHorizontalJMenu(String label) {
		super(label);
		// Starts horizontal: the menu sits in a row and its popup drops down as a column.
		setMyOrientation(BoxLayout.LINE_AXIS);
	} // end of constructor

	/**
	 * <p>Change the orientation of the JMenu items.</p>
	 * <p>Notify all nested JMenu's</p>
	 * @param orientation - int Orientation of the menu.
	 */
	public void setMyOrientation(int orientation) {
		this.myOrientation = orientation;

		// The popup runs across the menu's own axis. With a LINE_AXIS menu the popup is a
		// PAGE_AXIS column, and with a PAGE_AXIS menu it is a LINE_AXIS row.
		int oppositeOrientation = BoxLayout.PAGE_AXIS;

		if (orientation == BoxLayout.PAGE_AXIS) {
			oppositeOrientation = BoxLayout.LINE_AXIS;
		} // end of if instance

		JPopupMenu pm = getPopupMenu();
		Container parent = getParent();

		// A menu nested inside a popup keeps a column popup in vertical mode, so submenus stay
		// lists.
		if (parent instanceof JPopupMenu && orientation == BoxLayout.PAGE_AXIS) {
			pm.setLayout(new BoxLayout(pm, BoxLayout.PAGE_AXIS));
		} else {
			pm.setLayout(new BoxLayout(pm, oppositeOrientation));
		} // end of if statement

		// Loop through the JMenu components and set
		// myOrientation as appropriate.
		Component[] cArray = pm.getComponents();
		// Nested menus get the same orientation, not the opposite, so every level applies the same
		// rule for itself.
		for (int ii = 0; ii < cArray.length; ii++) {
			Component c = cArray[ii];
			if (c instanceof VerticalHorizontalJMenu) {
				((VerticalHorizontalJMenu) c).setMyOrientation(orientation);
			} // end of if statement
		} // end of for loop
	} // end of setMyOrientation(int)

	/**
	 * Gets the minimum acceptable width of the JMenu, which 
	 * depends on the JMenu's orientation.
	 * 
	 * @return  Dimension representing the minimum size of the menu.
	 */
	public Dimension getMinimumSize() {
		// When vertical, minimum and maximum are pinned to the preferred size, so the column
		// layout cannot stretch or squeeze the menu.
		if (myOrientation == BoxLayout.PAGE_AXIS) {
			return getPreferredSize();
		} else {
			return super.getMinimumSize();
		} // end of if-else statement
	} // end of getMinimumSize()

	/**
	 * Gets the maximum acceptable width of the JMenu, which 
	 * depends on the JMenu's orientation.
	 * 
	 * @return  Dimension representing the maximum size of the menu.
	 */
	public Dimension getMaximumSize() {
		if (myOrientation == BoxLayout.PAGE_AXIS) {
			return getPreferredSize();
		} else {
			return super.getMaximumSize();
		} // end of if-else statement
	} // end of getMaximumSize()

	/**
	 * <p>In a vertical orientation, display a top level JMenu's popup
	 * on-screen to the right of the menu.</p>
	 * <p>
	 * A nested JMenu's popup is displayed BELOW the menu, or above it when
	 * there is not enough room on the screen.</p>
	 * 
	 * @param b -
	 *            boolean stating if to display the popup menu.
	 */
	public void setPopupMenuVisible(boolean b) {
		// Custom placement applies only when vertical; horizontal menus keep JMenu's default.
		if (myOrientation == BoxLayout.PAGE_AXIS) {
			boolean isVisible = isPopupMenuVisible();

			// Requests for the state the popup is already in do nothing.
			if (b != isVisible) {
				// Get the JPopupMenu object
				JPopupMenu myPopupMenu = getPopupMenu();
				// Shown only while the menu is on screen, since the placement below reads screen
				// locations.
				if (b && isShowing()) {

					int x = 0;

					int y = 0;

					Container parent = getParent();
					if (parent instanceof JPopupMenu) {
						// A nested popup opens below the menu, starting at its centre. It flips
						// above when the parent's top is lower than screen height minus twice the
						// popup height. For example, with a 768-pixel screen and a 200-pixel
						// popup, it flips past y = 368 and y becomes -200.
						x = getWidth() / 2;
						y = getHeight();
						double preferedHeight = myPopupMenu.getPreferredSize().getHeight();
						if (parent.getLocationOnScreen().getY() > (getToolkit().getScreenSize()
								.getHeight() - 2.0 * preferedHeight)) {
							y = -(int) preferedHeight;
						} // end of nested if statement
					} else {
						// A top-level popup opens at the menu's right edge, level with its top.
						x = getWidth();
						y = 0;
					} // end of if-else statement

					//Show the popup at the computed location
					myPopupMenu.show(this, x, y);

				} else {
					// Set the popup menu as invisible
					myPopupMenu.setVisible(false);
				} // end of if-else statement
			} // end of outer if statement
		} else {
			// else if horizontally, use the default behaviour
			super.setPopupMenuVisible(b);
		} // end of if-else statements
	} // end of setPopupMenuVisible(boolean)


	//Field declaration
	private int myOrientation;

} // end of class VerticalHorizontalJMenu
