// Stand-in for Telerik Chart's SliceStyle: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.pieChart;

/**
 * How one pie slice is drawn: its fill, its outline and the arc along its rim.
 */
public class SliceStyle {

    private int mFillColor;
    private int mStrokeColor;
    private float mStrokeWidth;
    private int mArcColor;
    private float mArcWidth;

    int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    int getArcColor() {
        return mArcColor;
    }

    public void setArcColor(int color) {
        mArcColor = color;
    }

    float getArcWidth() {
        return mArcWidth;
    }

    public void setArcWidth(float width) {
        mArcWidth = width;
    }
}
