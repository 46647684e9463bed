package com.telmelio.servermonitorplus.appwidgetprovider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.activity.StatusActivity;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.ServerPing;

import java.util.Arrays;

/**
 * What the one-site widgets share: the refresh actions the screens broadcast after a change, the
 * drawing of one widget, and the handling of a tap on one.
 */
public class WidgetData {

    public static final String REFRESH_ACTION = "com.telmelio.servermonitorplus.REFRESH_WIDGET";

    public static final String REFRESH_ACTION_LARGE_WIDGET =
            "com.telmelio.servermonitorplus.REFRESH_LARGE_WIDGET";

    public static final String REFRESH_ACTION_SITE_COUNT_WIDGET =
            "com.telmelio.servermonitorplus.REFRESH_SITE_COUNT_WIDGET";

    /**
     * Draws widget appWidgetId for site siteId as its picker first drew it: the small or the large
     * layout by the stored widget type, the site's name and the newest check. A site id of -1 or
     * of a deleted site shows unknown.
     */
    public static void upDateWidgetView(AppWidgetManager appWidgetManager, int siteId, Context context,
                                        int appWidgetId) {
        ServerMonitorPlus serverMonitorPlus = (ServerMonitorPlus) context.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE);
        // Written by the pickers: 0 small, 1 large.
        boolean isLarge = sharedPreferences.getInt("WidgetType" + appWidgetId, 0) == 1;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                isLarge ? R.layout.large_widget_item : R.layout.widget_item);

        SiteInfo siteInfo = null;
        Cursor cursor = serverMonitorPlus.mDateBaseAdapter.getSiteById(siteId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                siteInfo = new SiteInfo(cursor);
            }
            cursor.close();
        }

        if (siteInfo == null) {
            remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_unknow);
            remoteViews.setTextViewText(R.id.txt_widget_status, context.getString(R.string.unknown));
        } else {
            if (isLarge) {
                remoteViews.setTextViewText(R.id.wiget_site_name, siteInfo.getSite_name());
                remoteViews.setImageViewResource(R.id.widget_site_mark,
                        siteInfo.isIs_server() ? R.drawable.ic_server : R.drawable.ic_website);
                remoteViews.setTextViewText(R.id.widget_view_site_id, "#" + siteInfo.getId());
            } else {
                remoteViews.setTextViewText(R.id.widget_name_text, siteInfo.getSite_name());
            }
            setSiteStatus(remoteViews, siteInfo, context);
        }

        // The tap comes back to the widget's provider with the widget id; the widget id is also
        // the request code, so each widget keeps its own PendingIntent.
        Intent intentClick = new Intent();
        if (isLarge) {
            intentClick.setClass(context, WidgetLargeProvider.class);
            intentClick.setAction(WidgetLargeProvider.ACTION_LARGE_WIDGET_CLICK);
        } else {
            intentClick.setClass(context, WidgetProvider.class);
            intentClick.setAction(WidgetProvider.ACTION_WIDGET_CLICK);
        }
        intentClick.putExtra("app_widget_id", (long) appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intentClick,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(isLarge ? R.id.widget_large_layout : R.id.widget_layout, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Status text and icon from the site's newest log, worded as on the pickers.
     */
    private static void setSiteStatus(RemoteViews remoteViews, SiteInfo siteInfo, Context context) {
        ServerMonitorPlus serverMonitorPlus = (ServerMonitorPlus) context.getApplicationContext();
        remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_normal);
        Cursor logStatusCursor = null;
        try {
            logStatusCursor = serverMonitorPlus.mDateBaseAdapter.getLogBySiteId(siteInfo.getId());
            String codes[] = siteInfo.getStatus_codes().split("/");
            if (!logStatusCursor.moveToFirst()) {
                remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_unknow);
                remoteViews.setTextViewText(R.id.txt_widget_status, context.getString(R.string.unknown));
                return;
            }
            LogInfo medLog = new LogInfo(logStatusCursor);

            // A request time of 0 is a check that was never made.
            if (medLog.getRequest_time() == 0) {
                remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_unknow);
                remoteViews.setTextViewText(R.id.txt_widget_status, context.getString(R.string.unknown));
                return;
            }

            String current_status = medLog.getStatus_code();
            boolean is_normal = Arrays.asList(codes).contains(current_status);
            if (current_status.equals("0")) {
                current_status = "";
            }

            String logStatus;
            if (siteInfo.isIs_server()) {
                logStatus = String.format(is_normal ? context.getString(R.string.normal_ping_status)
                        : context.getString(R.string.error_ping_status), medLog.getRequest_time());
            } else {
                logStatus = String.format(is_normal ? context.getString(R.string.normal_website_status)
                        : context.getString(R.string.error_website_status), current_status, medLog.getRequest_time());
            }

            // 1000 and 1001 are the port checks' open and closed codes.
            if (Integer.parseInt(medLog.getStatus_code()) == ServerPing.SERVER_NORMAL) {
                is_normal = true;
                logStatus = String.format(context.getString(R.string.normal_server_status),
                        siteInfo.getServer_port() + "", medLog.getRequest_time());
            }
            if (Integer.parseInt(medLog.getStatus_code()) == ServerPing.SERVER_ERROR) {
                is_normal = false;
                logStatus = String.format(context.getString(R.string.error_server_status),
                        siteInfo.getServer_port() + "", medLog.getRequest_time());
            }

            remoteViews.setTextViewText(R.id.txt_widget_status, logStatus);
            if (!is_normal) {
                remoteViews.setImageViewResource(R.id.image_view_off_or_on, R.drawable.widget_image_eorror);
            }
        } catch (Exception e) {
            // What was drawn so far stays.
            e.printStackTrace();
        } finally {
            if (logStatusCursor != null) {
                logStatusCursor.close();
            }
        }
    }

    /**
     * Redraws every given widget with the site stored for it.
     */
    static void upDateWidgetViews(AppWidgetManager appWidgetManager, Context context, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE);
        for (int i = 0; i < appWidgetIds.length; i++) {
            upDateWidgetView(appWidgetManager, sharedPreferences.getInt("widget_selected_id" + appWidgetIds[i], -1),
                    context, appWidgetIds[i]);
        }
    }

    /**
     * A tap on a widget opens its site's status screen, or the main screen when it has no site.
     */
    static void openWidgetSite(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE);
        long appWidgetId = intent.getLongExtra("app_widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
        int siteId = sharedPreferences.getInt("widget_selected_id" + appWidgetId, -1);
        Intent siteIntent;
        if (siteId == -1) {
            siteIntent = new Intent(context, ServerMonitorPlusActivity.class);
        } else {
            siteIntent = new Intent(context, StatusActivity.class);
            siteIntent.putExtra(ServerMonitorPlus.INTENT_SITE_ID, siteId);
        }
        // Starting an activity from a receiver's context needs a new task.
        siteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(siteIntent);
    }

    /**
     * Forgets the site and the type stored for each removed widget.
     */
    static void removeWidgetData(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE).edit();
        for (int i = 0; i < appWidgetIds.length; i++) {
            editor.remove("widget_selected_id" + appWidgetIds[i]);
            editor.remove("WidgetType" + appWidgetIds[i]);
        }
        editor.commit();
    }
}
