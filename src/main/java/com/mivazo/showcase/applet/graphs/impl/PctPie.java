/*
 * Supplies a showcase panel built around a new JFreeChart PercentagePiePlot3D. The only step done
 * here is creating the plot; everything else is delegated to PieShowcaseJPanelUtil.createPie along
 * with the listeners, global helper, document factory and this factory.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.PieShowcaseJPanelUtil;

import org.jfree.chart.plot.PercentagePiePlot3D;

public class PctPie implements ShowcaseJPanelFactory
{

    public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory)
    {
        PercentagePiePlot3D plot = new PercentagePiePlot3D();
        // The factory passes itself along with the plot, so this class and Pie differ only in the
        // plot instance they hand to the shared builder.
        return PieShowcaseJPanelUtil.createPie(plot, graphChangeListener, newGraphListener, globalHelper, documentFactory, this);
    }
   
}
