// Stand-in for Telerik Chart's PieDataPoint: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.dataPoints;

import com.telerik.android.common.math.RadRect;

/**
 * A slice of a pie: its share of the total on a 0-100 scale.
 */
public class PieDataPoint extends DataPoint {

    private final double mPercent;

    public PieDataPoint(int collectionIndex, RadRect layoutSlot, double percent) {
        super(collectionIndex, layoutSlot);
        mPercent = percent;
    }

    public double percent() {
        return mPercent;
    }
}
