package com.telmelio.servermonitorplus.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Runs once the device finishes booting and schedules the first monitoring alarm.
 */
public class BootReceiver extends BroadcastReceiver {
    
    private AlarmManager mAlarmManager;
    private Calendar mCalendar;
    private PendingIntent mPendingIntent;
    private Intent mIntent;
    private SharedPreferences mPreferences;
    private int interval;

    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        mPreferences = context.getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE);
        
        // Only BOOT_COMPLETED schedules anything; any other action just reads the preferences.
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            interval = mPreferences.getInt("request_status_interval_data", 300);
            mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            // The interval is in seconds, so the default of 300 puts the first check 5 minutes
            // after boot.
            mCalendar.add(Calendar.SECOND, interval);
            mIntent = new Intent("com.telmelio.servermonitorplus.receiver");
            mIntent.setClass(context, AlarmReceiver.class);
            mPendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0);
            mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // This is a one-shot alarm. RTC_WAKEUP wakes the device, and the broadcast goes to
            // AlarmReceiver alone, the same alarm MonitorService sets.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), mPendingIntent);
        }
    }

}
