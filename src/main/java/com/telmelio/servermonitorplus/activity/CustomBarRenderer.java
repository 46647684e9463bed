/*
 * Draws each chart bar in a color picked from a given array by the point's index, cycling through
 * the array. It fills and then outlines the bar's layout slot, with rounded or square corners
 * following the series settings.
 */
package com.telmelio.servermonitorplus.activity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.telerik.android.common.Util;
import com.telerik.android.common.math.RadRect;
import com.telerik.widget.chart.engine.dataPoints.DataPoint;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.pointrenderers.BarPointRenderer;

public class CustomBarRenderer extends BarPointRenderer
{

    /**
     * Must hold at least one color, since the point index is taken modulo its length.
     */
    int[] colors;

    public CustomBarRenderer(BarSeries series,int[] colors)
    {
        super(series);
        this.colors = colors;
    }

    @Override
    protected void renderPointCore(Canvas canvas,DataPoint point)
    {
        RadRect pointLayoutSlot = point.getLayoutSlot();

        // Bars with no width or height are skipped and nothing is drawn.
        if (pointLayoutSlot.getHeight() == 0 || pointLayoutSlot.getWidth() == 0)
        {
            return;
        }

        BarSeries barSeries = this.getSeries();


        // With three colors, point 4 uses colors[1].
        int colorIndex = point.collectionIndex() % colors.length;

        Paint stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(colors[colorIndex]);

        Paint fill = new Paint();
        fill.setColor(colors[colorIndex]);

        float lineThickness = this.getSeries().getStrokeWidth();
        stroke.setStrokeWidth(lineThickness);

        //Util 把 RadRect 转换为 RectF

        RectF actualRect = Util.convertToRectF(pointLayoutSlot);

        // Insets the rectangle by half the stroke width so the outline stays inside the slot; a
        // width of 4 moves each edge in by 2.
        float halfThickness = lineThickness / 2;

        actualRect.left += halfThickness;
        actualRect.right -= halfThickness;
        actualRect.top += halfThickness;
        actualRect.bottom -= halfThickness;

        float radius = barSeries.getRoundBarsRadius();

        // The fill is drawn first so the outline is painted over its edge.
        if (barSeries.getAreBarsRounded())
        {
            canvas.drawRoundRect(actualRect, radius, radius, fill);
            canvas.drawRoundRect(actualRect, radius, radius, stroke);
        }
        else
        {
            canvas.drawRect(actualRect, fill);
            canvas.drawRect(actualRect, stroke);
        }
    }


}
