/*
 * Runs periodic status checks of low-priority monitored sites while a scheduled job is active,
 * doing site work only when the time of day falls inside a window read from preferences. Each run
 * of the single-thread scheduled task holds a wake lock, refreshes the error mark of every
 * monitored site, and clears the error-site notification when no site is left in error. It then
 * checks connectivity and one precheck site; only when that site reads normal are the low-priority
 * sites requested in parallel on a shared pool. A latch makes the run wait for those requests
 * before deciding whether to open the alarm screen. Offline runs, or a precheck that is not
 * normal, write placeholder log rows instead. The executor and wake lock are static, so every
 * instance of the service shares them.
 */
package com.telmelio.servermonitorplus.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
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

public class MonitorJobServiceLow extends JobService {
    public static final String TAG = "jobServiceLow";
    public static final int JOB_LOW_ID = 7778;
    private ServerMonitorPlus mServerMonitor;
    private SharedPreferences mPreferences;
    /**
     * Seconds between scheduled runs, read when a job starts (default 600), and also passed to
     * updateSiteStatus for each checked site.
     */
    private int mIntervalLow;
    private int mDelayLow; // delay before the first run, in seconds
    /**
     * Set by judgeRequestPeriod at the start of each run; when false the run only releases the
     * wake lock and finishes the job.
     */
    private boolean mIsLowPeriod = false;
    private int lowPriority = 1;
    /**
     * Static, so one reference spans instances; acquireWakeLock creates it only when null, and
     * destroyTimerTask sets it back to null after release.
     */
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Created in testSites with one count per low-priority site; each request task counts it down
     * once, on both its result and no-result paths.
     */
    private CountDownLatch mLatch;
    /**
     * Read in onCreate and again at the start of each testSites (default 30000), then passed
     * unchanged to the protocol calls.
     */
    private int mTimeout;
    private int mRetry;
    private static int NO_NETWORK=0;
    /**
     * Static and public, so each job start shuts down the executor left from the previous start
     * before replacing it.
     */
    public static ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    /**
     * Codes returned by checkPreCheckSites; the initial value stays when no precheck site exists
     * or its status string matches none of the three cases.
     */
    public static final int PRE_CHECK_INITIAL_VALUE = -1;
    public static final int PRE_CHECK_STATUS_UNKNOWN = 1;
    public static final int PRE_CHECK_STATUS_ERROR = 2;
    public static final int PRE_CHECK_STATUS_NORMAL = 3;

    /**
     * Returns true because the work continues on the executor thread; that task calls jobFinished
     * without rescheduling at the end of its run, also for runs outside the window.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob: ");
        // Must run before scheduling, since the delay and period passed to scheduleAtFixedRate
        // come from it.
        initIntervalLow();
        // An executor left by an earlier start is shut down, so each start leaves one repeating
        // task.
        if (mScheduledThreadPoolExecutor != null) {
            mScheduledThreadPoolExecutor.shutdown();
        }
        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        // One thread, first run at once (or at the window start when that is less than one
        // interval away), then every mIntervalLow seconds; the interval is fixed when the job
        // starts, so preference changes apply only from the next job start.
        mScheduledThreadPoolExecutor.scheduleAtFixedRate(() -> {
            // Acquired before any database or network work so the device stays awake through the
            // run, including the latch wait in testSites.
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
            // Runs on every pass, in or out of the window; an InterruptedException from testSites
            // is logged and still reaches this release.
            destroyTimerTask();
            jobFinished(params, false);
        }, mDelayLow, mIntervalLow, TimeUnit.SECONDS);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * shutdown lets a run already in progress finish but stops further periodic runs; returning
     * true asks the job scheduler to reschedule the job.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob: ");
        if (mScheduledThreadPoolExecutor != null) {
            mScheduledThreadPoolExecutor.shutdown();
        }
        return true;
    }


    /**
     * Re-evaluates every monitored site; "normal" passes false and "false" passes true to
     * markSiteErrorOrNot, and any other result leaves the mark unchanged.
     */
    private void updateMarkErrorInSite() {
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                SiteInfo site = new SiteInfo(cursor);
                UpdateStatusAbstractProtocol request = ProtocolFactory.getProtocolEntity(site.getPort_type());
                StatusResult sr = request.getStatus(site, null, mTimeout);
                String markStr = sr.isNormal();
                if(markStr.equals("normal")) {
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(site.getId(),false);
                } else if(markStr.equals("false")) {
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(site.getId(),true);
                }
            }
            cursor.close();
        } else if(cursor != null){
            cursor.close();
        }
    }

    /**
     * Cancels the error-site notification only when the query returns zero rows; a null cursor or
     * any remaining error site leaves it shown.
     */
    private void isCancelErrorNotification() {
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getErrorSitesByMonitoring();
        if (cursor != null) {
            if(cursor.getCount() == 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(StatusReceive.ERROR_SITE_NOTI_ID);
            }
            cursor.close();
        }
    }

    /**
     * Runs before onStartJob, so the preferences and application object are ready for
     * initIntervalLow; the cast requires the application to be a ServerMonitorPlus.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        com.telmelio.servermonitorplus.util.Log.d("TAG", "onCreate");
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", MODE_PRIVATE);
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
    }

    /**
     * Times are seconds since midnight. Example: start 28800, now 25200, interval 600: judgeCircle
     * returns 600 because the gap 3600 is not below 600, and 600 % 600 gives delay 0. A stored
     * interval of 0 makes the modulo throw ArithmeticException.
     */
    @SuppressLint("HandlerLeak")
    private void initIntervalLow() {//初始化间隔
        int low_interval_start_time = mPreferences.getInt("low_priority_request_period_start_time_data", 0);
        mIntervalLow = mPreferences.getInt("low_priority_request_status_interval_data", 600);
        Calendar calendar = Calendar.getInstance();
        mDelayLow = judgeCircle(low_interval_start_time, mIntervalLow, calendar) % mIntervalLow;
    }

    @Override
    public void onDestroy() {
        com.telmelio.servermonitorplus.util.Log.d(TAG, "onDestroy");
        super.onDestroy();
        destroyTimerTask();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Toast.makeText(this, "Low memory", Toast.LENGTH_SHORT).show();
    }
    /**
     * The lock is acquired without a timeout, so it stays held until destroyTimerTask releases it;
     * a non-null reference means it is not acquired again.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myService");
            Log.d("锁", "acquireWakeLock:是否使用 ");
            mWakeLock.acquire();
        }
    }
    /**
     * Synchronized on the service instance; timeout and retry count are reread on each call, so
     * preference changes apply to the next run.
     */
    private synchronized void testSites() throws InterruptedException {
        Log.d("SSS", "testSites1: 进入");
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);
        mRetry = mPreferences.getInt("reconnect_tries_data", 0);
        // -1 means offline, with placeholder rows already written; 0 means the network is
        // available.
        int signal=networkUnAvailibleOperation();
        int status = 0;
        if (signal != -1) {
            status = checkPreCheckSites();
        }
        // With no precheck site, status stays -1, so the low-priority sites are not requested and
        // insertUnknownData runs instead.
        if (signal != -1 && status == PRE_CHECK_STATUS_NORMAL) {
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByPriority(lowPriority);
            if (cursor != null && cursor.getCount() > 0) {
                // The count equals the row count, so every row must start one task that counts
                // down before await can return.
                mLatch = new CountDownLatch(cursor.getCount());
                while (cursor.moveToNext()) {
                    SiteInfo sitehead = new SiteInfo(cursor);
                    requestSites(sitehead);
                }
                cursor.close();
                // Blocks the executor thread, and so the next periodic run, until every task has
                // counted down, so SiteAlarm is created after the statuses are written.
                mLatch.await();
                SiteAlarm siteAlarm = new SiteAlarm(lowPriority, mPreferences, getApplicationContext(), mServerMonitor.mDateBaseAdapter);
                Log.d("SSS1", "testSites: 是否触发：：" + siteAlarm.isTriggerAlarm());
                if (siteAlarm.isTriggerAlarm()) {
                    startAlarm(siteAlarm);
                }

            } else if (cursor != null) {
                cursor.close();
            }
        } else if (signal != -1) {
            // Offline (-1), networkUnAvailibleOperation has already written the placeholder rows.
            insertUnknownData();
        }
    }
    /**
     * Writes one placeholder log row per monitored site, with zero request fields and the current
     * time, when the network is up but the precheck is absent or not normal.
     */
    private void insertUnknownData(){
        Log.i("ttss", "insertUnknownData: 插入一条unKonwn数据");
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        if (cursor != null && cursor.moveToFirst()) {
            try {

                // Runs getCount times and advances after reading, so each row is read once; an
                // exception stops further inserts but the cursor is still closed.
                for (int i = 0; i < cursor.getCount(); i++) {
                    SiteInfo sitehead = new SiteInfo(cursor);
                    cursor.moveToNext();
                    long create_time = System.currentTimeMillis();
                    LogInfo log = new LogInfo(0, sitehead.getId(), "0", 0, 0, create_time, "", 0, "", 0);
                    mServerMonitor.mDateBaseAdapter.insertLog(log);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }else if(cursor != null){
            cursor.close();
        }
    }
    /**
     * Queues one task per site on the application-wide fixed pool, so these requests share threads
     * with other users of that pool.
     */
    private void requestSites(final SiteInfo siteInfo) {
        SiteNotification siteNotification = new SiteNotification(getApplicationContext(), mTimeout);
        ExecutorService service = ServerMonitorPlus.sRequestInServiceFixedPool;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                UpdateStatusAbstractProtocol requestGet = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
                // Read before the request so it can be compared with the status stored after the
                // update.
                String lastStatus = siteNotification.getSiteStatus(siteInfo);
                LogInfo log = requestGet.accessServer(siteInfo, mTimeout, mRetry);
                PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, log.getCreate_time(), log);

                //当次请求有结果（网络不为空，板子上线）
                if (log.getRequest_time() != 0 && siteInfo.getRequest_time() != 0) {
                    // Reached only when this request has a nonzero request time and the row read
                    // before it also had one; a site whose stored request time is 0 gets only the
                    // log row.
                    String status_code = requestGet.checkStatusByLogInfo(log, siteInfo, mTimeout);
                    int status = PublicSiteFunction.judgeStatusCode(status_code);
                    PublicSiteFunction.updateSiteStatus(siteInfo, status, log.getCreate_time(), mIntervalLow, mServerMonitor);

                    // Read again by id so the comparison uses the stored row after
                    // updateSiteStatus rather than the values siteInfo held before the request.
                    Cursor newCursor = mServerMonitor.mDateBaseAdapter.getSiteById(siteInfo.getId());
                    SiteInfo newSite = null;
                    boolean changed = false;
                    String status_now = null;
                    // When the row is missing, changed stays false, so no notification is built
                    // and the null newSite is never used.
                    if (newCursor != null) {
                        if (newCursor.moveToFirst()) {
                            newSite = new SiteInfo(newCursor);
                            newCursor.close();
                            // ---------广播部分
                            status_now = siteNotification.getSiteStatus(newSite);
                            changed = siteNotification.isChanged(lastStatus, status_now);
                            com.telmelio.servermonitorplus.util.Log.d("BROADCAST", siteInfo.getSite_name() + "last: " + lastStatus
                                    + " now: " + status_now + " last time" + siteInfo.getRequest_time()
                                    + " now time" + newSite.getRequest_time());

                        }
                    }
                    // Counted down before the notification is built, so testSites may reach the
                    // alarm check while broadcasts are still being sent.
                    mLatch.countDown();
                    Log.d("SSS_1", "run: 计数锁减一");
                    // Notifies only on a status change and only when notifications are enabled
                    // (default off).
                    if (mPreferences.getBoolean("use_notifications_data", false) && changed) {
                        // when use notification
                        String content = siteNotification.makeStatusString(newSite, status_now);
                        String siteTitle = siteNotification.getSiteIdAndName(newSite.getId(), newSite.getSite_name());
                        String ringtoneTitle = mPreferences.getString("notification_ringtone_name", null);
                        /*判断实例化的Intent所要传的信息*/
                        String ringtoneUri = null;
                        // The ringtone URI is read only when a ringtone name is stored; otherwise
                        // the notification carries a null URI.
                        if (ringtoneTitle != null) {
                            ringtoneUri = mPreferences.getString("notification_ringtone", null);
                        }

                        NotificationInfo notice = new NotificationInfo(ringtoneUri, content, siteTitle);

                        /* 利用Intent和BundleI携带信息*/
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("notification_info", notice);
                        intent.setAction("com.telmelio.servermonitorplus.STATUSRECEIVE");
                        // The explicit class sends the broadcast to StatusReceive, carrying the
                        // NotificationInfo under the notification_info key.
                        intent.setClass(MonitorJobServiceLow.this, StatusReceive.class);
                        intent.putExtras(bundle);
                        sendBroadcast(intent);
                    }
                } else {
                    mLatch.countDown();
                }
            }
        };
        service.execute(runnable);
    }

    /**
     * Builds an AlarmInfo from the low-priority alarm preferences (duration default 300000, mute
     * default 60) and opens AlarmClockActivity with it under the alarmInfo key.
     */
    private void startAlarm(SiteAlarm siteAlarm) {
        AlarmInfo alarm = new AlarmInfo();
        alarm.setPriority(lowPriority);
        alarm.setAlarmContent(siteAlarm.getAlarmContent());
        alarm.setRingtone(mPreferences.getString("low_alarm_ringtone", null));
        alarm.setContinueRing(mPreferences.getInt("low_alarm_duration_data",
                300000));
        alarm.setMuteTime(mPreferences.getInt("low_alarm_mute_data",
                60));
        /*利用Intent 和 bundle 传递信息*/
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmInfo", alarm);
        /*实例化intent代表启动该活动*/
        Intent intent = new Intent(this, AlarmClockActivity.class);
        /*将包装好的信息放进intent*/
        intent.putExtras(bundle);
        /*启动活动*/
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service, which
        // has no task of its own.
        startActivity(intent);
    }

    /**
     * Uses only the first precheck row and closes that cursor at once; the site is contacted,
     * logged and updated without the request-time guard, then reread to map its status string.
     */
    private int checkPreCheckSites() {
        int isNormal = PRE_CHECK_INITIAL_VALUE;
        Cursor sitesCursor = mServerMonitor.mDateBaseAdapter.getPrecheckSitesByMonitoring();
        if(sitesCursor!=null&& sitesCursor.moveToFirst()){
            SiteInfo site = new SiteInfo(sitesCursor);
            sitesCursor.close();
            UpdateStatusAbstractProtocol request = ProtocolFactory.getProtocolEntity(site.getPort_type());
            LogInfo log = request.accessServer(site, mTimeout, mRetry);
            PublicFunction.setLog(mServerMonitor.mDateBaseAdapter, log.getCreate_time(), log);
            String status_code = request.checkStatusByLogInfo(log, site, mTimeout);
            int status = PublicSiteFunction.judgeStatusCode(status_code);
            PublicSiteFunction.updateSiteStatus(site, status, log.getCreate_time(), mIntervalLow, mServerMonitor);
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(site.getId());
            if(cursor!=null&& cursor.moveToFirst()) {
                SiteInfo s = new SiteInfo(cursor);
                StatusResult sr = request.getStatus(s, null, mTimeout);
                String markStr = sr.isNormal();
                if(markStr.equals("normal")) {
                    isNormal = PRE_CHECK_STATUS_NORMAL;
                } else if(markStr.equals("false")) {
                    isNormal = PRE_CHECK_STATUS_ERROR;
                } else if(markStr.equals("unknown")) {
                    isNormal = PRE_CHECK_STATUS_UNKNOWN;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } else if (sitesCursor != null) {
            sitesCursor.close();
        }
        return isNormal;

    }

    /**
     * Checks connectivity once; when offline it writes the same placeholder row as
     * insertUnknownData for every monitored site and returns -1, otherwise it returns 0.
     */
    private int networkUnAvailibleOperation(){
        int signal=0;
        boolean isNet = IsInternet.isNetworkAvalible(this);
        if (!isNet) {
            if(NO_NETWORK < 1){
                NO_NETWORK++;
            }

            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
            if (cursor != null && cursor.moveToFirst()) {
                try {

                    for (int i = 0; i < cursor.getCount(); i++) {
                        SiteInfo sitehead = new SiteInfo(cursor);
                        cursor.moveToNext();
                        long create_time = System.currentTimeMillis();
                        LogInfo log = new LogInfo(0, sitehead.getId(), "0", 0, 0, create_time, "", 0, "", 0);
                        mServerMonitor.mDateBaseAdapter.insertLog(log);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.close();
            }else if(cursor != null) {
                cursor.close();
            }
            signal= -1;
        }
        return  signal;
    }

    /**
     * Releases only a lock that is still held, then drops the reference so the next run creates a
     * new one.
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

    /**
     * Bounds are reread on every run, so window changes apply at the next run without restarting
     * the job.
     */
    public void judgeRequestPeriod() {
        int startTime;
        int endTime;
        startTime = mPreferences.getInt("low_priority_request_period_start_time_data", 0);
        // Default end is 86340 (23:59:00); with both defaults only the last 59 seconds of the day
        // fall outside the window.
        endTime = mPreferences.getInt("low_priority_request_period_end_time_data", 23 * 60 * 60 + 59 * 60);
        mIsLowPeriod = isTimeOutOrNot(startTime, endTime);
        com.telmelio.servermonitorplus.util.Log.d("judgePriority", "JudgeRequestPeriod:   " + mIsLowPeriod);
    }

    /**
     * Bounds are inclusive seconds since midnight. Example: 08:30:15 gives 30615, inside 28800 to
     * 64800. A start after the end, as for a window crossing midnight, never matches.
     */
    public static boolean isTimeOutOrNot(int startTime, int endTime) {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        com.telmelio.servermonitorplus.util.Log.d("lololo", "hour:" + hour + "minute:" + minute + "second:" + second + "  low");

        int nowRequstTime = hour * 3600 + minute * 60 + second;
        return nowRequstTime >= startTime && nowRequstTime <= endTime;
    }

    /**
     * Shortens the first delay when the job starts before the low-priority window opens and the
     * window is less than one interval away, so the first run lands on the window start.
     * Example: start 28800 (08:00), now 28500 (07:55), interval 600 gives 300.
     */
    int judgeCircle(int time_start, int time_cycle, Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int nowRequstTime = hour * 3600 + minute * 60 + second;
        // Example without shortening: start 28800, now 28000, interval 600; the gap 800 is not
        // below 600, so 600 is returned. Once now passes the start, the full interval is returned.
        if (nowRequstTime < time_start && time_start - nowRequstTime < time_cycle) {
            time_cycle = time_start-nowRequstTime;
        }
        return time_cycle;
    }
}
