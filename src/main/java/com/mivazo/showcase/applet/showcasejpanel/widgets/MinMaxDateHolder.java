/*
 * Holds a date range for a time axis. It can read the range from the min and max children of a
 * named axis element in an XML document, give the bounds as text, and apply them to a JFreeChart
 * DateAxis. Construction does no checks, so the bounds are only validated when applyTo builds a
 * Range.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.utils.DateUtil;
import com.mivazo.showcase.applet.utils.DomUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.axis.DateAxis;
import org.jfree.data.Range;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MinMaxDateHolder implements MinMaxHolder {
    private Date min;
    private Date max;
    private DateFormat df;
    public MinMaxDateHolder(Date min, Date max) {
        this.min = min;
        this.max = max;
        // Bounds are formatted with a two-digit year down to minutes, so seconds and milliseconds
        // are dropped from getMin and getMax.
        df = new SimpleDateFormat("yy/MM/dd HH:mm");
    }

    public String getMin() {
        return df.format(min);
    }

    public String getMax() {
        return df.format(max);
    }

    public void applyTo(DateAxis axis) {
        // Range takes the epoch-millisecond values as doubles; JFreeChart rejects a lower bound
        // above the upper one.
        Range r = new Range(min.getTime(), max.getTime());
        axis.setRange(r);
    }
    private static Date dateFromNameAndAxisNode(String name, Node node) throws Exception {
        Node nestedNode = DomUtil.getDescendantNodeForName(name, node);
        String stringValue = DomUtil.getText(nestedNode);
        // The text is normalized by DateUtil before parsing, and any lookup or parse failure
        // propagates to the caller.
        stringValue = DateUtil.convertTimeStringIfNeccessary(stringValue);
        return DateUtil.parseDateTime(stringValue);
    }
    public static MinMaxDateHolder getMinMaxFromSourceAndUniqueAxisNodeName(Document source,
        String axisNodeName) {
        // Stays null, with nothing logged, if the axis node, either child, or either date cannot
        // be read.
        MinMaxDateHolder mmdh = null;
        try {
            Node axisNode = DomUtil.getDescendantNodeForName(axisNodeName, source);
            Date min = dateFromNameAndAxisNode("min", axisNode);
            Date max = dateFromNameAndAxisNode("max", axisNode);
            mmdh = new MinMaxDateHolder(min, max);
        }
        catch(Exception e) {
            
        }
        return mmdh;
    }
}
