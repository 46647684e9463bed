// Stand-in for Telerik Chart's MajorTickModel: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.axes;

/**
 * A major (labelled) tick of an axis; label converters receive these.
 */
public class MajorTickModel extends AxisTickModel {

    public MajorTickModel(double value) {
        super(value);
    }
}
