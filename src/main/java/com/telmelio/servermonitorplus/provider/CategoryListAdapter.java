/*
 * Binds a cursor of categories to list rows whose check box shows and changes which categories a
 * site belongs to. On each bind, the checked ids are read from the static isExist array. A change
 * of the box updates isExist and sets the public static mCategoryId. It also writes 1 or 0 into
 * the static category flag arrays of AddSiteCategory, EditWebsiteActivity and EditServerActivity,
 * and when mWebsiteID is not -1 it updates the site row through the application's database
 * adapter. Because all these arrays are static, every adapter instance and those screens see the
 * same state.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.AddSiteCategory;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.activity.EditWebsiteActivity;

/**
 * Adapter for a list of Items.
 */
public class CategoryListAdapter extends SimpleCursorAdapter {

    /**
     * Overwritten on each bindView call; the listener uses only the final local id taken from it.
     */
    private CategoryInfo mCategoryInfo;
    private boolean mSelect;
    private Context mContext;
    /**
     * Static, so all instances share one array. The third constructor replaces it, and the first
     * two keep whatever was last set.
     */
    private static int[] isExist;
    /**
     * The site row to update, where -1 means no database write. The first two constructors leave
     * it at 0, which the listener treats like a stored id.
     */
    private int mWebsiteID;
    private ServerMonitorPlus mServerMonitorPlus;
    /**
     * The last category the user checked; unchecking does not reset it.
     */
    public static int mCategoryId;

    public CategoryListAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.mContext = context;
        mServerMonitorPlus = (ServerMonitorPlus) context.getApplicationContext();
    }

    public CategoryListAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
            int flags, boolean select) {
        super(context, layout, c, from, to, flags);
        this.mSelect = select;
        this.mContext = context;
        mServerMonitorPlus = (ServerMonitorPlus) context.getApplicationContext();

    }

    public CategoryListAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags, boolean select, int[] isexist,
            int id) {
        super(context, layout, c, from, to, flags);
        isExist = new int[20];
        for (int j = 0; j < 20; j++) {
            isExist[j] = 0;
        }
        this.mSelect = select;
        this.mContext = context;
        // The caller's array is stored itself, not a copy, so the caller and every row share it.
        isExist = isexist;
        // Passing -1 selects the branch that only updates the static flag arrays.
        this.mWebsiteID = id;
        mServerMonitorPlus = (ServerMonitorPlus) context.getApplicationContext();

    }

    /**
     * Marks the box checked when this row's category id appears in the first 20 slots of isExist.
     * The previous listener is removed first, so showing the state writes nothing.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        if (view != null) {
            mCategoryInfo = new CategoryInfo(cursor);
            // A final local, so each row's listener reports its own category even after
            // mCategoryInfo moves on to later rows.
            final int CategoryId = mCategoryInfo.getId();
            final CheckBox mCheckBox = (CheckBox) view
                    .findViewById(R.id.checkbox_category);
            mCheckBox.setOnCheckedChangeListener(null);
            // This reset is needed because a recycled view still holds the previous row's checked
            // state.
            mCheckBox.setChecked(false);
            for (int j = 0; j < 20; j++) {
                // A null or shorter isExist throws here. The exception is ignored, so the box
                // stays unchecked.
                try {
                    if (isExist[j] == CategoryId) {
                        mCheckBox.setChecked(true);
                    }
                } catch (Exception e) {
                }
            }
            mCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            // With a stored site id, the database row is updated at once. Checking
                            // assigns this category and unchecking stores -1. isExist, which a
                            // rebind shows, follows the box.
                            ContactListAdapter.keepExistCurrent(isExist, CategoryId, isChecked);
                            if (mWebsiteID != -1) {

                                if (isChecked) {
                                    mCategoryId = CategoryId;
                                    mServerMonitorPlus.mDateBaseAdapter
                                            .changeCategoryById(mWebsiteID, CategoryId);
                                    // The length test keeps an out-of-range id from throwing. The
                                    // other two arrays rely on the try below instead, and because
                                    // both writes share one try, an exception from the first skips
                                    // the second.
                                    if (CategoryId < AddSiteCategory.isChecked.length) AddSiteCategory.isChecked[CategoryId] = 1;

                                    try {
                                        EditWebsiteActivity.isCheckedCategory[CategoryId] = 1;
                                        EditServerActivity.isCheckedCategory[CategoryId] = 1;

                                    } catch (Exception e) {

                                    }

                                } else {
                                    mServerMonitorPlus.mDateBaseAdapter
                                            .changeCategoryById(mWebsiteID, -1);
                                    if (CategoryId < AddSiteCategory.isChecked.length) AddSiteCategory.isChecked[CategoryId] = 0;

                                    try {
                                        EditWebsiteActivity.isCheckedCategory[CategoryId] = 0;
                                        EditServerActivity.isCheckedCategory[CategoryId] = 0;

                                    } catch (Exception e) {

                                    }

                                }
                            } else if (mWebsiteID == -1) {
                                // Without a stored site, the choice is recorded only in isExist,
                                // mCategoryId and the static flag arrays.
                                if (isChecked) {
                                    mCategoryId = CategoryId;
                                    if (CategoryId < AddSiteCategory.isChecked.length) AddSiteCategory.isChecked[CategoryId] = 1;
                                    try {
                                        EditWebsiteActivity.isCheckedCategory[CategoryId] = 1;
                                        EditServerActivity.isCheckedCategory[CategoryId] = 1;

                                    } catch (Exception e) {

                                    }
                                } else {

                                    if (CategoryId < AddSiteCategory.isChecked.length) AddSiteCategory.isChecked[CategoryId] = 0;
                                    try {
                                        EditWebsiteActivity.isCheckedCategory[CategoryId] = 0;
                                        EditServerActivity.isCheckedCategory[CategoryId] = 0;

                                    } catch (Exception e) {

                                    }
                                }
                            }

                        }
                    });

            // In select mode the row gets a transparent background and shows the box. Otherwise
            // the box is hidden, though its listener stays attached.
            if (mSelect) {
                view.setBackgroundResource(R.color.transparent);
                mCheckBox.setVisibility(View.VISIBLE);
            } else {
                mCheckBox.setVisibility(View.GONE);
            }
        }
    }
}
