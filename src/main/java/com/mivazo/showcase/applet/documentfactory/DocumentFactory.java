/*
 * Supplies a DOM document on request and a string form of its source.
 */
package com.mivazo.showcase.applet.documentfactory;

import com.mivazo.showcase.applet.ShowcaseSerializable;

import org.w3c.dom.Document;

public interface DocumentFactory extends ShowcaseSerializable {
    Document getDocument() throws Exception;
}
