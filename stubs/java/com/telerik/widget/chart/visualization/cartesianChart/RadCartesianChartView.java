// Stand-in for Telerik Chart's RadCartesianChartView: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.telerik.android.common.ObservableCollection;
import com.telerik.android.common.math.RadPoint;
import com.telerik.android.common.math.RadRect;
import com.telerik.widget.chart.engine.axes.MajorTickModel;
import com.telerik.widget.chart.engine.dataPoints.DataPoint;
import com.telerik.widget.chart.visualization.annotations.cartesian.CartesianGridLineAnnotation;
import com.telerik.widget.chart.visualization.behaviors.ChartBehavior;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.axes.CartesianAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.CategoricalAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.telerik.widget.palettes.ChartPalette;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bar chart with a horizontal and a vertical axis, drawn plainly: grid, bars (through each
 * series' point renderer), value labels, annotation lines, axis lines and tick labels. The bars
 * stand on the category axis, which is the horizontal one unless only the vertical one is
 * categorical. With a zoom above 1 the plot is that many times wider (or taller) than the view
 * and the pan offset, in pixels, says which part shows; a ChartPanAndZoomBehavior lets the user
 * pan by dragging.
 */
public class RadCartesianChartView extends View {

    private final ChartCollection<CartesianSeries> mSeries = new ChartCollection<CartesianSeries>();
    private final ChartCollection<CartesianGridLineAnnotation> mAnnotations =
            new ChartCollection<CartesianGridLineAnnotation>();
    private final ObservableCollection<ChartBehavior> mBehaviors = new ObservableCollection<ChartBehavior>();
    private ChartPalette mPalette = new ChartPalette();
    private CartesianChartGrid mGrid;
    private CartesianAxis mHorizontalAxis;
    private CartesianAxis mVerticalAxis;
    private double mZoomWidth = 1;
    private double mZoomHeight = 1;
    private double mPanX;
    private double mPanY;
    private final RectF mPlotArea = new RectF();
    private double mContentLeft;
    private double mContentTop;
    private double mContentWidth;
    private double mContentHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTouchX;
    private float mTouchY;

    public RadCartesianChartView(Context context) {
        super(context);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public ChartPalette getPalette() {
        return mPalette;
    }

    public void setPalette(ChartPalette palette) {
        mPalette = palette;
        postInvalidate();
    }

    public void setGrid(CartesianChartGrid grid) {
        mGrid = grid;
        postInvalidate();
    }

    public void setHorizontalAxis(CartesianAxis axis) {
        mHorizontalAxis = axis;
        postInvalidate();
    }

    public CartesianAxis getVerticalAxis() {
        return mVerticalAxis;
    }

    public void setVerticalAxis(CartesianAxis axis) {
        mVerticalAxis = axis;
        postInvalidate();
    }

    /**
     * The series in the order they were added; series i takes palette entry ("Bar", i).
     */
    public ObservableCollection<CartesianSeries> getSeries() {
        return mSeries;
    }

    public ObservableCollection<CartesianGridLineAnnotation> getAnnotations() {
        return mAnnotations;
    }

    public ObservableCollection<ChartBehavior> getBehaviors() {
        return mBehaviors;
    }

    /**
     * The plot is zoomWidth times as wide and zoomHeight times as tall as the room it has.
     */
    public void setZoom(double zoomWidth, double zoomHeight) {
        mZoomWidth = zoomWidth;
        mZoomHeight = zoomHeight;
        postInvalidate();
    }

    public double getZoomWidth() {
        return mZoomWidth;
    }

    /**
     * Moves the zoomed plot by (x, y) pixels: 0 shows its left (top) end, the most negative
     * offset its right (bottom) end. Offsets beyond the ends stop at them.
     */
    public void setPanOffset(double x, double y) {
        mPanX = x;
        mPanY = y;
        postInvalidate();
    }

    public void setPanOffset(RadPoint offset) {
        setPanOffset(offset.getX(), offset.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int panMode = 0;
        for (ChartBehavior behavior : mBehaviors) {
            if (behavior instanceof ChartPanAndZoomBehavior) {
                panMode |= ((ChartPanAndZoomBehavior) behavior).getPanMode();
            }
        }
        if (panMode == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                double x = (panMode & 1) != 0 ? clampPanX() + event.getX() - mTouchX : mPanX;
                double y = (panMode & 2) != 0 ? clampPanY() + event.getY() - mTouchY : mPanY;
                setPanOffset(x, y);
                break;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHorizontalAxis == null || mVerticalAxis == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float pad = 8 * density;
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;

        // Bound values. Bars stand on the category axis and grow along the value axis.
        boolean horizontalBars = mVerticalAxis instanceof CategoricalAxis
                && !(mHorizontalAxis instanceof CategoricalAxis);
        CartesianAxis categoryAxis = horizontalBars ? mVerticalAxis : mHorizontalAxis;
        CartesianAxis valueAxis = horizontalBars ? mHorizontalAxis : mVerticalAxis;
        List<BarSeries> bars = new ArrayList<BarSeries>();
        List<Object[]> categories = new ArrayList<Object[]>();
        List<double[]> values = new ArrayList<double[]>();
        List<Object> allCategories = new ArrayList<Object>();
        List<Object> allValues = new ArrayList<Object>();
        for (int s = 0; s < mSeries.size(); s++) {
            // Only BarSeries are bound and drawn here; any other series added to the chart is
            // skipped, unlike Telerik Chart, which also draws line, area and other cartesian
            // series.
            if (!(mSeries.get(s) instanceof BarSeries)) {
                continue;
            }
            BarSeries series = (BarSeries) mSeries.get(s);
            series.setPaletteEntry(mPalette.getEntry("Bar", s));
            List<Object> data = series.getData();
            Object[] seriesCategories = new Object[data.size()];
            double[] seriesValues = new double[data.size()];
            for (int i = 0; i < data.size(); i++) {
                Object item = data.get(i);
                seriesCategories[i] = series.getCategoryBinding() != null
                        ? series.getCategoryBinding().getValue(item) : Integer.valueOf(i);
                Object value = series.getValueBinding() != null
                        ? series.getValueBinding().getValue(item) : item;
                seriesValues[i] = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
                allCategories.add(seriesCategories[i]);
                allValues.add(seriesValues[i]);
            }
            bars.add(series);
            categories.add(seriesCategories);
            values.add(seriesValues);
        }
        categoryAxis.update(allCategories);
        valueAxis.update(allValues);

        // Plot area: room for the vertical labels on the left, the horizontal ones below and
        // value labels above.
        List<MajorTickModel> verticalTicks = mVerticalAxis.getTicks();
        List<MajorTickModel> horizontalTicks = mHorizontalAxis.getTicks();
        String[] verticalLabels = labels(mVerticalAxis, verticalTicks);
        String[] horizontalLabels = labels(mHorizontalAxis, horizontalTicks);
        float verticalLabelWidth = widest(verticalLabels);
        float horizontalLabelWidth = widest(horizontalLabels);
        float left = pad + (verticalLabelWidth > 0 ? verticalLabelWidth + pad / 2 : 0);
        float top = pad + textHeight;
        float right = getWidth() - pad - horizontalLabelWidth / 2;
        float bottom = getHeight() - pad - (horizontalLabelWidth > 0 ? textHeight + pad / 2 : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        mPlotArea.set(left, top, right, bottom);
        mContentWidth = mPlotArea.width() * mZoomWidth;
        mContentHeight = mPlotArea.height() * mZoomHeight;
        mContentLeft = mPlotArea.left + clampPanX();
        mContentTop = mPlotArea.top + clampPanY();

        if (mGrid != null) {
            drawGrid(canvas, verticalTicks, horizontalTicks);
        }

        // Bars. Bars of different series in the same category stand side by side.
        Map<Double, List<Integer>> clusters = new LinkedHashMap<Double, List<Integer>>();
        for (int s = 0; s < bars.size(); s++) {
            for (Object category : categories.get(s)) {
                double fraction = categoryAxis.getFraction(category);
                if (Double.isNaN(fraction)) {
                    continue;
                }
                List<Integer> cluster = clusters.get(fraction);
                if (cluster == null) {
                    cluster = new ArrayList<Integer>();
                    clusters.put(fraction, cluster);
                }
                if (!cluster.contains(s)) {
                    cluster.add(s);
                }
            }
        }
        double room = (horizontalBars ? mContentHeight : mContentWidth) / Math.max(1, clusters.size());
        if (!(categoryAxis instanceof CategoricalAxis)) {
            room = Math.min(room, 16 * density);
        }
        double baseFraction = valueAxis.getFraction(0d);
        if (Double.isNaN(baseFraction)) {
            baseFraction = 0;
        }
        baseFraction = Math.max(0, Math.min(1, baseFraction));
        double basePosition = position(valueAxis, baseFraction);

        List<Integer> order = new ArrayList<Integer>();
        for (int s = 0; s < bars.size(); s++) {
            order.add(s);
        }
        final List<BarSeries> zOrdered = bars;
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return zOrdered.get(a).getZIndex() - zOrdered.get(b).getZIndex();
            }
        });
        canvas.save();
        canvas.clipRect(mPlotArea.left, 0, mPlotArea.right + pad, mPlotArea.bottom);
        for (int s : order) {
            BarSeries series = bars.get(s);
            double maxBarWidth = series.getMaxBarWidth();
            double width = room * (maxBarWidth > 0 && maxBarWidth <= 1 ? maxBarWidth : 0.7);
            if (maxBarWidth > 1) {
                width = Math.min(width, maxBarWidth);
            }
            width = Math.max(width, density);
            for (int i = 0; i < categories.get(s).length; i++) {
                double categoryFraction = categoryAxis.getFraction(categories.get(s)[i]);
                double value = values.get(s)[i];
                double valueFraction = valueAxis.getFraction(value);
                if (Double.isNaN(categoryFraction) || Double.isNaN(valueFraction)
                        || Double.isInfinite(valueFraction)) {
                    continue;
                }
                List<Integer> cluster = clusters.get(categoryFraction);
                double barWidth = width / cluster.size();
                double center = position(categoryAxis, categoryFraction)
                        + (cluster.indexOf(s) - (cluster.size() - 1) / 2.0) * barWidth;
                double valuePosition = position(valueAxis, valueFraction);
                double start = Math.min(basePosition, valuePosition);
                double length = Math.abs(valuePosition - basePosition);
                RadRect slot = horizontalBars
                        ? new RadRect(start, center - barWidth / 2, length, barWidth)
                        : new RadRect(center - barWidth / 2, start, barWidth, length);
                series.getDataPointRenderer().renderPoint(canvas, new DataPoint(i, slot));
                if (series.getShowLabels()) {
                    String text = series.getLabelFormat() != null
                            ? String.format(series.getLabelFormat(), value)
                            : new DecimalFormat("0.##").format(value);
                    mTextPaint.setColor(series.getLabelFillColor());
                    if (horizontalBars) {
                        mTextPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(text, (float) (start + length + pad / 2),
                                (float) center + textHeight / 2 - metrics.descent, mTextPaint);
                    } else {
                        mTextPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(text, (float) center, (float) (start - pad / 2), mTextPaint);
                    }
                }
            }
        }
        canvas.restore();

        // Annotation lines, over the bars.
        canvas.save();
        canvas.clipRect(mPlotArea);
        mPaint.setStyle(Paint.Style.STROKE);
        for (CartesianGridLineAnnotation annotation : mAnnotations) {
            boolean vertical = annotation.getAxis() == mHorizontalAxis;
            CartesianAxis axis = vertical ? mHorizontalAxis : mVerticalAxis;
            double fraction = axis.getFraction(annotation.getValue());
            fraction = Double.isNaN(fraction) ? 0 : Math.max(0, Math.min(1, fraction));
            float at = (float) position(axis, fraction);
            mPaint.setColor(annotation.getStrokeColor());
            mPaint.setStrokeWidth(annotation.getStrokeWidth());
            if (vertical) {
                canvas.drawLine(at, mPlotArea.top, at, mPlotArea.bottom, mPaint);
            } else {
                canvas.drawLine(mPlotArea.left, at, mPlotArea.right, at, mPaint);
            }
        }
        canvas.restore();

        // Axis lines and tick labels.
        mPaint.setStrokeWidth(density);
        if (mVerticalAxis.getShowLine()) {
            mPaint.setColor(mVerticalAxis.getLabelTextColor());
            canvas.drawLine(mPlotArea.left, mPlotArea.top, mPlotArea.left, mPlotArea.bottom, mPaint);
        }
        if (mHorizontalAxis.getShowLine()) {
            mPaint.setColor(mHorizontalAxis.getLabelTextColor());
            canvas.drawLine(mPlotArea.left, mPlotArea.bottom, mPlotArea.right, mPlotArea.bottom, mPaint);
        }
        mTextPaint.setColor(mVerticalAxis.getLabelTextColor());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int k = 0; k < verticalTicks.size(); k++) {
            float y = (float) position(mVerticalAxis, mVerticalAxis.getTickFraction(verticalTicks.get(k)));
            if (verticalLabels[k] != null && y >= mPlotArea.top - 1 && y <= mPlotArea.bottom + 1) {
                canvas.drawText(verticalLabels[k], mPlotArea.left - pad / 2,
                        y + textHeight / 2 - metrics.descent, mTextPaint);
            }
        }
        mTextPaint.setColor(mHorizontalAxis.getLabelTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; k < horizontalTicks.size(); k++) {
            float x = (float) position(mHorizontalAxis, mHorizontalAxis.getTickFraction(horizontalTicks.get(k)));
            if (horizontalLabels[k] != null && x >= mPlotArea.left - 1 && x <= mPlotArea.right + 1) {
                canvas.drawText(horizontalLabels[k], x, mPlotArea.bottom + pad / 2 - metrics.ascent, mTextPaint);
            }
        }
    }

    private void drawGrid(Canvas canvas, List<MajorTickModel> verticalTicks,
            List<MajorTickModel> horizontalTicks) {
        canvas.save();
        canvas.clipRect(mPlotArea);
        List<Paint> brushes = mGrid.getYStripeBrushes();
        if ((mGrid.getStripLinesVisibility() & 2) != 0 && !brushes.isEmpty()) {
            for (int k = 0; k + 1 < verticalTicks.size(); k++) {
                float a = (float) position(mVerticalAxis, mVerticalAxis.getTickFraction(verticalTicks.get(k)));
                float b = (float) position(mVerticalAxis, mVerticalAxis.getTickFraction(verticalTicks.get(k + 1)));
                canvas.drawRect(mPlotArea.left, Math.min(a, b), mPlotArea.right, Math.max(a, b),
                        brushes.get(k % brushes.size()));
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mGrid.getLineColor());
        mPaint.setStrokeWidth(mGrid.getLineThickness());
        if ((mGrid.getMajorLinesVisibility() & 2) != 0) {
            for (MajorTickModel tick : verticalTicks) {
                float y = (float) position(mVerticalAxis, mVerticalAxis.getTickFraction(tick));
                canvas.drawLine(mPlotArea.left, y, mPlotArea.right, y, mPaint);
            }
        }
        if ((mGrid.getMajorLinesVisibility() & 1) != 0) {
            for (MajorTickModel tick : horizontalTicks) {
                float x = (float) position(mHorizontalAxis, mHorizontalAxis.getTickFraction(tick));
                canvas.drawLine(x, mPlotArea.top, x, mPlotArea.bottom, mPaint);
            }
        }
        canvas.restore();
    }

    /**
     * Pixels of a place along the axis: x for the horizontal axis, y (growing upwards) for the
     * vertical one.
     */
    private double position(CartesianAxis axis, double fraction) {
        if (axis == mHorizontalAxis) {
            return mContentLeft + fraction * mContentWidth;
        }
        return mContentTop + (1 - fraction) * mContentHeight;
    }

    private double clampPanX() {
        return Math.max(Math.min(0, mPlotArea.width() * (1 - mZoomWidth)), Math.min(0, mPanX));
    }

    private double clampPanY() {
        return Math.max(Math.min(0, mPlotArea.height() * (1 - mZoomHeight)), Math.min(0, mPanY));
    }

    /**
     * The label of every shown tick, null where the axis shows none.
     */
    private String[] labels(CartesianAxis axis, List<MajorTickModel> ticks) {
        String[] labels = new String[ticks.size()];
        if (axis.getShowLabels()) {
            for (int k = 0; k < ticks.size(); k += axis.getLabelInterval()) {
                labels[k] = axis.getTickLabel(ticks.get(k));
            }
        }
        return labels;
    }

    private float widest(String[] labels) {
        float width = 0;
        for (String label : labels) {
            if (label != null) {
                width = Math.max(width, mTextPaint.measureText(label));
            }
        }
        return width;
    }

    /**
     * A list that redraws the chart when it changes, and tells added series their chart.
     */
    private class ChartCollection<E> extends ObservableCollection<E> {

        @Override
        public boolean add(E element) {
            if (element instanceof CartesianSeries) {
                ((CartesianSeries) element).setChart(RadCartesianChartView.this);
            }
            boolean added = super.add(element);
            postInvalidate();
            return added;
        }

        @Override
        public boolean remove(Object element) {
            boolean removed = super.remove(element);
            postInvalidate();
            return removed;
        }

        @Override
        public void clear() {
            super.clear();
            postInvalidate();
        }
    }
}
