/*
 * Combines several ignore sources into one flag that is true if any source ignores updates.
 * Sources in the first set push their changes through a listener that recomputes the combined
 * flag. Sources in the second set are only polled on each isIgnoreUpdate call. A change in one of
 * them therefore reaches this object's listeners only when someone next asks.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.util.Set;

public class IgnoreUpdateStrategy implements IgnoreUpdate
{
	private IgnoreUpdateImpl ignoreUpdateImpl;
	private Set<IgnoreUpdate> ignoreUpdateListenerSet;
	private Set<IgnoreUpdate> ignoreUpdateNoListenerSet;

	public IgnoreUpdateStrategy(Set<IgnoreUpdate> listenerSet, Set<IgnoreUpdate> noListenerSet)
	{
		ignoreUpdateListenerSet = listenerSet;
		ignoreUpdateNoListenerSet = noListenerSet;
		ignoreUpdateImpl = new IgnoreUpdateImpl();

		SimpleEventListener ignoreUpdateListener = new SimpleEventListener()
		{
			public void eventOccured()
			{
				ignoreUpdateImpl.setIgnoreUpdate(checkIgnoreUpdates());
			}
		};

		for (IgnoreUpdate ignoreUpdate : ignoreUpdateListenerSet)
			ignoreUpdate.addStatusChangedListener(ignoreUpdateListener);
	}

	/**
	 * Checks the pushing set first and skips the polled set once any source already ignores.
	 */
	private boolean checkIgnoreUpdates()
	{
		//Determine new ignore state.
		boolean ignore = false;
		for (IgnoreUpdate ignoreUpdate : ignoreUpdateListenerSet) {
			if (ignoreUpdate.isIgnoreUpdate()) {
				ignore = true;
				break;
			}
		}
		if (!ignore) {
			for (IgnoreUpdate ignoreUpdate : ignoreUpdateNoListenerSet) {
				if (ignoreUpdate.isIgnoreUpdate()) {
					ignore = true;
					break;
				}
			}
		}
		return ignore;
	}

	public boolean isIgnoreUpdate()
	{
		// Recomputing here picks up changes in the polled set and fires listeners if the combined
		// flag moved.
		ignoreUpdateImpl.setIgnoreUpdate(checkIgnoreUpdates());
		return ignoreUpdateImpl.isIgnoreUpdate();
	}

	public void addStatusChangedListener(SimpleEventListener statusChangeListener)
	{
		ignoreUpdateImpl.addStatusChangedListener(statusChangeListener);
	}
}
