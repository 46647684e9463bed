/*
 * Shows every monitored site as a status tile in a grid, with a banner above it for the pre-check
 * site. A one-second timer posts message 3 to MyHandler, which counts down to the next refresh,
 * shows the time left and reloads the grid when the interval runs out. The "request all" menu item
 * runs refreshAll on a background thread: it checks the network, then the pre-check site, and only
 * when that site is normal queries the other monitored sites through a thread pool. Each finished
 * request advances the progress bar and triggers a reload. A reload reads sites from the database,
 * rebuilds the StatusResult lists, sorts them by the saved order and hands them to
 * ItemClickHandler on the main thread, which rebinds or notifies the grid adapter. The static
 * CURRENT_KIND_OF_SITE chooses whether the grid shows all, failing or normal sites.
 */
package com.telmelio.servermonitorplus.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.AddMonitorActivity;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.activity.ServerSortByManualActivity;
import com.telmelio.servermonitorplus.activity.StatusActivity;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.callback.IUpdateFinishListener;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.MonitoringBaseAdapter;
import com.telmelio.servermonitorplus.provider.ProtocolFactory;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.StatusResult;
import com.telmelio.servermonitorplus.provider.UpdateStatusAbstractProtocol;
import com.telmelio.servermonitorplus.util.IsInternet;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.PublicFunction;
import com.telmelio.servermonitorplus.util.TimeFormatter;
import com.telmelio.servermonitorplus.receiver.StatusReceive;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

/**
 * Acts as the grid's click and long-click listener, and as the IUpdateFinishListener passed to
 * accessServer for requests, whose onFinish drives the progress bar.
 */
public class MonitoringFragment extends Fragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,IUpdateFinishListener
{

    private View mMonitoringView;

    private GridView mGridView;


    private CursorAdapter mGridViewAdapter;

    /**
     * Status entries for the monitored sites other than the pre-check site. Site ids are one
     * prefix character followed by the number ("#" + id when built here), and every parse strips
     * that first character with substring(1).
     */
    private List<StatusResult> mData;

    /**
     * Entries of mData whose isNormal() is "false", rebuilt by refreshError. It holds the same
     * objects as mData, not copies.
     */
    private List<StatusResult> mErrorData;

    /**
     * Entries of mData whose isNormal() is "normal", rebuilt by refreshNormal. Entries that are
     * "unknown" appear only in mData.
     */
    private List<StatusResult> mNormalData;

    /**
     * Set in onAttach and cleared in onDetach and onDestroy. Background code copies it to a local
     * and null-checks it, because it can become null while that code runs.
     */
    private Activity mActivity;

    /**
     * Holds the countdown to the next automatic refresh, written on every timer tick by MyHandler.
     */
    private TextView mLastRefreshTime;

    /**
     * Static, so all instances share it. It is replaced with a new editor from mPreferences in
     * each onCreate.
     */
    private static SharedPreferences.Editor mEditor;

    private SharedPreferences mPreferences;


    private static final String SHOW_MODE = "show_mode";

    /**
     * Preference key for the sort order: 0 id ascending, 1 id descending, 2 name ascending, 3 name
     * descending, as handled by sortGridViewByData.
     */
    public static final String SORT_BY = "sort_by";

    public static final String SITE_NAME = "site_name";

    /**
     * Message code for MyHandler meaning the device is offline, sent by
     * networkUnAvaliableOperation.
     */
    private static final int NO_NETWORK = 1;

    /**
     * Column counts chosen by setItem: 2 in portrait, 3 in landscape, 4 in landscape on a
     * television.
     */
    private static final int NARROW_SCREEN_ITEM = 2;

    private static final int WIDE_SCREEN_ITEM = 3;

    private static final int XLARGE_SCREEN_ITEM = 4;

    /**
     * Static copy of the saved sort order. It is read again from preferences before almost every
     * sort, so a change saved in one place is picked up by the next sort.
     */
    public static int mSort;

    /**
     * Static, like countDownTimer. Both are created only in onCreate, and are cancelled and nulled
     * in onDestroyView, in onDestroyOptionsMenu and before the activity is started again.
     */
    public static TimerTask countDownTask;

    public static Timer countDownTimer;

    /**
     * Chooses in onPrepareOptionsMenu whether the refresh item shows the spinner view. It is set
     * by message 2 and cleared after each merge and in onResume.
     */
    private boolean isRefreshing = false;

    private ServerMonitorPlus mServerMonitor;

    /**
     * The no-arg Handler constructor binds to the looper of the thread that builds the fragment.
     * The UI work in MyHandler depends on that thread being the main thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    private ProgressBar mProgressBar;

    /**
     * Number of finished requests, counted by updateProgress. Divided by
     * mRequestManuallyTotalCount it gives the progress percentage.
     */
    private int mRequestManuallyFinishedCount = 0;

    /**
     * Denominator for the progress bar, set by requestSites to the number of monitored sites, the
     * pre-check site included.
     */
    private int mRequestManuallyTotalCount = 0;

    /**
     * Guards only the increment of mRequestManuallyFinishedCount, which worker threads call
     * concurrently through onFinish.
     */
    private final Object mFinishedCountLock = new Object();

    private int mRetry;

    private MonitoringBaseAdapter mMonitoringBaseAdapter;

    /**
     * The values 1, 2 and 3 serve several roles at once. They are the kinds of site the grid can
     * show, the messages that ItemClickHandler handles, the first three refreshGridView modes and
     * the pre-check status codes.
     */
    private static final int ALL_SITE = 1;

    private static final int ERROR_SITE = 2;

    private static final int NORMAL_SITE = 3;

    /**
     * Static, so the chosen filter lasts after the fragment is recreated. Background runnables set
     * it, and ItemClickHandler checks it before rebinding, so only the latest choice takes effect.
     */
    private static int CURRENT_KIND_OF_SITE = ALL_SITE;

    /**
     * This is 4 for both handlers but means different things. For refreshGridView it is a reload
     * plus refilter; for MyHandler it is a banner repaint with arg1 and obj; ItemClickHandler
     * reads 4 as SORT_OPTION_CLICK.
     */
    private static final int REFRESH_GRIDVIEW = 4;

    /**
     * As a refreshGridView mode it reloads, refilters and starts the activity again. As a
     * MyHandler message it only hides the progress bar.
     */
    private static final int REFRESH_GRIDVIEW_AND_RESTART_ACTIVITY = 5;

    /**
     * Action of the local broadcast whose SITE_NAME extra replaces the name shown in the pre-check
     * banner.
     */
    public static final String CHANGE_PRECHECK_TYPE_REFRESH_PRECHECK_TEXT = "change_precheck_type_refresh_precheck_text";

    private static final int SORT_OPTION_CLICK = 4;

    /**
     * ItemClickHandler message that rebinds the grid to mData, sent after the "all" option is
     * chosen.
     */
    public static final int ALL_SITE_OPTION_CLICK = 0;

    private ImageView mPrecheckSiteMark;

    private TextView mPrecheckSiteName;

    private TextView mPrecheckStatus;

    private LinearLayout mPrecheckLinearLayout;

    /**
     * Returned by checkPreCheckSites when no status was found. refreshPreCheckView ignores it, and
     * refreshAll treats it as not normal.
     */
    public static final int PRE_CHECK_INITIAL_VALUE = -1;

    /**
     * The pre-check statuses reuse the site kind values 1, 2 and 3.
     */
    public static final int PRE_CHECK_STATUS_UNKNOWN = ALL_SITE;

    public static final int PRE_CHECK_STATUS_ERROR = ERROR_SITE;

    public static final int PRE_CHECK_STATUS_NORMAL = NORMAL_SITE;

    /**
     * Static id of the site that was long-pressed, set in onItemLongClick and used by the action
     * mode's copy, close and delete items.
     */
    private static int mId;

    /**
     * The action mode that is open, if any. onStart and onItemClick finish it.
     */
    private ActionMode mMode;

    private LocalBroadcastManager manager;

    private IntentFilter filter;

    private ActionBar actionBar;

    private int timeout;

    LocalBroadcastManager lbm;

    private BroadcastReceiver refreshReceiver;

    private SiteInfo siteInfo;

    /**
     * Milliseconds between automatic refreshes: the "request_status_interval_data" preference in
     * seconds times 1000. The default of 300 gives 300000 ms.
     */
    private long mInteval;

    /**
     * Wall-clock time in milliseconds at which the next automatic refresh is due. onCreate sets it
     * to the current time; onResume and "request all" move it one interval ahead.
     */
    private long countDownTime;

    private AnActionModeOfEpicProportions actionModeOfEpicProportions;

    /**
     * Built during field initialisation, like mHandler, so the adapter changes it makes run on the
     * thread that constructed the fragment.
     */
    private ItemClickHandler itemClickHandler = new ItemClickHandler(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.i("hi", "onActivityCreated");
        Log.i("MonitoringFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        Log.i("hi", "onActivityCreated-finish");

    }

    /**
     * Keeps the activity so that background threads can reach a context and invalidate its menu.
     */
    @Override
    public void onAttach(Activity activity)
    {
        Log.i("hi", "onAttach");
        Log.i("MonitoringFragment onAttach");
        super.onAttach(activity);
        mActivity = activity;
        Log.i("hi", "onAttach-finish");

    }

    /**
     * Reads preferences, registers two local receivers and starts the countdown timer. The
     * receivers are unregistered in onDestroy; the timer is stopped in onDestroyView or
     * onDestroyOptionsMenu.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Log.i("hi", "onCreate");
        setHasOptionsMenu(true);

        // Registers the receiver that updates the pre-check name label.
        manager = LocalBroadcastManager.getInstance(getActivity());
        filter = new IntentFilter(
                CHANGE_PRECHECK_TYPE_REFRESH_PRECHECK_TEXT);
        manager.registerReceiver(RefreshPrecheckReceiver, filter);

        // The preferences come from the application object, so they outlive this fragment and its
        // activity.
        mServerMonitor = (ServerMonitorPlus) ServerMonitorPlus
                .getInstance();
        android.util.Log.d("context", "onCreate: " + mServerMonitor);
        mPreferences = mServerMonitor.getSharedPreferences(
                "com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
        mSort = mPreferences.getInt(SORT_BY, 0);
        // Connection timeout in milliseconds, 30000 by default. requestSite reads it again before
        // each request.
        timeout = mPreferences.getInt("connection_timeout_data", 30 * 1000);

        // Ticks every second to update the countdown and trigger the periodic refresh
        countDownTimer = new Timer();
        // Runs on the timer's own thread, so it only posts message 3. MyHandler does the countdown
        // and the UI updates on its looper.
        countDownTask = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        // The preference is multiplied as an int and then widened. For example, 60 seconds gives
        // 60000 ms.
        mInteval = mPreferences.getInt("request_status_interval_data", 300) * 1000;
        countDownTime = System.currentTimeMillis();
        // The first tick comes after 1 ms, then one every 1000 ms.
        countDownTimer.schedule(countDownTask, 1, 1000);

        Log.i("hi", "onCreate-finish");

        // The lists must exist before the delayed setup in onCreateView adds the initial entries
        // and before any reload merges into mData.
        initGlobleValue();

        lbm = LocalBroadcastManager.getInstance(getActivity());
        // A "refresh" broadcast triggers a mode 4 refresh; onDestroy unregisters it.
        lbm.registerReceiver(refreshReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent mintent)
            {
                // LocalBroadcastManager delivers on the main thread. Mode 4 starts
                // runnableRequestManually on a new thread, so the main thread does no database
                // work here.
                refreshGridView(REFRESH_GRIDVIEW);

            }
        }, new IntentFilter("refresh"));

    }

    /**
     * Called once for each finished request that was given this fragment as its listener. Each
     * call raises the progress and reloads the grid.
     */
    @Override
    public void onFinish(String protocolType)
    {
        updateProgress();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i("hi", "onCreateOptionsMenu");
        Log.i("MonitoringFragment onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.site_monitor, menu);
        Log.i("hi", "onCreateOptionsMenu-finish");
    }

    /**
     * Runs on a background thread. It is synchronized on the fragment, like refreshError,
     * refreshNormal and sortGridViewByData, so these never change the shared lists at the same
     * moment. It merges fresh statuses into mData, sorts the list, clears the refreshing flag and
     * asks ItemClickHandler to notify the adapter.
     */
    private synchronized void sendMessageWhenRunnableFinished(Cursor cursor)
    {

        // An empty or null cursor skips the merge but still clears the refreshing flag and
        // notifies the adapter below.
        if (cursor != null && cursor.moveToFirst())
        {
            Log.i("hi", "cursor_count_" + cursor.getCount());

            // The cursor is already on its first row, so the loop reads the row and then advances,
            // once per row.
            for (int i = 0; i < cursor.getCount(); i++)
            {
                SiteInfo siteInfo = new SiteInfo(cursor);
                // Sites with no port type are left out of the grid.
                if (!TextUtils.isEmpty(siteInfo.getPort_type()) && mData != null)
                {
                    UpdateStatusAbstractProtocol protocol = ProtocolFactory
                            .getProtocolEntity(siteInfo.getPort_type());
                    // A port type that the factory does not recognise gives null, and that site is
                    // skipped.
                    if (protocol != null)
                    {
                        StatusResult statusResult = protocol
                                .getStatus(siteInfo, mData, mServerMonitor);

                        // Replace the existing entry for this site, or append it
                        boolean includedInData = false;
                        // Matches by numeric id: the entry "#12" belongs to site 12.
                        for (int j = 0; j < mData.size(); j++)
                        {
                            if (Integer
                                    .parseInt(mData.get(j).getSiteId()
                                            .substring(1)) == siteInfo.getId())
                            {
                                // Inserting at j pushes the old entry to j + 1, which is then
                                // removed, so the new status keeps the site's place. With j = 2
                                // the new entry goes in at 2 and the old one is removed from 3.
                                mData.add(j, statusResult);
                                mData.remove(j + 1);
                                includedInData = true;
                                break;
                            }
                        }
                        if (!includedInData)
                        {
                            mData.add(statusResult);
                        }
                    }
                }

                cursor.moveToNext();
            }
            // The sort is done after the merge because appended sites land at the end of the list.
            mSort = mPreferences.getInt(SORT_BY, 0);
            sortGridViewByData(mData, mSort);

            cursor.close();
        }
        else
        {
            if (cursor != null)
            {
                cursor.close();
            }

        }
        // Clearing the flag and invalidating the menu lets onPrepareOptionsMenu remove the spinner
        // view from the refresh item.
        isRefreshing = false;
        // The fragment may have been detached while this thread ran.
        Activity activity = mActivity;
        if (activity != null)
        {
            activity.invalidateOptionsMenu();
        }
        // ALL_SITE only notifies the adapter that is already bound; it does not rebind it,
        // whichever list that adapter shows.
        itemClickHandler.sendEmptyMessage(ALL_SITE);
    }

    /**
     * Rebuilds the failing list from mData, sorts it and marks the error filter as active. It then
     * posts ERROR_SITE, which binds a new adapter over mErrorData if that filter is still active
     * when the message runs.
     */
    private synchronized void refreshError()
    {
        mErrorData = new ArrayList<StatusResult>();
        for (int i = 0; i < mData.size(); i++)
        {
            if (mData.get(i).isNormal().equals("false"))
            {
                mErrorData.add(mData.get(i));
            }
        }
        mSort = mPreferences.getInt(SORT_BY, 0);
        sortGridViewByData(mErrorData, mSort);
        CURRENT_KIND_OF_SITE = ERROR_SITE;

        itemClickHandler.sendEmptyMessage(ERROR_SITE);
    }

    /**
     * Does the same as refreshError for entries whose isNormal() is "normal", and finally posts
     * NORMAL_SITE.
     */
    private synchronized void refreshNormal()
    {
        mNormalData = new ArrayList<StatusResult>();
        for (int i = 0; i < mData.size(); i++)
        {
            if (mData.get(i).isNormal().equals("normal"))
            {
                mNormalData.add(mData.get(i));
            }
        }
        mSort = mPreferences.getInt(SORT_BY, 0);
        sortGridViewByData(mNormalData, mSort);
        CURRENT_KIND_OF_SITE = NORMAL_SITE;
        itemClickHandler.sendEmptyMessage(NORMAL_SITE);

    }

    /**
     * Applies list changes from background threads to the grid on the handler's thread. It holds
     * the fragment weakly so that queued messages do not keep it alive.
     */
    static class ItemClickHandler extends Handler
    {
        private final WeakReference<MonitoringFragment> myFragment;

        public ItemClickHandler(MonitoringFragment mfragment)
        {
            myFragment = new WeakReference<MonitoringFragment>(mfragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MonitoringFragment fragment = myFragment.get();
            switch (msg.what)
            {
                // Rebinds only if the "all" filter is still active, so a later choice of filter is
                // not overwritten by a late message.
                case ALL_SITE_OPTION_CLICK:
                    if (CURRENT_KIND_OF_SITE == ALL_SITE)
                    {
                        fragment.mMonitoringBaseAdapter = new MonitoringBaseAdapter(
                                fragment.mActivity, fragment.mData);
                        fragment.mGridView
                                .setAdapter(fragment.mMonitoringBaseAdapter);
                    }
                    break;

                // Keeps the current adapter and asks it to redraw after a merge.
                case ALL_SITE:
                    fragment.mMonitoringBaseAdapter.notifyDataSetChanged();
                    break;
                case ERROR_SITE:
                    // Builds a new adapter because the grid has to change lists, from mData to
                    // mErrorData.
                    if (CURRENT_KIND_OF_SITE == ERROR_SITE)
                    {
                        fragment.mMonitoringBaseAdapter = new MonitoringBaseAdapter(
                                fragment.mActivity, fragment.mErrorData);
                        fragment.mGridView
                                .setAdapter(fragment.mMonitoringBaseAdapter);
                    }
                    break;
                case NORMAL_SITE:
                    if (CURRENT_KIND_OF_SITE == NORMAL_SITE)
                    {
                        fragment.mMonitoringBaseAdapter = new MonitoringBaseAdapter(
                                fragment.mActivity, fragment.mNormalData);
                        fragment.mGridView
                                .setAdapter(fragment.mMonitoringBaseAdapter);
                    }
                    break;

                // Same value as REFRESH_GRIDVIEW (4). Here it only redraws after a sort in place.
                case SORT_OPTION_CLICK:
                    fragment.mMonitoringBaseAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Sorts the list for the given kind by the saved order, then posts SORT_OPTION_CLICK. An
     * unknown kind sorts nothing but still posts the redraw.
     */
    public void sortGridView(int kindOfSite)
    {

        int order = mPreferences.getInt(SORT_BY, 0);

        switch (kindOfSite)
        {
            case ALL_SITE:
                sortGridViewByData(mData, order);

                break;

            case ERROR_SITE:

                sortGridViewByData(mErrorData, order);

                break;

            case NORMAL_SITE:

                sortGridViewByData(mNormalData, order);

                break;
            default:
                break;
        }

        itemClickHandler.sendEmptyMessage(SORT_OPTION_CLICK);

    }

    /**
     * Sorts the given list in place, with order values as described at SORT_BY. Any other value
     * leaves the list as it is.
     */
    private synchronized void sortGridViewByData(List<StatusResult> data, int order)
    {

        switch (order)
        {
            case 0:

                Collections.sort(data, new Comparator<StatusResult>()
                {

                    @Override
                    public int compare(StatusResult lhs,
                            StatusResult rhs)
                    {
                        // Compares ids as numbers: "#3" against "#10" gives 3 < 10, so it returns
                        // -1 and site 3 comes first, unlike a plain string comparison.
                        int lhsId = Integer.parseInt(lhs.getSiteId().substring(1));
                        int rhsId = Integer.parseInt(rhs.getSiteId().substring(1));

                        return ((lhsId < rhsId) ? -1 : 1);
                    }
                });
                break;
            case 1:
                Collections.sort(data, new Comparator<StatusResult>()
                {

                    @Override
                    public int compare(StatusResult lhs,
                            StatusResult rhs)
                    {
                        int lhsId = Integer.parseInt(lhs.getSiteId().substring(1));
                        int rhsId = Integer.parseInt(rhs.getSiteId().substring(1));

                        // Reversed: for "#10" against "#3", 10 >= 3 gives -1, so site 10 comes
                        // first.
                        return ((lhsId >= rhsId) ? -1 : 1);
                    }
                });

                break;
            case 2:
                Collections.sort(data, new Comparator<StatusResult>()
                {

                    @Override
                    public int compare(StatusResult lhs,
                            StatusResult rhs)
                    {
                        String lhsStr = lhs.getSiteName();
                        String rhsStr = rhs.getSiteName();

                        // Ignores case, so "alpha" sorts before "Beta".
                        return lhsStr.compareToIgnoreCase(rhsStr);
                    }
                });
                break;
            case 3:
                Log.i("alphabetical", "Descend");
                Collections.sort(data, new Comparator<StatusResult>()
                {

                    @Override
                    public int compare(StatusResult lhs,
                            StatusResult rhs)
                    {
                        String lhsStr = lhs.getSiteName();
                        String rhsStr = rhs.getSiteName();

                        // The sign is negated, so the case-insensitive name order is reversed.
                        return -lhsStr.compareToIgnoreCase(rhsStr);
                    }
                });

                break;
            default:
                break;
        }

    }

    /**
     * Each action that touches the lists runs on a new thread, and that thread ends by posting to
     * ItemClickHandler. The return value is always the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_monitoring_site_refresh:
                // Mode 5 reloads and refilters the grid, then starts ServerMonitorPlusActivity
                // again.
                refreshGridView(REFRESH_GRIDVIEW_AND_RESTART_ACTIVITY);

                break;

            case R.id.menu_monitoring_all:
                // Each filter runnable sets CURRENT_KIND_OF_SITE and posts the rebind for its
                // list.
                new Thread(runnableAllOptionClick).start();
                break;

            case R.id.menu_monitoring_error:
                new Thread(runnableErrorOptionClick).start();
                break;

            case R.id.menu_monitoring_normal:
                new Thread(runnableNormalOptionClick).start();
                break;

            case R.id.menu_monitoring_site_add:
            {
                Intent add = new Intent(getActivity(), AddMonitorActivity.class);
                getActivity().startActivity(add);
                break;
            }

            case R.id.menu_sort_by_id_ascend:
                // commit() writes synchronously, so sortRunnable, which reads SORT_BY back from
                // preferences, sees the new order.
                mEditor.putInt(SORT_BY, 0);
                mEditor.commit();
                new Thread(sortRunnable).start();
                break;

            case R.id.menu_sort_by_id_descend:
                mEditor.putInt(SORT_BY, 1);
                mEditor.commit();
                new Thread(sortRunnable).start();
                break;

            case R.id.menu_sort_alphabetical_ascend:
                mEditor.putInt(SORT_BY, 2);
                mEditor.commit();
                new Thread(sortRunnable).start();
                break;

            case R.id.menu_sort_alphabetical_descend:
                mEditor.putInt(SORT_BY, 3);
                mEditor.commit();
                new Thread(sortRunnable).start();
                break;

            case R.id.menu_sort_by_manual:
            {

                Intent intent = new Intent(mActivity,
                        ServerSortByManualActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.menu_monitoring_request_all:
                // Shows an empty progress bar and resets the finished count before any request can
                // call onFinish.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);
                mRequestManuallyFinishedCount = 0;
                refreshMonitorSite(false);
                // Moves the next automatic refresh a full interval past this manual one.
                mInteval = mPreferences.getInt("request_status_interval_data", 300) * 1000;
                countDownTime = System.currentTimeMillis() + mInteval;
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the monitored sites on a new thread and queues one requestSite job for each site other
     * than the pre-check site.
     */
    private void requestSites(final boolean isAuto)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Cursor cursor = mServerMonitor.mDateBaseAdapter
                        .getSitesByMonitoring();
                if (cursor != null && cursor.getCount() > 0)
                {
                    // Set before the first job is queued, so every onFinish divides by the full
                    // count.
                    mRequestManuallyTotalCount = cursor.getCount();
                    // The loop uses moveToNext because a new cursor starts before its first row.
                    while (cursor.moveToNext())
                    {
                        SiteInfo siteInfo = new SiteInfo(cursor);
                        // The pre-check site is in the total, but checkPreCheckSites has checked
                        // it already.
                        if (!siteInfo.isPrecheck())
                        {
                            requestSite(siteInfo, isAuto);
                        }
                    }
                    cursor.close();
                }
                else
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }

            }
        }).start();
    }

    /**
     * Swaps the refresh item's action view for the refresh_view layout while isRefreshing is true,
     * and removes it otherwise.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        Log.i("hi", "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_monitoring_site_refresh);
        if (item != null)
        {
            if (isRefreshing)
            {
                item.setActionView(R.layout.refresh_view);
            }
            else
            {
                item.setActionView(null);
            }
        }
        Log.i("hi", "onPrepareOptionsMenu-finish");
    }

    /**
     * refreshAll does network and database work, so it runs on its own thread instead of the
     * caller's.
     */
    @SuppressLint("NewApi")
    private void refreshMonitorSite(final boolean isAuto)
    {

        Runnable downloadRun = new Runnable()
        {
            @Override
            public void run()
            {
                refreshAll(isAuto);
            }
        };
        new Thread(downloadRun).start();

    }

    /**
     * Creates the three status lists empty. The grid fills them later.
     */
    private void initGlobleValue()
    {
        mData = new ArrayList<StatusResult>();
        mErrorData = new ArrayList<StatusResult>();
        mNormalData = new ArrayList<StatusResult>();
    }

    /**
     * Requests the sites only when the device is online and the pre-check site is normal. The &&
     * skips the pre-check while offline. When online but the pre-check is not normal, for example
     * when it fails and gives status 2, every monitored site gets a zero log row instead. Both
     * fallbacks end by posting message 5, which hides the progress bar.
     */
    private void refreshAll(final boolean isAuto)
    {
        int network = networkUnAvaliableOperation();
        if (network != -1 && checkPreCheckSites(isAuto) == PRE_CHECK_STATUS_NORMAL)
        {
            requestSites(isAuto);
        }
        else
        {
            // Offline, networkUnAvaliableOperation has already written the zero rows.
            if (network != -1)
            {
                insertUnknownData();
            }
            mHandler.sendEmptyMessage(REFRESH_GRIDVIEW_AND_RESTART_ACTIVITY);
        }

    }

    /**
     * Writes a log row with zero values and the current time for each monitored site, the
     * pre-check site included. It is used when the pre-check site is not normal.
     */
    private void insertUnknownData()
    {
        Cursor mCursor = mServerMonitor.mDateBaseAdapter
                .getSitesByMonitoring();
        if (mCursor != null && mCursor.moveToFirst())
        {
            try
            {
                // The row is read before the cursor advances, so moving early here still logs
                // every row once.
                for (int i = 0; i < mCursor.getCount(); i++)
                {
                    SiteInfo siteInfo = new SiteInfo(mCursor);
                    mCursor.moveToNext();

                    long time = System.currentTimeMillis();
                    LogInfo logInfo = new LogInfo(0, siteInfo.getId(), "0", 0, 0,
                            time, "", 0, "", 0);
                    mServerMonitor.mDateBaseAdapter.insertLog(logInfo);

                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            mCursor.close();
        }
        else
        {
            if (mCursor != null)
            {
                mCursor.close();
            }
        }
    }

    /**
     * Queues one request for one site and broadcasts to StatusReceive when the site's isNormal
     * value differs before and after the request.
     */
    private void requestSite(final SiteInfo siteInfo, final boolean autoRequest)
    {
        mRetry = mPreferences.getInt("reconnect_tries_data", 0);
        timeout = mPreferences.getInt("connection_timeout_data", 30 * 1000);
        ExecutorService service;
        // The pool is chosen by request kind: the automatic pool or the manual pool.
        if (autoRequest)
        {
            service = ServerMonitorPlus.sRequestAutollyFixedPool;
        }
        else
        {
            service = ServerMonitorPlus.sRequestManuallyFixedPool;
        }
        service.execute(new Runnable()
        {
            @Override
            public void run()
            {
                String portType = siteInfo.getPort_type();
                if (!TextUtils.isEmpty(portType))
                {
                    UpdateStatusAbstractProtocol protocol = ProtocolFactory
                            .getProtocolEntity(portType);
                    // Status taken before the request, kept to compare with afterwards.
                    StatusResult statusResult = protocol.getStatus(siteInfo, null, mServerMonitor);
                    String isNormal = statusResult.isNormal();
                    // Makes the request and returns its log. The fragment is passed as the
                    // listener in both automatic and manual mode.
                    LogInfo log = protocol.accessServer(siteInfo, mServerMonitor, autoRequest,
                            MonitoringFragment.this);
                    // A request time of 0 means no request time was recorded, and the status
                    // comparison is skipped.
                    if (log.getRequest_time() != 0)
                    {
                        // Reads the site row again and derives its status after the request.
                        Cursor siteCursor = mServerMonitor.mDateBaseAdapter.getSiteById(siteInfo.getId());
                        SiteInfo site = null;
                        StatusResult newStatusResult = null;
                        if (siteCursor != null && siteCursor.moveToFirst())
                        {
                            site = new SiteInfo(siteCursor);
                            newStatusResult = protocol.getStatus(site, null, mServerMonitor);
                        }
                        if (siteCursor != null)
                        {
                            siteCursor.close();
                        }

                        // A site deleted while its request ran keeps its old status: no change to tell of
                        String newIsNormal = newStatusResult == null ? isNormal : newStatusResult.isNormal();
                        // Notify listeners when the site's status has changed
                        if (!(newIsNormal.equals(isNormal)))
                        {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            // The old value is the site as it was before the request; the new
                            // value is the row just read, or null if that row is gone.
                            bundle.putSerializable("old_site_info", siteInfo);
                            bundle.putSerializable("new_site_info", site);
                            bundle.putString("log_record", log.getLog_record());
                            // Explicit component plus action, so the broadcast goes to
                            // StatusReceive.
                            intent.setAction("com.telmelio.servermonitorplus.STATUSRECEIVE");
                            intent.setClass(mServerMonitor, StatusReceive.class);
                            intent.putExtras(bundle);
                            mServerMonitor.sendBroadcast(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the worker thread that finished a request. Example: 3 of 8 finished gives 0.375,
     * then 37 percent. At 8 of 8 the value is 100; the main-thread runnable resets the count and
     * hides the bar. Every call also starts a full reload of the grid.
     */
    private void updateProgress()
    {
        synchronized (mFinishedCountLock)
        {
            mRequestManuallyFinishedCount++;
        }
        double rate = mRequestManuallyFinishedCount / (mRequestManuallyTotalCount * 1.0);
        final int progress = (int) (rate * 100);
        // Posted to mHandler because worker threads must not touch the progress bar.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                mProgressBar.setProgress(progress);
                if (progress == 100)
                {
                    mRequestManuallyFinishedCount = 0;
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        refreshGridView(REFRESH_GRIDVIEW);
    }

    /**
     * Requests the first monitored pre-check site on the calling thread, then reads its row again
     * and turns its isNormal string into a status code. The result is posted to the banner and
     * returned. With no pre-check site it returns -1, so refreshAll requests no other sites.
     */
    private int checkPreCheckSites(boolean isAuto)
    {
        int preCheckStatus = -1;

        Cursor mCursor = mServerMonitor.mDateBaseAdapter
                .getPrecheckSitesByMonitoring();
        if (mCursor != null && mCursor.moveToFirst())
        {
            SiteInfo siteInfo = new SiteInfo(mCursor);
            // Only the first row is used, so the cursor is closed as soon as it has been read.
            mCursor.close();
            UpdateStatusAbstractProtocol protocol = ProtocolFactory
                    .getProtocolEntity(siteInfo.getPort_type());
            // Automatic checks pass no listener, so they don't count toward progress. Manual
            // checks pass this fragment, which counts the pre-check site toward the total set in
            // requestSites.
            if (isAuto)
            {
                protocol.accessServer(siteInfo, getActivity(), true, null);
            }
            else
            {
                protocol.accessServer(siteInfo, getActivity(), false, this);
            }

            Cursor cursor = mServerMonitor.mDateBaseAdapter
                    .getSiteById(siteInfo.getId());
            if (cursor != null && cursor.moveToFirst())
            {
                SiteInfo site = new SiteInfo(cursor);
                cursor.close();
                // "normal" maps to 3, "false" to 2 and "unknown" to 1. Any other string leaves the
                // result at -1.
                StatusResult statusResult = protocol.getStatus(site, mData, mServerMonitor);
                String isNormal = statusResult.isNormal();
                if (isNormal.equals("normal"))
                {

                    preCheckStatus = PRE_CHECK_STATUS_NORMAL;
                }
                else if (isNormal.equals("false"))
                {
                    preCheckStatus = PRE_CHECK_STATUS_ERROR;
                }
                else if (isNormal.equals("unknown"))
                {
                    preCheckStatus = PRE_CHECK_STATUS_UNKNOWN;
                }
                Log.d("PRECHECK", preCheckStatus + "");

                final String preCheckStatusText = statusResult.getStatusString();

                // arg1 carries the status code and obj carries the text. MyHandler's
                // REFRESH_GRIDVIEW case repaints the banner with them on the main thread.
                Message message = mHandler.obtainMessage();
                message.what = REFRESH_GRIDVIEW;
                message.arg1 = preCheckStatus;
                message.obj = preCheckStatusText;
                mHandler.sendMessage(message);
            }

        }

        return preCheckStatus;

    }

    /**
     * Returns -1 when offline and 0 otherwise. When offline it posts NO_NETWORK for the banner and
     * toast, and writes a zero log row for every monitored site.
     */
    private int networkUnAvaliableOperation()
    {
        int status = 0;
        if (!IsInternet.isNetworkAvalible(mActivity))
        {
            // Shows the unknown banner and the no-network toast through MyHandler, since this
            // method runs off the main thread.
            Message message = new Message();
            message.what = NO_NETWORK;
            mHandler.sendMessage(message);
            status = -1;

            Cursor mCursor = mServerMonitor.mDateBaseAdapter
                    .getSitesByMonitoring();

            if (mCursor != null && mCursor.moveToFirst())
            {
                try
                {
                    // Each monitored site gets a zero log row with the current time, the same rows
                    // that insertUnknownData writes.
                    for (int i = 0; i < mCursor.getCount(); i++)
                    {
                        SiteInfo siteInfo = new SiteInfo(mCursor);

                        long time = System.currentTimeMillis();
                        LogInfo logInfo = new LogInfo(0, siteInfo.getId(), "0", 0, 0,
                                time, "", 0, "", 0);
                        mServerMonitor.mDateBaseAdapter.insertLog(logInfo);
                        mCursor.moveToNext();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                mCursor.close();

            }
            else
            {
                if (mCursor != null)
                {
                    mCursor.close();
                }

            }
        }
        return status;
    }

    /**
     * Inflates the layout, sets the grid's column count and the action bar, and wires the banner
     * click. After 500 ms it fills mData with placeholder entries and creates the first adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The host must be a ServerMonitorPlusActivity; the casts here and for the action bar
        // depend on it.
        Log.i("MonitoringFragment onCreateView");
        ((ServerMonitorPlusActivity) getActivity())
                .setCurrentFragment(MonitoringFragment.this);

        mMonitoringView = inflater.inflate(R.layout.frag_monitoring, null);

        TextView presitname = (TextView) mMonitoringView.findViewById(R.id.precheck_site_name);
        // Makes the pre-check name focusable and gives it the tvfocusbg background.
        presitname.setFocusable(true);
        presitname.setBackgroundResource(R.drawable.tvfocusbg);

        mGridView = (GridView) mMonitoringView.findViewById(R.id.monitoring_griview);

        mLastRefreshTime = (TextView) mMonitoringView
                .findViewById(R.id.request_time);

        // Must follow the findViewById for mGridView, because setItem configures that grid.
        setItem();
        mProgressBar = (ProgressBar) mMonitoringView
                .findViewById(R.id.request_progress);
        actionBar = ((ServerMonitorPlusActivity) getActivity()).getSupportActionBar();


        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setTitle(getResources().getString(R.string.app_name));

        actionBar.setDisplayShowCustomEnabled(false);

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.black)));

        setHasOptionsMenu(true);

        mPrecheckSiteMark = (ImageView) mMonitoringView
                .findViewById(R.id.precheck_site_mark);
        mPrecheckSiteName = (TextView) mMonitoringView
                .findViewById(R.id.precheck_site_name);
        mPrecheckStatus = (TextView) mMonitoringView
                .findViewById(R.id.precheck_status);
        mPrecheckLinearLayout = (LinearLayout) mMonitoringView
                .findViewById(R.id.precheckview);

        // A tap on the banner opens StatusActivity for the first monitored pre-check site, marked
        // as pre-check. If there is none, nothing opens.
        mPrecheckLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent statusIntent = new Intent(mActivity, StatusActivity.class);
                Cursor cursor = mServerMonitor.mDateBaseAdapter
                        .getPrecheckSitesByMonitoring();

                if (cursor != null && cursor.moveToFirst())
                {
                    SiteInfo siteInfo = new SiteInfo(cursor);
                    cursor.close();
                    int siteId = siteInfo.getId();
                    statusIntent.putExtra("intent_site_id", siteId);
                    statusIntent.putExtra("PrecheckMark", true);
                    startActivity(statusIntent);
                }
                else
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        });

        mGridView.requestFocus();
        // The handler is created on the main thread, so the delayed setup can touch views
        // directly.
        Handler mhandler = new Handler();
        mhandler.postDelayed(new Runnable()
        {
            public void run()
            {
                // Skipped if the fragment was detached during the delay.
                if (mActivity != null)
                {
                    try
                    {
                        Cursor cursor = mServerMonitor.mDateBaseAdapter.getNotIsPrecheckSitesByMonitoring();
                        if (cursor != null && cursor.moveToFirst())
                        {
                            for (int i = 0; i < cursor.getCount(); i++)
                            {
                                SiteInfo siteInfo = new SiteInfo(cursor);
                                StatusResult status = new StatusResult();
                                if (siteInfo.isIs_server())
                                {
                                    status.setSiteType("server");
                                }
                                else
                                {
                                    status.setSiteType("website");
                                }
                                // Builds the id in the form "#7", which every parse turns back
                                // into 7 with substring(1).
                                status.setSiteId("#" + siteInfo.getId());
                                status.setStatusString(getString(R.string.unknown));
                                status.setSiteName(siteInfo.getSite_name());
                                status.setStatusString("");

                                mData.add(status);
                                cursor.moveToNext();
                            }
                            cursor.close();
                        }
                        else
                        {
                            if (cursor != null)
                            {
                                cursor.close();
                            }
                        }
                        mSort = mPreferences.getInt(SORT_BY, 0);
                        sortGridViewByData(mData, mSort);
                        // This is the first adapter. Until it exists, refreshGridView and
                        // getCursorByKindOFSelect do nothing.
                        mMonitoringBaseAdapter = new MonitoringBaseAdapter(
                                getActivity(), mData);
                        mGridView.setAdapter(mMonitoringBaseAdapter);

                        LoadPreCheckView();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);

        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        return mMonitoringView;
    }

    /**
     * Finds the site in the list the grid is showing, stores its id in mId and opens the action
     * mode for it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id)
    {
        // The grid shows the list of the currently selected kind of sites
        List<StatusResult> shownData = mData;
        if (CURRENT_KIND_OF_SITE == ERROR_SITE)
        {
            shownData = mErrorData;
        }
        else if (CURRENT_KIND_OF_SITE == NORMAL_SITE)
        {
            shownData = mNormalData;
        }
        mId = Integer.parseInt(shownData.get(position).getSiteId().substring(1));

        // Keeps the pressed tile so that the action mode can highlight it and restore its
        // background afterwards.
        actionModeOfEpicProportions = new AnActionModeOfEpicProportions(
                view, position);
        mMode = getActivity().startActionMode(actionModeOfEpicProportions);
        return true;

    }

    /**
     * Uses a minimum height of 300 and picks the columns from the UI mode and the screen shape. A
     * square screen counts as landscape because of >=. The return value is 1 in every case.
     */
    int setItem()

    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        UiModeManager uiModeManager = (UiModeManager) getContext().getSystemService(Context.
                UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            mGridView.setMinimumHeight(300);
            if (dm.widthPixels >= dm.heightPixels)
            {
                mGridView.setNumColumns(XLARGE_SCREEN_ITEM);

            }
            else
            {
                mGridView.setNumColumns(NARROW_SCREEN_ITEM);

            }
        }
        else
        {
            mGridView.setMinimumHeight(300);
            if (dm.widthPixels >= dm.heightPixels)
            {
                mGridView.setNumColumns(WIDE_SCREEN_ITEM);
            }
            else
            {
                mGridView.setNumColumns(NARROW_SCREEN_ITEM);
            }
        }

        return ALL_SITE;
    }

    /**
     * Copies the site under its name plus a space and the "copy" string, and stores it as a new
     * site. One field is passed as 0 instead of being copied. Returns what insertSite returns,
     * which the copy action casts to int and uses as the new id.
     */
    public long insertData(SiteInfo info)
    {
        siteInfo = new SiteInfo(
                info.getId(),
                (info.getSite_name() + " " + getResources().getString(R.string.copy)),
                info.getSite_address(),
                info.isIs_server(),
                info.getPort_type(),
                info.getServer_port(),
                info.getMonitor_interval(),
                info.isIs_monitoring(),
                info.getStatus_codes(),
                info.getNext_request_time(),
                info.getCreate_time(),
                info.getUpdate_time(),
                info.isPrecheck(),
                info.getOther2(),
                0,
                info.getRequest_time(),
                info.getStatus_code(),
                info.getPriority_code(),
                info.getCategory_code(),
                info.getProtocol_content(),
                info.getProtocol_identity());
        return mServerMonitor.mDateBaseAdapter.insertSite(siteInfo);
    }

    /**
     * Sends one broadcast for each of the three widget refresh actions, so each widget kind can
     * redraw.
     */
    private void refreshWidgets()
    {
        Intent sIntent = new Intent();
        sIntent.setAction(WidgetData.REFRESH_ACTION);
        getActivity().sendBroadcast(sIntent);

        Intent lIntent = new Intent();
        lIntent.setAction(WidgetData.REFRESH_ACTION_LARGE_WIDGET);
        getActivity().sendBroadcast(lIntent);

        Intent nIntent = new Intent();
        nIntent.setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET);
        getActivity().sendBroadcast(nIntent);
    }

    /**
     * Carries the banner's resources from LoadPreCheckView to the UI thread and applies them there
     * in one run.
     */
    private class LoadPreCheck implements Runnable
    {

        /**
         * Color and drawable resource ids, not color values. run resolves them.
         */
        int backgroundColor;
        int siteMarkDrawable;
        String siteName;
        String statusString;
        int siteNameColor;
        int siteStatusColor;
        int textSize;

        LoadPreCheck(int backgroundColor, int siteMarkDrawable, String siteName, String statusString,
                int siteNameColor, int siteStatusColor, int textSize)
        {
            this.backgroundColor = backgroundColor;
            this.siteMarkDrawable = siteMarkDrawable;
            this.siteName = siteName;
            this.statusString = statusString;
            this.siteNameColor = siteNameColor;
            this.siteStatusColor = siteStatusColor;
            this.textSize = textSize;

        }

        @Override
        public void run()
        {
            mPrecheckLinearLayout.setBackgroundResource(backgroundColor);
            mPrecheckSiteMark.setImageDrawable(ContextCompat.getDrawable(mActivity,
                    siteMarkDrawable));
            mPrecheckSiteName.setText(siteName);
            mPrecheckStatus
                    .setText(statusString);
            mPrecheckSiteName.setTextColor(getResources().getColor(
                    siteNameColor));
            mPrecheckStatus.setTextColor(getResources().getColor(
                    siteStatusColor));
            // setTextSize with one argument uses scaled pixels. The refresh-time label gets the
            // same size.
            mPrecheckSiteName.setTextSize(textSize);
            mPrecheckStatus.setTextSize(textSize);
            mLastRefreshTime.setTextSize(textSize);

        }

    }

    /**
     * Fills the banner from the first monitored pre-check site, with running colors by default.
     * "unknown" uses the unknown text and colors, and "false" uses the down colors with the status
     * text. Any other value, such as "normal", keeps the running colors with the status text.
     */
    private void LoadPreCheckView()
    {
        Log.i("hi", "LoadPreCheckView");
        Cursor PreCheckMonitoringCursor = mServerMonitor.mDateBaseAdapter
                .getPrecheckSitesByMonitoring();
        if (PreCheckMonitoringCursor != null
                && PreCheckMonitoringCursor.moveToFirst())
        {
            SiteInfo siteInfo = new SiteInfo(PreCheckMonitoringCursor);

            mPrecheckSiteMark
                    .setImageDrawable(ContextCompat.getDrawable(mActivity,
                            R.drawable.ic_precheck));

            PreCheckMonitoringCursor.close();
            String preCheckResult;
            String siteName = siteInfo.getSite_name();
            String statusString;
            int backgroundColor = R.color.siteRunningBackground;
            int siteNameColor = R.color.siteRunningNameTextColor;
            int siteStatusColor = R.color.siteRunningStatusTextColor;
            int siteMarkDrawable = R.drawable.ic_precheck;
            // 16 on tablets and 13 on other devices.
            int textSize = 16;
            if (!PublicFunction.isTablet(mActivity))
            {
                textSize = 13;
            }
            UpdateStatusAbstractProtocol protocol = ProtocolFactory
                    .getProtocolEntity(siteInfo.getPort_type());

            StatusResult statusResult = protocol.getStatus(siteInfo, mData, mServerMonitor);
            String isNormal = statusResult.isNormal();
            if (isNormal.equals("unknown"))
            {
                preCheckResult = getString(R.string.unknown);
                statusString = preCheckResult;
                backgroundColor = R.color.siteUnknowBackground;
                siteMarkDrawable = R.drawable.ic_precheck_unknown;
                siteNameColor = R.color.siteUnknowNameTextColor;
                siteStatusColor = R.color.siteUnknowStatusTextColor;
            }
            else
            {
                statusString = statusResult.getStatusString();
                if (isNormal.equals("false"))
                {
                    backgroundColor = R.color.siteDownBackground;
                    siteMarkDrawable = R.drawable.ic_precheck_failed;
                    siteNameColor = R.color.siteDownNameTextColor;
                    siteStatusColor = R.color.siteDownStatusTextColor;

                }

            }

            LoadPreCheck loadPreCheck = new LoadPreCheck(backgroundColor, siteMarkDrawable, siteName,
                    statusString, siteNameColor, siteStatusColor, textSize);
            // runOnUiThread runs the update at once when called on the UI thread, as it is from
            // the delayed setup.
            mActivity.runOnUiThread(loadPreCheck);

        }

    }

    /**
     * A reload of all sites: it merges fresh statuses into mData and redraws.
     */
    Runnable runnableAll = new Runnable()
    {
        @Override
        public void run()
        {
            Cursor cursor = getCursorByKindOFSelect(ALL_SITE);

            sendMessageWhenRunnableFinished(cursor);
        }
    };

    /**
     * Sorts mData, marks the "all" filter and posts the rebind. No database read is made.
     */
    Runnable runnableAllOptionClick = new Runnable()
    {
        @Override
        public void run()
        {
            mSort = mPreferences.getInt(SORT_BY, 0);

            sortGridViewByData(mData, mSort);
            CURRENT_KIND_OF_SITE = ALL_SITE;

            itemClickHandler.sendEmptyMessage(ALL_SITE_OPTION_CLICK);

        }
    };

    Runnable runnableErrorOptionClick = new Runnable()
    {
        @Override
        public void run()
        {
            refreshError();

        }
    };

    Runnable runnableNormalOptionClick = new Runnable()
    {
        @Override
        public void run()
        {
            refreshNormal();

        }
    };

    /**
     * Reloads mData, then rebuilds whichever filtered list is active so that it matches the fresh
     * data.
     */
    Runnable runnableRequestManually = new Runnable()
    {
        @Override
        public void run()
        {
            Cursor cursor = getCursorByKindOFSelect(ALL_SITE);

            sendMessageWhenRunnableFinished(cursor);

            if (CURRENT_KIND_OF_SITE == ERROR_SITE)
            {
                refreshError();
            }

            if (CURRENT_KIND_OF_SITE == NORMAL_SITE)
            {
                refreshNormal();
            }

        }
    };

    /**
     * Reloads and refilters as runnableRequestManually does, then cancels and nulls the static
     * timer and task and starts ServerMonitorPlusActivity again.
     */
    Runnable runnableRefreshManually = new Runnable()
    {
        @Override
        public void run()
        {
            Cursor cursor = getCursorByKindOFSelect(ALL_SITE);

            sendMessageWhenRunnableFinished(cursor);

            if (CURRENT_KIND_OF_SITE == ERROR_SITE)
            {
                refreshError();
            }

            if (CURRENT_KIND_OF_SITE == NORMAL_SITE)
            {
                refreshNormal();
            }
            if (countDownTimer != null)
            {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            if (countDownTask != null)
            {
                countDownTask.cancel();
                countDownTask = null;
            }

            Intent intent = new Intent(mActivity, ServerMonitorPlusActivity.class);
            mActivity.startActivity(intent);

        }
    };

    /**
     * Sorts the list for the active filter by the saved order.
     */
    Runnable sortRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            switch (CURRENT_KIND_OF_SITE)
            {
                case ALL_SITE:
                    sortGridView(ALL_SITE);
                    break;

                case ERROR_SITE:
                    sortGridView(ERROR_SITE);
                    break;

                case NORMAL_SITE:
                    sortGridView(NORMAL_SITE);
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Starts the runnable for the given mode on a new thread. 1 reloads all, 2 and 3 rebuild the
     * error or normal list, 4 reloads and refilters, 5 reloads, refilters and restarts the
     * activity. Nothing happens before the first adapter exists, about 500 ms after the view is
     * created.
     */
    private void refreshGridView(int mode)
    {
        Log.i("hi", "refreshGridView");
        mSort = mPreferences.getInt(SORT_BY, 0);
        if (mMonitoringBaseAdapter != null)
        {
            switch (mode)
            {
                case 1:
                    new Thread(runnableAll).start();
                    break;
                case 2:
                    new Thread(runnableErrorOptionClick).start();
                    break;
                case 3:
                    new Thread(runnableNormalOptionClick).start();
                    break;
                case REFRESH_GRIDVIEW:
                    new Thread(runnableRequestManually).start();
                    break;
                case REFRESH_GRIDVIEW_AND_RESTART_ACTIVITY:
                    new Thread(runnableRefreshManually).start();
                    break;
                default:
                    break;
            }
            Log.i("hi", "refreshGridView-finish");
        }
    }

    /**
     * Returns a cursor of monitored sites other than the pre-check site for the given kind. It
     * returns null before the first adapter exists or for an unknown mode, and
     * sendMessageWhenRunnableFinished accepts null.
     */
    private Cursor getCursorByKindOFSelect(int mode)
    {
        mSort = mPreferences.getInt(SORT_BY, 0);
        Cursor cursor = null;
        if (mMonitoringBaseAdapter != null)
        {
            switch (mode)
            {
                case ALL_SITE:
                    cursor = mServerMonitor.mDateBaseAdapter.getNotIsPrecheckSitesByMonitoring();
                    break;
                case ERROR_SITE:
                    cursor = mServerMonitor.mDateBaseAdapter.getNotIsPrecheckErrorSitesyMonitoring();
                    break;
                case NORMAL_SITE:
                    cursor = mServerMonitor.mDateBaseAdapter.getNotIsPrecheckNormalSites();
                    break;
                default:
                    break;
            }
        }
        return cursor;
    }

    /**
     * Contextual menu for the long-pressed tile, which acts on the site in mId.
     */
    private final class AnActionModeOfEpicProportions implements
            ActionMode.Callback
    {
        View view;

        int position;

        Drawable drawable;

        public AnActionModeOfEpicProportions(View view, int position)
        {
            this.view = view;
            this.position = position;
            // Saves the tile's background so that onDestroyActionMode can put it back after the
            // blue highlight.
            this.drawable = view.getBackground();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.home_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            view.setBackgroundResource(R.color.blue);
            // Returning false tells the system the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.menu_copy:
                {
                    // Copies the row for mId, if it still exists, and gives the in-memory copy the
                    // id the insert returned.
                    Cursor siteCursor = mServerMonitor.mDateBaseAdapter.getSiteById(mId);
                    if (siteCursor != null && siteCursor.moveToFirst())
                    {

                        siteInfo = new SiteInfo(siteCursor);
                        siteInfo.setId((int) insertData(siteInfo));
                        siteCursor.close();
                    }
                    else
                    {
                        if (siteCursor != null)
                        {
                            siteCursor.close();
                        }
                    }
                    // The timer is static, so it is stopped before the activity is started again.
                    if (countDownTimer != null)
                    {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }

                    if (countDownTask != null)
                    {
                        countDownTask.cancel();
                        countDownTask = null;
                    }

                    Intent intent = new Intent(getActivity(), ServerMonitorPlusActivity.class);
                    startActivity(intent);
                }
                break;
                case R.id.menu_close:
                {
                    // Turns off monitoring for the site without deleting it, then starts the
                    // activity again and refreshes the widgets.
                    mServerMonitor.mDateBaseAdapter.updateSite(
                            mId, new String[] {"is_monitoring"}, new int[] {0});

                    Intent intent = new Intent(getActivity(), ServerMonitorPlusActivity.class);
                    startActivity(intent);

                    refreshWidgets();

                }
                break;
                case R.id.menu_delete:
                {

                    // Deletes only after confirmation. Cancel just closes the dialog.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage(getString(R.string.whether_delete)).setTitle(
                            getString(R.string.delete));
                    alertDialog.setPositiveButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mServerMonitor.mDateBaseAdapter.deleteSiteById(mId);

                                    mMonitoringBaseAdapter.notifyDataSetChanged();
                                    Intent intent = new Intent(getActivity(),
                                            ServerMonitorPlusActivity.class);
                                    startActivity(intent);

                                    refreshWidgets();

                                }
                            });
                    alertDialog.setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            });

                    alertDialog.create();
                    alertDialog.show();

                }
                break;

                case R.id.menu_manual_sort:
                {
                    Intent manualSortIntent = new Intent(mActivity,
                            ServerSortByManualActivity.class);
                    startActivity(manualSortIntent);
                }
                break;

                default:
                    break;
            }
            // Every item, handled or not, closes the action mode.
            mode.finish();

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Repaints the banner for status 1 (unknown), 2 (error) or 3 (normal). Any other value,
     * including -1, leaves it unchanged. It touches views, so it is called from MyHandler.
     */
    private void refreshPreCheckView(int status, String statusText)
    {
        Log.i("hi", "refreshPreCheckView");
        switch (status)
        {
            case PRE_CHECK_STATUS_UNKNOWN:
                mPrecheckStatus.setText(statusText);
                mPrecheckLinearLayout.setBackgroundResource(R.color.siteUnknowBackground);
                mPrecheckSiteMark.setImageDrawable(ContextCompat.getDrawable(
                        mActivity, R.drawable.ic_precheck_unknown));
                mPrecheckSiteName.setTextColor(getResources().getColor(R.color.siteUnknowNameTextColor));
                mPrecheckStatus.setTextColor(getResources().getColor(R.color.siteUnknowStatusTextColor));
                break;
            case PRE_CHECK_STATUS_ERROR:
                mPrecheckStatus.setText(statusText);
                mPrecheckLinearLayout.setBackgroundResource(R.color.siteDownBackground);
                mPrecheckSiteMark.setImageDrawable(ContextCompat.getDrawable(mActivity,
                        R.drawable.ic_precheck_failed));
                mPrecheckSiteName.setTextColor(getResources().getColor(R.color.siteDownNameTextColor));
                mPrecheckStatus.setTextColor(getResources().getColor(R.color.siteDownStatusTextColor));

                break;

            case PRE_CHECK_STATUS_NORMAL:
                mPrecheckStatus.setText(statusText);
                mPrecheckLinearLayout.setBackgroundResource(R.color.siteRunningBackground);
                mPrecheckSiteMark.setImageDrawable(ContextCompat.getDrawable(mActivity,
                        R.drawable.ic_precheck));
                mPrecheckSiteName.setTextColor(mActivity.getResources().getColor(R.color.siteRunningNameTextColor));
                mPrecheckStatus.setTextColor(mActivity.getResources().getColor(R.color.siteRunningStatusTextColor));
                break;
            default:
                break;
        }

    }

    /**
     * Handles the timer ticks and the background results that change views. Codes: 1 offline, 2
     * refresh with toast, 3 countdown tick, 4 banner repaint, 5 hide progress. It holds the
     * fragment weakly.
     */
    private static class MyHandler extends Handler
    {

        private final WeakReference<MonitoringFragment> myFragment;

        public MyHandler(MonitoringFragment mfragment)
        {
            Log.i("fragment.mfragment()", mfragment + "");
            myFragment = new WeakReference<MonitoringFragment>(mfragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MonitoringFragment fragment = myFragment.get();
            Activity activity = fragment.mActivity;
            switch (msg.what)
            {
                case 2:
                    // Marks the fragment as refreshing before the reload, so the invalidated menu
                    // shows the spinner.
                    fragment.isRefreshing = true;
                    activity.invalidateOptionsMenu();

                    try
                    {
                        fragment.refreshGridView(REFRESH_GRIDVIEW);
                        Toast.makeText(fragment.getActivity(), R.string.refresh_successfully, Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
                case NO_NETWORK:
                    try
                    {
                        Log.i("hi", "开始处理消息1");
                        fragment.refreshPreCheckView(PRE_CHECK_STATUS_UNKNOWN,
                                activity.getString(R.string.unknown));
                        Toast.makeText(activity,
                                activity.getString(R.string.no_network_reminder),
                                Toast.LENGTH_SHORT).show();
                        Log.i("hi", "消息1处理完毕");
                    }
                    catch (Exception e)
                    {

                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // Time left until the refresh. With a 300000 ms interval set at time T, a tick
                    // at T + 299500 shows 500 ms; a tick at T + 300200 gives -200 and starts a
                    // refresh.
                    long milli = fragment.countDownTime
                            - System.currentTimeMillis();

                    if (milli <= 0)
                    {

                        // Sets the next deadline before starting the reload, so the ticks that
                        // follow count down from a full interval.
                        fragment.countDownTime = System.currentTimeMillis()
                                + fragment.mInteval;
                        try
                        {
                            // Reloads mData, then starts the active filter's runnable as a
                            // separate thread.
                            fragment.refreshGridView(1);

                            if (CURRENT_KIND_OF_SITE == ERROR_SITE)
                            {
                                fragment.refreshGridView(2);
                            }

                            if (CURRENT_KIND_OF_SITE == NORMAL_SITE)
                            {
                                fragment.refreshGridView(3);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }

                    try
                    {
                        String nextrefresh = activity.getString(R.string.next_refresh);

                        // Uses milli as computed above, before any reset on this tick.
                        fragment.mLastRefreshTime.setText(nextrefresh + " " + TimeFormatter.TimeFormat(milli));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case REFRESH_GRIDVIEW:
                    try
                    {
                        int status = msg.arg1;
                        String statusText = (String) msg.obj;
                        fragment.refreshPreCheckView(status, statusText);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case REFRESH_GRIDVIEW_AND_RESTART_ACTIVITY:
                    // Clears and hides the progress bar when refreshAll took a fallback path and
                    // no site requests were made.
                    fragment.mProgressBar.setProgress(0);
                    fragment.mProgressBar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onDetach()
    {
        // Background code checks mActivity for null, so clearing it stops work that started before
        // the detach.
        mActivity = null;

        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        Log.i("MonitoringFragment onDestroy");
        mActivity = null;
        // Unregisters both receivers registered in onCreate.
        manager.unregisterReceiver(RefreshPrecheckReceiver);
        lbm.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        Log.i("MonitoringFragment onDestroyOptionsMenu");
        // Cancels the timer and its task. The timer is created again only in onCreate.
        if (countDownTask != null)
        {
            countDownTask.cancel();
        }

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }

        countDownTask = null;
        countDownTimer = null;

        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDestroyView()
    {
        Log.i("MonitoringFragment onDestroyView");
        // Stops the countdown when the view goes, because the ticks write to this view's label.
        if (countDownTask != null)
        {
            countDownTask.cancel();
        }

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }

        countDownTimer = null;
        countDownTask = null;
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        Log.i("hi", "onPause");
        Log.i("MonitoringFragment onPause");
        // Ends the analytics page started in onResume.
        MobclickAgent.onPageEnd("MonitoringFragment");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        MobclickAgent.onPageStart("MonitoringFragment");

        // Reads the interval again in case it changed, and starts a full countdown.
        mInteval = mPreferences.getInt("request_status_interval_data", 300) * 1000;
        countDownTime = System.currentTimeMillis() + mInteval;

        Handler handler = new Handler();
        // The 550 ms delay is longer than the 500 ms setup posted in onCreateView, so the adapter
        // already exists when refreshGridView checks for it.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                refreshGridView(1);
            }
        }, 550);

        Log.i("eeeee", "onResume-finish");
        // Clears any stale spinner state left over from before the pause.
        isRefreshing = false;
    }

    @Override
    public void onStart()
    {
        Log.i("hi", "onStart");
        Log.i("MonitoringFragment onStart");
        super.onStart();
        // Closes an action mode that is still open from an earlier start.
        if (mMode != null)
        {
            mMode.finish();
        }
    }

    @Override
    public void onStop()
    {
        Log.i("MonitoringFragment onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("MonitoringFragment onViewCreated");
        Log.i("hi", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Closes any open action mode, finds the tapped site's id in the list the grid is showing and
     * opens StatusActivity for it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        if (mMode != null)
        {
            mMode.finish();
        }
        Intent statusiIntent = new Intent(mActivity, StatusActivity.class);
        int siteId = Integer.parseInt(mData.get(position).getSiteId().substring(1));

        // The id read from mData above is replaced by the id from the list the grid is showing.
        switch (CURRENT_KIND_OF_SITE)
        {
            case ALL_SITE:
                siteId = Integer.parseInt(mData.get(position).getSiteId().substring(1));
                break;

            case ERROR_SITE:
                siteId = Integer.parseInt(mErrorData.get(position).getSiteId().substring(1));
                break;

            case NORMAL_SITE:
                siteId = Integer.parseInt(mNormalData.get(position).getSiteId().substring(1));
                break;
            default:
                break;
        }


        statusiIntent.putExtra("intent_site_id", siteId);

        startActivity(statusiIntent);


    }

    /**
     * Receives the local broadcast registered in onCreate, on the main thread, and shows the
     * pre-check site name it carries.
     */
    private final BroadcastReceiver RefreshPrecheckReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String siteName = intent.getStringExtra(SITE_NAME);
            mPrecheckSiteName.setText(siteName);

        }

    };
}
