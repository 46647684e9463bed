/*
 * Tests of PrioritySettings, opened with a priority_type extra. The shown keys use low_ for type 1
 * and normal_ for type 2. Destroying the activity reschedules the monitoring jobs, and the
 * preference rows are driven through SettingsActivityTest helpers: click opens a row, then
 * setDuration, setClock, chooseItem or pickRingtone answers its dialog. Each result is read back
 * from the shared preferences and the row summaries.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.chooseItem;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.click;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.pickRingtone;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.prefs;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.setClock;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.setDuration;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** PrioritySettings, started by an explicit Intent with priority_type (nothing in the UI starts it). */
@RunWith(RobolectricTestRunner.class)
public class PrioritySettingsTest {

    /**
     * Returns the controller rather than the activity, so that a test can destroy it and start the
     * job scheduling that happens on close.
     */
    private static ActivityController<PrioritySettings> open(int priority) {
        return Robolectric.buildActivity(PrioritySettings.class,
                new Intent(LocalPeers.app(), PrioritySettings.class).putExtra("priority_type", priority)).setup();
    }

    private static PreferenceFragment fragment(int priority) {
        return (PreferenceFragment) open(priority).get().getFragmentManager().findFragmentById(R.id.priority_fragment);
    }

    @Test
    public void closingSchedulesTheThreePriorityJobsOrCancelsThemWithoutMonitoredSites() {
        // Closing the screen schedules one job for each priority: id 7776 for high, 7777 for
        // normal and 7778 for low.
        open(3).destroy();
        JobScheduler scheduler = (JobScheduler) LocalPeers.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(3, scheduler.getAllPendingJobs().size());
        assertEquals(".service.MonitorJobServiceHigh .service.MonitorJobServiceNormal .service.MonitorJobServiceLow",
                scheduler.getPendingJob(7776).getService().getShortClassName() + " "
                + scheduler.getPendingJob(7777).getService().getShortClassName() + " "
                + scheduler.getPendingJob(7778).getService().getShortClassName());
        // The normal job waits at least 30 s before running, and the low job is persisted across
        // reboots.
        assertEquals(30000, scheduler.getPendingJob(7777).getMinLatencyMillis());
        assertTrue(scheduler.getPendingJob(7778).isPersisted());

        // With no site monitored, closing any priority screen cancels every job instead of
        // scheduling them.
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET is_monitoring=0");
        open(1).destroy();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void intervalAndWindowAreStoredInSecondsWithStartBeforeEnd() {
        PreferenceFragment f = fragment(1);
        assertEquals("10 min ", summary(f, "request_status_interval"));
        click(f, "request_status_interval");
        setDuration(0, 0, 0);
        // A zero duration is refused with a toast and nothing is stored.
        assertEquals("The interval cannot be 0", ShadowToast.getTextOfLatestToast());
        click(f, "request_status_interval");
        setDuration(1, 0, 30);
        // 1 h 0 min 30 s is stored as 3600 + 30 = 3630 seconds, and the summary leaves out the
        // zero minutes.
        assertEquals(3630, prefs().getInt("low_priority_request_status_interval_data", 0));
        assertEquals("1 h 30 s", summary(f, "request_status_interval"));

        click(f, "start_time");
        setClock(8, 30);
        click(f, "end_time");
        // An end of 08:00 before the start of 08:30 is refused without storing anything. 17:05 is
        // then accepted.
        setClock(8, 0);
        assertEquals("End time must be later than start time", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("low_priority_request_period_end_time_data"));
        setClock(17, 5);
        click(f, "start_time");
        // A start of 18:00 after the end of 17:05 is refused, so the start keeps 08:30 = 8*3600 +
        // 30*60 = 30600 s, and the end is 17*3600 + 5*60 = 61500 s.
        setClock(18, 0);
        assertEquals("Start time must be earlier than end time", ShadowToast.getTextOfLatestToast());
        assertEquals(30600, prefs().getInt("low_priority_request_period_start_time_data", 0));
        assertEquals(61500, prefs().getInt("low_priority_request_period_end_time_data", 0));
        assertEquals("08:30 17:05", summary(f, "start_time") + " " + summary(f, "end_time"));
    }

    @Test
    public void alarmOnOffDurationMuteAndRingtone() {
        PreferenceFragment f = fragment(2);
        click(f, "request_alarm_clock");
        // Each click on the alarm row toggles normal_use_alarm_data.
        assertTrue(prefs().getBoolean("normal_use_alarm_data", false));
        click(f, "request_alarm_clock");
        assertFalse(prefs().getBoolean("normal_use_alarm_data", true));
        click(f, "alarm_clock_time");
        chooseItem(1);
        click(f, "alarm_mute_time");
        chooseItem(2);
        // The second duration entry is stored as 120000 ms, that is 2 min. The third mute entry is
        // stored as 40 minutes.
        assertEquals(120000, prefs().getInt("normal_alarm_duration_data", 0));
        assertEquals(40, prefs().getInt("normal_alarm_mute_data", 0));
        assertEquals("2 min|Mute 40 min", summary(f, "alarm_clock_time") + "|" + summary(f, "alarm_mute_time"));

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        click(f, "alarm_ringtone");
        pickRingtone(f.getActivity(), tone);
        assertEquals(tone.toString(), prefs().getString("normal_alarm_ringtone", null));
        // The summary shows the stored ringtone name, not the URI.
        assertEquals(prefs().getString("normal_alarm_ringtone_name", null), summary(f, "alarm_ringtone"));
        click(f, "alarm_ringtone");
        // Choosing no ringtone removes the stored URI and shows "Silent".
        pickRingtone(f.getActivity(), null);
        assertNull(prefs().getString("normal_alarm_ringtone", null));
        assertEquals("Silent", summary(f, "alarm_ringtone"));
    }
}
