package org.jfree.chart.axis;

import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.time.DateRange;
import org.jfree.data.xy.XYDataset;

/**
 * The Showcase's own date axis (it is not part of JFreeChart): the domain axis
 * (index 1) the time series, stacked area, MXLine and HiLo datasets are mapped
 * to. Its auto range covers the domain of the dataset it is given, read again
 * each time the plot configures its axes, so it follows the dataset while the
 * scroll bar changes its series in place.
 */
public class ShowcaseDateAxis extends DateAxis {

    private static final long serialVersionUID = 1L;

    private XYDataset dataset;

    public ShowcaseDateAxis(String label, XYDataset dataset) {
        super(label);
        this.dataset = dataset;
    }

    /**
     * Ranges over the dataset's domain as its renderer in the plot finds it
     * (bars include their time periods; intervals included when no renderer
     * is set yet), with the axis margins; as {@link DateAxis} does when the
     * dataset is null or empty.
     */
    protected void autoAdjustRange() {
        Range bounds = null;
        if (dataset != null) {
            XYItemRenderer renderer = null;
            if (getPlot() instanceof XYPlot) {
                renderer = ((XYPlot) getPlot()).getRendererForDataset(dataset);
            }
            if (renderer != null) {
                bounds = renderer.findDomainBounds(dataset);
            } else {
                bounds = DatasetUtilities.findDomainBounds(dataset);
            }
        }
        if (bounds == null) {
            super.autoAdjustRange();
            return;
        }
        double lower = bounds.getLowerBound();
        double upper = bounds.getUpperBound();
        double length = upper - lower;
        double minimumLength = getAutoRangeMinimumSize();
        if (length < minimumLength) {
            double adjust = (minimumLength - length) / 2;
            upper = upper + adjust;
            lower = lower - adjust;
            length = minimumLength;
        }
        setRange(new DateRange(lower - length * getLowerMargin(), upper + length * getUpperMargin()), false, false);
    }
}
