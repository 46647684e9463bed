/*
 * Runs the periodic check of low-priority sites as a started Android service that re-arms its own
 * alarm. Each start schedules the next one through setAlarm. On a worker thread holding a wake
 * lock, it then checks whether the current time of day falls inside the configured low-priority
 * window. Inside the window it refreshes error marks and clears the error notification when no
 * error sites remain. It then probes a pre-check site, hands each low-priority site to a shared
 * thread pool and waits on a latch for all of them. Status changes go to StatusReceive as
 * broadcasts, SiteAlarm then decides whether to open the alarm screen, and an offline or
 * non-normal pre-check writes placeholder log rows instead.
 */
package com.telmelio.servermonitorplus.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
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
import com.telmelio.servermonitorplus.receiver.StatusReceive;
import com.telmelio.servermonitorplus.util.IsInternet;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.PublicFunction;
import com.telmelio.servermonitorplus.util.PublicSiteFunction;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class MonitorServiceLowPriority extends Service {

    /**
     * Static, so every instance and run share one wake lock; null means none is currently held,
     * because destroyTimerTask nulls it after releasing.
     */
    private static PowerManager.WakeLock mWakeLock;

    private ServerMonitorPlus mServerMonitor;
    private SharedPreferences mPreferences;
    private Calendar mCalendarLowPriority;
    /**
     * Created per testSites run with one count per low-priority site; each pool task counts it
     * down once, on either branch of its request-time check.
     */
    private CountDownLatch mLatch;

    private int mTimeout;
    /**
     * Set by judgeRequestPeriod on each start; when false the worker skips all checks and only
     * releases the wake lock.
     */
    private boolean mIsLowPeriod = false;
    /**
     * Priority value used both to select sites in testSites and as the priority handed to
     * SiteAlarm and AlarmInfo.
     */
    private int lowPriority = 1;
    /**
     * Seconds until the next start, written by setAlarm and also passed to updateSiteStatus by the
     * pool tasks and by the pre-check.
     */
    private int intervalLow;
    private AlarmManager mAlarmManagerLow;
    private PendingIntent mPendingIntentLow;
    private Intent mIntentLow;

    /**
     * Result codes of checkPreCheckSites; INITIAL_VALUE remains when there is no pre-check site or
     * its status is none of the three expected strings.
     */
    public static final int PRE_CHECK_INITIAL_VALUE = -1;
    public static final int PRE_CHECK_STATUS_UNKNOWN = 1;
    public static final int PRE_CHECK_STATUS_ERROR = 2;
    public static final int PRE_CHECK_STATUS_NORMAL = 3;
    /**
     * Static counter raised from 0 to 1 the first time the network is found unavailable;
     * networkUnAvailibleOperation caps it at 1.
     */
    private static int NO_NETWORK = 0;
    /**
     * Reconnect tries read from preferences at the start of each testSites run (default 0) and
     * passed to accessServer.
     */
    private int mRetry;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound: any bind request gets this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The checks run on a fresh thread so the calling thread returns at once; the wake lock
        // keeps the CPU running until destroyTimerTask at the end of the runnable.
        Runnable downloadRun = () -> {
            acquireWakeLock();
            judgeRequestPeriod();
            if (mIsLowPeriod) {
                updateMarkErrorInSite();
                isCancelErrorNotification();
                try {
                    testSites();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            destroyTimerTask();
        };
        new Thread(downloadRun).start();
        // Runs on the calling thread right after the worker is started, so the next start is
        // scheduled whether or not this run's checks have finished or were skipped outside the
        // window.
        setAlarm();
        // START_STICKY asks the system to restart the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * For every monitored site, the stored status is read without a new request. "normal" passes
     * false and "false" passes true to markSiteErrorOrNot. Any other status leaves the mark
     * unchanged.
     */
    private void updateMarkErrorInSite() {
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
            cursors.close();
        } else if (cursors != null) {
            cursors.close();
        }
    }

    /**
     * Removes the error notification once no monitored site is marked as an error; the cursor is
     * closed whenever it is non-null.
     */
    private void isCancelErrorNotification() {
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getErrorSitesByMonitoring();
        if (cursor != null) {
            Log.i("eeeeee", "count:" + cursor.getCount());
            if (cursor.getCount() == 0) {
                final NotificationManager manager;
                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (manager != null) {
                    // On Android O and above the whole channel is deleted instead of cancelling
                    // the single notification id, which also removes every notification posted on
                    // that channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        manager.deleteNotificationChannel("servermonitorplus_channel_1");
                    } else {
                        manager.cancel(StatusReceive.ERROR_SITE_NOTI_ID);
                    }
                }
            }
            cursor.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application object holds the database adapter used by every query in this service.
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        // Default 30000 when unset; testSites reloads it on each run, so updateMarkErrorInSite
        // uses the value from creation or from the previous run.
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);

    }

    /**
     * Schedules the next start of this service intervalLow seconds from now. The stored interval is
     * in seconds (default 600).
     */
    @SuppressLint("HandlerLeak")


    private void setAlarm() {
        int startTimeLow, storedIntervalLow;
        startTimeLow = mPreferences.getInt("low_priority_request_period_start_time_data", 0);
        storedIntervalLow = mPreferences.getInt("low_priority_request_status_interval_data", 600);

        Calendar now = Calendar.getInstance();
        // judgeCircle can shorten the stored interval so the next start lands on the window's
        // start time; e.g. window start 28800 (08:00:00), interval 600, now 07:55:00 (28500) gives
        // 300.
        intervalLow = judgeCircle(startTimeLow, storedIntervalLow, now);

        Log.d("judgePriority", "setAlarm(): " + lowPriority);
        Log.d("judgePriority", "setAlarm(): " + intervalLow);

        mCalendarLowPriority = Calendar.getInstance();
        mCalendarLowPriority.setTimeInMillis(System.currentTimeMillis());
        mCalendarLowPriority.add(Calendar.SECOND, intervalLow);

        mIntentLow = new Intent("com.telmelio.servermonitorplus.MonitorServiceLowPriority")
                .setClass(this, MonitorServiceLowPriority.class);
        // Request code 1 with the same intent yields the same pending intent on every call, which
        // onDestroy later cancels.
        mPendingIntentLow = PendingIntent.getService(this, 1, mIntentLow, PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManagerLow = (AlarmManager) getSystemService(ALARM_SERVICE);
        PublicFunction.setExactAlarmCompat(mCalendarLowPriority.getTimeInMillis(), mPendingIntentLow, intervalLow, mAlarmManagerLow);
    }

    @Override
    public void onDestroy() {
        Log.d("foreground low", "onDestroy");
        super.onDestroy();
        // Cancels the pending start scheduled by setAlarm so the service is not relaunched by its
        // alarm.
        mAlarmManagerLow.cancel(mPendingIntentLow);
        destroyTimerTask();
        // System.exit ends the whole process, not only this service.
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Toast.makeText(this, "Low memory", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart(Intent intent, int startid) {
    }

    /**
     * Creates and acquires the lock only when none exists, so overlapping runs share a single
     * acquisition; it is acquired without a timeout and stays held until destroyTimerTask releases
     * it.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            //WakeLock类让你在锁定屏幕和降低设备电池消耗的情况下应用程序仍能运行。不同的锁有极端的不同，例如全唤醒设备CPU （PARTIAL_WAKE_LOCK）， 到点亮屏幕和键盘照明（FULL_WAKE_LOCK）。
            mWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "myService");
            android.util.Log.d("service", "acquireWakeLock:running ");
            mWakeLock.acquire();
        }
    }


    /**
     * Synchronized, so runs launched by overlapping starts execute their checks one at a time.
     */
    private synchronized void testSites() throws InterruptedException {
        android.util.Log.d("foreground low", "testSites1: 进入");
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
        mRetry = mPreferences.getInt("reconnect_tries_data", 0);
        // Returns -1 when no network is available and 0 otherwise.
        int noNetwork = networkUnAvailibleOperation();
        // Because of short-circuit evaluation the pre-check site is only requested when the
        // network is available.
        if (noNetwork == -1 || checkPreCheckSites() != PRE_CHECK_STATUS_NORMAL) {
            // Offline, networkUnAvailibleOperation has already written the placeholder rows.
            if (noNetwork != -1) {
                // Reached only with the network up but a pre-check result other than normal,
                // including the case where no pre-check site exists.
                insertUnknownData();
            }
        } else {
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByPriority(lowPriority);
            if (cursor != null && cursor.getCount() > 0) {
                // The latch must exist before any task is submitted, since each task counts it
                // down when finished.
                mLatch = new CountDownLatch(cursor.getCount());
                while (cursor.moveToNext()) {
                    SiteInfo siteInfo = new SiteInfo(cursor);
                    requestSites(siteInfo);
                }
                cursor.close();
                // Blocks this worker until every site's task has counted down, so SiteAlarm below
                // sees the statuses those tasks wrote.
                mLatch.await();

                SiteAlarm siteAlarm = new SiteAlarm(lowPriority, mPreferences, getApplicationContext(), mServerMonitor.mDateBaseAdapter);
                // The alarm screen opens only when SiteAlarm reports a trigger for this priority.
                if (siteAlarm.isTriggerAlarm()) {
                    startAlarm(siteAlarm);
                }

            } else if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Writes one placeholder log row per monitored site, holding the site id and the current time
     * with all other fields zero or empty. These are the same rows networkUnAvailibleOperation
     * writes when offline. An exception stops the loop and is only printed; the cursor is still
     * closed.
     */
    private void insertUnknownData() {
        Cursor allMonitoringCursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        if (allMonitoringCursor != null && allMonitoringCursor.moveToFirst()) {
            try {
                for (int i = 0; i < allMonitoringCursor.getCount(); i++) {
                    SiteInfo asInfo = new SiteInfo(allMonitoringCursor);
                    // The row is read before advancing, so after moveToFirst the loop visits
                    // exactly getCount rows.
                    allMonitoringCursor.moveToNext();
                    long currentTime = System.currentTimeMillis();
                    LogInfo aslogInfo = new LogInfo(0, asInfo.getId(), "0", 0, 0, currentTime, "", 0, "", 0);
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

    private void requestSites(SiteInfo siteInfo) {
        android.util.Log.d("foreground low", "requestSites: ");
        // One SiteNotification per site, built with the current timeout, supplies the status
        // strings compared before and after the request.
        SiteNotification siteNotification = new SiteNotification(getApplicationContext(), mTimeout);
        // The shared fixed pool limits how many sites are requested at once; requestSites itself
        // returns immediately.
        ExecutorService service = ServerMonitorPlus.sRequestInServiceFixedPool;
        service.execute(new Runnable() {
            @Override
            public void run() {
                UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
                // The status is captured before the request so a change caused by this check can
                // be detected afterwards.
                String previouStatus = siteNotification.getSiteStatus(siteInfo);
                LogInfo logInfo = protocol.accessServer(siteInfo, mTimeout, mRetry);
                // The log is stored whatever the outcome of the request-time check below.
                PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, logInfo.getCreate_time(), logInfo);
                // Status is updated only when both the new log and the stored site carry a
                // non-zero request time; otherwise the task just counts down the latch.
                if (logInfo.getRequest_time() != 0 && siteInfo.getRequest_time() != 0) {
                    PublicSiteFunction.updateSiteStatus(siteInfo, PublicSiteFunction.judgeStatusCode(protocol.checkStatusByLogInfo(logInfo, siteInfo, mTimeout)),
                            logInfo.getCreate_time(), intervalLow, mServerMonitor);
                    // The site is read back from the database so the comparison uses the status
                    // updateSiteStatus just wrote.
                    Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(siteInfo.getId());
                    SiteInfo newSiteInfo = null;
                    boolean isChanged = false;
                    String currentStatus = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        newSiteInfo = new SiteInfo(cursor);
                        cursor.close();
                        currentStatus = siteNotification.getSiteStatus(newSiteInfo);
                        // isChanged stays false when the row cannot be read, which keeps
                        // newSiteInfo non-null wherever it is used below.
                        isChanged = siteNotification.isChanged(previouStatus, currentStatus);

                        Log.d("BROADCAST", siteInfo.getSite_name() + "last: " + previouStatus + " now: " + currentStatus + " last time" + siteInfo.getRequest_time() + " now time" + newSiteInfo.getRequest_time());
                    }

                    // Counted down after the status update but before the broadcast, so testSites
                    // may evaluate SiteAlarm while the notification is still being sent.
                    mLatch.countDown();
                    android.util.Log.d("SSS_1", "run: 计数锁减一");
                    if (mPreferences.getBoolean("use_notifications_data", false)) {
                        if (isChanged) {
                            String notificationContent = siteNotification.makeStatusString(newSiteInfo, currentStatus);
                            String siteTitle = siteNotification.getSiteIdAndName(newSiteInfo.getId(), newSiteInfo.getSite_name());

                            // Hand the status change to StatusReceive via broadcast
                            String notificationRingtoneTitleName = mPreferences.getString("notification_ringtone_name", null);
                            String ringtone = null;
                            if (notificationRingtoneTitleName != null) {
                                // A ringtone is passed only when a ringtone name has been saved;
                                // otherwise it stays null.
                                ringtone = mPreferences.getString("notification_ringtone", null);
                            }
                            NotificationInfo notificationInfo = new NotificationInfo(ringtone, notificationContent, siteTitle);
                            Intent errorBroadcast = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("notification_info", notificationInfo);
                            errorBroadcast.setAction("com.telmelio.servermonitorplus.STATUSRECEIVE");
                            errorBroadcast.putExtras(bundle);
                            errorBroadcast.setClass(MonitorServiceLowPriority.this, StatusReceive.class);
                            sendBroadcast(errorBroadcast);


                        }
                    }

                } else {
                    mLatch.countDown();
                }
            }
        });

    }

    /**
     * Launches the alarm screen with the SiteAlarm text and with the low-priority ringtone, ring
     * duration (default 300000) and mute setting (default 60) read from preferences.
     */
    private void startAlarm(SiteAlarm siteAlarm) {
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.setPriority(lowPriority);
        alarmInfo.setAlarmContent(siteAlarm.getAlarmContent());
        alarmInfo.setRingtone(mPreferences.getString("low_alarm_ringtone", null));
        alarmInfo.setContinueRing(mPreferences.getInt("low_alarm_duration_data", 300000));
        alarmInfo.setMuteTime(mPreferences.getInt("low_alarm_mute_data", 60));

        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmInfo", alarmInfo);
        Intent alarm = new Intent(this, AlarmClockActivity.class);
        alarm.putExtras(bundle);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(alarm);


    }

    /**
     * Only the first pre-check site returned is used. It is requested with the current timeout and
     * retries, logged and its status updated. It is then read back and its status string mapped to
     * a PRE_CHECK constant.
     */
    private int checkPreCheckSites() {
        int result = PRE_CHECK_INITIAL_VALUE;
        Cursor preCheckSiteCursor = mServerMonitor.mDateBaseAdapter.getPrecheckSitesByMonitoring();
        if (preCheckSiteCursor != null && preCheckSiteCursor.moveToFirst()) {
            SiteInfo sInfo = new SiteInfo(preCheckSiteCursor);
            preCheckSiteCursor.close();
            UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(sInfo.getPort_type());
            LogInfo logInfo = protocol.accessServer(sInfo, mTimeout, mRetry);
            PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, logInfo.getCreate_time(), logInfo);
            // Unlike requestSites, this update is not guarded by a non-zero request time.
            PublicSiteFunction.updateSiteStatus(sInfo, PublicSiteFunction.judgeStatusCode(protocol.checkStatusByLogInfo(logInfo, sInfo, mTimeout)),
                    logInfo.getCreate_time(), intervalLow, mServerMonitor);
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(sInfo.getId());
            if (cursor != null && cursor.moveToFirst()) {
                SiteInfo siteInfo = new SiteInfo(cursor);
                StatusResult preCheckSiteStatus = protocol.getStatus(siteInfo, null, mTimeout);
                String status = preCheckSiteStatus.isNormal();
                if (status.equals("normal")) {
                    result = PRE_CHECK_STATUS_NORMAL;
                } else if (status.equals("false")) {
                    result = PRE_CHECK_STATUS_ERROR;
                } else if (status.equals("unknown")) {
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

    /**
     * When no network is available, writes a placeholder log row for every monitored site and
     * returns -1; otherwise it returns 0. With no monitored sites only the return value changes.
     */
    private int networkUnAvailibleOperation() {

        int result = 0;
        if (!IsInternet.isNetworkAvalible(this)) {
            if (NO_NETWORK < 1) {
                NO_NETWORK++;
            }
            //如果监听中没有站点，不更新状态
            Cursor allMonitoringCursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
            if (allMonitoringCursor != null && allMonitoringCursor.moveToFirst()) {
                try {
                    for (int i = 0; i < allMonitoringCursor.getCount(); i++) {
                        SiteInfo sInfo = new SiteInfo(allMonitoringCursor);
                        allMonitoringCursor.moveToNext();
                        long currentTime = System.currentTimeMillis();
                        LogInfo logInfo = new LogInfo(0, sInfo.getId(), "0", 0, 0, currentTime, "", 0, "", 0);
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

    /**
     * Releases the shared wake lock only if held, then clears the field so the next
     * acquireWakeLock creates a fresh lock; if release throws, the field keeps the old lock.
     * Called at the end of every worker run and from onDestroy.
     */
    private void destroyTimerTask() {
        synchronized (this) {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    try {
                        mWakeLock.release();
                        mWakeLock = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void judgeRequestPeriod() {
        int startTimeLow, endTimeLow;
        startTimeLow = mPreferences.getInt("low_priority_request_period_start_time_data", 0);
        // The defaults give a window from 0 (midnight) to 86340 seconds (23:59:00).
        endTimeLow = mPreferences.getInt("low_priority_request_period_end_time_data", 86340);
        mIsLowPeriod = isTimeOutOrNot(startTimeLow, endTimeLow);
        Log.d("judgePriority", "JudgeRequestPeriod:   " + mIsLowPeriod);
    }

    /**
     * Compares the current time of day, in seconds since midnight, to an inclusive range; e.g.
     * 14:30:15 gives 52215, inside 0 to 86340. A start later than the end matches no time, so such
     * a window is never active.
     */
    public static boolean isTimeOutOrNot(int startTime, int endTime) {
        Calendar currentCalendar = Calendar.getInstance();
        int h = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int m = currentCalendar.get(Calendar.MINUTE);
        //显示现在的秒
        int s = currentCalendar.get(Calendar.SECOND);
        Log.d("lololo", "hour:" + h + "minute:" + m + "second:" + s + "  low");
        boolean result = false;
        int currentTime = h * 3600 + m * 60 + s;
        if (currentTime >= startTime && currentTime <= endTime) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the stored interval unless the window's start is still ahead today and nearer than
     * one interval, in which case it returns the seconds until the start. For example, with start
     * 28800 and interval 600 at 07:00:00 (25200), the gap of 3600 is larger, so 600 is kept. From
     * the start time onward the interval is returned unchanged.
     */
    int judgeCircle(int start, int interval, Calendar currentCalendar) {
        int interval_result = interval;
        int h = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int m = currentCalendar.get(Calendar.MINUTE);
        int s = currentCalendar.get(Calendar.SECOND);
        int currentTime = h * 3600 + m * 60 + s;
        if (currentTime < start) {
            int interval_temp = start - currentTime;
            if (interval_temp < interval) {
                interval_result = interval_temp;
            }

        }
        return interval_result;
    }

}
