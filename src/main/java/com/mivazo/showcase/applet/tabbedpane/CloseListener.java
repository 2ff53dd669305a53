package com.mivazo.showcase.applet.tabbedpane;

import java.awt.event.MouseEvent;

/**
 * Told when the close icon of a tab of a CloseAndMaxTabbedPane is clicked.
 * The event's source is the tabbed pane and its point is in the tabbed
 * pane's coordinates, so indexAtLocation gives the tab.
 */
public interface CloseListener
{
  public void closeOperation(MouseEvent e);
}
