/*
 * Tests of RemoteAddActivity and the web server it runs on port 6678. Each test builds the
 * activity in openScreen and waits until the server answers. It then sends real HTTP GETs: plain
 * paths for the page, and /data?type=... queries that return the site list as JSON, parsed with
 * Gson into RemoteSiteInfo. Results are checked against rows read straight from the database.
 * leave() pauses and stops the activity unless the test already did so.
 */
package com.telmelio.servermonitorplus.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.ProtocolFactory;
import com.telmelio.servermonitorplus.provider.RemoteSiteInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.UpdateStatusAbstractProtocol;
import com.telmelio.servermonitorplus.util.PhoneInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote-add screen and its web server, driven with real HTTP requests on 127.0.0.1:6678. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAddActivityTest {

    /**
     * The controller is shared by the setup, the teardown and leaveAndExpectNoServer. The stopped
     * flag tells leave() that the activity has already been paused and stopped.
     */
    private ActivityController<RemoteAddActivity> controller;
    private boolean stopped;

    @Before
    public void openScreen() throws Exception {
        controller = Robolectric.buildActivity(RemoteAddActivity.class,
                new Intent(LocalPeers.app(), RemoteAddActivity.class)).setup();
        // The server starts in the background, so the root page is polled for up to 20 s, idling
        // the main looper between tries. A refused connection (IOException) or a non-200 reply
        // (AssertionError) is retried, and after the deadline the last failure is rethrown.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                get("/");
                return;
            } catch (IOException | AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        }
    }

    @After
    public void leave() {
        // Skips pause and stop when leaveAndExpectNoServer has already run them.
        if (!stopped) {
            controller.pause().stop();
        }
    }

    /**
     * Requires a 200 reply before reading the body. The 2 s connect timeout keeps refused or
     * hanging connects short during polling.
     */
    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:6678" + path).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(10000);
        assertEquals(200, connection.getResponseCode());
        return read(connection.getInputStream());
    }

    /**
     * Reads the whole stream in 4 KB chunks, closes it, and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** Sends sites as the page does: the JSON array as a bare parameter after the type. */
    private static List<RemoteSiteInfo> send(String type, RemoteSiteInfo... sites) throws IOException {
        // URLEncoder turns spaces into '+'. Replacing them with %20 makes names such as "Local
        // port" arrive with their spaces.
        String json = URLEncoder.encode(new Gson().toJson(sites), "UTF-8").replace("+", "%20");
        return list(get("/data?type=" + type + "&" + json));
    }

    private static List<RemoteSiteInfo> list(String json) {
        return new Gson().fromJson(json, new TypeToken<List<RemoteSiteInfo>>() {
        }.getType());
    }

    private static List<Integer> ids(List<RemoteSiteInfo> sites) {
        List<Integer> ids = new ArrayList<>();
        for (RemoteSiteInfo site : sites) {
            ids.add(site.getSiteId());
        }
        return ids;
    }

    /**
     * Returns the first column of every result row as a string, in query order.
     */
    private static List<String> column(String sql, String... args) {
        Cursor cursor = LocalPeers.db().getSQLiteDatabase().rawQuery(sql, args);
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /**
     * Loads one site row. The id must exist, because the cursor is read after moveToFirst without
     * checking its result.
     */
    private static SiteInfo site(int id) {
        Cursor cursor = LocalPeers.db().getSiteById(id);
        cursor.moveToFirst();
        SiteInfo site = new SiteInfo(cursor);
        cursor.close();
        return site;
    }

    @Test
    public void showsTheAddressServesThePageWhileVisibleAndStopsOnLeaving() throws Exception {
        RemoteAddActivity activity = controller.get();
        TextView link = (TextView) activity.findViewById(R.id.textview);
        // The link text starts with a space and shows the device IPv4 address with the server
        // port.
        String expected = " " + activity.getString(R.string.open_link, PhoneInfo.getIPAddress(true) + ":6678");
        assertEquals(expected, link.getText().toString());
        // Clearing the text and then choosing refresh must render the same link again.
        link.setText("");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.remote_refersh));
        assertEquals(expected, link.getText().toString());

        // The page served at "/" must equal the bundled asset, which was also copied under
        // WWWROOT.
        String page = read(activity.getAssets().open("www/index.html"));
        assertTrue(new File(SettingsActivity.WWWROOT, "index.html").isFile());
        assertEquals(page, get("/"));
        // The screen is kept on while the server page is visible. The flag is cleared again once
        // the activity stops.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Up goes to the main screen and finishes this one.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(ServerMonitorPlusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        leaveAndExpectNoServer();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void leaveAndExpectNoServer() throws Exception {
        // After pause and stop, a refused connection proves that the server is gone. A 200 reply
        // would throw "still serving", and any other IOException fails the test.
        controller.pause().stop();
        stopped = true;
        try {
            get("/");
            throw new AssertionError("still serving");
        } catch (ConnectException e) {
            // stopped
        }
    }

    @Test
    public void afterPauseAndResumeOneServerAnswersAndStopsOnLeaving() throws Exception {
        controller.pause().resume();
        // After resume exactly one server should hold the port. The pause gives any second server
        // time to try binding before the check.
        Thread.sleep(300); // a second server, if one is built, tries the port meanwhile
        get("/");
        leaveAndExpectNoServer();
    }

    @Test
    public void listsTheServersAndWebsitesOfTheDatabase() throws Exception {
        // display_origin_data returns the full list of one type. Its ids must match the table
        // order of servers or websites.
        List<RemoteSiteInfo> servers = list(get("/data?type=server&display_origin_data"));
        assertEquals(column("SELECT _id FROM site WHERE is_server=1 ORDER BY _id").toString(), ids(servers).toString());
        assertEquals(site(servers.get(0).getSiteId()).getSite_address(), servers.get(0).getSiteAddress());

        List<RemoteSiteInfo> websites = list(get("/data?type=website&display_origin_data"));
        assertEquals(column("SELECT _id FROM site WHERE is_server=0 ORDER BY _id").toString(), ids(websites).toString());
        for (RemoteSiteInfo website : websites) {
            assertEquals(site(website.getSiteId()).getSite_name(), website.getSiteName());
            assertEquals(site(website.getSiteId()).getStatus_codes(), website.getStatusCodes());
            // Websites are reported with port 80.
            assertEquals(80, website.getPort());
        }
    }

    @Test
    public void addedSitesAreMonitoredAndCheckable() throws Exception {
        HttpServer web = LocalPeers.http(200);
        // A listening loopback socket gives the server check a port that accepts connections, and
        // it is closed in the finally block.
        ServerSocket port = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        try {
            List<RemoteSiteInfo> websites = send("website",
                    new RemoteSiteInfo(-1, "Build server status", LocalPeers.url(web), 80, "200"));
            List<RemoteSiteInfo> servers = send("server",
                    new RemoteSiteInfo(-1, "Local port", "127.0.0.1", port.getLocalPort(), "1000/0"));

            // A newly added site is the last entry of the returned list.
            RemoteSiteInfo addedWebsite = websites.get(websites.size() - 1);
            RemoteSiteInfo addedServer = servers.get(servers.size() - 1);
            assertEquals("Build server status", addedWebsite.getSiteName());
            assertEquals("Local port", addedServer.getSiteName());
            for (int id : new int[]{addedWebsite.getSiteId(), addedServer.getSiteId()}) {
                SiteInfo site = site(id);
                assertTrue(site.isIs_monitoring());
                // Sites added remotely are monitored with an interval of 5.
                assertEquals(5, site.getMonitor_interval());
                UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(site.getPort_type());
                // Runs a real check with the site's protocol, then asks for the status of a
                // freshly read copy of the row, which must be normal for both the website and the
                // server.
                protocol.accessServer(site, LocalPeers.app(), true, null);
                assertEquals(site.getSite_name(), "normal", protocol.getStatus(site(id), null, LocalPeers.app()).isNormal());
            }
            assertFalse(site(addedWebsite.getSiteId()).isIs_server());
            assertTrue(site(addedServer.getSiteId()).isIs_server());
        } finally {
            web.stop(0);
            port.close();
        }
    }

    @Test
    public void addedSitesAreCheckedWithTheNormalPriority() throws Exception {
        List<RemoteSiteInfo> servers = send("server", new RemoteSiteInfo(-1, "Local port", "127.0.0.1", 1, "1000/0"));
        // Priority 2 is the normal priority, and the newly added server must be the last site it
        // returns.
        Cursor normal = LocalPeers.db().getSitesByPriority(2);
        assertTrue(normal.moveToLast());
        assertEquals(servers.get(servers.size() - 1).getSiteId(), new SiteInfo(normal).getId());
        normal.close();
    }

    @Test
    public void editChangesTheExistingSite() throws Exception {
        // Sending an existing id (2) updates that row, so the site count stays the same.
        int sites = column("SELECT _id FROM site").size();
        List<RemoteSiteInfo> websites = send("website",
                new RemoteSiteInfo(2, "Yahoo Mail", "http://127.0.0.1:1/mail", 80, "200/301"));

        assertEquals(sites, column("SELECT _id FROM site").size());
        SiteInfo site = site(2);
        assertEquals("Yahoo Mail", site.getSite_name());
        assertEquals("http://127.0.0.1:1/mail", site.getSite_address());
        assertEquals("200/301", site.getStatus_codes());
        assertEquals("Yahoo Mail", websites.get(ids(websites).indexOf(2)).getSiteName());
    }

    @Test
    public void deleteRemovesTheSiteWithItsLogsAndLinks() throws Exception {
        // Site 1 starts with log rows and contact links, so that the delete below has something to
        // remove.
        assertFalse(column("SELECT _id FROM log WHERE site_id=1").isEmpty());
        assertFalse(column("SELECT _id FROM site_contact WHERE site_id=1").isEmpty());

        // A site id followed by the bare delete parameter removes that site. The reply lists the
        // websites that remain.
        List<RemoteSiteInfo> websites = list(get("/data?type=website&1&delete"));

        assertFalse(ids(websites).contains(1));
        assertEquals(column("SELECT _id FROM site WHERE is_server=0 ORDER BY _id").toString(), ids(websites).toString());
        assertTrue(column("SELECT _id FROM site WHERE _id=1").isEmpty());
        assertTrue(column("SELECT _id FROM log WHERE site_id=1").isEmpty());
        assertTrue(column("SELECT _id FROM site_contact WHERE site_id=1").isEmpty());
    }
}
