package com.mivazo.showcase.applet.showcasejpanel;

import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.DocumentFactoryShowcaseJPanelFactory;

import org.w3c.dom.Document;

/**
 * This is the interface for error panels
 */
public interface ErrorShowcaseJPanelInterface {

    /**
     * Sets the nested component
     */
    public void setNestedComponent(ShowcaseJPanel nestedComponent);

    /**
     * Flag for whether the panel is currently in an error state
     */
    public boolean isInErrorState();

    /**
     * Sets the error from the error document
     */
    public void setErrorDocument(Document errorDoc);

    /**
     * Sets the error text
     */
    public void setErrorText(String text);

    /**
     * Sets the error document and the factory to change to on recovery
     */
    public void setGraphChangeRecovery(Document errorDoc, DocumentFactoryShowcaseJPanelFactory recoverTo);

    /**
     * Recovers from the error state, changing to the recovery factory if one was set
     */
    public void recover(DocumentFactory df);

}
