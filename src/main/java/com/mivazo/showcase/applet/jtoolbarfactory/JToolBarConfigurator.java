package com.mivazo.showcase.applet.jtoolbarfactory;

import com.mivazo.showcase.applet.JavaScriptManager;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.ToolbarMenuFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalMenuProvider;
import com.mivazo.showcase.applet.utils.Constants;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.MenuAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.plaf.basic.DefaultMenuLayout;

import org.w3c.dom.Document;

/**
 * Manages the creation of Toolbars and their contents.
 */
public class JToolBarConfigurator {
	/**
	 * Private constructor.
	 */
	private JToolBarConfigurator() {
		super();
	} // end of constructor

	/**
	 * <p>
	 * Configures the menu options into the ESSLPS showcase applet's Toolbar.
	 * </p>
	 * 
	 * @param toolBar -
	 *            JToolBar object.
	 * @param toolBarMenuFactory -
	 *            Contains menu options to be displayed on the toolbar.
	 * @param ngl -
	 *            NewGraphListener object.
	 * @param tabbedPane -
	 *            provides the global menu items of the current tab.
	 * 
	 * @return Thread that loads the menu xml and configures the menu items
	 *         in the Toolbar.
	 */
	public static Thread configureToolbar(JToolBar toolBar, ToolbarMenuFactory toolBarMenuFactory,
		NewGraphListener ngl, GlobalMenuProvider tabbedPane) {
		// The returned thread is already loading menuBar.xml, so a caller can join it to wait for
		// the XML menus.
		ComponentManager cm = new ComponentManager(toolBar, toolBarMenuFactory, ngl, tabbedPane);
		return cm.getMenuThread();
	} // end configureToolbar(Object, Object, Object, Object)

	/**
	 * Private nested class</p
	 * <p>
	 * The class is instantiated from within the configureToolbar() method and
	 * builds the JMenuBar placed in the Toolbar.</p>
	 * <p>
	 * Whenever the orientation of the Toolbar changes, the layout of the
	 * JMenuBar and the orientation of its VerticalHorizontalJMenu objects
	 * are changed to match it.</p>
	 *  
	 */
	private static class ComponentManager implements PropertyChangeListener {

		/**
		 * Constructor for ComponentManager
		 * 
		 * @param toolBarVar -
		 *            Toolbar on top of the ESALPS showcase applet.
		 * @param toolBarMenuFactoryVar -
		 *            Contains menu options to be displayed on the toolbar.
		 * @param nglVar -
		 *            NewGraphListener object.
		 * @param tabbedPaneVar -
		 *            provides the global menu items of the current tab.
		 */
		public ComponentManager(JToolBar toolBarVar, ToolbarMenuFactory toolBarMenuFactoryVar,
			NewGraphListener nglVar, GlobalMenuProvider tabbedPaneVar) {
			this.toolBar = toolBarVar;
			this.toolBarMenuFactory = toolBarMenuFactoryVar;
			this.ngl = nglVar;
			this.tabbedPane = tabbedPaneVar;

			menuBar = new JMenuBar();
			//On the event dispatch thread
			Runnable r = new Runnable() {
				public void run() {
					// The empty bar joins the toolbar on the event thread, ahead of the runnable
					// that fills it.
					toolBar.add(menuBar);
				} // end of run()
			};
			SwingUtilities.invokeLater(r);

			// The loader thread starts before the fixed menus are queued. Its menus are inserted
			// from index 0, so they still end up before Restore and Tools.
			menuThread = configureBasicJMenuBar(menuBar);
			// construct the GUI on the EventDispatchThread
			r = new Runnable() {
				public void run() {
					// Add the restore menu to the toolbar
					menuBar.add(toolBarMenuFactory.getRestoreMenu());

					// ******* Tools Menu ************************
					// Add tools menu
					VerticalHorizontalJMenu toolsMenu = new VerticalHorizontalJMenu("Tools");

					// Add 'New Tab' menu item
					toolsMenu.add(toolBarMenuFactory.createNewTabMenuItem());

					// Add 'This Tab' sub menu item
					globalMenu = new VerticalHorizontalJMenu("This tab");
					toolsMenu.add(globalMenu);

					// Add menu listener
					// so that if new plots are added to this tab
					// they will be inculded in the menu when
					// it appears
					toolsMenu.addMenuListener(new MenuAdapter() {
						// The 'This tab' items are rebuilt on every opening of Tools, so they
						// match the tab that is current at that moment.
						public void menuSelected(MenuEvent me) {

							// r runnable should print the menu on
							// the EventDispatchThread
							Runnable r = new Runnable() {
								public void run() {
									// Reset the GLOBAL menu
									if (globalPause != null) {
										// Each old item is removed before its replacement is
										// added, so repeated openings never pile up copies. A null
										// from the provider leaves that item out for this tab.
										// Removing and re-adding in turn keeps the order pause,
										// resume, params.
										globalMenu.remove(globalPause);
									}
									// Create a gobal pause JMenuItem
									// componant
									globalPause = tabbedPane.createGlobalPauseJMenuItem();
									if (globalPause != null) {
										globalMenu.add(globalPause);
									}

									if (globalResume != null) {
										globalMenu.remove(globalResume);
									}
									// Create a gobal resume JMenuItem
									// componant
									globalResume = tabbedPane.createGlobalResumeJMenuItem();
									if (globalResume != null) {
										globalMenu.add(globalResume);
									}

									if (globalParams != null) {
										globalMenu.remove(globalParams);
									}
									globalParams = tabbedPane.createGlobalDynaParamJMenuItem();
									if (globalParams != null) {
										globalMenu.add(globalParams);
									}

									// displays the updated menu bar on the gui
									globalMenu.revalidate();
								}// end of run()
							};
							SwingUtilities.invokeLater(r);
						} // end of menuSelected(MenuEvent)
					});

					// Add global menu item to toolsMenu
					toolsMenu.add(globalMenu);

					// Add 'Troubleshoot' menu item to Tools menu
					JMenuItem exceptionMenu = new JMenuItem("Troubleshoot");
					exceptionMenu.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							// The dialog is fixed at 600 x 600, with maximum and preferred sizes
							// set to match.
							Dimension dd = new Dimension(600, 600);
							JDialog d = new JDialog();// create the JDialog.
							d.setTitle("Troubleshoot");
							d.setMaximumSize(dd);
							d.setPreferredSize(dd);
							d.setSize(dd);
							// Create textArea object and add the textArea to
							// the JDialog window
							JTextPane ta = new JTextPane();
							ta.setEditable(false);
							// The exception text is a snapshot taken at click time; later errors
							// only show in a newly opened dialog.
							ta.setText(ExceptionUtil.getExceptionString());
							JScrollPane jScrollPane = new JScrollPane(ta);
							d.getContentPane().add(jScrollPane);
							d.validate();
							// Register the dialog in the global dialog set
							Constants.JDIALOG_SET.add(d);
							// Display the JDialog window
							ShowcaseUtil.displayDialog(d);
						} // end of actionPerformed(ActionEvent)
					});
					toolsMenu.add(exceptionMenu);

					// Add tools menu to toolbar
					menuBar.add(toolsMenu);

					// ******* Help menu **************************
					menuBar.add(Box.createGlue());

					// Add help menu
					VerticalHorizontalJMenu helpMenu = createHelpMenu();
					menuBar.add(helpMenu);
					// Leaves a 10 x 10 gap between Help and the auto-arrange button.
					Dimension d = new Dimension(10, 10);
					menuBar.add(Box.createRigidArea(d));

					// ******* Auto arrange button **************************
					JPanel autoArrangeButtonPanel = ShowcaseUtil
						.createVHMenuBarCompatible(toolBarMenuFactory.createAutoArrangeButton());
					menuBar.add(autoArrangeButtonPanel);

					toolBar.setName("Showcase Menu");
				} // end of run()
			};
			// on the EventDispatchThread
			SwingUtilities.invokeLater(r);

			// Lay out the JMenuBar object to match the toolbar orientation.
			addHV();

			// register itself as a listener for
			// the toolBar Orientation
			// so that when the orientation is changed
			// in the ToolBar, the menu components
			// should update their orientation based
			// on the direction of the toolbar
			toolBar.addPropertyChangeListener(this);
		} // end of constructor

		/**
		 * Gets the thread started by the configureBasicJMenuBar() method.
		 * 
		 * @return Thread started by the configureBasicJMenuBar() method.
		 */
		public Thread getMenuThread() {
			return menuThread;
		} // end of getMenuThread()

		/**
		 * Starts a thread that loads the menu xml and configures the JMenuBar.
		 * 
		 * @param jmb -
		 *            JMenuBar.
		 * 
		 * @return Thread loading and configuring the menus.
		 */
		private Thread configureBasicJMenuBar(JMenuBar jmb) {
			// Create an anonymous Runnable object
			Runnable r = new Runnable() {
				public void run() {
					Document d = null;
					// Try to get the menuBar.xml file from the base url
					try {
						// The base URL is tried first and its failure is ignored. Only a failure
						// of the classpath fallback is logged. If both fail, no XML menus are
						// added and the thread ends.
						d = DomUtil.getDocumentFromUrlSuffix("menuBar.xml");
					} catch (Exception e) {
					}// end of try/catch

					// If that was not successful, try to get the menuBar.xml
					// from the data/xml directory relative to the class path
					if (d == null) {
						try {
							d = DomUtil.getDocumentFromResource("data/xml/menuBar.xml");
						} catch (Exception e) {
							ExceptionUtil.logException(e);
						} // end of try/catch
					} // end of if statement

					// if a document was loaded
					if (d != null) {
						// Set the ESALPS version
						try {
							// If the version cannot be read, ESALPS_VERSION keeps its previous
							// value; the About dialog reads it at click time.
							String versionText = DomUtil.getChildNodeText("version",
								DomUtil.getChildNodeForName("xmlMenuBar", d));
							Constants.ESALPS_VERSION = versionText;
						} catch (Exception exc) {
							// DO NOTHING
						} // end of nested try/catch

						// Called on this loader thread; configure passes its Swing changes to the
						// event thread itself.
						BasicXMLMenuBarConfigurator.configure(jmb, d, ngl);
					} // end of if statement
				} // end of run()
			};

			// start the new thread
			return ShowcaseUtil.startNewMinPriorityThread(r);
		} // end of configureBasicJMenuBar(JMenuBar)

		public void propertyChange(PropertyChangeEvent event) {
			// The toolbar fires this for every bound property, so only a real orientation change
			// rebuilds the layout.
			int newOrientation = toolBar.getOrientation();

			if (newOrientation != oldOrientation) {
				oldOrientation = newOrientation;
				addHV();
			} // end of if statement
		} // end of propertyChange(PropertyChangeEvent)

		/**
		 * Set the JMenuBar layout and menu orientation from the Toolbar orientation.
		 */
		private void addHV() {
			//Build a new DefaultMenuLayout.
			if (toolBar.getOrientation() == JToolBar.HORIZONTAL) {
				// A fresh DefaultMenuLayout is needed because the layout's axis is fixed when it
				// is built: LINE_AXIS lays out a row, PAGE_AXIS a column.
				menuBar.setLayout(new DefaultMenuLayout(menuBar, BoxLayout.LINE_AXIS));
				changeVHMenus(BoxLayout.LINE_AXIS);
			} else {
				menuBar.setLayout(new DefaultMenuLayout(menuBar, BoxLayout.PAGE_AXIS));
				changeVHMenus(BoxLayout.PAGE_AXIS);
			} // end of if-else statement
		} //end of addHV()

		/**
		 * Set the JMenu's orientation.
		 * 
		 * @param orientation -
		 *            int Orientation of the Toolbar.
		 */
		private void changeVHMenus(int orientation) {
			//Get all the components in the MenuBar.
			Component[] array = menuBar.getComponents();

			//Loop through all the components.  Set their orientation.
			for (int ii = 0; ii < array.length; ii++) {
				Component c = array[ii];
				// Only top-level VerticalHorizontalJMenu components are set here; each one passes
				// the orientation down to its nested menus. Glue, gaps and panels are left alone.
				if (c instanceof VerticalHorizontalJMenu) {
					((VerticalHorizontalJMenu) c).setMyOrientation(orientation);
				} // end of if statement
			} // end of for loop
		} // end of changeVHMenus(int)

		/** Holding the Global pause, resume, and dynaParam JMenuItem objects */
		private JMenuItem globalParams;
		private JMenuItem globalPause;
		private JMenuItem globalResume;

		//Field declaration
		private JToolBar toolBar;
		private ToolbarMenuFactory toolBarMenuFactory;
		private NewGraphListener ngl;
		private GlobalMenuProvider tabbedPane;
		/**
		 * Starts at 0, the value of SwingConstants.HORIZONTAL, so only a first change to vertical
		 * triggers addHV.
		 */
		private int oldOrientation;
		private JMenuBar menuBar;
		private Thread menuThread;
		/** Holding the 'This tab' sub menu */
		private VerticalHorizontalJMenu globalMenu;
	} // end of nested class ComponentManager

	/**
	 * Construct the 'Help' sub menu item.
	 * 
	 * @return JMenu object.
	 */
	public static VerticalHorizontalJMenu createHelpMenu() {
		
		// Create menu and sub menu item components
		VerticalHorizontalJMenu helpMenu = new VerticalHorizontalJMenu("Help");
		JMenuItem helpItem = new JMenuItem("Help");

		// Add a new ActionListener to the helpItem JMenuItem
		helpItem.addActionListener(new ActionListener() {
			// Specify what should be done when an action occurs
			public void actionPerformed(ActionEvent event) {
				try {
					// If the popup fails, the message gives the user the full help address to open
					// by hand.
					JavaScriptManager.popup("esahelp.html");
				} catch (Exception e) {
					e = new Exception("Error opening help page, please go to "	+ Constants.BASE_URL
					+ "esahelp.html", e);
					ExceptionUtil.exceptionOccured(e);
				} // end of nested catch statement
			} // end of actionPerformed(ActionEvent)
		}); // end of addActionListener block

		// Create JMenuItem object
		JMenuItem aboutItem = new JMenuItem("About");

		// Add ActionListener to the aboutItem
		aboutItem.addActionListener(new ActionListener() {
			// Specify what should be done when an action occurs
			public void actionPerformed(ActionEvent event) {

				JDialog jd = new JDialog();
				jd.setTitle("About");
				// Disposed on close, so each click builds a new dialog rather than reusing one.
				jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

				// Create a JPanel object to hold the information text
				JPanel p = new JPanel();
				p.setBackground(Color.WHITE);
				p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

				//Add the vsilogo.gif image
				JLabel l = null;
				try {
					l = new JLabel(new ImageIcon(new URL(Constants.BASE_URL + "vsilogo.gif")));
				} catch (Exception exc) {
					// no logo without a base address
					l = new JLabel();
				} // end of catch

				l.setAlignmentX(Component.CENTER_ALIGNMENT);
				p.add(l);

				// Add the info text to the panel
				l = new JLabel("ESALPS Showcase");
				// Get the current font size
		Font f = l.getFont();
		//Increase the font size.
		l.setFont(f.deriveFont(f.getSize() + 3.0F));
				l.setAlignmentX(Component.CENTER_ALIGNMENT);
				p.add(l);
				l = new JLabel("Acme Systems Corp.");
				l.setAlignmentX(Component.CENTER_ALIGNMENT);
				p.add(l);
				l = new JLabel("Copyright 2006.  All rights reserved.");
				l.setAlignmentX(Component.CENTER_ALIGNMENT);
				p.add(l);
				l = new JLabel("Applet Version 1.0.0.beta-brA-0");
				l.setAlignmentX(Component.CENTER_ALIGNMENT);
				p.add(l);
				l = new JLabel("ESALPS Version " + Constants.ESALPS_VERSION);
				l.setAlignmentX(Component.CENTER_ALIGNMENT);
				p.add(l);

				jd.add(p);
				// 250 x 250; a null reference centres the dialog on the screen.
				jd.setSize(250, 250);
				jd.setLocationRelativeTo(null);
				jd.validate();
				jd.setVisible(true);
			} // end of actionPerformed
		}); // end of aboutItem

		// Add menu items to the help menu
		helpMenu.add(helpItem);
		helpMenu.add(aboutItem);
		return helpMenu;
	} // end of createHelpMenu()
}// end of class JToolBarConfigurator
