/*
 * Robolectric tests that launch the main activity and drive it the way a user would. start() opens
 * it from a launcher intent and lets posted work run. current() reads the newest fragment, and
 * clickRow() finds a row by its visible text and clicks the row's parent. Screens that open as
 * other activities are read back from the shadow's queue of started intents. The rating prompt is
 * steered by editing its SharedPreferences before each launch.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.fragment.AllSitesFragment;
import com.telmelio.servermonitorplus.fragment.ContactsFragment;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.fragment.MultiStatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The launcher intent makes this an ordinary app start. Running the main looper for one second
     * of clock time lets work posted with a delay of up to a second run before any assertion.
     */
    private ServerMonitorPlusActivity start() {
        ServerMonitorPlusActivity activity = Robolectric.buildActivity(ServerMonitorPlusActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void launcherShowsHomeWithTheSeededMonitoredSitesAsTiles() {
        ServerMonitorPlusActivity activity = start();
        assertTrue(current(activity) instanceof MonitoringFragment);
        // Each tile is built straight from the adapter with no view to recycle, so names are read
        // without relying on which grid children happen to exist.
        GridView grid = (GridView) activity.findViewById(R.id.monitoring_griview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) tile.findViewById(R.id.gridview_site_name)).getText().toString());
        }
        assertEquals("[Google, Yahoo, Bing, Google DNS]", names.toString());
        assertEquals("Pre-Check Google DNS Server",
                ((TextView) activity.findViewById(R.id.precheck_site_name)).getText().toString());
    }

    @Test
    public void closedScreensLeaveTheApplicationsActivityList() {
        ServerMonitorPlus app = (ServerMonitorPlus) RuntimeEnvironment.getApplication();
        // In each of three rounds, the created screen must join the application's list while it is
        // alive. Once every round is destroyed and the main activity has also been created and
        // destroyed, any leftover entry fails the size check.
        for (int i = 0; i < 3; i++) {
            ActivityController<AddMonitorActivity> add = Robolectric.buildActivity(AddMonitorActivity.class).setup();
            assertTrue(app.getAllActivity().contains(add.get()));
            add.pause().stop().destroy();
        }
        Robolectric.buildActivity(ServerMonitorPlusActivity.class).setup().pause().stop().destroy();
        assertEquals(0, app.getAllActivity().size());
    }

    @Test
    public void eachDrawerSectionOpensItsScreen() {
        ServerMonitorPlusActivity activity = start();
        // Fragment sections replace the content inside this same activity and are checked with
        // current(). The last three drawer rows start other activities instead.
        click(activity, R.string.all_chart);
        assertTrue(current(activity) instanceof MultiStatusFragment);
        click(activity, R.string.all);
        assertTrue(current(activity) instanceof AllSitesFragment);
        click(activity, R.string.contacts);
        assertTrue(current(activity) instanceof ContactsFragment);
        click(activity, R.string.home);
        assertTrue(current(activity) instanceof MonitoringFragment);

        // nextActivity() takes one intent off the queue per call, so each click must be checked
        // before the next one or the check would read an earlier intent.
        click(activity, R.string.remoting);
        assertEquals(RemoteAddActivity.class.getName(), nextActivity(activity));
        click(activity, R.string.backup_restore);
        assertEquals(BackUpAndRestoreSetting.class.getName(), nextActivity(activity));
        click(activity, R.string.settings);
        assertEquals(SettingsActivity.class.getName(), nextActivity(activity));

        // The about row is labeled with the activity's versionName field rather than a string
        // resource, so it is matched by that text.
        clickRow(activity, activity.versionName);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about != null && about.isShowing());
    }

    @Test
    public void rateDialogWaitsForTenLaunchesOverSevenDays() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", 0);
        // A day is 86400000 ms. The stored count and first-launch age are set before each start.
        // The assertions expect no prompt after the first and second starts, and a showing prompt
        // after the third. Only the age differs between the second start (six days) and the third
        // (eight days).
        rater.edit().putInt("launch_count", 8).putLong("first_launch_time", System.currentTimeMillis() - 8 * 86400000L).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rater.edit().putLong("first_launch_time", System.currentTimeMillis() - 6 * 86400000L).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rater.edit().putLong("first_launch_time", System.currentTimeMillis() - 8 * 86400000L).commit();
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Idling first commits pending fragment transactions. The last entry of the list is taken as
     * the one on screen, and an empty list would throw.
     */
    private static Fragment current(ServerMonitorPlusActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static String nextActivity(ServerMonitorPlusActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void click(ServerMonitorPlusActivity activity, int title) {
        clickRow(activity, activity.getString(title));
    }

    private static void clickRow(ServerMonitorPlusActivity activity, String title) {
        // The whole window is searched, so the drawer never has to be opened first. If no
        // clickable row carries the text, find() returns null and this line throws.
        View text = find(activity.getWindow().getDecorView(), title);
        ((View) text.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search is depth-first in child order and checks the root itself first. A TextView counts
     * only when its text matches exactly and its parent has a click listener, which skips
     * same-text labels inside non-clickable containers.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getParent() instanceof View && ((View) view.getParent()).hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
