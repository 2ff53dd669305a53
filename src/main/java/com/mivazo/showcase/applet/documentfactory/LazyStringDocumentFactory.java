/*
 * Parses the stored XML string afresh on every getDocument call. serialize wraps the raw string,
 * unparsed, in the same inline CDATA envelope that the resource factory produces.
 */
package com.mivazo.showcase.applet.documentfactory;

import com.mivazo.showcase.applet.utils.DomUtil;

import org.w3c.dom.Document;

public class LazyStringDocumentFactory implements DocumentFactory {

    private String xml;

    public LazyStringDocumentFactory(String xml) {
        this.xml = xml;
    }

    public Document getDocument() throws Exception {
        return DomUtil.getDocumentFromString(xml);
    }

    public String serialize() {
        StringBuffer sb = new StringBuffer();
        sb.append("<source>");
        sb.append("<sourceType>");
        sb.append("inline");
        sb.append("</sourceType>");
        sb.append("<sourceContent>");
        sb.append("<![CDATA[");
        sb.append(xml);
        sb.append("]]>");
        sb.append("</sourceContent>");
        sb.append("</source>");
        return sb.toString();
    }
}
