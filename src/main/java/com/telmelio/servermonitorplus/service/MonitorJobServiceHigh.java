/*
 * Polls every site of priority 3 on a repeating single-thread schedule while the time of day lies
 * inside the configured high-priority request window. Each run holds a static partial wake lock,
 * resyncs each monitored site's error mark from its status, and cancels the error notification
 * when no monitored site is in error. It then checks connectivity and one pre-check site before
 * requesting any priority-3 site, and writes placeholder log rows for every monitored site instead
 * when either check fails. Site requests run on the application's shared pool, and a
 * CountDownLatch makes the run wait for all of them before SiteAlarm decides whether to open the
 * alarm screen. Status changes become broadcasts to StatusReceive when notifications are enabled.
 */
package com.telmelio.servermonitorplus.service;

import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.AlarmClockActivity;
import com.telmelio.servermonitorplus.entity.AlarmInfo;
import com.telmelio.servermonitorplus.entity.NotificationInfo;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.ProtocolFactory;
import com.telmelio.servermonitorplus.provider.SiteAlarm;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.SiteNotification;
import com.telmelio.servermonitorplus.provider.StatusResult;
import com.telmelio.servermonitorplus.provider.UpdateStatusAbstractProtocol;
import com.telmelio.servermonitorplus.util.IsInternet;
import com.telmelio.servermonitorplus.util.PublicFunction;
import com.telmelio.servermonitorplus.util.PublicSiteFunction;
import com.telmelio.servermonitorplus.receiver.StatusReceive;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The job callbacks only start and stop a private fixed-rate executor; the polling itself happens
 * on that executor's thread.
 */
public class MonitorJobServiceHigh extends JobService {
    /**
     * Static so that a later onStartJob, even on a new service instance, can shut down the
     * schedule left by an earlier one. With a single thread, runs never overlap; a slow run delays
     * the next.
     */
    public static ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    public static final int JOB_HIGH_ID = 7776;
    /**
     * Raised to 1 the first time a run finds no network and capped there.
     */
    private static int NO_NETWORK = 0;
    public static final String TAG = "jobServiceHigh";
    /**
     * checkPreCheckSites returns one of these; the initial value remains when no pre-check site is
     * monitored or its status string matches none of the three.
     */
    public static final int PRE_CHECK_INITIAL_VALUE = -1;
    public static final int PRE_CHECK_STATUS_UNKNOWN = 1;
    public static final int PRE_CHECK_STATUS_ERROR = 2;
    public static final int PRE_CHECK_STATUS_NORMAL = 3;
    /**
     * Static and shared across instances; non-null means a lock was created by acquireWakeLock and
     * not yet released by destroyTimerTask.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    private ServerMonitorPlus mServerMonitor;
    private int mTimeout;
    private int mRetry;
    private int mIntervalHigh;
    private int mDelayHigh; // delay before the first run, in seconds
    /**
     * Shared with the pool tasks built in requestSites; testSites replaces it on each run before
     * submitting any task.
     */
    private CountDownLatch mLatch;
    private boolean mIsHighPeriod = false;
    /**
     * Priority value of the sites this service polls; also passed to SiteAlarm and stamped on the
     * alarm.
     */
    private int highPriority = 3;
    /**
     * Milliseconds, so it is divided by 1000 before use in checkPreCheckSites.
     */
    private long interval;
    private SharedPreferences mPreferences;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob: ");

        initIntervalHigh();
        // The period is read once per job start, so interval or period-start changes only apply
        // from the next onStartJob. The first run fires immediately, or at the period start when
        // that is less than one interval away. An executor left by an earlier start is shut down.
        if (mScheduledThreadPoolExecutor != null) {
            mScheduledThreadPoolExecutor.shutdown();
        }
        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        mScheduledThreadPoolExecutor.scheduleAtFixedRate(() -> {
            acquireWakeLock();
            // Order matters: the window check gates all work, and updateMarkErrorInSite runs
            // before isCancelErrorNotification so the error count reflects the statuses just read.
            judgeRequestPeriod();

            //Synchronize site status
            //Check period
            if (mIsHighPeriod) {

                updateMarkErrorInSite();
                isCancelErrorNotification();

                try {
                    testSites();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The wake lock is released and the job reported finished after every run; false asks
            // JobScheduler not to reschedule, while the executor keeps firing until shut down.
            destroyTimerTask();
            jobFinished(params, false);
        }, mDelayHigh, mIntervalHigh, TimeUnit.SECONDS);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob: ");
        // shutdown cancels the periodic task but lets a run already executing finish. Returning
        // true asks JobScheduler to reschedule the job.
        if (mScheduledThreadPoolExecutor != null) {
            mScheduledThreadPoolExecutor.shutdown();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed while started
        // through startService.
        super.onStartCommand(intent, flags, startId);
        return Service.START_STICKY;
    }

    /**
     * Synchronize the error mark of every monitored site with its status
     */
    private void updateMarkErrorInSite(){
        // A status of "normal" clears the mark and "false" sets it. Any other value, such as
        // "unknown", leaves the site's stored mark as it was.
        Cursor cursors = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        if (cursors != null && cursors.getCount() > 0) {
            while (cursors.moveToNext()) {

                SiteInfo siteInfo = new SiteInfo(cursors);

                UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
                StatusResult result = protocol.getStatus(siteInfo, null, mTimeout);
                String isNormal = result.isNormal();
                if (isNormal.equals("normal")) {
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(siteInfo.getId(), false);

                } else if (isNormal.equals("false")) {
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(siteInfo.getId(), true);
                }
            }
            // The cursor is closed on both branches, including an empty result.
            cursors.close();
        } else if (cursors != null) {
            cursors.close();
        }
    }

    private void isCancelErrorNotification() {
        // The error notification is cancelled only when the monitored-error query returns no rows;
        // otherwise it is left showing.
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getErrorSitesByMonitoring();
        if (cursor != null) {

            com.telmelio.servermonitorplus.util.Log.i("eeeeee", "count:" + cursor.getCount());

            if (cursor.getCount() == 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(StatusReceive.ERROR_SITE_NOTI_ID);
            }

            cursor.close();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The timeout read here is read again by testSites on each run, so preference changes
        // reach later runs.
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", MODE_PRIVATE);
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
        // This general interval (ms) is used only for the pre-check site's status update.
        interval = PublicSiteFunction.getInterval(mPreferences);


    }

    private void initIntervalHigh() {
        int startTimeHigh = mPreferences.getInt("high_priority_request_period_start_time_data", 0);
        // The default interval is 120 seconds. A shortened judgeCircle value is the delay of the
        // first run only.
        mIntervalHigh = mPreferences.getInt("high_priority_request_status_interval_data", 120);

        Calendar nowTime = Calendar.getInstance();

        // Example with a 120 s interval and a period start of 28800 (08:00:00): at 07:59:00
        // judgeCircle returns 60, so the first run waits 60 s; at 07:00:00 or after 08:00:00 it
        // returns 120, and 120 % 120 gives 0, so the first run is immediate.
        mDelayHigh = judgeCircle(startTimeHigh, mIntervalHigh, nowTime) % mIntervalHigh;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the static wake lock if a run still holds it.
        destroyTimerTask();
        Log.d(TAG, "onDestroy: ");

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Toast.makeText(this, "Low memory", Toast.LENGTH_SHORT).show();
    }

    private void acquireWakeLock() {
        // A lock is created and acquired only when none is stored, so repeated runs do not stack
        // acquisitions. acquire() has no timeout, so the lock stays held until destroyTimerTask
        // releases it.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "myService");
            Log.d("锁", "acquireWakeLock:是否使用 ");
            mWakeLock.acquire();
        }
    }


    /**
     * Synchronized on the service, the same monitor destroyTimerTask locks. Timeout and retry
     * count are re-read on each run so settings changes apply without restarting the job.
     */
    private synchronized void testSites() throws InterruptedException {
        Log.d("SSS", "testSites3: 进入");

        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
        mRetry = mPreferences.getInt("reconnect_tries_data", 0);

        // The pre-check site is only requested when the network is available
        int network = networkUnAvailibleOperation();
        // The short-circuit means an offline run never requests the pre-check site. With network
        // up, a pre-check that is error, unknown, or the initial value because no pre-check site
        // exists stops the run before any priority-3 site is requested.
        if (network == -1 || checkPreCheckSites() != PRE_CHECK_STATUS_NORMAL) {
            // Offline, networkUnAvailibleOperation has already written the placeholder rows.
            if (network != -1) {
                insertUnknownData();
            }
            return;
        }

        Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByPriority(highPriority);

        if (cursor != null && cursor.getCount() > 0) {
            //Make sure every task has been excuted
            mLatch = new CountDownLatch(cursor.getCount());
            while (cursor.moveToNext()) {

                SiteInfo s = new SiteInfo(cursor);
                requestSites(s);
            }
            // Closed before waiting, so the cursor is not held while the pool works.
            cursor.close();
            // Blocks this executor thread until every site task has counted down, so SiteAlarm
            // reads completed statuses.
            mLatch.await();
            SiteAlarm siteAlarm = new SiteAlarm(highPriority, mPreferences, getApplicationContext(),
                    mServerMonitor.mDateBaseAdapter);


            Log.d("SSS3", "testSites: 是否触发：：" + siteAlarm.isTriggerAlarm());
            if (siteAlarm.isTriggerAlarm()) {
                startAlarm(siteAlarm);
            }
        } else if (cursor != null) {

            cursor.close();
        }
    }


    /**
     * Add an unknown record for every monitored site when the check cannot be done
     */
    private void insertUnknownData() {
        Log.i("ttss", "insertUnknownData: 插入一条unKonwn数据");
        Cursor allMonitoringCursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        // The row is read before advancing, so the loop covers rows 0 to count-1 after
        // moveToFirst. An exception stops the remaining inserts, but the cursor is still closed.
        if (allMonitoringCursor != null && allMonitoringCursor.moveToFirst()) {

            try {
                for (int i = 0; i < allMonitoringCursor.getCount(); i++) {

                    SiteInfo asInfo = new SiteInfo(allMonitoringCursor);
                    allMonitoringCursor.moveToNext();
                    long currentTime = System.currentTimeMillis();
                    // The same placeholder row networkUnAvailibleOperation writes; only the site
                    // id and current time vary.
                    LogInfo aslogInfo = new LogInfo(0, asInfo.getId(), "0", 0, 0,
                            currentTime, "", 0, "", 0);
                    mServerMonitor.mDateBaseAdapter.insertLog(aslogInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            allMonitoringCursor.close();
        } else if (allMonitoringCursor != null) {
            allMonitoringCursor.close();
        }
    }

    private void requestSites(final SiteInfo siteInfo) {

        // One SiteNotification per site, built with the timeout in effect when the task is queued.
        final SiteNotification siteNotification = new SiteNotification(getApplicationContext(), mTimeout);

        ExecutorService service = ServerMonitorPlus.sRequestInServiceFixedPool;
        service.execute(new Runnable() {
            @Override
            public void run() {
                // The task reads mTimeout, mRetry and mLatch from the fields when it runs on the
                // shared pool.
                final UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());

                // Captured before the request and status update so it can be compared with the
                // re-read row.
                String previouStatus = siteNotification.getSiteStatus(siteInfo);

                LogInfo logInfo = protocol.accessServer(siteInfo, mTimeout, mRetry);
                // The log row is stored whatever the request times are.
                PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, logInfo.getCreate_time(), logInfo);
                // When either request time is zero, only the log is stored: no status update, no
                // notification, just the latch countdown below.
                if (logInfo.getRequest_time() != 0 && siteInfo.getRequest_time() != 0) {
                    String statusResult = protocol.checkStatusByLogInfo(logInfo, siteInfo, mTimeout);
                    PublicSiteFunction.updateSiteStatus(siteInfo,
                            PublicSiteFunction.judgeStatusCode(statusResult), logInfo.getCreate_time(),
                            mIntervalHigh, mServerMonitor);
                    SiteInfo newSiteInfo = null;
                    String currentStatus = null;
                    boolean isChanged = false;
                    // Re-read from the database because updateSiteStatus wrote the new status;
                    // siteInfo still holds the previous values, which the debug log prints as the
                    // last time.
                    Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(siteInfo.getId());
                    if (cursor != null && cursor.moveToFirst()) {
                        newSiteInfo = new SiteInfo(cursor);
                        cursor.close();
                        currentStatus = siteNotification.getSiteStatus(newSiteInfo);
                        isChanged = siteNotification.isChanged(previouStatus, currentStatus);

                        com.telmelio.servermonitorplus.util.Log.d("BROADCAST", siteInfo.getSite_name()
                                + "last: " + previouStatus + " now: "
                                + currentStatus + " last time" + siteInfo.getRequest_time()
                                + " now time" + newSiteInfo.getRequest_time());
                    }

                    // Counted down before the notification work, so testSites can continue while
                    // the broadcast is built.
                    mLatch.countDown();
                    Log.d("SSS_3", "run: 计数锁减一");
                    if (mPreferences.getBoolean("use_notifications_data", false)) {

                        // isChanged stays false when the row was not found, so a null newSiteInfo
                        // is never used here.
                        if (isChanged) {
                            String statusString = siteNotification.makeStatusString(newSiteInfo, currentStatus);
                            String title = siteNotification.getSiteIdAndName(newSiteInfo.getId(), newSiteInfo.getSite_name());
                            String notificationRingtoneTitleName = mPreferences.getString("notification_ringtone_name", null);
                            String notificationRingtoneData = null;
                            // The ringtone data is read only when a ringtone name is stored;
                            // otherwise null is passed.
                            if (notificationRingtoneTitleName != null) {
                                notificationRingtoneData = mPreferences.getString("notification_ringtone", null);
                            }

                            NotificationInfo notificationInfo = new NotificationInfo(notificationRingtoneData, statusString,
                                    title);
                            Intent errorBroadcast = new Intent();
                            Bundle errorBundle = new Bundle();
                            errorBundle.putSerializable("notification_info", notificationInfo);
                            errorBroadcast.setAction("com.telmelio.servermonitorplus.STATUSRECEIVE");
                            // An explicit class, so only StatusReceive receives this broadcast.
                            errorBroadcast.setClass(MonitorJobServiceHigh.this, StatusReceive.class);
                            errorBroadcast.putExtras(errorBundle);
                            sendBroadcast(errorBroadcast);
                        }
                    }

                } else {
                    mLatch.countDown();
                }
            }

        });

    }

    private void startAlarm(SiteAlarm siteAlarm) {

        // Alarm settings come from high-priority preferences, with defaults of 300000 for duration
        // and 60 for mute.
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.setPriority(highPriority);
        alarmInfo.setAlarmContent(siteAlarm.getAlarmContent());
        alarmInfo.setRingtone(mPreferences.getString("high_alarm_ringtone", null));
        alarmInfo.setContinueRing(mPreferences.getInt("high_alarm_duration_data", 300000));
        alarmInfo.setMuteTime(mPreferences.getInt("high_alarm_mute_data", 60));
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmInfo", alarmInfo);


        Intent alarm = new Intent(this, AlarmClockActivity.class);
        alarm.putExtras(bundle);
        // Required because the activity is started from a service rather than an activity context.
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(alarm);

    }

    private int checkPreCheckSites() {
        int result = PRE_CHECK_INITIAL_VALUE;
        // Only the first monitored pre-check site is checked; its cursor is closed as soon as the
        // row is read.
        Cursor preCheckSiteCursor = mServerMonitor.mDateBaseAdapter.getPrecheckSitesByMonitoring();
        if ((preCheckSiteCursor != null) && preCheckSiteCursor.moveToFirst()) {

            SiteInfo sInfo = new SiteInfo(preCheckSiteCursor);

            preCheckSiteCursor.close();

            UpdateStatusAbstractProtocol protocol = ProtocolFactory
                    .getProtocolEntity(sInfo.getPort_type());

            // Same access, log and status-update path as requestSites, but without the
            // request-time guard and with the general interval in seconds, for example 300000 ms
            // giving 300.
            LogInfo logInfo = protocol.accessServer(sInfo, mTimeout, mRetry);

            PublicFunction.setLog(mServerMonitor.mDateBaseAdapter,
                    logInfo.getCreate_time(), logInfo);

            String status = protocol.checkStatusByLogInfo(logInfo, sInfo, mTimeout);
            PublicSiteFunction.updateSiteStatus(sInfo, PublicSiteFunction.judgeStatusCode(status),
                    logInfo.getCreate_time(), interval / 1000, mServerMonitor);


            // The status is taken from the re-read row, since updateSiteStatus has just changed
            // it.
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(sInfo.getId());
            if (cursor != null && cursor.moveToFirst()) {
                SiteInfo siteInfo = new SiteInfo(cursor);

                StatusResult statusResult = protocol.getStatus(siteInfo, null, mTimeout);
                String isNormal = statusResult.isNormal();
                if (isNormal.equals("normal")) {
                    result = PRE_CHECK_STATUS_NORMAL;
                } else if (isNormal.equals("false")) {
                    result = PRE_CHECK_STATUS_ERROR;
                } else if (isNormal.equals("unknown")) {
                    result = PRE_CHECK_STATUS_UNKNOWN;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } else if (preCheckSiteCursor != null) {
            preCheckSiteCursor.close();
        }

        return result;
    }

    private int networkUnAvailibleOperation() {
        // Returns 0 with no writes when the network is available, and -1 after writing a
        // placeholder log row for each monitored site when it is not.
        int result = 0;
        if (!IsInternet.isNetworkAvalible(this)) {
            if (NO_NETWORK < 1) {
                NO_NETWORK++;
            }
            Cursor allMonitoringCursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
            if (allMonitoringCursor != null && allMonitoringCursor.moveToFirst()) {
                try {
                    for (int i = 0; i < allMonitoringCursor.getCount(); i++) {

                        SiteInfo sInfo = new SiteInfo(allMonitoringCursor);
                        allMonitoringCursor.moveToNext();

                        long currentTime = System.currentTimeMillis();
                        LogInfo logInfo = new LogInfo(0, sInfo.getId(), "0", 0, 0,
                                currentTime, "", 0, "", 0);
                        mServerMonitor.mDateBaseAdapter.insertLog(logInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                allMonitoringCursor.close();
            } else if (allMonitoringCursor != null) {
                allMonitoringCursor.close();
            }

            result = -1;

        }


        return result;
    }

    private void destroyTimerTask() {
        // Same monitor as testSites, so a call from onDestroy waits until any testSites call on
        // this instance has returned.
        synchronized (this) {

            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    try {
                        mWakeLock.release();
                        // Cleared only after a successful release, so the next run's
                        // acquireWakeLock creates a fresh lock.
                        mWakeLock = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    //    Determine whether it is in the network check time or not
    public void judgeRequestPeriod() {
        // Times are seconds since midnight; the defaults 0 and 86340 (23:59:00) cover the whole
        // day except its last minute.
        int startTimeHigh = mPreferences.getInt("high_priority_request_period_start_time_data", 0);
        int endTimeHigh = mPreferences.getInt("high_priority_request_period_end_time_data", 86340);
        mIsHighPeriod = isTimeOutOrNot(startTimeHigh, endTimeHigh);
        com.telmelio.servermonitorplus.util.Log.d("judgePriority", mIsHighPeriod + "");


    }

    public boolean isTimeOutOrNot(int startTime, int endTime) {
        boolean isTimeOut = false;
        Calendar now = Calendar.getInstance();        //通过java.util.Calendar.getInstance()重新获取一个系统时间
        int hour = now.get(Calendar.HOUR_OF_DAY);    //Calendar.HOUR_OF_DAY 表示24小时制的小时
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        // Example: 08:30:15 gives 8*3600 + 30*60 + 15 = 30615, which lies inside a window of 28800
        // to 64800.
        int nowTime = hour * 3600 + minute * 60 + second;
        com.telmelio.servermonitorplus.util.Log.d("lololo",
                "hour:" + hour + "minute:" + minute + "second:" + second + "  high");
        // Both ends are inclusive; a window whose start is later than its end matches no time of
        // day.
        if (nowTime >= startTime && nowTime <= endTime) {
            isTimeOut = true;
        }


        return isTimeOut;
    }

    /*
     * Shorten the request interval when the start of the request period
     * is closer than one interval
     */
    int judgeCircle(int startTimeHigh, int intervalHigh, Calendar nowTime) {
        Calendar now = Calendar.getInstance();        //通过java.util.Calendar.getInstance()重新获取一个系统时间
        int hour = now.get(Calendar.HOUR_OF_DAY);    //Calendar.HOUR_OF_DAY 表示24小时制的小时
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        // The current time is read here again as seconds since midnight.
        int nowTime2 = hour * 3600 + minute * 60 + second;
        // The interval is shortened only when the period starts later today and is closer than one
        // interval: start 28800 and now 28700 give 100, which replaces 120. Otherwise the interval
        // is returned unchanged.
        if (nowTime2 < startTimeHigh) {
            int interval = startTimeHigh - nowTime2;
            if (interval < intervalHigh) {
                intervalHigh = interval;
            }
        }

        return intervalHigh;

    }


}
