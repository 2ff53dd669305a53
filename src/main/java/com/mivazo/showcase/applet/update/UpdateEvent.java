/*
 * Carries an update document together with the observer that delivered it and a document factory.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.documentfactory.DocumentFactory;

import org.w3c.dom.Document;

public interface UpdateEvent
{
	public Document getUpdate();
	public UpdateObserver getUpdateObserver();
	public DocumentFactory getDocumentFactory();
}
