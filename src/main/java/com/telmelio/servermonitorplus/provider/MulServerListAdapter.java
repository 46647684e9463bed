/*
 * Lists server sites for a multi-select screen, with one checkbox per row. newView stores a
 * ViewHolder as the view's tag, and bindView uses it to set the name, the check state and a server
 * icon. The check state and the site id for each cursor position live in two static maps shared by
 * every instance. Other code can read them through the static getters without holding the adapter.
 * Each new adapter replaces both maps.
 */
package com.telmelio.servermonitorplus.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;

import java.util.HashMap;

public class MulServerListAdapter extends CursorAdapter {

    public class ViewHolder {
        public CheckBox cb;
        public ImageView iv;
        public TextView tv;

    }

    private Context mContext;

    private Cursor mCursor;
    private LayoutInflater inflater = null;

    /**
     * Keyed by cursor position, not by site id.
     */
    private static HashMap<Integer, Boolean> isSelected;
    /**
     * Maps a position to its site id; the value stays 0 until that row has been bound.
     */
    private static HashMap<Integer, Integer> SiteItem;

    private SiteInfo mSiteInfo;

    @SuppressLint("UseSparseArrays")
    public MulServerListAdapter(Context context, Cursor c) {
        super(context, c);
        this.mContext = context;
        this.mCursor = c;
        inflater = LayoutInflater.from(context);
        isSelected = new HashMap<Integer, Boolean>();
        SiteItem = new HashMap<Integer, Integer>();
        initDate();
    }

    // all options are selected by default
    private void initDate() {
        // Every position starts checked, so a three-row cursor gives {0=true, 1=true, 2=true}.
        for (int i = 0; i < mCursor.getCount(); i++) {
            getIsSelected().put(i, true);
            getSiteItem().put(i, 0);
        }
    }

    @Override
    public int getCount() {
        // Counts the cursor passed to the constructor, even if another cursor is swapped in later.
        return mCursor.getCount();
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static HashMap<Integer, Integer> getSiteItem() {
        return SiteItem;
    }

    /**
     * Rows show the new map only when they are next bound.
     */
    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        MulServerListAdapter.isSelected = isSelected;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        mSiteInfo = new SiteInfo(cursor);
        // Records the id as a side effect of binding, so ids exist only for rows the list has
        // already drawn.
        getSiteItem().put(cursor.getPosition(), mSiteInfo.getId());
        holder.tv.setText(mSiteInfo.getSite_name());
        // Unboxing throws if the position has no entry, so the cursor must not gain rows after
        // construction.
        holder.cb.setChecked(getIsSelected().get(cursor.getPosition()));

        holder.iv.setImageDrawable(mContext.getResources().getDrawable(
                R.drawable.ic_server));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;

        if (view == null) {
            ViewHolder holder = new ViewHolder();
            view = inflater
                    .inflate(R.layout.list_multistatus_sitename_item, null);
            holder.tv = (TextView) view.findViewById(R.id.multistatus_site_name);
            holder.cb = (CheckBox) view
                    .findViewById(R.id.checkbox_multistatus_site);
            holder.iv = (ImageView) view
                    .findViewById(R.id.multistatus_site_icon);
            // The holder stays on the view so bindView needs no view lookups of its own.
            view.setTag(holder);
        } else {
            ViewHolder holder = (ViewHolder) view.getTag();
        }
        return view;
    }

}
