// Stand-in for Telerik Chart's BarSeries: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart.series.categorical;

import com.telerik.widget.chart.engine.databinding.DataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.pointrenderers.BarPointRenderer;
import com.telerik.widget.palettes.ChartPalette;
import com.telerik.widget.palettes.PaletteEntry;

/**
 * A series of bars: for each data item the category binding gives its place on the category axis
 * and the value binding its length on the value axis. Colours not set on the series come from
 * the chart's palette ("Bar", series index).
 */
public class BarSeries extends CartesianSeries {

    private DataPointBinding mCategoryBinding;
    private DataPointBinding mValueBinding;
    private boolean mShowLabels;
    private String mLabelFormat;
    private int mLabelFillColor;
    private boolean mHasLabelFillColor;
    private int mFillColor;
    private boolean mHasFillColor;
    private int mStrokeColor;
    private boolean mHasStrokeColor;
    private double mMaxBarWidth;
    private int mZIndex;
    private BarPointRenderer mDataPointRenderer;
    private PaletteEntry mPaletteEntry = new ChartPalette().getEntry("Bar");

    public DataPointBinding getCategoryBinding() {
        return mCategoryBinding;
    }

    public void setCategoryBinding(DataPointBinding categoryBinding) {
        mCategoryBinding = categoryBinding;
    }

    public DataPointBinding getValueBinding() {
        return mValueBinding;
    }

    public void setValueBinding(DataPointBinding valueBinding) {
        mValueBinding = valueBinding;
    }

    public boolean getShowLabels() {
        return mShowLabels;
    }

    /**
     * Shows each bar's value beside its end.
     */
    public void setShowLabels(boolean showLabels) {
        mShowLabels = showLabels;
    }

    public String getLabelFormat() {
        return mLabelFormat;
    }

    /**
     * A String.format pattern applied to the value (a double), such as "%.1f%%".
     */
    public void setLabelFormat(String labelFormat) {
        mLabelFormat = labelFormat;
    }

    public int getLabelFillColor() {
        return mHasLabelFillColor ? mLabelFillColor : getFillColor();
    }

    public void setLabelFillColor(int color) {
        mLabelFillColor = color;
        mHasLabelFillColor = true;
    }

    public int getFillColor() {
        return mHasFillColor ? mFillColor : mPaletteEntry.getFill();
    }

    public void setFillColor(int color) {
        mFillColor = color;
        mHasFillColor = true;
    }

    /**
     * The stroke colour set, else the fill colour set, else the palette's stroke colour.
     */
    public int getStrokeColor() {
        return mHasStrokeColor ? mStrokeColor : mHasFillColor ? mFillColor : mPaletteEntry.getStroke();
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mHasStrokeColor = true;
    }

    /**
     * Kept for the callers: this stand-in draws no legend.
     */
    public void setIsVisibleInLegend(boolean visible) {
    }

    public double getMaxBarWidth() {
        return mMaxBarWidth;
    }

    /**
     * Up to 1: the bar's share of the room its category has on the axis. Above 1: the largest
     * width in pixels.
     */
    public void setMaxBarWidth(double maxBarWidth) {
        mMaxBarWidth = maxBarWidth;
    }

    public int getZIndex() {
        return mZIndex;
    }

    /**
     * Series with a higher z index are drawn over those with a lower one.
     */
    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
    }

    public BarPointRenderer getDataPointRenderer() {
        if (mDataPointRenderer == null) {
            mDataPointRenderer = new BarPointRenderer(this);
        }
        return mDataPointRenderer;
    }

    public void setDataPointRenderer(BarPointRenderer renderer) {
        mDataPointRenderer = renderer;
    }

    /**
     * Bars here are outlined with a hairline.
     */
    public float getStrokeWidth() {
        return 0;
    }

    /**
     * Bars here have square corners.
     */
    public float getRoundBarsRadius() {
        return 0;
    }

    public boolean getAreBarsRounded() {
        return false;
    }

    /**
     * Chart working: the palette entry of this series' place in the chart, for colours not set on
     * the series.
     */
    public void setPaletteEntry(PaletteEntry paletteEntry) {
        mPaletteEntry = paletteEntry;
    }
}
