package org.jfree.chart.renderer.xy;

/**
 * The Showcase's own bar renderer (it is not part of JFreeChart) for the time
 * series bar charts, vertical and horizontal. It is an {@link XYBarRenderer}:
 * each bar spans its item's time period (a minute) as the time series
 * collection gives it in its start and end x values.
 */
public class XYShowcaseBarRenderer extends XYBarRenderer {

    private static final long serialVersionUID = 1L;

}
