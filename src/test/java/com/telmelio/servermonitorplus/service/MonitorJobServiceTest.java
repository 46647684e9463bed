/*
 * Runs one monitoring cycle of each priority job service and each older started service against a
 * local HTTP server, then checks the alarm screen, notification 1, log rows and site columns.
 * setUp points sites 1 and 2 at that server, seeds their stored status and makes the pre-check
 * site 5 stale. cycle sets the priority of sites 1 and 2 and the matching preferences, runs one
 * start callback, waits for both the alarm activity and the notification, and asserts on the
 * results. Further tests drive a high and a normal job at once, restart a job to replace its
 * executor, start jobs just before their time window, and run every monitor offline.
 */
package com.telmelio.servermonitorplus.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.activity.AlarmClockActivity;
import com.telmelio.servermonitorplus.entity.AlarmInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One cycle of each priority monitor (job services for SDK 21+, the older started services):
 * site 1 was up and is now down, site 2 was and stays down; both have the cycle's priority.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobServiceTest {

    private HttpServer down;
    private long start;
    private Intent alarmScreen;

    @Before
    public void setUp() throws Exception {
        // The assertions below read this server's answers as HTTP 500 for every site pointed at
        // it.
        down = LocalPeers.http(500);
        MonitorServiceTest.monitorOnlySite1(LocalPeers.url(down));
        LocalPeers.pointSite(2, LocalPeers.url(down), 1, "HTTP");
        // Taken before seeding, so every log row counted from this time on belongs to the cycle
        // under test.
        start = System.currentTimeMillis();
        String sql = "UPDATE site SET is_monitoring=1, request_time=40, status_code=?, last_request_start_time=?,"
                + " last_status=?, status_start_time=? WHERE _id=?";
        // Parameters in order: status_code, last_request_start_time 10 s back, last_status,
        // status_start_time one hour back (3600000 ms), _id. Site 1 is stored with "200" and
        // last_status 1; site 2 gets "500" and last_status 2.
        LocalPeers.db().getSQLiteDatabase().execSQL(sql, new Object[]{"200", start - 10000, 1, start - 3600000, 1});
        LocalPeers.db().getSQLiteDatabase().execSQL(sql, new Object[]{"500", start - 10000, 2, start - 3600000, 2});
        // The pre-check site was last checked two hours ago: far more than 1.5 intervals.
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET last_request_start_time=?, last_status=1,"
                + " status_start_time=? WHERE _id=5", new Object[]{start - 7200000, start - 9000000});
    }

    @After
    public void tearDown() {
        // Stops the server immediately, with no delay for open exchanges.
        down.stop(0);
    }

    /**
     * p is the preference prefix "high", "normal" or "low" and priority its code 3, 2 or 1; a
     * window end of 86400 s puts the end at the end of the day.
     */
    private void cycle(Runnable run, String p, int priority) throws Exception {
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET priority_code=? WHERE _id IN (1,2)", new Object[]{priority});
        LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit()
                .putBoolean("use_notifications_data", true).putBoolean(p + "_use_alarm_data", true)
                .putInt(p + "_priority_request_period_end_time_data", 86400).commit();
        // Either onStartJob or onStartCommand; the checks then run off the test thread, hence the
        // wait below.
        run.run();
        LocalPeers.await(() -> {
            // getNextStartedActivity removes the intent from the queue, so once it is seen it is
            // kept in the field; a later poll would otherwise find nothing.
            alarmScreen = alarmScreen != null ? alarmScreen : shadowOf(LocalPeers.app()).getNextStartedActivity();
            // Waits for both, since the alarm screen and the notification may appear in either
            // order.
            return alarmScreen != null && notification() != null;
        });
        assertEquals(AlarmClockActivity.class.getName(), alarmScreen.getComponent().getClassName());
        AlarmInfo alarm = (AlarmInfo) alarmScreen.getSerializableExtra("alarmInfo");
        assertEquals(priority, alarm.getPriority());
        // (?s) lets "." cross line breaks, so the alarm text may put Google and Yahoo on separate
        // lines, but Google must come first.
        assertTrue(alarm.getAlarmContent(), alarm.getAlarmContent().matches("(?s).*Google.*Yahoo.*"));
        assertEquals("#1 Google", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Down: HTTP 500"));
        // Exactly one 500 row per site since start, so each site was checked once in this cycle.
        assertEquals(1, MonitorServiceTest.logCount(1, "500", start));
        assertEquals(1, MonitorServiceTest.logCount(2, "500", start));
        // mark_error follows the statuses stored when the cycle began: site 1 up, site 2 down.
        // Site 1 turned down (2) now; site 2 stays down since its old start; after its long gap the
        // pre-check site starts a new period as unknown (0).
        long[] site1 = columns(1);
        long[] site2 = columns(2);
        long[] preCheck = columns(5);
        // Expected for site 1: mark_error 0, last_status 2, and a status_start_time equal to its
        // new last_request_start_time, so its down period begins at this check.
        assertEquals("0 2 " + site1[1], site1[0] + " " + site1[2] + " " + site1[3]);
        // Site 2 keeps mark_error 1 and last_status 2, and its status_start_time stays one hour
        // before start.
        assertEquals("1 2 " + (start - 3600000), site2[0] + " " + site2[2] + " " + site2[3]);
        // Both sites were requested during this cycle, not only seeded.
        assertTrue(site1[1] >= start && site2[1] >= start);
        assertEquals(0, preCheck[2]);
        assertTrue(preCheck[3] >= start);
    }

    private static Notification notification() {
        return shadowOf((NotificationManager) LocalPeers.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Index 0 is mark_error, 1 last_request_start_time, 2 last_status, 3 status_start_time.
     */
    private static long[] columns(int id) {
        Cursor c = LocalPeers.db().getSQLiteDatabase().rawQuery("SELECT mark_error, last_request_start_time,"
                + " last_status, status_start_time FROM site WHERE _id=?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        long[] v = {c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)};
        c.close();
        return v;
    }

    private void job(Class<? extends JobService> type, String p, int priority) throws Exception {
        JobService job = Robolectric.buildService(type).create().get();
        try {
            // The job gets null parameters; onStopJob runs in finally so its repeating run is
            // stopped even when an assertion fails.
            cycle(() -> job.onStartJob(null), p, priority);
        } finally {
            job.onStopJob(null);
        }
    }

    private void service(Class<? extends Service> type, String p, int priority) throws Exception {
        Service service = Robolectric.buildService(type).create().get();
        // Flags 0 and startId 1; started services are not stopped afterwards.
        cycle(() -> service.onStartCommand(new Intent(LocalPeers.app(), type), 0, 1), p, priority);
    }

    @Test
    public void highAlarmKeepsItsOwnSitesWhileTheNormalJobRuns() throws Exception {
        // Site 1 becomes high (3) and site 2 normal (2), so each job has a different site of its
        // own.
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET priority_code=CASE _id WHEN 1 THEN 3 ELSE 2 END WHERE _id IN (1,2)");
        LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit()
                .putBoolean("high_use_alarm_data", true).putInt("high_priority_request_period_end_time_data", 86400)
                .putBoolean("normal_use_alarm_data", true).putInt("normal_priority_request_period_end_time_data", 86400).commit();
        JobService high = Robolectric.buildService(MonitorJobServiceHigh.class).create().get();
        JobService normal = Robolectric.buildService(MonitorJobServiceNormal.class).create().get();
        CountDownLatch normalRaised = new CountDownLatch(1);
        // Kept so the finally block can put the original log stream back.
        PrintStream stream = ShadowLog.stream;
        // The high job logs "SSS3" between building its SiteAlarm and raising its alarm; the
        // normal job runs a whole cycle right there.
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.contains("SSS3")) {
                    // The normal job is started on the high job's own thread, inside its logging
                    // call, so a whole normal cycle overlaps the high job's alarm step.
                    normal.onStartJob(null);
                    // Polls up to 400 × 50 ms = 20 s for an activity start; peek leaves the intent
                    // queued for the loop below.
                    for (int i = 0; i < 400 && shadowOf(LocalPeers.app()).peekNextStartedActivity() == null; i++) {
                        LockSupport.parkNanos(50000000);
                    }
                    // Releases the main thread, which waits on this latch before reading alarms.
                    normalRaised.countDown();
                }
                super.println(line);
            }
        };
        try {
            high.onStartJob(null);
            LocalPeers.await(() -> normalRaised.getCount() == 0);
            // Two alarm screens are expected, one per job, in no fixed order, so each is matched
            // to its own site by its priority.
            for (int n = 0; n < 2; n++) {
                LocalPeers.await(() -> shadowOf(LocalPeers.app()).peekNextStartedActivity() != null);
                AlarmInfo alarm = (AlarmInfo) shadowOf(LocalPeers.app()).getNextStartedActivity().getSerializableExtra("alarmInfo");
                String own = alarm.getPriority() == 3 ? "#1 Google " : "#2 Yahoo ";
                assertTrue(alarm.getAlarmContent(), alarm.getAlarmContent().startsWith(own));
            }
        } finally {
            ShadowLog.stream = stream;
            // Both jobs are stopped even on failure.
            high.onStopJob(null);
            normal.onStopJob(null);
        }
    }

    @Test
    public void highJobCycle() throws Exception {
        job(MonitorJobServiceHigh.class, "high", 3);
    }

    @Test
    public void normalJobCycle() throws Exception {
        job(MonitorJobServiceNormal.class, "normal", 2);
    }

    @Test
    public void lowJobCycle() throws Exception {
        job(MonitorJobServiceLow.class, "low", 1);
    }

    /** The next start is armed by class: from API 21 on, a service intent without one is refused. */
    private static void assertNextStartNamesItsService(Class<? extends Service> type) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) LocalPeers.app().getSystemService(Context.ALARM_SERVICE));
        // Takes the first scheduled alarm whose PendingIntent starts a service; get() throws when
        // there is none.
        PendingIntent next = alarms.getScheduledAlarms().stream().map(a -> a.operation)
                .filter(o -> shadowOf(o).isServiceIntent()).findFirst().get();
        // The saved intent must name the service's class as an explicit component.
        assertEquals(new ComponentName(LocalPeers.app(), type), shadowOf(next).getSavedIntent().getComponent());
    }

    @Test
    public void highServiceCycle() throws Exception {
        service(MonitorServiceHighPriority.class, "high", 3);
        assertNextStartNamesItsService(MonitorServiceHighPriority.class);
    }

    @Test
    public void normalServiceCycle() throws Exception {
        service(MonitorServiceNormalPriority.class, "normal", 2);
    }

    @Test
    public void lowServiceCycle() throws Exception {
        service(MonitorServiceLowPriority.class, "low", 1);
        assertNextStartNamesItsService(MonitorServiceLowPriority.class);
    }

    private static final List<Class<? extends JobService>> JOBS = Arrays.asList(MonitorJobServiceHigh.class,
            MonitorJobServiceNormal.class, MonitorJobServiceLow.class);

    private static ScheduledThreadPoolExecutor executor(Class<?> type) throws Exception {
        // mScheduledThreadPoolExecutor is a public static field, read by reflection with a null
        // receiver.
        return (ScheduledThreadPoolExecutor) type.getField("mScheduledThreadPoolExecutor").get(null);
    }

    @Test
    public void aSecondStartEndsTheFirstStartsRepeatingRun() throws Exception {
        SharedPreferences.Editor prefs = LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit();
        for (String p : new String[]{"high", "normal", "low"}) {
            prefs.putInt(p + "_priority_request_period_end_time_data", -1);   // outside the window: runs check nothing
        }
        prefs.commit();
        for (Class<? extends JobService> type : JOBS) {
            JobService job = Robolectric.buildService(type).create().get();
            job.onStartJob(null);
            // Captured after the first start; the second start must shut it down so it terminates
            // within 5 s, while the newly installed executor is still running.
            ScheduledThreadPoolExecutor first = executor(type);
            job.onStartJob(null);
            try {
                assertTrue(type.getSimpleName(), first.awaitTermination(5, TimeUnit.SECONDS));
                assertFalse(type.getSimpleName(), executor(type).isShutdown());
            } finally {
                job.onStopJob(null);
            }
        }
    }

    @Test
    public void aStartJustBeforeTheWindowRunsAtItsStartThenEveryInterval() throws Exception {
        Calendar now = Calendar.getInstance();
        // Seconds since midnight plus 2, so the window opens two seconds from now; at 10:00:00
        // this gives 36000 + 2 = 36002.
        int start = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND) + 2;
        SharedPreferences.Editor prefs = LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit();
        for (String p : new String[]{"high", "normal", "low"}) {
            prefs.putInt(p + "_priority_request_period_start_time_data", start)
                    .putInt(p + "_priority_request_period_end_time_data", 86400)
                    .putInt(p + "_priority_request_status_interval_data", 6);
        }
        prefs.commit();
        // Cleared so that only log lines from these three jobs are counted.
        ShadowLog.clear();
        List<JobService> jobs = new ArrayList<>();
        try {
            for (Class<? extends JobService> type : JOBS) {
                jobs.add(Robolectric.buildService(type).create().get());
                jobs.get(jobs.size() - 1).onStartJob(null);
            }
            // Each job runs once, 1-2 s from now at the window start, and next 6 s after that.
            Thread.sleep(5000);
            for (String p : new String[]{"high", "normal", "low"}) {
                // Counts lines under tag "lololo" ending in two spaces and the prefix; each
                // priority must have logged exactly once.
                assertEquals(p, 1, ShadowLog.getLogsForTag("lololo").stream().filter(l -> l.msg.endsWith("  " + p)).count());
            }
        } finally {
            for (JobService job : jobs) {
                job.onStopJob(null);
            }
        }
    }

    @Test
    public void offlineEachPriorityMonitorWritesOnePlaceholderPerSite() throws Exception {
        // A null active network makes every monitor run its offline path.
        shadowOf((ConnectivityManager) LocalPeers.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SharedPreferences.Editor prefs = LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit();
        for (String p : new String[]{"high", "normal", "low"}) {
            prefs.putInt(p + "_priority_request_period_end_time_data", 86400);
        }
        prefs.commit();
        int cycles = 0;
        for (Class<? extends Service> type : Arrays.asList(MonitorJobServiceHigh.class, MonitorJobServiceNormal.class,
                MonitorJobServiceLow.class, MonitorServiceHighPriority.class, MonitorServiceNormalPriority.class,
                MonitorServiceLowPriority.class)) {
            Service service = Robolectric.buildService(type).create().get();
            // Captured before the start so the wait below can tell this cycle's wake lock from the
            // one before it.
            PowerManager.WakeLock previous = ShadowPowerManager.getLatestWakeLock();
            if (service instanceof JobService) {
                ((JobService) service).onStartJob(null);
            } else {
                service.onStartCommand(new Intent(LocalPeers.app(), type), 0, 1);
            }
            // The cycle releases its own wake lock when it has written its rows.
            LocalPeers.await(() -> ShadowPowerManager.getLatestWakeLock() != previous
                    && !ShadowPowerManager.getLatestWakeLock().isHeld());
            if (service instanceof JobService) {
                ((JobService) service).onStopJob(null);
            }
            // Rows accumulate across the six services, so after the nth service each of sites 1, 2
            // and 5 holds n rows with status "0" since start.
            cycles++;
            for (int site : new int[]{1, 2, 5}) {
                assertEquals(type.getSimpleName() + " site " + site, cycles, MonitorServiceTest.logCount(site, "0", start));
            }
        }
    }
}
