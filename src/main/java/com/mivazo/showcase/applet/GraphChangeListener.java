package com.mivazo.showcase.applet;

import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;

/**
 * Receives the replacement panel whenever the displayed graph should change.
 */
public interface GraphChangeListener {

	/**
	 * Changes the child of this internal frame to newChild.
	 * @param newChild
	 */
	public void changeTo(ShowcaseJPanel newChild);
}
