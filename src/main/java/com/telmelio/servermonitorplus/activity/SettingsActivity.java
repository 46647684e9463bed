/*
 * Shows a settings screen and reports page start and end to the analytics agent around resume and
 * pause. The nested preference fragment keeps every setting in one private SharedPreferences file.
 * When it is created it looks up its preferences and then loads the stored values into their
 * summaries and into three static dialog indexes. A tap is routed by onPreferenceTreeClick to a
 * time picker, a single-choice dialog or the system ringtone picker. Each pick is written back and
 * committed at once, and the summary is refreshed. The ringtone pick comes back later through
 * onActivityResult.
 */
package com.telmelio.servermonitorplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.timepicker.TimePicker;
import com.telmelio.servermonitorplus.timepicker.TimePickerDialog;
import com.telmelio.servermonitorplus.util.Log;
import com.umeng.analytics.MobclickAgent;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Name of the preferences file that the fragment opens in MODE_PRIVATE; every setting read or
     * written in this file goes through it.
     */
    public static final String PREFS_NAME = "com.telmelio.servermonitorplus.xml";

    /**
     * Built once, when the class is loaded, from the external storage directory, and WWWROOT is
     * derived from it in turn.
     */
    public static final String DEFAULT_PATH = Environment
            .getExternalStorageDirectory().toString() + "/ServerMonitor";
    public static final String WWWROOT = DEFAULT_PATH + "/www";

    /**
     * Ends page tracking before the session pause, the reverse of the start-then-resume order in
     * onResume.
     */
    protected void onPause() {
        Log.i("ServerMonitor", "SettingsActivity.onPause()");
        MobclickAgent.onPageEnd("SettingsActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    protected void onDestroy() {
        Log.i("ServerMonitor", "SettingsActivity.onDestroy()");
        super.onDestroy();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings);
        // A zero elevation removes the shadow under the support action bar so that it sits flat on
        // the settings layout.
        getSupportActionBar().setElevation(0f);
    }

    protected void onRestart() {
        Log.i("ServerMonitor", "SettingsActivity.onRestart()");
        super.onRestart();
    }

    protected void onResume() {
        Log.i("ServerMonitor", "SettingsActivity.onResume()");

        MobclickAgent.onPageStart("SettingsActivity"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
        super.onResume();
    }

    protected void onStart() {
        Log.i("ServerMonitor", "SettingsActivity.onStart()");
        super.onStart();
    }

    /**
     * Preference screen backed by R.xml.settings. Each visible setting is mirrored in the shared
     * preferences file under its own data key, and the multiple-choice ones also have a
     * select_data key that holds the index of the chosen dialog item.
     */
    public static class SettingsFragment extends PreferenceFragment {
        private ServerMonitorPlus mServerMonitor;
        private Preference mRequestStatusPref;
        private Preference mStatusChartPref;
        private Preference mConnectionTimeoutPref;
        private Preference mReconnectTriesPref;
        private CheckBoxPreference mUseNotificationsPref;
        private CheckBoxPreference mBackgroundService;
        public static Preference mBackupRestore;

        /**
         * These indexes are static, so they are shared by every instance of the fragment.
         * loadPrefernece refreshes them from storage, and the click handlers update them, so the
         * next dialog opens with the last pick checked.
         */
        private static int connectionSelect; // 连接超时选择
        private static int reconnectSelect; // reconnect tries选择
        private static int statusSelect; // 曲线图显示最近

        private Toolbar mActionBar;

        private SharedPreferences mSaveDataPref;
        /**
         * Created once in onCreate and reused for every write. Each write path ends in commit(),
         * which saves to disk synchronously.
         */
        private SharedPreferences.Editor mEditor;
        private Preference mNotificationRingtone;
        /**
         * Despite its name, this holds the stored ringtone URI string read from
         * "notification_ringtone", not the ringtone's title.
         */
        private static String nontificationRingtoneName;

        /**
         * Hour, minute and second parts of the status request interval. They are shared by
         * loadPrefernece, the time-set listener and the values the time picker opens with.
         */
        private int mHour;
        private int mMinute;
        private int mSecond;

        private static final int TIME_DIALOG_ID = 0;
        /**
         * Request code for the ringtone picker, matched in onActivityResult.
         */
        private static final int NOTI_RINGTONE_PICKED = 1;

        private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @SuppressLint("StringFormatInvalid")
            public void onTimeSet(TimePicker view, int hourOfDay, int minute,
                                  int second) {
                mHour = hourOfDay;
                mMinute = minute;
                mSecond = second;

                // The format string keeps only the non-zero parts. Positional specifiers stop a
                // missing part from shifting the arguments: 0 h 5 m 30 s gives "%2$s <minute> %3$s
                // <second>", which formats to 5 and 30.
                String thetimeStr = (mHour != 0 ? "%1$s "
                        + getString(R.string.hour_lowercase) + " " : "")
                        + (mMinute != 0 ? "%2$s "
                        + getString(R.string.minute_lowercase) + " "
                        : "")
                        + (mSecond != 0 ? "%3$s "
                        + getString(R.string.second_lowercase) : "");
                String theTime = String.format(thetimeStr, mHour, mMinute,
                        mSecond);
                // A zero total is rejected. Any other value is stored as total seconds, for
                // example 1 h 2 m 3 s becomes 3600 + 120 + 3 = 3723.
                if ((mHour * 3600 + mMinute * 60 + mSecond) != 0) {
                    mRequestStatusPref.setSummary(theTime);
                    mEditor.putInt("request_status_interval_data", mHour
                            * 3600 + mMinute * 60 + mSecond);
                    mEditor.commit();
                } else {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.interval_error),
                            Toast.LENGTH_SHORT).show();
                    // The dialog reopens at the stored interval, not at zero.
                    loadPrefernece(mSaveDataPref);
                }
            }
        };

        /**
         * The order matters here. The preference hierarchy must be inflated before findPreference
         * can look it up, and the fields it fills must be set before loadPrefernece dereferences
         * them.
         */
        public void onCreate(Bundle savedInstanceState) {
            Log.i("ServerMonitor", "SettingsActivity.onCreate");
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            mServerMonitor = (ServerMonitorPlus) getActivity()
                    .getApplicationContext();

            mSaveDataPref = getActivity().getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            mEditor = mSaveDataPref.edit();
            findPreference();
            loadPrefernece(mSaveDataPref);
        }

        /**
         * Caches the preference objects. The casts require the XML to declare these keys with
         * matching types, and a key absent from the XML leaves its field null, which
         * loadPrefernece would then dereference.
         */
        private void findPreference() {
            mRequestStatusPref = (PreferenceScreen) findPreference("request_status_interval");
            mConnectionTimeoutPref = (PreferenceScreen) findPreference("connection_timerout");
            mReconnectTriesPref = (PreferenceScreen) findPreference("reconnect_tries");
            mUseNotificationsPref = (CheckBoxPreference) findPreference("use_notifications");
            mNotificationRingtone = (PreferenceScreen) findPreference("notification_ringtone");
            mBackgroundService = (CheckBoxPreference) findPreference("background_service");
            mStatusChartPref = (PreferenceScreen) findPreference("status_chart");
        }

        @SuppressLint("StringFormatInvalid")
        private void loadPrefernece(SharedPreferences set) {
            // The default is 300 seconds. The stored seconds are split into parts: 3723 gives 3723
            // / 3600 = 1 hour, (3723 % 3600) / 60 = 2 minutes and 3723 % 3600 % 60 = 3 seconds,
            // while 300 gives 0 h 5 m 0 s.
            int wheeldata = set.getInt("request_status_interval_data", 300);// 默认5分钟
            mHour = wheeldata / 3600;
            mMinute = (wheeldata % 3600) / 60;
            mSecond = (wheeldata % 3600) % 60;

            String thetimeStr = (mHour != 0 ? "%1$s "
                    + getString(R.string.hour_lowercase) + " " : "")
                    + (mMinute != 0 ? "%2$s "
                    + getString(R.string.minute_lowercase) + " " : "")
                    + (mSecond != 0 ? "%3$s "
                    + getString(R.string.second_lowercase) : "");
            // If all three parts are zero, the format string is empty and so is the summary.
            String theTime = String.format(thetimeStr, mHour, mMinute, mSecond);
            mRequestStatusPref.setSummary(theTime);

            // The default indexes match the default values: timeout index 3 is 30000 ms in
            // mConnectionTimeoutPrefclick, and status index 0 is 24 hours.
            connectionSelect = set.getInt("connection_timeout_select_data", 3);
            reconnectSelect = set.getInt("reconnect_tries_select_data", 0);
            statusSelect = set.getInt("status_chart_display_select_data", 0);

            int timeout = set.getInt("connection_timeout_data", 30000);
            String timeString;
            // Values above 500 are shown in whole seconds by integer division, so 30000 gives "30"
            // plus the second label. Among the values the dialog writes, only 500 falls through to
            // the millisecond label.
            if (timeout > 500) {
                timeString = (timeout / 1000) + getString(R.string.second_lowercase);
            } else {
                timeString = timeout + getString(R.string.millisecond_lowercase);
            }
            mConnectionTimeoutPref.setSummary(timeString);
            // Zero tries gets its own label. Any other count is put into the para_timers format
            // string.
            if (set.getInt("reconnect_tries_data", 0) != 0) {
                mReconnectTriesPref
                        .setSummary(String.format(
                                getString(R.string.para_timers),
                                set.getInt("reconnect_tries_data", 0)));
            } else {
                mReconnectTriesPref.setSummary(getString(R.string.zero_time));
            }
            mUseNotificationsPref.setChecked(set.getBoolean(
                    "use_notifications_data", false));
            // The background-service checkbox is stored under "exit_reminder_data" and is checked
            // by default.
            mBackgroundService.setChecked(set.getBoolean("exit_reminder_data",
                    true));

            // The title is written only by onActivityResult, so it stays null, and the summary
            // shows the default label, until a ringtone is picked.
            String notificationRingtoneTitleName = set.getString(
                    "notification_ringtone_name", null);
            if (notificationRingtoneTitleName != null) {
                mNotificationRingtone.setSummary(notificationRingtoneTitleName);
            } else {
                mNotificationRingtone.setSummary(getString(R.string.default_ringtone));
            }

            // Periods below 73 (24, 48 or 72) are shown as a number of hours. The one-week value
            // of 168, or any other larger value, shows the week label.
            if (set.getInt("status_chart_display_period_data", 24) < 73) {
                String s = set.getInt("status_chart_display_period_data", 24) + " " + getString(R.string.hours_lowercase);
                mStatusChartPref.setSummary(s);
            } else {
                mStatusChartPref.setSummary(getString(R.string.week_1));
            }
        }

        /**
         * Dispatches on the identity of the cached preference objects. Every branch falls through
         * to the superclass call, which supplies the return value.
         */
        public boolean onPreferenceTreeClick(
                PreferenceScreen preferenceScreen, Preference preference) {

            if (preference == mRequestStatusPref) {

                // The picker opens at the current interval parts. A confirmed pick goes to
                // mTimeSetListener, which stores it.
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getActivity(), mTimeSetListener, mHour, mMinute,
                        mSecond, true);

                timePickerDialog.show();
            } else if (preference == mConnectionTimeoutPref) {
                // The item at connectionSelect is shown as checked. Picking an item stores it and
                // dismisses the dialog, while Cancel closes it without writing anything.
                new AlertDialog.Builder(getActivity()).setTitle(
                        getString(R.string.connection_timerout)).setSingleChoiceItems(
                        getResources().getStringArray(R.array.connection_timeout),
                        connectionSelect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mConnectionTimeoutPref
                                        .setSummary(mConnectionTimeoutPrefclick(which));
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.button_cancel), null).show();
            } else if (preference == mReconnectTriesPref) {
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.reconnect_tries)).setSingleChoiceItems(
                        getResources().getStringArray(R.array.reconnect_tries),
                        reconnectSelect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mReconnectTriesPref
                                        .setSummary(mReconnectTriesPrefclick(which));
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.button_cancel), null).show();

            } else if (preference == mNotificationRingtone) {
                // Asks the system picker for notification sounds and offers both a default entry
                // and a silent entry.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                nontificationRingtoneName = mSaveDataPref.getString("notification_ringtone", null);
                // Marks the current choice in the picker: the stored URI if there is one,
                // otherwise the system default notification sound.
                if (nontificationRingtoneName != null) {
                    Uri notificationUri = Uri.parse(nontificationRingtoneName);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            notificationUri);
                } else {
                    Uri notificationUri = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            notificationUri);
                }
                // The chosen sound is delivered to onActivityResult under NOTI_RINGTONE_PICKED.
                startActivityForResult(intent, NOTI_RINGTONE_PICKED);// 自定义指定选择铃声界面
            } else if (preference == mStatusChartPref) {
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.status_chart_display_period)).setSingleChoiceItems(
                        getResources().getStringArray(R.array.status_chart),
                        statusSelect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mStatusChartPref
                                        .setSummary(mStatusChartPrefclick(which));
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.button_cancel), null).show();
            } else if (preference == mUseNotificationsPref) {
                // The checkbox has already flipped its own state before this callback, so
                // isChecked() is the new value being saved.
                mEditor.putBoolean("use_notifications_data",
                        mUseNotificationsPref.isChecked());
                mEditor.commit();
            } else if (preference == mBackgroundService) {
                mEditor.putBoolean("exit_reminder_data",
                        mBackgroundService.isChecked());
                mEditor.commit();
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * For which from 0 to 5, stores both the count and the index, both equal to which, and
         * returns the matching label. Any other index stores nothing and returns null.
         */
        protected String mReconnectTriesPrefclick(int which) {
            String string = null;
            switch (which) {
                case 0:
                    reconnectSelect = 0;
                    string = getString(R.string.zero_time);
                    mEditor.putInt("reconnect_tries_data", 0);
                    mEditor.putInt("reconnect_tries_select_data", 0);
                    mEditor.commit();
                    break;
                case 1:
                    reconnectSelect = 1;
                    string = getString(R.string.one_time);
                    mEditor.putInt("reconnect_tries_data", 1);
                    mEditor.putInt("reconnect_tries_select_data", 1);
                    mEditor.commit();
                    break;
                case 2:
                    reconnectSelect = 2;
                    string = getString(R.string.two_times);
                    mEditor.putInt("reconnect_tries_data", 2);
                    mEditor.putInt("reconnect_tries_select_data", 2);
                    mEditor.commit();
                    break;
                case 3:
                    reconnectSelect = 3;
                    string = getString(R.string.thr_times);
                    mEditor.putInt("reconnect_tries_data", 3);
                    mEditor.putInt("reconnect_tries_select_data", 3);
                    mEditor.commit();
                    break;
                case 4:
                    reconnectSelect = 4;
                    string = getString(R.string.fou_times);
                    mEditor.putInt("reconnect_tries_data", 4);
                    mEditor.putInt("reconnect_tries_select_data", 4);
                    mEditor.commit();
                    break;
                case 5:
                    reconnectSelect = 5;
                    string = getString(R.string.fiv_times);
                    mEditor.putInt("reconnect_tries_data", 5);
                    mEditor.putInt("reconnect_tries_select_data", 5);
                    mEditor.commit();
                    break;
            }
            return string;
        }

        /**
         * Maps the dialog index to a timeout in milliseconds, from 0 → 60000 down to 9 → 500, in
         * steps of 10000 until index 5 (10000). After that come 5000, 2000, 1000 and 500. An index
         * outside 0–9 returns null and writes nothing.
         */
        protected String mConnectionTimeoutPrefclick(int which) {
            String string = null;
            switch (which) {
                case 0:
                    connectionSelect = 0;
                    string = getString(R.string.h600_ms);
                    mEditor.putInt("connection_timeout_data", 60000);
                    mEditor.putInt("connection_timeout_select_data", 0);
                    mEditor.commit();
                    break;
                case 1:
                    connectionSelect = 1;
                    string = getString(R.string.h500_ms);
                    mEditor.putInt("connection_timeout_data", 50000);
                    mEditor.putInt("connection_timeout_select_data", 1);
                    mEditor.commit();
                    break;
                case 2:
                    connectionSelect = 2;
                    string = getString(R.string.h400_ms);
                    mEditor.putInt("connection_timeout_data", 40000);
                    mEditor.putInt("connection_timeout_select_data", 2);
                    mEditor.commit();
                    break;
                case 3:
                    connectionSelect = 3;
                    string = getString(R.string.h300_ms);
                    mEditor.putInt("connection_timeout_data", 30000);
                    mEditor.putInt("connection_timeout_select_data", 3);
                    mEditor.commit();
                    break;
                case 4:
                    connectionSelect = 4;
                    string = getString(R.string.h200_ms);
                    mEditor.putInt("connection_timeout_data", 20000);
                    mEditor.putInt("connection_timeout_select_data", 4);
                    mEditor.commit();
                    break;
                case 5:
                    connectionSelect = 5;
                    string = getString(R.string.h100_ms);
                    mEditor.putInt("connection_timeout_data", 10000);
                    mEditor.putInt("connection_timeout_select_data", 5);
                    mEditor.commit();
                    break;
                case 6:
                    connectionSelect = 6;
                    string = getString(R.string.h50_ms);
                    mEditor.putInt("connection_timeout_data", 5000);
                    mEditor.putInt("connection_timeout_select_data", 6);
                    mEditor.commit();
                    break;
                case 7:
                    connectionSelect = 7;
                    string = getString(R.string.h20_ms);
                    mEditor.putInt("connection_timeout_data", 2000);
                    mEditor.putInt("connection_timeout_select_data", 7);
                    mEditor.commit();
                    break;
                case 8:
                    connectionSelect = 8;
                    string = getString(R.string.h10_ms);
                    mEditor.putInt("connection_timeout_data", 1000);
                    mEditor.putInt("connection_timeout_select_data", 8);
                    mEditor.commit();
                    break;
                case 9:
                    connectionSelect = 9;
                    string = getString(R.string.h5_ms);
                    mEditor.putInt("connection_timeout_data", 500);
                    mEditor.putInt("connection_timeout_select_data", 9);
                    mEditor.commit();
                    break;
            }
            return string;
        }

        /**
         * Maps index 0–3 to 24, 48, 72 or 24 * 7 = 168 hours. Because 168 is at least 73,
         * loadPrefernece shows the week label for it, and an unknown index returns null.
         */
        protected String mStatusChartPrefclick(int which) {
            String string = null;
            switch (which) {
                case 0:
                    statusSelect = 0;
                    string = getString(R.string.hour_24);
                    mEditor.putInt("status_chart_display_period_data", 24);
                    mEditor.putInt("status_chart_display_select_data", 0);
                    mEditor.commit();
                    break;
                case 1:
                    statusSelect = 1;
                    string = getString(R.string.hour_48);
                    mEditor.putInt("status_chart_display_period_data", 48);
                    mEditor.putInt("status_chart_display_select_data", 1);
                    mEditor.commit();
                    break;
                case 2:
                    statusSelect = 2;
                    string = getString(R.string.hour_72);
                    mEditor.putInt("status_chart_display_period_data", 72);
                    mEditor.putInt("status_chart_display_select_data", 2);
                    mEditor.commit();
                    break;
                case 3:
                    statusSelect = 3;
                    string = getString(R.string.week_1);
                    mEditor.putInt("status_chart_display_period_data", 24 * 7);
                    mEditor.putInt("status_chart_display_select_data", 3);
                    mEditor.commit();
                    break;
            }
            return string;
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // A cancelled picker returns without RESULT_OK, so the stored ringtone and the summary
            // stay unchanged.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case NOTI_RINGTONE_PICKED:
                        Uri uri = data
                                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri == null) {// null为silent
                            // Silent stores the silent label as the title. Putting a null string
                            // removes the URI key, so a later picker opens with the default sound
                            // as the existing choice.
                            mEditor.putString("notification_ringtone_name",
                                    getString(R.string.ringtone_silent));
                            mEditor.putString("notification_ringtone", null);
                            mEditor.commit();
                        } else {
                            // Stores the sound's display title for the summary and its URI string
                            // for the picker and playback.
                            Ringtone ringtone = RingtoneManager.getRingtone(
                                    getActivity(), uri);
                            String strRingtone = ringtone
                                    .getTitle(getActivity());
                            mEditor.putString("notification_ringtone_name",
                                    strRingtone);
                            mEditor.putString("notification_ringtone",
                                    uri.toString());
                            mEditor.commit();
                        }

                        // Reads the title back after the commit and uses the same default-label
                        // fallback as loadPrefernece.
                        String notificationRingtoneTitleName = mSaveDataPref
                                .getString("notification_ringtone_name", null);
                        if (notificationRingtoneTitleName != null) {
                            mNotificationRingtone
                                    .setSummary(notificationRingtoneTitleName);
                        } else {
                            mNotificationRingtone
                                    .setSummary(getString(R.string.default_ringtone));
                        }
                        break;
                }
            }
        }

    }

}
