package com.telmelio.servermonitorplus.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.entity.NotificationInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** STATUSRECEIVE (both forms) and ERRORRECEIVE turned into notification 1 and the local "refresh". */
@RunWith(RobolectricTestRunner.class)
public class StatusReceiveTest {

    private static final String STATUS = "com.telmelio.servermonitorplus.STATUSRECEIVE";
    private final int[] refreshes = new int[1];
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0);
        prefs.edit().putBoolean("use_notifications_data", true).commit();
        LocalBroadcastManager.getInstance(LocalPeers.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("refresh"));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) LocalPeers.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void send(Intent intent) {
        LocalPeers.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SiteInfo site(int id) {
        Cursor c = LocalPeers.db().getSiteById(id);
        c.moveToFirst();
        SiteInfo s = new SiteInfo(c);
        c.close();
        return s;
    }

    /** The broadcast MonitorService sends after site 1 went from 500 to 200; site 2 was never checked. */
    private static Intent siteChange() {
        SiteInfo old = site(1);
        old.setStatus_code("500");
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET request_time=40, status_code='200' WHERE _id=1");
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET is_monitoring=0 WHERE _id IN (4,5)");
        return new Intent(STATUS).putExtra("old_site_info", old).putExtra("new_site_info", site(1))
                .putExtra("log_record", "");
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void siteChangePostsNotificationAndRefreshes() {
        send(siteChange());
        Notification n = notifications().getNotification(1);
        assertTrue(title(n), title(n).contains("Google"));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Up: HTTP 200, 40 ms"));
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void notificationInfoGoesThroughNotificationUtils() {
        send(new Intent(STATUS).putExtra("notification_info", new NotificationInfo(null, "Down: HTTP 500, 12 ms", "#1 Google")));
        Notification n = notifications().getNotification(1);
        assertEquals("#1 Google", title(n));
        assertEquals("Down: HTTP 500, 12 ms", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void settingsDecideWhetherToNotify() {
        Intent change = siteChange();
        Intent info = new Intent(STATUS).putExtra("notification_info", new NotificationInfo(null, "x", "y"));
        prefs.edit().putBoolean("use_notifications_data", false).commit();
        send(change);
        // Left without keeping the background service: no reminders.
        prefs.edit().putBoolean("use_notifications_data", true).putBoolean("exit_status", true)
                .putBoolean("exit_reminder_data", false).commit();
        send(change);
        send(info);
        assertNull(notifications().getNotification(1));
        assertEquals(0, refreshes[0]);
        prefs.edit().putBoolean("exit_reminder_data", true).commit();
        send(info);
        assertEquals("y", title(notifications().getNotification(1)));
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void errorBroadcastPostsNotificationAndRefreshes() {
        send(new Intent(ErrorReceive.ERROR_BROADCAST).putExtra(ErrorReceive.ERROR_SITE_NAME, "Yahoo")
                .putExtra(ErrorReceive.ERROR_LOG_STATUS, "500").putExtra(ErrorReceive.ERROR_LOG_TIME, "40")
                .putExtra(ErrorReceive.ERROR_DETAILS, "Internal error"));
        Notification n = notifications().getNotification(1);
        assertEquals("Yahoo Error 500 in 40 ms", title(n));
        assertEquals("Internal error", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, refreshes[0]);
    }
}
