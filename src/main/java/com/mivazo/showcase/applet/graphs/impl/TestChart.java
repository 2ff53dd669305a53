/*
 * A ShowcaseJPanelFactory whose creation method builds nothing and returns null.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;

public class TestChart implements ShowcaseJPanelFactory {
	public TestChart() {
	}

	/**
	 * Always returns null whatever the arguments, so callers get no panel from this factory.
	 */
	public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory) {
		ShowcaseJPanel panel = null;

		return panel;

	}
}
