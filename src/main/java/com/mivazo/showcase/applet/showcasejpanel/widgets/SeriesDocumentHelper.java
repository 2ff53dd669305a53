/*
 * Read-only queries on a series chart document: names, view width, point count and y-axis range.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

public interface SeriesDocumentHelper {
    String getGraphName();
    String getXAxisName();
    String getYAxisName();
    int getViewInt();
    int getNumPoints();
    MinMaxDoubleHolder getYAxisMinMax();
}
