/*
 * Hosts a Swing applet whose tabs are desktop panes of internal frames, and saves and restores
 * that layout as XML. Startup runs on a background thread. initialize picks a persistence store
 * and decorate builds the toolbar and tabbed pane. State is then restored from the applet context
 * stream that destroy left, or, when there is none, from the view stored under "Default". Each tab
 * serializes to a <tab> element whose <graph> children hold frame position and size as percentages
 * of the desktop, so a restore scales them to the current size. Slow work runs on background
 * threads, and Swing changes are posted to the event thread with invokeLater.
 */
package com.mivazo.showcase.applet;

import com.mivazo.showcase.applet.desktoppane.JShowcaseDesktopPane;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.documentfactory.ExplicitDocumentFactory;
import com.mivazo.showcase.applet.jtoolbarfactory.JToolBarConfigurator;
import com.mivazo.showcase.applet.jtoolbarfactory.VerticalHorizontalJMenu;
import com.mivazo.showcase.applet.persitance.PersistanceManager;
import com.mivazo.showcase.applet.persitance.PersistanceManagerCookieImpl;
import com.mivazo.showcase.applet.persitance.PersistanceManagerEmptyImpl;
import com.mivazo.showcase.applet.persitance.PersistanceManagerFileImpl;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactoryFactory;
import com.mivazo.showcase.applet.tabbedpane.CloseAndMaxTabbedPane;
import com.mivazo.showcase.applet.tabbedpane.CloseListener;
import com.mivazo.showcase.applet.tabbedpane.CloseListenerImpl;
import com.mivazo.showcase.applet.tabbedpane.NewTabListener;
import com.mivazo.showcase.applet.utils.Constants;
import com.mivazo.showcase.applet.utils.CursorManagerUtil;
import com.mivazo.showcase.applet.utils.DateUtil;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.JInternalFrameIconSingletonHolder;
import com.mivazo.showcase.applet.utils.OnePointFourUtil;
import com.mivazo.showcase.applet.utils.ShortcutRegistrarUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.MenuAdapter;
import com.mivazo.showcase.applet.utils.wigets.NameChangedListenerImpl;
import com.mivazo.showcase.applet.utils.wigets.ShortcutRegistrar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * decorate passes this instance twice to JToolBarConfigurator, and ShortcutRegistrarUtil.init
 * receives it during initialize.
 */
public class ShowcaseApplet extends JApplet implements ToolbarMenuFactory, NewGraphListener, ShortcutRegistrar
{
  private static final long serialVersionUID = 1L;
  /**
   * Key of the applet context stream: destroy writes the serialized state under it, and
   * restoreFromAppletContext reads it back and then clears it.
   */
  private static final String APPLET_CONTEXT_KEY = "showcase";

  // embed reference to itself as convenience for sub-objects
  private final ShowcaseApplet applet = this;
  /**
   * Created in decorate; most methods here dereference it, so they must not run before decorate
   * has run.
   */
  private CloseAndMaxTabbedPane tabbedPane;
  
  /**
   * Chosen once by initPersistanceManager during startup; it stores, lists, retrieves and deletes
   * the XML of saved views by name.
   */
  private PersistanceManager persistanceManager;
  
  /**
   * Created in decorate and handed to each new internal frame by createInternalFrame.
   */
  private JToolBar toolBar;
  
  /**
   * Builds the borderless toolbar button that auto-arranges the frames of the selected tab.
   * ShortcutRegistrarUtil binds the action to the A key, and the arranging runs on a background
   * thread so the event thread stays free.
   */
  public JButton createAutoArrangeButton()
  {
    JButton b = new JButton("Auto arrange");
    b.setBorder(null);
    Action action = new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent event)
      {
        Runnable r = new Runnable()
        {
          public void run()
          {
            JShowcaseDesktopPane dp = applet.tabbedPane.getCurrentlySelectedJShowcaseDesktopPane();
            // No tab may be selected, in which case the click does nothing.
            if (dp != null)
            {
              dp.autoArrange();
            }
          }
        };
        ShowcaseUtil.startNewMinPriorityThread(r);
      }
    };
    ShortcutRegistrarUtil.configureButton(b, KeyEvent.VK_A, action);
    return b;
  }
  
  /**
   * Builds the menu item, bound to the N key, that opens a new empty tab and selects it, with the
   * work started off the event thread.
   */
  public JMenuItem createNewTabMenuItem()
  {
    JMenuItem newTabJMenuItem = new JMenuItem("New tab");
    Action action = new AbstractAction() {
private static final long serialVersionUID = 1L;

public void actionPerformed(ActionEvent event)
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
      applet.tabbedPane.createNewEmptyTabAndSelect();
        }
      };
      ShowcaseUtil.startNewMinPriorityThread(r);
    }
    };
    ShortcutRegistrarUtil.configureJMenuItem(newTabJMenuItem, KeyEvent.VK_N, action);
    return newTabJMenuItem;
  }
 
  
  /**
   * Stores the whole applet under key with an expiration of new Date(Long.MAX_VALUE), the latest
   * instant a Date can hold.
   */
  private void persistForever(String key) throws Exception
  {
    Date expirationDate = new Date(Long.MAX_VALUE);
    persistThisApplet(key, expirationDate);
  }

  /**
   * Serializes every desktop tab through serialize and hands the XML to the current persistence
   * manager.
   */
  private void persistThisApplet(String key, Date expirationDate) throws Exception
  {
    persistanceManager.persist(key, serialize(), expirationDate);
  }
  
  /**
   * Rebuilds one tab from its <tab> node into dp: first the dynamic parameters, then the tab name,
   * then one background build per <graph>. Each graph's percentages are scaled by
   * getCurrentDesktopFrameSize, which is read once per graph, so a frame saved at x 25.0 lands at
   * x 200 on an 800 pixel wide desktop.
   */
  private void restoreDesktopPane(final Node tabNode, final JShowcaseDesktopPane dp) throws Exception
  {
    try
    {
      // A tab without usable dynaParams still restores, because the failure is swallowed below.
      dp.setDynamicParameters(DomUtil.getChildNodeForName("dynaParams", tabNode));
    }
    catch(Exception e)
    {
      // catch and consume
    }
    
    // if no graphs are present
    // set the name to Empty
    // unless there is something else
    // there
    List<Node> graphNodeList = DomUtil.getChildNodesForName("graph", tabNode);
    if (graphNodeList.size() == 0)
    {
      // The lock on dp and the second isPreserveName check mean that a name fixed in the meantime
      // by code that also locks dp is not overwritten.
      synchronized (dp)
      {
        if (!dp.isPreserveName())
        {
          dp.setName("Empty");
        }
      }
    }
    else
    {
      try
      {
        // A pane whose name is already preserved keeps it, and the saved tabName and
        // tabNameWasFixed are not read at all.
        boolean alreadyPreserved = dp.isPreserveName();
        if (!alreadyPreserved)
        {
          String tabName = DomUtil.getText(DomUtil.getChildNodeForName("tabName", tabNode));
          boolean fixedTabName = OnePointFourUtil.parseBoolean(DomUtil.getText(DomUtil.getChildNodeForName("tabNameWasFixed", tabNode)));
          // accessing this again to guarantee freshness
          synchronized (dp)
          {
            if (!dp.isPreserveName())
            {
              dp.setName(tabName);
              // tabNameWasFixed is carried over, so a name that was fixed when saved stays fixed
              // after restore.
              dp.setPreserveName(fixedTabName);
            }
          }
        }
      }
      catch(Exception e)
      {
        ExceptionUtil.logException(e);
      }
    }
    
    // Each graph is parsed here on the calling thread and then built on its own background thread,
    // so frames can appear in any order.
    for (final Node graphNode : graphNodeList)
    {
      Node classNode = DomUtil.getChildNodeForName("class", graphNode);
      final String classNameString = DomUtil.getText(classNode);
  
      final Node sourceNode = DomUtil.getChildNodeForName("source", graphNode);
          
      final Node positionNode = DomUtil.getChildNodeForName("position", graphNode);
      
      final Dimension desktopDimension = getCurrentDesktopFrameSize();
      
      Node xNode = DomUtil.getChildNodeForName("x", positionNode);
      String xPosString = DomUtil.getText(xNode);
      double xPosDouble = Double.parseDouble(xPosString);
      double relativeXDouble = xPosDouble / 100d;
      // Stored values are percentages: dividing by 100 and multiplying by the desktop width gives
      // pixels, and the int cast truncates. For example, 33.3 on a 700 pixel wide desktop is
      // 233.1, which becomes 233.
      int xPosInt = (int) (relativeXDouble * desktopDimension.width);
      
      Node yNode = DomUtil.getChildNodeForName("y", positionNode);
      String yPosString = DomUtil.getText(yNode);
      double yPosDouble = Double.parseDouble(yPosString);
      double relativeYDouble = yPosDouble / 100d;
      int yPosInt = (int) (relativeYDouble * desktopDimension.height);
      
      Node isSelectedNode = DomUtil.getChildNodeForName("isSelected", positionNode);
      String isSelectedString = DomUtil.getText(isSelectedNode);
      // Any text other than exactly true, including True, reads as false.
      final boolean isSelected = isSelectedString.equals("true") ? true : false;
      
      final Node sizeNode = DomUtil.getChildNodeForName("size", graphNode);
      Node heightNode = DomUtil.getChildNodeForName("height", sizeNode);
      String heightString = DomUtil.getText(heightNode);
      double heightDouble = Double.parseDouble(heightString);
      double relativeHeightDouble = heightDouble / 100d;
      // Height and y scale by the desktop height, and width and x by its width, matching how
      // serializeTab wrote them.
      int heightInt = (int) (relativeHeightDouble * desktopDimension.height);
      
      Node widthNode = DomUtil.getChildNodeForName("width", sizeNode);
      String widthString = DomUtil.getText(widthNode);
      double widthDouble = Double.parseDouble(widthString);
      double relativeWidthDouble = widthDouble / 100d;
      int widthInt = (int) (relativeWidthDouble * desktopDimension.width);
      
      Node isMaximizedNode = DomUtil.getChildNodeForName("isMaximized", sizeNode);
      String isMaximizedString = DomUtil.getText(isMaximizedNode);
      final boolean isMaximized = isMaximizedString.equals("true") ? true : false;
      // create and honor the graph
      
      final int finalXPos = xPosInt;
      final int finalYPos = yPosInt;
      final int finalHeight = heightInt;
      final int finalWidth = widthInt;
      
      Runnable r = new Runnable()
      {
        public void run()
        {
          try
          {
            // Raises the wait cursor count. It is lowered after the frame is placed on the event
            // thread, or at once if no frame is made or the build throws.
            CursorManagerUtil.incrementWait();
            DocumentFactory dfOrig = GraphUtil.getDocumentFactoryFromSourceNode(sourceNode);
            // The document is built from the saved source, and the saved memento, if any, is
            // applied to it before any panel sees it.
            Document source = GraphUtil.getDocument(dfOrig);
            
            try
            {
              Node mementoNode = DomUtil.getChildNodeForName("memento", graphNode);
              if (mementoNode != null)
              {
                GraphUtil.restoreMemento(mementoNode, source);
              }
            }
            catch(Exception e)
            {
              // catch and consume because memento does not always exist
            }
            
            // The panel gets an ExplicitDocumentFactory that wraps the restored document together
            // with the original factory's serialized source.
            DocumentFactory df = new ExplicitDocumentFactory(source, dfOrig.serialize());
            // The saved class name picks which panel factory builds the view.
            ShowcaseJPanelFactory g = ShowcaseJPanelFactoryFactory.createShowcaseJPanelFactory(classNameString);
            
            final JShowcaseInternalFrame jif = createInternalFrame(g, df, dp);
            // createInternalFrame returns null when the factory makes no panel, and then nothing
            // is added.
            if (jif != null)
            {
              Runnable r = new Runnable()
              {
                public void run()
                {
                  try
                  {
                    dp.add(jif);
                    // A maximized frame ignores the saved size and location. If it was not
                    // selected, it is also deselected and sent behind the others.
                    if (isMaximized)
                    {
                      jif.setMaximum(true);
                      if (!isSelected)
                      {
                        jif.setSelected(false);
                        jif.toBack();
                      }     
                    }
                    else
                    {                  
                      jif.setSize(finalWidth, finalHeight);
                      jif.setLocation(finalXPos, finalYPos);
                    }
                    // The frame saved as selected is selected and raised only after it has been
                    // sized and placed.
                    if (isSelected)
                    {
                      jif.setSelected(true);
                      jif.toFront();
                    }
                    jif.setVisible(true);
                  }
                  catch(Exception e)
                  {
                    Exception newException = new Exception("Cannot restore state", e);
                    ExceptionUtil.exceptionOccured(newException);
                  }
                  CursorManagerUtil.decrementWait();
                }
              };
              SwingUtilities.invokeLater(r);
            }
            else
            {
              CursorManagerUtil.decrementWait();
            }
          }
          catch(Throwable t)
          {
            Exception newException = new Exception("Cannot restore state", t);
            ExceptionUtil.exceptionOccured(newException);
            CursorManagerUtil.decrementWait();
          }
        }
      };
      ShowcaseUtil.startNewMinPriorityThread(r);
    }
  }
  
  /**
   * Loads the view stored under Default, the key the Set as Default action writes. A missing or
   * blank entry returns false and changes nothing.
   */
  private boolean restoreDefaultTab() throws Exception
  {
    boolean retMe = false;
    String documentString = persistanceManager.retrieve("Default");
    if (documentString != null && !documentString.trim().equals(""))
    {
      Document tabDoc = DomUtil.getDocumentFromString(documentString);
      restoreTabFromDocument(tabDoc);
      retMe = true;
    }
    return retMe;
  }
  
  /**
   * Restores one <tab> into the selected pane when that pane is an empty desktop, or else into a
   * new pane, and returns the index the caller should expect the tab at. The pane is filled, and
   * if new added, on the event thread later, so on return the tab may not exist yet;
   * RestoreTabRunnable waits for it.
   */
  private int restoreTabFromDocument(final Document tabDoc) throws Exception
  {
    final Node tabNode = DomUtil.getDescendantNodeForName("tab", tabDoc);
    
    JShowcaseDesktopPane dp = null;
    boolean paneExists = false;
    
    // honor the current tab if it is not used
    
    Component c = tabbedPane.getSelectedComponent();
    int index = tabbedPane.indexOfComponent(c);
    
    // Only a desktop pane holding no components is reused, so a tab that already shows frames is
    // not written over.
    if (c != null && c instanceof JShowcaseDesktopPane && ((JShowcaseDesktopPane)c).getComponents().length == 0)
    {
      paneExists = true;
      dp = (JShowcaseDesktopPane) c;
    }
    else
    {
      dp = new JShowcaseDesktopPane();
      // Computed from the component count before the new pane is added.
      index = tabbedPane.getComponentCount() - 3;
    }
    
    final boolean finalPaneExists = paneExists;
    final JShowcaseDesktopPane finalDp = dp;
    Runnable r = new Runnable()
    {
      public void run()
      {
        try
        {
          restoreDesktopPane(tabNode, finalDp);
          if (!finalPaneExists)
          {
            // Only a newly made pane is added and selected; a reused pane is already in place and
            // selected.
            tabbedPane.add(finalDp);
            tabbedPane.setSelectedComponent(finalDp);
          }
        }
        catch(Exception e)
        {
          ExceptionUtil.exceptionOccured(e);
        }
      }
    };
    SwingUtilities.invokeLater(r);
    
    return index;
  }
  
  /**
   * Loads the document stored under key and restores every tab in it. doInit is passed on so that
   * restoreFromDocument can run init first.
   */
  private void restore(String key, boolean doInit) throws Exception
  {
    String documentString = persistanceManager.retrieve(key);
    restoreFromDocument(documentString, doInit);
  }

  /**
   * Asks the pMenu.cgi script under Constants.BASE_URL for <menuOption> entries and maps each
   * <name> to a factory for its <source>. Any failure is reported and the map built so far is
   * returned. A repeated name keeps its last source.
   */
  private Map<String, DocumentFactory> getNameToDocumentFactoryDynamicCgiMap()
  {
    Map<String, DocumentFactory> keyDocFactoryMap = new HashMap<String, DocumentFactory>();
    try
    {
      Document persistencMenuDoc = null;
      persistencMenuDoc = DomUtil.getDocumentFromUrl(new StringBuffer().append(Constants.BASE_URL).append("pMenu.cgi").toString());
      List<Node> persistenceMenuDocMenuOptionList = DomUtil.getDescendantNodesForName("menuOption", persistencMenuDoc);
      for (Node persistenceMenuNode : persistenceMenuDocMenuOptionList)
      {
        String name = DomUtil.getText(DomUtil.getChildNodeForName("name", persistenceMenuNode));
        DocumentFactory df = GraphUtil.getDocumentFactoryFromSourceNode(DomUtil.getChildNodeForName("source", persistenceMenuNode));
        keyDocFactoryMap.put(name, df);
      }
    }
    catch(Exception e)
    {
      Exception nestedException = new Exception("persistance menu not available");
      ExceptionUtil.exceptionOccured(nestedException);
    }
    return keyDocFactoryMap;
  }
  
  /**
   * Maps each key held by the persistence manager to a factory that reads the stored XML only when
   * getDocument is called, so listing the keys does not load every view.
   */
  private Map<String, DocumentFactory> getNameToDocumentFactoryPersistedItemMap()
  {
    Map<String, DocumentFactory> keyDocFactoryMap = new HashMap<String, DocumentFactory>();
    Set<String> keySet = null;
    try
    {
      keySet = persistanceManager.getKeys();
    }
    catch(Exception e)
    {
      // consume and continue (null is checked for soon)
    }
    
    // A failed getKeys leaves keySet null, which gives an empty map.
    if (keySet != null)
    {
      for (final String key : keySet)
      {
        DocumentFactory df = new DocumentFactory()
        {
          public Document getDocument() throws Exception
          {
            return DomUtil.getDocumentFromString(persistanceManager.retrieve(key));
          }

          // Describes the source as a persist entry whose content is the key, escaped so that a
          // key such as a<b is written as a&lt;b inside the XML.
          public String serialize()
          {
            StringBuffer sb = new StringBuffer();
            sb.append("<source>");
            sb.append("<sourceType>");
            sb.append("persist");
            sb.append("</sourceType>");
            sb.append("<sourceContent>");
            sb.append(escapeXml(key));
            sb.append("</sourceContent>");
            sb.append("</source>");
            return sb.toString();
          }
        };
        keyDocFactoryMap.put(key, df);
      }
    }
    return keyDocFactoryMap;
  }
  
  /**
   * Opens a small dialog that names and stores the selected tab. Pressing Enter in the field and
   * clicking save both run the same listener.
   */
  private class SaveAsActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent ae)
    {
      final JDialog d = new JDialog();
      d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      d.setTitle("Save view as ...");
      d.setLayout(new GridLayout(2,2));
      d.add(new JLabel("Save view as"));
      final JTextField tf = new JTextField();
      ActionListener al = new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          // Renames the selected tab to the typed name and closes the dialog; it is posted to the
          // event thread because it changes Swing components.
          final Runnable renameAndClose = new Runnable()
          {
            public void run()
            {
              final String persistName = tf.getText();
              tabbedPane.setTitleAtOverride(tabbedPane.getSelectedIndex(), persistName, true);
              d.dispose();
            }
          };
          Runnable r = new Runnable()
          {
            public void run()
            {
              final String persistName = tf.getText();
              try
              {
                // serializeTab throws when no tab is selected; that lands in the catch below and
                // is reported, and the dialog stays open.
                persistanceManager.persist(persistName, applet.serializeTab(), DateUtil.createFarFutureDate());
                // only a saved view renames the tab and closes the dialog
                SwingUtilities.invokeLater(renameAndClose);
              }
              catch(Exception e)
              {
                ExceptionUtil.exceptionOccured(e);
              }
            }
          };
          // Storage may be slow, so the save runs on a background thread rather than on the event
          // thread that delivered the click.
          ShowcaseUtil.startNewMinPriorityThread(r);
        }
      };
      tf.addActionListener(al);
      d.add(tf);
      JButton b = new JButton("save");
      b.addActionListener(al);
      d.add(b);
      d.setSize(200, 100);
      d.validate();
      d.setLocationRelativeTo(null);
      d.setVisible(true);
    }
  }
  
  /**
   * Refills the Load view submenu on the event thread from a map of names to factories. When an
   * item is chosen, it restores its view into a tab on a background thread.
   */
  private class RestoreTabRunnable implements Runnable
  {
    private JMenu restoreTabJMenu;
    private Map<String, DocumentFactory> keyDocFactoryMap;
    
    public RestoreTabRunnable(JMenu restoreTabJMenu, Map<String, DocumentFactory> keyDocFactoryMap)
    {
      this.restoreTabJMenu = restoreTabJMenu;
      this.keyDocFactoryMap = keyDocFactoryMap;
    }
    
    public void run()
    {
      // Old items are removed first, so opening the menu again does not stack duplicates.
      restoreTabJMenu.removeAll();
      for (final String menuItemString : keyDocFactoryMap.keySet())
      {
        JMenuItem item = new JMenuItem(menuItemString);
        item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ae)
          {
            // A JMenuItem's action command defaults to its text, which is the map key used below.
            final String persistName = ae.getActionCommand();
            Runnable r = new Runnable()
            {
              public void run()
              {
                CursorManagerUtil.incrementWait();
                try
                {                  
                  DocumentFactory df = keyDocFactoryMap.get(persistName);
                  // Returns the index the restored tab will have once the event thread adds it.
                  final int newIndex = applet.restoreTabFromDocument(df.getDocument());
                  
                  // wait until the restored tab has been added
                  Component c = null;
                  while(c == null)
                  {                         
                    try
                    {
                      // getComponentAt throws while newIndex is out of range, so the loop yields
                      // and retries until the event thread has added the pane.
                      c = applet.tabbedPane.getComponentAt(newIndex);
                    }
                    catch(Exception e)
                    {
                      try
                      {
                        Thread.yield();
                      }
                      catch(Exception ex)
                      {
                        // consume and continue
                      }
                    }
                  }
                  Runnable r = new Runnable()
                  {
                    public void run()
                    {
                      // Titles the tab with the name the view was chosen by.
                      applet.tabbedPane.setTitleAtOverride(newIndex, menuItemString, true);
                      tabbedPane.revalidate();
                    }
                  };
                  // After the title is posted, the pane is marked restored, which lets the Views
                  // menu enable Save view for it.
                  SwingUtilities.invokeLater(r);
                  
                  ((JShowcaseDesktopPane)c).setRestored(true);
                }
                catch(Exception e)
                {
                  Exception ne = new Exception("cannot restore tab", e);
                  ExceptionUtil.exceptionOccured(ne);
                }
                // Reached after success or after a caught failure, balancing the increment at the
                // start.
                CursorManagerUtil.decrementWait();
              }
            };
            ShowcaseUtil.startNewMinPriorityThread(r);
          }
        });
        restoreTabJMenu.add(item);
      }
      restoreTabJMenu.revalidate();
    }
  }
  
  /**
   * Refills the Delete view submenu with one item per stored name. Choosing an item deletes that
   * entry in the background and drops the item.
   */
  private class DeleteTabRunnable implements Runnable
  {
    private JMenu removeRestoreTabJMenu;
    private Map<String, DocumentFactory> cookieORFileKeyDocFacMap;

    public DeleteTabRunnable(JMenu removeRestoreTabJMenu, Map<String, DocumentFactory> cookieORFileKeyDocFacMap)
    {
      this.removeRestoreTabJMenu = removeRestoreTabJMenu;
      this.cookieORFileKeyDocFacMap = cookieORFileKeyDocFacMap;
    }
    
    public void run()
    {
      removeRestoreTabJMenu.removeAll();
      for (String menuItemString : cookieORFileKeyDocFacMap.keySet())
      {
        JMenuItem item = new JMenuItem(menuItemString);
        item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ae)
          {
            final String name = ae.getActionCommand();
            final JMenuItem source = (JMenuItem) ae.getSource();
            Runnable r = new Runnable()
            {
              public void run()
              {
                try
                {
                  persistanceManager.delete(name);
                  // The item is removed only after delete returns without throwing.
                  removeRestoreTabJMenu.remove(source);
                }
                catch(Exception e)
                {
                  ExceptionUtil.exceptionOccured(e);
                }
              }
            };
            ShowcaseUtil.startNewMinPriorityThread(r);
          }
        });
        removeRestoreTabJMenu.add(item);
      }
      removeRestoreTabJMenu.revalidate();
    }
  }
  
  /**
   * Builds the Views menu with Save view, Save view as, Set as Default, and the Load view and
   * Delete view submenus. Both submenus are rebuilt each time the menu is selected, so they
   * reflect the current store and remote menu.
   */
  public VerticalHorizontalJMenu getRestoreMenu()
  {
    final VerticalHorizontalJMenu restoreMenu = new VerticalHorizontalJMenu("Views");
    final JMenuItem saveTabJMenuItem = new JMenuItem("Save view");
    final JMenuItem saveTabAsJMenuItem = new JMenuItem("Save view as ...");
    final JMenuItem setAsDefaultTabJMenuItem = new JMenuItem("Set as Default");
    final VerticalHorizontalJMenu restoreTabJMenu = new VerticalHorizontalJMenu("Load view");
    final VerticalHorizontalJMenu removeRestoreTabJMenu = new VerticalHorizontalJMenu("Delete view");
    
    saveTabJMenuItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // The selected pane's name is the storage key, so saving replaces whatever is stored under
        // that name. The item is enabled only for panes marked restored.
        final String persistName = ((JShowcaseDesktopPane)tabbedPane.getSelectedComponent()).getName();
        Runnable r = new Runnable()
        {
          public void run()
          {
            try
            {
              persistanceManager.persist(persistName, applet.serializeTab(), DateUtil.createFarFutureDate());
            }
            catch(Exception e)
            {
              // Failures here are only logged, while the other save actions report theirs through
              // exceptionOccured.
              ExceptionUtil.logException(e);
            }
          }
        };
        ShowcaseUtil.startNewMinPriorityThread(r);
      }
    });
    saveTabAsJMenuItem.addActionListener(new SaveAsActionListener());
    
    Action setAsDefaultAction = new AbstractAction()
    {
private static final long serialVersionUID = 1L;

public void actionPerformed(ActionEvent event)
      {
        Runnable r = new Runnable()
	    {
          public void run()
          {
            try
            {
             // Stored under Default, the key that restoreDefaultTab loads at startup when the
             // applet context holds no state.
             persistanceManager.persist("Default", applet.serializeTab(), DateUtil.createFarFutureDate());
            }
            catch(Exception e)
            {
              ExceptionUtil.exceptionOccured(e);
            }
          }
        };
        ShowcaseUtil.startNewMinPriorityThread(r);
       }
    };
    // Bound to the D key through ShortcutRegistrarUtil.
    ShortcutRegistrarUtil.configureJMenuItem(setAsDefaultTabJMenuItem, KeyEvent.VK_D, setAsDefaultAction);

    restoreMenu.addMenuListener(new MenuAdapter()
    {
// Holds names from the remote menu plus the stored views and feeds Load view. Both maps are
// synchronized because background threads fill them while other threads read them.
private Map<String, DocumentFactory> keyDocFacMap = Collections.synchronizedMap(new HashMap<String,DocumentFactory>());
      // Holds stored views only and feeds Delete view, so remote menu entries never appear under
      // Delete view.
      private Map<String, DocumentFactory> cookieORFileKeyDocFacMap = Collections.synchronizedMap(new HashMap<String,DocumentFactory>());
      
      public void menuSelected(MenuEvent me)
      {
        // All refreshing work leaves the event thread at once, so opening the menu does not wait
        // on storage or the network.
        Runnable menuSelectedRunnable = new Runnable()
        {
          public void run()
          {
            Runnable r = new Runnable()
            {
              public void run()
              {
                // Save view as and Set as Default need a selected tab. Save view also needs a pane
                // that was loaded from a stored view.
                Component c = tabbedPane.getSelectedComponent();
                if (c == null)
                {
                  saveTabAsJMenuItem.setEnabled(false);
                  setAsDefaultTabJMenuItem.setEnabled(false);
                }
                else
                {  
                  saveTabAsJMenuItem.setEnabled(true);
                  setAsDefaultTabJMenuItem.setEnabled(true);
                }

                if (c != null && ((JShowcaseDesktopPane)c).isRestored())
                {
                  saveTabJMenuItem.setEnabled(true);
                }
                else
                {
                  saveTabJMenuItem.setEnabled(false);
                }
              }
            };
            SwingUtilities.invokeLater(r);
            
            class KeyDocFacMapRunnable implements Runnable
            {
              public void run()
              {
                synchronized(keyDocFacMap)
                {
                  // Clearing and refilling happen under the map's lock, so a reader that also
                  // locks the map never sees it half filled.
                  keyDocFacMap.clear();
                  keyDocFacMap.putAll(getNameToDocumentFactoryDynamicCgiMap());
                }
              }
            }
            KeyDocFacMapRunnable keyDocFacMapRunnable = new KeyDocFacMapRunnable();
            class CookieORFileKeyDocFacMapRunnable implements Runnable
            {
              public void run()
              {
                synchronized(cookieORFileKeyDocFacMap)
                {
                  cookieORFileKeyDocFacMap.clear();
                  cookieORFileKeyDocFacMap.putAll(getNameToDocumentFactoryPersistedItemMap());
                }
              }
            }
            CookieORFileKeyDocFacMapRunnable cookieORFileKeyDocFacMapRunnable = new CookieORFileKeyDocFacMapRunnable();

            // The two loads run in parallel, and their threads are kept so the join runnables
            // below can wait for them.
            final Thread cookieORFileKeyDocFacMapThread = ShowcaseUtil.startNewMinPriorityThread(cookieORFileKeyDocFacMapRunnable);
            final Thread keyDocFacMapThread = ShowcaseUtil.startNewMinPriorityThread(keyDocFacMapRunnable);
            
            Runnable cookieOrFileJoinRunnable = new Runnable()
            {
              public void run()
              {           
                try
                {
                  // Delete view waits only for the stored-view load, not for the remote fetch.
                  cookieORFileKeyDocFacMapThread.join();
                }
                catch(Exception e)
                {
                  // consume and continue
                }
                
                Runnable r = new Runnable()
                {
                  public void run()
                  {
                    // An empty store disables Delete view instead of showing an empty submenu.
                    if (cookieORFileKeyDocFacMap.size() == 0)
                    {
                      removeRestoreTabJMenu.setEnabled(false);
                    }
                    else
                    {
                      removeRestoreTabJMenu.setEnabled(true);
                      // Called directly because this runnable already runs on the event thread.
                      new DeleteTabRunnable(removeRestoreTabJMenu, cookieORFileKeyDocFacMap).run();
                    }
                  }
                };
                SwingUtilities.invokeLater(r);
              }
              
            };
            ShowcaseUtil.startNewMinPriorityThread(cookieOrFileJoinRunnable);
            
            Runnable joinRunnableForRestore = new Runnable()
            {
              public void run()
              {
                try
                {
                  // Load view needs both maps, so it waits for both loads.
                  cookieORFileKeyDocFacMapThread.join();
                  keyDocFacMapThread.join();
                }
                catch(Exception e)
                {
                  // consume and continue
                }
                
                // putAll replaces entries with the same name, so a stored view wins over a remote
                // menu option of that name.
                keyDocFacMap.putAll(cookieORFileKeyDocFacMap);
                
                Runnable r = new RestoreTabRunnable(restoreTabJMenu, keyDocFacMap);
                SwingUtilities.invokeLater(r);
              }              
           };
           ShowcaseUtil.startNewMinPriorityThread(joinRunnableForRestore);
          }
        };
        ShowcaseUtil.startNewMinPriorityThread(menuSelectedRunnable);
      }
      
    });

    restoreMenu.add(saveTabJMenuItem);
    restoreMenu.add(saveTabAsJMenuItem);
    restoreMenu.add(setAsDefaultTabJMenuItem);
    restoreMenu.add(restoreTabJMenu);
    restoreMenu.add(removeRestoreTabJMenu);
    
    // run the menu's action listeners once in the background
    Runnable r = new Runnable()
    {
      public void run()
      {
        // Each listener gets a null event, and any throwable it raises is ignored, so one failing
        // listener does not stop the rest.
        ActionListener[] ala = restoreMenu.getActionListeners();
        for (int ii=0; ii<ala.length; ii++)
        {
          try
          {
            ala[ii].actionPerformed(null);
          }
          catch(Throwable t)
          {
            // consume and continue
          }
        }
      }
    };
    ShowcaseUtil.startNewMinPriorityThread(r);
    
    return restoreMenu;
  }
  
  
  /**
   * Picks storage once. It uses browser cookies when JavaScriptManager reports JavaScript working,
   * files when a probe file named temp.xml can be created and written in the working directory,
   * and otherwise the implementation named Empty.
   */
  private void initPersistanceManager()
  {
    if (JavaScriptManager.isJavaScriptWorking())
    {
      persistanceManager = new PersistanceManagerCookieImpl();
    }
    else
    {
      boolean fileOk = false;
      try
      {
        File f = new File("temp.xml");
        f.createNewFile();
        if (f.canWrite())
        {
          fileOk = true;
        }
        // The probe file is removed again; only the ability to write it matters.
        f.delete();
      }
      catch(Throwable t)
      {
        // consume and continue
      }
      
      if (fileOk)
      {
        persistanceManager = new PersistanceManagerFileImpl();
      }
      else
      {
        persistanceManager = new PersistanceManagerEmptyImpl();
      }
    }
  }
  
  /**
   * The order matters: JavaScriptManager.init runs before initPersistanceManager, which asks it
   * whether JavaScript works. A failed JavaScriptManager.init is reported, but startup continues.
   */
  private void initialize()
  {
    ShortcutRegistrarUtil.init(this);
    try
    {
      JavaScriptManager.init(this);
    }
    catch(Exception e)
    {
      ExceptionUtil.exceptionOccured(e);
    }
    CursorManagerUtil.init(this);
    initPersistanceManager();
  }
  
  // returns the toolbar configuration thread so that the caller
  // can join it while the layout is set up on the event thread
  private Thread decorate()
  {
    toolBar = new JToolBar();
    final Container contentPane = getContentPane();
    // Created here on the calling thread, while its layout and first tab are set up on the event
    // thread below.
    tabbedPane = new CloseAndMaxTabbedPane(false);
    
    // Toolbar configuration runs on the returned thread, and init joins it before restoring
    // anything.
    Thread t = JToolBarConfigurator.configureToolbar(toolBar, this, this, tabbedPane);
    
    Runnable r = new Runnable()
    {
      public void run()
      {    
        contentPane.setLayout(new BorderLayout());

        contentPane.add(toolBar, BorderLayout.NORTH);
        
        tabbedPane.setMaxIcon(false);
        tabbedPane.addCloseListener(new CloseListenerImpl(tabbedPane));
        // This first empty tab is the one that restoreDefaultTabFromInitRunnable waits for and
        // that restoreTabFromDocument can reuse.
        tabbedPane.createNewEmptyTabAndSelect();
        
        // Posted with invokeLater after a tab is closed or created, so focus moves back to the
        // toolbar once that tab event has been handled.
        final Runnable toolBarRFR = new Runnable()
        {
          public void run()
          {
            toolBar.requestFocus();
          }
        };
          
        tabbedPane.addCloseListener(new CloseListener()
        {
          public void closeOperation(MouseEvent e)
          {
            SwingUtilities.invokeLater(toolBarRFR);
          }
        });
        tabbedPane.addNewTabListener(new NewTabListener()
        {
          public void newTabCreated()
          {
            SwingUtilities.invokeLater(toolBarRFR);
          }
        });
        
        contentPane.add(tabbedPane, BorderLayout.CENTER);

        contentPane.validate();
      }
    };
    SwingUtilities.invokeLater(r);
    
    return t;
  }
  
  /**
   * Runs startup on a new thread of maximum priority, so this call returns at once. That thread
   * sets up services and layout, then restores the state destroy left in the applet context, or
   * the Default view when there is none.
   */
  public void init()
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        initialize();
        Thread menuThread = decorate();
        
        try
        {
          menuThread.join();
          // let the event thread finish laying out the first tab
          SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        }
        catch(Exception e)
        {
          // consume and continue
        }
        
        boolean restoreDefault = true;
        
        try
        {
          // restoreFromAppletContext returns true when it found state. If it throws, the Default
          // view is still tried.
          restoreDefault = !restoreFromAppletContext(false);
        }
        catch(Exception e)
        {
          ExceptionUtil.logException(e);
        }
        
        if (restoreDefault)
        {
          restoreDefaultTabFromInitRunnable();
        }
        
        tabbedPane.revalidate();
      }
    };
    Thread t = new Thread(r);
    t.setPriority(Thread.MAX_PRIORITY);
    t.start();
  }
  
  /**
   * Spins, yielding, until decorate's first tab is selected. It then restores the Default view
   * and, if one was found, titles the first tab Default.
   */
  private void restoreDefaultTabFromInitRunnable()
  {
    Component c = tabbedPane.getSelectedComponent();
    while (c == null)
    {
      Thread.yield();
      c = tabbedPane.getSelectedComponent();
    }

    try
    {
      boolean restored = restoreDefaultTab();
      if (restored)
      {
        Runnable r = new Runnable()
        {
          public void run()
          {
            // Titles the tab at index 0, the first tab decorate created.
            tabbedPane.setTitleAtOverride(0, "Default", true);
          }
        };
        SwingUtilities.invokeLater(r);
      }
    }
    catch(Exception e)
    {
      ExceptionUtil.logException(e);
    }
  }
  
  /**
   * Reads the whole stream stored under APPLET_CONTEXT_KEY line by line and clears the entry so it
   * is restored only once. It then restores every tab from the text, starts each runnable queued
   * in Constants.RUNNABLES and empties that list. With no stored stream it does nothing and
   * returns false.
   */
  private boolean restoreFromAppletContext(final boolean doInit) throws Exception
  {
    boolean returnMe = false;
    
    InputStream is = getAppletContext().getStream(APPLET_CONTEXT_KEY);
    if (is != null)
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String curLine = br.readLine();
      StringBuffer sb = new StringBuffer();
      while (curLine != null)
      {
        sb.append(curLine);
        // readLine drops line ends, so each one is added back as a newline.
        sb.append("\n");
        curLine = br.readLine();
      }
      getAppletContext().setStream(APPLET_CONTEXT_KEY, null);
      restoreFromDocument(sb.toString(), doInit);
      for (Runnable runnable : Constants.RUNNABLES)
      {
        ShowcaseUtil.startNewMinPriorityThread(runnable);
      }
      Constants.RUNNABLES.clear();
      returnMe = true;
    }
    
    return returnMe;
  }
 
  /**
   * Parses the text and restores from the resulting document.
   */
  private void restoreFromDocument(String documentString, boolean doInit) throws Exception
  {
    Document document = DomUtil.getDocumentFromString(documentString);
    restoreFromDocument(document, doInit);
  }
  
  /**
   * On a background thread, optionally runs init, removes the first tab's pane, and restores each
   * <tab> into a fresh pane that is added on the event thread. A tab whose tabWasSelected is true
   * becomes selected; other tabs restore the selection that was in place before they were added.
   */
  private void restoreFromDocument(final Document document, final boolean doInit) throws Exception
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        if (doInit)
        {
          init();
        }
        
        List<Node> tabNodeList = DomUtil.getDescendantNodesForName("tab", document);
        
        // The first tab's pane is removed, so the restored tabs replace it instead of following
        // it.
        JShowcaseDesktopPane dp = (JShowcaseDesktopPane) tabbedPane.getTopPaneForTabIndex(0);
        tabbedPane.remove(dp);
        for (final Node tabNode : tabNodeList)
        {
          try
          {
            dp = new JShowcaseDesktopPane();
            restoreDesktopPane(tabNode, dp);
            final JShowcaseDesktopPane fdp = dp;
            Runnable r = new Runnable()
            {
              public void run()
              {
                // Read before add, because adding a tab may change the selection.
                int formerSelectedIndex = tabbedPane.getSelectedIndex();
                
                tabbedPane.add(fdp);
                
                Node tabWasSelectedNode = null; 
                
                try
                {
                  tabWasSelectedNode = DomUtil.getChildNodeForName("tabWasSelected", tabNode);
                }
                catch(Exception e)
                {
                  // catch and consume
                }
                
                if (tabWasSelectedNode != null)
                {
                  boolean tabWasSelected = OnePointFourUtil.parseBoolean(DomUtil.getText(tabWasSelectedNode));
                
                  if (tabWasSelected)
                  {
                    tabbedPane.setSelectedComponent(fdp);
                  }
                  else
                    {
                    tabbedPane.setSelectedIndex(formerSelectedIndex);
                  }
                }
                else
                {
                  tabbedPane.setSelectedIndex(formerSelectedIndex);
                }
              }
            };
            SwingUtilities.invokeLater(r);
          }
          catch(Exception e)
          {
            ExceptionUtil.exceptionOccured(e);
          }
        }
      }
    };
    
    ShowcaseUtil.startNewMinPriorityThread(r);
  }

  /**
   * Serializes the selected tab, and throws when there is none so callers never store an empty
   * view.
   */
  private String serializeTab() throws Exception
  {
    int index = tabbedPane.getSelectedIndex();
    if (index == -1)
    {
      throw new Exception("No tab selected");
    }
    return serializeTab(index);
  }
  
  /**
   * Returns the size of the selected tab's component, or, when there is none, the tabbed pane's
   * width and its height less 33 pixels. Both restoreDesktopPane and serializeTab use it, so saved
   * percentages and restored pixels refer to the same area.
   */
  private Dimension getCurrentDesktopFrameSize()
  {
    // defaults
    int width = applet.tabbedPane.getWidth();
    int height = applet.tabbedPane.getHeight() - 33;
    
    try
    {
      Component c = applet.tabbedPane.getSelectedComponent();
      if (c != null)
      {
        width = c.getWidth();
        height = c.getHeight();
      }
    }
    catch(Exception e)
    {
      // do nothing
    }
    
    return new Dimension(width, height);
  }
  
  // escapes text for use as XML element content
  private static String escapeXml(String text)
  {
    if (text == null)
    {
      return null;
    }
    // & is replaced first; if it were replaced later, it would turn the &lt; just added into
    // &amp;lt;. For example, a<b&c becomes a&lt;b&amp;c. Quotes are left unchanged.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
  /**
   * Writes one <tab>: the pane's dynamic parameters, the title, whether the name is fixed, whether
   * this tab is selected, then one <graph> per internal frame. Each panel serializes itself, and
   * position and size are appended as percentages of getCurrentDesktopFrameSize, which
   * restoreDesktopPane turns back into pixels.
   */
  private String serializeTab(int index)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<tab>");
    JShowcaseDesktopPane curJShowcaseDesktopPane = (JShowcaseDesktopPane) tabbedPane.getTopPaneForTabIndex(index);
    
    try
    {
      // A pane whose dynamic parameters cannot be written is still saved without them.
      sb.append(DomUtil.toString(curJShowcaseDesktopPane.getGlobalDynaParamsNode()));
    }
    catch(Exception e)
    {
      // log and continue
      ExceptionUtil.logException(e);
    }
    sb.append("<tabName>");
    sb.append(escapeXml(tabbedPane.getTitleAt(index)));
    sb.append("</tabName>");
    sb.append("<tabNameWasFixed>");
    sb.append(curJShowcaseDesktopPane.isPreserveName());
    sb.append("</tabNameWasFixed>");
    sb.append("<tabWasSelected>");
    sb.append(tabbedPane.getSelectedIndex() == index);
    sb.append("</tabWasSelected>");
    
    Component[] JShowcaseDesktopPaneComponents = curJShowcaseDesktopPane.getComponents();
    for (int jj = 0; jj < JShowcaseDesktopPaneComponents.length; jj++)
    {
      Component curJShowcaseDesktopPaneComponent = JShowcaseDesktopPaneComponents[jj];
      
      if (curJShowcaseDesktopPaneComponent instanceof JShowcaseInternalFrame)
      {
        JShowcaseInternalFrame curShowcaseJInternalFrame = (JShowcaseInternalFrame) curJShowcaseDesktopPaneComponent;
        // Reads the frame's panel as component 0 of its content pane.
        ShowcaseSerializable ss = (ShowcaseSerializable) curShowcaseJInternalFrame.getContentPane().getComponent(0);
        // Stays empty if anything below fails, so that frame is left out of the saved tab.
        String graphString = "";
        try
        {
          Document document = DomUtil.getDocumentFromString(ss.serialize());
          Node graphNode = DomUtil.getDescendantNodeForName("graph", document);
          
          Element positionNode = document.createElement("position");
          
          Dimension desktopDimension = getCurrentDesktopFrameSize();
          
          int xInt = curShowcaseJInternalFrame.getX();
          // Converts pixels to percent: a frame at x 200 on an 800 pixel wide desktop stores 25.0.
          double relativeXDouble = xInt / (double) desktopDimension.width;
          double xPercentDouble = relativeXDouble * 100d;
          Element xElement = document.createElement("x");
          xElement.appendChild(document.createTextNode(Double.toString(xPercentDouble)));
          positionNode.appendChild(xElement);
          
          int yInt = curShowcaseJInternalFrame.getY();
          double relativeYDouble = yInt / (double) desktopDimension.height;
          double yPercentDouble = relativeYDouble * 100d;
          Element yElement = document.createElement("y");
          yElement.appendChild(document.createTextNode(Double.toString(yPercentDouble)));
          positionNode.appendChild(yElement);
          
          boolean selected = curShowcaseJInternalFrame.isSelected();
          Element isSelectedElement = document.createElement("isSelected");
          isSelectedElement.appendChild(document.createTextNode(Boolean.toString(selected)));
          positionNode.appendChild(isSelectedElement);
          
          graphNode.appendChild(positionNode);
          
          Element sizeNode = document.createElement("size");
          
          int heightInt = curShowcaseJInternalFrame.getHeight();
          double relativeHeightDouble = heightInt / (double) desktopDimension.height;
          double heightPercentDouble = relativeHeightDouble * 100d;
          Element heightElement = document.createElement("height");
          heightElement.appendChild(document.createTextNode(Double.toString(heightPercentDouble)));
          sizeNode.appendChild(heightElement);
          
          int widthInt = curShowcaseJInternalFrame.getWidth();
          double relativeWidthDouble = widthInt / (double) desktopDimension.width;
          double widthPercentDouble = relativeWidthDouble * 100d;
          Element widthElement = document.createElement("width");
          widthElement.appendChild(document.createTextNode(Double.toString(widthPercentDouble)));
          sizeNode.appendChild(widthElement);
          
          // The percentages above are written for maximized frames too, and restoreDesktopPane
          // ignores them when isMaximized is true.
          boolean maximized = curShowcaseJInternalFrame.isMaximum();
          Element isMaximizedElement = document.createElement("isMaximized");
          isMaximizedElement.appendChild(document.createTextNode(Boolean.toString(maximized)));
          sizeNode.appendChild(isMaximizedElement);
          
          graphNode.appendChild(sizeNode);
          
          graphString = DomUtil.toString(document, true);
        }
        catch(Exception e)
        {
          ExceptionUtil.logException(e);
        }
        sb.append(graphString);
      }
    }
    sb.append("</tab>");
    return sb.toString();
  }
  
  /**
   * Wraps the <tab> of each tab whose top pane is a desktop pane in one <showcase> element,
   * skipping other tabs, and passes the result through DomUtil.stripWhiteSpaceFromXml.
   */
  public String serialize()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<showcase>");
    int numTabbedPanes = tabbedPane.getTabCount();
    for (int ii = 0; ii < numTabbedPanes; ii++)
    {
      Component curTabbedPaneComponent = tabbedPane.getTopPaneForTabIndex(ii);
      if (curTabbedPaneComponent instanceof JShowcaseDesktopPane)
      {
        sb.append(serializeTab(ii));
      }
    }
    sb.append("</showcase>");
    return DomUtil.stripWhiteSpaceFromXml(sb);
  }

  /**
   * Wraps a panel from the factory in a new internal frame that shares the toolbar. When the
   * factory returns no panel, it returns null and configures nothing. Otherwise the frame starts
   * at 200 by 200, resizable, closable, maximizable and visible, with a name-change listener tied
   * to the desktop pane.
   */
  private JShowcaseInternalFrame createInternalFrame(ShowcaseJPanelFactory g, DocumentFactory df, JShowcaseDesktopPane jsdp)
  {
    JShowcaseInternalFrame jif = new JShowcaseInternalFrame(toolBar);
    ShowcaseJPanel sjp = g.createShowcaseJPanel(jif, this, jsdp, df);
    
    if (sjp == null)
    {
      jif = null;
    }
    else
    {
      jif.addNameChangedListener(new NameChangedListenerImpl(jsdp));
      jif.changeTo(sjp);
      jif.setSize(200, 200);
      jif.setResizable(true);
      jif.setClosable(true);
      jif.setMaximizable(true);
      jif.setVisible(true);
      jif.setTitle("Acme Software - Dashboard");
      jif.setFrameIcon(JInternalFrameIconSingletonHolder.getInternalJFrameIcon());
    }
    
    return jif;
  }
  
  /**
   * Adds a new graph to the selected tab, or to a new pane when no tab is selected. The frame is
   * created on the calling thread, then added, selected and raised on the event thread.
   */
  public void addGraph(ShowcaseJPanelFactory showcaseJPanelFactory, DocumentFactory documentFactory)
  {
    int index = tabbedPane.getSelectedIndex();
    
    final JShowcaseDesktopPane jdp;
    if (index == -1)
    {
      jdp = new JShowcaseDesktopPane();
      
      Runnable r = new Runnable()
      {
        public void run()
        {
          tabbedPane.add(jdp);
        }
      };
      // Posted before the frame's runnable below, so the event thread adds the pane to the tabbed
      // pane before the frame goes into the pane.
      SwingUtilities.invokeLater(r);
      index = 0;
    }
    else
    {
      jdp = (JShowcaseDesktopPane) tabbedPane.getTopPaneForTabIndex(index);
    }
    
    final JShowcaseInternalFrame jif = createInternalFrame(showcaseJPanelFactory, documentFactory, jdp);
    
    if (jif != null)
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
          jdp.add(jif);
          try
          {
            jif.setSelected(true);
            jif.toFront();
            // maximize the frame if it is the only one on the desktop
            boolean maximize = jdp.getComponents().length == 1;
            if (maximize)
            {
              jif.setMaximum(true);
            }
          }
          catch(Exception e)
          {
            ExceptionUtil.exceptionOccured(e);
          }
        }
      };
      SwingUtilities.invokeLater(r);
    }
  }
  
  /**
   * Disposes every dialog registered in Constants.JDIALOG_SET and empties the set, retrying until
   * one pass completes without an exception.
   */
  private void handleJDialogSet()
  {
    boolean dialogKillComplete = false;
    
    while (!dialogKillComplete)
    {
      boolean exceptionOccured = false;
      Set<JDialog> disposedSet = new HashSet<JDialog>();
      try
      {
    	  for (JDialog d : Constants.JDIALOG_SET)
        {
          d.dispose();
          disposedSet.add(d);
        }
        dialogKillComplete = true;
      }
      catch(Exception e)
      {
        // the set was modified while iterating: drop the dialogs
        // already disposed and try again
        exceptionOccured = true;
        for (JDialog d : disposedSet)
        {
          Constants.JDIALOG_SET.remove(d);
        }
      }
      if (!exceptionOccured)
      {
        Constants.JDIALOG_SET.clear();
      }
    }
  }
  
  // lifecycle methods
  public void destroy()
  {
    // Saves the full state into the applet context, so a later init in the same context can
    // restore it through restoreFromAppletContext.
    try
    {
      // getBytes uses the platform default charset, and the InputStreamReader in
      // restoreFromAppletContext also uses the default, so both sides match.
      getAppletContext().setStream(APPLET_CONTEXT_KEY, new ByteArrayInputStream(serialize().getBytes()));
    }
    catch (Exception e)
    {
      ExceptionUtil.logException(e);
    }
    
    handleJDialogSet();
    
  }
  
  /**
   * Binds keyStroke to action on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it
   * fires while focus is anywhere inside the applet. The keystroke's hash code links the input map
   * entry to the action map entry, so registering the same keystroke again replaces its action.
   */
  public void addShortcut(KeyStroke keyStroke, Action action)
  {
    // add shortcut to keypad
    JComponent container = getRootPane(); 
    InputMap im = container.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    im.put(keyStroke, Integer.valueOf(keyStroke.hashCode()));
    ActionMap am = container.getActionMap();
    am.put(Integer.valueOf(keyStroke.hashCode()), action);
  }
}
