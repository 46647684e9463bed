package com.telmelio.servermonitorplus.activity;

import android.content.Intent;
import android.widget.ListView;

import com.rey.material.widget.CheckBox;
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

    private static String boxes(ListView list) {
        StringBuilder boxes = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            boxes.append(((CheckBox) list.getChildAt(i).findViewById(R.id.add_site_checkbox)).isChecked() ? 1 : 0);
        }
        return boxes.toString();
    }

    @Test
    public void rowTapsWriteMonitoringAndTheButtonsLeadOn() {
        LocalPeers.db().updateSite(3, new String[]{"is_monitoring"}, new int[]{0});
        AddMonitorActivity activity = build(AddMonitorActivity.class, new Intent()).get();
        ListView list = activity.getListView();
        assertEquals("Google;Yahoo;Bing;Google DNS;", rows(list, 1));
        assertTrue(boxes(list).startsWith("110"));
        tap(list, 1);
        tap(list, 2);
        assertTrue(boxes(list).startsWith("101"));
        assertEquals("1,0,1,1", query("SELECT group_concat(is_monitoring) FROM site WHERE _id<5"));

        click(activity, R.id.add_new_server);
        assertEquals("EditServerActivity{intent_site_id=-1L}", opened(activity));
        click(activity, R.id.add_new_website);
        assertEquals("EditWebsiteActivity{intent_site_id=-1L}", opened(activity));
        for (int button : new int[]{R.id.add_save, R.id.add_cancel}) {
            shadowOf(LocalPeers.app()).clearBroadcastIntents();
            activity = build(AddMonitorActivity.class, new Intent()).get();
            click(activity, button);
            assertTrue(sent(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET));
            assertEquals("ServerMonitorPlusActivity{}", opened(activity));
        }
    }
}
