package com.telmelio.servermonitorplus.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telmelio.servermonitorplus.R;

/**
 * A dialog around TimePicker. OK hands the hours, minutes and seconds to the listener; Cancel
 * does nothing. The callers check that the duration is not zero.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int second);
    }

    private TimePicker mTimePicker;

    private OnTimeSetListener mTimeSetListener;

    /**
     * A duration has no AM/PM, so the hour wheel runs from 0 to 23 whatever is24HourView says.
     */
    public TimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                            int second, boolean is24HourView) {
        super(context);
        mTimeSetListener = callBack;
        mTimePicker = new TimePicker(context);
        mTimePicker.setTime(hourOfDay, minute, second);
        setView(mTimePicker);
        setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mTimeSetListener != null) {
            // Clearing the focus commits a value still being typed into a wheel.
            mTimePicker.clearFocus();
            mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute(),
                    mTimePicker.getSecond());
        }
    }
}
