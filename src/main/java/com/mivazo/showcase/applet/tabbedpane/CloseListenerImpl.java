/*
 * Finds the tab under the click of a close icon and removes it.
 */
package com.mivazo.showcase.applet.tabbedpane;

import java.awt.event.MouseEvent;

/**
 * Removes the tab whose close icon was clicked.
 */
public class CloseListenerImpl implements CloseListener
{
  private CloseAndMaxTabbedPane tabbedPane;

  public CloseListenerImpl(CloseAndMaxTabbedPane tabbedPane)
  {
    this.tabbedPane = tabbedPane;
  }

  public void closeOperation(MouseEvent e)
  {
    // The event's point is in the tabbed pane's coordinates, so it maps straight to a tab index.
    int index = tabbedPane.indexAtLocation(e.getX(), e.getY());
    // -1 means no tab under the point, so nothing is removed.
    if (index != -1)
    {
      tabbedPane.removeTabAt(index);
    }
  }
}
