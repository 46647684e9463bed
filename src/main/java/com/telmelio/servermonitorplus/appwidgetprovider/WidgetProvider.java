package com.telmelio.servermonitorplus.appwidgetprovider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telmelio.servermonitorplus.service.WidgetBackgroundService;

/**
 * Home-screen widget showing the status of one chosen site (picked in WidgetConfigActivity). A
 * tap opens that site's status screen.
 */
public class WidgetProvider extends AppWidgetProvider {

    public static final String ACTION_WIDGET_CLICK = "action.widget.onclick";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sent by the screens after a site changed.
        if (refreshAction().equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager,
                    appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass())));
        }

        if (clickAction().equals(intent.getAction())) {
            WidgetData.openWidgetSite(context, intent);
        }

        // The superclass turns the system widget actions into onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    protected String refreshAction() {
        return WidgetData.REFRESH_ACTION;
    }

    protected String clickAction() {
        return ACTION_WIDGET_CLICK;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetData.upDateWidgetViews(appWidgetManager, context, appWidgetIds);

        // The service keeps redrawing the widgets every interval.
        context.startService(new Intent(context, WidgetBackgroundService.class));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetData.removeWidgetData(context, appWidgetIds);
        super.onDeleted(context, appWidgetIds);
    }
}
