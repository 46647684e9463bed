/*
 * Turns an error broadcast about a monitored site into a status-bar notification, then sends a
 * local "refresh" broadcast. onReceive stores the context in mContext, reads the error extras and
 * asks isSetNotification whether the exit preferences allow a notice. If they do, myNotification
 * uses the broadcast's own data to summarise one failure. It also queries the application's
 * database adapter for every failing monitored site, and when two or more fail it lists them all
 * instead. Each notice is posted under the same fixed id.
 */
package com.telmelio.servermonitorplus.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.DeviceInfo;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.NotificationUtils;
import com.telmelio.servermonitorplus.util.ServerPing;

public class ErrorReceive extends BroadcastReceiver {

	/**
	 * Assigned at the start of each onReceive; isSetNotification and myNotification read it, so
	 * both depend on that assignment happening first.
	 */
	private Context mContext;

	public static final int ERROR_WEBSITE = 0;
	public static final int ERROR_PING = 1;
	public static final int ERROR_PORT = 2;

	public static final String SITE_MARK = "site_mark";
	public static final String ERROR_BROADCAST = "com.telmelio.servermonitorplus.ERRORRECEIVE";

	public static final String ERROR_SITE_NAME = "error_site_name";
	public static final String ERROR_DETAILS = "error_details";
	public static final String ERROR_LOG_STATUS = "error_log_status";
	public static final String ERROR_LOG_TIME = "error_log_time";
	public static final String ERROR_SITE_PORT = "error_site_port";

	public static final int ERROR_SITE_NOTI_ID = 1;
	public static int NOTIFICATION_NUM = 0;

	private SharedPreferences mSaveDataPref;

	public ErrorReceive() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String error_site_name = intent.getStringExtra(ERROR_SITE_NAME);
		String error_log_status = intent.getStringExtra(ERROR_LOG_STATUS);
		String error_log_time = intent.getStringExtra(ERROR_LOG_TIME);
		String error_details = intent.getStringExtra(ERROR_DETAILS);
		// A missing port extra yields 1 and a missing mark yields ERROR_WEBSITE.
		int error_site_port = intent.getIntExtra(ERROR_SITE_PORT, 1);

		int mark = intent.getIntExtra(SITE_MARK, ERROR_WEBSITE);

		// A status of "0" becomes empty, so the website summary prints no status code; a missing
		// status extra would throw here.
		if (error_log_status.equals("0")) {
			error_log_status = "";
		}
		if (isSetNotification()) {
			myNotification(mark, error_site_name, error_log_status,
					error_log_time, error_site_port, error_details);
			// 發出廣播
			Log.i("receive broadcast");
			// The refresh broadcast is sent only after a notification was posted, and it goes
			// through LocalBroadcastManager, so only receivers inside this process get it.
			Intent mIntent = new Intent();
			mIntent.setAction("refresh");
			LocalBroadcastManager mBroadcastManaer = LocalBroadcastManager
					.getInstance(mContext.getApplicationContext());
			mBroadcastManaer.sendBroadcast(mIntent);
		}
	}

	// isSetNotification is whether to send a notice.
	public boolean isSetNotification() {

		mSaveDataPref = mContext.getSharedPreferences(
				"com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);

		// Returns false only when exit_status is true and exit_reminder_data is false; for
		// example, exit_status=false always allows the notice.
		if (mSaveDataPref.getBoolean("exit_status", false)) {
			if (!mSaveDataPref
					.getBoolean("exit_reminder_data", false)) {
				return false;
			}
		}
		return true;
	}

	private void myNotification(int mark, String site_name,
			String error_log_status, String error_log_time,
			int error_site_port, String error_details) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext);
		mSaveDataPref = mContext.getSharedPreferences(
				"com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);

		String titleSiteName = "";
		String summary = "";

		// An unknown mark matches no case and leaves both the title and the summary empty.
		switch (mark) {
		case ERROR_WEBSITE:
			titleSiteName = site_name;
			// The log time extra must be an integer string, because Integer.parseInt throws on
			// anything else, such as "12.5".
			summary = String.format(
					mContext.getString(R.string.error_website_status),
					error_log_status, Integer.parseInt(error_log_time));
			break;

		case ERROR_PING:
			titleSiteName = site_name;
			summary = String.format(
					mContext.getString(R.string.error_ping_status),
					Integer.parseInt(error_log_time));
			break;

		case ERROR_PORT:
			titleSiteName = site_name;
			summary = String.format(
					mContext.getString(R.string.error_server_status),
					error_site_port, Integer.parseInt(error_log_time));
			break;
		}

		mBuilder.setAutoCancel(true);

		String tone = null;

		// The ringtone name is only a presence check. When it is set, the sound comes from the
		// separate notification_ringtone URI, and if that URI is missing no sound or defaults are
		// applied. When no name is set, the system defaults are used.
		if (mSaveDataPref.getString(
				"notification_ringtone_name", null) != null) {
			tone = mSaveDataPref.getString(
					"notification_ringtone", null);
			if (tone != null) {
				Uri ringtone = Uri.parse(tone);
				mBuilder.setSound(ringtone);
			}
		} else {
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
		}

		ServerMonitorPlus thisApp = (ServerMonitorPlus) mContext
				.getApplicationContext();

		// Each row of this cursor is one failing site. The loop below fills index i of the three
		// arrays only when that site has at least one log row; otherwise those entries stay null.
		Cursor errorMonitoringSites = thisApp.mDateBaseAdapter
				.getErrorSitesByMonitoring();
		int errorCount = errorMonitoringSites.getCount();

		Log.i("eeeeee", "errorCount" + errorCount);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

		String[] perror = new String[errorCount];
		String[] site_names = new String[errorCount];
		String[] log_details = new String[errorCount];

		errorMonitoringSites.moveToFirst();
		for (int i = 0; i < errorCount; i++) {

			SiteInfo siteInfo = new SiteInfo(errorMonitoringSites);
			String statecode = siteInfo.getStatus_code();
			Cursor LogCursor = thisApp.mDateBaseAdapter
					.getLogBySiteId(siteInfo.getId());

			if (LogCursor != null && LogCursor.getCount() > 0) {
				LogCursor.moveToFirst();
				// Column 6 of the site's first log row becomes the detail line shown under that
				// site.
				log_details[i] = LogCursor.getString(6);
				LogCursor.close();
				if (statecode.equals("0")) {
					statecode = "";
				}
				String tmp;
				if (siteInfo.isIs_server()) {
					tmp = siteInfo.getSite_name()
							+ ": "
							+ String.format(mContext
									.getString(R.string.error_ping_status),
									(int) siteInfo.getRequest_time());
				} else {
					tmp = siteInfo.getSite_name()
							+ ": "
							+ String.format(mContext
									.getString(R.string.error_website_status),
									statecode, (int) siteInfo.getRequest_time());
				}

				// A status code equal to ServerPing.SERVER_ERROR replaces the text chosen above
				// with the port-failure wording, whether or not the site is a server. The status
				// code must parse as an integer.
				if (Integer.parseInt(siteInfo.getStatus_code()) == ServerPing.SERVER_ERROR) {
					tmp = siteInfo.getSite_name()
							+ ": "
							+ String.format(mContext
									.getString(R.string.error_server_status),
									siteInfo.getServer_port(),
									siteInfo.getRequest_time());
				}

				perror[i] = tmp;
				site_names[i] = siteInfo.getSite_name();
				LogCursor.close();
			} else {
				if (LogCursor != null) {
					LogCursor.close();
				}
			}
			errorMonitoringSites.moveToNext();
		}
		errorMonitoringSites.close();

		// 產生字串
		StringBuilder sb = new StringBuilder();
		// Joins the names with ", ", so the sites A, B and C give "A, B, C" with no trailing
		// separator.
		for (int i = 0; i < site_names.length; i++) {
			sb.append(site_names[i]);
			// 添加連接字元
			if (i != site_names.length - 1) {
				sb.append(", ");
			}
		}

		String inLineStyle = sb.toString();

		StringBuilder mStringBuilder = new StringBuilder();
		// Each site contributes two lines, its summary and then its log detail, and site blocks
		// are separated by a single newline.
		for (int i = 0; i < log_details.length; i++) {

			mStringBuilder.append(perror[i]).append("\n").append(log_details[i]);
			// 添加連接字元
			if (i != log_details.length - 1) {
				mStringBuilder.append('\n');
			}
		}

		String insideContent = mStringBuilder.toString();

		// With two or more failing sites, the joined names become the title and the combined text
		// the body. Otherwise the title and body come from this broadcast alone. On Jelly Bean and
		// later, BigTextStyle also shows the full text when the notification is expanded.
		if (errorCount >= 2) {
			if (DeviceInfo.getSysVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				bigTextStyle.setBigContentTitle(inLineStyle);
				mBuilder.setContentTitle(inLineStyle);
				mBuilder.setContentText(insideContent);
				bigTextStyle.bigText(insideContent);
				mBuilder.setStyle(bigTextStyle);

			} else {
				mBuilder.setContentTitle(inLineStyle);
				mBuilder.setContentText(insideContent);
			}
		} else {
			if (DeviceInfo.getSysVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				mBuilder.setContentTitle(titleSiteName + " " + summary);
				bigTextStyle.setBigContentTitle(titleSiteName + " " + summary);
				mBuilder.setContentText(error_details);
				bigTextStyle.bigText(error_details);
				mBuilder.setStyle(bigTextStyle);
			} else {
				mBuilder.setContentTitle(titleSiteName + " " + summary);
				mBuilder.setContentText(error_details);
			}
		}

		mBuilder.setSmallIcon(R.drawable.ic_status_bar_app);
		mBuilder.setLargeIcon(NotificationUtils.decodeLogo(mContext));

		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
		// rather than an activity.
		Intent contentIntent = new Intent(mContext,
				ServerMonitorPlusActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				contentIntent, 0);

		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id ERROR_SITE_NOTI_ID makes each new error replace the previous notification
		// instead of stacking a new one.
		mNotificationManager.notify(ERROR_SITE_NOTI_ID, mBuilder.build());

	}

}
