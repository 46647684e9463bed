/*
 * Pie chart label renderer that shows each slice's percent with one decimal place and a percent
 * sign, and shows 0% for zero or negative values.
 */
package com.telmelio.servermonitorplus.activity;

import com.telerik.widget.chart.engine.dataPoints.DataPoint;
import com.telerik.widget.chart.engine.dataPoints.PieDataPoint;
import com.telerik.widget.chart.visualization.pieChart.PieSeries;
import com.telerik.widget.chart.visualization.pieChart.PieSeriesLabelRenderer;

import java.text.DecimalFormat;

public class CustomLabelRenderer extends PieSeriesLabelRenderer{
    public CustomLabelRenderer(PieSeries owner) {
        super(owner);
    }

    @Override
    protected String getLabelText(DataPoint dataPoint) {
        PieDataPoint piePoint = (PieDataPoint) dataPoint;
        double pieValue = piePoint.percent();
        if (pieValue>0)
        {
            // For example, 12.34 formats as 12.3, so the label reads 12.3%.
            DecimalFormat df = new DecimalFormat("#.0");
            return df.format(pieValue) + "%";
        }else
        {
            return "0%";
        }
    }
}
