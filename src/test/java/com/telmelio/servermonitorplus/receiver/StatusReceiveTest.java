/*
 * Tests that a status broadcast, in either its site-change form or its notification-info form, and
 * an error broadcast each end up as notification id 1 and one local "refresh" broadcast. setUp
 * turns notifications on and registers a receiver that counts refreshes. send broadcasts an
 * intent, drains the main looper so the receivers run, and reads notification 1 back as
 * "title|text". siteChange captures site 1 before and after a database update to build the old/new
 * pair. settingsDecideWhetherToNotify changes preferences between sends to show which settings
 * hold back both the notification and the refresh.
 */
package com.telmelio.servermonitorplus.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** STATUSRECEIVE (both forms) and ERRORRECEIVE turned into notification 1 and the local "refresh". */
@RunWith(RobolectricTestRunner.class)
public class StatusReceiveTest {

    private static final String STATUS = "com.telmelio.servermonitorplus.STATUSRECEIVE";
    private int refreshes;

    @Before
    public void setUp() {
        // Notifications start enabled so every test begins from the posting case;
        // settingsDecideWhetherToNotify switches the flag off itself.
        prefs().edit().putBoolean("use_notifications_data", true).commit();
        LocalBroadcastManager.getInstance(LocalPeers.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // JUnit builds a new test instance per method, so the count starts at 0 in each
                // test, and a fresh receiver is registered each time.
                refreshes++;
            }
        }, new IntentFilter("refresh"));
    }

    /** Sends the broadcast and gives notification 1 as "title|text", or null. */
    private static String send(Intent intent) {
        LocalPeers.app().sendBroadcast(intent);
        // Broadcast delivery happens on the main looper; without idling, the receiver would not
        // have run and notification 1 would still be absent.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) LocalPeers.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Returns null when nothing was posted under id 1; a missing title or text extra shows up
        // as the word "null" in the joined string.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static SiteInfo site(int id) {
        Cursor c = LocalPeers.db().getSiteById(id);
        // The row is assumed to exist; moveToFirst's result is not checked before SiteInfo reads
        // the cursor.
        c.moveToFirst();
        SiteInfo s = new SiteInfo(c);
        c.close();
        return s;
    }

    /** What MonitorService sends after site 1 went from 500 to 200; sites 2 and 3 were never checked. */
    private static Intent siteChange() {
        SiteInfo old = site(1);
        // Only the in-memory copy gets "500"; the stored row is then set to 200 and 40 ms, so the
        // second read gives the new status that builds "Up: HTTP 200, 40 ms".
        old.setStatus_code("500");
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET request_time=40, status_code='200' WHERE _id=1");
        // Sites 4 and 5 are taken out of monitoring before the intent is built.
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET is_monitoring=0 WHERE _id IN (4,5)");
        // The log_record extra is present but empty.
        return new Intent(STATUS).putExtra("old_site_info", old).putExtra("new_site_info", site(1)).putExtra("log_record", "");
    }

    @Test
    public void siteChangePostsNotificationAndRefreshes() {
        // The title is the site's name and the text is built from the new status code and request
        // time.
        assertEquals("Google|Up: HTTP 200, 40 ms", send(siteChange()));
        assertEquals(1, refreshes);
    }

    @Test
    public void notificationInfoGoesThroughNotificationUtils() {
        assertEquals("#1 Google|Down: HTTP 500, 12 ms",
                send(new Intent(STATUS).putExtra("notification_info", new NotificationInfo(null, "Down: HTTP 500, 12 ms", "#1 Google"))));
        assertEquals(1, refreshes);
    }

    @Test
    public void settingsDecideWhetherToNotify() {
        // Both intents are built once, before any preference changes, so siteChange's database
        // updates run only once and the same intents are resent.
        Intent change = siteChange();
        Intent info = new Intent(STATUS).putExtra("notification_info", new NotificationInfo(null, "x", "y"));
        prefs().edit().putBoolean("use_notifications_data", false).commit();
        // With notifications off nothing is posted; the refresh count checked below also stays 0
        // for this send.
        assertNull(send(change));
        // Left without keeping the background service: no reminders.
        prefs().edit().putBoolean("use_notifications_data", true).putBoolean("exit_status", true)
                .putBoolean("exit_reminder_data", false).commit();
        assertNull(send(change));
        assertNull(send(info));
        assertEquals(0, refreshes);
        // Enabling exit reminders lets the notification-info form through, and only that send
        // raises the refresh count, from 0 to 1.
        prefs().edit().putBoolean("exit_reminder_data", true).commit();
        assertEquals("y|x", send(info));
        assertEquals(1, refreshes);
    }

    @Test
    public void errorBroadcastPostsNotificationAndRefreshes() {
        // The title joins site name, status and time ("Yahoo", "500", "40"), and the details extra
        // becomes the text.
        assertEquals("Yahoo Error 500 in 40 ms|Internal error", send(new Intent(ErrorReceive.ERROR_BROADCAST)
                .putExtra(ErrorReceive.ERROR_SITE_NAME, "Yahoo").putExtra(ErrorReceive.ERROR_LOG_STATUS, "500")
                .putExtra(ErrorReceive.ERROR_LOG_TIME, "40").putExtra(ErrorReceive.ERROR_DETAILS, "Internal error")));
        assertEquals(1, refreshes);
    }
}
