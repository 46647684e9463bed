/*
 * Decides whether the sites of one priority level should raise an alarm, and builds the alarm
 * text. Settings come from the shared preferences, and sites come from the database adapter
 * filtered by mPriority. getAlarmList is rebuilt on every call, so isTriggerAlarm and
 * getAlarmContent each query the database again and re-evaluate every site's status. Mute only
 * holds alarms back until the stored next_alarm_time.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.telmelio.servermonitorplus.R;

import java.util.ArrayList;

public class SiteAlarm {
	private SharedPreferences mSharedPreferences;
	private int mPriority;
	private DataBaseAdapter mDataBaseAdapter;
	Context mContext;
	
	public SiteAlarm (int priority, SharedPreferences sharedPreferences,Context context,DataBaseAdapter dataBaseAdapter) {
		mPriority = priority;
		mSharedPreferences = sharedPreferences;
		mDataBaseAdapter = dataBaseAdapter;
		mContext = context;
	}
	
	/* 取得對應優先的鈴聲開關設定 */
	public boolean isAlarmEnabled() {
		boolean isAlarm;
		// Priority 3 reads the high setting and 2 the normal one; any other value, such as 1 or 0,
		// falls back to the low setting, and every key defaults to off.
		if (mPriority == 3){
			isAlarm = mSharedPreferences.getBoolean("high_use_alarm_data", false);
		} else if (mPriority == 2){
			isAlarm = mSharedPreferences.getBoolean("normal_use_alarm_data", false);
		} else {
			isAlarm = mSharedPreferences.getBoolean("low_use_alarm_data", false);
		}
		return isAlarm;
	}
	
	/* 檢查通知靜音鍵的設定 */
	public boolean isMuteClicked() {
		return mSharedPreferences.getBoolean("use_mute", false);
	}
	
	/* 檢查通知下次可用時間 */
	private boolean isAllowAlarm() {
		boolean isAllow = false;
		long currentTime = System.currentTimeMillis();
		// With no stored time the default 0 is always in the past, so a muted alarm stays allowed
		// until a later time is saved.
		long nextAlarmTime = mSharedPreferences.getLong("next_alarm_time", 0 );
		Log.d("SSS", "isAllowAlarm: currentTime:" +currentTime+ ",nextAlarmTime:"+nextAlarmTime);
		if (currentTime >= nextAlarmTime){
			isAllow = true;
		}
		return isAllow;
	}
	
	/* 取得是否觸發Alarm */
	public boolean isTriggerAlarm() {
		boolean isTrigger = false;
		// An enabled setting and at least one erroring site are both required; then an unmuted
		// alarm always fires, and a muted one fires only once next_alarm_time has passed.
		if (isAlarmEnabled() && getAlarmList().size() > 0) {
			if (!isMuteClicked()) {
				isTrigger = true;
			} else if (isMuteClicked() && isAllowAlarm()){
				isTrigger = true;
			}
		}
		return isTrigger;
	}
	
	/* 組合所有出現Error的Site的通知訊息，每筆一行 */
	public String getAlarmContent() {
		StringBuilder alarmContent = new StringBuilder();
		SiteInfo[] list = getAlarmList().toArray(new SiteInfo[0]);
		for (SiteInfo aList : list) {
			alarmContent.append(getSingleAlarmContent(aList, mContext)).append("\n");
		}
		return alarmContent.toString();
	}
	
	/* 取得該個Site的通知訊息 */
	public String getSingleAlarmContent(SiteInfo siteInfo,Context context) {
		int mTimeout = mSharedPreferences.getInt("connection_timeout_data", 30000);
		SiteNotification siteNotification = new SiteNotification(context,mTimeout);
		String alarmSingleContent = String.format(context.getString(R.string.compare_site_id), siteInfo.getId() + " " +siteInfo.getSite_name() + " ");
		// Passing "false" selects the error wording of makeStatusString, since only erroring sites
		// reach here.
		alarmSingleContent += siteNotification.makeStatusString(siteInfo, "false");
		return alarmSingleContent;
	}
	
	/* 取得出現Error的Site List */
	public ArrayList<SiteInfo> getAlarmList() {
		Cursor cursor = mDataBaseAdapter.getSitesByPriority(mPriority);
		ArrayList<SiteInfo> alarmList = new ArrayList<SiteInfo>();
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				SiteInfo siteInfo = new SiteInfo(cursor);
				// Sites with a request time of 0 are skipped before their status is evaluated.
				if ( siteInfo.getRequest_time() != 0 && isError(siteInfo)) {
					alarmList.add(siteInfo);
				}
			}
			cursor.close();
		}else if(cursor != null) {
			cursor.close();
		}
		return alarmList;
		
	}
	
	/* 檢查该筆Site資料是否ERROR */
	public boolean isError(SiteInfo siteInfo) {
		boolean isError = false;
		int mTimeout = mSharedPreferences.getInt("connection_timeout_data", 30000);
		// A site counts as an error only when its status result is exactly "false", so "warning"
		// or "unknown" never alarm; the timeout falls back to 30000 when unset.
		if ("false".equals(ProtocolFactory.getProtocolEntity(siteInfo.getPort_type()).getStatus(siteInfo,null,mTimeout).isNormal())) {
			isError = true;
		}
		return isError;
	}
}
