// Stand-in for Telerik Chart's AxisType: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.axes;

public enum AxisType {
    FIRST,
    SECOND
}
