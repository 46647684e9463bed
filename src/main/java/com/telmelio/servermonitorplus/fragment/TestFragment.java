/*
 * Shows monitored sites in a grid. onCreateView registers the fragment as the host activity's
 * current fragment, inflates the monitoring layout, resets the action bar title and background,
 * and on tablets sizes the grid columns from screen metrics. It then starts MyAsyncTask, which
 * queries the sites that are not precheck sites on a background thread. Back on the UI thread, the
 * task wraps the cursor in a MonitoringGridViewAdapter bound to the grid. The host must be a
 * ServerMonitorPlusActivity and the application a ServerMonitorPlus, since both are cast without
 * checks.
 */
package com.telmelio.servermonitorplus.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.provider.MonitoringGridViewAdapter;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TestFragment extends Fragment {

    private CursorAdapter mGridViewAdapter;
    private SimpleAdapter simpleAdapter;
    private GridView mGridView;
    private LinearLayout mPrecheckLinearLayout;
    private SharedPreferences mPreferences;
    private static SharedPreferences.Editor mEditor;
    private ImageView mPrecheckSiteMark;
    private TextView mPrecheckSiteName;
    private TextView mPrecheckStatus;
    private SiteInfo siteInfo;
    private View mMonitoringView;
    private TextView mLastRefreshTime;
    private static int mId;
    private ServerMonitorPlus mServerMonitor;
    private ActionMode mMode;
    private boolean isRefreshing = false;
    private long mInteval;
    private int mRetry;
    private int timeout;
    private Timer countDownTimer;
    private TimerTask countDownTask;
    private long countDownTime;
    private ActionBar actionBar;
    private SiteInfo mSiteInfo;

    /**
     * Each fragment instance creates its own cached pool and its own 20-thread fixed pool when it
     * is constructed.
     */
    private final ExecutorService mNewCachedThreadPool = Executors
            .newCachedThreadPool();
    private final ExecutorService mNewFixedThreadPoolSingle = Executors
            .newFixedThreadPool(20);
    private static final String SHOW_MODE = "show_mode";
    private static final int ALL_SITE = 1;
    private static final int ERROR_SITE = 2;
    private static final int NORMAL_SITE = 3;

    public static final String SORT_BY = "sort_by";
    /**
     * Public and static, so mSort is shared by every instance and can be written from any class.
     */
    public static int mSort;

    public static final int PRECHECK_STATUS_UNKNOW = 1;
    public static final int PRECHECK_STATUS_ERROR = 2;
    public static final int PRECHECK_STATUS_NORMAL = 3;

    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object holds mDateBaseAdapter, which MyAsyncTask queries later.
        mServerMonitor = (ServerMonitorPlus) getActivity()
                .getApplicationContext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so mActivity is already set when the tablet sizing
        // and the adapter below use it.
        mActivity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("MonitoringFragment onCreateView");
        Log.i("hi", "onCreateView");
        ((ServerMonitorPlusActivity)getActivity()).setCurrentFragment(this);
        mMonitoringView = inflater
                .inflate(R.layout.frag_monitoring, null);
        mLastRefreshTime = (TextView) mMonitoringView
                .findViewById(R.id.request_time);
        mGridView = (GridView) mMonitoringView.findViewById(R.id.monitoring_griview);
        actionBar = ((ServerMonitorPlusActivity) getActivity())
                .getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.app_name));
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.black)));


        // Monitoring SetHasOptionsMenu
        setHasOptionsMenu(true);

        mPrecheckSiteMark = (ImageView) mMonitoringView
                .findViewById(R.id.precheck_site_mark);
        mPrecheckSiteName = (TextView) mMonitoringView
                .findViewById(R.id.precheck_site_name);
        mPrecheckStatus = (TextView) mMonitoringView
                .findViewById(R.id.precheck_status);
        mPrecheckLinearLayout = (LinearLayout) mMonitoringView
                .findViewById(R.id.precheckview);

        try {
            mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Column width is set only on tablets; other devices keep the width from the layout. Above
        // 200 xdpi it is a quarter of the width in landscape or of the height otherwise, so a
        // 2560-pixel value gives 640-pixel columns.
        if (PublicFunction.isTablet(mActivity)) {
            Log.e("This is a Tablet");
            if (PublicFunction.getXdpi(mActivity) > 200) {
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mGridView.setColumnWidth(PublicFunction
                            .getWidthPixels(mActivity) / 4);
                } else {
                    mGridView.setColumnWidth(PublicFunction
                            .getHeightPixels(mActivity) / 4);
                }
            } else // 沒高像素有低像素
            {
                // Tablets at lower density get a fixed column width of 250 pixels.
                mGridView.setColumnWidth(250);
            }

        }

        // This runs on every onCreateView, so recreating the view issues a fresh query and builds
        // a new adapter.
        new MyAsyncTask().execute((Void) null);
        return mMonitoringView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * The database query runs off the UI thread, while the adapter is built and attached in
     * onPostExecute, on the UI thread, where views may be touched.
     */
    private class MyAsyncTask extends AsyncTask<Void, Integer, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {


            return mServerMonitor.mDateBaseAdapter
                    .getNotIsPrecheckSitesByMonitoring();

        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // The two logs report milliseconds since startMillis, first after building the adapter
            // and then after setAdapter.
            long startMillis =System.currentTimeMillis();
            // Maps the "site_name" column to the gridview_site_name view in each
            // gridview_monitoring_item cell, and hands the cursor to the adapter.
            mGridViewAdapter = new MonitoringGridViewAdapter(
                    mActivity,
                    R.layout.gridview_monitoring_item,
                    cursor,
                    new String[]{"site_name"},
                    new int[]{R.id.gridview_site_name},
                    222, mServerMonitor);

            Log.i("hi", ""+(System.currentTimeMillis()-startMillis));
            mGridView.setAdapter(mGridViewAdapter);
            Log.i("hi",""+(System.currentTimeMillis()-startMillis));
        }
    }

}
