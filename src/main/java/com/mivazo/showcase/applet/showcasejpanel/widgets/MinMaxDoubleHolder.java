/*
 * Holds a numeric axis range. It can read the range from the min and max children of a named axis
 * element in an XML document, give the bounds as text, and apply them to a JFreeChart ValueAxis.
 * The static factory yields null on any read or parse failure.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.utils.DomUtil;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MinMaxDoubleHolder implements MinMaxHolder {
    private double min;
    private double max;
    public MinMaxDoubleHolder(double min, double max) {
        this.min = min;
        this.max = max;
    }
    public String getMin() {
        // Double.toString always keeps a fraction, so a bound of 10 is given as "10.0".
        return Double.toString(min);
    }
    public String getMax() {
        return Double.toString(max);
    }
    public void applyTo(ValueAxis rangeAxis) {
        Range r = new Range(min, max);
        rangeAxis.setRange(r);
    }
    private static double doubleFromNameAndAxisNode(String name, Node axisNode) {
        Node nestedNode = null;
        try {
            nestedNode = DomUtil.getDescendantNodeForName(name,
                axisNode);
        }
        catch(Exception e) {}
        String stringValue = DomUtil.getText(nestedNode);
        // Text that is not a number, such as "abc", raises NumberFormatException; the factory
        // below catches it.
        return Double.parseDouble(stringValue);
    }
    
    public static MinMaxDoubleHolder
        getMinMaxFromSourceAndUniqueAxisNodeName(Document source,
            String axisNodeName) {
        // Stays null, with nothing logged, when the axis node is missing or either bound cannot be
        // parsed.
        MinMaxDoubleHolder mmdh = null;
        try {
            Node axisNode = DomUtil.getDescendantNodeForName(axisNodeName, source);
            double min = doubleFromNameAndAxisNode("min", axisNode);
            double max = doubleFromNameAndAxisNode("max", axisNode);
            mmdh = new MinMaxDoubleHolder(min, max);
        }
        catch(Exception e) {
            
        }
        return mmdh;
    }
}
