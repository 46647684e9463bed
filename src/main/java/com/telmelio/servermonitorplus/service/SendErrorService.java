/*
 * IntentService that, for each intent, uploads error info through ErrorInfoUploader for a time
 * window read from the send_error_pref preferences. Afterwards, and only when
 * is_permitted_to_upload is true, it sets an alarm that broadcasts UPLOAD_ERROR_RECEIVER_STR
 * mInterval seconds later. Intents are handled one at a time on the worker thread, so initValues
 * always fills the fields before setAlarms reads them in the same call.
 */
package com.telmelio.servermonitorplus.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telmelio.servermonitorplus.util.ErrorInfoUploader;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.Calendar;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SendErrorService extends IntentService {
	public final static String UPLOAD_ERROR_RECEIVER_STR = "com.telmelio.servermonitorplus.UploadErrorData.receiver";
	private static final String SEND_ERROR = "send_error";
	private SharedPreferences mPreferences;
	private long mStartTime;
	private long mEndTime;
	private int mInterval;
	private Calendar mCalendar;
	private PendingIntent mPendingIntent;
	private AlarmManager mAlarmManager;
	private static long time_interval = 1000 * 30;
	private Intent mIntent;

	/**
	 * The system instantiates services through this public no-argument constructor; the name given
	 * to super names the worker thread.
	 */
	public SendErrorService() {
		super(SEND_ERROR);
	}

	public SendErrorService(String name) {
		super(name);
		Log.i("iii", "constructor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		initValues();
		ErrorInfoUploader upLoader = new ErrorInfoUploader(this, mStartTime,
				mEndTime);
		upLoader.upLoadErrorInfo();
		Log.i("iii", "onHandleIntent");
		setAlarms();
	}

	private void initValues() {
		mPreferences = getSharedPreferences("send_error_pref",
				MODE_PRIVATE);
		mInterval = mPreferences.getInt("upload_error_data_interval",
				10);
		long currentTime = System.currentTimeMillis();
		// Without stored bounds, the window covers the last mInterval seconds: with the default 10
		// and the current time t in ms, it runs from t - 10000 to t.
		mStartTime = mPreferences.getLong("time_of_start_upload_error",
				currentTime - mInterval * 1000);
		mEndTime = mPreferences.getLong("time_of_end_upload_error",
				currentTime);
	}

	private void setAlarms() {
		boolean isUploadPermitted = mPreferences.getBoolean(
				"is_permitted_to_upload", false);
		// When uploading is not permitted, no alarm is set, so no further run is scheduled from
		// here.
		if (isUploadPermitted) {
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			mCalendar.add(Calendar.SECOND, mInterval);
			mIntent = new Intent(UPLOAD_ERROR_RECEIVER_STR);
			// From API 26 on, RestartUploadReceiver (a manifest receiver) gets only broadcasts
			// that name the app.
			mIntent.setPackage(getPackageName());
			// Request code 0 and no flags, so later calls with an equal intent get the same
			// PendingIntent.
			mPendingIntent = PendingIntent.getBroadcast(this, 0, mIntent, 0);
			mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			PublicFunction.setExactAlarmCompat(mCalendar.getTimeInMillis(),
					mPendingIntent, time_interval, mAlarmManager);
		}
	}

}
