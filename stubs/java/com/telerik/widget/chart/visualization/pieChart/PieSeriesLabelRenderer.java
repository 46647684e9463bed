// Stand-in for Telerik Chart's PieSeriesLabelRenderer: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.pieChart;

import com.telerik.widget.chart.engine.dataPoints.DataPoint;
import com.telerik.widget.chart.engine.dataPoints.PieDataPoint;

/**
 * Gives the text of each slice's label; subclasses override getLabelText. The default is the
 * slice's share in whole percent, such as "75%".
 */
public class PieSeriesLabelRenderer {

    public PieSeriesLabelRenderer(PieSeries owner) {
    }

    /**
     * Called with a PieDataPoint for every slice with a share above 0.
     */
    protected String getLabelText(DataPoint dataPoint) {
        return String.format("%.0f%%", ((PieDataPoint) dataPoint).percent());
    }
}
