package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.CompoundButton;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.AddSiteContact;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.activity.EditWebsiteActivity;
import com.rey.material.widget.CheckBox;

/**
 * Cursor adapter for contacts. In select mode each row shows a checkbox that links or unlinks the
 * contact and mWebsiteID in the database as soon as it is toggled.
 */
public class ContactListAdapter extends SimpleCursorAdapter {

    private boolean mSelect;
    private Context mContext;
    private int mWebsiteID;
    /**
     * Static, so all instances share one array, and the last constructor called sets it.
     */
    private static int[] isExist;
    private ServerMonitorPlus mServerMonitor;
    private ContactInfo mContactInfo;


    public ContactListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mServerMonitor = (ServerMonitorPlus) mContext.getApplicationContext();
    }

    public ContactListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, boolean select) {
        super(context, layout, c, from, to, flags);
        this.mSelect = select;
        mContext = context;
        mServerMonitor = (ServerMonitorPlus) mContext.getApplicationContext();
    }

    public ContactListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, boolean select, int[] isexist, int id) {
        super(context, layout, c, from, to, flags);
        // The zero-filled array is replaced a few lines later by the caller's array of contact ids
        // to pre-check.
        isExist = new int[20];
        for (int j = 0; j < 20; j++) {
            isExist[j] = 0;
        }
        this.mSelect = select;
        mContext = context;
        isExist = isexist;
        mWebsiteID = id;
        mServerMonitor = (ServerMonitorPlus) mContext.getApplicationContext();
    }

    /**
     * Mirrors a box's new state into a picker's isExist array (slot 0 stays 0): unticking clears
     * the id, ticking puts it in the first free slot.
     */
    static void keepExistCurrent(int[] exist, int id, boolean checked) {
        for (int j = 1; j < exist.length; j++) {
            if (!checked && exist[j] == id) {
                exist[j] = 0;
            } else if (checked && exist[j] == 0) {
                exist[j] = id;
                break;
            }
        }
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);
        if (view != null) {
            mContactInfo = new ContactInfo(cursor);
            final int ContactId = mContactInfo.getContact_id();
            CheckBox mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_contacts);
            // The first 20 entries are compared with this row's contact id. If the array is
            // missing or shorter, the exception is caught and the row is not pre-checked. The
            // previous listener is removed first, so showing the state writes nothing.
            mCheckBox.setOnCheckedChangeListener(null);
            mCheckBox.setChecked(false);
            for (int j = 0; j < 20; j++) {
                try {
                    if (isExist[j] == ContactId) {
                        mCheckBox.setChecked(true);
                    }
                } catch (Exception e) {
                    // no contact list given or shorter than 20
                }

            }
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking inserts a site-contact row. Unchecking deletes it. Both mirror the
                    // state into the static isChecked arrays indexed by contact id (an id past
                    // their 20 slots is not mirrored), and into isExist, which a rebind shows.
                    keepExistCurrent(isExist, ContactId, isChecked);
                    if (isChecked) {
                        SiteContactInfo mSiteContactInfo = new SiteContactInfo(0
                                , ContactId, mWebsiteID, "");
                        mServerMonitor.mDateBaseAdapter.insertSiteContact(mSiteContactInfo);
                        if (ContactId < AddSiteContact.isChecked.length) AddSiteContact.isChecked[ContactId] = 1;
                        // The database write and the AddSiteContact update have already run.
                        // Each editor's array is written on its own; one that is not set yet is
                        // skipped.
                        try {
                            EditWebsiteActivity.isChecked[ContactId] = 1;
                        } catch (Exception e) {
                        }
                        try {
                            EditServerActivity.isChecked[ContactId] = 1;
                        } catch (Exception e) {

                        }

                    } else {

                        mServerMonitor.mDateBaseAdapter.deleteContactOfSite(mWebsiteID, ContactId);
                        if (ContactId < AddSiteContact.isChecked.length) AddSiteContact.isChecked[ContactId] = 0;
                        try {
                            EditWebsiteActivity.isChecked[ContactId] = 0;
                        } catch (Exception e) {
                        }
                        try {
                            EditServerActivity.isChecked[ContactId] = 0;
                        } catch (Exception e) {

                        }
                    }
                }
            });
            // Select mode shows the checkbox on a transparent background. Otherwise the checkbox
            // is hidden.
            if (mSelect) {
                view.setBackgroundResource(R.color.transparent);
                mCheckBox.setVisibility(View.VISIBLE);
            } else {
                mCheckBox.setVisibility(View.GONE);
            }
        }
    }
}
