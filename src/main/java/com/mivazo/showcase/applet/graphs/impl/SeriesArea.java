/*
 * Builds a category area chart panel. It configures an AreaRenderer with standard tooltips and one
 * gradient paint per index, then hands the renderer to
 * SeriesShowcaseJPanelUtil.createShowcaseJPanelWithRegularAxes. Any exception during setup is
 * reported through ExceptionUtil and the caller receives null.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.ColorFactory;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.SeriesShowcaseJPanelUtil;

import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.renderer.category.AreaRenderer;

public class SeriesArea implements ShowcaseJPanelFactory
{

    public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory)
    {
        // Stays null unless every step in the try block succeeds, so callers must handle a null
        // panel.
        ShowcaseJPanel returnMe = null;
        
        try
        {
            //Create the area
            AreaRenderer renderer = new AreaRenderer();
            renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
           
           //Set the colors properly
           ColorFactory colorFactory = new ColorFactory();
           // The loop bound comes from GraphUtil.numPointsInSeries for index 0 of the current
           // document. If it returns 0, no series paint is set and the renderer keeps its own
           // defaults.
           int numSeries = GraphUtil.numPointsInSeries(0, documentFactory.getDocument());

           for (int ii = 0; ii < numSeries; ii++)
           {
                   // The factory is called once per index, so indices 0, 1 and 2 each receive
                   // their own paint object rather than sharing one.
                   renderer.setSeriesPaint(ii, colorFactory.gradientPaintFactory());
           }
           
            
            returnMe = SeriesShowcaseJPanelUtil.createShowcaseJPanelWithRegularAxes(
                graphChangeListener, newGraphListener, globalHelper,  documentFactory, renderer, this, true, "SeriesDefaultGraphs.xml");
            
            
            
        }catch (Exception e)
        {
            // Errors from reading the document or building the panel end up here, leaving returnMe
            // null.
            ExceptionUtil.exceptionOccured(e);
        }
        
        return returnMe;
    }

}
