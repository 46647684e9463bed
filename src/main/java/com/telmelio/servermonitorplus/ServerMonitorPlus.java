package com.telmelio.servermonitorplus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.telmelio.servermonitorplus.provider.DataBaseAdapter;
import com.telmelio.servermonitorplus.service.MonitorService;
import com.telmelio.servermonitorplus.service.SendErrorService;
import com.telmelio.servermonitorplus.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerMonitorPlus extends Application {

    public static final boolean ENABLE_DEBUG = true;

    /**
     * Returns the instance stored by onCreate; only when none is stored yet does it construct a
     * new object, which the framework has not attached as the running Application.
     */
    public static Context getInstance() {
        if (mContext == null) {
            mContext = new ServerMonitorPlus();
        }
        return mContext;
    }

    private static ServerMonitorPlus mContext = null;

    /**
     * Activities add themselves here through addActivity, and take themselves out in onDestroy,
     * so that finishAll can close them together.
     */
    private List<Activity> mActivities = new ArrayList<Activity>();

    public List<Activity> getAllActivity() {
        return mActivities;
    }

    public void addActivity(Activity act) {
        mActivities.add(act);
    }

    /**
     * Closes every registered activity that is not already finishing. Null entries are skipped.
     */
    public void finishAll() {
        for (Activity act : mActivities) {
            if (act != null && !act.isFinishing()) {
                act.finish();
            }
        }
        try {
            this.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Data Share between SettingsActivity and WebsiteActivity。When data changes, save to the settings.xml。
     */
    // Settings option is connect timeout
    public static final String CONNECTION_TIMEOUT_DATA = "connection_timeout_data", CONNECTION_TIMEOUT_SELECT_DATA = "connection_timeout_select_data";
    // Settings option is retry
    public static final String RECONNECT_TRIES_DATA = "reconnect_tries_data", RECONNECT_TRIES_SELECT_DATA = "reconnect_tries_select_data";
    // Settings option is Request site check status of time interval
    public static final String REQUEST_STATUS_INTERVAL_DATA = "request_status_interval_data";
    // Settings option is notification display
    public static final String USE_NOTIFICATIONS_DATA = "use_notifications_data";
    // Settings option is do not remind
    public static final String DO_NOT_REMIND_DATA = "do_not_remind_data";
    // Settings option is exit reminder
    public static final String EXIT_REMINDER_DATA = "exit_reminder_data";
    // Settings option of notification sound
    public static final String NOTIFICATION_RINGTONE = "notification_ringtone", NOTIFICATION_RINGTONE_TITLE_NAME = "notification_ringtone_name";
    // Settings option is backup and restore
    public static final String BACKUP_PATH = "backup_path";
    // Settings option is backup and restore
    public static final String RESTORE_PATH = "restore_path";
    // Settings time of server status display
    public static final String STATUS_CHART_DISPLAY_PERIOD_DATA = "status_chart_display_period_data",
            STATUS_CHART_DISPLAY_SELECT_DATA = "status_chart_display_select_data";
    public static final String MULTISTATUS_CHART_STYLE = "multistatus_chart_style";
    // Send Error preference folder name
    public static final String SEND_ERROR_PREF = "send_error_pref";
    // Times of send error data fail start time and end time
    public static final String TIME_OF_START_UPLOAD_ERROR = "time_of_start_upload_error";
    public static final String TIME_OF_END_UPLOAD_ERROR = "time_of_end_upload_error";
    // Is permits by user to  upload error to server
    public static final String IS_PERMITTED_TO_UPLOAD = "is_permitted_to_upload";
    // The interval of time send error information when send fail
    public static final String UPLOAD_ERROR_DATA_INTERVAL = "upload_error_data_interval";

    /**
     * Stored in SEND_ERROR_PREF and read with a default of false in onCreate.
     */
    public static final String IS_TEST_IP_OK = "test_ip_status";


    public static final int DRAW_HOME = 0;
    public static final int DRAW_ALL_CHART = 1;
    public static final int DRAW_ALL = 2;
    public static final int DRAW_CONTACTS = 3;
    public static final int DRAW_SETTINGS = 4;
    public static final int DRAW_ABOUT = 5;

    /**
     * Three separate pools of 50 threads each, so automatic, in-service and manual requests never
     * share threads.
     */
    public static final ExecutorService sRequestAutollyFixedPool = Executors.newFixedThreadPool(50);
    public static final ExecutorService sRequestInServiceFixedPool = Executors.newFixedThreadPool(50);
    public static final ExecutorService sRequestManuallyFixedPool = Executors.newFixedThreadPool(50);

    // Get all monitor site
    public DataBaseAdapter mDateBaseAdapter = null;

    // Save the last exit time, times of start upload and end upload error. Determine whether it needs to send error information.
    private SharedPreferences mSharedPreference;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the framework-created instance, so later getInstance calls return it instead of
        // constructing a new one.
        mContext = this;
        // The adapter is built only on the first onCreate and opened just below, before any query
        // runs.
        if (mDateBaseAdapter == null) {
            mDateBaseAdapter = new DataBaseAdapter(this);
        }

        // Start open monitor services when there are monitor sites.
        mDateBaseAdapter.open();
        // This cursor holds the sites with monitoring on. The service is started only when it has
        // at least one row. A null cursor leaves the service as it was.
        Cursor monitoringCursor = mDateBaseAdapter.getSitesByMonitoring();
        Intent monitorService = new Intent(this, MonitorService.class);
        // If monitor sites are not empty, start monitor services, vice versa is off.
        if (monitoringCursor != null) {
            if (monitoringCursor.getCount() > 0) {
                Log.i("后台监听服务", "Monitor opened");
                startService(monitorService);
            } else {
                stopService(monitorService);
            }
            monitoringCursor.close();
        }

        // Get the last close Server Monitor Plus the times and the start and end time. Calculating it need to send error information time(autolly).
        mSharedPreference = getSharedPreferences(SEND_ERROR_PREF, Context.MODE_PRIVATE);
        // The interval is in seconds and defaults to 10 when it was never saved.
        int interval = mSharedPreference.getInt(UPLOAD_ERROR_DATA_INTERVAL, 10);
        boolean permittedUpload = mSharedPreference.getBoolean(IS_PERMITTED_TO_UPLOAD, false);
        if (permittedUpload) {
            SharedPreferences.Editor editor = mSharedPreference.edit();
            long currentMillis = System.currentTimeMillis();
            // The upload window ends now and starts interval seconds earlier. With the default of
            // 10 and now = 50,000 ms, the start is 40,000 and the end is 50,000. interval * 1000
            // is computed in int, so an interval above 2,147,483 seconds would wrap before being
            // widened to long.
            editor.putLong(TIME_OF_START_UPLOAD_ERROR, currentMillis - interval * 1000);
            editor.putLong(TIME_OF_END_UPLOAD_ERROR, currentMillis);
            editor.apply();
        }

        boolean isSendErrorInfo = mSharedPreference.getBoolean(IS_PERMITTED_TO_UPLOAD, false);
        boolean isIpAddressOK = mSharedPreference.getBoolean(IS_TEST_IP_OK, false);
        // The error service starts only when upload is permitted and the IP test has passed. Both
        // flags default to false, so a fresh install never starts it.
        if (isSendErrorInfo && isIpAddressOK) {
            // Open send error service
            Intent intent = new Intent(this, SendErrorService.class);
            startService(intent);
        }
    }

    public static final String INTENT_SITE_ID = "intent_site_id";
    public static final String INSTALL_TIME = "install_time";
    public static final String RECORD_TYPE = "record_type";
    public static final String LOOKUP_DOMAIN = "lookup_domain";
    public static final String IP_ADDRESS = "ip_address";
    public static final String EXPECTED_RESULTS = "expected_results";
    public static final String SERVER_USERNAME = "server_username";
    public static final String SERVER_PASSWORD = "server_password";
    public static final String SERVER_JSON = "server_json";
    public static final String EXIT_STATUS = "exit_status";

    // URL request from the header
    public static final String urlHeader = "http://";
    // Server test URL address on the tail
    public static final String testUrlTail = "/servermonitorReportingServer/index.php/home/test/testConnect/";
    // Error data uploading url address on the tail
    public static final String uploadUrlTail = "/servermonitorReportingServer/index.php/home/index/getDataFromAndroid";

}
