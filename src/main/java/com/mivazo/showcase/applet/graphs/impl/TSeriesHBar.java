/*
 * Builds a time-series bar chart panel. The bar renderer comes from
 * TimeSeriesShowcaseJPanelUtil.createBarRenderer and is passed, with the flag false, to
 * createShowcaseJPanelForTimeSeriesCollection. Any exception is reported through ExceptionUtil and
 * the method returns null.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.TimeSeriesShowcaseJPanelUtil;

import org.jfree.chart.renderer.xy.XYShowcaseBarRenderer;

public class TSeriesHBar implements ShowcaseJPanelFactory{

    public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory)
    {

        ShowcaseJPanel returnMe = null;
       
        try
        {
            // Unlike TSeriesArea, this method does no colour or tooltip setup; the renderer
            // arrives preconfigured from the utility.
            XYShowcaseBarRenderer renderer = TimeSeriesShowcaseJPanelUtil.createBarRenderer(documentFactory);
            returnMe = TimeSeriesShowcaseJPanelUtil.createShowcaseJPanelForTimeSeriesCollection(
                    graphChangeListener, newGraphListener, globalHelper, documentFactory,
                    renderer, this, false);
        } catch (Exception e)
        {
            // Failures from either utility call end up here, and returnMe stays null.
            ExceptionUtil.exceptionOccured(e);
        }


        return returnMe;
    }

   
}
