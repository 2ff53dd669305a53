/*
 * Builds an XML string that records which panel factory class to use together with the state of a
 * document factory. serialize wraps three parts inside a graph element: a class element naming the
 * factory, the document factory's own serialized text, and a memento of the document it currently
 * holds. The class name is fixed at construction, while the document parts are read fresh on each
 * call.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.ShowcaseSerializable;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

public class DefaultShowcaseJPanelSerializer implements
ShowcaseSerializable {
    private String showcaseJPanelFactoryClassNameString;
    private DocumentFactory documentFactory;
    
    public DefaultShowcaseJPanelSerializer(
        String showcaseJPanelFactoryClassNameString, DocumentFactory documentFactory) {
        this.showcaseJPanelFactoryClassNameString = showcaseJPanelFactoryClassNameString;
        this.documentFactory = documentFactory;
    }
    
    /**
     * Keeps only the runtime class name of the factory, so a subclass instance records the
     * subclass name.
     */
    public DefaultShowcaseJPanelSerializer(
        ShowcaseJPanelFactory showcaseJPanelFactory, DocumentFactory documentFactory) {
        this.showcaseJPanelFactoryClassNameString =
            showcaseJPanelFactory.getClass().getName();
        this.documentFactory = documentFactory;
    }

    public String serialize() {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("<graph>");
            sb.append("<class>");
            sb.append(showcaseJPanelFactoryClassNameString);
            sb.append("</class>");
            // The factory's serialized text comes before the memento of its document, and both sit
            // inside the graph element.
            sb.append(documentFactory.serialize());
            sb.append(GraphUtil.createMemento(documentFactory.getDocument()));
            sb.append("</graph>");
        }
        catch(Exception e) {
            // Any failure is logged rather than thrown, and the partial text built so far is
            // returned, which then lacks the closing graph tag.
            ExceptionUtil.logException(e);
        }
        return sb.toString();
    }

}
