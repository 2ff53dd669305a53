/*
 * Derives the ignore flag from whether a component is showing. Each hierarchy change is handled on
 * a new minimum-priority thread. That thread updates the flag when the showing state changes,
 * except that the first change to showing only clears the first-time marker. Until that first
 * showing, isIgnoreUpdate always reports true.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

public class ShowingIgnoreUpdate implements IgnoreUpdate
{
	private Component c;
	/**
	 * Volatile because it is written on the worker threads and read by callers of isIgnoreUpdate.
	 */
	private volatile boolean isFirst;
	private IgnoreUpdateImpl ignoreUpdateImpl;

	public ShowingIgnoreUpdate(Component component)
	{
		this.c = component;
		isFirst = true;

		ignoreUpdateImpl = new IgnoreUpdateImpl();
		ignoreUpdateImpl.setIgnoreUpdate(c.isShowing());

		c.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(final HierarchyEvent he)
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						if ((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
							boolean isShowing = c.isShowing();
							if (isFirst && isShowing) {
								isFirst = false;
							} else {
								ignoreUpdateImpl.setIgnoreUpdate(!isShowing);
							}
						}
					}
				};
				ShowcaseUtil.startNewMinPriorityThread(r);
			}
		});
	}

	public boolean isIgnoreUpdate()
	{
		//Updates are ignored until the component has been shown for the first time.
		if (isFirst) {
			return true;
		}
		return ignoreUpdateImpl.isIgnoreUpdate();
	}

	public void addStatusChangedListener(SimpleEventListener statusChangeListener)
	{
		ignoreUpdateImpl.addStatusChangedListener(statusChangeListener);
	}
}
