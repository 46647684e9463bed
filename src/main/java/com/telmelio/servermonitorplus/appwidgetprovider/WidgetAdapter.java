package com.telmelio.servermonitorplus.appwidgetprovider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The site list of the widget pickers: each row shows site_name, and the row id given to the
 * click listener is the site's _id.
 */
public class WidgetAdapter extends SimpleCursorAdapter {

    public WidgetAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
