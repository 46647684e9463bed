/*
 * Runs one round of site checks each time the service is started, then sets an alarm that
 * broadcasts to AlarmReceiver after the interval stored in request_status_interval_data. Each
 * round runs on a new thread that holds a partial wake lock. When there is no network, or the
 * pre-check site is not normal, the round writes placeholder log rows for every monitored site.
 * Otherwise it hands each monitored non-pre-check site to the shared fixed pool and waits on a
 * CountDownLatch sized to the monitored-site count, so the wake lock is released and the alarm set
 * only after every task ends. Each task compares a site's status before and after contacting its
 * server and sends an explicit broadcast to StatusReceive when the status string changes.
 */
package com.telmelio.servermonitorplus.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.ProtocolFactory;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.StatusResult;
import com.telmelio.servermonitorplus.provider.UpdateStatusAbstractProtocol;
import com.telmelio.servermonitorplus.receiver.AlarmReceiver;
import com.telmelio.servermonitorplus.util.IsInternet;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.PublicFunction;
import com.telmelio.servermonitorplus.receiver.StatusReceive;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class MonitorService extends Service {
	private int mRetry;
	private int mTimeout;
	private ServerMonitorPlus mServerMonitor;
	/**
	 * Static, so one wake lock is shared by every instance of the service; acquireWakeLock creates
	 * it only while the field is null, and destoryTimerTask sets it back to null after releasing
	 * it.
	 */
	private static PowerManager.WakeLock mWakeLock = null;

	private int interval;
	private SharedPreferences mPreferences;
	final private int REFRESH = 1;

	private static int NO_NETWORK = 0;
	private CountDownLatch mLatch;

	private Calendar mCalendar;
	private PendingIntent mPendingIntent;
	private AlarmManager mAlarmManager;
	private static long time_interval = 1000 * 30;
	private Intent mIntent;

	/**
	 * Results of checkPreCheckSites. testSites checks the sites only on PRE_CHECK_STATUS_NORMAL;
	 * every other value, including PRE_CHECK_INITIAL_VALUE when no pre-check site exists, leads to
	 * placeholder rows instead.
	 */
	public static final int PRE_CHECK_INITIAL_VALUE = -1;
	public static final int PRE_CHECK_STATUS_UNKNOWN = 1;
	public static final int PRE_CHECK_STATUS_ERROR = 2;
	public static final int PRE_CHECK_STATUS_NORMAL = 3;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so the round, which contacts servers and blocks
		// on the latch, gets its own thread. The order keeps the wake lock held across testSites,
		// releases it after every task has counted down, and only then arms the next alarm.
		Runnable downloadRun = new Runnable() {

			public void run() {
				Log.i("onStartCommand111", "onStartCommand-plus");
				acquireWakeLock();
				testSites();
				destoryTimerTask();

				setAlarm();
			}
		};
		new Thread(downloadRun).start();
		// START_STICKY asks the system to recreate the service after it is killed, and the
		// recreated service's onCreate arms the alarm again.
		return START_STICKY;
	}

	private void updateMarkErrorInSite() {
		Cursor cursors = mServerMonitor.mDateBaseAdapter
				.getSitesByMonitoring();
		if (cursors != null && cursors.getCount() > 0) {
			while (cursors.moveToNext()) {
				SiteInfo siteInfo = new SiteInfo(cursors);
				StatusResult result = ProtocolFactory.getProtocolEntity(
						siteInfo.getPort_type()).getStatus(siteInfo, null, this);
				String isNormal = result.isNormal();
				if (isNormal.equals("normal")) {
					mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(
							siteInfo.getId(), false);
				} else if (isNormal.equals("false")) {
					mServerMonitor.mDateBaseAdapter.markSiteErrorOrNot(
							siteInfo.getId(), true);
				}
			}
			cursors.close();
		} else {
			if (cursors != null) {
				cursors.close();
			}
		}

	}

	private void isCancelErrorNotification() {
		Cursor cursor = mServerMonitor.mDateBaseAdapter
				.getErrorSitesByMonitoring();
		if (cursor != null) {
			Log.i("eeeeee", "count:" + cursor.getCount());
			if (cursor.getCount() == 0) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
						.cancel(StatusReceive.ERROR_SITE_NOTI_ID);
			}
			cursor.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The cast requires the application class to be ServerMonitorPlus; its mDateBaseAdapter
		// gives every database read and write in this service.
		mServerMonitor = ((ServerMonitorPlus) getApplicationContext());
		mPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml",
				MODE_PRIVATE);
		// Arming here as well as after each round means an alarm is pending before the first round
		// has finished.
		setAlarm();
	}

	@SuppressLint("HandlerLeak")
	private void setAlarm() {
		// ======use alarm =============
		interval = mPreferences.getInt("request_status_interval_data", 300);
		mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.add(Calendar.SECOND, interval);
		mIntent = new Intent("com.telmelio.servermonitorplus.receiver").setClass(this, AlarmReceiver.class);
		// Request code 0 and no flags: a later call with an equal intent returns the same
		// PendingIntent, which lets onDestroy cancel the alarm through the field set by the latest
		// call.
		mPendingIntent = PendingIntent.getBroadcast(this, 0, mIntent, 0);
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PublicFunction.setExactAlarmCompat(mCalendar.getTimeInMillis(),
				mPendingIntent, time_interval, mAlarmManager);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAlarmManager.cancel(mPendingIntent);
		destoryTimerTask();
		// System.exit ends the whole application process, not only this service.
		System.exit(0);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Toast.makeText(MonitorService.this, "Low memory", Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Left empty: onStartCommand is overridden without calling super, so start requests are
	 * handled there.
	 */
	@Override
	public void onStart(Intent intent, int startId) {

	}

	/**
	 * Acquired without a timeout, so the CPU stays on until destoryTimerTask releases the lock.
	 * While the lock exists, a further call acquires nothing.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "myService");
			android.util.Log.d("锁", "acquireWakeLock:是否使用 ");
			mWakeLock.acquire();
		}
	}

	/**
	 * Synchronized on the service instance, the same monitor destoryTimerTask uses, so two start
	 * commands run their rounds one after the other and a second round cannot replace mLatch while
	 * the first still awaits it.
	 */
	private synchronized void testSites() {

		int network = networkUnAvailibleOperation();
		// The || short-circuits, so when offline the pre-check site is not contacted. Example:
		// online with no pre-check site, checkPreCheckSites returns -1, so every monitored site
		// gets one placeholder row and no site is checked.
		if (network == -1
				|| checkPreCheckSites() != PRE_CHECK_STATUS_NORMAL) {

			// Offline, networkUnAvailibleOperation has already written the placeholder rows.
			if (network != -1) {
				insertUnknownData();
			}

			return;
		}

		Cursor siteCursor = mServerMonitor.mDateBaseAdapter
				.getSitesByMonitoring();

		if (siteCursor != null && siteCursor.getCount() > 0) {

			// One count per row: the pre-check site counts down here, every other site at the end
			// of its task, so the wake lock is released only after every check of this run.
			mLatch = new CountDownLatch(siteCursor.getCount());
			while (siteCursor.moveToNext()) {
				SiteInfo siteInfo = new SiteInfo(siteCursor);

				// checkPreCheckSites has checked the pre-check site already.
				if (!siteInfo.isPrecheck()) {
					requestSites(siteInfo);
				} else {
					mLatch.countDown();
				}
			}

			siteCursor.close();
			try {
				// Blocks this round's thread, not the main thread, until every pool task has
				// counted down. An interrupt ends the wait early, and the round then goes on to
				// release the wake lock.
				mLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {
			if (siteCursor != null) {
				siteCursor.close();
			}
		}

	}

	private void insertUnknownData() {
		android.util.Log.i("ttss", "insertUnknownData: 插入一条unKonwn数据");

		Cursor allMonitoringCursor = mServerMonitor.mDateBaseAdapter
				.getSitesByMonitoring();

		SiteInfo sInfo;

		// moveToFirst returns false when no site is monitored, so nothing is written.
		if (allMonitoringCursor == null || !allMonitoringCursor.moveToFirst()) {
			if (allMonitoringCursor != null) {
				allMonitoringCursor.close();
			}

			return;
		}

		try {
			// Each pass reads the current row before moving on, so each of the getCount sites gets
			// one log row. An exception stops the loop but keeps the rows already inserted, and
			// the cursor is still closed below.
			for (int i = 0; i < allMonitoringCursor.getCount(); i++) {
				sInfo = new SiteInfo(allMonitoringCursor);

				allMonitoringCursor.moveToNext();

				long time_now = System.currentTimeMillis();

				// The same placeholder values that networkUnAvailibleOperation writes, stamped
				// with the current time.
				LogInfo aslogInfo = new LogInfo(
						0, sInfo.getId(), "0",
						0,
						0, time_now, "",
						0, "",
						0);

				mServerMonitor.mDateBaseAdapter.insertLog(aslogInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		allMonitoringCursor.close();

	}

	private void requestSites(SiteInfo siteInfo) {
		// Checks run on the shared fixed pool. This method returns before they finish, and several
		// sites may be checked at the same time. Each task counts mLatch down once, also when the
		// check throws.
		ExecutorService service = ServerMonitorPlus.sRequestInServiceFixedPool;
		final SiteInfo site = siteInfo;

		final Runnable check = new Runnable() {

			public void run() {
				// 检测只能确定一个状态正常与否，并不能判断是新加的还是其他的不正常，需要再检测一次
				UpdateStatusAbstractProtocol protocol = ProtocolFactory
						.getProtocolEntity(site.getPort_type());
				// This status comes from the site row as the round read it, before accessServer
				// runs.
				StatusResult result = protocol.getStatus(site, null,
						MonitorService.this);
				String isNormal = result.isNormal();

				LogInfo logInfo = protocol.accessServer(site,
						MonitorService.this, true, null);

				// check if network error occured
				if ((logInfo.getRequest_time() == 0)
						|| (site.getRequest_time() == 0)) {
					return;
				} else {

					// check protocol status to send broadcast
					// first test passed, test again
					Cursor cursor = mServerMonitor.mDateBaseAdapter
							.getSiteById(site.getId());
					SiteInfo newSiteInfo = null;
					boolean isChanged = false;
					if (cursor != null && cursor.moveToFirst()) {
						newSiteInfo = new SiteInfo(cursor);
						cursor.close();

						StatusResult newResult = protocol.getStatus(
								newSiteInfo, null, MonitorService.this);
						if (!newResult.isNormal().equals(isNormal)) {
							isChanged = true;
						} else {
							isChanged = false;
						}

						Log.d("BROADCAST", site.getSite_name() + "last: "
								+ isNormal + " now: " + newResult.isNormal()
								+ " last time" + site.getRequest_time()
								+ " now time" + newSiteInfo.getRequest_time());
					}

					if (isChanged) {
						// Explicit broadcast to StatusReceive carrying the site row from before
						// and after the check and the new log record.
						Intent errorBroadcast = new Intent();

						Bundle bundle = new Bundle();
						bundle.putSerializable("old_site_info", site);
						bundle.putSerializable("new_site_info", newSiteInfo);
						bundle.putString("log_record", logInfo.getLog_record());

						errorBroadcast.setAction("com.telmelio.servermonitorplus.STATUSRECEIVE");
						errorBroadcast.setClass(MonitorService.this, StatusReceive.class);
						errorBroadcast.putExtras(bundle);
						sendBroadcast(errorBroadcast);
					}
				}

			}

		};
		service.execute(new Runnable() {

			public void run() {
				try {
					check.run();
				} finally {
					// mLatch is read when the task ends. testSites holds the monitor and awaits
					// this latch, so no later round replaces the field before this count.
					mLatch.countDown();
				}
			}
		});
	}

	/**
	 * Derives a status from the last row of the site's log cursor fetched with 2, using the site's
	 * protocol. Returns an empty string when the cursor has no row.
	 */
	public String getPreviousStatus(SiteInfo site, ServerMonitorPlus serverMonitor) {
		String isNormal = "";
		Cursor cursor = serverMonitor.mDateBaseAdapter.getLogByNum(site.getId(), 2);

		if (cursor.moveToLast()) {
			LogInfo logInfo = new LogInfo(cursor);
			cursor.close();
			// 检测只能确定一个状态正常与否，并不能判断是新加的还是其他的不正常，需要再检测一次
			UpdateStatusAbstractProtocol protocol = ProtocolFactory
					.getProtocolEntity(site.getPort_type());
			isNormal = protocol.checkStatusByLogInfo(logInfo, site, this);
		}
		return isNormal;
	}

	private int checkPreCheckSites() {

		Cursor preCheckSiteCursor = mServerMonitor.mDateBaseAdapter
				.getPrecheckSitesByMonitoring();

		SiteInfo sInfo;

		// Only the first pre-check site is used; with none, the pre-check result is
		// PRE_CHECK_INITIAL_VALUE.
		if (preCheckSiteCursor != null && preCheckSiteCursor.moveToFirst()) {

			sInfo = new SiteInfo(preCheckSiteCursor);

		} else {

			if (preCheckSiteCursor != null) {
				preCheckSiteCursor.close();
			}
			return PRE_CHECK_INITIAL_VALUE;
		}

		preCheckSiteCursor.close();

		UpdateStatusAbstractProtocol protocol = ProtocolFactory
				.getProtocolEntity(sInfo.getPort_type());

		// update data and insert log info
		protocol.accessServer(sInfo, this, true, null);

		// The site is read again so that getStatus sees the row accessServer just updated; a
		// missing row also yields PRE_CHECK_INITIAL_VALUE.
		Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(sInfo
				.getId());

		if (cursor != null && cursor.moveToFirst()) {

			sInfo = new SiteInfo(cursor);
			cursor.close();

		} else {
			
			if (cursor != null) {
				cursor.close();
			}
			return PRE_CHECK_INITIAL_VALUE;
		}

		StatusResult result = protocol.getStatus(sInfo, null, this);

		String isNormal = result.isNormal();

		// -1表示未能完成预检；1表示状态未知；2表示预设服务器为错误状态；3表示预设服务器状态正常

		// 判断是否连接到服务器成功
		if (isNormal.equals("normal")) {

			return PRE_CHECK_STATUS_NORMAL;

		} else if (isNormal.equals("false")) {

			return PRE_CHECK_STATUS_ERROR;

		} else if (isNormal.equals("unknown")) {

			return PRE_CHECK_STATUS_UNKNOWN;

		}

		// Any other status string maps to PRE_CHECK_INITIAL_VALUE, which testSites treats like a
		// failed pre-check.
		return PRE_CHECK_INITIAL_VALUE;

	}

	// 0表示有网络可以使用；-1表示无网络，此时为所有监控中的站点插入无网络状态记录
	private int networkUnAvailibleOperation() {

		// no network, insert some kind of special data

		if (!IsInternet.isNetworkAvalible(this)) {

			if (NO_NETWORK < 1) {
				NO_NETWORK++;
			}

			Cursor allMonitoringCursor = mServerMonitor.mDateBaseAdapter
					.getSitesByMonitoring();

			SiteInfo sInfo;

			if (allMonitoringCursor == null
					|| !allMonitoringCursor.moveToFirst()) {
				
				if (allMonitoringCursor != null) {
					allMonitoringCursor.close();
				}
				
				// Offline with no monitored site still returns -1, so testSites stops without any
				// checks.
				return -1;
			}

			try {
				for (int i = 0; i < allMonitoringCursor.getCount(); i++) {
					sInfo = new SiteInfo(allMonitoringCursor);

					allMonitoringCursor.moveToNext();

					long time_now = System.currentTimeMillis();

					LogInfo logInfo = new LogInfo(
							0,
							sInfo.getId(),
							"0",
							0,
							0,
							time_now,
							"",
							0,
							"",
							0);

					mServerMonitor.mDateBaseAdapter.insertLog(logInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			allMonitoringCursor.close();

			return -1;
		} else {
			return 0;
		}

	}

	private void destoryTimerTask() {
		synchronized (MonitorService.this) {
			// Releases only a held lock, then clears the field so the next acquireWakeLock builds
			// a new one. If release throws, the field keeps its lock.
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
}
