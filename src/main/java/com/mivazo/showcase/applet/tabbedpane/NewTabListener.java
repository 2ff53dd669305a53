package com.mivazo.showcase.applet.tabbedpane;

/**
 * Told after CloseAndMaxTabbedPane.createNewEmptyTabAndSelect has added
 * and selected a new tab.
 */
public interface NewTabListener
{
  public void newTabCreated();
}
