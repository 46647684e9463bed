/*
 * Tests the all-sites monitor MonitorService: one cycle of checks, logging and the status
 * broadcast, plus the alarm that restarts it and the receivers that start it. Helpers set up the
 * sites (monitorOnlySite1), count log rows (logCount) and read Robolectric shadows for alarms,
 * started services and broadcasts. startCycle creates the service, sets a 90 s interval and sends
 * one start command, returning the time taken just before. Each test then waits with
 * LocalPeers.await for the cycle's background work and checks log rows, broadcast extras, wake
 * locks or the re-armed alarm.
 */
package com.telmelio.servermonitorplus.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.receiver.StatusReceive;
import com.telmelio.servermonitorplus.receiver.MyWakefulReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The all-sites monitor (MonitorService), its alarm and the receivers that start it. */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    private static final String ALARM_ACTION = "com.telmelio.servermonitorplus.receiver";

    /** Pre-check site 5 pings 127.0.0.1, site 1 goes to the given address, sites 2-4 are off. */
    static void monitorOnlySite1(String site1Url) {
        LocalPeers.pointSite(5, "127.0.0.1", 1, "ICMP");
        LocalPeers.pointSite(1, site1Url, 1, "HTTP");
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET is_monitoring=0 WHERE _id IN (2,3,4)");
    }


    /**
     * Counts rows for one site with exactly this status code created at or after since; every
     * parameter is bound as a string.
     */
    static int logCount(int siteId, String statusCode, long since) {
        Cursor c = LocalPeers.db().getSQLiteDatabase().rawQuery(
                "SELECT count(*) FROM log WHERE site_id=? AND status_code=? AND create_time>=?",
                new String[]{String.valueOf(siteId), statusCode, String.valueOf(since)});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) LocalPeers.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static int monitorStarts() {
        int n = 0;
        // getNextStartedService removes each intent, so the loop drains the queue; calling it once
        // beforehand discards earlier starts.
        for (Intent i; (i = shadowOf(LocalPeers.app()).getNextStartedService()) != null; ) {
            n += MonitorService.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return n;
    }

    private static Intent statusBroadcast() {
        // The first broadcast with the status action, or null when none has been sent yet.
        return shadowOf(LocalPeers.app()).getBroadcastIntents().stream()
                .filter(i -> "com.telmelio.servermonitorplus.STATUSRECEIVE".equals(i.getAction())).findFirst().orElse(null);
    }

    /** The one alarm wakes the device the given seconds after start and, fired, starts the monitor once. */
    private static void assertAlarmStartsMonitorOnce(long start, int seconds) {
        // Exactly one alarm may be scheduled, so re-arming must replace the earlier alarm rather
        // than add a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger must fall within ±1 s of the interval: not earlier than start + seconds, not
        // later than now + seconds; with start 1000000 and 90 s the lower bound is 1089000.
        assertTrue(alarm.triggerAtTime >= start + seconds * 1000L - 1000
                && alarm.triggerAtTime <= System.currentTimeMillis() + seconds * 1000L + 1000);
        monitorStarts();
        alarms().fireAlarm(alarm);
        // Runs the receiver that the alarm's PendingIntent targets on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, monitorStarts());
    }

    private static long startCycle() {
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit()
                .putInt("request_status_interval_data", 90).commit();
        long start = System.currentTimeMillis();
        service.onStartCommand(new Intent(LocalPeers.app(), MonitorService.class), 0, 1);
        return start;
    }

    @Test
    public void cycleChecksSitesLogsBroadcastsChangeAndRearmsItsAlarmInSeconds() throws Exception {
        HttpServer peer = LocalPeers.http(200);
        try {
            monitorOnlySite1(LocalPeers.url(peer));
            // The previous check of site 1 failed with 500, so this cycle changes its status word.
            LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET request_time=40, status_code='500' WHERE _id=1");
            long start = startCycle();
            // The alarm armed in onCreate (300 s) is re-armed at the end of the cycle (90 s).
            LocalPeers.await(() -> alarms().getScheduledAlarms().get(0).triggerAtTime < start + 200000 && statusBroadcast() != null);
            assertEquals(1, logCount(1, "200", start));
            // checked once, by the pre-check, and not again with the other sites
            Thread.sleep(300);
            // One "0" row for site 5 confirms the single pre-check; the short sleep above gives a
            // second check time to show up.
            assertEquals(1, logCount(5, "0", start));
            Intent broadcast = statusBroadcast();
            // explicit, since from API 26 on a manifest receiver gets no implicit broadcast
            assertEquals(StatusReceive.class.getName(), broadcast.getComponent().getClassName());
            // The old SiteInfo carries the 500 seeded before the cycle; the new one carries the
            // 200 just measured.
            assertEquals("500", ((SiteInfo) broadcast.getSerializableExtra("old_site_info")).getStatus_code());
            assertEquals("200", ((SiteInfo) broadcast.getSerializableExtra("new_site_info")).getStatus_code());
            assertAlarmStartsMonitorOnce(start, 90);
        } finally {
            peer.stop(0);
        }
    }

    @Test
    public void preCheckDownWritesPlaceholdersAndProbesNothing() throws Exception {
        HttpServer peer = LocalPeers.http(200);
        // The socket is opened and closed again only to get a local port with nothing listening on
        // it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            monitorOnlySite1(LocalPeers.url(peer));
            // Pointing the pre-check site at that closed port makes its socket check fail.
            LocalPeers.pointSite(5, "127.0.0.1", closed.getLocalPort(), "SOCKET");
            long start = startCycle();
            LocalPeers.await(() -> alarms().getScheduledAlarms().get(0).triggerAtTime < start + 200000);
            // The failed pre-check is logged as "1001", and site 1 gets a "0" placeholder with no
            // 200 row, so the server it points at is never asked.
            assertEquals(1, logCount(5, "1001", start));
            assertEquals(1, logCount(1, "0", start));
            assertEquals(0, logCount(1, "200", start));
        } finally {
            peer.stop(0);
        }
    }

    @Test
    public void offlineCycleWritesOnePlaceholderPerSite() throws Exception {
        // Port 1 on loopback; with no network the cycle writes placeholders without requesting it.
        monitorOnlySite1("http://127.0.0.1:1/");
        shadowOf((ConnectivityManager) LocalPeers.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long start = startCycle();
        LocalPeers.await(() -> alarms().getScheduledAlarms().get(0).triggerAtTime < start + 200000);
        assertEquals(1, logCount(1, "0", start));
        assertEquals(1, logCount(5, "0", start));
    }

    @Test
    public void wakeLockIsHeldUntilTheQueuedChecksHaveLogged() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // The handler waits 1.5 s before answering, so the check is still running while the
            // rest of the cycle finishes.
            LockSupport.parkNanos(1500000000L);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        try {
            monitorOnlySite1(LocalPeers.url(slow));
            LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET request_time=40 WHERE _id=1");
            long start = startCycle();
            // The wake lock counts as released only once the slow check has logged, which the 200
            // row below confirms.
            LocalPeers.await(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(1, logCount(1, "200", start));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void wakefulReceiverStartsMonitorServiceOnlyForTheAlarmAction() {
        monitorStarts();
        // An intent with any other action starts nothing; only the alarm action counts.
        new MyWakefulReceiver().onReceive(LocalPeers.app(), new Intent("other"));
        new MyWakefulReceiver().onReceive(LocalPeers.app(), new Intent(ALARM_ACTION));
        assertEquals(1, monitorStarts());
    }

    @Test
    public void bootSetsOneWakeupAlarmIntervalSecondsAheadThatStartsMonitoring() {
        long start = System.currentTimeMillis();
        // After boot, the alarm uses the 300 s interval, since no interval preference has been set
        // here.
        LocalPeers.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertAlarmStartsMonitorOnce(start, 300);
    }
}
