/*
 * Drives the manual-sort screen with synthetic touches, then checks three results of pressing Up:
 * the positions stored in the site table, the sort preference, and the order of the tiles on the
 * main screen once it has loaded. ids flattens an adapter into a comparable string, and touch
 * sends one motion event to the grid at the centre of a cell. Building, idling, querying and
 * reading the started activity go through the Steps helpers of this package.
 */
package com.telmelio.servermonitorplus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.StatusResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import static com.telmelio.servermonitorplus.activity.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Manual order: a drag in the grid, Up saves positions and sort_by=4, Home then shows that order. */
@RunWith(RobolectricTestRunner.class)
public class ServerSortByManualActivityTest {

    /**
     * Builds a string such as "#1#2#3#4". A SiteInfo item adds "#" and its id. Any other item is
     * cast to StatusResult and adds its site id unchanged, so an adapter holding a third type
     * throws ClassCastException.
     */
    private static String ids(ListAdapter adapter) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            ids.append(item instanceof SiteInfo ? "#" + ((SiteInfo) item).getId() : ((StatusResult) item).getSiteId());
        }
        return ids.toString();
    }

    private static void touch(View grid, int action, View cell) {
        // Down time and event time are both 0. The point is the cell's centre in the grid's
        // coordinates, because getLeft and getTop are relative to the parent: a cell at left 100
        // and width 50 gives x 125.
        MotionEvent event = MotionEvent.obtain(0, 0, action, cell.getLeft() + cell.getWidth() / 2f,
                cell.getTop() + cell.getHeight() / 2f, 0);
        // The event is recycled right after dispatch, so it must not be kept or dispatched again.
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragThenUpSavesTheOrderThatHomeShows() throws InterruptedException {
        ServerSortByManualActivity activity = build(ServerSortByManualActivity.class, new Intent()).get();
        GridView grid = activity.findViewById(R.id.drag_sort_grid_view);
        assertEquals("#1#2#3#4", ids(grid.getAdapter()));
        // DOWN on the first cell, then MOVE and UP on the third, moves site 1 from index 0 to
        // index 2. Sites 2 and 3 each shift one place left.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        // Runs the work the drag posted before the adapter is read again.
        idle();
        assertEquals("#2#3#1#4", ids(grid.getAdapter()));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Listing rows by descending position gives the display order, and the positions count
        // down from 3 to 0. Precheck rows are left out of the check.
        assertEquals("2:3,3:2,1:1,4:0", query("SELECT group_concat(_id||':'||position) FROM"
                + " (SELECT * FROM site WHERE is_precheck=0 ORDER BY position DESC)"));
        assertEquals(4, LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE).getInt("sort_by", 0));
        assertEquals("ServerMonitorPlusActivity{}", opened(activity));
        ServerMonitorPlusActivity main = build(ServerMonitorPlusActivity.class, new Intent()).get();
        GridView tiles = main.findViewById(R.id.monitoring_griview);
        // Loads on the main screen are waited for: each round sleeps 50 ms of real time and
        // advances the looper 100 ms. The loop stops once at least four tiles exist or after 200
        // rounds, so a list that never fills fails the assertion below instead of hanging.
        for (int i = 0; i < 200 && (tiles.getAdapter() == null || tiles.getAdapter().getCount() < 4); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("#2#3#1#4", ids(tiles.getAdapter()));
    }
}
