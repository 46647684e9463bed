package com.telmelio.servermonitorplus.activity;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceFragment;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.service.MonitorJobServiceHigh;
import com.telmelio.servermonitorplus.service.MonitorJobServiceLow;
import com.telmelio.servermonitorplus.service.MonitorJobServiceNormal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.chooseItem;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.click;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.pickRingtone;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.setClock;
import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.setDuration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** PrioritySettings, started by an explicit Intent with priority_type (nothing in the UI starts it). */
@RunWith(RobolectricTestRunner.class)
public class PrioritySettingsTest {

    private static ActivityController<PrioritySettings> open(int priority) {
        return Robolectric.buildActivity(PrioritySettings.class,
                new Intent(LocalPeers.app(), PrioritySettings.class).putExtra("priority_type", priority)).setup();
    }

    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.priority_fragment);
    }

    private static SharedPreferences prefs() {
        return LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0);
    }

    @Test
    public void closingSchedulesTheThreePriorityJobsOrCancelsThemWithoutMonitoredSites() {
        open(3).destroy();
        JobScheduler scheduler = (JobScheduler) LocalPeers.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(3, jobs.size());
        assertEquals(MonitorJobServiceHigh.class.getName(), scheduler.getPendingJob(7776).getService().getClassName());
        assertEquals(MonitorJobServiceNormal.class.getName(), scheduler.getPendingJob(7777).getService().getClassName());
        assertEquals(MonitorJobServiceLow.class.getName(), scheduler.getPendingJob(7778).getService().getClassName());
        assertEquals(30000, scheduler.getPendingJob(7777).getMinLatencyMillis());
        assertTrue(scheduler.getPendingJob(7778).isPersisted());

        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET is_monitoring=0");
        open(1).destroy();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void intervalAndWindowAreStoredInSecondsWithStartBeforeEnd() {
        Activity activity = open(1).get();
        PreferenceFragment f = fragment(activity);
        assertEquals("10 min ", f.findPreference("request_status_interval").getSummary().toString());
        click(f, "request_status_interval");
        setDuration(0, 0, 0);
        assertEquals(activity.getString(R.string.interval_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("low_priority_request_status_interval_data"));
        click(f, "request_status_interval");
        setDuration(1, 0, 30);
        assertEquals(3630, prefs().getInt("low_priority_request_status_interval_data", 0));
        assertEquals("1 h 30 s", f.findPreference("request_status_interval").getSummary().toString());

        click(f, "start_time");
        setClock(8, 30);
        assertEquals(30600, prefs().getInt("low_priority_request_period_start_time_data", 0));
        assertEquals("08:30", f.findPreference("start_time").getSummary().toString());
        click(f, "end_time");
        setClock(8, 0);
        assertEquals(activity.getString(R.string.end_time_should_be_greater), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("low_priority_request_period_end_time_data"));
        setClock(17, 5);
        assertEquals(61500, prefs().getInt("low_priority_request_period_end_time_data", 0));
        assertEquals("17:05", f.findPreference("end_time").getSummary().toString());
        click(f, "start_time");
        setClock(18, 0);
        assertEquals(activity.getString(R.string.start_time_should_be_less), ShadowToast.getTextOfLatestToast());
        assertEquals(30600, prefs().getInt("low_priority_request_period_start_time_data", 0));
    }

    @Test
    public void alarmOnOffDurationMuteAndRingtone() {
        Activity activity = open(2).get();
        PreferenceFragment f = fragment(activity);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(),
                prefs().getString("normal_alarm_ringtone", null));
        click(f, "request_alarm_clock");
        assertTrue(prefs().getBoolean("normal_use_alarm_data", false));
        click(f, "request_alarm_clock");
        assertFalse(prefs().getBoolean("normal_use_alarm_data", true));

        click(f, "alarm_clock_time");
        chooseItem(1);
        assertEquals(120000, prefs().getInt("normal_alarm_duration_data", 0));
        assertEquals(1, prefs().getInt("normal_alarm_duration_select_data", 0));
        assertEquals("2 min", f.findPreference("alarm_clock_time").getSummary().toString());
        click(f, "alarm_mute_time");
        chooseItem(2);
        assertEquals(40, prefs().getInt("normal_alarm_mute_data", 0));
        assertEquals("Mute 40 min", f.findPreference("alarm_mute_time").getSummary().toString());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        click(f, "alarm_ringtone");
        pickRingtone(activity, tone);
        assertEquals(tone.toString(), prefs().getString("normal_alarm_ringtone", null));
        assertEquals(prefs().getString("normal_alarm_ringtone_name", null), f.findPreference("alarm_ringtone").getSummary().toString());
        click(f, "alarm_ringtone");
        pickRingtone(activity, null);
        assertNull(prefs().getString("normal_alarm_ringtone", null));
        assertEquals("Silent", f.findPreference("alarm_ringtone").getSummary().toString());
    }
}
