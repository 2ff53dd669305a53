/*
 * JFreeChart panel whose tooltips are built by a ToolTipHelper. getToolTipText finds the chart
 * entity under the mouse and keeps it in a field. The tooltip created by createToolTip then passes
 * that same entity to the helper whenever it receives non-null text. The two methods therefore
 * share the entity field, and configuration relies on the lookup having run first.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.utils.wigets.ToolTipHelper;

import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JToolTip;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;

public class ShowcaseChartPanel extends ChartPanel {
    private static final long serialVersionUID = 1L;
    private ToolTipHelper tth;
    /**
     * Entity under the mouse at the latest tooltip lookup; null when nothing was hit.
     */
    private ChartEntity entity;
    public ShowcaseChartPanel(JFreeChart chart, ToolTipHelper tth) {
        // The maximum draw size is 800x600, buffering is off, the properties, save, print and zoom
        // popup items are off, and tooltips are on.
        super(chart, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_MINIMUM_DRAW_WIDTH, DEFAULT_MINIMUM_DRAW_HEIGHT, 800, 600, false, false, false, false, false, true);
        // Also turns off zooming by mouse drag.
        setMouseZoomable(false);
        this.tth = tth;
    }
    public String getToolTipText(MouseEvent e) {
        String result = null;
        ChartRenderingInfo info = getChartRenderingInfo();
        if (info != null) {
            EntityCollection entities = info.getEntityCollection();
            if (entities != null) {
                Insets insets = getInsets();
                // Maps the mouse position to chart space by removing the insets and dividing by
                // the scale: x 210, left inset 10 and scale 2.0 give 100.
                entity = entities.getEntity(
                        (int) ((e.getX() - insets.left) / getScaleX()),
                        (int) ((e.getY() - insets.top) / getScaleY()));
                if (entity != null) {
                    result = entity.getToolTipText();
                }
            }
        }
        return result;
    }
    public JToolTip createToolTip() {
        return new JToolTip() {
            private static final long serialVersionUID = 1L;
            public void setTipText(String text) {
                super.setTipText(text);
                // Only non-null text triggers configuration, using the entity stored by the latest
                // getToolTipText call.
                if(text != null) {
                    tth.configureToolTip(this, entity);
                }
            }
        };
    }
}
