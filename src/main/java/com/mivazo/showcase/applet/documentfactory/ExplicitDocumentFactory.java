/*
 * Holds an already built document and its given serialized form; getDocument returns that same
 * instance, and serialize returns the string unchanged.
 */
package com.mivazo.showcase.applet.documentfactory;

import org.w3c.dom.Document;

public class ExplicitDocumentFactory implements DocumentFactory {
    private Document source;
    private String serialized;

    public ExplicitDocumentFactory(Document d, String serialized) {
        source = d;
        this.serialized = serialized;
    }

    public Document getDocument() throws Exception {
        return source;
    }

    public String serialize() {
        return serialized;
    }
}
