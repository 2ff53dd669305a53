/*
 * Parses the named resource afresh on every getDocument call. serialize embeds the parsed document
 * inline inside a CDATA section under sourceType "inline".
 */
package com.mivazo.showcase.applet.documentfactory;

import com.mivazo.showcase.applet.utils.DomUtil;

import org.w3c.dom.Document;

public class LazyResourceDocumentFactory implements DocumentFactory {

    private String resourcePath;

    public LazyResourceDocumentFactory(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public Document getDocument() throws Exception {
        return DomUtil.getDocumentFromResource(resourcePath);
    }

    public String serialize() {
        StringBuffer sb = new StringBuffer();
        sb.append("<source>");
        sb.append("<sourceType>");
        sb.append("inline");
        sb.append("</sourceType>");
        sb.append("<sourceContent>");
        sb.append("<![CDATA[");
        // If loading or converting the resource throws, the CDATA section is left empty instead of
        // the call failing.
        try {
            sb.append(DomUtil.toString(getDocument()));
        } catch (Exception e) {
        }
        sb.append("]]>");
        sb.append("</sourceContent>");
        sb.append("</source>");
        return sb.toString();
    }

}
