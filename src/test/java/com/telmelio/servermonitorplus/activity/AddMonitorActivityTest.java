/*
 * Drives the add list in one test. Site 3's monitoring is first turned off in the database, and
 * the test then checks three things: row taps change both the boxes and the site table, each add
 * button opens its editor with site id -1, and Save and Cancel both send the site-count widget
 * refresh and go back to the main screen.
 */
package com.telmelio.servermonitorplus.activity;

import android.content.Intent;
import android.widget.ListView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.telmelio.servermonitorplus.activity.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The add list: non-pre-check sites with monitoring boxes, the two add buttons, Save and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class AddMonitorActivityTest {

    @Test
    public void rowTapsWriteMonitoringAndTheButtonsLeadOn() {
        LocalPeers.db().updateSite(3, new String[]{"is_monitoring"}, new int[]{0});
        AddMonitorActivity activity = build(AddMonitorActivity.class, new Intent()).get();
        ListView list = activity.getListView();
        assertEquals("Google;Yahoo;Bing;Google DNS;", rows(list, 1));
        assertEquals("110", checks(list, R.id.add_site_checkbox));
        tap(list, 1);
        tap(list, 2);
        // The taps flip the second and third boxes, and the table follows: site 2 is now off, and
        // site 3, turned off above, is on again.
        assertEquals("101", checks(list, R.id.add_site_checkbox));
        assertEquals("1,0,1,1", query("SELECT group_concat(is_monitoring) FROM site WHERE _id<5"));

        click(activity, R.id.add_new_server);
        assertEquals("EditServerActivity{intent_site_id=-1L}", opened(activity));
        click(activity, R.id.add_new_website);
        assertEquals("EditWebsiteActivity{intent_site_id=-1L}", opened(activity));
        for (int button : new int[]{R.id.add_save, R.id.add_cancel}) {
            // Broadcasts are cleared and a fresh screen is built for each button, so sent() can
            // only see that button's refresh.
            shadowOf(LocalPeers.app()).clearBroadcastIntents();
            activity = build(AddMonitorActivity.class, new Intent()).get();
            click(activity, button);
            assertTrue(sent(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET));
            assertEquals("ServerMonitorPlusActivity{}", opened(activity));
        }
    }
}
