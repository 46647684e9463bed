package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.rey.material.widget.Spinner;
import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.provider.SiteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The website editor: new, edit and pre-check forms, status codes, Test, Save, Delete, switch. */
@RunWith(RobolectricTestRunner.class)
public class EditWebsiteActivityTest {

    static EditWebsiteActivity open(long id, boolean precheck) {
        Intent intent = new Intent(LocalPeers.app(), EditWebsiteActivity.class);
        intent.putExtra("intent_site_id", id);
        intent.putExtra("PrecheckMark", precheck);
        EditWebsiteActivity activity = Robolectric.buildActivity(EditWebsiteActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText codeRow(EditWebsiteActivity activity, int row) {
        ListView codes = activity.findViewById(R.id.status_listview);
        return codes.getChildAt(row).findViewById(R.id.statuscodes_edit);
    }

    private static void text(EditWebsiteActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void click(EditWebsiteActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static SiteInfo site(String where, String... args) {
        Cursor c = LocalPeers.db().getSQLiteDatabase().rawQuery("SELECT * FROM site WHERE " + where, args);
        try {
            return c.moveToFirst() ? new SiteInfo(c) : null;
        } finally {
            c.close();
        }
    }

    static long sites() {
        return DatabaseUtils.queryNumEntries(LocalPeers.db().getSQLiteDatabase(), "site");
    }

    private static String dialogAfterTest(EditWebsiteActivity activity) throws InterruptedException {
        click(activity, R.id.btn_website_test);
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void newHttpsWebsiteWithCodesIsSaved() {
        EditWebsiteActivity activity = open(-1, false);
        ((Spinner) activity.findViewById(R.id.spinner_editwebsite)).performItemClick(null, 1, 1);
        text(activity, R.id.edit_website, "127.0.0.1:8443/x");
        text(activity, R.id.edit_website_name, "Local");
        click(activity, R.id.btn_status_add);
        codeRow(activity, 1).setText("301");
        click(activity, R.id.btn_status_add);
        codeRow(activity, 2).setText("404");
        ((ListView) activity.findViewById(R.id.status_listview)).getChildAt(1)
                .findViewById(R.id.statuscodes_delete).performClick();
        idle();
        click(activity, R.id.edit_ok);

        SiteInfo saved = site("site_name=?", "Local");
        assertEquals("https://127.0.0.1:8443/x", saved.getSite_address());
        assertEquals("HTTPS", saved.getPort_type());
        assertEquals("200/404", saved.getStatus_codes());
        assertFalse(saved.isIs_server() || saved.isPrecheck());
        assertTrue(saved.isIs_monitoring());
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(LocalPeers.app()).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET));
        assertEquals(ServerMonitorPlusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editFillsTheFormAndUpdatesTheRow() {
        EditWebsiteActivity activity = open(2, false);
        assertEquals("www.yahoo.com", ((EditText) activity.findViewById(R.id.edit_website)).getText().toString());
        assertEquals("Yahoo", ((EditText) activity.findViewById(R.id.edit_website_name)).getText().toString());
        text(activity, R.id.edit_website_name, "Yahoo Two");
        click(activity, R.id.edit_ok);

        SiteInfo saved = site("_id=2");
        assertEquals("Yahoo Two", saved.getSite_name());
        assertEquals("http://www.yahoo.com", saved.getSite_address());
        assertEquals("HTTP", saved.getPort_type());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void precheckSaveReplacesTheOldPrecheckAndTheSwitchOpensTheServerEditor() {
        final List<String> banner = new ArrayList<>();
        LocalBroadcastManager.getInstance(LocalPeers.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                banner.add(intent.getStringExtra("site_name"));
            }
        }, new IntentFilter("change_precheck_type_refresh_precheck_text"));
        EditWebsiteActivity activity = open(-1, true);
        text(activity, R.id.edit_website, "127.0.0.1/");
        text(activity, R.id.edit_website_name, "Local check");
        click(activity, R.id.edit_ok);

        assertNull(site("_id=5"));
        SiteInfo precheck = site("is_precheck=1");
        assertEquals("http://127.0.0.1/", precheck.getSite_address());
        assertFalse(precheck.isIs_server());
        assertEquals(1, DatabaseUtils.queryNumEntries(LocalPeers.db().getSQLiteDatabase(), "site", "is_precheck=1"));
        assertEquals("[Local check]", banner.toString());

        activity = open(-1, true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.switch_edit_mode));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditServerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, next.getLongExtra("intent_site_id", 0));
        assertTrue(next.getBooleanExtra("PrecheckMark", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testShowsTheStatusCodeOrTheStoredError() throws Exception {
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
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            EditWebsiteActivity activity = open(-1, false);
            text(activity, R.id.edit_website, "127.0.0.1:" + slow.getAddress().getPort() + "/");
            assertTrue(dialogAfterTest(activity).startsWith("Status code: 200"));

            text(activity, R.id.edit_website, "127.0.0.1:" + closedPort + "/");
            assertTrue(dialogAfterTest(activity).contains("refused"));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void deleteFromAnEditorNotOpenedByTheStatusScreen() {
        StatusActivity.sStatusActivity = null; // as in a process where no status screen opened
        EditWebsiteActivity activity = open(3, false);
        click(activity, R.id.edit_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(site("_id=3"));
        assertEquals(ServerMonitorPlusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requiredFieldsAreEnforced() {
        long before = sites();
        EditWebsiteActivity activity = open(-1, false);
        click(activity, R.id.btn_website_test);
        assertEquals(activity.getString(R.string.edit_warn), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btn_status_add);
        click(activity, R.id.btn_status_add);
        assertEquals(activity.getString(R.string.input_reminder), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.edit_ok);
        assertEquals(activity.getString(R.string.edit_remind), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sites());
        assertTrue(activity.isFinishing());

        activity = open(2, false);
        text(activity, R.id.edit_website, " ");
        click(activity, R.id.edit_ok);
        assertEquals(activity.getString(R.string.edit_remind), ShadowToast.getTextOfLatestToast());
        assertEquals("http://www.yahoo.com", site("_id=2").getSite_address());
        assertFalse(activity.isFinishing());
    }
}
