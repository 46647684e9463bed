package com.telmelio.servermonitorplus.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.Switch;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.activity.EditWebsiteActivity;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.activity.StatusActivity;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The All sites page: list, monitoring switch, tap to edit, Add dialog, long-press actions. A
 * screen 500dp wide shows every row and all three long-press actions without the overflow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w500dp-h900dp")
public class AllSitesFragmentTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen and taps the drawer row with that title; returns the page shown. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T openSection(Class<T> type, int title) {
        ServerMonitorPlusActivity activity = Robolectric.buildActivity(ServerMonitorPlusActivity.class).setup().get();
        idle();
        View row = find(activity.getWindow().getDecorView(), activity.getString(title));
        ((View) row.getParent()).performClick();
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first view showing exactly this text (a drawer row's title or an action item). */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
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

    private static Intent nextStarted(Fragment fragment) {
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    static long count(String where) {
        return DatabaseUtils.queryNumEntries(LocalPeers.db().getSQLiteDatabase(), "site", where);
    }

    private static boolean switchOn(ListView list, int row) {
        return ((Switch) list.getChildAt(row).findViewById(R.id.switch_start_monitoring)).isChecked();
    }

    @Test
    public void listSwitchAndTapToEdit() {
        AllSitesFragment fragment = openSection(AllSitesFragment.class, R.string.all);
        ListView list = fragment.getListView();
        assertEquals(4, list.getCount());
        assertEquals("Yahoo", ((TextView) list.getChildAt(1).findViewById(R.id.site_name)).getText().toString());
        assertTrue(switchOn(list, 1));

        View toggle = list.getChildAt(1).findViewById(R.id.switch_start_monitoring);
        long now = SystemClock.uptimeMillis();
        float x = toggle.getWidth() / 2f;
        float y = toggle.getHeight() / 2f;
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertFalse(switchOn(list, 1));
        assertEquals(0, count("_id=2 AND is_monitoring=1"));
        assertEquals(fragment.getString(R.string.Monitoring_off), ShadowToast.getTextOfLatestToast());

        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        Intent edit = nextStarted(fragment);
        assertEquals(EditServerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(4, edit.getLongExtra("intent_site_id", 0));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        edit = nextStarted(fragment);
        assertEquals(EditWebsiteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getLongExtra("intent_site_id", 0));
    }

    @Test
    public void addDialogOpensTheChosenEditor() {
        AllSitesFragment fragment = openSection(AllSitesFragment.class, R.string.all);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_all_site_add));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent add = nextStarted(fragment);
        assertEquals(EditWebsiteActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(-1, add.getLongExtra("intent_site_id", 0));
    }

    @Test
    public void longPressStatusEditAndDelete() {
        LocalPeers.db().updateSite(3, new String[]{"is_monitoring"}, new int[]{0});
        AllSitesFragment fragment = openSection(AllSitesFragment.class, R.string.all);
        ListView list = fragment.getListView();
        View decor = fragment.getActivity().getWindow().getDecorView();
        String[] actions = {"Status", "Edit"};
        for (String action : actions) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            idle();
            find(decor, action).performClick();
            idle();
            Intent next = nextStarted(fragment);
            if (action.equals("Status")) {
                assertEquals(StatusActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(2, next.getIntExtra("intent_site_id", 0));
            } else {
                assertEquals(EditWebsiteActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(2, next.getLongExtra("intent_site_id", 0));
            }
        }

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        find(decor, "Delete").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, list.getCount());
        assertEquals(0, count("_id=2"));
        assertEquals("Bing", ((TextView) list.getChildAt(1).findViewById(R.id.site_name)).getText().toString());
        assertFalse(switchOn(list, 1));
        assertTrue(switchOn(list, 2));
        boolean counted = false;
        for (Intent sent : shadowOf(LocalPeers.app()).getBroadcastIntents()) {
            counted |= WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET.equals(sent.getAction());
        }
        assertTrue(counted);
    }
}
