/*
 * Derives a pie chart's scroll position and maximum from the number of entries in a document. It
 * then pushes those numbers to a scroll bar or a ScrollTo target.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollTo;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;

import org.w3c.dom.Document;

public class PieCategoryScrollableValueAndMaxHelperImpl implements ScrollableValueAndMaxHelper {
    private Document source;
    private int value;
    private int max;
    public PieCategoryScrollableValueAndMaxHelperImpl(Document source) {
        this.source = source;
        // The values are computed once here; updateValues must be called again after the document
        // changes.
        updateValues();
    }
    public void updateValues() {
        int viewInt = ShowcaseUtil.getViewForPieWithNumElementsFallback(source);
        // The position is the entry count minus the view width: with 12 entries and a view of 5,
        // value is 7 and max is 8.
        value = GraphUtil.getEntryNodes(source).size() - viewInt; 
        max = value + 1;
    }

    public void applyTo(ScrollBarWrapper scrollBarWrapper) {
        scrollBarWrapper.setMax(max);
        scrollBarWrapper.setValue(value);
    }

    public void applyTo(ScrollTo scrollTo) {
        scrollTo.scrollTo(value);
    }
}
