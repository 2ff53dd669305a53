/*
 * Answers PieDocumentHelper queries by delegating to GraphUtil on a fixed document. Nothing is
 * cached, so each call reflects the document's current contents.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.utils.GraphUtil;

import org.w3c.dom.Document;

public class PieDocumentHelperImpl implements PieDocumentHelper {
    private Document source;
    public PieDocumentHelperImpl(Document source) {
        this.source = source;
    }
    public String getGraphName() {
        return GraphUtil.getGraphName(source);
    }
    public int numEntries() {
        return GraphUtil.getEntryNodes(source).size();
    }
}
