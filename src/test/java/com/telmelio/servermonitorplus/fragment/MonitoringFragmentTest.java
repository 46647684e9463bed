/*
 * Robolectric tests of the main screen's monitoring grid that run real checks against peers
 * started on this machine: an HTTP server, open and closed TCP ports, FTP, SSH and DNS servers,
 * each closed after the test. start() opens the activity as a launcher does and waits until every
 * tile shows a status; tests then click menu items, read tile texts from the grid's adapter, and
 * read the site and log tables directly. Checks run off the main thread, so results are awaited
 * through LocalPeers.await, and a replaced default uncaught-exception handler collects crashes in
 * the tests that close the screen or delete a site during a run. Other tests cover the filters,
 * sorting, refresh, the tile action mode and the local refresh receiver.
 */
package com.telmelio.servermonitorplus.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.AddMonitorActivity;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.activity.ServerSortByManualActivity;
import com.telmelio.servermonitorplus.activity.StatusActivity;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.provider.SiteInfo;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static com.telmelio.servermonitorplus.LocalPeers.app;
import static com.telmelio.servermonitorplus.LocalPeers.closedPort;
import static com.telmelio.servermonitorplus.LocalPeers.db;
import static com.telmelio.servermonitorplus.LocalPeers.dns;
import static com.telmelio.servermonitorplus.LocalPeers.ftp;
import static com.telmelio.servermonitorplus.LocalPeers.http;
import static com.telmelio.servermonitorplus.LocalPeers.pointSite;
import static com.telmelio.servermonitorplus.LocalPeers.ssh;
import static com.telmelio.servermonitorplus.LocalPeers.url;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: its grid, banner, menu, action mode and "check all now". */
@RunWith(RobolectricTestRunner.class)
public class MonitoringFragmentTest {

    /**
     * Action of the broadcast that carries a checked site's new SiteInfo under new_site_info.
     */
    private static final String STATUSRECEIVE = "com.telmelio.servermonitorplus.STATUSRECEIVE";

    /**
     * Everything a test opens or replaces; each is registered right after it starts, so a later
     * failure still closes it.
     */
    private final List<AutoCloseable> peers = new ArrayList<>();
    private ActivityController<ServerMonitorPlusActivity> controller;
    private ServerMonitorPlusActivity activity;

    @After
    public void stopPeers() throws Exception {
        // Peers close in the order they were added.
        for (AutoCloseable peer : peers) {
            peer.close();
        }
    }

    /** Opens the main screen as the launcher does and waits for the grid read from the DB. */
    private void start() throws Exception {
        // Mirrors the intent a launcher sends to open the app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), ServerMonitorPlusActivity.class.getName());
        controller = Robolectric.buildActivity(ServerMonitorPlusActivity.class, launcher).setup();
        activity = controller.get();
        // idleFor moves the looper clock 600 ms ahead, running posts due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Selecting the All filter loads the grid; the wait ends once the adapter exists and no
        // tile status is empty.
        click(R.id.menu_monitoring_all);
        LocalPeers.await(() -> grid().getAdapter() != null && !tiles(R.id.gridview_status).contains(""));
    }

    private void click(int menuId) {
        // clickMenuItem passes the item to the activity's options-item handling.
        shadowOf(activity).clickMenuItem(menuId);
    }


    private GridView grid() {
        return activity.findViewById(R.id.monitoring_griview);
    }

    private View tile(int position) {
        // Asks the adapter for a fresh view with no convertView, so it reflects the adapter's
        // current data rather than what is laid out.
        return grid().getAdapter().getView(position, null, grid());
    }

    /** One text per tile, from the tile view the grid's adapter draws. */
    private List<String> tiles(int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            // For example, after sorting by id descending, tiles(R.id.gridview_site_id) gives #4,
            // #3, #2, #1.
            texts.add(((TextView) tile(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static int addServer(String name, String type, int port, String identity) {
        ContentValues values = new ContentValues();
        values.put("site_name", name);
        values.put("site_address", "127.0.0.1");
        values.put("is_server", 1);
        values.put("port_type", type);
        values.put("server_port", port);
        values.put("is_monitoring", 1);
        values.put("status_codes", "1000/0");
        values.put("is_precheck", 0);
        values.put("priority_code", 2);
        values.put("protocol_identity", identity);
        return (int) db().getSQLiteDatabase().insert("site", null, values);
    }

    /**
     * The column's value for a site as a string, or null once the row is gone; column is pasted
     * into the SQL, only the id is bound.
     */
    private static String column(int siteId, String column) {
        Cursor cursor = db().getSQLiteDatabase().rawQuery("SELECT " + column + " FROM site WHERE _id=?",
                new String[]{String.valueOf(siteId)});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /** request_time of each log row the site got since the given time. */
    private static List<Integer> logsSince(int siteId, long since) {
        // Returns the request_time of each log row written at or after since; [0] means one row
        // with no time taken.
        Cursor cursor = db().getSQLiteDatabase().rawQuery("SELECT request_time FROM log WHERE site_id=? AND create_time>=?",
                new String[]{String.valueOf(siteId), String.valueOf(since)});
        List<Integer> times = new ArrayList<>();
        while (cursor.moveToNext()) {
            times.add(cursor.getInt(0));
        }
        cursor.close();
        return times;
    }

    private ProgressBar progress() {
        return activity.findViewById(R.id.request_progress);
    }

    private String bannerStatus() {
        return ((TextView) activity.findViewById(R.id.precheck_status)).getText().toString();
    }

    /**
     * Resolves a color resource to the ARGB int that getCurrentTextColor returns.
     */
    private int color(int id) {
        return ContextCompat.getColor(app(), id);
    }

    @Test
    public void checkAllProbesEveryProtocolAndShowsTheResults() throws Exception {
        HttpServer web = http(200);
        peers.add(() -> web.stop(0));
        // Port 0 lets the system choose a free port, on the loopback address with a backlog of 5.
        ServerSocket open = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        peers.add(open);
        FakeFtpServer ftp = ftp("monitor", "secret");
        peers.add(ftp::stop);
        SshServer ssh = ssh("monitor", "secret");
        peers.add(ssh);
        DatagramSocket dns = dns("10.0.0.7");
        peers.add(dns);
        // JSON credentials shared by the FTP and SSH servers started above.
        String user = "{\"server_username\":\"monitor\",\"server_password\":\"secret\"}";
        // Sites 1 to 5 are repointed with pointSite: 1 and 2 at the web server, 3 at the open
        // port, 4 and 5 over ICMP.
        pointSite(1, url(web), 1, "HTTPS");
        pointSite(2, url(web), 1, "HTTP");
        // Site 2 starts with 200 and 5 as its last result, so its check may change nothing
        // visible; it is left out of the expected broadcasts below.
        db().updateSite(2, new String[]{"status_code", "request_time"}, new String[]{"200", "5"});
        pointSite(3, "127.0.0.1", open.getLocalPort(), "SOCKET");
        pointSite(4, "127.0.0.1", 1, "ICMP");
        pointSite(5, "127.0.0.1", 1, "ICMP");
        // The three servers added next get ids closed+1 to closed+3, as the assertions below
        // assume.
        int closed = addServer("Closed port", "SOCKET", closedPort(), "");
        addServer("FTP", "FTP", ftp.getServerControlPort(), user);
        addServer("SSH", "SSH", ssh.getPort(), user);
        addServer("DNS", "DNS", 53, "{\"record_type\":\"A\",\"lookup_domain\":\"home.test\",\"expected_results\":\"10.0.0.7\"}");
        start();
        // Log rows from t0 on belong to this run.
        long t0 = System.currentTimeMillis();

        click(R.id.menu_monitoring_request_all);
        // The progress bar shows as soon as the run is asked for, before any check ends.
        assertEquals(View.VISIBLE, progress().getVisibility());
        LocalPeers.await(() -> progress().getVisibility() != View.VISIBLE && !tiles(R.id.gridview_status).contains("Unknown"));

        // Expected codes by site: 200 for both HTTP sites, 1000 for the open port, FTP, SSH and
        // DNS, 0 for both ICMP sites and 1001 for the closed port.
        assertEquals(asList("200", "200", "1000", "0", "0", "1001", "1000", "1000", "1000"),
                asList(column(1, "status_code"), column(2, "status_code"), column(3, "status_code"),
                        column(4, "status_code"), column(5, "status_code"), column(closed, "status_code"),
                        column(closed + 1, "status_code"), column(closed + 2, "status_code"), column(closed + 3, "status_code")));
        for (int id = 1; id <= closed + 3; id++) {
            // Every site, the pre-check site and the added servers included, gets exactly one log
            // row from the run.
            assertEquals("log rows of site " + id, 1, logsSince(id, t0).size());
        }
        // The bar is reset to 0 once the run ends.
        assertEquals(0, progress().getProgress());
        // The banner shows site 5's ICMP result.
        assertTrue(bannerStatus(), bannerStatus().startsWith("Ping OK"));
        List<String> ids = tiles(R.id.gridview_site_id);
        for (int i = 0; i < ids.size(); i++) {
            TextView status = tile(i).findViewById(R.id.gridview_status);
            // Only the closed-port tile may read as down; every other tile must show an OK or open
            // text, and each must use the matching color.
            boolean down = ids.get(i).equals("#" + closed);
            assertTrue(status.getText().toString(), status.getText().toString().matches(
                    down ? "Port \\d+ closed in \\d+ ms" : "(200 OK|Ping OK|Port \\d+ open) in \\d+ ms"));
            assertEquals(color(down ? R.color.siteDownStatusTextColor : R.color.siteRunningStatusTextColor),
                    status.getCurrentTextColor());
        }
        Set<Integer> changed = new HashSet<>();
        // Collects the ids of sites whose new SiteInfo was broadcast with STATUSRECEIVE.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (STATUSRECEIVE.equals(intent.getAction())) {
                changed.add(((SiteInfo) intent.getSerializableExtra("new_site_info")).getId());
            }
        }
        Set<Integer> expected = new HashSet<>();
        // Sites 2 and 5 are not among the candidates.
        for (int id : asList(1, 3, 4, closed, closed + 1, closed + 2, closed + 3)) {
            // requestSite tells of a check only when it took time; loopback can answer in 0 ms.
            if (!"0".equals(column(id, "request_time"))) {
                expected.add(id);
            }
        }
        // At least four checks must have taken time, so the equality below is not met trivially.
        assertTrue(expected.size() >= 4);
        assertEquals(expected, changed);
    }

    /** Collects what background threads throw (on a device, any of these ends the app). */
    private List<Throwable> catchCrashes() {
        // Synchronized, because background threads add to it.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The earlier handler is put back through peers after the test.
        peers.add(() -> Thread.setDefaultUncaughtExceptionHandler(before));
        return crashes;
    }

    @Test
    public void checkAllFinishingAfterTheHomeScreenClosedCrashesNothing() throws Exception {
        HttpServer web = http(200);
        // A second server whose /slow handler sleeps 800 ms before answering keeps sites 1 and 2
        // busy past the screen's destruction.
        HttpServer slow = http(200);
        peers.add(() -> web.stop(0));
        peers.add(() -> slow.stop(0));
        slow.createContext("/slow", exchange -> {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        ServerSocket open = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        peers.add(open);
        for (int id = 1; id <= 4; id++) {
            // Sites 1 and 2 use /slow, 3 and 4 the quick server, and 5 the open port.
            pointSite(id, id <= 2 ? url(slow) + "slow" : url(web), 1, "HTTP");
        }
        pointSite(5, "127.0.0.1", open.getLocalPort(), "SOCKET");
        List<Throwable> crashes = catchCrashes();
        start();
        long t0 = System.currentTimeMillis();

        click(R.id.menu_monitoring_request_all);
        // Once site 3's quick check is logged, the screen is paused, stopped and destroyed while
        // the slow checks are still out.
        LocalPeers.await(() -> logsSince(3, t0).size() == 1);
        controller.pause().stop().destroy();
        // The slow checks still write their rows; the 500 ms sleep after them gives late callbacks
        // time to throw.
        LocalPeers.await(() -> logsSince(1, t0).size() == 1 && logsSince(2, t0).size() == 1);
        Thread.sleep(500);

        // Any throw from a background thread fails the test, with the list as the message.
        assertEquals(crashes.toString(), 0, crashes.size());
    }

    @Test
    public void checkAllOfManySitesKeepsOneTilePerSiteAndSurvivesADeletedSite() throws Exception {
        // A backlog of 100 leaves room for the 34 socket checks that may connect at once.
        ServerSocket open = new ServerSocket(0, 100, InetAddress.getLoopbackAddress());
        peers.add(open);
        HttpServer web = http(200);
        peers.add(() -> web.stop(0));
        // The /gone handler deletes site 2 while site 2's own check waits on it, then answers
        // after 20 ms.
        web.createContext("/gone", exchange -> {
            db().deleteSiteById(2);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        for (int id : asList(1, 3, 4, 5)) {
            pointSite(id, "127.0.0.1", open.getLocalPort(), "SOCKET");
        }
        pointSite(2, url(web) + "gone", 1, "HTTP");
        // Thirty more servers on the open port make 35 sites, 34 once site 2 is gone.
        for (int i = 0; i < 30; i++) {
            addServer("Server " + i, "SOCKET", open.getLocalPort(), "");
        }
        List<Throwable> crashes = catchCrashes();
        start();

        click(R.id.menu_monitoring_request_all);
        // Waits for the run to end and for site 2's row to be gone, then sleeps 1500 ms and awaits
        // once more for results still arriving.
        LocalPeers.await(() -> progress().getVisibility() != View.VISIBLE && column(2, "site_name") == null);
        Thread.sleep(1500);
        LocalPeers.await(() -> true);

        assertEquals(crashes.toString(), 0, crashes.size());
        List<String> ids = tiles(R.id.gridview_site_id);
        // 34 tiles with 34 distinct ids: no site is shown twice and the deleted site 2 is not
        // kept.
        assertEquals(ids.toString(), 34, new HashSet<>(ids).size());
        assertEquals(ids.toString(), 34, ids.size());
    }

    @Test
    public void preCheckNotNormalProbesNoOtherSite() throws Exception {
        HttpServer web = http(200);
        peers.add(() -> web.stop(0));
        // Site 2 points at a working server, while the pre-check site 5 points at a closed port.
        pointSite(2, url(web), 1, "HTTP");
        pointSite(5, "127.0.0.1", closedPort(), "SOCKET");
        start();
        long t0 = System.currentTimeMillis();

        click(R.id.menu_monitoring_request_all);
        // Only the end of the run is awaited.
        LocalPeers.await(() -> progress().getVisibility() != View.VISIBLE);

        for (int id = 1; id <= 4; id++) {
            // Sites 1 to 4 each get a single row with request time 0, and site 2's code becomes 0
            // though its server answers.
            assertEquals("site " + id, asList(0), logsSince(id, t0));
        }
        assertEquals("0", column(2, "status_code"));
        // The banner shows the closed-port result in the down color.
        assertTrue(bannerStatus(), bannerStatus().matches("Port \\d+ closed in \\d+ ms"));
        assertEquals(color(R.color.siteDownStatusTextColor),
                ((TextView) activity.findViewById(R.id.precheck_status)).getCurrentTextColor());
    }

    @Test
    public void offlineWritesOneUnknownRowPerSite() throws Exception {
        start();
        // With no active network, the app finds itself offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long t0 = System.currentTimeMillis();

        click(R.id.menu_monitoring_request_all);
        LocalPeers.await(() -> progress().getVisibility() != View.VISIBLE);

        // All five sites, the pre-check one included, get one row with request time 0.
        for (int id = 1; id <= 5; id++) {
            assertEquals("site " + id, asList(0), logsSince(id, t0));
        }
        // The no-network toast shows and the banner reads Unknown.
        assertEquals(app().getString(R.string.no_network_reminder), ShadowToast.getTextOfLatestToast());
        assertEquals("Unknown", bannerStatus());
    }

    @Test
    public void refreshRereadsTheSitesAndRestartsTheMainScreen() throws Exception {
        start();
        // Site 3 is changed after the grid loaded; only a reread shows it.
        db().updateSite(3, new String[]{"status_code", "request_time"}, new String[]{"500", "40"});
        // Drops launches made so far, so the next read is the one the refresh starts.
        shadowOf(app()).clearNextStartedActivities();

        click(R.id.menu_monitoring_site_refresh);
        // Code 500 with request time 40 reads Error 500 in 40 ms.
        LocalPeers.await(() -> tiles(R.id.gridview_status).contains("Error 500 in 40 ms"));

        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(ServerMonitorPlusActivity.class.getName(), restart.getComponent().getClassName());
        // After the refresh, the fragment's static countDownTimer is null.
        assertEquals(null, MonitoringFragment.countDownTimer);
    }

    @Test
    public void filtersShowErrorsNormalAndAll() throws Exception {
        // Site 1 gets a normal 200 and site 2 an error 500; sites 3 and 4 keep their values.
        db().updateSite(1, new String[]{"status_code", "request_time"}, new String[]{"200", "12"});
        db().updateSite(2, new String[]{"status_code", "request_time"}, new String[]{"500", "12"});
        start();

        click(R.id.menu_monitoring_error);
        // Errors shows only site 2, Normal only site 1, and All the four tiles of sites 1 to 4.
        LocalPeers.await(() -> tiles(R.id.gridview_site_id).equals(asList("#2")));
        click(R.id.menu_monitoring_normal);
        LocalPeers.await(() -> tiles(R.id.gridview_site_id).equals(asList("#1")));
        click(R.id.menu_monitoring_all);
        LocalPeers.await(() -> tiles(R.id.gridview_site_id).size() == 4);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void tileTextsKeepTheirSizeOnADenseScreen() throws Exception {
        start();
        float size = app().getResources().getDimension(R.dimen.status_text_small);
        assertEquals(size, ((TextView) tile(0).findViewById(R.id.gridview_status)).getTextSize(), 0.01f);
        assertEquals(size, ((TextView) tile(0).findViewById(R.id.gridview_site_id)).getTextSize(), 0.01f);
    }

    @Test
    public void sortsByIdAndByName() throws Exception {
        start();

        // Descending id gives #4 down to #1; alphabetical order sorts the names and stores 2 under
        // SORT_BY.
        click(R.id.menu_sort_by_id_descend);
        LocalPeers.await(() -> tiles(R.id.gridview_site_id).equals(asList("#4", "#3", "#2", "#1")));
        click(R.id.menu_sort_alphabetical_ascend);
        LocalPeers.await(() -> tiles(R.id.gridview_site_name).equals(asList("Bing", "Google", "Google DNS", "Yahoo")));
        assertEquals(2, app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0)
                .getInt(MonitoringFragment.SORT_BY, -1));
    }

    @Test
    public void menuTilesAndBannerOpenTheirScreens() throws Exception {
        start();
        shadowOf(app()).clearNextStartedActivities();

        click(R.id.menu_monitoring_site_add);
        // Add and manual sort each start their own activity.
        assertEquals(AddMonitorActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        click(R.id.menu_sort_by_manual);
        assertEquals(ServerSortByManualActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Tile 1 is site 2; the grid is clicked with position and id 1.
        grid().performItemClick(tile(1), 1, 1);
        Intent status = shadowOf(app()).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(2, status.getIntExtra("intent_site_id", -1));
        // The banner opens site 5 with PrecheckMark set.
        activity.findViewById(R.id.precheckview).performClick();
        Intent precheck = shadowOf(app()).getNextStartedActivity();
        assertEquals(5, precheck.getIntExtra("intent_site_id", -1));
        assertTrue(precheck.getBooleanExtra("PrecheckMark", false));
    }

    /** Long-presses a tile and picks an item of the action mode's menu. */
    private void longPressAndPick(int position, int itemId) {
        // Calls the long-click listener directly with the tile the adapter draws; the action mode
        // it starts is then found among the window's views.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), tile(position), position, position);
        // The mode's menu sits in an ActionMenuView below the ActionBarContextView.
        Menu menu = actionModeMenu(activity.getWindow().getDecorView(), false);
        assertNotNull(menu);
        menu.performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu actionModeMenu(View view, boolean inMode) {
        // Once inside an ActionBarContextView the flag stays true for every descendant, so only an
        // ActionMenuView under it matches, not one elsewhere in the window.
        inMode |= view instanceof ActionBarContextView;
        if (inMode && view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        // Depth-first, returning the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionModeMenu(((ViewGroup) view).getChildAt(i), inMode);
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    @Test
    public void longPressCopiesStopsAndDeletesSites() throws Exception {
        start();

        longPressAndPick(0, R.id.menu_copy);
        // Copy on tile 0 adds one row named after the source with Copy appended.
        Cursor copy = db().getSQLiteDatabase().rawQuery("SELECT _id FROM site WHERE site_name=?", new String[]{"Google Copy"});
        assertEquals(1, copy.getCount());
        copy.close();
        // Close on tile 1 stops monitoring site 2.
        longPressAndPick(1, R.id.menu_close);
        assertEquals("0", column(2, "is_monitoring"));
        // Delete on tile 2 asks first; confirming removes site 3.
        longPressAndPick(2, R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, column(3, "site_name"));
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        // The delete tells the count widget to refresh, and the main screen is started again.
        assertTrue(actions.toString(), actions.contains(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET));
        assertEquals(ServerMonitorPlusActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** How many receivers of the local "refresh" broadcast are registered (the manager is one per process). */
    @SuppressWarnings("unchecked")
    private static int refreshReceivers() throws Exception {
        // Reads LocalBroadcastManager's private map from action to receiver records by reflection,
        // so it depends on that field's name in the support library.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        // getInstance returns the one manager of the process, so receivers other screens
        // registered count as well.
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app()))).get("refresh");
        return records == null ? 0 : records.size();
    }

    @Test
    public void localRefreshBroadcastReloadsTheGridUntilTheScreenIsDestroyed() throws Exception {
        // The count is taken before start, so the screen's own registration shows as one more.
        int before = refreshReceivers();
        start();
        // Site 4's change shows only when the refresh broadcast reloads the grid; code 0 with 21
        // reads Ping OK in 21 ms.
        db().updateSite(4, new String[]{"status_code", "request_time"}, new String[]{"0", "21"});

        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("refresh"));
        LocalPeers.await(() -> tiles(R.id.gridview_status).contains("Ping OK in 21 ms"));
        assertEquals(before + 1, refreshReceivers());
        // Destroying the screen must unregister its receiver, bringing the count back.
        controller.pause().stop().destroy();
        assertEquals(before, refreshReceivers());
    }
}
