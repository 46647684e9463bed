// Stand-in for Telerik Chart's ChartPanAndZoomBehavior: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.behaviors;

/**
 * Lets the user pan a zoomed chart by dragging. Modes: 0 none, 1 horizontal, 2 vertical, 3 both.
 * Zooming by touch is not done by this stand-in; the zoom is the one the chart is given.
 */
public class ChartPanAndZoomBehavior extends ChartBehavior {

    private int mPanMode = 3;

    /**
     * Kept for the callers: the zoom is set on the chart, not by touch.
     */
    public void setZoomMode(int zoomMode) {
    }

    public int getPanMode() {
        return mPanMode;
    }

    public void setPanMode(int panMode) {
        mPanMode = panMode;
    }
}
