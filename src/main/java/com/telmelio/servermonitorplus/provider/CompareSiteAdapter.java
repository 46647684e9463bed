/*
 * Lets the user pick one site from a RecyclerView list shown inside a dialog. Each row shows a
 * site's id, name and address. Tapping a row passes that row's SiteInfo to the supplied listener,
 * if there is one, and then dismisses the dialog.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;

import java.util.List;

public class CompareSiteAdapter extends RecyclerView.Adapter<CompareSiteAdapter.SiteHolder> {
    private List<SiteInfo> mSiteInfoList;
    private Context mContext;
    private AlertDialog mDialog;
    /**
     * May be null, in which case a tap only closes the dialog.
     */
    private MyOnItemClickListener mMyOnItemClickListener = null;

    public CompareSiteAdapter(List<SiteInfo> siteInfoList,
            Context context, AlertDialog dialog, MyOnItemClickListener onItemClickListener) {
        mSiteInfoList = siteInfoList;
        mContext = context;
        mDialog = dialog;
        mMyOnItemClickListener = onItemClickListener;
    }

    @Override
    public CompareSiteAdapter.SiteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.compare_site_list_item, parent, false);
        return new SiteHolder(view);
    }



    @Override
    public void onBindViewHolder(CompareSiteAdapter.SiteHolder holder, int position) {
        SiteInfo siteInfo = mSiteInfoList.get(position);
        holder.bindSite(siteInfo);
    }

    @Override
    public int getItemCount() {
        return mSiteInfoList.size();
    }

    class SiteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Refreshed on each bind, so a click on a recycled holder reports the site it currently
         * shows.
         */
        private SiteInfo mSiteInfo;
        private TextView mSiteId;
        private TextView mSiteName;
        private TextView mSiteAddress;

        public SiteHolder(View itemView) {
            super(itemView);
            // The whole row, not a single field, receives the click.
            itemView.setOnClickListener(this);
            mSiteId = (TextView) itemView.findViewById(R.id.item_site_id);
            mSiteName = (TextView) itemView.findViewById(R.id.item_site_name);
            mSiteAddress = (TextView) itemView.findViewById(R.id.item_site_address);
        }

        public void bindSite(SiteInfo siteInfo) {
            this.mSiteInfo = siteInfo;
            // The id is turned into a String before formatting, so the format resource receives
            // text rather than a number.
            mSiteId.setText(String.format(mContext.getString(R.string.compare_site_id), mSiteInfo.getId() + ""));
            mSiteName.setText(mSiteInfo.getSite_name());
            mSiteAddress.setText(mSiteInfo.getSite_address());
        }

        @Override
        public void onClick(View v) {
            if (mMyOnItemClickListener != null) {
                mMyOnItemClickListener.onItemClick(mSiteInfo);
            }
            // Dismissal follows the callback, so the listener runs while the dialog is still open.
            mDialog.dismiss();
        }
    }

    /**
     * 自定义接口，用于回调列表项点击事件
     *
     */
    public interface MyOnItemClickListener {
        /**
         * Receives the SiteInfo of the tapped row.
         */
        public void onItemClick(SiteInfo siteInfo);
    }
}
