/*
 * Holds an ignore flag and notifies every registered listener only when a set actually changes its
 * value; setting the current value again notifies no one.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IgnoreUpdateImpl implements IgnoreUpdate
{
	private boolean isIgnoreUpdate = false;
	private Set<SimpleEventListener> userRequestedIgnoreUpdateListeners = Collections
	.synchronizedSet(new HashSet<SimpleEventListener>());

	public boolean isIgnoreUpdate()
	{
		return isIgnoreUpdate;
	}

	public void setIgnoreUpdate(boolean to)
	{
		if (isIgnoreUpdate != to) {
			isIgnoreUpdate = to;
			//Report the change.

			//Copy the Set of listeners into an array.
			Object[] userRequestIgnoreUpdateListenerArray = null;
			// Copying the listeners under the set's lock lets callbacks run without holding it; a
			// listener added during notification is not called until the next change.
			synchronized (userRequestedIgnoreUpdateListeners) {
				userRequestIgnoreUpdateListenerArray = userRequestedIgnoreUpdateListeners.toArray();
			}

			//Tell the listeners that the ignore state has changed.
			for (int ii = 0; ii < userRequestIgnoreUpdateListenerArray.length; ii++)
				((SimpleEventListener) userRequestIgnoreUpdateListenerArray[ii]).eventOccured();
		}

	}

	public void toggle()
	{
		setIgnoreUpdate(!isIgnoreUpdate);
	}

	/**
	 * Set semantics: adding the same listener twice still gives one callback per change.
	 */
	public void addStatusChangedListener(SimpleEventListener sel)
	{
		userRequestedIgnoreUpdateListeners.add(sel);

	}
}
