/*
 * Runs SendErrorService end to end under Robolectric against a local HTTP server. Each test fills
 * the send_error_pref preferences with an address, the upload flag, an interval and an upload
 * window, inserts logs through LocalPeers, and calls onHandleIntent directly. It then checks what
 * the server received and how the window preferences moved. The service's replies are posted to
 * the main looper, so the tests either wait on a preference condition with LocalPeers.await or
 * idle the looper themselves before asserting.
 */
package com.telmelio.servermonitorplus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.provider.LogInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import reportserver.ReportServer;

/** The upload loop: SendErrorService with ErrorInfoUploader, RestartUploadReceiver, the start at app launch. */
@RunWith(RobolectricTestRunner.class)
public class SendErrorServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mPrefs = LocalPeers.app().getSharedPreferences("send_error_pref", Context.MODE_PRIVATE);
        // The shadow queue of started services is drained by startedServices(), so clearing it
        // here means a test sees only the services it started itself.
        shadowOf(LocalPeers.app()).clearStartedServices();
    }


    /**
     * An interval of 60 goes with a window of 60000 ms in the assertions below. The window bounds
     * are millisecond timestamps.
     */
    private void allowUploads(String address, long start, long end) {
        mPrefs.edit().putString("ip_address", address).putBoolean("is_permitted_to_upload", true)
                .putInt("upload_error_data_interval", 60).putLong("time_of_start_upload_error", start)
                .putLong("time_of_end_upload_error", end).commit();
    }

    private static void log(int siteId, String code, long createTime) {
        LocalPeers.db().insertLog(new LogInfo(0, siteId, code, 120, 1, createTime, "check " + code, 0, "", 0));
    }

    private static void runService() {
        Robolectric.buildService(SendErrorService.class).create().get()
                .onHandleIntent(new Intent(LocalPeers.app(), SendErrorService.class));
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so a second call right after sees
        // only services started in between.
        for (Intent i; (i = shadowOf(LocalPeers.app()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void uploadsTheWindowsErrorsMovesTheWindowAndArmsTheNextRun() throws Exception {
        Path received = folder.newFile().toPath();
        HttpServer server = ReportServer.start(new InetSocketAddress("127.0.0.1", 0), received);
        try {
            long end = System.currentTimeMillis();
            long start = end - 60000;
            allowUploads("127.0.0.1:" + server.getAddress().getPort(), start, end);
            // Only the second of these three logs is expected on the server: it lies inside the
            // window and its code is not one that site accepts.
            log(2, "500", start - 5000);   // before the window
            log(2, "500", start + 1000);   // Yahoo accepts only 200: sent
            log(3, "200", start + 2000);   // an accepted code: not sent

            runService();
            // After a sent upload, the next window starts 1 ms after the old end and spans the
            // interval. With end = T, start becomes T+1 and end becomes T+60001.
            LocalPeers.await(() -> mPrefs.getLong("time_of_start_upload_error", 0) == end + 1);
            assertEquals(end + 1 + 60000, mPrefs.getLong("time_of_end_upload_error", 0));
            List<String> lines = Files.readAllLines(received, StandardCharsets.UTF_8);
            assertEquals(1, lines.size());
            JSONObject error = new JSONObject(lines.get(0));
            assertEquals(2, error.getInt("siteId"));
            assertEquals("Yahoo", error.getString("siteName"));
            assertEquals("500", error.getString("statusCode"));
            // The server gets createTime as local time to the second, not as epoch milliseconds.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start + 1000)),
                    error.getString("createTime"));

            ShadowAlarmManager alarms = shadowOf((AlarmManager) LocalPeers.app().getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // The next run is armed about one interval (60000 ms) from now. 10 s of slack allows
            // for the time the upload took.
            assertTrue(Math.abs(alarm.triggerAtTime - (System.currentTimeMillis() + 60000)) < 10000);
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // From API 26 on, a manifest receiver gets no implicit broadcast.
            assertNotNull(fired.getComponent() != null ? fired.getComponent() : fired.getPackage());
            // Firing the alarm delivers its broadcast. Idling the main looper runs the receiver,
            // which must start the service again.
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SendErrorService.class.getName(), startedServices().get(0));
        } finally {
            server.stop(0);
        }
    }

    /** Live Volley cache dispatchers: each request queue started runs one. */
    private static long requestQueues() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("com.android.volley.CacheDispatcher")).count();
    }

    @Test
    public void otherRepliesKeepOrResetTheWindow() throws Exception {
        long queuesBefore = requestQueues();
        AtomicReference<String> reply = new AtomicReference<>();
        AtomicInteger answered = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = reply.get().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // An empty reply turns into a 500 with no body (-1), and any other reply into a 200
            // carrying the text, so the loop below covers both a refused status and a failure
            // status.
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            answered.incrementAndGet();
        });
        server.start();
        try {
            long end = System.currentTimeMillis();
            allowUploads("127.0.0.1:" + server.getAddress().getPort(), end - 60000, end);
            // Pending main-looper work is flushed first, so isIdle() below turns false only when
            // the reply is posted.
            shadowOf(Looper.getMainLooper()).idle();
            for (String other : new String[]{"{\"status\":\"FAIL\"}", ""}) {
                reply.set(other);
                int before = answered.get();
                runService();
                // Wait, without running the main looper, for the reply to be posted to it.
                long deadline = System.currentTimeMillis() + 20000;
                // Both conditions must hold: the server answered, and the result is queued on the
                // main looper but has not run yet.
                while (answered.get() == before || shadowOf(Looper.getMainLooper()).isIdle()) {
                    assertTrue("timed out", System.currentTimeMillis() < deadline);
                    Thread.sleep(50);
                }
                shadowOf(Looper.getMainLooper()).idle();
                // Neither a FAIL status nor a server error moves the window.
                assertEquals(end - 60000, mPrefs.getLong("time_of_start_upload_error", 0));
                assertEquals(end, mPrefs.getLong("time_of_end_upload_error", 0));
            }

            long errorTime = end - 3600000;
            reply.set("{\"errorTime\":" + errorTime + "}");
            runService();
            // A reply carrying errorTime resets the window to start there. With errorTime = end -
            // 3600000, start becomes that value and end becomes errorTime + 60000.
            LocalPeers.await(() -> mPrefs.getLong("time_of_start_upload_error", 0) != end - 60000);
            assertEquals(errorTime, mPrefs.getLong("time_of_start_upload_error", 0));
            assertEquals(errorTime + 60000, mPrefs.getLong("time_of_end_upload_error", 0));
            // three uploads, one request queue at most
            assertTrue(requestQueues() - queuesBefore <= 1);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void appStartStartsUploadsOnlyAfterAPassedServerTest() {
        mPrefs.edit().putBoolean("is_permitted_to_upload", true).putInt("upload_error_data_interval", 60).commit();
        LocalPeers.app().onCreate();
        // Permission and interval alone are not enough: onCreate starts nothing until
        // test_ip_status is true.
        assertFalse(startedServices().contains(SendErrorService.class.getName()));

        mPrefs.edit().putBoolean("test_ip_status", true).commit();
        long before = System.currentTimeMillis();
        LocalPeers.app().onCreate();
        // The first startedServices() call drained the queue, so this sees only what the second
        // onCreate started.
        assertTrue(startedServices().contains(SendErrorService.class.getName()));
        long end = mPrefs.getLong("time_of_end_upload_error", 0);
        // onCreate opens a fresh window ending at the current time and reaching one interval back.
        assertTrue(end >= before);
        assertEquals(end - 60000, mPrefs.getLong("time_of_start_upload_error", 0));
    }
}
