/*
 * Builds one AlertDialog holding a date picker above a 24-hour time picker, both seeded from a
 * given moment; OK reads both into a Calendar and passes the resulting Date to the listener. The
 * dialog is created once in the constructor and hideOrShow toggles it, so the pickers keep their
 * last values between showings.
 */
package com.telmelio.servermonitorplus.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.telmelio.servermonitorplus.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and a time of day (24-hour, whole minutes). OK hands the moment to the listener;
 * Cancel does nothing.
 */
public class DateTimeDialog {

    /**
     * Called only from the OK button, with a moment whose seconds and milliseconds are zero.
     */
    public interface MyOnDateSetListener {
        void onDateSet(Date date);
    }

    private AlertDialog mDialog;

    private DatePicker mDatePicker;

    private TimePicker mTimePicker;

    private MyOnDateSetListener mOnDateSetListener;

    /**
     * Opens on the current moment.
     */
    public DateTimeDialog(Context context, MyOnDateSetListener onDateSetListener) {
        this(context, new Date(), onDateSetListener);
    }

    public DateTimeDialog(Context context, Date date, MyOnDateSetListener onDateSetListener) {
        mOnDateSetListener = onDateSetListener;
        // Calendar.getInstance uses the default time zone, so the fields read below are local
        // wall-clock values.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        mDatePicker = new DatePicker(context);
        // The last argument is the change listener; with null, edits are only read when OK is
        // pressed.
        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(true);
        // HOUR_OF_DAY gives 0 to 23, matching the 24-hour view; a moment of 15:42 shows 15 and 42
        // on the wheels.
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mDatePicker);
        layout.addView(mTimePicker);
        // Both pickers together are taller than a small screen.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        mDialog = new AlertDialog.Builder(context)
                .setView(scrollView)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus first commits any value still being typed into a picker
                        // before it is read.
                        mDatePicker.clearFocus();
                        mTimePicker.clearFocus();
                        Calendar picked = Calendar.getInstance();
                        // Months are zero-based in both DatePicker and Calendar, so the value
                        // passes straight through; seconds are forced to 0.
                        picked.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
                        // Without this the milliseconds of the current time taken by
                        // Calendar.getInstance would stay in the result.
                        picked.set(Calendar.MILLISECOND, 0);
                        mOnDateSetListener.onDateSet(picked.getTime());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    /**
     * Shows the dialog, or dismisses it when it is showing.
     */
    public void hideOrShow() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        } else {
            mDialog.show();
        }
    }
}
