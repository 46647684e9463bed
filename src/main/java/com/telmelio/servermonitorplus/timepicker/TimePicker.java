/*
 * Lays out a horizontal row of three NumberPicker wheels, each followed by a label; the values
 * live only in the wheels, setTime writes all three and the getters read them back one at a time.
 */
package com.telmelio.servermonitorplus.timepicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;

/**
 * Picks a duration as hours (0-23), minutes (0-59) and seconds (0-59), each on its own wheel
 * followed by its unit.
 */
public class TimePicker extends LinearLayout {

    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private NumberPicker mSecondPicker;

    public TimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mHourPicker = addPicker(context, 23, R.string.hour_lowercase);
        mMinutePicker = addPicker(context, 59, R.string.minute_lowercase);
        mSecondPicker = addPicker(context, 59, R.string.second_lowercase);
    }

    /**
     * Adds the wheel and then its label to this layout, so the children alternate wheel and unit;
     * for the hour call the wheel runs from 0 to 23.
     */
    private NumberPicker addPicker(Context context, int maxValue, int unitId) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        addView(picker);
        TextView unit = new TextView(context);
        unit.setText(unitId);
        // Padding is in pixels: 8 before the label and 16 after it, which spaces it from the next
        // wheel.
        unit.setPadding(8, 0, 16, 0);
        addView(unit);
        return picker;
    }

    public void setTime(int hourOfDay, int minute, int second) {
        mHourPicker.setValue(hourOfDay);
        mMinutePicker.setValue(minute);
        mSecondPicker.setValue(second);
    }

    public int getHour() {
        return mHourPicker.getValue();
    }

    public int getMinute() {
        return mMinutePicker.getValue();
    }

    public int getSecond() {
        return mSecondPicker.getValue();
    }
}
