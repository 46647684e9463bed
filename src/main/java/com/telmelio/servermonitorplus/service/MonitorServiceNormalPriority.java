/*
 * Android service that, on each start command, runs one monitoring pass for sites of normal
 * priority on a worker thread and schedules the next start through an exact alarm. A pass takes a
 * shared partial wake lock and checks whether the time of day falls inside the configured request
 * window. Inside the window it refreshes every monitored site's error mark, clears the error
 * notification when none remain, probes a pre-check site, and only if that site is normal probes
 * each priority-2 site on a shared thread pool. A CountDownLatch sized to the site count holds the
 * pass until all probes have stored their status, then SiteAlarm decides whether to open the
 * alarm-clock activity. All settings come from one SharedPreferences file opened in onCreate,
 * which Android runs before onStartCommand.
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
import android.support.annotation.Nullable;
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

public class MonitorServiceNormalPriority extends Service {
    /**
     * Results of checkPreCheckSites; only PRE_CHECK_STATUS_NORMAL lets testSites go on to probe
     * sites, and the initial value is kept when there is no pre-check site or its status string is
     * not recognised.
     */
    public static final int PRE_CHECK_INITIAL_VALUE = -1;
    public static final int PRE_CHECK_STATUS_UNKNOWN = 1;
    public static final int PRE_CHECK_STATUS_ERROR = 2;
    public static final int PRE_CHECK_STATUS_NORMAL = 3;
    /**
     * Static, so one lock is shared by every instance; acquireWakeLock creates it only while it is
     * null and destroyTimerTask sets it back to null after release.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    private static int NO_NETWORK = 0;

    private SharedPreferences mPreferences;
    private int mTimeout;
    private int mRetry;
    /**
     * Recreated by each testSites call with one count per site row; each branch of a submitted
     * probe task counts it down once.
     */
    private CountDownLatch mLatch;
    private ServerMonitorPlus mServerMonitor;
    private Intent mIntentNormal;
    private PendingIntent mPendingIntentNormal;
    private AlarmManager mAlarmManagerNormal;
    private Calendar mCalendarNormalPriority;
    /**
     * Written by judgeRequestPeriod at the start of each pass and read right after on the same
     * thread.
     */
    private boolean mIsNormalPeriod = false;
    /**
     * Priority value 2 is used to select sites, to build SiteAlarm and to tag AlarmInfo, so all
     * three refer to the same group.
     */
    private int normalPriority = 2;
    /**
     * Seconds until the next alarm, written by setAlarm and passed by the probes to
     * updateSiteStatus.
     */
    private int intervalNormal;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Order matters: the wake lock is taken first so the CPU keeps running during the pass,
        // and outside the request window nothing is probed but the lock is still released at the
        // end.
        Runnable downloadRun = () -> {
            acquireWakeLock();
            judgeRequestPeriod();
            if (mIsNormalPeriod) {
                updateMarkErrorInSite();
                isCancelErrorNotification();
                try {
                    testSites();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reached whether or not the window was open; an InterruptedException from testSites
            // is caught above, so it does not skip this release.
            destroyTimerTask();
        };

        // The pass runs off the main thread because testSites blocks on the latch while probes
        // finish.
        new Thread(downloadRun).start();
        // Runs on the calling thread right after the worker starts, so the next start is scheduled
        // without waiting for this pass to end.
        setAlarm();

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * 更新站点的isError值
     */
    private void updateMarkErrorInSite() {
        // Covers every site the adapter returns as monitored, whatever its priority, not only the
        // priority-2 group probed later.
        Cursor cursors = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        if (cursors != null && cursors.getCount() > 0) {
            while (cursors.moveToNext()) {
                SiteInfo siteInfo = new SiteInfo(cursors);
                UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
                StatusResult result = protocol.getStatus(siteInfo, null, mTimeout);
                String isNormal = result.isNormal();
                // "normal" passes false and "false" passes true. Any other value leaves the site's
                // mark unchanged.
                if (isNormal.equals("normal")) {
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(siteInfo.getId(), false);
                } else if (isNormal.equals("false")) {
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(siteInfo.getId(), true);
                }
            }
            // Closed in both branches; a null cursor is simply skipped.
            cursors.close();
        } else if (cursors != null) {
            cursors.close();
        }
    }

    /**
     * 当无错误站点时，关闭错误提醒的notification
     */
    private void isCancelErrorNotification() {
        // A null cursor skips the notification step entirely; a non-null one is closed whether or
        // not it had rows.
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getErrorSitesByMonitoring();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // From Android O, deleting the channel also removes any notifications posted
                    // to it; older versions cancel by the shared notification id instead.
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

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();
        // Works because the application object is a ServerMonitorPlus; its mDateBaseAdapter is
        // used for all database access here.
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        //设置请求超时时间
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
    }

    @SuppressLint("HandlerLeak")
    private void setAlarm() {
        // Start time is in seconds since local midnight, the same unit isTimeOutOrNot computes;
        // the interval default of 300 is added as seconds below.
        int startTimeNormal = mPreferences.getInt("normal_priority_request_period_start_time_data", 0);
        intervalNormal  = mPreferences.getInt("normal_priority_request_status_interval_data", 300);
        Calendar nowTime = Calendar.getInstance();
        // Example: now 05:00:00 is 18000 s and start is 18120, so the gap of 120 is below 300 and
        // the alarm fires at the window start; with start 21600 the gap 3600 keeps 300.
        intervalNormal = judgeCircle(startTimeNormal,intervalNormal,nowTime);
        Log.d("judgePriority", "setAlarm: "+ normalPriority);
        Log.d("judgePriority", "setAlarm: "+ intervalNormal);
        mCalendarNormalPriority = Calendar.getInstance();
        mCalendarNormalPriority.setTimeInMillis(System.currentTimeMillis());
        mCalendarNormalPriority.add(Calendar.SECOND, intervalNormal);
        mIntentNormal = new Intent("com.telmelio.servermonitorplus.MonitorServiceNormalPriority");
        // The fixed request code 2 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
        // time, so a new alarm replaces the last one and onDestroy can cancel it.
        mPendingIntentNormal = PendingIntent.getBroadcast(this, 2, mIntentNormal, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManagerNormal = (AlarmManager) getSystemService(ALARM_SERVICE);
        PublicFunction.setExactAlarmCompat(mCalendarNormalPriority.getTimeInMillis(), mPendingIntentNormal, intervalNormal, mAlarmManagerNormal);
    }

    @Override
    public void onDestroy() {
        android.util.Log.d("foreground normal", "onDestroy: ");
        super.onDestroy();
        // Cancels the pending alarm so no further starts are scheduled, then System.exit ends the
        // whole app process, not just this service.
        mAlarmManagerNormal.cancel(mPendingIntentNormal);
        destroyTimerTask();
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only shows a short message; nothing is freed here.
        Toast.makeText(this, "Low memory", Toast.LENGTH_SHORT).show();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;//bindService时用到此方法
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.d("shunxu", "onStart");
    }

    /**
     * 保持CPU不休眠
     */
    private void acquireWakeLock() {
        // A new lock is made and acquired only when none exists, so a second start while a pass
        // holds it takes no extra lock.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myService");
            android.util.Log.d("锁", "acquireWakeLock:是否使用 ");
            mWakeLock.acquire();
        }
    }

    /**
     * 请求站点
     */
    private synchronized void testSites() throws InterruptedException {
        // synchronized on this instance, the same monitor destroyTimerTask uses, so overlapping
        // passes run one after another and release waits for a running pass.
        android.util.Log.d("foreground normal", "testSites2: ");
        //设置请求超时时间
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
        //重试次数
        mRetry = mPreferences.getInt("reconnect_tries_data", 0);
        // When offline the helper has already written placeholder logs and returns -1, and the ||
        // short-circuit skips the pre-check probe.
        int network = networkUnAvailibleOperation();
        // Online but with a pre-check result of error, unknown or initial, placeholder rows are
        // written for all monitored sites and no priority site is probed; with no pre-check site
        // at all the result is -1, so nothing is probed either.
        if (network == -1 || checkPreCheckSites() != PRE_CHECK_STATUS_NORMAL) {
            // Offline, networkUnAvailibleOperation has already written the placeholder rows.
            if (network != -1) {
                insertUnknownData();
            }
            return;
        }
        // 获取监控的站点
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByPriority(normalPriority);
        if (cursor != null && cursor.getCount() > 0) {
            // Sized before the loop so await below only returns after every row's task has counted
            // down.
            mLatch = new CountDownLatch(cursor.getCount());
            while (cursor.moveToNext()) {
                SiteInfo siteInfo = new SiteInfo(cursor);
                requestSites(siteInfo);
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no priority-2 sites there is nothing to wait for and no alarm check.
            return;
        }
        // Waits until every task has stored its log and site status, which happens before each
        // countdown, so SiteAlarm sees this pass's results.
        mLatch.await();
        SiteAlarm siteAlarm = new SiteAlarm(normalPriority, mPreferences, getApplicationContext(), mServerMonitor.mDateBaseAdapter);
        if (siteAlarm.isTriggerAlarm()) {
            startAlarm(siteAlarm);
        }
    }

    /**
     * Writes one zeroed LogInfo per monitored site with the current time, the same row shape the
     * offline path writes.
     */
    private void insertUnknownData() {
        Cursor allMonitoringCursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        if (allMonitoringCursor != null && allMonitoringCursor.moveToFirst()) {
            try {
                // Reads the current row before moving on, running getCount times from the first
                // row; an exception stops the remaining rows but the cursor is still closed below.
                for (int i = 0; i < allMonitoringCursor.getCount(); i++) {
                    SiteInfo asInfo = new SiteInfo(allMonitoringCursor);
                    allMonitoringCursor.moveToNext();
                    long currentTime = System.currentTimeMillis();
                    LogInfo aslogInfo = new LogInfo(0, asInfo.getId(), "0", 0, 0, currentTime, "", 0, "", 0);
                    mServerMonitor.mDateBaseAdapter.insertLog(aslogInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            allMonitoringCursor.close();
        } else {
            if (allMonitoringCursor != null) {
                allMonitoringCursor.close();
            }
        }
    }

    /**
     * 请求具体的站点
     *
     * @param siteInfo 具体站点
     */
    private void requestSites(SiteInfo siteInfo) {
        android.util.Log.d("foreground normal", "requestSites: ");
        // Built on the calling thread and captured by the task along with siteInfo, the row read
        // before probing.
        SiteNotification siteNotification = new SiteNotification(getApplicationContext(), mTimeout);
        // Tasks run on a fixed pool held statically by the application class, so probes for all
        // rows can run concurrently.
        ExecutorService service = ServerMonitorPlus.sRequestInServiceFixedPool;
        service.execute(() -> {
            UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
            // Read before the probe so it can be compared with the status of the row reread after
            // updateSiteStatus.
            String previouStatus = siteNotification.getSiteStatus(siteInfo);
            android.util.Log.d("notification", "previouStatus" + previouStatus);
            LogInfo logInfo = protocol.accessServer(siteInfo, mTimeout, mRetry);
            // The log is stored first, then the site status is derived from that log and written
            // with the current interval.
            PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, logInfo.getCreate_time(), logInfo);
            PublicSiteFunction.updateSiteStatus(siteInfo, PublicSiteFunction.judgeStatusCode(protocol.checkStatusByLogInfo(logInfo, siteInfo, mTimeout)), logInfo.getCreate_time(), intervalNormal, mServerMonitor);
            // When either the new log's or the pre-probe row's request time is 0, no change check
            // or notification is made and the latch is just counted down.
            if (logInfo.getRequest_time() == 0 || siteInfo.getRequest_time() == 0) {
                mLatch.countDown();
            } else {
                Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(siteInfo.getId());
                SiteInfo newsiteInfo = null;
                String currentStatus = null;
                boolean isChanged = false;
                // Rereads the row so currentStatus reflects the status just written; if it cannot
                // be read isChanged stays false.
                if (cursor != null
                        && cursor.moveToFirst()) {
                    newsiteInfo = new SiteInfo(cursor);
                    cursor.close();
                    currentStatus = siteNotification.getSiteStatus(newsiteInfo);
                    android.util.Log.d("notification", "currentStatus" + currentStatus);
                    isChanged = siteNotification.isChanged(previouStatus, currentStatus);
                    android.util.Log.d("notification", "isChanged" + isChanged);
                }
                // Counted down before the notification is built, so testSites may continue while
                // the broadcast is still being prepared.
                mLatch.countDown();
                android.util.Log.d("SSS_2", "run: 计数锁减一");
                //开启通知且状态发生变化时，发送通知广播
                if (mPreferences.getBoolean("use_notifications_data", false) &&
                        isChanged) {
                    String notificationContent = siteNotification.makeStatusString(newsiteInfo, currentStatus);
                    String siteTitle = siteNotification.getSiteIdAndName(newsiteInfo.getId(), newsiteInfo.getSite_name());
                    String notificationRingtoneTitleName = mPreferences.getString("notification_ringtone_name", null);
                    String ringtone = null;
                    // A ringtone is passed only when a ringtone name has been saved; otherwise it
                    // stays null.
                    if (notificationRingtoneTitleName != null) {
                        ringtone = mPreferences.getString("notification_ringtone", null);
                    }
                    NotificationInfo notificationInfo = new NotificationInfo(ringtone, notificationContent, siteTitle);
                    Intent errorBroadcast = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("notification_info", notificationInfo);
                    errorBroadcast.setAction("com.telmelio.servermonitorplus.STATUSRECEIVE");
                    errorBroadcast.putExtras(bundle);
                    // An explicit class targets the broadcast at StatusReceive alone.
                    errorBroadcast.setClass(this, StatusReceive.class);
                    sendBroadcast(errorBroadcast);
                }
            }
        });
    }


    private void startAlarm(SiteAlarm siteAlarm) {
        // Settings use normal-priority keys, with defaults of 300000 for ring duration and 60 for
        // mute time.
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.setPriority(normalPriority);
        alarmInfo.setAlarmContent(siteAlarm.getAlarmContent());
        alarmInfo.setRingtone(mPreferences.getString("normal_alarm_ringtone", null));
        alarmInfo.setContinueRing(mPreferences.getInt("normal_alarm_duration_data", 300000));
        alarmInfo.setMuteTime(mPreferences.getInt("normal_alarm_mute_data", 60));
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmInfo", alarmInfo);
        Intent alarm = new Intent(this, AlarmClockActivity.class);
        alarm.putExtras(bundle);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(alarm);
    }

    /**
     * 获取前一条数据状态
     *
     * @param siteInfo           站点信息
     * @param serverMonitorPlus MonitorPlus入口
     * @return 前一状态
     */
    public String getPreviousStatus(SiteInfo siteInfo, ServerMonitorPlus serverMonitorPlus) {
        // Takes the last row of the returned cursor and maps it through the site's protocol; if
        // the cursor has no rows the empty string is returned.
        Cursor logStatusCursor = serverMonitorPlus.mDateBaseAdapter.getLogByNum(siteInfo.getId(), 2);
        String isNormal = "";
        if (logStatusCursor.moveToLast()) {
            LogInfo logInfo = new LogInfo(logStatusCursor);
            logStatusCursor.close();
            UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
            isNormal = protocol.checkStatusByLogInfo(logInfo, siteInfo, mTimeout);
        }
        return isNormal;
    }

    /**
     * 正常时返回3，错误时返回2，未知时返回1，无法检测时返回-1
     *
     * @return 返回状态码
     */
    private int checkPreCheckSites() {
        // Stays at the initial value when there is no pre-check site, its row cannot be reread, or
        // its status string matches none below.
        int preCheckStatus = PRE_CHECK_INITIAL_VALUE;
        Cursor preCheckSiteCursor = mServerMonitor.mDateBaseAdapter.getPrecheckSitesByMonitoring();
        // Only the first pre-check row is probed.
        if (preCheckSiteCursor != null && preCheckSiteCursor.moveToFirst()) {
            SiteInfo sInfo = new SiteInfo(preCheckSiteCursor);
            preCheckSiteCursor.close();
            UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(sInfo.getPort_type());
            // Same probe, log and status-update sequence as requestSites, so the pre-check site's
            // own history and status are kept current.
            LogInfo logInfo = protocol.accessServer(sInfo, mTimeout, mRetry);
            PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, logInfo.getCreate_time(), logInfo);
            PublicSiteFunction.updateSiteStatus(sInfo, PublicSiteFunction.judgeStatusCode(protocol.checkStatusByLogInfo(logInfo, sInfo, mTimeout)), logInfo.getCreate_time(), intervalNormal, mServerMonitor);
            // Rereads the row so getStatus works on the status just written.
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(sInfo.getId());
            if (cursor != null
                    && cursor.moveToFirst()) {
                SiteInfo siteInfo = new SiteInfo(cursor);
                StatusResult result = protocol.getStatus(siteInfo, null, mTimeout);
                String isNormal = result.isNormal();
                // "normal" maps to 3, "false" to 2 and "unknown" to 1; any other string leaves -1.
                if (isNormal.equals("normal")) {
                    preCheckStatus = PRE_CHECK_STATUS_NORMAL;
                } else if (isNormal.equals("false")) {
                    preCheckStatus = PRE_CHECK_STATUS_ERROR;
                } else if (isNormal.equals("unknown")) {
                    preCheckStatus = PRE_CHECK_STATUS_UNKNOWN;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } else if (preCheckSiteCursor != null) {
            preCheckSiteCursor.close();
        }
        return preCheckStatus;
    }

    /**
     * 无网络时操作
     *
     * @return 无网络时返回-1，否则返回0
     */
    private int networkUnAvailibleOperation() {
        // Stays 0 and is returned when a network is available.
        int result = 0;
        if (!IsInternet.isNetworkAvalible(this)) {
            // Increments only while below 1, so it never exceeds 1.
            if (NO_NETWORK < 1) {
                NO_NETWORK += 1;
            }
            Cursor allMonitoringCursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
            // Writes a zeroed placeholder log for every monitored site, whatever its priority,
            // stamped with the current time.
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
            } else {
                if (allMonitoringCursor != null) {
                    allMonitoringCursor.close();
                }
            }
            // -1 tells testSites the placeholders are already written, so it neither probes nor
            // inserts them again.
            return -1;
        }
        return result;
    }

    /**
     * 释放CPU唤醒
     */
    private void destroyTimerTask() {
        // Same monitor as testSites, so the lock is not released while a pass on this instance is
        // still probing.
        synchronized (MonitorServiceNormalPriority.this) {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    try {
                        mWakeLock.release();
                        // Cleared only after a release that succeeds, so the next acquireWakeLock
                        // builds a new lock.
                        mWakeLock = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 判断当前是否在正常优先级请求时间内
     */
    public void judgeRequestPeriod() {
        // Defaults cover 0 to 86340 seconds, that is 00:00:00 to 23:59:00, in local time.
        int startTimeNormal = mPreferences.getInt("normal_priority_request_period_start_time_data", 0);
        int endTimeNormal = mPreferences.getInt("normal_priority_request_period_end_time_data", 86340);
        mIsNormalPeriod = isTimeOutOrNot(startTimeNormal, endTimeNormal);
        Log.d("judgePriority", "JudgeRequestPeriod:   " + mIsNormalPeriod);
    }

    /**
     * 判断当前时间是否在该时间段内
     */
    public static boolean isTimeOutOrNot(int startTime, int endTime) {
        // Converts the current local time to seconds since midnight and tests it against both ends
        // inclusively; 14:30:15 gives 50400 + 1800 + 15 = 52215, and if startTime exceeds endTime
        // no time passes.
        Calendar now = Calendar.getInstance();
        // 先取出当前的时分秒
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        Log.d("lololo","hour:"+hour+"minute:"+minute+"second:"+second+"  normal");
        // 将当前时间转换为当天的秒数
        int toTime = hour * 60 * 60 + minute * 60 + second;
        // 判断是否在时间段内
        return ((toTime >= startTime) && (toTime <= endTime));

    }

    /**
     * Shortens the interval only when now is before the window start and the gap is smaller than
     * the interval; at or after the start, including after the window ends, the interval is
     * returned unchanged.
     */
    int judgeCircle(int startTimeNormal,int intervalNormal,Calendar nowTime){
        int hour = nowTime.get(Calendar.HOUR_OF_DAY);
        int minute = nowTime.get(Calendar.MINUTE);
        int second = nowTime.get(Calendar.SECOND);
        int time = hour * 60 * 60 + minute * 60 + second;
        int timeDifference;
        if(time < startTimeNormal){
            timeDifference = startTimeNormal - time;
            if(timeDifference < intervalNormal){
                intervalNormal = timeDifference;
                System.out.println(intervalNormal);
            }
        }
        return intervalNormal;
    }
}
