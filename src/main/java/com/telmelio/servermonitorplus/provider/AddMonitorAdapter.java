package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;

import com.telmelio.servermonitorplus.R;
import com.rey.material.widget.CheckBox;

/**
 * Cursor adapter for the add-monitor list: name and address come from the from/to columns, and
 * the checkbox shows whether the site is monitored. It writes nothing; the activity flips the box
 * and stores the flag on a row click.
 */
public class AddMonitorAdapter extends SimpleCursorAdapter {

    public AddMonitorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.add_site_checkbox);
        checkBox.setChecked(cursor.getInt(DataBaseAdapter.SiteColumns.IS_MONITORING_INDEX) > 0);
    }
}
