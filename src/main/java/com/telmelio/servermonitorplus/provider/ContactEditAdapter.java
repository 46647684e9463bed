/*
 * Shows the contacts attached to a site being edited, each with a button that detaches it. The
 * hosting Activity's intent extra "intent_site_id" chooses the source. For a real id, the database
 * link row is deleted and the list is reloaded from that site's contacts. For -1, the editor's
 * static isChecked flags, indexed by contact id, are cleared and the list is rebuilt from those
 * flags. Rows come from addItem and clear, and each detach runs contactChangedRefresh after its
 * delete.
 */
package com.telmelio.servermonitorplus.provider;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.activity.EditWebsiteActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactEditAdapter extends BaseAdapter {

    private TextView mContactName;
    private TextView mContactPhone;
    private TextView mContactEmail;
    private ImageView mIBnReduce;
    private ContactInfo mContactInfo;

    /**
     * The backing list. It changes only through addItem, clear and contactChangedRefresh, and
     * callers must call notifyDataSetChanged themselves after addItem.
     */
    private List<ContactInfo> mContactInfos = new ArrayList<ContactInfo>();
    private Context mContext;
    private ServerMonitorPlus mServerMonitor;
    private int mSiteId;

    public ContactEditAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mContactInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mContactInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are contact ids, so two entries for the same contact share an id.
        return mContactInfos.get(position).getContact_id();
    }

    @Override
    public View getView(final int position, View contactView, ViewGroup viewGroup) {
        // contactView is not reused; a fresh row is inflated on every call.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_edit_contact_item, viewGroup, false);


        mContactInfo = (ContactInfo) getItem(position);
        // The context must be an Activity whose intent carries "intent_site_id". A value of -1
        // selects the editor's isChecked path below.
        long siteId = ((Activity) mContext).getIntent().getExtras().getLong("intent_site_id");
        mSiteId = (int) siteId;
        // Captured as a final so the click handler detaches this row's contact, since mContactInfo
        // is overwritten by each later getView.
        final int contact_id = mContactInfo.getContact_id();

        mContactName = (TextView) view.findViewById(R.id.contact_website_name);
        mContactPhone = (TextView) view.findViewById(R.id.contact_website_phone);
        mContactEmail = (TextView) view.findViewById(R.id.contact_website_email);
        mIBnReduce = (ImageView) view.findViewById(R.id.reduce_image);

        mContactName.setText(mContactInfo.getContact_name() + ": ");
        mContactPhone.setText(mContactInfo.getContact_phone());
        mContactEmail.setText(mContactInfo.getContact_mail());
        mIBnReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDataSetChanged();
                // mServerMonitor is assigned only here, and contactChangedRefresh relies on it, so
                // the refresh must follow this assignment.
                mServerMonitor = (ServerMonitorPlus) mContext.getApplicationContext();
                // For a real site only the link row is deleted. For -1 the contact is also cleared
                // in the editor's isChecked, which is indexed by contact id.
                if (mSiteId != -1) {
                    // The delete's return value is only logged; the list is rebuilt either way.
                    Log.e("retrue", "" + mServerMonitor.mDateBaseAdapter
                            .deleteContactOfSite(mSiteId, contact_id));
                } else {
                    (mContext instanceof EditServerActivity ? EditServerActivity.isChecked : EditWebsiteActivity.isChecked)[contact_id] = 0;
                    mServerMonitor.mDateBaseAdapter
                            .deleteContactOfSite(mSiteId, contact_id);
                }
                contactChangedRefresh();
            }
        });
        return view;
    }

    public void addItem(ContactInfo info) {
        mContactInfos.add(info);
    }

    public void clear() {
        mContactInfos.clear();
    }

    /**
     * Rebuilds the whole list after a detach, reading the site id from the intent again.
     */
    private void contactChangedRefresh() {
        long intentSiteId = ((Activity) mContext).getIntent().getExtras().getLong("intent_site_id");
        int siteId = (int) intentSiteId;
        if (siteId == -1) {
            clear();
            // Only contact ids 1 through 19 are checked, so for example a flagged contact with id
            // 20 is not listed. Each flagged id is read by getContactById, and a cursor that
            // cannot produce a ContactInfo is closed and skipped.
            for (int i = 1; i < 20; i++) {
                if((mContext instanceof EditServerActivity ? EditServerActivity.isChecked : EditWebsiteActivity.isChecked)[i]==1 ){
                    Cursor cs = null;
                    try{
                        cs = mServerMonitor.mDateBaseAdapter.getContactById(i);
                        cs.moveToFirst();
                        ContactInfo contactInfo = new ContactInfo(cs);
                        addItem(contactInfo);
                        cs.close();
                    }catch (Exception e){
                        // contact not readable, skip it and close its cursor
                        if (cs != null) {
                            cs.close();
                        }
                    }
                }
                notifyDataSetChanged();
            }
        } else {
            // Each cursor in the returned list holds one contact. Its first row becomes an item,
            // and then it is closed.
            List<Cursor> cursors = mServerMonitor.mDateBaseAdapter.getAllContactCursorList(siteId);
            clear();
            ContactInfo contactInfo;
            for (int i = 0; i < cursors.size(); i++) {
                cursors.get(i).moveToFirst();
                contactInfo = new ContactInfo(cursors.get(i));
                addItem(contactInfo);
                cursors.get(i).close();
            }
        }
        notifyDataSetChanged();
    }
}
