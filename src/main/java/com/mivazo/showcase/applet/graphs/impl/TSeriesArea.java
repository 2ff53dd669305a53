/*
 * Builds a time-series area chart panel. It reads the document, configures an XYAreaRenderer with
 * time and number tooltips and one gradient paint per index, then passes the renderer to
 * TimeSeriesShowcaseJPanelUtil.createShowcaseJPanelForTimeSeriesCollection. Only the document read
 * is guarded; exceptions from the renderer setup or the panel builder propagate to the caller.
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
import com.mivazo.showcase.applet.utils.TimeSeriesShowcaseJPanelUtil;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.w3c.dom.Document;

public class TSeriesArea implements ShowcaseJPanelFactory
{

    public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener,
            GlobalHelper globalHelper, DocumentFactory documentFactory)
    {
        Document source = null;
        try
        {
            source = documentFactory.getDocument();
        }catch (Exception e)
        {
            // logged; source stays null
            ExceptionUtil.logException(e);
        }

       XYAreaRenderer renderer = new XYAreaRenderer();
       // In the tooltip pattern, {0} is the series name, {1} is the x value formatted as a time of
       // day, and {2} is the y value formatted as a number.
       renderer.setToolTipGenerator(new StandardXYToolTipGenerator("{0}: ({1}, {2})", DateFormat.getTimeInstance(), NumberFormat.getInstance()));
       
       //Set the colors properly
       ColorFactory colorFactory = new ColorFactory();
       // Receives source even when the read above failed and left it null.
       int numSeries = GraphUtil.numPointsInSeries(0, source);

       for (int ii = 0; ii < numSeries; ii++)
       {
               // The false argument suppresses a renderer change event for each paint, since the
               // renderer is not attached to a chart yet.
               renderer.setSeriesPaint(ii, colorFactory.gradientPaintFactory(), false);
       }
       
       
       // This method passes true here; TSeriesHBar passes false to the same builder.
       return TimeSeriesShowcaseJPanelUtil.createShowcaseJPanelForTimeSeriesCollection(
               graphChangeListener, newGraphListener, globalHelper, 
               documentFactory, renderer, this, true);
    }

}
