package com.mivazo.showcase.applet.utils.wigets;

import java.util.EventListener;

/**
 * Someone might want to know when the event occurs without worrying
 * about loading all of the details of the event no matter how trivial, they
 * only want to know it occured.
 */
public interface SimpleEventListener extends EventListener
{
	/**
	 * Tell the caller that the event occured.
	 */
	public void eventOccured();
}
