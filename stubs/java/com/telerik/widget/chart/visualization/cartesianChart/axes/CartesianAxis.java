// Stand-in for Telerik Chart's CartesianAxis: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.android.common.Function;
import com.telerik.widget.chart.engine.axes.AxisType;
import com.telerik.widget.chart.engine.axes.MajorTickModel;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An axis of a cartesian chart: its labels and line, and how values are placed along it. The
 * chart fits it to the bound values (update) before each drawing, then asks where values and
 * ticks lie as a fraction of the axis length (0 at its start, 1 at its end).
 */
public abstract class CartesianAxis {

    private int mLabelTextColor = 0xFF757575;
    private boolean mShowLabels = true;
    private Function<Object, String> mLabelValueToStringConverter;
    private String mLabelFormat;
    private boolean mShowLine = true;
    private int mLabelInterval = 1;

    public int getLabelTextColor() {
        return mLabelTextColor;
    }

    public void setLabelTextColor(int color) {
        mLabelTextColor = color;
    }

    public boolean getShowLabels() {
        return mShowLabels;
    }

    public void setShowLabels(boolean showLabels) {
        mShowLabels = showLabels;
    }

    /**
     * The converter gets each major tick (a MajorTickModel) and returns its label.
     */
    public void setLabelValueToStringConverter(Function<Object, String> converter) {
        mLabelValueToStringConverter = converter;
    }

    /**
     * A String.format pattern applied to the tick value (a double), such as "%.0fms".
     */
    public void setLabelFormat(String labelFormat) {
        mLabelFormat = labelFormat;
    }

    public boolean getShowLine() {
        return mShowLine;
    }

    public void setShowLine(boolean showLine) {
        mShowLine = showLine;
    }

    /**
     * Kept for the callers: a chart here has one horizontal and one vertical axis.
     */
    public void setAxisType(AxisType axisType) {
    }

    public int getLabelInterval() {
        return mLabelInterval;
    }

    /**
     * Shows the label of every n-th tick only.
     */
    public void setLabelInterval(int labelInterval) {
        mLabelInterval = Math.max(1, labelInterval);
    }

    /**
     * Chart working: fits the axis to the values bound to it (categories or numbers).
     */
    public abstract void update(List<?> values);

    /**
     * Chart working: where the value lies along the axis, 0 at its start and 1 at its end; NaN
     * when it cannot be placed.
     */
    public abstract double getFraction(Object value);

    /**
     * Chart working: the major ticks of the range found by the last update.
     */
    public abstract List<MajorTickModel> getTicks();

    /**
     * Chart working: where the tick lies along the axis.
     */
    public double getTickFraction(MajorTickModel tick) {
        return getFraction(tick.value());
    }

    /**
     * Chart working: the label of the tick, from the converter if one is set, else from the
     * label format.
     */
    public String getTickLabel(MajorTickModel tick) {
        if (mLabelValueToStringConverter != null) {
            return mLabelValueToStringConverter.apply(tick);
        }
        return formatTick(tick);
    }

    protected String formatTick(MajorTickModel tick) {
        if (mLabelFormat != null) {
            return String.format(mLabelFormat, tick.value());
        }
        return new DecimalFormat("0.##").format(tick.value());
    }

    /**
     * The smallest and largest finite number among the values, NaN for both when there is none.
     */
    protected static double[] dataRange(List<?> values) {
        double[] range = {Double.NaN, Double.NaN};
        for (Object value : values) {
            double d = toDouble(value);
            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                range[0] = Double.isNaN(range[0]) ? d : Math.min(range[0], d);
                range[1] = Double.isNaN(range[1]) ? d : Math.max(range[1], d);
            }
        }
        return range;
    }

    /**
     * A number for a bound value: numbers as they are, dates and calendars as milliseconds since
     * the epoch, anything else NaN.
     */
    protected static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return Double.NaN;
    }
}
