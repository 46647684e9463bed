/*
 * Lists the sites returned by getNotAllPrecheckSites and rebuilds the list on every resume so
 * edits made elsewhere show up. The "+" menu offers Server or Website and opens the matching edit
 * screen with id -1. Tapping a row opens the edit screen for that site's type. Long-pressing a row
 * stores its id in mId and starts a contextual action mode with status, edit and delete. Delete
 * asks for confirmation, removes the site, rebuilds the list and broadcasts refresh actions to
 * three kinds of widget. Page start and end are reported to MobclickAgent in onResume and onPause.
 */
package com.telmelio.servermonitorplus.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.activity.EditWebsiteActivity;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.activity.StatusActivity;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.provider.AllsitesListAdapter;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.Log;
import com.umeng.analytics.MobclickAgent;

public class AllSitesFragment extends ListFragment {

    /**
     * Static, so every instance shares it. The long-press listener sets it and the action-mode
     * items read it.
     */
    private static int mId;

    /**
     * Application object holding the database adapter; set in onCreate before any query runs.
     */
    private ServerMonitorPlus mServerMonitor;

    private View mAllSitesContentView;

    private CursorAdapter mSitesAdapter;

    /**
     * The running contextual mode. It is finished on onStart and on a plain tap so a stale
     * selection does not linger.
     */
    private ActionMode mMode;

    /**
     * Refreshed from getActivity() before each use as the context for dialogs and intents.
     */
    private Activity mAllActivity;

    /**
     * Callback for the latest long press, keeping the pressed row's view so it can be highlighted
     * and reset.
     */
    private AnActionModeOfEpicProportions actionModeOfEpicProportions;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("AllSitesFragment onattach");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.all_site, menu);
        super.onCreateOptionsMenu(menu, inflater);
        Log.i("AllSitesFragment onCreateOptionsMenu");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.i("AllSitesFragment onPrepareOptionsMenu");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("AllSitesFragment onOptionsItemSelected");
        switch (item.getItemId()) {

            case R.id.menu_all_site_add:
                dialog();
                break;
        }

        // The add item is still passed on to super after the dialog opens.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AllSitesFragment onCreate");
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
        mServerMonitor = (ServerMonitorPlus) getActivity().getApplicationContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("AllSitesFragment onCreateView");
        ((ServerMonitorPlusActivity) getActivity()).setCurrentFragment(new AllSitesFragment());
        mAllSitesContentView = inflater.inflate(R.layout.frag_all_sites, null);
        
       
        return mAllSitesContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("AllSitesFragment onActivityCreated");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("AllSitesFragment onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("AllSitesFragment onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("AllSitesFragment onPause");
        MobclickAgent.onPageEnd("AllSitesFragment");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("AllSitesFragment onResume");
        MobclickAgent.onPageStart("AllSitesFragment");// 统计页面

        // The query is re-run on each resume so changes made in the edit screens appear. A new
        // adapter replaces the previous one every time; changeCursor(null) closes its cursor.
        Cursor cur = mServerMonitor.mDateBaseAdapter
                .getNotAllPrecheckSites();
        if (mSitesAdapter != null) {
            mSitesAdapter.changeCursor(null);
        }


        // The three column names map in order onto the three view ids. The trailing 111 is passed
        // to AllsitesListAdapter unchanged.
        mSitesAdapter = new AllsitesListAdapter(getActivity(), R.layout.list_all_sites_item, cur,

                new String[] { "site_name", "site_address", "status_codes" }, new int[] { R.id.site_name,
                        R.id.site_iddress, R.id.site_status_codes }, 111);

        this.setListAdapter(mSitesAdapter);

        // The listener is set again on each resume alongside the new adapter.
        getListView().setOnItemLongClickListener(longClickListener);

    }

    public AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
            // The row id is the site id, narrowed to int for getSiteById and the status screen.
            mId = (int) id;

            actionModeOfEpicProportions = new AnActionModeOfEpicProportions(view,
                    position);
            // Returning true below consumes the long press, so onListItemClick does not also fire.
            mMode = getActivity().startActionMode(actionModeOfEpicProportions);
            return true;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Log.i("AllSitesFragment onStart");

        // Ends an action mode left over from before the fragment was stopped.
        if (mMode != null) {
            mMode.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("AllSitesFragment onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("AllSitesFragment onViewCreated");
    }

    // 点击actionbar的＋弹出dialog
    public void dialog() {
        // 获得当前活动的activity
        mAllActivity = getActivity();
        // Array order matters: index 0 goes to EditServerActivity and index 1 to
        // EditWebsiteActivity in the switch below.
        final String[] array = { "Server", "Website" };
        AlertDialog.Builder builder = new AlertDialog.Builder(mAllActivity);
        // -1 leaves nothing preselected. Picking an item navigates at once, with no OK button.
        builder.setSingleChoiceItems(array, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent mIntent = new Intent();
                Bundle mBundle = new Bundle();
                // -1 is sent in place of an existing site id, which marks the request as adding a
                // new site.
                mBundle.putLong("intent_site_id", -1);
                mIntent.putExtras(mBundle);

                switch (which) {
                    case 0:
                        // 点击的是Server
                        mIntent.setClass(mAllActivity, EditServerActivity.class);

                        startActivity(mIntent);
                        dialog.dismiss();
                        break;
                    case 1:
                        // 点击的是website
                        mIntent.setClass(mAllActivity, EditWebsiteActivity.class);

                        startActivity(mIntent);
                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (mMode != null) {
            mMode.finish();
        }

        // Narrowed to int for the query, while the bundle below carries the original long id.
        int siteid = (int) id;

        mAllActivity = getActivity();

        Cursor mCursor = mServerMonitor.mDateBaseAdapter.getSiteById(siteid);

        // The row is read without checking moveToFirst, so id has to match an existing site.
        mCursor.moveToFirst();
        SiteInfo info = new SiteInfo(mCursor);
        mCursor.close();

        Intent mIntent = new Intent();

        if (info.isIs_server()) {
            // 点击的是server
            mIntent.setClass(mAllActivity, EditServerActivity.class);

        } else {
            // 点击的是website
            mIntent.setClass(mAllActivity, EditWebsiteActivity.class);
        }

        Bundle mBundle = new Bundle();
        mBundle.putLong("intent_site_id", id);
        mIntent.putExtras(mBundle);

        startActivity(mIntent);

    }

    /**
     * Contextual menu for one long-pressed row. It highlights the row while active, acts on the
     * shared mId, and always finishes itself after an item is chosen.
     */
    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

        /**
         * Stored from the long press; the callbacks below do not read it.
         */
        int position;

        View view;

        public AnActionModeOfEpicProportions(View view, int position) {
            this.view = view;
            this.position = position;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.all_sites_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Runs after onCreateActionMode and on each invalidate. Returning false means the menu
            // itself was not changed.
            view.setBackgroundResource(R.color.blue);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.menu_site_longpress_status:
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), StatusActivity.class);

                    Bundle mBundle = new Bundle();
                    // The status screen receives the id as an int, while the edit screens receive
                    // it as a long under the same key, so each reader must use the matching
                    // getter.
                    mBundle.putInt("intent_site_id", mId);
                    intent.putExtras(mBundle);
                    getActivity().startActivity(intent);
                    break;

                case R.id.menu_longpress_edit:

                    mAllActivity = getActivity();

                    Cursor mCursor = mServerMonitor.mDateBaseAdapter.getSiteById(mId);

                    mCursor.moveToFirst();
                    SiteInfo info = new SiteInfo(mCursor);
                    mCursor.close();

                    Intent mIntent = new Intent();

                    if (info.isIs_server()) {
                        // 点击的是server
                        mIntent.setClass(mAllActivity, EditServerActivity.class);

                    } else {
                        // 点击的是website
                        mIntent.setClass(mAllActivity, EditWebsiteActivity.class);
                    }

                    Bundle mBundles = new Bundle();
                    mBundles.putLong("intent_site_id", mId);
                    mIntent.putExtras(mBundles);

                    startActivity(mIntent);

                    break;
                case R.id.menu_longpress_delete:
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            getActivity());

                    alertDialog.setTitle(getString(R.string.whether_delete));
                    // Cancel does nothing beyond letting the dialog dismiss.
                    alertDialog.setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });
                    alertDialog.setPositiveButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Delete, then rebuild the adapter on a fresh cursor as
                                    // onResume does, so the switch positions are read again.
                                    // changeCursor(null) closes the old cursor.
                                    mServerMonitor.mDateBaseAdapter.deleteSiteById(mId);
                                    Cursor sitesCursor = mServerMonitor.mDateBaseAdapter
                                            .getNotAllPrecheckSites();

                                    // Closes the old adapter's cursor before a new adapter
                                    // replaces it, as onResume does.
                                    mSitesAdapter.changeCursor(null);
                                    mSitesAdapter = new AllsitesListAdapter(getActivity(), R.layout.list_all_sites_item, sitesCursor,
                                            new String[] { "site_name", "site_address", "status_codes" }, new int[] { R.id.site_name,
                                                    R.id.site_iddress, R.id.site_status_codes }, 111);
                                    setListAdapter(mSitesAdapter);
                                    // One refresh broadcast goes to each of the three widget
                                    // kinds. WidgetSiteCountProvider.onReceive handles
                                    // REFRESH_ACTION_SITE_COUNT_WIDGET.
                                    Intent i = new Intent();
                                    i.setAction(WidgetData.REFRESH_ACTION);
                                    getActivity().sendBroadcast(i);

                                    Intent iLarge = new Intent();
                                    iLarge.setAction(WidgetData.REFRESH_ACTION_LARGE_WIDGET);
                                    getActivity().sendBroadcast(iLarge);

                                    Intent iSiteCount = new Intent();
                                    iSiteCount.setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET);
                                    getActivity().sendBroadcast(iSiteCount);

                                }
                            });
                    alertDialog.create();
                    alertDialog.show();
                    break;
            }
            // The mode ends as soon as any item is chosen, even before the delete dialog is
            // answered; onDestroyActionMode then clears the highlight.
            mode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes the blue highlight applied in onPrepareActionMode.
            view.setBackgroundResource(R.color.transparent);
        }
    }

}
