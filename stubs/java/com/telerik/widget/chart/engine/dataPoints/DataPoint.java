// Stand-in for Telerik Chart's DataPoint: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.dataPoints;

import com.telerik.android.common.math.RadRect;

/**
 * One item of a series as laid out on the chart: its index in the series data and the pixels it
 * takes (a bar's rectangle, or the pie's bounds).
 */
public class DataPoint {

    private final int mCollectionIndex;
    private final RadRect mLayoutSlot;

    public DataPoint(int collectionIndex, RadRect layoutSlot) {
        mCollectionIndex = collectionIndex;
        mLayoutSlot = layoutSlot;
    }

    public RadRect getLayoutSlot() {
        return mLayoutSlot;
    }

    public int collectionIndex() {
        return mCollectionIndex;
    }
}
