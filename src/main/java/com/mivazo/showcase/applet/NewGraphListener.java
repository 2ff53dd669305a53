/*
 * Callback that receives a panel factory and a document factory together to add a graph.
 */
package com.mivazo.showcase.applet;

import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;

public interface NewGraphListener {

	public void addGraph(ShowcaseJPanelFactory sjpf, DocumentFactory df);
}
