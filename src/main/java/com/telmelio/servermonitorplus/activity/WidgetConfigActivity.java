/*
 * Lets the user pick a monitored site for a newly placed small home-screen widget, then draws the
 * widget's first state and confirms the placement. onCreate reads the widget id from the launching
 * intent, marks the result as cancelled and fills a list from the application's shared database
 * adapter. A tap on a row stores the site id and widget type, builds RemoteViews from the site's
 * last log row and hands them to intentClick. intentClick attaches a click broadcast, pushes the
 * views to the widget manager, returns RESULT_OK and finishes, after which onDestroy closes the
 * list cursor and the local adapter.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetAdapter;
import com.telmelio.servermonitorplus.provider.DataBaseAdapter;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.ServerPing;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

public class WidgetConfigActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; the queries in this class go through
     * serverMonitorPlus.mDateBaseAdapter, not this one.
     */
    private DataBaseAdapter dataBaseAdapter;

    private SharedPreferences sharedPreferences;

    /**
     * Application object; supplies the shared mDateBaseAdapter and the activity registry that
     * onCreate fills and onDestroy empties.
     */
    private ServerMonitorPlus serverMonitorPlus;

    /**
     * Only assigned inside the extras check, so it stays 0 when the intent carries no extras.
     */
    private int mAppWidgetId;

    /**
     * Static, so the last picked site id outlives this instance; it is written on every tap before
     * being saved.
     */
    public static int mTheSelectSiteID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        serverMonitorPlus = (ServerMonitorPlus) getApplicationContext();

        dataBaseAdapter = new DataBaseAdapter(this);

        dataBaseAdapter.open();

        setContentView(R.layout.widget_config_layout);

        // Cancelled comes first so that leaving before any tap tells the launcher the placement
        // failed; intentClick replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // The large-widget activity opens the same file, so every key written here carries the
        // widget id to stay apart per widget.
        sharedPreferences = this.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);

        if (extras != null) {

            // The default makes a missing extra land in the invalid-id check below.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID

            );

        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {

            // finish() only asks for the close; initialization and addActivity below still run in
            // this call.
            finish();

        }

        initialization();

        serverMonitorPlus.addActivity(this);

    }

    /**
     * Binds the site_name column of each row from getNotAllPrecheckSites to R.id.site_name;
     * configuration only completes through clickListener.
     */
    private void initialization() {

        // This cursor goes to the adapter; onDestroy closes it.
        Cursor cursor = serverMonitorPlus.mDateBaseAdapter.getNotAllPrecheckSites();

        ListAdapter adapter = new WidgetAdapter(this,

                R.layout.widget_list_item,

                cursor,

                new String[]{"site_name"},

                new int[]{R.id.site_name},

                111

        );

        ListView listView = (ListView) findViewById(R.id.widget_list);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(clickListener);

    }

    public AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            getApplicationContext();

            // The id the adapter reports for the tapped row is used as the site's database id for
            // every query below.
            mTheSelectSiteID = (int) id;

            //保存数据

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // For widget 42 this writes "widget_selected_id42" and "WidgetType42"; type 0 marks
            // the small layout, the large activity writes 1.
            editor.putInt("widget_selected_id" + mAppWidgetId, mTheSelectSiteID);

            editor.putInt("WidgetType" + mAppWidgetId, 0);


            // commit() writes synchronously, so both values are stored before the widget is first
            // drawn.
            editor.commit();

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigActivity.this);


            Cursor cursor = serverMonitorPlus.mDateBaseAdapter.getSiteById(mTheSelectSiteID);


            SiteInfo siteInfo = null;

            // Only the first matching row is read.
            if (cursor.moveToFirst()) {

                siteInfo = new SiteInfo(cursor);

            }


            cursor.close();

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_item);

            String labelName = siteInfo.getSite_name();

            remoteViews.setTextViewText(R.id.widget_name_text, labelName);

            // Default image; later branches swap it for the unknown or error image.
            remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_normal);

            Cursor logStatusCursor = null;

            try {
                logStatusCursor = serverMonitorPlus.mDateBaseAdapter.getLogBySiteId(mTheSelectSiteID);
                String statusCodes = siteInfo.getStatus_codes();
                // Accepted codes are kept as one string split on "/", so "200/301" gives {"200",
                // "301"}; a log code is normal only on an exact string match.
                String codes[] = statusCodes.split("/");
                // A log query with no rows goes to the else branch, which shows the unknown state.
                if (logStatusCursor.moveToFirst()) {

                    //将这个 active 的cursor 移动到最后
                    logStatusCursor.moveToLast();
                    //将value值放入置 我们的数据对象 medLog
                    LogInfo medLog = new LogInfo(logStatusCursor);

                    // A request time of 0 counts as no measurement: unknown text and image, then
                    // the widget is finished without status text.
                    if (medLog.getRequest_time() == 0) {

                        remoteViews.setTextViewText(R.id.txt_widget_status, getResources().getString(R.string.unknown));

                        remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_unknow);

                        intentClick(mAppWidgetId, appWidgetManager, remoteViews);

                        return;

                    }

                    String current_status = medLog.getStatus_code();

                    // Computed before the "0" code is blanked, so "0" counts as normal only if it
                    // appears in the site's list.
                    boolean is_normal = Arrays.asList(codes).contains(current_status);

                    if (medLog.getStatus_code().equals("0")) {

                        current_status = "";

                    }

                    String logStatus;

                    // Servers get the ping text with only the request time; websites get the
                    // status code and the time.
                    if (siteInfo.isIs_server()) {

                        logStatus = String.format(is_normal ? getApplicationContext().getString(R.string.normal_ping_status) :

                                        getApplicationContext().getString(R.string.error_ping_status), medLog.getRequest_time()

                        );

                    } else {

                        // website log

                        logStatus = String.format(is_normal ? getResources().getString(R.string.normal_website_status) :

                                        getResources().getString(R.string.error_website_status), current_status, medLog.getRequest_time()

                        );
                    }

                    // The two ServerPing codes override the text and the flag: SERVER_NORMAL
                    // forces normal, SERVER_ERROR forces error, both with the port, e.g. port 8080
                    // passed as "8080". A code that is not a number makes parseInt throw, which
                    // the catch below takes.
                    if (Integer.parseInt(medLog.getStatus_code()) == ServerPing.SERVER_NORMAL) {

                        is_normal = true;

                        String serverStatus = getResources().getString(R.string.open);

                        logStatus = String.format(getResources().getString(R.string.normal_server_status), siteInfo.getServer_port() + "", medLog.getRequest_time());

                    }

                    if (Integer.parseInt(medLog.getStatus_code()) == ServerPing.SERVER_ERROR) {

                        String serverStatus = getResources().getString(R.string.closed);

                        is_normal = false;

                        logStatus = String.format(getResources().getString(R.string.error_server_status), siteInfo.getServer_port() + "", medLog.getRequest_time());

                    }

                    remoteViews.setTextViewText(R.id.txt_widget_status, logStatus);

                    // Normal results keep widget_image_normal set earlier.
                    if (!is_normal) {

                        remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_eorror);

                    }


                } else {

                    remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_unknow);

                    remoteViews.setTextViewText(R.id.txt_widget_status, getResources().getString(R.string.unknown));

                    intentClick(mAppWidgetId, appWidgetManager, remoteViews);

                    return;

                }

            } catch (Exception e) {

                // Execution then carries on past finally to intentClick, so the widget is still
                // drawn with whatever text and image were set before the failure.
                e.printStackTrace();

            } finally {

                // Also runs on the early returns above, after their intentClick call.
                logStatusCursor.close();

            }

            intentClick(mAppWidgetId, appWidgetManager, remoteViews);

        }
    };

    /**
     * The widget id doubles as the PendingIntent request code, so each widget gets its own
     * broadcast; with one shared code, FLAG_UPDATE_CURRENT would overwrite the app_widget_id extra
     * of the other widgets.
     */
    private void intentClick(long appWidgetId, AppWidgetManager appWidgetManager, RemoteViews remoteViews) {

        Intent intentClick = new Intent();

        Bundle mBundle = new Bundle();

        // Differs from the large widget's "action.large.widget.onclick", so taps on the two kinds
        // can be told apart.
        intentClick.setAction("action.widget.onclick");

        // From API 26 on, the provider (a manifest receiver) gets only broadcasts that name the app.
        intentClick.setPackage(getPackageName());

        mBundle.putLong("app_widget_id", appWidgetId);

        intentClick.putExtras(mBundle);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) appWidgetId, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);

        Intent resultValue = new Intent();

        // The result must carry the widget id with RESULT_OK for the launcher to keep the widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        setResult(RESULT_OK, resultValue);

        finish();

    }

    @Override
    protected void onPause() {
        // Page-timing analytics: the "WidgetConfigActivity" page starts in onResume and ends here.
        super.onPause();
        MobclickAgent.onPageEnd("WidgetConfigActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WidgetConfigActivity");
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onDestroy() {

        // The list's cursor is closed first. Then this closes the adapter opened in onCreate; the
        // queries above go through serverMonitorPlus.mDateBaseAdapter instead.
        ((WidgetAdapter) ((ListView) findViewById(R.id.widget_list)).getAdapter()).getCursor().close();
        dataBaseAdapter.close();
        // Undoes the addActivity call made in onCreate.
        serverMonitorPlus.getAllActivity().remove(this);

        super.onDestroy();

    }


}
