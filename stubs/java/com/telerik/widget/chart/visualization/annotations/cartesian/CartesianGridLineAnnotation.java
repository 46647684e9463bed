// Stand-in for Telerik Chart's CartesianGridLineAnnotation: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.annotations.cartesian;

import com.telerik.widget.chart.visualization.cartesianChart.axes.CartesianAxis;

/**
 * A line across the chart at a value of an axis: a horizontal line for a value of the vertical
 * axis, a vertical line for one of the horizontal axis. Drawn over the series.
 */
public class CartesianGridLineAnnotation {

    private final CartesianAxis mAxis;
    private final Object mValue;
    private int mStrokeColor = 0xFF000000;
    private float mStrokeWidth = 1;

    public CartesianGridLineAnnotation(CartesianAxis axis, Object value) {
        mAxis = axis;
        mValue = value;
    }

    public CartesianAxis getAxis() {
        return mAxis;
    }

    public Object getValue() {
        return mValue;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    /**
     * Kept for the callers: annotations are always drawn over the series.
     */
    public void setZIndex(int zIndex) {
    }
}
