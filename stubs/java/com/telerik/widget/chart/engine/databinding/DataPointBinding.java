// Stand-in for Telerik Chart's DataPointBinding: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.databinding;

/**
 * Reads one value (a category or a number) out of a data item of a series.
 */
public abstract class DataPointBinding {

    /**
     * The bound value of the item, or null when the item has none.
     */
    public abstract Object getValue(Object item);
}
