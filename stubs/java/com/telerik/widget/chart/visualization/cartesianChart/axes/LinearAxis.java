// Stand-in for Telerik Chart's LinearAxis: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.widget.chart.engine.axes.MajorTickModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A linear numeric axis. Minimum, maximum and step default to a range from 0 (or the smallest
 * value, if negative) up to the largest value, rounded to a step of 1, 2 or 5 times a power of
 * ten giving about five steps.
 */
public class LinearAxis extends CartesianAxis {

    private double mMinimum = Double.NaN;
    private double mMaximum = Double.NaN;
    private double mMajorStep = Double.NaN;
    private double mActualMinimum = 0;
    private double mActualMaximum = 1;
    private double mActualStep = 0.2;

    public void setMinimum(double minimum) {
        mMinimum = minimum;
    }

    public void setMaximum(double maximum) {
        mMaximum = maximum;
    }

    public void setMajorStep(double majorStep) {
        mMajorStep = majorStep;
    }

    @Override
    public void update(List<?> values) {
        double[] range = dataRange(values);
        double dataMinimum = range[0];
        double dataMaximum = range[1];
        double low = !Double.isNaN(mMinimum) ? mMinimum
                : Double.isNaN(dataMinimum) ? 0 : Math.min(0, dataMinimum);
        double high = !Double.isNaN(mMaximum) ? mMaximum
                : Double.isNaN(dataMaximum) ? low + 1 : dataMaximum;
        if (!(high > low)) {
            high = low + 1;
        }
        double step = mMajorStep > 0 && (high - low) / mMajorStep <= 200 ? mMajorStep
                : niceStep((high - low) / 5);
        if (Double.isNaN(mMaximum)) {
            high = low + Math.ceil((high - low) / step) * step;
        }
        mActualMinimum = low;
        mActualMaximum = high;
        mActualStep = step;
    }

    @Override
    public double getFraction(Object value) {
        return (toDouble(value) - mActualMinimum) / (mActualMaximum - mActualMinimum);
    }

    @Override
    public List<MajorTickModel> getTicks() {
        List<MajorTickModel> ticks = new ArrayList<MajorTickModel>();
        for (int k = 0; mActualMinimum + k * mActualStep <= mActualMaximum + mActualStep / 1000; k++) {
            ticks.add(new MajorTickModel(mActualMinimum + k * mActualStep));
        }
        return ticks;
    }

    private static double niceStep(double rough) {
        if (!(rough > 0)) {
            return 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double residual = rough / magnitude;
        double nice = residual <= 1 ? 1 : residual <= 2 ? 2 : residual <= 5 ? 5 : 10;
        return nice * magnitude;
    }
}
