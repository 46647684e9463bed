// Stand-in for Telerik Chart's LogarithmicAxis: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.widget.chart.engine.axes.MajorTickModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A base-10 logarithmic axis with a tick at every power of ten. The minimum defaults to 1 and the
 * maximum to the power of ten at or above the largest value. Values of 0 or less cannot be
 * placed.
 */
public class LogarithmicAxis extends CartesianAxis {

    private double mMinimum = Double.NaN;
    private double mMaximum = Double.NaN;
    private double mActualMinimum = 1;
    private double mActualMaximum = 10;

    public void setMinimum(double minimum) {
        mMinimum = minimum;
    }

    public void setMaximum(double maximum) {
        mMaximum = maximum;
    }

    @Override
    public void update(List<?> values) {
        double dataMaximum = 10;
        for (Object value : values) {
            double d = toDouble(value);
            if (d > dataMaximum && !Double.isInfinite(d)) {
                dataMaximum = d;
            }
        }
        double low = mMinimum > 0 ? mMinimum : 1;
        double high = mMaximum > low ? mMaximum
                : Math.max(low * 10, Math.pow(10, Math.ceil(Math.log10(dataMaximum))));
        mActualMinimum = low;
        mActualMaximum = high;
    }

    @Override
    public double getFraction(Object value) {
        double d = toDouble(value);
        if (!(d > 0)) {
            return Double.NaN;
        }
        return (Math.log10(d) - Math.log10(mActualMinimum))
                / (Math.log10(mActualMaximum) - Math.log10(mActualMinimum));
    }

    @Override
    public List<MajorTickModel> getTicks() {
        List<MajorTickModel> ticks = new ArrayList<MajorTickModel>();
        for (double value = mActualMinimum; value <= mActualMaximum * 1.000001; value *= 10) {
            ticks.add(new MajorTickModel(value));
        }
        return ticks;
    }
}
