// Stand-in for Telerik Chart's AxisTickModel: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.axes;

/**
 * A tick of an axis. Its value is the number the tick stands for: the value itself on a numeric
 * axis, milliseconds since the epoch on a date-time axis, and category index / category count on
 * a categorical axis.
 */
public abstract class AxisTickModel {

    private final double mValue;

    protected AxisTickModel(double value) {
        mValue = value;
    }

    public double value() {
        return mValue;
    }
}
