package com.mivazo.showcase.applet.tabbedpane;

import com.mivazo.showcase.applet.desktoppane.JShowcaseDesktopPane;
import com.mivazo.showcase.applet.globalmenu.GlobalMenuProvider;
import com.mivazo.showcase.applet.utils.wigets.NameChangedListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The applet's tabbed pane: one JShowcaseDesktopPane per tab, each tab
 * showing its title and a close icon (and a maximise icon when asked for;
 * nothing in the applet listens to it, so it only shows).
 *
 * The scroll tab layout keeps exactly three children of its own (the tab
 * viewport and the two scroll buttons); the tab components live inside the
 * viewport, so getComponentCount() - 3 is the number of tabs, which
 * ShowcaseApplet takes as the index of the next tab.
 *
 * A tab's title follows the name of its JShowcaseDesktopPane; the global
 * menu items are those of the selected pane.
 */
public class CloseAndMaxTabbedPane extends JTabbedPane implements GlobalMenuProvider
{
  private static final long serialVersionUID = 1L;

  private boolean maxIcon;
  private List<CloseListener> closeListeners = new ArrayList<CloseListener>();
  private List<NewTabListener> newTabListeners = new ArrayList<NewTabListener>();
  private Map<Component, NameChangedListener> titleFollowers = new HashMap<Component, NameChangedListener>();

  /**
   * @param maxIcon - whether the tabs show a maximise icon
   */
  public CloseAndMaxTabbedPane(boolean maxIcon)
  {
    super(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    this.maxIcon = maxIcon;
  }

  public void setMaxIcon(boolean maxIcon)
  {
    this.maxIcon = maxIcon;
    for (int ii = 0; ii < getTabCount(); ii++)
    {
      Component c = getTabComponentAt(ii);
      if (c instanceof TabComponent)
      {
        ((TabComponent) c).maxLabel.setVisible(maxIcon);
      }
    }
  }

  public synchronized void addCloseListener(CloseListener cl)
  {
    closeListeners.add(cl);
  }

  public synchronized void addNewTabListener(NewTabListener ntl)
  {
    newTabListeners.add(ntl);
  }

  /**
   * Adds an empty JShowcaseDesktopPane as a new tab and selects it, on the
   * event thread (later when called from another thread).
   */
  public void createNewEmptyTabAndSelect()
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        JShowcaseDesktopPane dp = new JShowcaseDesktopPane();
        dp.setName("Empty");
        add(dp);
        setSelectedComponent(dp);
        NewTabListener[] listeners;
        synchronized (CloseAndMaxTabbedPane.this)
        {
          listeners = newTabListeners.toArray(new NewTabListener[0]);
        }
        for (int ii = 0; ii < listeners.length; ii++)
        {
          listeners[ii].newTabCreated();
        }
      }
    };
    if (SwingUtilities.isEventDispatchThread())
    {
      r.run();
    }
    else
    {
      SwingUtilities.invokeLater(r);
    }
  }

  public JShowcaseDesktopPane getCurrentlySelectedJShowcaseDesktopPane()
  {
    Component c = getSelectedComponent();
    return c instanceof JShowcaseDesktopPane ? (JShowcaseDesktopPane) c : null;
  }

  /**
   * @return the component of tab index, null when there is no such tab
   */
  public Component getTopPaneForTabIndex(int index)
  {
    if (index < 0 || index >= getTabCount())
    {
      return null;
    }
    return getComponentAt(index);
  }

  /**
   * Sets the title and the name of the tab's pane; when preserveName is
   * true the name stays fixed, no longer following the selected graph.
   */
  public void setTitleAtOverride(int index, String title, boolean preserveName)
  {
    Component c = getTopPaneForTabIndex(index);
    if (c == null)
    {
      return;
    }
    if (c instanceof JShowcaseDesktopPane)
    {
      ((JShowcaseDesktopPane) c).setNameOverride(title, preserveName);
    }
    setTitleAt(index, title);
  }

  public void setTitleAt(int index, String title)
  {
    super.setTitleAt(index, title);
    Component c = getTabComponentAt(index);
    if (c instanceof TabComponent)
    {
      ((TabComponent) c).titleLabel.setText(title);
    }
  }

  public void insertTab(String title, Icon icon, Component component, String tip, int index)
  {
    super.insertTab(title, icon, component, tip, index);
    int newIndex = indexOfComponent(component);
    setTabComponentAt(newIndex, new TabComponent(getTitleAt(newIndex)));
    if (component instanceof JShowcaseDesktopPane)
    {
      final JShowcaseDesktopPane dp = (JShowcaseDesktopPane) component;
      NameChangedListener follower = new NameChangedListener()
      {
        public void nameChanged(String to)
        {
          Runnable r = new Runnable()
          {
            public void run()
            {
              int ii = indexOfComponent(dp);
              if (ii != -1)
              {
                String name = dp.getName();
                setTitleAt(ii, name == null ? "" : name);
              }
            }
          };
          if (SwingUtilities.isEventDispatchThread())
          {
            r.run();
          }
          else
          {
            SwingUtilities.invokeLater(r);
          }
        }
      };
      titleFollowers.put(dp, follower);
      dp.addNameChangedListener(follower);
    }
  }

  public void removeTabAt(int index)
  {
    Component c = getComponentAt(index);
    super.removeTabAt(index);
    NameChangedListener follower = titleFollowers.remove(c);
    if (follower != null)
    {
      ((JShowcaseDesktopPane) c).removeNameChangedListener(follower);
    }
  }

  public JMenuItem createGlobalDynaParamJMenuItem()
  {
    JShowcaseDesktopPane dp = getCurrentlySelectedJShowcaseDesktopPane();
    return dp == null ? null : dp.createGlobalDynaParamJMenuItem();
  }

  public JMenuItem createGlobalResumeJMenuItem()
  {
    JShowcaseDesktopPane dp = getCurrentlySelectedJShowcaseDesktopPane();
    return dp == null ? null : dp.createGlobalResumeJMenuItem();
  }

  public JMenuItem createGlobalPauseJMenuItem()
  {
    JShowcaseDesktopPane dp = getCurrentlySelectedJShowcaseDesktopPane();
    return dp == null ? null : dp.createGlobalPauseJMenuItem();
  }

  private void fireCloseOperation(MouseEvent e)
  {
    CloseListener[] listeners;
    synchronized (this)
    {
      listeners = closeListeners.toArray(new CloseListener[0]);
    }
    for (int ii = 0; ii < listeners.length; ii++)
    {
      listeners[ii].closeOperation(e);
    }
  }

  // what a tab shows: its title, a maximise icon (when asked for) and a close icon
  private class TabComponent extends JPanel
  {
    private static final long serialVersionUID = 1L;

    private JLabel titleLabel;
    private JLabel maxLabel;

    TabComponent(String title)
    {
      super(new FlowLayout(FlowLayout.LEFT, 4, 0));
      setOpaque(false);
      titleLabel = new JLabel(title);
      add(titleLabel);
      maxLabel = new JLabel(new TabIcon(true));
      maxLabel.setVisible(maxIcon);
      add(maxLabel);
      JLabel closeLabel = new JLabel(new TabIcon(false));
      closeLabel.setToolTipText("Close tab");
      closeLabel.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          if (SwingUtilities.isLeftMouseButton(e))
          {
            fireCloseOperation(SwingUtilities.convertMouseEvent(e.getComponent(), e, CloseAndMaxTabbedPane.this));
          }
        }
      });
      add(closeLabel);
    }
  }

  // an 8x8 cross (close) or square (maximise)
  private static class TabIcon implements Icon
  {
    private boolean max;

    TabIcon(boolean max)
    {
      this.max = max;
    }

    public int getIconWidth()
    {
      return 8;
    }

    public int getIconHeight()
    {
      return 8;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      g.setColor(Color.DARK_GRAY);
      if (max)
      {
        g.drawRect(x, y, 7, 7);
        g.drawLine(x, y + 1, x + 7, y + 1);
      }
      else
      {
        g.drawLine(x, y, x + 7, y + 7);
        g.drawLine(x + 1, y, x + 7, y + 6);
        g.drawLine(x, y + 7, x + 7, y);
        g.drawLine(x + 1, y + 7, x + 7, y + 1);
      }
    }
  }
}
