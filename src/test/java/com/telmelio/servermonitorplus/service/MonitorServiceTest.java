package com.telmelio.servermonitorplus.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.receiver.MyWakefulReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int logCount(int siteId, String statusCode, long since) {
        Cursor c = LocalPeers.db().getSQLiteDatabase().rawQuery(
                "SELECT count(*) FROM log WHERE site_id=? AND status_code=? AND create_time>=?",
                new String[]{String.valueOf(siteId), statusCode, String.valueOf(since)});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) LocalPeers.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static int monitorStarts() {
        ShadowApplication app = shadowOf(LocalPeers.app());
        int n = 0;
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (MonitorService.class.getName().equals(i.getComponent().getClassName())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void cycleChecksSitesLogsBroadcastsChangeAndRearmsInSeconds() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        HttpServer peer = LocalPeers.http(200);
        peer.removeContext("/");
        peer.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            monitorOnlySite1(LocalPeers.url(peer));
            // The previous check of site 1 failed with 500, so this cycle changes its status word.
            LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET request_time=40, status_code='500' WHERE _id=1");
            MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
            LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit()
                    .putInt("request_status_interval_data", 90).commit();
            long start = System.currentTimeMillis();
            service.onStartCommand(new Intent(LocalPeers.app(), MonitorService.class), 0, 1);

            waitFor(() -> alarms().size() == 1 && alarms().get(0).triggerAtTime < start + 200000
                    && statusBroadcast() != null);
            assertEquals(1, hits.get());
            assertEquals(1, logCount(1, "200", start));
            assertTrue(logCount(5, "0", start) >= 1);
            Intent broadcast = statusBroadcast();
            assertEquals("500", ((SiteInfo) broadcast.getSerializableExtra("old_site_info")).getStatus_code());
            assertEquals("200", ((SiteInfo) broadcast.getSerializableExtra("new_site_info")).getStatus_code());
            ScheduledAlarm alarm = alarms().get(0);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertTrue(alarm.triggerAtTime >= start + 89000 && alarm.triggerAtTime <= System.currentTimeMillis() + 91000);
            assertEquals(ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        } finally {
            peer.stop(0);
        }
    }

    private static Intent statusBroadcast() {
        for (Intent i : shadowOf(LocalPeers.app()).getBroadcastIntents()) {
            if ("com.telmelio.servermonitorplus.STATUSRECEIVE".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void preCheckDownWritesPlaceholdersAndProbesNothing() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        HttpServer peer = LocalPeers.http(200);
        peer.removeContext("/");
        peer.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            monitorOnlySite1(LocalPeers.url(peer));
            LocalPeers.pointSite(5, "127.0.0.1", closedPort, "SOCKET");
            long start = System.currentTimeMillis();
            MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
            service.onStartCommand(new Intent(LocalPeers.app(), MonitorService.class), 0, 1);
            waitFor(() -> logCount(1, "0", start) == 1 && logCount(5, "1001", start) == 1);
            assertEquals(0, hits.get());
        } finally {
            peer.stop(0);
        }
    }

    @Test
    public void firedAlarmStartsMonitorServiceOnce() {
        Robolectric.buildService(MonitorService.class).create();
        monitorStarts();
        ScheduledAlarm alarm = alarms().get(0);
        shadowOf((AlarmManager) LocalPeers.app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, monitorStarts());
    }

    @Test
    public void wakefulReceiverStartsMonitorServiceOnlyForTheAlarmAction() {
        monitorStarts();
        new MyWakefulReceiver().onReceive(LocalPeers.app(), new Intent("other"));
        new MyWakefulReceiver().onReceive(LocalPeers.app(), new Intent(ALARM_ACTION));
        assertEquals(1, monitorStarts());
    }

    @Test
    public void bootSetsOneWakeupAlarmIntervalSecondsAhead() {
        long start = System.currentTimeMillis();
        LocalPeers.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= start + 299000 && alarm.triggerAtTime <= System.currentTimeMillis() + 301000);
        monitorStarts();
        shadowOf((AlarmManager) LocalPeers.app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, monitorStarts());
    }
}
