/*
 * Tests the CloseAndMaxTabbedPane behaviour that ShowcaseApplet depends on: where new tabs land,
 * tab titles that follow the desktop pane's name, lookups of panes by index, and closing a tab
 * from its close icon. Each test gets a fresh pane inside a JFrame, built on the event thread
 * under the Metal look and feel and disposed afterwards. Most assertions run inside onEdt; a few
 * steps run off the event thread on purpose, and those are followed by another onEdt call, so that
 * queued updates have finished before anything is checked.
 */
package com.mivazo.showcase.applet.tabbedpane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.desktoppane.JShowcaseDesktopPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules ShowcaseApplet relies on. Swing work runs on the event thread.
 */
public class CloseAndMaxTabbedPaneTest
{
  private CloseAndMaxTabbedPane tabbedPane;
  private JFrame frame;

  private static void onEdt(Runnable r) throws Exception
  {
    // invokeAndWait blocks until r has run, and it rethrows a failure inside r, such as an
    // assertion, wrapped in an InvocationTargetException.
    SwingUtilities.invokeAndWait(r);
  }

  @Before
  public void setUp() throws Exception
  {
    // The look and feel is set before the pane is built, so the pane's UI is created under Metal.
    UIManager.setLookAndFeel(new MetalLookAndFeel());
    onEdt(new Runnable()
    {
      public void run()
      {
        tabbedPane = new CloseAndMaxTabbedPane(false);
        tabbedPane.setMaxIcon(false);
        frame = new JFrame();
        // The frame gives the pane a window, which the layout steps need before tab bounds exist.
        frame.getContentPane().add(tabbedPane);
      }
    });
  }

  @After
  public void tearDown() throws Exception
  {
    onEdt(new Runnable()
    {
      public void run()
      {
        frame.dispose();
      }
    });
  }

  @Test
  public void nextTabIndexIsComponentCountLessThree() throws Exception
  {
    onEdt(new Runnable()
    {
      public void run()
      {
        for (int ii = 0; ii < 3; ii++)
        {
          // The next tab index is the component count minus three; for example, a pane with no
          // tabs has three components, so the first tab gets index 0.
          int next = tabbedPane.getComponentCount() - 3;
          tabbedPane.createNewEmptyTabAndSelect();
          assertEquals(next, tabbedPane.getSelectedIndex());
        }
        // as ShowcaseApplet restores a tab: add, then select
        int next = tabbedPane.getComponentCount() - 3;
        JShowcaseDesktopPane dp = new JShowcaseDesktopPane();
        // A restored tab is added and then selected, and it must land at the same index that
        // createNewEmptyTabAndSelect would use.
        tabbedPane.add(dp);
        tabbedPane.setSelectedComponent(dp);
        assertEquals(next, tabbedPane.indexOfComponent(dp));

        // Laid out before removing a tab, so the removal runs against tabs that have real bounds.
        layOut();
        tabbedPane.removeTabAt(1);
        next = tabbedPane.getComponentCount() - 3;
        tabbedPane.createNewEmptyTabAndSelect();
        // Three created tabs plus the restored one make four; removing one and creating one leaves
        // four again.
        assertEquals(4, tabbedPane.getTabCount());
        assertEquals(next, tabbedPane.getSelectedIndex());
      }
    });
  }

  @Test
  public void createdTabIsEmptyAndSelectedAndAnnounced() throws Exception
  {
    final List<String> calls = new ArrayList<String>();
    tabbedPane.addNewTabListener(new NewTabListener()
    {
      public void newTabCreated()
      {
        // Records the title of the selected tab at the moment the listener fires.
        calls.add(tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()));
      }
    });
    // off the event thread, as the "New tab" menu item does
    tabbedPane.createNewEmptyTabAndSelect();
    onEdt(new Runnable()
    {
      public void run()
      {
        assertEquals(1, tabbedPane.getTabCount());
        // The new tab's component is also what the pane reports as the currently selected desktop
        // pane.
        assertSame(tabbedPane.getComponentAt(0), tabbedPane.getCurrentlySelectedJShowcaseDesktopPane());
        assertEquals("Empty", tabbedPane.getTitleAt(0));
      }
    });
    // The listener ran exactly once, and the new tab was already selected and titled Empty when it
    // did.
    assertEquals(1, calls.size());
    assertEquals("Empty", calls.get(0));
  }

  @Test
  public void titleFollowsPaneName() throws Exception
  {
    final JShowcaseDesktopPane[] dp = new JShowcaseDesktopPane[1];
    onEdt(new Runnable()
    {
      public void run()
      {
        tabbedPane.createNewEmptyTabAndSelect();
        dp[0] = tabbedPane.getCurrentlySelectedJShowcaseDesktopPane();
        dp[0].setName("Sales");
        assertEquals("Sales", tabbedPane.getTitleAt(0));
        // The title is checked both through getTitleAt and on the label of the custom tab
        // component.
        assertEquals("Sales", titleLabelText(0));
      }
    });
    // names also change off the event thread (tab restore)
    dp[0].setName("Stock");
    onEdt(new Runnable()
    {
      public void run()
      {
        assertEquals("Stock", tabbedPane.getTitleAt(0));
        // the last frame closing names the pane "Empty"
        JInternalFrame jif = new JInternalFrame();
        dp[0].add(jif);
        dp[0].remove(jif);
      }
    });
    // A separate event-thread call, so any rename queued by the removal runs before the title is
    // checked.
    onEdt(new Runnable()
    {
      public void run()
      {
        assertEquals("Empty", tabbedPane.getTitleAt(0));
      }
    });
  }

  @Test
  public void setTitleAtOverrideFixesPaneName() throws Exception
  {
    onEdt(new Runnable()
    {
      public void run()
      {
        tabbedPane.createNewEmptyTabAndSelect();
        tabbedPane.createNewEmptyTabAndSelect();
        JShowcaseDesktopPane dp = (JShowcaseDesktopPane) tabbedPane.getTopPaneForTabIndex(1);
        // With the final argument true, the pane's name is fixed, so later setName calls leave it
        // as it is.
        tabbedPane.setTitleAtOverride(1, "Default", true);
        assertEquals("Default", dp.getName());
        assertTrue(dp.isPreserveName());
        assertEquals("Default", tabbedPane.getTitleAt(1));
        assertEquals("Default", titleLabelText(1));
        // a selected graph no longer renames the tab
        dp.setName("Sales");
        assertEquals("Default", dp.getName());
        assertEquals("Default", tabbedPane.getTitleAt(1));
        // The override changes only tab 1, and tab 0 keeps the title Empty.
        assertEquals("Empty", tabbedPane.getTitleAt(0));
      }
    });
  }

  @Test
  public void topPaneIsNullOutOfRange() throws Exception
  {
    onEdt(new Runnable()
    {
      public void run()
      {
        // Asking for index 0 of an empty pane gives null rather than an exception.
        assertNull(tabbedPane.getTopPaneForTabIndex(0));
        tabbedPane.createNewEmptyTabAndSelect();
        assertSame(tabbedPane.getComponentAt(0), tabbedPane.getTopPaneForTabIndex(0));
        assertNull(tabbedPane.getTopPaneForTabIndex(1));
        // A negative index also gives null.
        assertNull(tabbedPane.getTopPaneForTabIndex(-1));
      }
    });
  }

  @Test
  public void clickingCloseIconRemovesThatTab() throws Exception
  {
    final List<MouseEvent> heard = new ArrayList<MouseEvent>();
    // CloseListenerImpl removes the tab; the second listener only records the event it is given.
    tabbedPane.addCloseListener(new CloseListenerImpl(tabbedPane));
    tabbedPane.addCloseListener(new CloseListener()
    {
      public void closeOperation(MouseEvent e)
      {
        heard.add(e);
      }
    });
    onEdt(new Runnable()
    {
      public void run()
      {
        for (int ii = 0; ii < 3; ii++)
        {
          tabbedPane.createNewEmptyTabAndSelect();
        }
        Component first = tabbedPane.getComponentAt(0);
        Component middle = tabbedPane.getComponentAt(1);
        Component last = tabbedPane.getComponentAt(2);
        layOut();

        JLabel close = closeLabel(1);
        // A left click at the centre of the close label, sent straight to the label.
        close.dispatchEvent(new MouseEvent(close, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
          MouseEvent.BUTTON1_DOWN_MASK, close.getWidth() / 2, close.getHeight() / 2, 1, false, MouseEvent.BUTTON1));

        assertEquals(2, tabbedPane.getTabCount());
        assertSame(first, tabbedPane.getComponentAt(0));
        assertSame(last, tabbedPane.getComponentAt(1));
        // The middle tab is gone, and the tabs on each side of it are still in order.
        assertEquals(-1, tabbedPane.indexOfComponent(middle));
        assertEquals(1, heard.size());
        // Listeners receive an event whose source is the tabbed pane, not the label that was
        // clicked.
        assertSame(tabbedPane, heard.get(0).getSource());
      }
    });
  }

  // lays the tabs out (needs the frame's peer, hence pack) wide enough for all of them
  private void layOut()
  {
    frame.pack();
    frame.setSize(400, 300);
    frame.validate();
  }

  private String titleLabelText(int index)
  {
    Container tab = (Container) tabbedPane.getTabComponentAt(index);
    // The title is read from the first child of the tab component.
    return ((JLabel) tab.getComponent(0)).getText();
  }

  private JLabel closeLabel(int index)
  {
    Container tab = (Container) tabbedPane.getTabComponentAt(index);
    for (int ii = 0; ii < tab.getComponentCount(); ii++)
    {
      Component c = tab.getComponent(ii);
      // The close icon is found by its tooltip, and it must be visible.
      if (c instanceof JLabel && "Close tab".equals(((JLabel) c).getToolTipText()))
      {
        assertTrue(c.isVisible());
        return (JLabel) c;
      }
    }
    // fail throws, so the null return after it is never reached.
    fail("no close icon");
    return null;
  }
}
