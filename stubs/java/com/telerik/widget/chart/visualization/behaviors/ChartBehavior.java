// Stand-in for Telerik Chart's ChartBehavior: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.behaviors;

/**
 * Something a chart does on touch; added through the chart's getBehaviors().
 */
public abstract class ChartBehavior {
}
