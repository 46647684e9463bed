/*
 * Robolectric tests that drive EditWebsiteActivity through the Steps helpers and then check what
 * reached the site table or which screen the activity opened next. Each test opens the editor with
 * a site id, using -1 for a new site, and a precheck flag. It then fills fields, taps buttons and
 * reads back the stored SiteInfo rows. The Test button makes a real network request, so its dialog
 * appears only after the main looper has been idled, and the test helper polls for it.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.Spinner;
import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.SiteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static com.telmelio.servermonitorplus.activity.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The website editor: new, edit and pre-check forms, status codes, Test, Save, Delete, switch. */
@RunWith(RobolectricTestRunner.class)
public class EditWebsiteActivityTest {

    /**
     * Finds a view inside one row of the status code list. The row index is a child position of
     * the ListView, so it only reaches rows that have been laid out.
     */
    private static View code(EditWebsiteActivity activity, int row, int id) {
        return ((ListView) activity.findViewById(R.id.status_listview)).getChildAt(row).findViewById(id);
    }

    /**
     * Resets the shadow dialog record so that dialog() can only return the dialog produced by this
     * request, then types the address and taps Test. The message of that dialog, such as the
     * status code or the stored error, is returned.
     */
    private static String test(EditWebsiteActivity activity, String address) throws InterruptedException {
        ShadowAlertDialog.reset();
        set(activity, R.id.edit_website, address, R.id.btn_website_test, null);
        // Polls up to 200 times at 100 ms, about 20 seconds, and idles the main looper on each
        // pass so that a result posted from the request thread can show its dialog. If nothing
        // appears, shadowOf(null) fails the test.
        for (int i = 0; i < 200 && dialog() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void newHttpsWebsiteWithCodesIsSaved() {
        EditWebsiteActivity activity = website(-1, false);
        // A positive width shows that layout has run, which the code() lookups into the status
        // list need.
        assertTrue(activity.findViewById(R.id.edit_website).getWidth() > 0);
        ((Spinner) activity.findViewById(R.id.spinner_editwebsite)).performItemClick(null, 1, 1);
        set(activity, R.id.edit_website, "127.0.0.1:8443/x", R.id.edit_website_name, "Local",
                R.id.btn_status_add, null);
        ((TextView) code(activity, 1, R.id.statuscodes_edit)).setText("301");
        // Row 0 holds 200 here, as the saved value shows. Row 1 was set to 301 and a new row 2
        // gets 404. Deleting row 1 then leaves "200/404", the value stored below.
        click(activity, R.id.btn_status_add);
        ((TextView) code(activity, 2, R.id.statuscodes_edit)).setText("404");
        code(activity, 1, R.id.statuscodes_delete).performClick();
        idle();
        click(activity, R.id.edit_ok);

        SiteInfo saved = site("site_name='Local'");
        assertEquals("https://127.0.0.1:8443/x HTTPS 200/404", saved.getSite_address() + " "
                + saved.getPort_type() + " " + saved.getStatus_codes());
        assertTrue(!saved.isIs_server() && !saved.isPrecheck() && saved.isIs_monitoring());
        // Saving a new website leads on to the main screen with no extras.
        assertEquals("ServerMonitorPlusActivity{}", opened(activity));
    }

    @Test
    public void editUpdatesTheRowAndDeleteRemovesIt() {
        EditWebsiteActivity activity = website(2, false);
        assertEquals("www.yahoo.com Yahoo", get(activity, R.id.edit_website) + " "
                + get(activity, R.id.edit_website_name));
        set(activity, R.id.edit_website_name, "Yahoo Two", R.id.edit_ok, null);
        SiteInfo saved = site("_id=2");
        assertEquals("Yahoo Two http://www.yahoo.com HTTP", saved.getSite_name() + " "
                + saved.getSite_address() + " " + saved.getPort_type());
        // Editing an existing site only finishes the editor, where a new site opens the main
        // screen.
        assertTrue(activity.isFinishing());

        StatusActivity.sStatusActivity = null; // as in a process where no status screen opened
        activity = website(3, false);
        click(activity, R.id.edit_delete);
        // Delete asks for confirmation, and only the positive button removes the row.
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(site("_id=3"));
        assertEquals("ServerMonitorPlusActivity{}", opened(activity));
    }

    @Test
    public void precheckSaveReplacesTheOldPrecheckAndTheSwitchOpensTheServerEditor() {
        // Collects the site_name extra of every precheck refresh broadcast, so the assertion can
        // show that saving a precheck announces its name exactly once.
        final StringBuilder banner = new StringBuilder();
        LocalBroadcastManager.getInstance(LocalPeers.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                banner.append(intent.getStringExtra("site_name"));
            }
        }, new IntentFilter("change_precheck_type_refresh_precheck_text"));
        EditWebsiteActivity activity = website(-1, true);
        set(activity, R.id.edit_website, "127.0.0.1/", R.id.edit_website_name, "Local check", R.id.edit_ok, null);
        // Saving reuses the existing precheck row instead of adding one. If two precheck rows
        // existed, group_concat would join them with a comma and the equality would fail.
        assertNull(site("_id=5"));
        assertEquals("http://127.0.0.1/ 0",
                query("SELECT group_concat(site_address||' '||is_server) FROM site WHERE is_precheck=1"));
        assertEquals("Local check", banner.toString());

        activity = website(-1, true);
        // The switch item hands the precheck mark and the unsaved id -1 to the server editor and
        // closes this one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.switch_edit_mode));
        assertEquals("EditServerActivity{PrecheckMark=true, intent_site_id=-1L}", opened(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testShowsTheStatusCodeOrTheStoredError() throws Exception {
        // Port 0 binds a free port. The 300 ms delay makes the reply arrive after the click
        // returns, so test() must really wait for the dialog.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        int closed;
        // Binding and then closing a socket yields a port with no listener, so the request there
        // is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            EditWebsiteActivity activity = website(-1, false);
            assertTrue(test(activity, "127.0.0.1:" + slow.getAddress().getPort() + "/").startsWith("Status code: 200"));
            assertTrue(test(activity, "127.0.0.1:" + closed + "/").contains("refused"));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void requiredFieldsAreEnforced() {
        long before = count("site", null);
        EditWebsiteActivity activity = website(-1, false);
        // Test with an empty address is refused with a warning toast.
        click(activity, R.id.btn_website_test);
        toast(R.string.edit_warn);
        set(activity, R.id.btn_status_add, null, R.id.btn_status_add, null);
        // Two taps on add: the reminder shows because the row added by the first tap is still
        // empty.
        toast(R.string.input_reminder);
        click(activity, R.id.edit_ok);
        toast(R.string.edit_remind);
        // None of the three refused actions inserted a row.
        assertEquals(before, count("site", null));

        activity = website(2, false);
        set(activity, R.id.edit_website, " ", R.id.edit_ok, null);
        toast(R.string.edit_remind);
        assertEquals("http://www.yahoo.com", site("_id=2").getSite_address());
        assertFalse(activity.isFinishing());
        // Every status code row cleared: a reminder, nothing saved.
        ((TextView) code(activity, 0, R.id.statuscodes_edit)).setText(" ");
        set(activity, R.id.edit_website, "www.yahoo.com", R.id.edit_ok, null);
        toast(R.string.input_reminder);
        assertFalse(activity.isFinishing());

        // With no site stored at all, an empty new website closes with the reminder.
        LocalPeers.db().getSQLiteDatabase().execSQL("DELETE FROM site");
        activity = website(-1, false);
        click(activity, R.id.edit_ok);
        toast(R.string.edit_remind);
        // Unlike the refused edits above, an empty new website with no stored sites closes the
        // editor after the reminder.
        assertTrue(activity.isFinishing());
    }
}
