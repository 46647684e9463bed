// Stand-in for Telerik Chart's DateTimeContinuousAxis: own minimal implementation for this app's callers.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.widget.chart.engine.axes.MajorTickModel;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A continuous time axis over Calendar (or Date, or millisecond) values. Ticks start at the
 * minimum and follow every majorStep units; tick values are milliseconds since the epoch. Without
 * a set minimum and maximum the axis spans the values; without a step unit it has six steps.
 */
public class DateTimeContinuousAxis extends CartesianAxis {

    private static final long HOUR = 3600000L;
    private static final int MAX_TICKS = 1000;

    private Calendar mMinimum;
    private Calendar mMaximum;
    private TimeInterval mMajorStepUnit;
    private double mMajorStep = 1;
    private double mActualMinimum;
    private double mActualMaximum = HOUR;

    public void setMinimum(Calendar minimum) {
        mMinimum = (Calendar) minimum.clone();
    }

    public Calendar getMaximum() {
        return mMaximum;
    }

    public void setMaximum(Calendar maximum) {
        mMaximum = (Calendar) maximum.clone();
    }

    public void setMajorStepUnit(TimeInterval majorStepUnit) {
        mMajorStepUnit = majorStepUnit;
    }

    public void setMajorStep(double majorStep) {
        mMajorStep = majorStep;
    }

    @Override
    public void update(List<?> values) {
        double[] range = dataRange(values);
        double dataMinimum = range[0];
        double dataMaximum = range[1];
        double low = mMinimum != null ? mMinimum.getTimeInMillis()
                : Double.isNaN(dataMinimum) ? System.currentTimeMillis() - HOUR : dataMinimum;
        double high = mMaximum != null ? mMaximum.getTimeInMillis()
                : Double.isNaN(dataMaximum) ? low + HOUR : dataMaximum;
        if (!(high > low)) {
            high = low + HOUR;
        }
        mActualMinimum = low;
        mActualMaximum = high;
    }

    @Override
    public double getFraction(Object value) {
        return (toDouble(value) - mActualMinimum) / (mActualMaximum - mActualMinimum);
    }

    @Override
    public List<MajorTickModel> getTicks() {
        List<MajorTickModel> ticks = new ArrayList<MajorTickModel>();
        if (mMajorStepUnit == null) {
            double step = (mActualMaximum - mActualMinimum) / 6;
            for (int k = 0; k <= 6; k++) {
                ticks.add(new MajorTickModel(mActualMinimum + k * step));
            }
            return ticks;
        }
        int step = Math.max(1, (int) Math.round(mMajorStep));
        int field;
        switch (mMajorStepUnit) {
            case YEAR:
                field = Calendar.YEAR;
                break;
            case QUARTER:
                field = Calendar.MONTH;
                step *= 3;
                break;
            case MONTH:
                field = Calendar.MONTH;
                break;
            case WEEK:
                field = Calendar.WEEK_OF_YEAR;
                break;
            case DAY:
                field = Calendar.DAY_OF_MONTH;
                break;
            case HOUR:
                field = Calendar.HOUR_OF_DAY;
                break;
            case MINUTE:
                field = Calendar.MINUTE;
                break;
            case SECOND:
                field = Calendar.SECOND;
                break;
            default:
                field = Calendar.MILLISECOND;
                break;
        }
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis((long) mActualMinimum);
        while (time.getTimeInMillis() <= mActualMaximum && ticks.size() < MAX_TICKS) {
            ticks.add(new MajorTickModel(time.getTimeInMillis()));
            time.add(field, step);
        }
        return ticks;
    }

    @Override
    protected String formatTick(MajorTickModel tick) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date((long) tick.value()));
    }
}
