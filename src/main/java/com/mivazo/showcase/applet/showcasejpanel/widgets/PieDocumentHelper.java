/*
 * Read-only queries on a pie chart document: its name and entry count.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

public interface PieDocumentHelper {
    String getGraphName();
    int numEntries();
}
