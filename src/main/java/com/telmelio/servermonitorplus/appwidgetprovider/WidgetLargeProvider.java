package com.telmelio.servermonitorplus.appwidgetprovider;

/**
 * Large home-screen widget showing one chosen site (picked in WidgetLargeConfigActivity) with
 * its type, id and status. A tap opens that site's status screen.
 */
public class WidgetLargeProvider extends WidgetProvider {

    public static final String ACTION_LARGE_WIDGET_CLICK = "action.large.widget.onclick";

    @Override
    protected String refreshAction() {
        return WidgetData.REFRESH_ACTION_LARGE_WIDGET;
    }

    @Override
    protected String clickAction() {
        return ACTION_LARGE_WIDGET_CLICK;
    }
}
