/*
 * Exercises the status screen of one site. Stored log rows feed the response-time bar charts, the
 * count buckets, the pie, the average and median, and the lines for the last checks. Live checks
 * run against a local HttpServer or a ping to the loopback address. Menu actions, the monitoring
 * switch and the timed refresh are covered too. open records every controller in OPENED, and
 * closeAll destroys the screens still alive after each test so their timers stop. The chart
 * helpers read the values bound to the Telerik series, which are the numbers the charts draw.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rey.material.widget.Switch;
import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.telerik.widget.chart.visualization.pieChart.PieSeries;
import com.telerik.widget.chart.visualization.pieChart.RadPieChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static com.telmelio.servermonitorplus.LocalPeers.app;
import static com.telmelio.servermonitorplus.LocalPeers.db;
import static com.telmelio.servermonitorplus.LocalPeers.http;
import static com.telmelio.servermonitorplus.LocalPeers.pointSite;
import static com.telmelio.servermonitorplus.LocalPeers.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Site status: charts and lines from known logs, Refresh now, the switch, the menu, the timer. */
@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

    /**
     * One hour in milliseconds, used to place log rows relative to the current time.
     */
    private static final long HOUR = 3600000L;
    /**
     * Shared by all tests in the class and emptied by closeAll after each test.
     */
    private static final List<ActivityController<StatusActivity>> OPENED = new ArrayList<>();

    static void offline() {
        // The shadow ConnectivityManager then reports no active network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static ActivityController<StatusActivity> open(int siteId, boolean precheck) {
        // The site id goes in as an int extra. The precheck flag is only added when requested.
        Intent intent = new Intent(app(), StatusActivity.class).putExtra("intent_site_id", siteId);
        if (precheck) {
            intent.putExtra("PrecheckMark", true);
        }
        // setup() brings the screen to resumed, then the idle runs what it posted while loading.
        ActivityController<StatusActivity> controller = Robolectric.buildActivity(StatusActivity.class, intent).setup();
        OPENED.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Destroys the screens a test opened, so that no refresh timer outlives its test. */
    @After
    public void closeAll() {
        for (ActivityController<StatusActivity> controller : OPENED) {
            // Screens that a test already destroyed, such as the one in the timer test, are
            // skipped so none is destroyed twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        OPENED.clear();
    }

    static void log(int siteId, String code, int ms, long time, String record) {
        // The last field is 1 only when the code is "200", so any other code is stored as a failed
        // check.
        db().insertLog(new LogInfo(0, siteId, code, ms, 0, time, record, 0, "", "200".equals(code) ? 1 : 0));
    }

    static long rows(int siteId) {
        // Counts the site's rows in the log table, with the id bound as a selection argument.
        return DatabaseUtils.queryNumEntries(db().getSQLiteDatabase(), "log", "site_id=?", new String[]{"" + siteId});
    }


    static String text(StatusActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<Double> bars(StatusActivity activity, int container, int series) {
        // The chart is the container's first child. series picks one of its bar series, and each
        // value comes through the series' value binding, converted to a double.
        BarSeries bars = (BarSeries) ((RadCartesianChartView) ((ViewGroup) activity.findViewById(container)).getChildAt(0)).getSeries().get(series);
        List<Double> values = new ArrayList<>();
        for (Object item : bars.getData()) {
            values.add(((Number) bars.getValueBinding().getValue(item)).doubleValue());
        }
        return values;
    }

    static List<Object> pie(StatusActivity activity) {
        // Returns the raw data list of the pie's only series, for comparison with a list of
        // counts.
        return ((PieSeries) ((RadPieChartView) ((ViewGroup) activity.findViewById(R.id.piechart)).getChildAt(0)).getSeries().get(0)).getData();
    }

    static String tapForDialog(View line) {
        line.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an older one that has closed, so only a showing dialog's
        // message counts. Otherwise the result is an empty string.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void websiteChartsAndLinesComeFromTheLogsOfThePeriod() {
        offline();
        long now = System.currentTimeMillis();
        // The rows inside the window give the histogram split asserted below: 400, 5000 and 12000
        // as plain successes, 800 as the error and 31000 as the slow success. The average of the
        // five timed rows is (400 + 31000 + 5000 + 800 + 12000) / 5 = 49200 / 5 = 9840 ms. Sorted,
        // they are 400, 800, 5000, 12000, 31000, so the median is 5000 ms.
        log(1, "200", 300, now - 30 * HOUR, "");    // before the 24 h period
        log(1, "200", 400, now - 5 * HOUR, "");
        log(1, "200", 0, now - 4 * HOUR, "");       // no request time: left out
        log(1, "200", 31000, now - 3 * HOUR, "");   // accepted but slow: warning
        log(1, "200", 5000, now - 2 * HOUR, "");
        log(1, "500", 800, now - HOUR, "HTTP 500 from the peer");
        log(1, "200", 12000, now - HOUR / 2, "");
        StatusActivity activity = open(1, false).get();

        // The title joins the site's number and its name from the seeded data.
        assertEquals("#1 - Google", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(400.0, 5000.0, 12000.0), bars(activity, R.id.histogram, 0));
        assertEquals(Arrays.asList(800.0), bars(activity, R.id.histogram, 1));
        assertEquals(Arrays.asList(31000.0), bars(activity, R.id.histogram, 2));
        List<Double> counts = new ArrayList<>();
        for (int bucket = 0; bucket < 5; bucket++) {
            counts.addAll(bars(activity, R.id.histogramCount, bucket));
        }
        assertEquals(Arrays.asList(1.0, 1.0, 1.0, 0.0, 1.0), counts);
        // The pie counts three successes, one error and one slow success.
        assertEquals(Arrays.<Object>asList(3, 1, 1), pie(activity));
        // The layout has two copies of the average and median views. Whichever copy is visible is
        // read.
        boolean copy = activity.findViewById(R.id.median_average_layout0).getVisibility() == View.VISIBLE;
        assertEquals("9840ms", text(activity, copy ? R.id.average_date0 : R.id.average_date));
        assertEquals("5000ms", text(activity, copy ? R.id.median_date0 : R.id.median_date));

        // The previous check and the last error are the 500 row: both lines open its text.
        assertEquals("HTTP 500 from the peer", tapForDialog(activity.findViewById(R.id.status_lastrequest_time)));
        assertEquals("HTTP 500 from the peer", tapForDialog(activity.findViewById(R.id.status_error_time)));
    }

    @Test
    public void aSlowPreviousCheckShowsItsOwnTime() {
        offline();
        long now = System.currentTimeMillis();
        log(3, "200", 400, now - 3 * HOUR, "");
        log(3, "200", 31000, now - 2 * HOUR, "");   // the previous check: accepted but slow
        log(3, "200", 500, now - HOUR, "");
        StatusActivity activity = open(3, false).get();
        // The line for the previous check reads the second-newest row, so it shows that row's
        // 31000 ms and not the newest row's 500 ms.
        assertEquals("200 OK in 31000 ms", text(activity, R.id.status_lastrequest_time));
    }

    @Test
    public void refreshNowChecksTheLocalPeerAndAddsExactlyOneLogRow() throws Exception {
        // Starts a local HTTP server that answers 200, and site 1 is pointed at it.
        HttpServer peer = http(200);
        try {
            pointSite(1, url(peer), 1, "HTTP");
            long before = rows(1);
            final StatusActivity activity = open(1, false).get();
            // Opening the screen runs one check, which adds exactly one log row.
            LocalPeers.await(() -> text(activity, R.id.status_request_time).startsWith("200 OK in"));
            assertEquals(before + 1, rows(1));

            activity.findViewById(R.id.status_refresh).performClick();
            // After Refresh, the extra sleep and idle give a duplicate check time to land, so a
            // second extra row would make the count assertion fail.
            LocalPeers.await(() -> rows(1) > before + 1 && text(activity, R.id.status_request_time).startsWith("200 OK in"));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(before + 2, rows(1));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            peer.stop(0);
        }
    }

    @Test
    public void serverRefreshPingsItsHostAndAFailedWebsiteCheckOpensItsError() throws Exception {
        // Site 4 is checked by ping against the loopback address.
        pointSite(4, "127.0.0.1", 1, "ICMP");
        final StatusActivity server = open(4, false).get();
        assertEquals("#4 - Google DNS", server.getSupportActionBar().getTitle().toString());
        LocalPeers.await(() -> text(server, R.id.status_request_time).startsWith("Ping OK in"));
        // Reads one stored row for site 4 and checks the value in its third column.
        Cursor last = db().getLogByNum(4, 1);
        assertTrue(last.moveToFirst());
        assertEquals("0", last.getString(2));
        last.close();
        // Closes the server screen before the website screen opens, so its timer cannot add rows
        // meanwhile.
        closeAll();

        // Binds a free port and closes it at once, so nothing listens there and the HTTP check is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        pointSite(1, "http://127.0.0.1:" + closed.getLocalPort() + "/", 1, "HTTP");
        final StatusActivity website = open(1, false).get();
        LocalPeers.await(() -> text(website, R.id.status_request_time).startsWith("Site not reachable"));
        // Tapping the failure line opens a dialog whose message carries the connection error.
        assertTrue(tapForDialog(website.findViewById(R.id.status_request_time)).contains("refused"));
    }

    @Test
    public void aNewestRowWithoutRequestTimeShowsItsOwnTime() throws Exception {
        HttpServer peer = http(200);
        try {
            pointSite(1, url(peer), 1, "HTTP");
            ActivityController<StatusActivity> controller = open(1, false);
            final StatusActivity activity = controller.get();
            LocalPeers.await(() -> text(activity, R.id.status_request_time).startsWith("200 OK in"));
            long time = System.currentTimeMillis();
            // Adds a newest row with 0 ms, then goes offline and pauses and resumes the screen so
            // it reloads from the log without a new check.
            log(1, "200", 0, time, "");
            offline();
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The last-check time must equal that row's own timestamp in this format.
            assertEquals(new SimpleDateFormat("MMM, dd HH:mm:ss", Locale.ENGLISH).format(time), text(activity, R.id.last_time));
        } finally {
            peer.stop(0);
        }
    }

    @Test
    public void aDeletedSiteClosesTheScreen() {
        offline();
        // Opening a site that no longer exists makes the screen finish at once.
        db().deleteSiteById(2);
        assertTrue(open(2, false).get().isFinishing());
    }

    @Test
    public void monitoringSwitchWritesTheSiteRow() {
        offline();
        StatusActivity activity = open(2, false).get();
        Switch monitoring = (Switch) activity.findViewById(R.id.switch_start_monitoring);
        assertTrue(monitoring.isChecked());
        // Toggling the switch writes straight to the site row, and column 7 then holds 0.
        monitoring.toggle();
        Cursor site = db().getSiteById(2);
        site.moveToFirst();
        assertEquals(0, site.getInt(7));
        site.close();
    }

    @Test
    public void editOpensTheEditorOfTheSiteKind() {
        offline();
        StatusActivity website = open(1, false).get();
        website.onOptionsItemSelected(new RoboMenuItem(R.id.menu_status_edit));
        // Started activities are recorded on the application's shadow.
        Intent edit = shadowOf(app()).getNextStartedActivity();
        assertEquals(EditWebsiteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1L, edit.getLongExtra("intent_site_id", -1));
        // Closes the website screen before the server screen is opened.
        closeAll();

        StatusActivity server = open(4, false).get();
        server.onOptionsItemSelected(new RoboMenuItem(R.id.menu_status_edit));
        edit = shadowOf(app()).getNextStartedActivity();
        assertEquals(EditServerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(4L, edit.getLongExtra("intent_site_id", -1));
    }

    @Test
    public void clearLogsEmptiesTheChartsAndResetsTheSite() {
        offline();
        long now = System.currentTimeMillis();
        log(3, "200", 400, now - HOUR, "");
        log(3, "500", 700, now - HOUR / 2, "");
        StatusActivity activity = open(3, false).get();
        // One success and one error give a pie of 1, 1, 0.
        assertEquals(Arrays.<Object>asList(1, 1, 0), pie(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_status_clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rows(3));
        assertTrue(bars(activity, R.id.histogram, 0).isEmpty());
        assertTrue(bars(activity, R.id.histogram, 1).isEmpty());
        assertEquals(Arrays.<Object>asList(0, 0, 0), pie(activity));
        Cursor site = db().getSiteById(3);
        site.moveToFirst();
        // The site row's column 17 is reset to "0" as well as the log rows being deleted.
        assertEquals("0", site.getString(17));
        site.close();
    }

    @Test
    public void precheckFormHidesTheSwitchAndContactsAndExplains() {
        offline();
        // Site 5 is opened with the precheck flag, which the screen handles differently.
        StatusActivity activity = open(5, true).get();
        assertEquals(View.GONE, activity.findViewById(R.id.switch_start_monitoring).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.site_conteact).getVisibility());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.precheck_explanation)).getChildCount());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_status_edit));
        // The edit intent carries the precheck flag onward.
        assertTrue(shadowOf(app()).getNextStartedActivity().getBooleanExtra("PrecheckMark", false));
    }

    @Test
    public void homeClosesTheScreenAndOpensTheMainScreen() {
        offline();
        StatusActivity activity = open(1, false).get();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(ServerMonitorPlusActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timedRepaintStoresARowEachIntervalOnlyWhileTheScreenLives() throws Exception {
        offline();
        // An interval of 1 is one second on the seconds scale that the settings test shows, where
        // 2 min 5 s is stored as 125. This setting makes the timer fire quickly.
        app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit()
                .putInt("request_status_interval_data", 1).commit();
        // Counts the rows before opening so the wait below only passes once the timer has stored a
        // new row.
        final long before = rows(2);
        ActivityController<StatusActivity> controller = open(2, false);
        LocalPeers.await(() -> rows(2) > before);
        // After destroy, a short sleep and an idle let any check already running finish before the
        // count is taken.
        controller.pause().stop().destroy();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        long afterClose = rows(2);
        // The wait is more than two intervals long, so a timer still running after destroy would
        // have added rows by the final comparison.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(afterClose, rows(2));
    }
}
