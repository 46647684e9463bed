/*
 * Lets the user edit the monitoring schedule and alarm behaviour for one of three priority levels,
 * chosen by the integer extra "priority_type" (3 high, 2 normal, 1 low). The activity shows a
 * preference fragment that reads and writes one private SharedPreferences file. Each level has its
 * own set of keys, picked once in init(), so the three levels never overwrite each other's values.
 * Tapping a row opens a time picker, a single-choice dialog or the system ringtone picker, and
 * each accepted choice is committed at once and shown in that row's summary. When the activity is
 * destroyed it restarts monitoring so the new values are used: a wakeful service below Lollipop, a
 * rescheduled job from Lollipop on.
 */
package com.telmelio.servermonitorplus.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.JobServiceFunction;
import com.telmelio.servermonitorplus.service.MonitorServiceHighPriority;
import com.telmelio.servermonitorplus.service.MonitorServiceLowPriority;
import com.telmelio.servermonitorplus.service.MonitorServiceNormalPriority;
import com.telmelio.servermonitorplus.timepicker.TimePicker;
import com.telmelio.servermonitorplus.timepicker.TimePickerDialog;

/**
 * Hosts the priority settings layout; onCreate titles the screen from the priority code, and
 * onDestroy relaunches monitoring for that code.
 */
public class PrioritySettings extends AppCompatActivity {
    /**
     * Name of the SharedPreferences file that holds every setting this screen writes, for all
     * three priority levels.
     */
    public static final String PREFS_NAME = "com.telmelio.servermonitorplus.xml";
    /**
     * Priority code from the "priority_type" extra: 3 high, 2 normal, 1 low, and 0 when the extra
     * is missing. It is static, so the activity and its nested fragment read the same value; the
     * fragment also sets it again from the same intent.
     */
    private static int mPriorityCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priority_settings);
        // A code other than 1, 2 or 3 matches no branch below and leaves the default title in
        // place.
        mPriorityCode = getIntent().getIntExtra("priority_type", 0);
        if (mPriorityCode == 3)
            setTitle(R.string.high_priority);
        else if (mPriorityCode == 2)
            setTitle(R.string.normal_priority);
        else if (mPriorityCode == 1)
            setTitle(R.string.low_priority);
    }

    @Override
    public void onBackPressed() {
        // Ending the activity leads to onDestroy, which restarts monitoring with the values just
        // saved.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity before the event is passed on, so back always ends
        // this screen and triggers the restart in onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Runs on each destroy of this activity, including one caused by a configuration change,
        // so monitoring is restarted each time.
        super.onDestroy();
        // Below Lollipop the service for the current priority is started through
        // WakefulBroadcastReceiver, which holds a wake lock while it starts; code 0 starts no
        // service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mPriorityCode == 3) {
                Intent monitorService = new Intent(this, MonitorServiceHighPriority.class);
                WakefulBroadcastReceiver.startWakefulService(this, monitorService);
            } else if (mPriorityCode == 2) {
                Intent monitorService = new Intent(this, MonitorServiceNormalPriority.class);
                WakefulBroadcastReceiver.startWakefulService(this, monitorService);
            } else if (mPriorityCode == 1) {
                Intent monitorService = new Intent(this, MonitorServiceLowPriority.class);
                WakefulBroadcastReceiver.startWakefulService(this, monitorService);
            }
        } else {
            // From Lollipop on, the monitor job is cancelled and scheduled again with 30000 for
            // each of manageJobService's three arguments; this branch does not look at the
            // priority code.
            JobServiceFunction jobServiceFunction = new JobServiceFunction();
            jobServiceFunction.cancelMonitorJobService();
            jobServiceFunction.manageJobService(30000, 30000, 30000);
        }
    }

    /**
     * Preference screen for one priority level. Each row's click opens an editor, and each
     * editor's callback validates the choice, commits it under the level's keys and refreshes the
     * row summary.
     */
    public static class PriorityFragment extends PreferenceFragment {

        /**
         * Request code for the ringtone picker, matched again in onActivityResult.
         */
        private static final int ALARM_RINGTONE_PICKED = 1;
        /**
         * Rows bound in findView(); their summaries always show the stored value, rebuilt after
         * every change.
         */
        Preference mRequestStatusIntervalPref; // interval
        Preference mStartTimePref; // start time
        Preference mEndTimePref; // end time
        private CheckBoxPreference mAlarmClock; // use alarm
        Preference mAlarmDuration; // alarm time
        Preference mAlarmMute;
        Preference mAlarmRingtone; // ringtone
        private SharedPreferences mSaveDataPref;
        private SharedPreferences.Editor mEditor;
        /**
         * Last stored interval, start and end, all in seconds; start and end count from midnight.
         */
        private int mRequestIntervalTime;
        private int mStartTime;
        private int mEndTime;
        /**
         * Scratch hour, minute and second shared by every load method, click branch and listener.
         * Each path sets them before it reads them, so they carry no meaning between calls.
         */
        private int mHour;
        private int mMinute;
        private int mSecond;
        /**
         * Fallbacks used when a key has no stored value, set per level in init().
         */
        private int mInitRequestIntervalTime;
        private int mInitStartTime;
        private int mInitEndTime;
        /**
         * Key names for the interval, start and end of the current level; they are null until
         * init() runs.
         */
        private String mSharedPrefRequestIntervalTimeStr;
        private String mSharedPrefStartTimeStr;
        private String mSharedPrefEndTimeStr;
        private ServerMonitorPlus mServerMonitorPlus;
        /**
         * Alarm settings loaded in init(): whether the alarm is on, its duration in milliseconds,
         * the mute time in minutes, the row indices last chosen in the two dialogs, and the
         * ringtone URI and title.
         */
        private boolean useAlarm;
        private int alarmTimeOut;
        private int durationSelect;
        private int muteSelect;
        private int mute;
        private String alarmRingtoneName;
        private String alarmRingtoneTitleName;


        /**
         * Listener for the custom picker that edits the request interval in hours, minutes and
         * seconds.
         */
        private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute, int second) {
                mHour = hourOfDay;
                mMinute = minute;
                mSecond = second;
                // Only non-zero parts enter the format string, and the placeholders are
                // positional, so unused arguments are ignored. For 0 h 5 min 30 s the string is
                // "%2$s " + minute label + " %3$s " + second label, giving "5 <minute> 30
                // <second>", and 5 * 60 + 30 = 330 seconds is saved.
                String thetimeStr = (mHour != 0 ? "%1$s " + getString(R.string.hour_lowercase) + " " : "")
                        + (mMinute != 0 ? "%2$s " + getString(R.string.minute_lowercase) + " " : "")
                        + (mSecond != 0 ? "%3$s " + getString(R.string.second_lowercase) : "");
                String theTime = String.format(thetimeStr, mHour, mMinute, mSecond);
                // A total of zero shows the interval_error toast and saves nothing, so this
                // listener never stores a zero interval and the summary keeps the old value.
                if ((mHour * 3600) + (mMinute * 60) + mSecond != 0 ) {
                    mRequestStatusIntervalPref.setSummary(theTime);
                    // Save the data to request status interval file
                    mEditor.putInt(mSharedPrefRequestIntervalTimeStr, (mHour * 3600) + (mMinute * 60) + mSecond);
                    mEditor.commit();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.interval_error), Toast.LENGTH_SHORT).show();
                }

            }
        };
        /**
         * Validates a new start of the active period against the stored end. A start at or after
         * the end, such as 19:00 (68400) against 18:00 (64800), is refused and the picker reopens;
         * nothing is saved on that path.
         */
        private android.app.TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
                // Reads the end from storage rather than mEndTime, so it sees an end committed
                // earlier in this session; the fallback 86400 - 60 = 86340 is 23:59.
                int endTime = mSaveDataPref.getInt(mSharedPrefEndTimeStr, 86400 - 60);
                if ((hour * 3600) + (minute * 60) >= endTime) {
                    Toast.makeText(getActivity(), getString(R.string.start_time_should_be_less), Toast.LENGTH_LONG).show();
                    // The scratch fields are reloaded from the saved start so the reopened picker
                    // shows the last accepted time, not the refused one.
                    mStartTime = mSaveDataPref.getInt(mSharedPrefStartTimeStr, mInitStartTime);
                    mHour = mStartTime / 3600;
                    mMinute = (mStartTime % 3600) / 60;
                    // Reopening with this same listener repeats the check on the next choice,
                    // until a valid time is set or the dialog is dismissed.
                    android.app.TimePickerDialog startTimePickerDialog = new android.app.TimePickerDialog(getActivity(), android.app.AlertDialog.THEME_HOLO_DARK, mStartTimeSetListener, mHour, mMinute, true);
                    startTimePickerDialog.show();
                } else {
                    mHour = hour;
                    mMinute = minute;
                    // Builds hours, colon, minutes, padding single digits with the zero string;
                    // 7:05 gives "07" and "05".
                    String theTimeStr = "%1$s" + getString(R.string.colon) + "%2$s";
                    String mHourStr;
                    if (mHour < 10) {
                        mHourStr = getString(R.string.zero) + Integer.toString(mHour);
                    } else {
                        mHourStr = Integer.toString(mHour);
                    }
                    String mMinuteStr;
                    if (mMinute < 10) {
                        mMinuteStr = getString(R.string.zero) + Integer.toString(mMinute);
                    } else {
                        mMinuteStr = Integer.toString(mMinute);
                    }
                    String theTime = String.format(theTimeStr, mHourStr, mMinuteStr);
                    mStartTimePref.setSummary(theTime);
                    // Saves seconds since midnight; this picker has no seconds field, so 7:05 is
                    // stored as 25500.
                    mEditor.putInt(mSharedPrefStartTimeStr, (mHour * 3600) + (mMinute * 60));
                    mEditor.commit();
                }
            }
        };
        /**
         * Mirror of the start listener: the end must be strictly later than the stored start, so
         * an end equal to the start is refused as well.
         */
        private android.app.TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
                // With no saved start the fallback is 0, so any end after 00:00 is accepted.
                int startTime = mSaveDataPref.getInt(mSharedPrefStartTimeStr, 0);
                if ((hour * 3600) + (minute * 60) <= startTime) {
                    Toast.makeText(getActivity(), getString(R.string.end_time_should_be_greater), Toast.LENGTH_LONG).show();
                    // As in the start listener, the refused value is dropped and the picker
                    // reopens at the last saved end.
                    mEndTime = mSaveDataPref.getInt(mSharedPrefEndTimeStr, mInitEndTime);
                    mHour = mEndTime / 3600;
                    mMinute = (mEndTime % 3600) / 60;
                    android.app.TimePickerDialog endTimePickerDialog = new android.app.TimePickerDialog(getActivity(), android.app.AlertDialog.THEME_HOLO_DARK, mEndTimeSetListener, mHour, mMinute, true);
                    endTimePickerDialog.show();
                } else {
                    mHour = hour;
                    mMinute = minute;
                    String theTimeStr = "%1$s" + getString(R.string.colon) + "%2$s";
                    String mHourStr;
                    if (mHour < 10) {
                        mHourStr = getString(R.string.zero) + Integer.toString(mHour);
                    } else {
                        mHourStr = Integer.toString(mHour);
                    }
                    String mMinuteStr;
                    if (mMinute < 10) {
                        mMinuteStr = getString(R.string.zero) + Integer.toString(mMinute);
                    } else {
                        mMinuteStr = Integer.toString(mMinute);
                    }
                    String theTime = String.format(theTimeStr, mHourStr, mMinuteStr);
                    mEndTimePref.setSummary(theTime);
                    // Same encoding as the start time; 23:59 is 23 * 3600 + 59 * 60 = 86340, the
                    // default end.
                    mEditor.putInt(mSharedPrefEndTimeStr, (mHour * 3600) + (mMinute * 60));
                    mEditor.commit();
                }
            }
        };

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // The steps below must run in this order: init() needs mSaveDataPref and sets the key
            // names, findView() binds the rows, and only then can the load methods read keys and
            // write summaries.
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.priorityfragment);

            // The cast throws ClassCastException unless the application object is a
            // ServerMonitorPlus.
            mServerMonitorPlus = (ServerMonitorPlus) getActivity().getApplicationContext();
            // All three priority levels share this one file; only the key names keep them apart.
            mSaveDataPref = getActivity().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // One editor serves the fragment's whole life. Each change is written with commit(),
            // which writes synchronously, so a value is stored before any later read of the same
            // key.
            mEditor = mSaveDataPref.edit();
            // The fragment sets the static code from its host's intent itself rather than relying
            // on the activity's own read.
            mPriorityCode = getActivity().getIntent().getIntExtra("priority_type", 0);
            init();
            findView();
            loadRequestStatusIntervalPreference(mSaveDataPref);
            loadStartTimePreference(mSaveDataPref);
            loadEndTimePreference(mSaveDataPref);
            loadEnableAlarm();
        }

        /**
         * The keys must match those in R.xml.priorityfragment. The alarm rows are cast, so their
         * XML types must be CheckBoxPreference and PreferenceScreen, or ClassCastException
         * follows.
         */
        void findView() {
            mRequestStatusIntervalPref = findPreference("request_status_interval");
            mStartTimePref = findPreference("start_time");
            mEndTimePref = findPreference("end_time");
            mAlarmClock = (CheckBoxPreference) findPreference("request_alarm_clock");
            mAlarmDuration = (PreferenceScreen) findPreference("alarm_clock_time");
            mAlarmMute = (PreferenceScreen) findPreference("alarm_mute_time");
            mAlarmRingtone = (PreferenceScreen) findPreference("alarm_ringtone");
        }

        /**
         * Chooses the keys and defaults for the current level. Default intervals are 120, 300 and
         * 600 seconds for high, normal and low; every level defaults to a period from 0 to 86340
         * (00:00 to 23:59). Alarm values default to off, 300000 ms, 60 minutes of mute, row 0 in
         * both dialogs and a null ringtone. A code other than 1, 2 or 3 matches no branch and sets
         * nothing.
         */
        void init() {
            if (mPriorityCode == 3) {
                mInitRequestIntervalTime = 2 * 60;
                mInitStartTime = 0;
                mInitEndTime = 24 * 3600 - 60;
                mSharedPrefRequestIntervalTimeStr = "high_priority_request_status_interval_data";
                mSharedPrefStartTimeStr = "high_priority_request_period_start_time_data";
                mSharedPrefEndTimeStr = "high_priority_request_period_end_time_data";
                durationSelect = mSaveDataPref.getInt("high_alarm_duration_select_data", 0);
                muteSelect = mSaveDataPref.getInt("high_alarm_mute_select_data", 0);
                alarmTimeOut = mSaveDataPref.getInt("high_alarm_duration_data", 300000);
                mute = mSaveDataPref.getInt("high_alarm_mute_data", 60);
                alarmRingtoneName = mSaveDataPref.getString("high_alarm_ringtone", null);
                alarmRingtoneTitleName = mSaveDataPref.getString("high_alarm_ringtone_name", null);
                useAlarm = mSaveDataPref.getBoolean("high_use_alarm_data", false);
            } else if (mPriorityCode == 2) {
                mInitRequestIntervalTime = 5 * 60;
                mInitStartTime = 0;
                mInitEndTime = 24 * 3600 - 60;
                mSharedPrefRequestIntervalTimeStr = "normal_priority_request_status_interval_data";
                mSharedPrefStartTimeStr = "normal_priority_request_period_start_time_data";
                mSharedPrefEndTimeStr = "normal_priority_request_period_end_time_data";
                durationSelect = mSaveDataPref.getInt("normal_alarm_duration_select_data", 0);
                muteSelect = mSaveDataPref.getInt("normal_alarm_mute_select_data", 0);
                alarmTimeOut = mSaveDataPref.getInt("normal_alarm_duration_data", 300000);
                mute = mSaveDataPref.getInt("normal_alarm_mute_data", 60);
                alarmRingtoneName = mSaveDataPref.getString("normal_alarm_ringtone", null);
                alarmRingtoneTitleName = mSaveDataPref.getString("normal_alarm_ringtone_name", null);
                useAlarm = mSaveDataPref.getBoolean("normal_use_alarm_data", false);
            } else if (mPriorityCode == 1) {
                mInitRequestIntervalTime = 10 * 60;
                mInitStartTime = 0;
                mInitEndTime = 24 * 3600 - 60;
                mSharedPrefRequestIntervalTimeStr = "low_priority_request_status_interval_data";
                mSharedPrefStartTimeStr = "low_priority_request_period_start_time_data";
                mSharedPrefEndTimeStr = "low_priority_request_period_end_time_data";
                durationSelect = mSaveDataPref.getInt("low_alarm_duration_select_data", 0);
                muteSelect = mSaveDataPref.getInt("low_alarm_mute_select_data", 0);
                alarmTimeOut = mSaveDataPref.getInt("low_alarm_duration_data", 300000);
                mute = mSaveDataPref.getInt("low_alarm_mute_data", 60);
                alarmRingtoneName = mSaveDataPref.getString("low_alarm_ringtone", null);
                alarmRingtoneTitleName = mSaveDataPref.getString("low_alarm_ringtone_name", null);
                useAlarm = mSaveDataPref.getBoolean("low_use_alarm_data", false);
            }

        }

        /**
         * Splits the stored interval into parts for the summary; 3725 seconds gives 1 hour, 2
         * minutes and 5 seconds, and the normal default 300 shows only the minute part.
         */
        private void loadRequestStatusIntervalPreference(SharedPreferences set) {
            // get saved data
            mRequestIntervalTime = set.getInt(mSharedPrefRequestIntervalTimeStr, mInitRequestIntervalTime);
            mHour = mRequestIntervalTime / 3600;
            mMinute = (mRequestIntervalTime % 3600) / 60;
            // (x % 3600) % 60 equals x % 60, the leftover seconds.
            mSecond = (mRequestIntervalTime % 3600) % 60;

            String theTimeStr = (mHour != 0 ? "%1$s " + getString(R.string.hour_lowercase) + " " : "")
                    + (mMinute != 0 ? "%2$s " + getString(R.string.minute_lowercase) + " " : "")
                    + (mSecond != 0 ? "%3$s " + getString(R.string.second_lowercase) : "");
            String theTime = String.format(theTimeStr, mHour, mMinute, mSecond);
            mRequestStatusIntervalPref.setSummary(theTime);
        }

        /**
         * Shows the stored start, in seconds since midnight, as zero-padded hours and minutes; any
         * seconds remainder is dropped.
         */
        private void loadStartTimePreference(SharedPreferences set) {
            // get saved data
            mStartTime = set.getInt(mSharedPrefStartTimeStr, mInitStartTime);
            mHour = mStartTime / 3600;
            mMinute = (mStartTime % 3600) / 60;
            String theTimeStr = "%1$s" + getString(R.string.colon) + "%2$s";
            String mHourStr;
            if (mHour < 10) {
                mHourStr = getString(R.string.zero) + Integer.toString(mHour);
            } else {
                mHourStr = Integer.toString(mHour);
            }
            String mMinuteStr;
            if (mMinute < 10) {
                mMinuteStr = getString(R.string.zero) + Integer.toString(mMinute);
            } else {
                mMinuteStr = Integer.toString(mMinute);
            }
            String theTime = String.format(theTimeStr, mHourStr, mMinuteStr);
            mStartTimePref.setSummary(theTime);
        }

        /**
         * Same as the start loader; the default 86340 shows as 23 and 59.
         */
        private void loadEndTimePreference(SharedPreferences set) {
            // get saved data
            mEndTime = set.getInt(mSharedPrefEndTimeStr, mInitEndTime);
            mHour = mEndTime / 3600;
            mMinute = (mEndTime % 3600) / 60;
            String theTimeStr = "%1$s" + getString(R.string.colon) + "%2$s";
            String mHourStr;
            if (mHour < 10) {
                mHourStr = getString(R.string.zero) + Integer.toString(mHour);
            } else {
                mHourStr = Integer.toString(mHour);
            }
            String mMinuteStr;
            if (mMinute < 10) {
                mMinuteStr = getString(R.string.zero) + Integer.toString(mMinute);
            } else {
                mMinuteStr = Integer.toString(mMinute);
            }
            String theTime = String.format(theTimeStr, mHourStr, mMinuteStr);
            mEndTimePref.setSummary(theTime);
        }

        /**
         * Fills the alarm rows from the values init() loaded; it writes to storage only when no
         * ringtone title is stored.
         */
        private void loadEnableAlarm() {
            String durationString;
            // Durations under one minute show in seconds, with no space before the label: 30000
            // gives "30" and the second label. Longer ones show whole minutes: 120000 gives "2 "
            // and the minute label.
            if (alarmTimeOut < 60000)
                durationString = (alarmTimeOut / 1000) + getString(R.string.second_lowercase);
            else
                durationString = (alarmTimeOut / 60000) + " " + getString(R.string.minute_lowercase);
            mAlarmDuration.setSummary(durationString);
            String muteString;
            // Of the values mAlarmMuteclick stores (60 down to 10) and the default 60, only 60 is
            // above 50; it shows as 60 / 60 = 1 with the hour label, and the rest show as minutes.
            if (mute > 50)
                muteString = getString(R.string.mute_message) + " " + (mute / 60) + " " + getString(R.string.h_lowercase);
            else
                muteString = getString(R.string.mute_message) + " " + mute + " " + getString(R.string.minute_lowercase);
            mAlarmMute.setSummary(muteString);
            mAlarmClock.setChecked(useAlarm);
            // A stored title, including the silent label set by onActivityResult, is shown as is.
            if (alarmRingtoneTitleName != null)
                mAlarmRingtone.setSummary(alarmRingtoneTitleName);
            else {
                // With no stored title the summary shows the default label, and the default alarm
                // URI is stored under the ringtone key only; the title key stays empty, so this
                // repeats on each load until a ringtone is picked.
                mAlarmRingtone.setSummary(getString(R.string.default_ringtone));
                // getDefaultUri returns the settings URI that follows the system default alarm
                // sound rather than a fixed sound file.
                Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (mPriorityCode == 3) {
                    mEditor.putString("high_alarm_ringtone", alarmUri.toString());
                } else if (mPriorityCode == 2) {
                    mEditor.putString("normal_alarm_ringtone", alarmUri.toString());
                } else if (mPriorityCode == 1) {
                    mEditor.putString("low_alarm_ringtone", alarmUri.toString());
                }
                mEditor.commit();
            }
        }

        /**
         * Dispatches a tap on one of this screen's rows. The three time rows reread their stored
         * value before opening a picker, so the dialog starts at what is saved, not at leftover
         * scratch values. Results arrive later through the listeners above, the dialog callbacks
         * or onActivityResult.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            if (preference == mRequestStatusIntervalPref) {
                // get saved data
                mRequestIntervalTime = mSaveDataPref.getInt(mSharedPrefRequestIntervalTimeStr, mInitRequestIntervalTime);
                mHour = mRequestIntervalTime / 3600;
                mMinute = (mRequestIntervalTime % 3600) / 60;
                mSecond = (mRequestIntervalTime % 3600) % 60;
                // The custom picker takes hours, minutes and seconds in 24-hour mode; the
                // high-priority default 120 opens at 0:02:00.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), mTimeSetListener, mHour, mMinute, mSecond, true);
                timePickerDialog.show();
            } else if (preference == mStartTimePref) {
                // get saved data
                mStartTime = mSaveDataPref.getInt(mSharedPrefStartTimeStr, mInitStartTime);
                mHour = mStartTime / 3600;
                mMinute = (mStartTime % 3600) / 60;

                // The platform picker has no seconds, so start and end are set to the minute.
                android.app.TimePickerDialog startTimePickerDialog = new android.app.TimePickerDialog(getActivity(), android.app.AlertDialog.THEME_HOLO_DARK, mStartTimeSetListener, mHour, mMinute, true);
                startTimePickerDialog.show();
            } else if (preference == mEndTimePref) {
                // get saved data
                mEndTime = mSaveDataPref.getInt(mSharedPrefEndTimeStr, mInitEndTime);
                mHour = mEndTime / 3600;
                mMinute = (mEndTime % 3600) / 60;
                android.app.TimePickerDialog endTimePickerDialog = new android.app.TimePickerDialog(getActivity(), android.app.AlertDialog.THEME_HOLO_DARK, mEndTimeSetListener, mHour, mMinute, true);
                endTimePickerDialog.show();
            } else if (preference == mAlarmRingtone) {
                // Launches the system ringtone picker for alarm sounds, offering both a default
                // entry and silence.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                // The picker opens on the stored URI, or on the system default alarm when none is
                // stored.
                if (alarmRingtoneName != null) {
                    // The stored string was written with Uri.toString(), so parsing it gives back
                    // the same URI.
                    Uri alarmUri = Uri.parse(alarmRingtoneName);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmUri);
                    Log.d("SSS", "onPreferenceTreeClick: " + "alarmUri不为空" + alarmUri);
                } else {
                    Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmUri);
                    Log.d("SSS", "onPreferenceTreeClick: " + "alarmUri默认");
                }
                // The answer comes back in onActivityResult under ALARM_RINGTONE_PICKED.
                startActivityForResult(intent, ALARM_RINGTONE_PICKED);
            } else if (preference == mAlarmClock) {
                // The CheckBoxPreference toggles itself before this callback runs, so isChecked()
                // is the new state and that is what gets stored.
                if (mPriorityCode == 3) {
                    mEditor.putBoolean("high_use_alarm_data", mAlarmClock.isChecked());
                } else if (mPriorityCode == 2) {
                    mEditor.putBoolean("normal_use_alarm_data", mAlarmClock.isChecked());
                } else if (mPriorityCode == 1) {
                    mEditor.putBoolean("low_use_alarm_data", mAlarmClock.isChecked());
                }
                mEditor.commit();
            } else if (preference == mAlarmDuration) {
                //AlertDialog的设置
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alarm_duration))
                        .setSingleChoiceItems(getResources().getStringArray(R.array.alarm_duration), durationSelect, new DialogInterface.OnClickListener() {

                            // Saves the chosen row's duration and shows the returned label. The
                            // dialog opens on durationSelect, which mAlarmTimeclick updates, so it
                            // reopens on the last choice.
                            public void onClick(DialogInterface dialog, int which) {
                                mAlarmDuration.setSummary(mAlarmTimeclick(which));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.button_cancel), null)
                        .show();
            } else if (preference == mAlarmMute) {
                //AlertDialog的设置
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alarm_mute))
                        .setSingleChoiceItems(getResources().getStringArray(R.array.alarm_mute), muteSelect, new DialogInterface.OnClickListener() {
                            // Same for the mute list, preselected with muteSelect; the returned
                            // label already carries the mute message.
                            public void onClick(DialogInterface dialog, int which) {
                                mAlarmMute.setSummary(mAlarmMuteclick(which));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.button_cancel), null)
                        .show();
            }

            // Returns the default result for every row, including the ones handled above.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        // 时间设置
        protected String mAlarmTimeclick(int tag) {
            // Maps the dialog row to a duration and stores both the milliseconds and the row under
            // the current level's keys: 0 is 5 min (300000), 1 is 2 min (120000), 2 is 1 min
            // (60000), 3 is 30 s (30000), 4 is 10 s (10000). Any code other than 3 or 2 writes the
            // low keys. A row outside 0 to 4 matches no case, saves nothing and returns null.
            String string = null;
            switch (tag) {
                case 0:
                    // Setting durationSelect makes the next duration dialog open on this row.
                    durationSelect = 0;
                    string = getString(R.string.h5_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_duration_data", 5 * 60 * 1000);
                        mEditor.putInt("high_alarm_duration_select_data", 0);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_duration_data", 5 * 60 * 1000);
                        mEditor.putInt("normal_alarm_duration_select_data", 0);
                    } else {
                        mEditor.putInt("low_alarm_duration_data", 5 * 60 * 1000);
                        mEditor.putInt("low_alarm_duration_select_data", 0);
                    }
                    mEditor.commit();
                    break;
                case 1:
                    durationSelect = 1;
                    string = getString(R.string.h2_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_duration_data", 2 * 60 * 1000);
                        mEditor.putInt("high_alarm_duration_select_data", 1);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_duration_data", 2 * 60 * 1000);
                        mEditor.putInt("normal_alarm_duration_select_data", 1);
                    } else {
                        mEditor.putInt("low_alarm_duration_data", 2 * 60 * 1000);
                        mEditor.putInt("low_alarm_duration_select_data", 1);
                    }
                    mEditor.commit();
                    break;
                case 2:
                    durationSelect = 2;
                    string = getString(R.string.h1_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_duration_data", 1 * 60 * 1000);
                        mEditor.putInt("high_alarm_duration_select_data", 2);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_duration_data", 1 * 60 * 1000);
                        mEditor.putInt("normal_alarm_duration_select_data", 2);
                    } else {
                        mEditor.putInt("low_alarm_duration_data", 1 * 60 * 1000);
                        mEditor.putInt("low_alarm_duration_select_data", 2);
                    }
                    mEditor.commit();
                    break;
                case 3:
                    durationSelect = 3;
                    string = getString(R.string.h30_s);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_duration_data", 30 * 1000);
                        mEditor.putInt("high_alarm_duration_select_data", 3);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_duration_data", 30 * 1000);
                        mEditor.putInt("normal_alarm_duration_select_data", 3);
                    } else {
                        mEditor.putInt("low_alarm_duration_data", 30 * 1000);
                        mEditor.putInt("low_alarm_duration_select_data", 3);
                    }
                    mEditor.commit();
                    break;
                case 4:
                    durationSelect = 4;
                    string = getString(R.string.h10_s);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_duration_data", 10 * 1000);
                        mEditor.putInt("high_alarm_duration_select_data", 4);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_duration_data", 10 * 1000);
                        mEditor.putInt("normal_alarm_duration_select_data", 4);
                    } else {
                        mEditor.putInt("low_alarm_duration_data", 10 * 1000);
                        mEditor.putInt("low_alarm_duration_select_data", 4);
                    }
                    mEditor.commit();
                    break;
            }
            return string;
        }

        // 静音设置
        protected String mAlarmMuteclick(int tag) {
            // Maps the dialog row to a mute time in minutes, 60 for row 0 down to 10 for row 5 in
            // steps of 10, and stores both the minutes and the row under the current level's keys.
            // Any code other than 3 or 2 writes the low keys.
            String string = null;
            switch (tag) {
                case 0:
                    muteSelect = 0;
                    string = getString(R.string.t60_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_mute_data", 60);
                        mEditor.putInt("high_alarm_mute_select_data", 0);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_mute_data", 60);
                        mEditor.putInt("normal_alarm_mute_select_data", 0);
                    } else {
                        mEditor.putInt("low_alarm_mute_data", 60);
                        mEditor.putInt("low_alarm_mute_select_data", 0);
                    }
                    mEditor.commit();
                    break;
                case 1:
                    muteSelect = 1;
                    string = getString(R.string.t50_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_mute_data", 50);
                        mEditor.putInt("high_alarm_mute_select_data", 1);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_mute_data", 50);
                        mEditor.putInt("normal_alarm_mute_select_data", 1);
                    } else {
                        mEditor.putInt("low_alarm_mute_data", 50);
                        mEditor.putInt("low_alarm_mute_select_data", 1);
                    }
                    mEditor.commit();
                    break;
                case 2:
                    muteSelect = 2;
                    string = getString(R.string.t40_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_mute_data", 40);
                        mEditor.putInt("high_alarm_mute_select_data", 2);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_mute_data", 40);
                        mEditor.putInt("normal_alarm_mute_select_data", 2);
                    } else {
                        mEditor.putInt("low_alarm_mute_data", 40);
                        mEditor.putInt("low_alarm_mute_select_data", 2);
                    }
                    mEditor.commit();
                    break;
                case 3:
                    muteSelect = 3;
                    string = getString(R.string.t30_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_mute_data", 30);
                        mEditor.putInt("high_alarm_mute_select_data", 3);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_mute_data", 30);
                        mEditor.putInt("normal_alarm_mute_select_data", 3);
                    } else {
                        mEditor.putInt("low_alarm_mute_data", 30);
                        mEditor.putInt("low_alarm_mute_select_data", 3);
                    }
                    mEditor.commit();
                    break;
                case 4:
                    muteSelect = 4;
                    string = getString(R.string.t20_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_mute_data", 20);
                        mEditor.putInt("high_alarm_mute_select_data", 4);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_mute_data", 20);
                        mEditor.putInt("normal_alarm_mute_select_data", 4);
                    } else {
                        mEditor.putInt("low_alarm_mute_data", 20);
                        mEditor.putInt("low_alarm_mute_select_data", 4);
                    }
                    mEditor.commit();
                    break;
                case 5:
                    muteSelect = 5;
                    string = getString(R.string.t10_min);
                    if (mPriorityCode == 3) {
                        mEditor.putInt("high_alarm_mute_data", 10);
                        mEditor.putInt("high_alarm_mute_select_data", 5);
                    } else if (mPriorityCode == 2) {
                        mEditor.putInt("normal_alarm_mute_data", 10);
                        mEditor.putInt("normal_alarm_mute_select_data", 5);
                    } else {
                        mEditor.putInt("low_alarm_mute_data", 10);
                        mEditor.putInt("low_alarm_mute_select_data", 5);
                    }
                    mEditor.commit();
                    break;
            }
            // The summary is the mute message, a space and the row's label, in the same order
            // loadEnableAlarm builds it.
            return getString(R.string.mute_message) + " " + string;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled or failed picker returns here, so the stored ringtone and summary stay
            // unchanged.
            if (resultCode != RESULT_OK) {
                return;
            }
            switch (requestCode) {
                case ALARM_RINGTONE_PICKED:
                    // A null picked URI means the user chose the silent entry.
                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (pickedUri != null) {
                        // The title is read from the Ringtone for this URI and stored beside it,
                        // so later loads can show a name without opening the ringtone.
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), pickedUri);
                        String strRingtone = ringtone.getTitle(getActivity());
                        if (mPriorityCode == 3) {
                            mEditor.putString("high_alarm_ringtone_name", strRingtone);
                            mEditor.putString("high_alarm_ringtone", pickedUri.toString());
                            mEditor.commit();
                        } else if (mPriorityCode == 2) {
                            mEditor.putString("normal_alarm_ringtone_name", strRingtone);
                            mEditor.putString("normal_alarm_ringtone", pickedUri.toString());
                            mEditor.commit();
                        } else if (mPriorityCode == 1) {
                            mEditor.putString("low_alarm_ringtone_name", strRingtone);
                            mEditor.putString("low_alarm_ringtone", pickedUri.toString());
                            mEditor.commit();
                        }
                    } else {
                        // Silence stores the silent label as the name. putString with null removes
                        // the ringtone key, so later reads return their null default.
                        if (mPriorityCode == 3) {
                            mEditor.putString("high_alarm_ringtone_name", getString(R.string.ringtone_silent));
                            mEditor.putString("high_alarm_ringtone", null);
                        } else if (mPriorityCode == 2) {
                            mEditor.putString("normal_alarm_ringtone_name", getString(R.string.ringtone_silent));
                            mEditor.putString("normal_alarm_ringtone", null);
                        } else if (mPriorityCode == 1) {
                            mEditor.putString("low_alarm_ringtone_name", getString(R.string.ringtone_silent));
                            mEditor.putString("low_alarm_ringtone", null);
                        }
                        mEditor.commit();
                    }
                    // Reads both values back from storage: the title into a local used only for
                    // the summary, and the URI into the field, so the next picker opens on the new
                    // choice.
                    String alarmRingtoneTitleName;
                    if (mPriorityCode == 3) {
                        alarmRingtoneTitleName = mSaveDataPref.getString("high_alarm_ringtone_name", null);
                        alarmRingtoneName = mSaveDataPref.getString("high_alarm_ringtone", null);
                    } else if (mPriorityCode == 2) {
                        alarmRingtoneTitleName = mSaveDataPref.getString("normal_alarm_ringtone_name", null);
                        alarmRingtoneName = mSaveDataPref.getString("normal_alarm_ringtone", null);
                    } else {
                        alarmRingtoneTitleName = mSaveDataPref.getString("low_alarm_ringtone_name", null);
                        alarmRingtoneName = mSaveDataPref.getString("low_alarm_ringtone", null);
                    }
                    if (alarmRingtoneTitleName != null) {
                        mAlarmRingtone.setSummary(alarmRingtoneTitleName);
                    } else {
                        mAlarmRingtone.setSummary(getString(R.string.default_ringtone));
                    }
                    break;
            }
        }
    }
}
