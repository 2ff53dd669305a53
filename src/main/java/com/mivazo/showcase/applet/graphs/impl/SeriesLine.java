/*
 * Builds a category line chart panel from the series document. Axis titles come from
 * SeriesDocumentHelperImpl, and the renderer draws lines without point shapes, uses standard
 * tooltips and gets one gradient paint per index. The axes and renderer are then passed to
 * SeriesShowcaseJPanelUtil.createShowcaseJPanelForCategoryDataset. Any failure is reported through
 * ExceptionUtil and null is returned.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelperImpl;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.ColorFactory;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.SeriesShowcaseJPanelUtil;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.w3c.dom.Document;

public class SeriesLine implements ShowcaseJPanelFactory
{

    public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory)
    {
        // Remains null when anything in the try block throws.
        ShowcaseJPanel returnMe = null;
        
        try
        {

            // This document supplies the axis names; the series count below is read from
            // documentFactory again rather than from this variable.
            Document source = documentFactory.getDocument();
            SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
            
            // The x-axis title is the helper's x-axis name, and a zero category margin leaves no
            // gaps between adjacent categories.
            CategoryAxis categoryAxis = new CategoryAxis(seriesDocumentHelper.getXAxisName());
            //Set this so that the line is drawn correctly on the axis
            categoryAxis.setCategoryMargin(0.0);
            
            
            //Create a numberaxis
            ValueAxis valueAxis = new NumberAxis(seriesDocumentHelper.getYAxisName());

            //Create the line renderer, lines drawn and shapes not drawn.
            LineAndShapeRenderer renderer = new LineAndShapeRenderer(true, false);
            // Without a tooltip generator the renderer produces no hover text for data items.
            renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
        
            ColorFactory colorFactory = new ColorFactory();
            // The count for index 0 is the loop bound. When it is 0, no paints are assigned and
            // the renderer keeps its default series colours.
            int numSeries = GraphUtil.numPointsInSeries(0, documentFactory.getDocument());

            for (int ii = 0; ii < numSeries; ii++)
            { 
                // The colour factory is called once per index, so each index gets its own paint
                // object.
                renderer.setSeriesPaint(ii, colorFactory.gradientPaintFactory());
            }
            

            // The caller's listeners, helper and document factory are passed through unchanged,
            // together with this factory, the flag true and "SeriesDefaultGraphs.xml".
            returnMe = SeriesShowcaseJPanelUtil.createShowcaseJPanelForCategoryDataset(
                    graphChangeListener, newGraphListener, globalHelper,  documentFactory, renderer, categoryAxis, valueAxis, this, true, "SeriesDefaultGraphs.xml");
            
        }catch (Exception e)
        {
            // Exceptions from parsing the document or building the panel are reported here, and
            // null is returned.
            ExceptionUtil.exceptionOccured(e);
        }
        
        return returnMe;
    }

}
