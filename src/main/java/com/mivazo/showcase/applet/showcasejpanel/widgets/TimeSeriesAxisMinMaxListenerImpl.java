/*
 * Applies new bounds for a named axis to both the XML document and the chart. Under a lock on the
 * document, set rewrites or creates the axis element's min and max children. It then updates the
 * chart: for xAxis, the domain axis of the XYPlot gets a date range; for yAxis, the range axis
 * gets a numeric range. Other axis names change only the document.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.utils.DateUtil;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.time.DateRange;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TimeSeriesAxisMinMaxListenerImpl implements AxisMinMaxListener {
    private Document source;
    private ValueAxis rangeAxis;
    public TimeSeriesAxisMinMaxListenerImpl(Document source, ValueAxis rangeAxis) {
        this.source = source;
        this.rangeAxis = rangeAxis;
    }

    public void set(String axisXMLName, MinMaxHolder mmh) {
        String min = mmh.getMin();
        String max = mmh.getMax();
        // The unconverted x-axis text is kept, because the chart range is parsed from it in the
        // "yy/MM/dd HH:mm" pattern, the same one MinMaxDateHolder produces.
        String originalMin = min;
        String originalMax = max;
        // The document lock covers only the DOM reads and writes; the chart is updated after it is
        // released.
        synchronized(source) {
            Node axisNode = null;
            try {
                axisNode = DomUtil.getDescendantNodeForName(axisXMLName, source);
            }
            catch(Exception e) {
                // Lookup failures are logged, and the method carries on with a null node.
                ExceptionUtil.logException(e);
            }
            Node minNode = null;
            try {
                minNode = DomUtil.getDescendantNodeForName("min", axisNode);
            }
            catch(Exception e) {
                ExceptionUtil.logException(e);
            }
            String format = null;
            try {
                format = DomUtil.getText(DomUtil.getDescendantNodeForName("format", axisNode));
            }
            catch(Exception e) {
                ExceptionUtil.logException(e);
            }
            // Only x-axis values whose format is not dayTime are converted by DateUtil before
            // storage; y-axis text is stored as given.
            if(axisXMLName.equalsIgnoreCase("xAxis")) {
                if(!"dayTime".equalsIgnoreCase(format)) {
                    min = DateUtil.convertToDirtyTimeStringIfNeccessary(min);
                    max = DateUtil.convertToDirtyTimeStringIfNeccessary(max);
                }
            }
            // Creates a min element with the value as its text when none exists; otherwise its
            // text content is replaced.
            if(minNode == null) {
                minNode = source.createElement("min");
                Text minTextNode = source.createTextNode(min);
                axisNode.appendChild(minNode);
                minNode.appendChild(minTextNode);
            }
            else {
                minNode.setTextContent(min);
            }
            // Unlike the lookups above, this one is not wrapped, so a failure here leaves set by
            // exception.
            Node maxNode = DomUtil.getDescendantNodeForName("max", axisNode);
            if(maxNode == null) {
                maxNode = source.createElement("max");
                Text maxTextNode = source.createTextNode(max);
                axisNode.appendChild(maxNode);
                maxNode.appendChild(maxTextNode);
            }
            else {
                maxNode.setTextContent(max);
            }
        }
        if(axisXMLName.equalsIgnoreCase("xAxis")) {
            try {
                DateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm");
                long minLong = df.parse(originalMin).getTime();
                // The domain axis is reached through the range axis's plot, which must be an
                // XYPlot.
                long maxLong = df.parse(originalMax).getTime();
                ((XYPlot) rangeAxis.getPlot()).getDomainAxis().setRange(new DateRange(minLong, maxLong));
            }
            catch(Exception e) {
                // A bad date text or another plot type is wrapped with context and logged, not
                // thrown.
                Exception ne = new Exception("cannot set range", e);
                ExceptionUtil.logException(ne);
            }
        }
        else if(axisXMLName.equalsIgnoreCase("yAxis")) {
            // Non-numeric text raises NumberFormatException out of set, after the document has
            // already been updated.
            Range range = new Range(Double.parseDouble(min), Double.parseDouble(max));
            rangeAxis.setRange(range);
        }
    }
}
