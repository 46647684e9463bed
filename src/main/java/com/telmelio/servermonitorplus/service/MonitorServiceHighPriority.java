/*
 * Runs a monitoring pass each time an exact alarm starts the service, and schedules the next
 * alarm. Each pass runs on its own thread: it takes a static partial wake lock and checks whether
 * the current time of day falls in the configured high-priority window. Inside the window it
 * refreshes error marks, clears the error notification when nothing is in error, and probes the
 * priority-3 sites in parallel on a shared pool. It waits on a latch for those probes before
 * deciding whether to open the alarm screen, then releases the wake lock. The pool tasks read
 * mTimeout, mRetry, intervalHigh and mLatch, which this service sets.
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

public class MonitorServiceHighPriority extends Service {
    /**
     * Built anew in each testSites pass with one count per high-priority row. Each pool task
     * counts down exactly once on either branch, so await returns once every task has written its
     * log and status.
     */
    private CountDownLatch mLatch;
    private Intent mIntentHigh;
    private PendingIntent mPendingIntentHigh;
    private AlarmManager mAlarmManagerHigh;
    private Calendar mCalendarHighPriority;
    //是否处于高优先级时段
    private boolean mIsHighPeriod = false;
    /**
     * Seconds until the next start, written by setAlarm on every start. Pool tasks also pass it to
     * updateSiteStatus as the site's interval.
     */
    private int intervalHigh;
    private SharedPreferences mPreferences;
    private ServerMonitorPlus mServerMonitor;
    private int mRetry;
    private int mTimeout;
    /**
     * Only used divided by 1000 when the pre-check site's status is updated.
     */
    private long interval;
    /**
     * Results of checkPreCheckSites; testSites probes sites only on PRE_CHECK_STATUS_NORMAL, and
     * every other value sends it to insertUnknownData.
     */
    public static final int PRE_CHECK_INITIAL_VALUE = -1;
    public static final int PRE_CHECK_STATUS_UNKNOWN = 1;
    public static final int PRE_CHECK_STATUS_ERROR = 2;
    public static final int PRE_CHECK_STATUS_NORMAL = 3;
    /**
     * Priority level shared by getSitesByPriority, SiteAlarm and the AlarmInfo handed to the alarm
     * screen.
     */
    private int highPriority = 3;


    /**
     * The probes block on the network, so they run on a new thread while setAlarm schedules the
     * next start right away, whatever this pass does; START_STICKY asks the system to recreate the
     * service if it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Order matters: the wake lock is taken first so the CPU stays awake through the probes,
        // and mIsHighPeriod must be set before it is tested. destroyTimerTask sits after the if,
        // so the lock is released inside and outside the window, and also after an interrupted
        // await.
        final Runnable downloadRun = () ->{
                acquireWakeLock();
                judgeRequestPeriod();
            if(mIsHighPeriod){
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
        setAlarm();
        return START_STICKY;
    }

    /**
     * For every monitored site, asks its protocol for a status and maps "normal" to clearing the
     * error mark and "false" to setting it. Any other string, such as "unknown", leaves the mark
     * as it was. The cursor is closed whether or not it has rows.
     */
    private void updateMarkErrorInSite() {
        Cursor cursors = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        if(cursors != null && cursors.getCount() > 0){
            while(cursors.moveToNext()){
                SiteInfo siteInfo = new SiteInfo(cursors);
                UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
                StatusResult result = protocol.getStatus(siteInfo,null,mTimeout);
                String isNormal = result.isNormal();
                if(isNormal.equals("normal")){
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(siteInfo.getId(),false);
                }else if(isNormal.equals("false")){
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(siteInfo.getId(),true);
                }
            }cursors.close();
        }else if(cursors != null){
            cursors.close();
        }
    }


    /**
     * Acts only when the error-sites query returns zero rows. On API 26 and up it deletes the
     * channel "servermonitorplus_channel_1"; below that it cancels the single notification
     * StatusReceive.ERROR_SITE_NOTI_ID.
     */
    private void isCancelErrorNotification() {
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getErrorSitesByMonitoring();
        if(cursor!=null){
            Log.i("eeeeee", "count:" + cursor.getCount());
            if(cursor.getCount() == 0){
                NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                if (manager != null) {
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
        // The application context is cast to ServerMonitorPlus to reach mDateBaseAdapter. mTimeout
        // read here is read again in each testSites, so a changed preference takes effect on the
        // next pass.
        super.onCreate();
        android.util.Log.d("foreground high", "onCreate: " );
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        //读取SharedPreferences
        mPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", MODE_PRIVATE);
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
        interval = PublicSiteFunction.getInterval(mPreferences);
    }
    @SuppressLint("HandlerLeak")
    private void setAlarm() {
        // Times are seconds since midnight. Example: window start 08:00 (28800), interval 120, now
        // 07:59:00 (28740): judgeCircle returns 60, so the alarm fires at the window start instead
        // of two minutes later.
        int startTimeHigh = mPreferences.getInt("high_priority_request_period_start_time_data",
                0);
        intervalHigh = mPreferences.getInt("high_priority_request_status_interval_data",
                120);
        Calendar nowTime = Calendar.getInstance();
        intervalHigh = judgeCircle(startTimeHigh, intervalHigh, nowTime);
        Log.d("judgePriority", "setAlarm(): "+highPriority);
        Log.d("judgePriority","setAlarm(): "+intervalHigh+"   请求时间");
        mCalendarHighPriority = Calendar.getInstance();
        mCalendarHighPriority.setTimeInMillis(System.currentTimeMillis());
        // intervalHigh is in seconds, hence Calendar.SECOND.
        mCalendarHighPriority.add(Calendar.SECOND, intervalHigh);

        // Same action, class and request code 3 on every call, so PendingIntent.getService with
        // flag 0 yields the same PendingIntent each time, and the new alarm replaces the pending
        // one.
        mIntentHigh = new Intent("com.telmelio.servermonitorplus.MonitorServiceHighPriority")
                .setClass(this, MonitorServiceHighPriority.class);
        mPendingIntentHigh = PendingIntent.getService(this, 3, mIntentHigh, 0);
        //使用精确提醒设置
        mAlarmManagerHigh = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PublicFunction.setExactAlarmCompat(mCalendarHighPriority.getTimeInMillis(),
                mPendingIntentHigh, intervalHigh, mAlarmManagerHigh);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending alarm so no further starts are scheduled and releases the wake lock.
        // System.exit(0) then ends the whole process, not just this service.
        super.onDestroy();
        mAlarmManagerHigh.cancel(mPendingIntentHigh);
        destroyTimerTask();
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Toast.makeText(this, "Low memory", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deprecated entry point left empty; all work starts from onStartCommand.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
    }

    /**
     * Static, so every instance and pass shares one lock; null means this code holds no lock.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Creates and acquires only when no lock exists, so overlapping passes reuse one lock. It is
     * acquired with no timeout and stays held until destroyTimerTask releases it.
     */
    private void acquireWakeLock() {
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "myService");
            android.util.Log.d("锁", "acquireWakeLock:是否使用 ");
            mWakeLock.acquire();
        }
    }
    //Count the number of consecutive network error
    private static int NO_NETWORK = 0;

    /**
     * Synchronized on the instance, so overlapping passes run one at a time, and destroyTimerTask
     * waits for a running pass. Timeout and retry count are re-read each pass before any request
     * uses them.
     */
    private  synchronized void testSites() throws InterruptedException {
        android.util.Log.d("foreground high", "testSites3: 进入");
        //读取SharedPreferences
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
        mRetry = mPreferences.getInt("reconnect_tries_data", 0);
        //Check the network state
        if (networkUnAvailibleOperation() == -1) {
            // Offline, networkUnAvailibleOperation has already written the placeholder rows.
        } else {
            // Only a pre-check site in normal state allows probing; an error, an unknown state or
            // no pre-check site at all ends in placeholder log rows instead.
            if (checkPreCheckSites()==PRE_CHECK_STATUS_NORMAL) {
                //Request for the all sites
                Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByPriority(highPriority);
                if (cursor != null && cursor.getCount() > 0) {
                    // The latch count must equal the number of submitted tasks, one per row, or
                    // await would return early or never.
                    mLatch = new CountDownLatch(cursor.getCount());
                    while (cursor.moveToNext()) {//从数据库提取网站设置信息
                        SiteInfo siteInfo = new SiteInfo(cursor);
                        requestSites(siteInfo);
                    }
                    cursor.close();
                    // Blocks this thread, not the pool, so SiteAlarm below sees the status every
                    // task wrote in this pass.
                    mLatch.await();//Await
                    SiteAlarm siteAlarm = new SiteAlarm(highPriority,mPreferences,getApplicationContext(),mServerMonitor.mDateBaseAdapter);
                    android.util.Log.d("SSS3", "testSites: 是否触发：：" + siteAlarm.isTriggerAlarm());
                    if (siteAlarm.isTriggerAlarm()){//是否需要触发警报
                        startAlarm(siteAlarm);
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            }else {
                insertUnknownData();
            }
        }
    }

    /**
     * Writes one log row per monitored site, with zeroed fields and the current time, the same row
     * shape the offline path writes. It starts at the first row and reads before advancing, for
     * getCount iterations. An exception stops the loop, but the cursor is still closed.
     */
    private void insertUnknownData() {
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        if (cursor != null && cursor.moveToFirst()) {
            try {
                for (int i = 0; i < cursor.getCount(); i++) {
                    SiteInfo site = new SiteInfo(cursor);
                    cursor.moveToNext();
                    long stamp = System.currentTimeMillis();
                    LogInfo aslogInfo = new LogInfo(0, site.getId(), "0"
                            , 0, 0, stamp, "",
                            0, "", 0);
                    mServerMonitor.mDateBaseAdapter.insertLog(aslogInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Submits one task to ServerMonitorPlus.sRequestInServiceFixedPool. The previous status is
     * read before accessServer, so comparing it with the re-read status afterwards detects a
     * change made by this request.
     */
    private void requestSites(final SiteInfo siteInfo) {
        android.util.Log.d("foreground high", "requestSites: ");
        final SiteNotification siteNotification = new SiteNotification(
                getApplicationContext(), mTimeout);
        ExecutorService service = ServerMonitorPlus.sRequestInServiceFixedPool;
        service.execute(new Runnable() {
            @Override
            public void run() {
                UpdateStatusAbstractProtocol protocol =
                        ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());//获得协议类型
                //读取数据库，之前的状态是什么
                final String previouStatus = siteNotification.getSiteStatus(siteInfo);
                //核心代码运行
                LogInfo logInfo = protocol.accessServer(siteInfo, mTimeout, mRetry);
                // The log is stored before the check below, so a row is written even when the
                // status update is skipped.
                PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, logInfo.getCreate_time(), logInfo);
                // If either request time is zero, the status update and notification are skipped,
                // and the else branch still counts the latch down.
                if (logInfo.getRequest_time() != 0 && siteInfo.getRequest_time() != 0) {
                    //更新网站状态
                    PublicSiteFunction.updateSiteStatus(siteInfo,
                            PublicSiteFunction.judgeStatusCode(
                                    protocol.
                                            checkStatusByLogInfo(
                                                    logInfo,
                                                    siteInfo,
                                                    mTimeout)),
                            logInfo.getCreate_time(), intervalHigh, mServerMonitor);
                    // Reads the site again after updateSiteStatus to get the status just stored,
                    // not the value held in siteInfo.
                    Cursor cursor =
                            mServerMonitor.mDateBaseAdapter.getSiteById(siteInfo.getId());
                    SiteInfo newSiteInfo = null;
                    boolean isChanged = false;
                    String currentStatus = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        newSiteInfo = new SiteInfo(cursor);
                        cursor.close();
                        currentStatus = siteNotification.getSiteStatus(newSiteInfo);
                        isChanged = siteNotification.isChanged(previouStatus, currentStatus);
                        Log.d("BROADCAST",
                                siteInfo.getSite_name() + "last: " +
                                        previouStatus + " now: " + currentStatus + " last time"
                                        + siteInfo.getRequest_time() + " now time"
                                        + newSiteInfo.getRequest_time());
                    }
                    // Counted down before the notification work, so testSites may go on to
                    // SiteAlarm while a broadcast is still being built. This also happens when the
                    // site row is no longer found.
                    mLatch.countDown();
                    android.util.Log.d("SSS_3", "run: 计数锁减一");
                    // isChanged stays false when the site row was not found, so newSiteInfo is
                    // never null inside this block.
                    if (mPreferences.getBoolean("use_notifications_data", false)) {
                        //通知

                        if (isChanged) {
                            String notificationContent =
                                    siteNotification.makeStatusString(newSiteInfo, currentStatus);
                            String siteTitle = siteNotification.
                                    getSiteIdAndName(newSiteInfo.getId(),
                                            newSiteInfo.getSite_name());
                            String notificationRingtoneTitleName =
                                    mPreferences.getString("notification_ringtone_name",
                                            null);
                            String ringtone = null;
                            // The ringtone URI is read only when a ringtone name was saved;
                            // otherwise NotificationInfo gets a null ringtone.
                            if (notificationRingtoneTitleName != null) {
                                ringtone =
                                        mPreferences.getString("notification_ringtone",
                                                null);
                            }
                            NotificationInfo notificationInfo =
                                    new NotificationInfo(ringtone,
                                            notificationContent, siteTitle);

                            // Explicit broadcast to StatusReceive, with the NotificationInfo
                            // carried as a Serializable under "notification_info".
                            Intent errorBroadcast = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("notification_info",
                                    notificationInfo);
                            errorBroadcast.setAction("com.telmelio.servermonitorplus.STATUSRECEIVE");
                            errorBroadcast.putExtras(bundle);
                            errorBroadcast.setClass(MonitorServiceHighPriority.this,
                                    StatusReceive.class);
                            MonitorServiceHighPriority.this.sendBroadcast(errorBroadcast);

                        }
                    }

                } else {
                    mLatch.countDown();
                }

            }//end of run
        });


    }


    /**
     * Fills AlarmInfo from the high-priority preferences (defaults: ring for 300000, mute 60) and
     * opens AlarmClockActivity. FLAG_ACTIVITY_NEW_TASK is required because a Service, not an
     * Activity, starts it.
     */
    private void startAlarm(SiteAlarm siteAlarm){
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.setPriority(highPriority);
        alarmInfo.setAlarmContent(siteAlarm.getAlarmContent());
        alarmInfo.setRingtone(mPreferences.getString("high_alarm_ringtone",null));
        alarmInfo.setContinueRing(mPreferences.getInt("high_alarm_duration_data",300000));
        alarmInfo.setMuteTime(mPreferences.getInt("high_alarm_mute_data",60));
        //传入数据
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmInfo",alarmInfo);
        Intent intent = new Intent(this,AlarmClockActivity.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Fetches up to two log rows for the site and rates the last row of that cursor with the
     * site's protocol. It returns an empty string when the cursor has no rows.
     */
    public String getPreviousStatus(SiteInfo siteInfo, ServerMonitorPlus serverMonitorPlus) {
        String status = "";
        //读取数据库最后一次请求的log记录是哪个
        Cursor logStatusCursor =
                serverMonitorPlus.mDateBaseAdapter.getLogByNum(siteInfo.getId(), 2);
        if (logStatusCursor.moveToLast()) {
            LogInfo alLogInfo = new LogInfo(logStatusCursor);
            logStatusCursor.close();
            UpdateStatusAbstractProtocol protocol =
                    ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
            status = protocol.checkStatusByLogInfo(
                    alLogInfo, siteInfo, mTimeout);
        }
        return status;
    }

    /**
     * Test if there is a PreCheck site in monitoring, if so check the first one
     * @return the status of the PreCheck site: any of the following
     * <p>PRE_CHECK_INITIAL_VALUE: there is no PreCheck site in monitoring, or its status
     * could not be read</p>
     * <p>PRE_CHECK_STATUS_UNKNOWN: it is unknown if the Internet connection is proper</p>
     * <p>PRE_CHECK_STATUS_ERROR: the pre-check site failed, thus it is concluded that network
     * connection is not working</p>
     * <p>PRE_CHECK_STATUS_NORMAL: it is concluded that the network connection is good, since the
     * pre-check site is functioning normally</p>
     */
    private int checkPreCheckSites() {
        // Only the first monitored pre-check site is used, even if there are several.
        int preCheckStatus = PRE_CHECK_INITIAL_VALUE;
        Cursor preCheckSiteCursor = mServerMonitor.mDateBaseAdapter.getPrecheckSitesByMonitoring();
        if (preCheckSiteCursor != null && preCheckSiteCursor.moveToFirst()) {
            SiteInfo sInfo = new SiteInfo(preCheckSiteCursor);
            preCheckSiteCursor.close();
            UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(sInfo
                    .getPort_type());
            // The pre-check site is probed and logged like any other site, so its own history
            // stays complete.
            LogInfo logInfo = protocol.accessServer(sInfo, mTimeout, mRetry);
            PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, logInfo.getCreate_time(), logInfo);
            PublicSiteFunction.updateSiteStatus(
                    sInfo, PublicSiteFunction
                            .judgeStatusCode(
                                    protocol.checkStatusByLogInfo(logInfo, sInfo, mTimeout)),
                    logInfo.getCreate_time(), interval / 1000, mServerMonitor);
            // Reads the row back after the update so getStatus judges the stored state. A status
            // string other than the three matched leaves PRE_CHECK_INITIAL_VALUE.
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(sInfo.getId());
            if (cursor != null && cursor.moveToFirst()) {
                SiteInfo siteInfo = new SiteInfo(cursor);
                StatusResult result = protocol.getStatus(siteInfo, null, mTimeout);
                String isNormal = result.isNormal();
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
     * Returns 0 when a network is available and -1 otherwise. When offline it first writes one
     * zeroed log row per monitored site, the same rows insertUnknownData writes.
     */
    private int networkUnAvailibleOperation() {
        int networkConnectionStatus = 0; // 0 connection will be tested, -1 do not have a proper
        // connection
        if (!IsInternet.isNetworkAvalible(this)) {
            if (NO_NETWORK < 1) {
                NO_NETWORK++;
            }
            // Write log info to database so that we can calculate the monitoring record even when the
            // device has no network connection
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        SiteInfo site = new SiteInfo(cursor);
                        cursor.moveToNext();
                        long stamp = System.currentTimeMillis();
                        LogInfo logInfo = new LogInfo(0, site.getId(), "0"
                                , 0,
                                0, stamp, "",
                                0, "",
                                0);
                        mServerMonitor.mDateBaseAdapter.insertLog(logInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
            networkConnectionStatus = -1;
        }
        return networkConnectionStatus;
    }

    /**
     * Releases only a held lock, and clears the field only after release succeeds. If release
     * throws, the old object stays, and acquireWakeLock will not create a new one.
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
        // Defaults span 0 to 86340 seconds (23:59:00), so without settings every time of day
        // counts as high-priority except the last 59 seconds.
        int startTimeHigh = mPreferences.getInt(
                "high_priority_request_period_start_time_data", 0);
        int endTimeHigh = mPreferences.getInt(
                "high_priority_request_period_end_time_data", 24 * 60 * 60
                - 60);
        mIsHighPeriod = isTimeOutOrNot(startTimeHigh, endTimeHigh);
        Log.d("judgePriority", mIsHighPeriod + "");
    }

    public boolean isTimeOutOrNot(int startTimeDay, int endTimeDay) {
        // Converts now to seconds since midnight, e.g. 14:30:15 gives 52215, then tests start <=
        // now <= end inclusively. With start later than end, as for a window past midnight, no
        // time matches.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        int nowTimeDay = hour * 60 * 60 + minute * 60 + second;
        Log.d("lololo", "hour:" + hour + "minute:" + minute + "second:"
                + second + "  high");
        return nowTimeDay >= startTimeDay && nowTimeDay <= endTimeDay;
    }

    int judgeCircle(int startTimeHigh, int intervalHigh, Calendar nowTime) {
        // Works from its own Calendar.getInstance(), not the nowTime argument. It shortens the
        // interval only before the window start and only when the wait to the start is shorter; at
        // or after the start the configured interval is returned unchanged.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        int nowTimeDay = hour * 60 * 60 + minute * 60 + second;
        if (nowTimeDay < startTimeHigh) {
            int time = startTimeHigh - nowTimeDay;
            if (time < intervalHigh) {
                intervalHigh = time;
            }
        }
        return intervalHigh;
    }
}
