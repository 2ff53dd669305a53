/*
 * Answers SeriesDocumentHelper queries by reading a fixed XML document through GraphUtil,
 * ShowcaseUtil and DomUtil on every call. The axis-name lookups log failures and return an empty
 * string. The y-axis range is delegated to MinMaxDoubleHolder.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SeriesDocumentHelperImpl implements SeriesDocumentHelper {
    private Document source;
    public SeriesDocumentHelperImpl(Document source) {
        this.source = source;
    }
    public int getViewInt() {
        return ShowcaseUtil
            .getViewForXAxisWithNumPointsFallback(source);
    }
    public int getNumPoints() {
        // Counts only the first series, at index 0.
        return GraphUtil.numPointsInSeries(0, source);
    }
    public String getGraphName() {
        return GraphUtil.getGraphName(source);
    }
    public String getXAxisName() {
        // Stays empty when the xAxis node or its name child cannot be read; the exception is
        // logged, not thrown.
        String axisName = "";
        try {
            Node xAxisNode = DomUtil.getDescendantNodeForName("xAxis", source);
            axisName = DomUtil.getChildNodeText("name", xAxisNode);
        }
        catch(Exception e) {
            ExceptionUtil.logException(e);
        }
        return axisName;
    }
    public String getYAxisName() {
        // Stays empty when the yAxis node or its name child cannot be read.
        String axisName = "";
        try {
            Node yAxisNode = DomUtil.getDescendantNodeForName("yAxis", source);
            axisName = DomUtil.getChildNodeText("name", yAxisNode);
        }
        catch(Exception e) {
            ExceptionUtil.logException(e);
        }
        return axisName;
    }
    
    /**
     * May return null, because the holder's factory swallows lookup and parse failures.
     */
    public MinMaxDoubleHolder getYAxisMinMax() {
        return
            MinMaxDoubleHolder
                .getMinMaxFromSourceAndUniqueAxisNodeName(source, "yAxis");
    }
}
