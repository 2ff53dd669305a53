/*
 * Reads the bounds of a JFreeChart ValueAxis and returns them as text rounded to two places by
 * GraphUtil. When the configured name is "xValue" (case-insensitive), both bounds are null.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.utils.GraphUtil;

import org.jfree.chart.axis.ValueAxis;

public class TimeSeriesAxisMinMaxProviderImpl implements AxisMinMaxProvider {
    private String axisValueXMLName;
    private ValueAxis rangeAxis;
    public TimeSeriesAxisMinMaxProviderImpl(String axisValueXMLName, ValueAxis rangeAxis) {
        this.rangeAxis = rangeAxis;
        this.axisValueXMLName = axisValueXMLName;
    }
    
    public String getMin() {
        String value = null;
        if(!axisValueXMLName.equalsIgnoreCase("xValue")) {
            // The primitive bound is boxed to a Double before formatting.
            Double d = rangeAxis.getRange().getLowerBound();
            value = GraphUtil.doubleToStringTwoPlaces(d);
        }
        return value;
    }
    
    public String getMax() {
        String value = null;
        // Same rule as getMin: no value for the x axis.
        if(!axisValueXMLName.equalsIgnoreCase("xValue")) {
            Double d = rangeAxis.getRange().getUpperBound();
            value = GraphUtil.doubleToStringTwoPlaces(d);
        }
        return value;
    }
}
