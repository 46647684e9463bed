/*
 * Robolectric tests of the All sites page, reached from the main screen by clicking the view that
 * holds its title. They check the rows the list shows, the monitoring switch and the database
 * write it makes, taps that open the matching editor, the add menu, and the long-press menu's
 * Status, Edit and Delete actions with the broadcast the delete sends. The shared Steps helpers
 * drive the views and read results; openSection is reused by the contacts test.
 */
package com.telmelio.servermonitorplus.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import static com.telmelio.servermonitorplus.activity.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The All sites page; a screen 500dp wide shows every row and all three long-press actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w500dp-h900dp")
public class AllSitesFragmentTest {

    /**
     * Starts the main screen, clicks the parent of the view showing the title text, and returns
     * the first fragment in the support manager; the cast throws if that fragment is another type.
     */
    static <T extends Fragment> T openSection(Class<T> type, int title) {
        ServerMonitorPlusActivity activity = build(ServerMonitorPlusActivity.class, new Intent()).get();
        ((View) find(activity.getWindow().getDecorView(), activity.getString(title)).getParent()).performClick();
        idle();
        return type.cast(activity.getSupportFragmentManager().getFragments().get(0));
    }

    private static void longPress(AllSitesFragment fragment, String action) {
        ListView list = fragment.getListView();
        // Calls the long-click listener directly for row 1, which is site 2, then taps the view in
        // the window whose text is the action.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        find(fragment.getActivity().getWindow().getDecorView(), action).performClick();
        idle();
    }

    @Test
    public void listSwitchTapToEditAndAdd() {
        AllSitesFragment fragment = openSection(AllSitesFragment.class, R.string.all);
        ListView list = fragment.getListView();
        assertEquals("Google;Yahoo;Bing;Google DNS;", rows(list, 1));
        // All four listed sites start monitored.
        assertEquals("1111", checks(list, R.id.switch_start_monitoring));

        View toggle = list.getChildAt(1).findViewById(R.id.switch_start_monitoring);
        // A DOWN then an UP touch at 5,5 inside the switch toggles it as a finger tap would.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertEquals("1011", checks(list, R.id.switch_start_monitoring));
        // Turning it off writes is_monitoring 0 for site 2 and shows the monitoring-off toast.
        assertEquals(1, count("site", "_id=2 AND is_monitoring=0"));
        toast(R.string.Monitoring_off);

        // Row 3 is a server and opens the server editor, row 0 a website; the ids travel as long
        // extras, hence the L.
        tap(list, 3);
        assertEquals("EditServerActivity{intent_site_id=4L}", opened(fragment.getActivity()));
        tap(list, 0);
        assertEquals("EditWebsiteActivity{intent_site_id=1L}", opened(fragment.getActivity()));

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_all_site_add));
        // Item 1 of the add dialog opens the website editor with id -1.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("EditWebsiteActivity{intent_site_id=-1L}", opened(fragment.getActivity()));
    }

    @Test
    public void longPressStatusEditAndDelete() {
        // Site 3 is switched off before the page opens, so its switch starts unchecked.
        LocalPeers.db().updateSite(3, new String[]{"is_monitoring"}, new int[]{0});
        AllSitesFragment fragment = openSection(AllSitesFragment.class, R.string.all);
        longPress(fragment, "Status");
        // The status screen gets the id as an int, with no L, unlike the editors.
        assertEquals("StatusActivity{intent_site_id=2}", opened(fragment.getActivity()));
        longPress(fragment, "Edit");
        assertEquals("EditWebsiteActivity{intent_site_id=2L}", opened(fragment.getActivity()));
        longPress(fragment, "Delete");
        // Confirming the delete removes site 2 from the list and the table; the remaining switches
        // read 101 because site 3 is off.
        press(AlertDialog.BUTTON_POSITIVE);
        ListView list = fragment.getListView();
        assertEquals("Google;Bing;Google DNS;", rows(list, 1));
        assertEquals(0, count("site", "_id=2"));
        assertEquals("101", checks(list, R.id.switch_start_monitoring));
        assertTrue(sent(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET));
    }
}
