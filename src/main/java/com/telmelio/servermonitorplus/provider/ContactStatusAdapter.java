/*
 * Fills a read-only list of contacts for a site's status screen, one row per ContactInfo with
 * name, phone and mail. Callers fill it through clear and addItem, then must call
 * notifyDataSetChanged themselves, because neither method does.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;

import java.util.ArrayList;
import java.util.List;

public class ContactStatusAdapter extends BaseAdapter {

    private TextView mContactName;
    private TextView mContactPhone;
    private TextView mContactMail;

    private List<ContactInfo> mContactInfos = new ArrayList<ContactInfo>();
    private Context mContext;

    public ContactStatusAdapter(Context context) {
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
        // Row ids are contact ids taken from the stored ContactInfo.
        return mContactInfos.get(position).getContact_id();
    }

    @Override
    public View getView(int position, View contactView, ViewGroup viewGroup) {
        // A new row is inflated on every call, and contactView is never reused.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_status_contacts_item, viewGroup, false);

        ContactInfo contactInfo = (ContactInfo) getItem(position);
        mContactName = (TextView) view.findViewById(R.id.contact_name);
        mContactPhone = (TextView) view.findViewById(R.id.contact_phone);
        mContactMail = (TextView) view.findViewById(R.id.contact_email);
        mContactName.setText(contactInfo.getContact_name());
        mContactPhone.setText(contactInfo.getContact_phone());
        mContactMail.setText(contactInfo.getContact_mail());
        return view;
    }

    public void addItem(ContactInfo info) {
        mContactInfos.add(info);
    }

    public void clear() {
        mContactInfos.clear();
    }

}
