// Stand-in for Telerik Chart's RadPieChartView: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.pieChart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.telerik.android.common.ObservableCollection;
import com.telerik.android.common.math.RadRect;
import com.telerik.widget.chart.engine.dataPoints.PieDataPoint;
import com.telerik.widget.palettes.ChartPalette;
import com.telerik.widget.palettes.PaletteEntry;

import java.util.List;

/**
 * A pie chart, drawn plainly: the first series' slices clockwise from the top, each with its
 * label outside the rim when the series shows labels. An empty pie (no value above 0) is an
 * outlined circle.
 */
public class RadPieChartView extends View {

    private final ObservableCollection<PieSeries> mSeries = new ObservableCollection<PieSeries>() {

        @Override
        public boolean add(PieSeries series) {
            series.mChart = RadPieChartView.this;
            boolean added = super.add(series);
            postInvalidate();
            return added;
        }

        @Override
        public void clear() {
            super.clear();
            postInvalidate();
        }
    };
    private ChartPalette mPalette = new ChartPalette();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadPieChartView(Context context) {
        super(context);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public ObservableCollection<PieSeries> getSeries() {
        return mSeries;
    }

    public ChartPalette getPalette() {
        return mPalette;
    }

    public void setPalette(ChartPalette palette) {
        mPalette = palette;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSeries.isEmpty()) {
            return;
        }
        PieSeries series = mSeries.get(0);
        List<Object> data = series.getData();
        double[] values = new double[data.size()];
        double total = 0;
        for (int i = 0; i < data.size(); i++) {
            Object value = series.getValueBinding() != null
                    ? series.getValueBinding().getValue(data.get(i)) : data.get(i);
            values[i] = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
            if (values[i] > 0 && !Double.isInfinite(values[i])) {
                total += values[i];
            }
        }

        float density = getResources().getDisplayMetrics().density;
        float pad = 8 * density;
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float labelWidth = 0;
        float labelHeight = 0;
        if (series.getShowLabels()) {
            labelWidth = (float) series.getLabelOffset() * density + mTextPaint.measureText("100.0%");
            labelHeight = (float) series.getLabelOffset() * density + metrics.descent - metrics.ascent;
        }
        float radius = Math.min(getWidth() / 2f - labelWidth, getHeight() / 2f - labelHeight) - pad;
        if (radius <= 0) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        if (!(total > 0)) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(density);
            mPaint.setColor(0xFF9E9E9E);
            canvas.drawOval(oval, mPaint);
            return;
        }

        RadRect slot = new RadRect(oval.left, oval.top, oval.width(), oval.height());
        float start = -90;
        for (int i = 0; i < values.length; i++) {
            if (!(values[i] > 0) || Double.isInfinite(values[i])) {
                continue;
            }
            float sweep = (float) (values[i] / total * 360);
            SliceStyle style = i < series.getSliceStyles().size() ? series.getSliceStyles().get(i) : null;
            PaletteEntry entry = mPalette.getEntry("Pie", i);
            int fill = style != null ? style.getFillColor() : entry.getFill();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(fill);
            canvas.drawArc(oval, start, sweep, true, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(style != null ? style.getStrokeColor() : entry.getStroke());
            mPaint.setStrokeWidth(style != null ? style.getStrokeWidth() : 0);
            canvas.drawArc(oval, start, sweep, true, mPaint);
            if (style != null && style.getArcWidth() > 0) {
                mPaint.setColor(style.getArcColor());
                mPaint.setStrokeWidth(style.getArcWidth());
                canvas.drawArc(oval, start, sweep, false, mPaint);
            }
            if (series.getShowLabels()) {
                String text = series.getLabelRenderer().getLabelText(
                        new PieDataPoint(i, slot, values[i] / total * 100));
                double middle = Math.toRadians(start + sweep / 2);
                float distance = radius + (float) series.getLabelOffset() * density;
                float x = centerX + (float) Math.cos(middle) * distance;
                float y = centerY + (float) Math.sin(middle) * distance;
                mTextPaint.setColor(fill);
                mTextPaint.setTextAlign(Math.cos(middle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(text, x, y - (metrics.ascent + metrics.descent) / 2, mTextPaint);
            }
            start += sweep;
        }
    }
}
