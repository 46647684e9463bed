/*
 * Lists the sites returned by getNotAllPrecheckSites, each with a checkbox, and lets the user turn
 * a site's is_monitoring flag on or off by tapping its row, which writes to the database at once.
 * The add-server and add-website buttons open the edit screens with site id -1, and onResume
 * requeries so that new sites show on return. Save and Cancel run the same steps: they cancel
 * MonitoringFragment's shared static countdown timer and task, broadcast the site-count widget
 * refresh action, finish, and start ServerMonitorPlusActivity. The activity joins the
 * application's activity list in onCreate and leaves it in onDestroy.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.provider.AddMonitorAdapter;
import com.telmelio.servermonitorplus.util.Log;
import com.rey.material.widget.CheckBox;
import com.umeng.analytics.MobclickAgent;

/**
 * Add Server activity
 */
public class AddMonitorActivity extends ListActivity {

    /**
     * Application object cast from getApplicationContext; it holds the shared database adapter and
     * the activity list.
     */
    private ServerMonitorPlus mServerMonitor;

    /**
     * Built once in initValues; onResume keeps this adapter and only swaps in a fresh cursor.
     */
    private AddMonitorAdapter mAdapter;

    private Button mBtnAddServer, mBtnAddWebsite, mBtnOK, mBtnCancel;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("AddMonitorActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_monitor);
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        // Registering here lets finishAll close this screen; onDestroy removes it again.
        mServerMonitor.addActivity(this);
        // Views must be looked up before initValues, which attaches listeners to these buttons,
        // and before the toolbar is given its title below.
        findView();
        initValues();

        toolbar.setTitle(mServerMonitor.getResources().getString(R.string.add_monitor));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // mAdapter exists only after initValues has run, so this call must stay after it.
        setListAdapter(mAdapter);
    }

    private void findView() {
        mBtnAddServer = (Button) findViewById(R.id.add_new_server);
        mBtnAddWebsite = (Button) findViewById(R.id.add_new_website);
        mBtnOK = (Button) findViewById(R.id.add_save);
        mBtnCancel = (Button) findViewById(R.id.add_cancel);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Creates the adapter over the current site rows and wires the four buttons; findView must
     * already have run or the buttons are null.
     */
    private void initValues() {
        // Get all the list of sites
        Cursor sitesCursor = mServerMonitor.mDateBaseAdapter.getNotAllPrecheckSites();
        // Binding data sources and listViews of adapter
        mAdapter = new AddMonitorAdapter(this, R.layout.list_add_monitor_item, sitesCursor,
                new String[]{"site_name", "site_address"}, new int[]{R.id.add_site_name, R.id.add_site_address},
                111);
        // Add server button
        mBtnAddServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addServer = new Intent(AddMonitorActivity.this, EditServerActivity.class);
                Bundle mBundle = new Bundle();
                // When the function is to add servers, Intent to send the site's id is -1
                mBundle.putLong(ServerMonitorPlus.INTENT_SITE_ID, -1);
                addServer.putExtras(mBundle);
                startActivity(addServer);
            }
        });

        // Add Web site button
        mBtnAddWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addWebsite = new Intent(AddMonitorActivity.this, EditWebsiteActivity.class);
                Bundle mBundle = new Bundle();
                // When the function is to add the site, Intent to send the site's id is -1
                mBundle.putLong(ServerMonitorPlus.INTENT_SITE_ID, -1);
                addWebsite.putExtras(mBundle);
                startActivity(addWebsite);
            }
        });

        // Save button
        mBtnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both countdown fields are static on MonitoringFragment, so they are cancelled
                // and nulled here before the main activity is started again.
                if (MonitoringFragment.countDownTimer != null) {
                    MonitoringFragment.countDownTimer.cancel();
                    MonitoringFragment.countDownTimer = null;
                }
                if (MonitoringFragment.countDownTask != null) {
                    MonitoringFragment.countDownTask.cancel();
                    MonitoringFragment.countDownTask = null;
                }

                // Send Boardcast to SiteCountWidget
                Intent refreshSiteCountIntent = new Intent();
                refreshSiteCountIntent.setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET);
                // Lets the site-count widget pick up any monitoring flags changed on this screen.
                sendBroadcast(refreshSiteCountIntent);

                finish();
                Intent intent = new Intent(AddMonitorActivity.this, ServerMonitorPlusActivity.class);
                startActivity(intent);
            }
        });

        // Cancel button
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same steps as Save; nothing on this screen waits for Save, since row taps are
                // written to the database as they happen.
                if (MonitoringFragment.countDownTimer != null) {
                    MonitoringFragment.countDownTimer.cancel();
                    MonitoringFragment.countDownTimer = null;
                }
                if (MonitoringFragment.countDownTask != null) {
                    MonitoringFragment.countDownTask.cancel();
                    MonitoringFragment.countDownTask = null;
                }

                // Send Boardcast to SiteCountWidget
                Intent refreshSiteCountIntent = new Intent();
                refreshSiteCountIntent.setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET);
                sendBroadcast(refreshSiteCountIntent);

                finish();
                Intent intent = new Intent(AddMonitorActivity.this, ServerMonitorPlusActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onRestart() {
        Log.i("AddMonitorActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Toggle the checkbox and store the site's monitoring flag accordingly
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.add_site_checkbox);
        // The checkbox state is read before it is flipped, so a checked box writes 0 and an
        // unchecked one writes 1; the list id is narrowed to int for updateSite.
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
            mServerMonitor.mDateBaseAdapter.updateSite((int) id, new String[]{"is_monitoring"},
                    new int[]{0});
        } else {
            checkBox.setChecked(true);
            mServerMonitor.mDateBaseAdapter.updateSite((int) id, new String[]{"is_monitoring"},
                    new int[]{1});
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // When the program in the upper left corner of the home button on the Intent back to the highest-level Activity
            case android.R.id.home:
                finish();
                Intent intent = new Intent(this, ServerMonitorPlusActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        // super still runs after the home case has finished this screen and started the main
        // activity.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onResume() {
        Log.i("AddMonitorActivity", "onResume");
        // The page name must match the one passed to onPageEnd in onPause so the analytics start
        // and end pair up.
        MobclickAgent.onPageStart("AddMonitorActivity"); //Manual page
        MobclickAgent.onResume(this);

        super.onResume();

        // Reload the list of sites
        Cursor sitesCursor = mServerMonitor.mDateBaseAdapter.getNotAllPrecheckSites();
        // Requerying on every resume makes sites added from the edit screens appear once those
        // screens finish.
        mAdapter.changeCursor(sitesCursor);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        Log.i("AddMonitorActivity", "onPause");
        MobclickAgent.onPageEnd("AddMonitorActivity"); //Manual page
        MobclickAgent.onPause(this);

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("AddMonitorActivity", "onStop");
        super.onStop();
    }

    @Override
    public void recreate() {
        Log.i("AddMonitorActivity", "recreate");
        super.recreate();
    }

    @Override
    protected void onStart() {
        Log.i("AddMonitorActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        Log.i("AddMonitorActivity", "onDestroy");
        // Leaves the application's list so finishAll no longer reaches this instance.
        mServerMonitor.getAllActivity().remove(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.i("AddMonitorActivity", "finish");
        super.finish();
    }
}
