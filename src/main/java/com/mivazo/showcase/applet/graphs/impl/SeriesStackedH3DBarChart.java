/*
 * Builds its panel in one delegated call to
 * SeriesShowcaseJPanelUtil.createShowcaseJPanelFor3DStackedBar. It passes the listeners, helper,
 * document factory, itself, the flag false and "SeriesDefaultGraphs.xml".
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.SeriesShowcaseJPanelUtil;

public class SeriesStackedH3DBarChart implements ShowcaseJPanelFactory
{
    public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory)
    {

        // SeriesStackedV3DBarChart makes the same call with true, so that flag is the only
        // difference between the two classes.
        return SeriesShowcaseJPanelUtil.createShowcaseJPanelFor3DStackedBar(graphChangeListener, newGraphListener, globalHelper, documentFactory, this, false, "SeriesDefaultGraphs.xml");
    }

}
