/*
 * Tests of leaving the main screen with the back key. leaveHome builds ServerMonitorPlusActivity
 * from a launcher intent and closes the drawer if it is open. It then drains earlier service stops
 * and presses back twice: the first press only shows a toast, and the second starts the exit. Each
 * test then checks the exit dialog or its absence, the stored exit preferences and which services
 * the exit stopped.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.telmelio.servermonitorplus.LocalPeers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;

import static com.telmelio.servermonitorplus.activity.SettingsActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaving the main screen from Home (back twice): the exit dialog and its "don't ask again" choice. */
@RunWith(RobolectricTestRunner.class)
public class ExitFlowTest {

    /**
     * Builds the main screen from an ACTION_MAIN launcher intent, so the back handling runs as for
     * a start from Home.
     */
    private static ServerMonitorPlusActivity leaveHome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(LocalPeers.app(), ServerMonitorPlusActivity.class);
        ServerMonitorPlusActivity home = Robolectric.buildActivity(ServerMonitorPlusActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An open drawer takes the first back press, and closing it keeps the two presses below
        // counted as exit presses.
        if (home.isDrawerOpen()) {
            home.onBackPressed();
        }
        assertFalse(prefs().getBoolean("exit_status", true));
        // Empties the stopped-service queue so that a later stopped() call reports only stops
        // caused by the exit.
        stopped();
        home.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The second press, with no dialog yet, is the one that exits or opens the exit dialog.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Drains Robolectric's queue of stopped services and returns their short class names sorted in
     * a TreeSet. The result has a fixed order, and each call sees only stops made since the last
     * call.
     */
    private static String stopped() {
        TreeSet<String> names = new TreeSet<>();
        for (Intent i; (i = shadowOf(LocalPeers.app()).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getShortClassName());
        }
        return names.toString();
    }

    @Test
    public void exitDialogStoresChoicesAndStopsMonitoringWhenNotKept() {
        ServerMonitorPlusActivity home = leaveHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Item 0 starts checked. Tapping it unchecks it and tapping item 1 checks that one, which
        // the prefs below show as exit_reminder_data false and do_not_remind_data true.
        assertTrue(dialog.getListView().isItemChecked(0));
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("exit_reminder_data", true));
        assertTrue(prefs().getBoolean("do_not_remind_data", false));
        assertTrue(prefs().getBoolean("exit_status", false));
        // With item 0 cleared, monitoring is not kept, so both background services are stopped.
        assertEquals("[.service.MonitorService, .service.WidgetBackgroundService]", stopped());
        assertTrue(home.isFinishing());
    }

    @Test
    public void dontAskAgainExitsWithoutDialogAndKeepsMonitoring() {
        // With both flags stored, the second back press exits at once: no dialog, and no service
        // stopped.
        prefs().edit().putBoolean("do_not_remind_data", true).putBoolean("exit_reminder_data", true).commit();
        ServerMonitorPlusActivity home = leaveHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs().getBoolean("exit_status", false));
        assertEquals("[]", stopped());
        assertTrue(home.isFinishing());
    }
}
