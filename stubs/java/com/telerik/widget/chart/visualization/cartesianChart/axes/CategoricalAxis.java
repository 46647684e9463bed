// Stand-in for Telerik Chart's CategoricalAxis: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.widget.chart.engine.axes.MajorTickModel;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis of categories: the distinct category values of all series, in the order first seen,
 * each in an equal band. Tick k (of n) has the value k / n and sits in the middle of its band;
 * without a converter its label is the category's text.
 */
public class CategoricalAxis extends CartesianAxis {

    private final List<Object> mCategories = new ArrayList<Object>();

    @Override
    public void update(List<?> values) {
        mCategories.clear();
        for (Object value : values) {
            if (value != null && !mCategories.contains(value)) {
                mCategories.add(value);
            }
        }
    }

    @Override
    public double getFraction(Object value) {
        int index = mCategories.indexOf(value);
        if (index < 0) {
            return Double.NaN;
        }
        return (index + 0.5) / mCategories.size();
    }

    @Override
    public List<MajorTickModel> getTicks() {
        List<MajorTickModel> ticks = new ArrayList<MajorTickModel>();
        for (int k = 0; k < mCategories.size(); k++) {
            ticks.add(new MajorTickModel((double) k / mCategories.size()));
        }
        return ticks;
    }

    @Override
    public double getTickFraction(MajorTickModel tick) {
        return tick.value() + 0.5 / mCategories.size();
    }

    @Override
    protected String formatTick(MajorTickModel tick) {
        int index = (int) Math.round(tick.value() * mCategories.size());
        return String.valueOf(mCategories.get(index));
    }
}
