// Stand-in for Telerik Chart's CartesianSeries: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart.series;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A series of a cartesian chart: the data items it shows.
 */
public abstract class CartesianSeries {

    private volatile List<Object> mData = Collections.emptyList();
    private View mChart;

    /**
     * Copies the items at once, so the caller may change or clear its collection afterwards.
     */
    public void setData(Iterable<?> data) {
        List<Object> items = new ArrayList<Object>();
        if (data != null) {
            for (Object item : data) {
                items.add(item);
            }
        }
        mData = Collections.unmodifiableList(items);
        if (mChart != null) {
            mChart.postInvalidate();
        }
    }

    /**
     * The items copied by the last setData, in their order.
     */
    public List<Object> getData() {
        return mData;
    }

    /**
     * Chart working: the chart this series was added to, redrawn when the data changes.
     */
    public void setChart(View chart) {
        mChart = chart;
    }
}
