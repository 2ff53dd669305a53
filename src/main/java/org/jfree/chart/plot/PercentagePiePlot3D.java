package org.jfree.chart.plot;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;

/**
 * The Showcase's own 3D pie (it is not part of JFreeChart): a {@link PiePlot3D}
 * whose section labels give each section's name and its percentage of the
 * whole, e.g. "Disk = 25%".
 */
public class PercentagePiePlot3D extends PiePlot3D {

    private static final long serialVersionUID = 1L;

    public PercentagePiePlot3D() {
        super();
        setLabelGenerator(new StandardPieSectionLabelGenerator("{0} = {2}"));
    }
}
