// Stand-in for Telerik Chart's TimeInterval: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.axes.common;

/**
 * The unit of a date-time axis step.
 */
public enum TimeInterval {
    YEAR,
    QUARTER,
    MONTH,
    WEEK,
    DAY,
    HOUR,
    MINUTE,
    SECOND,
    MILLISECOND
}
