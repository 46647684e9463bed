/*
 * Checks the alarm screen for a down high-priority site, on a locked and on an unlocked screen.
 * setUp marks site 1 as priority 3 with HTTP 500 and turns the high alarm on. open() starts the
 * screen with an AlarmInfo extra, and alarmDue() asks a new SiteAlarm for priority 3 whether an
 * alarm would fire. The tests call alarmDue() around each button to show that delaying or
 * confirming mutes the alarm and that dismiss lifts the mute again.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TextView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.entity.AlarmInfo;
import com.telmelio.servermonitorplus.provider.SiteAlarm;
import com.telmelio.servermonitorplus.service.MonitorServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm screen a priority cycle starts (extra alarmInfo), and the mute it leaves for SiteAlarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmClockActivityTest.PlainWallpaper.class)
public class AlarmClockActivityTest {

    /**
     * The device's default alarm tone URI as text. setUp registers it with the media player
     * shadow, and open() passes it as the ringtone.
     */
    private static final String TONE = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();

    /** Robolectric 4.18.1's own WallpaperManager shadow names an API 36 class and fails to load on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class PlainWallpaper {
        @Implementation
        protected Drawable getDrawable() {
            // No wallpaper drawable is returned, so code that asks for one gets null.
            return null;
        }
    }

    @Before
    public void setUp() {
        // A high-priority site is down and its alarm is on.
        prefs().edit().putBoolean("high_use_alarm_data", true).commit();
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET priority_code=3, request_time=40, status_code='500' WHERE _id=1");
        // Registers the tone with a duration of 1000 ms and no preparation delay, so the shadow
        // MediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static AlarmClockActivity open(boolean locked, String ringtone, int ringMs) {
        // Restricted input mode on the keyguard stands for a locked screen. The tests check that a
        // locked screen shows the activity's own views and an unlocked one shows a dialog.
        shadowOf((KeyguardManager) LocalPeers.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
        AlarmInfo info = new AlarmInfo();
        info.setPriority(3);
        info.setAlarmContent("#1 Google Down: HTTP 500, 40 ms\n");
        info.setRingtone(ringtone);
        // ringMs is how long the alarm rings. 100 ms lets the second test see the screen close by
        // itself, while 300000 keeps it open through the other tests.
        info.setContinueRing(ringMs);
        // A mute time of 20 gives the Delay 20 minutes label and puts next_alarm_time 20 × 60000
        // ms ahead.
        info.setMuteTime(20);
        return Robolectric.buildActivity(AlarmClockActivity.class,
                new Intent(LocalPeers.app(), AlarmClockActivity.class).putExtra("alarmInfo", info)).setup().get();
    }

    private static boolean alarmDue() {
        return new SiteAlarm(3, prefs(), LocalPeers.app(), LocalPeers.db()).isTriggerAlarm();
    }

    @Test
    public void lockedScreenDelayMutesAndDismissUnmutes() {
        assertTrue(alarmDue());
        AlarmClockActivity alarm = open(true, TONE, 300000);
        assertEquals("#1 Google Down: HTTP 500, 40 ms\n", ((TextView) alarm.findViewById(R.id.message)).getText().toString());
        TextView delay = alarm.findViewById(R.id.delay);
        assertEquals("Delay 20 minutes", delay.getText().toString());
        long before = System.currentTimeMillis();
        delay.performClick();
        assertTrue(alarm.isFinishing());
        assertTrue(prefs().getBoolean("use_mute", false));
        long next = prefs().getLong("next_alarm_time", 0);
        // The stored time is taken during the click, so it is bounded by the clock read before the
        // click and the clock read after it.
        assertTrue(next >= before + 20 * 60000 && next <= System.currentTimeMillis() + 20 * 60000);
        assertFalse(alarmDue());

        AlarmClockActivity again = open(true, TONE, 300000);
        again.findViewById(R.id.dismiss).performClick();
        assertTrue(again.isFinishing());
        // Dismiss clears the mute that Delay set, so the same down site raises an alarm again.
        assertFalse(prefs().getBoolean("use_mute", true));
        assertEquals(ServerMonitorPlusActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alarmDue());
    }

    @Test
    public void lockedScreenClosesItselfAfterTheDuration() throws Exception {
        AlarmClockActivity alarm = open(true, TONE, 100);
        LocalPeers.await(alarm::isFinishing);
    }

    @Test
    public void unlockedScreenShowsDialogAlsoWithSilentRingtone() {
        AlarmClockActivity alarm = open(false, null, 300000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("#1 Google Down: HTTP 500, 40 ms\n", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper before the screen and the mute
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarm.isFinishing());
        assertFalse(alarmDue());
    }
}
