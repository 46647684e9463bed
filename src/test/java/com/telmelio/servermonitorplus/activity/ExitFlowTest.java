package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.service.MonitorService;
import com.telmelio.servermonitorplus.service.WidgetBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaving the main screen from Home: the exit dialog and its "don't ask again" choice. */
@RunWith(RobolectricTestRunner.class)
public class ExitFlowTest {

    private static ServerMonitorPlusActivity openHome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(LocalPeers.app(), ServerMonitorPlusActivity.class);
        ServerMonitorPlusActivity home = Robolectric.buildActivity(ServerMonitorPlusActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (home.isDrawerOpen()) {
            home.onBackPressed();
        }
        stopped();
        return home;
    }

    /** Back twice on Home: the first press only warns. */
    private static void backTwice(ServerMonitorPlusActivity home) {
        home.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<String> stopped() {
        Set<String> names = new HashSet<>();
        ShadowApplication app = shadowOf(LocalPeers.app());
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static SharedPreferences prefs() {
        return LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0);
    }

    @Test
    public void exitDialogStoresChoicesAndStopsMonitoringWhenNotKept() {
        ServerMonitorPlusActivity home = openHome();
        backTwice(home);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getListView().isItemChecked(0));
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("exit_reminder_data", true));
        assertTrue(prefs().getBoolean("do_not_remind_data", false));
        assertTrue(prefs().getBoolean("exit_status", false));
        Set<String> stopped = stopped();
        assertTrue(stopped.contains(MonitorService.class.getName()));
        assertTrue(stopped.contains(WidgetBackgroundService.class.getName()));
        assertTrue(home.isFinishing());
    }

    @Test
    public void dontAskAgainExitsWithoutDialogAndKeepsMonitoring() {
        prefs().edit().putBoolean("do_not_remind_data", true).putBoolean("exit_reminder_data", true).commit();
        ServerMonitorPlusActivity home = openHome();
        assertFalse(prefs().getBoolean("exit_status", true));
        backTwice(home);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs().getBoolean("exit_status", false));
        assertTrue(stopped().isEmpty());
        assertTrue(home.isFinishing());
    }
}
