/*
 * Handles status broadcasts and, when the user's preferences allow it, raises one status-bar
 * notification. onReceive either passes a ready NotificationInfo to NotificationUtils, or
 * recomputes the reporting site's status through its protocol and calls myNotification.
 * myNotification walks the sites from getSitesByMonitoring and compares each recomputed status
 * with the one getPreviousStatus derives from the site's log. It merges every changed site into
 * one notification whose lines come from getStatusString. The context stored by onReceive is
 * shared by the other methods, and a local "refresh" broadcast is sent only when a notification
 * path ran.
 */
package com.telmelio.servermonitorplus.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.entity.NotificationInfo;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.ProtocolFactory;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.StatusResult;
import com.telmelio.servermonitorplus.provider.UpdateStatusAbstractProtocol;
import com.telmelio.servermonitorplus.util.DeviceInfo;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.NotificationUtils;

import java.io.IOException;
import java.io.InputStream;

public class StatusReceive extends BroadcastReceiver {

    /**
     * Extra keys under which the sender packs the old and new SiteInfo and the log text; onReceive
     * reads them back under the same names.
     */
    public static final String OLD_SITE_INFO = "old_site_info";
    public static final String NEW_SITE_INFO = "new_site_info";
    public static final String LOG_RECORD = "log_record";
    public static final String STATUS_BROADCAST = "com.telmelio.servermonitorplus.STATUSRECEIVE";
    public static final int STATUS_WEBSITE = 0;
    public static final int STATUS_PING = 1;
    public static final int STATUS_PORT = 2;
    public static final int SITE_NORMAL = 0;
    public static final int SITE_ERROR = 1;
    /**
     * Fixed id passed to NotificationManager.notify, so each new status notification replaces the
     * one already shown instead of adding another.
     */
    public static final int ERROR_SITE_NOTI_ID = 1;
    private SharedPreferences mSaveDataPref;
    /**
     * Set at the start of each onReceive; isSetNotification, myNotification and getStatusString
     * read it, so they must only run after onReceive has stored a context.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // getExtras returns null for an intent without extras, and containsKey below would then
        // throw, so senders must always attach extras.
        Bundle bundle = intent.getExtras();
        // The per-priority services send a finished notification instead of the site infos.
        if (bundle.containsKey("notification_info")) {
            if (isSetNotification()) {
                // The NotificationInfo is shown as built by the sender, with no site status
                // recomputed; the refresh broadcast tells listeners in this process to reload.
                new NotificationUtils(context).sendNotification((NotificationInfo) bundle.getSerializable("notification_info"));
                LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(new Intent("refresh"));
            }
            return;
        }
        
        SiteInfo oldSiteInfo = (SiteInfo) bundle.get(OLD_SITE_INFO);
        SiteInfo newSiteInfo = (SiteInfo) bundle.get(NEW_SITE_INFO);
        String mLog = bundle.getString(LOG_RECORD);
        
        if (isSetNotification()) {
            // Despite its name, statusCode holds the server port; getStatusString prints it for
            // ICMP and other non-web types.
            String statType = newSiteInfo.getPort_type();
            int statusCode = newSiteInfo.getServer_port();
            if (statType.equals("HTTP")) {
            } else if (statType.equals("HTTPS")) {
                
            } 
            String siteName = newSiteInfo.getSite_name();
            UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(statType);
            // The status is recomputed from the new SiteInfo by its protocol; getStatusString
            // compares the resulting word against normal, false, warning and unknown.
            StatusResult mStatus = protocol.getStatus(newSiteInfo, null, context);
            String isNormal = mStatus.isNormal();
            int requestTime = newSiteInfo.getRequest_time();
            String status = newSiteInfo.getStatus_code();
            
            // The site name goes into the errorMsg parameter, which myNotification uses as a title
            // and to check whether this site is already among the changed ones.
            myNotification(statType, statusCode, isNormal, requestTime, status , siteName);
            Log.i("receive broadcast");
            Intent refreshIntent = new Intent();
            refreshIntent.setAction("refresh");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
            lbm.sendBroadcast(refreshIntent);
        }
    }

    /**
     * Returns true only when notifications are on, and after an exit (exit_status) only if
     * reminders were kept on (exit_reminder_data).
     */
    public boolean isSetNotification() {
        // The same preferences file that BootReceiver reads the check interval from.
        mSaveDataPref = mContext.getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE);
        if ((!mSaveDataPref.getBoolean("exit_status", false)
                || mSaveDataPref.getBoolean("exit_reminder_data", false))
                && mSaveDataPref.getBoolean("use_notifications_data", false)) {
            return true;
        } else {
            return false;
        }
    }

    private void myNotification(String type, int statusCode, String status, int requestTime, String resCode,
            String errorMsg) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        
        mSaveDataPref = mContext.getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE);
        // The triggering site's own message is computed first; it is used alone when no changed
        // site is found, or appended when that site is not already listed.
        String mNotificationMsg = getStatusString(type, statusCode, status, requestTime, resCode);
        mBuilder.setAutoCancel(true);
        // With no ringtone name saved, default sound, vibration and lights are used; with a name
        // but no stored ringtone URI, neither defaults nor a sound are set.
        if (mSaveDataPref.getString("notification_ringtone_name", null) == null) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            String defultRingtone = mSaveDataPref.getString("notification_ringtone", null);
            if (defultRingtone != null) {
                Uri uri = Uri.parse(defultRingtone);
                mBuilder.setSound(uri);
            }
        }
        
        // go through all monitored sites to collect those whose status changed
        ServerMonitorPlus smp = (ServerMonitorPlus)mContext.getApplicationContext();
        Cursor sites = smp.mDateBaseAdapter.getSitesByMonitoring();
        int siteCount = sites.getCount();
        Log.i("StatusReceive", "sitesCount" + siteCount);
        
        
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        
        // Sized by the row count; each iteration adds at most one entry, so mIndex never exceeds
        // siteCount.
        String monitDetail[] = new String[siteCount];
        String monitSiteName[] = new String[siteCount];
        SiteInfo siteInfo;
        String normallySts;
        String previousSts;
        Cursor mLogCursor;
        int mIndex = 0;
        String mLog;
        UpdateStatusAbstractProtocol mProtocolEntity;
        // The cursor is advanced by hand on both the skip path and the normal path; dropping
        // either moveToNext would read the same row again.
        sites.moveToFirst();
        for (int i = 0; i < siteCount; i++) {
            siteInfo = new SiteInfo(sites);
            // A site with request time 0 has not been checked yet and is skipped.
            if (siteInfo.getRequest_time() == 0) {
                sites.moveToNext();
                continue;
            } else {
                previousSts = getPreviousStatus(siteInfo, smp);
                mProtocolEntity = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
                normallySts = mProtocolEntity.getStatus(siteInfo, null, mContext).isNormal();
                mLogCursor = smp.mDateBaseAdapter.getLogBySiteId(siteInfo.getId());
                // A site counts as changed when its recomputed status differs from the one derived
                // from its log, and it is listed only if it has at least one log row; previous
                // normal and current false, for example, adds one line.
                if (!normallySts.equals(previousSts)) {
                    if (mLogCursor != null && mLogCursor.getCount() > 0) {
                        mLogCursor.moveToFirst();
                        mLogCursor.close();
                        // The line is built from this site's own port type, port, status, request
                        // time and status code, the same way as the triggering site's message.
                        mLog = getStatusString(siteInfo.getPort_type(), siteInfo.getServer_port(), normallySts, siteInfo.getRequest_time(), siteInfo.getStatus_code());
                        monitDetail[mIndex] = mLog;
                        monitSiteName[mIndex] = siteInfo.getSite_name();
                        mIndex++;
                        mLogCursor.close();
                    } else {
                        if (mLogCursor != null) {
                            mLogCursor.close();
                        }
                    }
                } else if (mLogCursor != null) {
                    mLogCursor.close();
                }
                sites.moveToNext();
            }
        }
        sites.close();
        
        boolean hasErrorSiteInNoti = false;
        StringBuilder sb = new StringBuilder();
        // Names are joined with commas, and the triggering site is appended only when not already
        // listed: with changed sites A and B and errorMsg C the title is "A, B, C", with errorMsg
        // B it stays "A, B".
        for(int i = 0; i < mIndex; i++) {
            if(monitSiteName[i].equals(errorMsg)) {
                hasErrorSiteInNoti = true;
            }
            sb.append(monitSiteName[i]);
            if(i != mIndex - 1) {
                sb.append(", ");
            }
        }
        if(hasErrorSiteInNoti == false) {
            sb.append(", ").append(errorMsg);
        }
        String titleString = sb.toString();
        
        // The content follows the same rule: one detail line per changed site, plus the triggering
        // site's message on a last line when its name was not listed.
        StringBuilder sb2 = new StringBuilder();
        for(int i = 0; i < mIndex; i++) {
            sb2.append(monitDetail[i]);
            if(i != mIndex - 1) {
                sb2.append('\n');
            }
        }
        if(hasErrorSiteInNoti == false) {
            sb2.append('\n').append(mNotificationMsg);
        }
        String contentString = sb2.toString();
        
        // create notification
        if (mIndex >= 1) {
            // BigTextStyle is applied only on Jelly Bean or later, where it lets the multi-line
            // content expand; older versions get only the collapsed title and text.
            if(DeviceInfo.getSysVersion()>=Build.VERSION_CODES.JELLY_BEAN) {
               
                // Sets a title for the big text style view
                bigTextStyle.setBigContentTitle(titleString);
                mBuilder.setContentTitle(titleString);
                mBuilder.setContentText(contentString);
                // Moves events into the big view
                
                bigTextStyle.bigText(contentString);
                
                mBuilder.setStyle(bigTextStyle);
            } else {
                mBuilder.setContentTitle(titleString);
                mBuilder.setContentText(contentString);
            }
        } else {
            if(DeviceInfo.getSysVersion()>=Build.VERSION_CODES.JELLY_BEAN) {
                bigTextStyle.setBigContentTitle(errorMsg);
                mBuilder.setContentTitle(errorMsg);
                mBuilder.setContentText(mNotificationMsg);
                bigTextStyle.bigText(mNotificationMsg);
                mBuilder.setStyle(bigTextStyle);
            } else {
                mBuilder.setContentTitle(errorMsg);
                mBuilder.setContentText(mNotificationMsg);
            }
            
        }
        mBuilder.setSmallIcon(R.drawable.ic_status_bar_app);
        Resources res = mContext.getResources();
        // The large icon is decoded from the raw drawable resource stream, closed once decoded.
        InputStream iconStream = res.openRawResource(R.drawable.ic_logo);
        Bitmap bm = BitmapFactory.decodeStream(iconStream);
        try {
            iconStream.close();
        } catch (IOException e) {
        }
        mBuilder.setLargeIcon(bm);
        
        Intent intent = new Intent(mContext, ServerMonitorPlusActivity.class);
        // Tapping opens ServerMonitorPlusActivity; FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with the same request code, so a fresh one is attached.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pIntent);
        
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        mNotificationManager.notify(ERROR_SITE_NOTI_ID, mBuilder.build());
    }

    /**
     * Picks a format string by type and status and fills in the values. HTTP and HTTPS use the
     * website strings with resCode and requestTime. ICMP with a port above 1, and every other
     * type, use the server strings with the port as text. ICMP with a port of 1 or less uses the
     * ping strings with requestTime only. A status other than the four known words leaves the
     * empty string, and switching on a null type throws NullPointerException.
     */
    public String getStatusString(String type, int statusCode, String status, int requestTime, String resCode) {
        String mNotificationMsg="";
        switch (type) {
        case "HTTP":
        case "HTTPS":
            if (status.equals("normal")) {
                mNotificationMsg = String.format(
                        mContext.getString(R.string.normal_website_status_change),resCode,requestTime);
            } else if (status.equals("false")) {
                mNotificationMsg = String.format(
                        mContext.getString(R.string.error_website_status_change),resCode,requestTime);
            } else if (status.equals("warning")) {
                mNotificationMsg = String.format(
                        mContext.getString(R.string.warning_website_status_change),resCode,requestTime);
            } else if (status.equals("unknown")) {
                mNotificationMsg = String.format(
                        mContext.getString(R.string.unknown_website_status_change),resCode,requestTime);
            }
            break;
        // For ICMP with statusCode 80 and status warning, the result is
        // warning_server_status_change formatted with "80" and requestTime; with statusCode 0 it
        // is warning_ping_status_change with requestTime only.
        case "ICMP":
            if (statusCode > 1) {
                if (status.equals("normal")) {
                    mNotificationMsg = String.format(
                            mContext.getString(R.string.normal_server_status_change),String.valueOf(statusCode),requestTime);
                } else if (status.equals("false")) {
                    mNotificationMsg = String.format(
                            mContext.getString(R.string.error_server_status_change),String.valueOf(statusCode),requestTime);
                } else if (status.equals("warning")) {
                    mNotificationMsg = String.format(
                            mContext.getString(R.string.warning_server_status_change),String.valueOf(statusCode),requestTime);
                } else if (status.equals("unknown")) {
                    mNotificationMsg = String.format(
                            mContext.getString(R.string.unknown_server_status_change),String.valueOf(statusCode),requestTime);
                }
            } else {
                if (status.equals("normal")) {
                    mNotificationMsg = String.format(
                            mContext.getString(R.string.normal_ping_status_change),requestTime);
                } else if (status.equals("false")) {
                    mNotificationMsg = String.format(
                            mContext.getString(R.string.error_ping_status_change),requestTime);
                } else if (status.equals("warning")) {
                    mNotificationMsg = String.format(
                            mContext.getString(R.string.warning_ping_status_change),requestTime);
                } else if (status.equals("unknown")) {
                    mNotificationMsg = String.format(
                            mContext.getString(R.string.unknown_ping_status_change),requestTime);
                }
            }
            break;
        default:
            if (status.equals("normal")) {
                mNotificationMsg = String.format(
                        mContext.getString(R.string.normal_server_status_change),String.valueOf(statusCode),requestTime);
            } else if (status.equals("false")) {
                mNotificationMsg = String.format(
                        mContext.getString(R.string.error_server_status_change),String.valueOf(statusCode),requestTime);
            } else if (status.equals("warning")) {
                mNotificationMsg = String.format(
                        mContext.getString(R.string.warning_server_status_change),String.valueOf(statusCode),requestTime);
            } else if (status.equals("unknown")) {
                mNotificationMsg = String.format(
                        mContext.getString(R.string.unknown_server_status_change),String.valueOf(statusCode),requestTime);
            }
            break;
        }
        return mNotificationMsg;
    }
    
    /**
     * Queries this site's log with a count of 2 and takes the row that moveToLast reaches; the
     * site's protocol turns that log entry into a status word. With no log rows it returns the
     * empty string, which the caller compares against the current status.
     */
    public String getPreviousStatus(SiteInfo siteInfo, ServerMonitorPlus smp) {
        String previousSts = "";
        Cursor mLogCursor = smp.mDateBaseAdapter.getLogByNum(siteInfo.getId(),2);
        if(mLogCursor.moveToLast()) {
            LogInfo mLogInfo = new LogInfo(mLogCursor);
            mLogCursor.close();
            UpdateStatusAbstractProtocol mProtocolEntity = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
            previousSts = mProtocolEntity.checkStatusByLogInfo(mLogInfo, siteInfo, mContext);
        }
        return previousSts;
    }

}
