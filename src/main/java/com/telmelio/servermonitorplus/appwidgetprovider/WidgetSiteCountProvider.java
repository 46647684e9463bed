/*
 * Drives a home-screen widget that shows one number over a status background, chosen from the site
 * database held by the ServerMonitorPlus application object. A refresh broadcast or a tap both
 * call onUpdate. onUpdate ignores the ids it is handed, redraws every placed instance of this
 * provider, then starts WidgetBackgroundService; onDisabled stops that service. For each instance,
 * setSiteStatusNumber picks one of three states: warn (from getPrecheckSiteStatus), else error if
 * any monitored site has errors, else normal. Every state also installs the tap PendingIntent,
 * which broadcasts back here to open the main activity.
 */
package com.telmelio.servermonitorplus.appwidgetprovider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.service.WidgetBackgroundService;
import com.telmelio.servermonitorplus.util.ServerPing;

import java.util.Arrays;
import java.util.List;

public class WidgetSiteCountProvider extends AppWidgetProvider {

    public static final String ACTION_SITECOUT_WIDGET = "action.site.count.widget.onclick";

    public static void updateAppWidget(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_site_count_item);

        setSiteStatusNumber(remoteViews, context, appWidgetId, appWidgetManager);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            // Null is passed because onUpdate looks up the placed widget ids itself.
            onUpdate(context, appWidgetManager, null);
        }

        // A tap opens the main screen and then redraws all instances.
        if (ACTION_SITECOUT_WIDGET.equals(intent.getAction())) {
            Intent intentClick = new Intent(context,
                    ServerMonitorPlusActivity.class);
            // A BroadcastReceiver context has no activity task, so NEW_TASK is needed to start an
            // activity from it.
            intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentClick);

            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            onUpdate(context, appWidgetManager, null);

        }

        // The custom actions match none of the standard widget actions, so super only dispatches
        // system events such as APPWIDGET_UPDATE to onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        ComponentName me = new ComponentName(context,
                WidgetSiteCountProvider.class);
        AppWidgetManager mAwm = AppWidgetManager.getInstance(context);
        // With no instances placed the loop does nothing, but the background service below is
        // still started.
        int[] placedWidgetIds = mAwm.getAppWidgetIds(me);
        final int N = placedWidgetIds.length;
        for (int i = 0; i < N; i++) {
            updateAppWidget(context, appWidgetManager, placedWidgetIds[i]);
        }

        context.startService(new Intent(context, WidgetBackgroundService.class));

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed, so nothing is left for the service to refresh.
        context.stopService(new Intent(context, WidgetBackgroundService.class));

        super.onDisabled(context);
    }

    /**
     * Fills remoteViews with the image and count for one instance; the warn check runs first and
     * overrides the error and normal states.
     */
    public static void setSiteStatusNumber(RemoteViews remoteViews,
            Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
        Cursor mCursor = null;
        ServerMonitorPlus mServerMonitor = ((ServerMonitorPlus) context
                .getApplicationContext());
        try {
            mCursor = mServerMonitor.mDateBaseAdapter
                    .getSitesByMonitoring();

            if (getPrecheckSiteStatus(mServerMonitor)) {
                // In the warn state the number shown is the count of all monitored sites, not of
                // the precheck site.
                int warnCount = mCursor.getCount();
                remoteViews.setImageViewResource(R.id.widget_status_background, R.drawable.widget_image_warn);
                remoteViews.setTextViewText(R.id.amount_tv, "" + warnCount);
                setIntentClick(remoteViews, context);

            }else{
            
            Cursor normalCursor = mServerMonitor.mDateBaseAdapter.getNormalSites();

            int normalCount = normalCursor.getCount();
            normalCursor.close();

            mCursor.close();
            Cursor errorCursor = mServerMonitor.mDateBaseAdapter
                    .getErrorSitesByMonitoring();

            int errorCount = errorCursor.getCount();
            errorCursor.close();
            // Example: 5 normal and 0 error sites shows the normal image and "5"; 5 normal and 2
            // error shows the error image and "2".
            if (errorCount == 0) {
                remoteViews.setImageViewResource(R.id.widget_status_background, R.drawable.widget_image_normal);
                remoteViews.setTextViewText(R.id.amount_tv, "" + normalCount);
            } else {
                remoteViews.setImageViewResource(R.id.widget_status_background, R.drawable.widget_image_eorror);
                remoteViews.setTextViewText(R.id.amount_tv, "" + errorCount);
            }
            setIntentClick(remoteViews, context);
            // This branch pushes the views here, and updateAppWidget pushes the same views again
            // after returning.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
         }

        } catch (Exception e) {
            // Any failure leaves whichever image and text were set before it.
            e.printStackTrace();
        } finally {
            mCursor.close();
        }
        
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same PendingIntent. The
     * intent names this provider: from API 26 on, a manifest receiver gets no implicit broadcast.
     */
    public static void setIntentClick(RemoteViews remoteViews, Context context) {
        Intent intentClick = new Intent(context, WidgetSiteCountProvider.class);
        intentClick.setAction(ACTION_SITECOUT_WIDGET);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intentClick, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.widget_count_layout,
                pendingIntent);

    }
    

/**
 * Returns true when the first precheck site looks unhealthy from the last row of its log: request
 * time 0, a status code equal to ServerPing.SERVER_ERROR, or a code absent from the site's
 * slash-separated allowed list. Example: allowed "200/301" with a logged "404" gives true. It
 * returns false when there is no precheck site, and true when the site has no log rows.
 */
public static boolean getPrecheckSiteStatus(ServerMonitorPlus mServerMonitor) {

   
    Cursor cursorPrecheckSite = null;
    boolean is_warn=false;

    try {
        cursorPrecheckSite = mServerMonitor.mDateBaseAdapter
                .getPrecheckSitesByMonitoring();
        if (cursorPrecheckSite != null) {
            if (cursorPrecheckSite.moveToFirst()) {
                SiteInfo siteInfo = new SiteInfo(cursorPrecheckSite);
                // The site cursor is closed once the row has been copied into SiteInfo; the
                // finally block closes it again.
                cursorPrecheckSite.close();
                Cursor logCursor = mServerMonitor.mDateBaseAdapter.getLogBySiteId(siteInfo.getId());
                 
                if (logCursor!=null) {
                    if(logCursor.moveToFirst()){
                        
                    // moveToFirst has already shown the log is non-empty; the last row is the one
                    // that gets judged.
                    logCursor.moveToLast();
                    LogInfo logInfo = new LogInfo(logCursor);
                    logCursor.close();
                    
                    if(logInfo.getRequest_time()==0){
                        is_warn=true;
                    }
                    
                    String[] allocArray = siteInfo.getStatus_codes().split(
                            "/");
                    String logStatusCodes=logInfo.getStatus_code();
                    List <String> allocList=Arrays.asList(allocArray);
                    
                    // parseInt throws on a non-numeric code. The catch below then returns whatever
                    // is_warn held at that point.
                    if (Integer.parseInt(logStatusCodes)==ServerPing.SERVER_ERROR || !allocList.contains(logStatusCodes)){
                        is_warn=true;
                    }
                   
                    }else if(logCursor !=null && !logCursor.moveToFirst()){
                        logCursor.close();
                        is_warn=true;
                    }else if(logCursor !=null){
                        logCursor.close();
                    }
                    }
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        if (cursorPrecheckSite != null) {
            cursorPrecheckSite.close();
        }
        
    }
    return is_warn;

}



}
