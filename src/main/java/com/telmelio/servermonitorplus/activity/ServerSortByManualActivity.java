/*
 * Lets the user drag monitored sites into a custom order in a wobbling DynamicGridView, then saves
 * that order. onCreate copies the sites from getNotIsPrecheckSitesByMonitoring into serverList.
 * Drag callbacks keep serverList in on-screen order. Tapping home writes each site's position
 * through updateSortByManual, sets sort_by to 4 and returns to the main activity. The column count
 * comes from screen size and density, at creation and on every configuration change.
 */
package com.telmelio.servermonitorplus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.SortByManualAdapter;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class ServerSortByManualActivity extends AppCompatActivity {


    private ServerMonitorPlus mServerMonitor;
    private DynamicGridView gridView;
    private SortByManualAdapter sortByManualAdapter;
    private int mCount;
    /**
     * Static editor for the shared preference file; only saveSortList writes through it.
     */
    private static SharedPreferences.Editor mEditor;
    private SharedPreferences mPreferences;
    /**
     * Kept in grid order by onDragPositionsChanged. The same list is handed to each new adapter,
     * so a dragged order survives rotation.
     */
    List<SiteInfo> serverList = new ArrayList<SiteInfo>();



    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mPreferences = mServerMonitor.getSharedPreferences(
                "com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
        setContentView(R.layout.activity_sort_manual_grid);
        gridView = (DynamicGridView) findViewById(R.id.drag_sort_grid_view);
        // Loads the saved sort mode into MonitoringFragment's static field.
        MonitoringFragment.mSort = mPreferences.getInt(
                "sort_by", 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Show the Up button in the action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        Cursor serverCursor = mServerMonitor.mDateBaseAdapter.getNotIsPrecheckSitesByMonitoring();
        // Moves to the first row before reading; the loop is bounded by the count, and each
        // SiteInfo is built from the current row.
        serverCursor.moveToFirst();
        mCount = serverCursor.getCount();
        serverList.clear();
        for (int i = 0; i < mCount; i++) {
            serverList.add(new SiteInfo(serverCursor));
            serverCursor.moveToNext();
        }
        serverCursor.close();

        setGridViewListener();
        sortByManualAdapter = new SortByManualAdapter(this, serverList,getGridViewColumn());
        Log.e("getGridViewColumn", String.valueOf(getGridViewColumn()));
        gridView.setAdapter(sortByManualAdapter);
    }

    /**
     *
     * @return Adapt to return GridView column number when the mobile phone rotating
     */
    private int getGridViewColumn() {
        // On a phone 1080 px wide at density 3, a column is 408 px and the spacing 24 px, so 1080
        // / 432 gives 2 columns. On a tablet above 200 xdpi, the column is a quarter of the width
        // in landscape or of the height in portrait.
        int mColumn;
        int screenWidth = PublicFunction.getWidthPixels(getApplicationContext());
        int mSpacing = dp2px(getApplicationContext(),8);
        if (PublicFunction.isTablet(getApplicationContext())) {
            if (PublicFunction.getXdpi(getApplicationContext()) > 200) {
                if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int mColumnWidth = PublicFunction.getWidthPixels(getApplicationContext())/4;
                    gridView.setColumnWidth(mColumnWidth);
                    mColumn = (screenWidth) / (mSpacing+mColumnWidth);
                } else {
                    // Portrait example: 1200 x 1920 px at density 2 gives a 480 px column and 16
                    // px spacing, so 1200 / 496 gives 2 columns.
                    int mColumnWidth = PublicFunction.getHeightPixels(getApplicationContext())/4;
                    gridView.setColumnWidth(mColumnWidth);
                    mColumn = (screenWidth) / (mSpacing+mColumnWidth);
                }
            } else {
                int mColumnWidth;
                // Tablets at or below 200 xdpi use a fixed column width of 250 px.
                mColumnWidth = 250;
                gridView.setColumnWidth(mColumnWidth);
                mColumn = (screenWidth) / (mSpacing+mColumnWidth);
            }
        } else {
            DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
            int mWidth = dp2px(getApplicationContext(),136);
            mColumn = screenWidth / (mWidth + mSpacing);
        }
        return mColumn;
    }

    @Override
    public void onResume() {
        // Edit mode with wobble is entered on every resume, so dragging is available as soon as
        // the screen shows.
        gridView.setWobbleInEditMode(true);
        gridView.startEditMode();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The order is saved before leaving. The main activity is then started explicitly
                // and this one finished.
                saveSortList();
                Intent intent = new Intent(this, ServerMonitorPlusActivity.class);
                startActivity(intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On rotating Change the grid view column,Automatic adaptation to GridView column
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("getGridViewColumn", String.valueOf(getGridViewColumn()));
        // Rebuilds the adapter with the new column count, passing the same serverList so the
        // dragged order is kept.
        sortByManualAdapter = new SortByManualAdapter(this, serverList, getGridViewColumn());
        gridView.setAdapter(sortByManualAdapter);
        Log.e("onConfigurationChanged: ",String.valueOf(1));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Dynamically move the Listener and click trigger Listener
     */
    private void setGridViewListener() {
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {

            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                // Removes the item, then inserts it at newPosition, matching the grid's move:
                // [A,B,C] with 0 to 2 gives [B,C,A].
                SiteInfo siteInfoOld = serverList.get(oldPosition);

                serverList.remove(oldPosition);
                serverList.add(newPosition, siteInfoOld);
            }

        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click re-enters edit mode in case it was left.
                gridView.startEditMode();
            }
        });
    }

    /**
     * Saves the dragged order of serverList to the database
     */
    private void saveSortList(){
        int num = serverList.size();
        for (int i = 0; i < serverList.size(); i++) {
            int id = serverList.get(i).getId();
            // Earlier positions get higher values: with 3 sites the top gets 2, then 1, then 0.
            mServerMonitor.mDateBaseAdapter.updateSortByManual(id, num - 1 - i);
        }
        // Stores 4 under sort_by, the key onCreate reads into MonitoringFragment.mSort.
        mEditor.putInt("sort_by", 4);
        mEditor.commit();
    }


    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 8 dp at
        // density 2.625 is 21.0, which gives 21; 136 dp at density 3 gives 408.
        return (int) (dpValue * scale + 0.5f);
    }

}
