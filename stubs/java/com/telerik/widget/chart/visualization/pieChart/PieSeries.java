// Stand-in for Telerik Chart's PieSeries: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.pieChart;

import android.view.View;

import com.telerik.widget.chart.engine.databinding.DataPointBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The slices of a pie: one per data item, sized by the value binding (a Number item is its own
 * value). Slice i takes slice style i, or else the chart's palette entry ("Pie", i).
 */
public class PieSeries {

    private volatile List<Object> mData = Collections.emptyList();
    private DataPointBinding mValueBinding;
    private boolean mShowLabels;
    private PieSeriesLabelRenderer mLabelRenderer;
    private double mLabelOffset;
    private List<SliceStyle> mSliceStyles = Collections.emptyList();
    View mChart;

    DataPointBinding getValueBinding() {
        return mValueBinding;
    }

    public void setValueBinding(DataPointBinding valueBinding) {
        mValueBinding = valueBinding;
    }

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

    boolean getShowLabels() {
        return mShowLabels;
    }

    public void setShowLabels(boolean showLabels) {
        mShowLabels = showLabels;
    }

    PieSeriesLabelRenderer getLabelRenderer() {
        if (mLabelRenderer == null) {
            mLabelRenderer = new PieSeriesLabelRenderer(this);
        }
        return mLabelRenderer;
    }

    public void setLabelRenderer(PieSeriesLabelRenderer labelRenderer) {
        mLabelRenderer = labelRenderer;
    }

    double getLabelOffset() {
        return mLabelOffset;
    }

    /**
     * Distance in dp between the rim and the labels, which sit outside the pie.
     */
    public void setLabelOffset(double labelOffset) {
        mLabelOffset = labelOffset;
    }

    /**
     * Kept for the callers: this stand-in draws no legend.
     */
    public void setIsVisibleInLegend(boolean visible) {
    }

    List<SliceStyle> getSliceStyles() {
        return mSliceStyles;
    }

    public void setSliceStyles(List<SliceStyle> sliceStyles) {
        mSliceStyles = new ArrayList<SliceStyle>(sliceStyles);
    }
}
