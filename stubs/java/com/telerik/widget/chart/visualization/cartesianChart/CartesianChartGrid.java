// Stand-in for Telerik Chart's CartesianChartGrid: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart;

import android.graphics.Paint;

import com.telerik.android.common.ObservableCollection;

/**
 * The grid of a cartesian chart, drawn under the series. Visibility flags: 1 lines across the
 * horizontal axis' ticks (X), 2 lines across the vertical axis' ticks (Y), 3 both. Stripes
 * alternate the Y stripe brushes between the vertical axis' ticks.
 */
public class CartesianChartGrid {

    private int mMajorLinesVisibility = 3;
    private int mStripLinesVisibility;
    private float mLineThickness = 1;
    private int mLineColor = 0x1F000000;
    private final ObservableCollection<Paint> mYStripeBrushes = new ObservableCollection<Paint>();

    public CartesianChartGrid() {
        Paint light = new Paint();
        light.setColor(0x0F000000);
        Paint clear = new Paint();
        clear.setColor(0x00000000);
        mYStripeBrushes.add(light);
        mYStripeBrushes.add(clear);
    }

    /**
     * Kept for the callers: every major line is drawn.
     */
    public void setMajorYLinesRenderMode(int renderMode) {
    }

    int getMajorLinesVisibility() {
        return mMajorLinesVisibility;
    }

    public void setMajorLinesVisibility(int visibility) {
        mMajorLinesVisibility = visibility;
    }

    int getStripLinesVisibility() {
        return mStripLinesVisibility;
    }

    public void setStripLinesVisibility(int visibility) {
        mStripLinesVisibility = visibility;
    }

    float getLineThickness() {
        return mLineThickness;
    }

    public void setLineThickness(float thickness) {
        mLineThickness = thickness;
    }

    int getLineColor() {
        return mLineColor;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public ObservableCollection<Paint> getYStripeBrushes() {
        return mYStripeBrushes;
    }

    /**
     * Kept for the callers: the grid is always drawn under the series.
     */
    public void setZIndex(int zIndex) {
    }
}
