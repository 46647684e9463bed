package com.telmelio.servermonitorplus.activity;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.telmelio.servermonitorplus.activity.EditWebsiteActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add list: non-pre-check sites with monitoring boxes, the two add buttons, Save and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class AddMonitorActivityTest {

    private static AddMonitorActivity open() {
        AddMonitorActivity activity = Robolectric.buildActivity(AddMonitorActivity.class,
                new Intent(LocalPeers.app(), AddMonitorActivity.class)).setup().get();
        idle();
        return activity;
    }

    private static long monitoring(int siteId) {
        return DatabaseUtils.longForQuery(LocalPeers.db().getSQLiteDatabase(),
                "SELECT is_monitoring FROM site WHERE _id=?", new String[]{String.valueOf(siteId)});
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void rowTapsWriteMonitoringAndTheButtonsLeadOn() {
        LocalPeers.db().updateSite(3, new String[]{"is_monitoring"}, new int[]{0});
        AddMonitorActivity activity = open();
        ListView list = activity.getListView();
        assertEquals(4, list.getCount());
        View yahoo = list.getChildAt(1);
        assertEquals("Yahoo", ((TextView) yahoo.findViewById(R.id.add_site_name)).getText().toString());
        assertTrue(((CheckBox) yahoo.findViewById(R.id.add_site_checkbox)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(2).findViewById(R.id.add_site_checkbox)).isChecked());

        tap(list, 1);
        assertEquals(0, monitoring(2));
        tap(list, 2);
        assertEquals(1, monitoring(3));

        activity.findViewById(R.id.add_new_server).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditServerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, next.getLongExtra("intent_site_id", 0));
        activity.findViewById(R.id.add_new_website).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditWebsiteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, next.getLongExtra("intent_site_id", 0));

        for (int button : new int[]{R.id.add_save, R.id.add_cancel}) {
            shadowOf(LocalPeers.app()).clearBroadcastIntents();
            activity = open();
            activity.findViewById(button).performClick();
            assertEquals(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET,
                    shadowOf(LocalPeers.app()).getBroadcastIntents().get(0).getAction());
            assertEquals(ServerMonitorPlusActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
