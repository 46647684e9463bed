/*
 * Runs the periodic status check for normal-priority sites as a JobService. Each job start
 * replaces a static single-thread scheduler with one repeating task whose first delay and period
 * come from initIntervalNormal. A cycle holds a static partial wake lock, checks the daily time
 * window, and refreshes each monitored site's error mark. In testSites it probes the precheck site
 * and, only when that reads normal, sends the priority-2 sites to the application's shared request
 * pool and waits on a CountDownLatch for them. Status changes become broadcasts to StatusReceive,
 * and a met alarm condition opens AlarmClockActivity; otherwise placeholder logs are written.
 */
package com.telmelio.servermonitorplus.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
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
 * Normal优先级站台发请求以及弹出通知栏
 * */
//JobService用于请求
public class MonitorJobServiceNormal extends JobService {

    public static final String TAG = "jobServiceNormal";
    private ServerMonitorPlus mServerMonitor;
    /**
     * Static, so one lock is shared by every instance. acquireWakeLock creates and acquires it
     * only while it is null, and destroyTimerTask releases and clears it, giving one acquire per
     * cycle.
     */
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Repeat period of the scheduled task in seconds; it is also handed to updateSiteStatus with
     * each request result.
     */
    private int mIntervalNormal;
    private int mDelayNormal; // delay before the first run, in seconds
    private SharedPreferences mPreferences;
    /**
     * Per-request timeout read from preferences with a default of 30000; it is reread at the start
     * of each testSites.
     */
    private int mTimeout;
    /**
     * Reconnect tries passed to accessServer, default 0, reread each testSites.
     */
    private int mRetry;
    private boolean mIsNormalPeriod = false; //Normal是否在时间段内的标志
    /**
     * Priority value that selects the sites tested here and is stamped on the AlarmInfo and
     * SiteAlarm.
     */
    private int normalPriority = 2; // 参数
    /**
     * Static counter raised to 1 on the first offline cycle and never above it.
     */
    private static int NO_NETWORK = 0; // No Network operation
    /**
     * Recreated in each testSites with one count per normal site; each pool task counts it down,
     * and testSites blocks until it reaches zero.
     */
    private CountDownLatch mLatch; // count down latch
    public static final int JOB_NORMAL_ID = 7777;
    /**
     * Shared across instances: onStartJob shuts down and replaces it, onStopJob shuts it down and
     * clears it.
     */
    public static ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    /** 如果前置站台出现异常，即现在的网络状态不满足闹铃触发要求，就置标志为不可触发闹铃*/
    public static final int PRE_CHECK_STATUS_ERROR = 2;
    /** 如果前置站台出现正常状态，即现在的网络状态满足闹铃触发要求，就置标志为可触发闹铃*/
    public static final int PRE_CHECK_STATUS_NORMAL = 3;
    /** 前置站台状态未知*/
    public static final int PRE_CHECK_STATUS_UNKNOWN = 1;
    /** 初始状态。在getPrecheckSitesByMonitoring()中查询不到想要的信息时使用*/
    public static final int PRE_CHECK_INITIAL_VALUE = -1;

    /**
     * Returning true tells the system the work goes on after this method returns; the checks run
     * on the executor thread, not the main thread.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob: start");
        //获取间隔时间参数值
        initIntervalNormal(); //获取mIntervalNormal

        Log.d(TAG, "onStartJob: intervalNormal" + mIntervalNormal);
        // The executor is static and shared by all instances. One left by an earlier start is shut
        // down, so each start leaves a single repeating task.
        if (mScheduledThreadPoolExecutor != null) {
            mScheduledThreadPoolExecutor.shutdown();
        }
        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        // Fixed-rate scheduling: mDelayNormal seconds before the first run, then every
        // mIntervalNormal seconds. With one worker thread, a cycle that overruns the period delays
        // the next run instead of overlapping it.
        mScheduledThreadPoolExecutor.scheduleAtFixedRate(() -> {
            acquireWakeLock(); // 获取唤醒锁，保持cpu运行
            judgeRequestPeriod(); // 判断当前是否在设定的时段内，而将mIsNormalPeriod置true/false
            if (mIsNormalPeriod) { //  this time period is between start and finish
                // Marks are refreshed before isCancelErrorNotification queries error sites, so the
                // cancel decision uses the current marks.
                updateMarkErrorInSite(); //更新所有站点的注记为正常/异常
                isCancelErrorNotification(); //如果没有异常就disable提示通知
                try {
                    // Blocks this single scheduler thread until every normal-site request has
                    // counted down the latch.
                    testSites();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reached in or out of the time window, so the wake lock taken at the top of the cycle
            // is released at its end.
            destroyTimerTask(); //当前线程执行完后释放唤醒锁， 执行下一个周期任务
            Log.d(TAG, "onStartJob: jobFinished");
            // Called at the end of each cycle; false means no reschedule is requested.
            jobFinished(params, false);
        }, mDelayNormal, mIntervalNormal, TimeUnit.SECONDS);
        Log.d(TAG, "onStartJob: end");
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service after it is killed, for starts made through
        // startService.
        return START_STICKY;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();
        com.telmelio.servermonitorplus.util.Log.d(TAG, "onCreate");
        // The application object holds the database adapter used by every query below.
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mPreferences = this.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        mTimeout = mPreferences.getInt("connection_timeout_data", 30000);

    }

    @Override
    public boolean onStopJob(JobParameters params) { //在系统收回job时把线程池关掉
        Log.d(TAG, "onStopJob: running");
        if (mScheduledThreadPoolExecutor != null) {
            mScheduledThreadPoolExecutor.shutdown();
            // 已关闭的线程池不能再调度任务，下次启动时重新创建
            mScheduledThreadPoolExecutor = null;
        }
        // Returning true asks JobScheduler to reschedule the job after it is stopped.
        return true;
    }

    @Override
    public void onDestroy() {
        com.telmelio.servermonitorplus.util.Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Releases the wake lock if it is still held when the service is destroyed.
        destroyTimerTask();
    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Toast.makeText(this, "Low memory", Toast.LENGTH_SHORT).show();
    }
    /**
     * Does nothing while a lock object exists, so repeated calls do not stack acquires; the lock
     * has no timeout and stays held until destroyTimerTask releases it.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            //请求PARTIAL_WAKE_LOCK的wakelockType参数来保证Service在开启的时即使手机屏幕关闭也能继续运行
            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            //在PowerManager.WakeLock对象上调用acquire()函数，来开始使用wake locks
            mWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "myService");
            //PowerManager.ON_AFTER_RELEASE
            //此锁被释放后，一些活动会持续一个用户活动超时周期.也就是说，
            //屏幕会持续亮着一段时间。
            mWakeLock.acquire();
        }
    }

    /**
     * 依据站台当前状态更新所有监测站台的异常标记
     */
    private void updateMarkErrorInSite() {
        Cursor cursors = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
        // A null or empty cursor means no sites are monitored, so no mark changes.
        if (cursors == null || cursors.getCount() <= 0) {
            if (cursors != null) {
                cursors.close();
            }
        } else {
            while (cursors.moveToNext()) {
                SiteInfo siteInfo = new SiteInfo(cursors);
                UpdateStatusAbstractProtocol protocol = ProtocolFactory
                        .getProtocolEntity(siteInfo.getPort_type()); //设立协议对象
                StatusResult result = protocol.getStatus(siteInfo, null, mTimeout);

                // 'normal' clears the error mark, 'false' sets it, and any other value such as
                // 'unknown' leaves the mark as it was.
                String isNormal = result.isNormal();
                if (isNormal.equals("normal")) {
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(siteInfo.getId(),
                            false );
                } else if (isNormal.equals("false")) {
                    mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(siteInfo.getId(),
                            true);
                }
            }
            cursors.close();
        }
    }
    private void isCancelErrorNotification() {
        // When no error-marked monitored sites remain, the notification posted under
        // StatusReceive.ERROR_SITE_NOTI_ID is removed; a null cursor leaves it alone.
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getErrorSitesByMonitoring();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                // 没有异常站台时取消异常通知
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(StatusReceive.ERROR_SITE_NOTI_ID);
            }
            cursor.close();
        }
    }
    /**
     * 初始化normal优先级的发包频率
     */
    private void initIntervalNormal() {
        int intervalNormal;
        // Times are seconds since midnight; defaults are a start of 0 and an interval of 300
        // seconds.
        int startTimeNormal = mPreferences.getInt(
                "normal_priority_request_period_start_time_data", 0);
        intervalNormal = mPreferences.getInt(
                "normal_priority_request_status_interval_data", 300);
        // Example: start 28800 (08:00:00), interval 300, now 28700 gives a gap of 100, so
        // judgeCircle returns 100 and 100 % 300 is a first delay of 100 s. At now 28000 the gap of
        // 800 is not shorter, 300 % 300 gives 0. The stored interval must be positive, since 0
        // makes the modulo throw ArithmeticException.
        Calendar nowTime = Calendar.getInstance();
        // A shortened value delays the first run to the period start; otherwise the first run is
        // at once. The period stays the stored interval.
        mDelayNormal = judgeCircle(startTimeNormal, intervalNormal, nowTime) % intervalNormal;
        mIntervalNormal = intervalNormal;
    }

    /**
     * 测试所有normal站台
     * 1. 首先进行network状态的判断，若有网络则运行线程，若无则进入no network状态
     * 线程运行的条件：
     * 2. 做前置站台测试（precheck site）
     * 3. 做normal设置站台测试（2已确保precheck site正常）
     * 4. 若满足触发条件则做闹钟
     * */
    private synchronized void testSites() throws InterruptedException {
        Log.d(TAG, "testSites:正在被调用 ");
        // Timeout and retry count are reread each cycle, so preference changes take effect without
        // restarting the job.
        mTimeout = mPreferences.getInt(
                "connection_timeout_data", 30000);
        mRetry = mPreferences.getInt(
                "reconnect_tries_data", 0);

        int network = this.networkUnAvailibleOperation();
        // The || short-circuits, so the precheck site is not contacted when offline. Online, any
        // result other than PRE_CHECK_STATUS_NORMAL skips the normal sites, including
        // PRE_CHECK_INITIAL_VALUE when no precheck site is monitored.
        if (network == -1 ||
                checkPreCheckSites() != PRE_CHECK_STATUS_NORMAL) {
            // generate un know status
            //进入unknown状态
            // Offline, networkUnAvailibleOperation has already written the placeholder rows.
            if (network != -1) {
                insertUnknownData();
            }

        } else {
            //从数据库得到normal站台
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByPriority(normalPriority);
            // The latch is built only when rows exist; with none, no request is sent and no alarm
            // is checked.
            if (cursor != null && cursor.getCount() > 0) {
                // The count equals the row count, matching one requestSites call per row; a task
                // that never counts down would leave await blocked.
                mLatch =
                        new CountDownLatch(cursor.getCount()); //计数器跟normal的数量一样
                while (cursor.moveToNext()) {
                    SiteInfo siteInfo = new SiteInfo(cursor);
                    requestSites(siteInfo);//请求normal站台
                }
                cursor.close();

                //1.CountDownLatch，原理：当计数器不为0时会阻塞当前线程，待计数器为0时会继续执行
                //2.等请求全部完成后计数器降为0，请求结束
                mLatch.await();
                // Built only after await returns, so it sees the status every finished request
                // wrote through updateSiteStatus.
                SiteAlarm siteAlarm = new SiteAlarm(normalPriority,
                        mPreferences, this.getApplicationContext(), mServerMonitor.mDateBaseAdapter);

                if (siteAlarm.isTriggerAlarm()) {
                    startAlarm(siteAlarm);
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

    }
    /**
     * Writes one placeholder log per monitored site with the site id, the current time and zeros
     * or empty strings elsewhere; networkUnAvailibleOperation writes the same rows when offline.
     */
    private void insertUnknownData() {
        int count = 0;
        // count the number of sites currently being monitored
        Cursor cursors = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();//寻找所有在监测的site
        if (cursors == null || !cursors.moveToFirst()) {
            if (cursors != null) {
                cursors.close();
            }
        } else {
            try {//insert unknow data in all sites to be monitored
                // Starting from the first row, each pass reads the current row, then advances, for
                // getCount passes; an exception stops the remaining inserts, but the cursor is
                // still closed.
                while (count < cursors.getCount()) {
                    SiteInfo asInfo = new SiteInfo(cursors); //数据库存取
                    cursors.moveToNext();
                    long currentTime = System.currentTimeMillis();
                    LogInfo aslogInfo = new LogInfo(0, asInfo.getId(), "0", 0, 0,
                            currentTime, "", 0, "", 0);
                    mServerMonitor.mDateBaseAdapter.insertLog(aslogInfo); //数据库存取
                    count++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursors.close();
        }

    }
    /**
     * 扔进线程进行请求，请求完成后处理结果
     * @param siteInfo
     */
    private void requestSites(SiteInfo siteInfo) {
        Log.d(TAG, "requestSites: 正在被调用");
        // Created on the calling thread and captured by the pool task, which uses it to read the
        // site's status before and after the request.
        SiteNotification siteNotification = new SiteNotification(this.getApplicationContext(), mTimeout);

        //产生一个request
        ExecutorService service = ServerMonitorPlus.sRequestInServiceFixedPool;
        // Runs on the application's shared fixed pool, so several sites can be probed at once
        // while testSites waits on mLatch.
        service.execute(() -> {
            UpdateStatusAbstractProtocol protocol = ProtocolFactory
                    .getProtocolEntity(siteInfo.getPort_type());

            // Taken from the row loaded before the request, to compare with the status reread
            // after updateSiteStatus.
            String previouStatus = siteNotification.getSiteStatus(siteInfo);
            Log.d("notification","previouStatus" + previouStatus);
            // The log from accessServer is stored, judged into a status code by
            // checkStatusByLogInfo and judgeStatusCode, and written to the site with the log's
            // create time.
            LogInfo logInfo = protocol.accessServer(siteInfo, mTimeout, mRetry);
            PublicFunction.setLog(mServerMonitor.mDateBaseAdapter,
                    logInfo.getCreate_time(), logInfo);

            PublicSiteFunction.updateSiteStatus(siteInfo,
                    PublicSiteFunction.judgeStatusCode(
                            protocol.checkStatusByLogInfo(logInfo, siteInfo, mTimeout)),
                    logInfo.getCreate_time(), mIntervalNormal,
                    mServerMonitor);

            // A request time of 0 on the log or the site skips the reread and notification, but
            // the latch is still counted down so testSites does not wait forever.
            if (logInfo.getRequest_time() == 0 || siteInfo.getRequest_time() == 0) {
                mLatch.countDown();
            } else {
                Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(siteInfo.getId());
                SiteInfo newSiteInfo = null;
                //不初始化 if count == 0这里会有bug
                String currentStatus = null;
                boolean isChanged = false;
                // If the site row is missing, isChanged stays false, which keeps the notification
                // block below from using the null newSiteInfo.
                if (cursor != null && cursor.moveToFirst()) {
                    newSiteInfo = new SiteInfo(cursor);//get current site information
                    cursor.close();
                    currentStatus = siteNotification.getSiteStatus(newSiteInfo);
                    Log.d("notification","currentStatus" + currentStatus);

                    isChanged = siteNotification.isChanged(previouStatus, currentStatus);
                    Log.d("notification","isChanged" + isChanged);
                }
                // Counted down before the notification is built, so testSites may resume while
                // this broadcast is still being prepared.
                mLatch.countDown();//one request has been finished
                Log.d("SSS_2", "run: 计数锁减一");
                // A notification needs both the preference switched on and a changed status.
                if (mPreferences.getBoolean(
                        "use_notifications_data", false) && isChanged) {
                    String notificationContent = siteNotification.makeStatusString(newSiteInfo, currentStatus);
                    String siteTitle = siteNotification.getSiteIdAndName(newSiteInfo.getId(),
                            newSiteInfo.getSite_name());
                    String notificationRingtoneTitleName = mPreferences.getString(
                            "notification_ringtone_name", null);
                    String ringtone = null;
                    // The ringtone is read only when a ringtone name was stored; otherwise it
                    // stays null.
                    if (notificationRingtoneTitleName != null) {
                        ringtone = mPreferences.getString(
                                "notification_ringtone", null);
                    }
                    NotificationInfo notificationInfo =
                            new NotificationInfo(ringtone, notificationContent, siteTitle);
                    Intent errorBroadcast = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("notification_info", notificationInfo);
                    // The explicit class plus the action sends the broadcast straight to
                    // StatusReceive.
                    errorBroadcast.setAction("com.telmelio.servermonitorplus.STATUSRECEIVE");
                    errorBroadcast.setClass(this, StatusReceive.class);
                    errorBroadcast.putExtras(bundle);
                    this.sendBroadcast(errorBroadcast);
                }
            }
        });
    }
    /**
     * 当触发闹钟条件时开启闹钟功能，利用闹钟的格式新建一个共有类AlarmInfo
     * @param siteAlarm 传入siteAlarm来获取触发闹钟的信息
     */
    private void startAlarm(SiteAlarm siteAlarm) {
        // Fills an AlarmInfo from the SiteAlarm content and normal-priority preferences: ring
        // duration defaults to 300000 and mute time to 60.
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.setPriority(normalPriority);
        alarmInfo.setAlarmContent(siteAlarm.getAlarmContent());
        alarmInfo.setRingtone(mPreferences.getString(
                "normal_alarm_ringtone", null));
        alarmInfo.setContinueRing(mPreferences.getInt(
                "normal_alarm_duration_data", 300000));
        alarmInfo.setMuteTime(mPreferences.getInt(
                "normal_alarm_mute_data", 60));
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmInfo", alarmInfo);

        Intent alarm = new Intent(this, AlarmClockActivity.class);
        alarm.putExtras(bundle);
        // Required because the activity is started from a service, which has no task of its own.
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(alarm);
    }

    /**
     * 检查前置站台状态
     * @return int -1: Initial_VALUE, 1: status is unknown, 2; status abnormal, 3: status normal
     */
    private int checkPreCheckSites() {
        // Stays -1 when no precheck site is monitored, when the reread row is missing, or when the
        // status string matches none of the three known values.
        int preCheckStatus = PRE_CHECK_INITIAL_VALUE;
        Cursor cursor = mServerMonitor.mDateBaseAdapter.getPrecheckSitesByMonitoring();//数据库读数据
        // Only the first monitored precheck site is used; any further rows are ignored.
        if (cursor != null && cursor.moveToFirst()) {
            SiteInfo sInfo = new SiteInfo(cursor);
            cursor.close();
            UpdateStatusAbstractProtocol protocol = ProtocolFactory
                    .getProtocolEntity(sInfo.getPort_type());

            // The precheck site goes through the same request, log and status update as normal
            // sites, but synchronously on the scheduler thread.
            LogInfo logInfo = protocol.accessServer(sInfo, mTimeout, mRetry);
            PublicFunction.setLog(mServerMonitor.mDateBaseAdapter,
                    logInfo.getCreate_time(), logInfo);

            PublicSiteFunction.updateSiteStatus(sInfo,
                    PublicSiteFunction.judgeStatusCode(
                            protocol.checkStatusByLogInfo(logInfo, sInfo, mTimeout)),
                    logInfo.getCreate_time(), mIntervalNormal,
                    mServerMonitor);

            // Rereads the row so getStatus sees the status just written by updateSiteStatus.
            Cursor cursor2 = mServerMonitor.mDateBaseAdapter.getSiteById(sInfo
                    .getId());
            if (cursor2 != null && cursor2.moveToFirst()) {
                SiteInfo sInfo2 = new SiteInfo(cursor2);
                StatusResult result = protocol.getStatus(sInfo2, null,
                        mTimeout);

                // Example: 'false' maps to PRE_CHECK_STATUS_ERROR (2), and testSites then writes
                // placeholder logs instead of testing normal sites.
                String isNormal = result.isNormal();
                if (isNormal.equals("normal")) {
                    preCheckStatus = PRE_CHECK_STATUS_NORMAL;
                } else if (isNormal.equals("false")) {
                    preCheckStatus = PRE_CHECK_STATUS_ERROR;
                } else if (isNormal.equals("unknown")) {
                    preCheckStatus = PRE_CHECK_STATUS_UNKNOWN;
                }
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return preCheckStatus;
    }

    /**
     * Returns -1 when offline, after writing one placeholder log per monitored site, or 0 when a
     * network is available.
     */
    private int networkUnAvailibleOperation() {
        int result = 0;
        if (!IsInternet.isNetworkAvalible(this)) {
            if (NO_NETWORK < 1) {
                NO_NETWORK++;
            }
            int count = 0;
            // count the number of sites currently being monitored
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSitesByMonitoring();
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                try {// insert unknown data
                    // Same row walk as insertUnknownData: read the current row, advance, insert,
                    // for getCount rows.
                    while (count < cursor.getCount()) {
                        SiteInfo sInfo = new SiteInfo(cursor);
                        cursor.moveToNext();
                        long currentTime = System.currentTimeMillis();
                        LogInfo logInfo = new LogInfo(0, sInfo.getId(), "0", 0, 0,
                                currentTime, "", 0, "", 0);
                        mServerMonitor.mDateBaseAdapter.insertLog(logInfo);
                        count++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.close();
            }
            return -1; // 无网络
        }
        return result;
    }

    /**
     * 释放唤醒锁
     */
    private void destroyTimerTask() {
        // mWakeLock is cleared only after a successful release; a lock object that is no longer
        // held is left in place.
        synchronized (this) {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    try {
                        //释放WakeLock对象资源，并释放CPU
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
     * 判断当前是否在时段中
     */
    public void judgeRequestPeriod() {
        // Window bounds are seconds since midnight; the default end of 86340 is 23:59:00.
        int startTimeNormal = mPreferences
                .getInt("normal_priority_request_period_start_time_data", 0);//获取请求时段的开始时间
        int endTimeNormal = mPreferences
                .getInt("normal_priority_request_period_end_time_data", 86340);//获取请求时段的结束时间

        // Stored in the instance field that onStartJob reads right after this call.
        mIsNormalPeriod = isTimeOutOrNot(startTimeNormal, endTimeNormal);
        com.telmelio.servermonitorplus.util.Log.d("judgePriority", "JudgeRequestPeriod:   " +mIsNormalPeriod);
    }

    /**
     * 通过传入的开始时间段 和结束时间段来判断当前获取的时间是否超时
     * @param startTime 开始时间段
     * @param endTime 结束时间段
     * @return true这个时间点没超时，false超时了
     */
    public static boolean isTimeOutOrNot(int startTime, int endTime) {
        // Returns true when now lies within startTime..endTime, both ends included; it expects
        // start not after end, since a window crossing midnight matches no time.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        com.telmelio.servermonitorplus.util.Log.d("lololo",
                "hour:" + hour + "minute:" + minute + "second:" + second +"  normal");
        // Example: 08:30:15 gives 8*3600 + 30*60 + 15 = 30615, inside the default window 0..86340.
        int time = hour * 3600 + minute * 60 + second;

        return time >= startTime && time <= endTime;
        //end > start
    }

    /**
     * Returns the seconds from now until startTimeNormal when that start is still ahead today and
     * closer than one interval; otherwise returns intervalNormal. The parameter is reassigned
     * locally, so the caller's value is unchanged.
     */
    int judgeCircle(int startTimeNormal, int intervalNormal, Calendar nowTime) {
        int hour = nowTime.get(Calendar.HOUR_OF_DAY);
        int minute = nowTime.get(Calendar.MINUTE);
        int second = nowTime.get(Calendar.SECOND);
        int time = hour * 3600 + minute * 60 + second;
        // Once the start has passed, the full interval comes back, which initIntervalNormal turns
        // into a zero first delay.
        if (time < startTimeNormal) {
            int timeDifference = startTimeNormal - time;
            if (timeDifference < intervalNormal) {
                intervalNormal = timeDifference;
                System.out.println(intervalNormal);
            }
        }
        return intervalNormal;
    }

}
