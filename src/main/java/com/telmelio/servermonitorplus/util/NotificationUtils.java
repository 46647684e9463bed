/*
 * Builds and posts the app's status notification. sendNotification first creates the notification
 * channel on Android O and later, then has createNotification turn a NotificationInfo into a
 * notification with the chosen or default sound, title, expanded text, the app icons and a tap
 * action that opens ServerMonitorPlusActivity. Every notification is posted under the single ID
 * StatusReceive.ERROR_SITE_NOTI_ID, so a new one replaces any still shown.
 */
package com.telmelio.servermonitorplus.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.entity.NotificationInfo;
import com.telmelio.servermonitorplus.receiver.StatusReceive;

import java.io.IOException;
import java.io.InputStream;

public class NotificationUtils extends ContextWrapper {

    private NotificationManager mManager;
    private Context mContext;
    /**
     * The builder and createNotificationChannel use this same ID, so the notification lands in the
     * channel created here.
     */
    public static final String CHANNEL_ID = "servermonitorplus_channel_1";
    public static final String CHANNEL_NAME = "servermonitorplus_channel_name_1";


    public NotificationUtils(Context base) {
        super(base);
        mContext = base;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        // The platform accepts creating a channel that already exists without duplicating it, so
        // calling this before each notification is harmless.
        getManager().createNotificationChannel(channel);
    }

    /**
     * The app logo as the notification's large icon. The resource stream is closed once decoded.
     */
    public static Bitmap decodeLogo(Context context) {
        InputStream logo = context.getResources().openRawResource(R.drawable.ic_logo);
        Bitmap icon = BitmapFactory.decodeStream(logo);
        try {
            logo.close();
        } catch (IOException e) {
        }
        return icon;
    }

    /**
     * The manager is fetched on first use and cached in mManager for later calls.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    // Define the Notification's expanded message and Intent:
    @SuppressWarnings("UnnecessaryLocalVariable")
    private Notification createNotification(
        NotificationInfo notificationInfo) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        String notificationContent = notificationInfo.getNotificationContent();
        String ringtone = notificationInfo.getRingtone();
        String notificationTitle = notificationInfo.getNotificationTitle();

        // A custom ringtone URI sets only the sound; without one, DEFAULT_ALL applies the default
        // sound, vibration and lights.
        if(ringtone != null){
        	Uri ringtoneUri = Uri.parse(ringtone);
            mBuilder.setSound(ringtoneUri);
        } else {
        	mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }
        
        // Set the big text style
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        
        	// When content is null, no title, text or auto-cancel is set, so the notification
        	// shows only its icons and tap action.
        	if (notificationContent != null) {
        		mBuilder.setAutoCancel(true);
        		// From Jelly Bean on, the text also goes into the big text style so long messages
        		// can be expanded; earlier versions get only the plain title and text.
        		if (DeviceInfo.getSysVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
	        		notiStyle.setBigContentTitle(notificationTitle);
	        		mBuilder.setContentTitle(notificationTitle);
	        		mBuilder.setContentText(notificationContent);
	        		notiStyle.bigText(notificationContent);
	        		mBuilder.setStyle(notiStyle);
        		} else {
	        		mBuilder.setContentTitle(notificationTitle);
	        		mBuilder.setContentText(notificationContent);
        		}
        	}
    	
        // Set Notification Icon
        mBuilder.setSmallIcon(R.drawable.ic_status_bar_app);
        mBuilder.setLargeIcon(decodeLogo(mContext));

        // Creates an Intent for the Activity
        Intent notifyIntent =
            new Intent(mContext, ServerMonitorPlusActivity.class);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
            PendingIntent.getActivity(
                mContext,
                0,
                notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            );

        // Puts the PendingIntent into the notification builder
        mBuilder.setContentIntent(notifyPendingIntent);
        // The content intent uses request code 0 with FLAG_CANCEL_CURRENT, so each build replaces
        // the earlier pending intent for the activity.
        return mBuilder.build();

    }

    /**
     * Send a notification.
     *
     * @param notificationInfo the notificationInfo
     */
    public void sendNotification(NotificationInfo notificationInfo) {

        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // builder's channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // Issue the notification
        getManager().notify(StatusReceive.ERROR_SITE_NOTI_ID,
            createNotification(notificationInfo));
    }

}
