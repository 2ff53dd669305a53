/*
 * Adapts a ShowcaseJPanelFactory to the single-argument DocumentFactoryShowcaseJPanelFactory. It
 * fixes the graph change listener, the new graph listener and the GlobalHelper at construction
 * time. Each createShowcaseJPanel call then passes those three, together with the given
 * DocumentFactory, to the wrapped factory.
 */
package com.mivazo.showcase.applet.showcasejpanelfactory;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;

public class DocumentFactoryShowcaseJPanelFactoryImpl
    implements DocumentFactoryShowcaseJPanelFactory
{
    private ShowcaseJPanelFactory showcaseJPanelFactory = null;
    private GraphChangeListener graphChangeListener = null;
    private NewGraphListener newGraphListener = null;
    private GlobalHelper globalHelper = null;

    public DocumentFactoryShowcaseJPanelFactoryImpl(
        ShowcaseJPanelFactory showcaseJPanelFactory,
        GraphChangeListener graphChangeListener,
        NewGraphListener newGraphListener,
        GlobalHelper globalHelper)
    {
        this.showcaseJPanelFactory = showcaseJPanelFactory;
        this.graphChangeListener = graphChangeListener;
        this.newGraphListener = newGraphListener;
        this.globalHelper = globalHelper;
    }

    /**
     * Returns whatever the wrapped factory returns, null included. The same three collaborators
     * are reused for every document factory.
     */
    public ShowcaseJPanel createShowcaseJPanel(DocumentFactory documentFactory)
    {
        return
            showcaseJPanelFactory
                .createShowcaseJPanel(
                    graphChangeListener,
                    newGraphListener,
                    globalHelper,
                    documentFactory);
    }
}
