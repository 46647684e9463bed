// Stand-in for Telerik Chart's BarPointRenderer: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart.series.pointrenderers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.telerik.android.common.Util;
import com.telerik.widget.chart.engine.dataPoints.DataPoint;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;

/**
 * Draws the bars of a BarSeries, one data point at a time. Subclasses draw their own bars by
 * overriding renderPointCore.
 */
public class BarPointRenderer {

    private final BarSeries mSeries;

    public BarPointRenderer(BarSeries series) {
        mSeries = series;
    }

    protected BarSeries getSeries() {
        return mSeries;
    }

    public void renderPoint(Canvas canvas, DataPoint point) {
        renderPointCore(canvas, point);
    }

    /**
     * Fills the point's layout slot with the series' fill colour and outlines it with its stroke
     * colour.
     */
    protected void renderPointCore(Canvas canvas, DataPoint point) {
        RectF rect = Util.convertToRectF(point.getLayoutSlot());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mSeries.getFillColor());
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mSeries.getStrokeColor());
        paint.setStrokeWidth(mSeries.getStrokeWidth());
        canvas.drawRect(rect, paint);
    }
}
