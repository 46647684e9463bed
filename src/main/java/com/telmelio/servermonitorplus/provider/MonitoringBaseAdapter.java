/*
 * Feeds a grid of site cells from a list of StatusResult objects, each cell showing an icon, the
 * site id, name and status text. getView reuses recycled cells through a ViewHolder and sets
 * colors in steps. It picks the background from the status text, applies running text colors to
 * every cell, then applies the down colors when the result is "false", so the later step wins.
 * Text sizes depend on whether PublicFunction reports a tablet and on the length of the site name.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.List;

public class MonitoringBaseAdapter extends BaseAdapter{

	/**
	 * The list is held by reference, so changes to it appear once the grid is told to refresh.
	 */
	private List<StatusResult> mData;
	private Context mContext;
	
	public MonitoringBaseAdapter(Context context, List<StatusResult> data){
		mContext = context;
		mData = data; // grid data source
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int location) {
		return mData.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order, not a site key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		// Views are looked up once per inflated cell and kept in the tag. A recycled cell keeps
		// the settings of the item it last showed until they are set again below.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_monitoring_item, null);
			viewHolder.mImageMark = (ImageView) convertView.findViewById(R.id.gridview_site_mark);
			viewHolder.mSiteIdText = (TextView) convertView.findViewById(R.id.gridview_site_id);
			viewHolder.mStatusText = (TextView) convertView.findViewById(R.id.gridview_status);
			viewHolder.siteNameTextView = (TextView) convertView.findViewById(R.id.gridview_site_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		StatusResult statusResult = mData.get(position);
		String siteType = statusResult.getSiteType();
		String siteName = statusResult.getSiteName();
		String siteId = statusResult.getSiteId();
		String siteStatusString = statusResult.getStatusString();
		String normal = statusResult.isNormal();
		
		// Only the types server and website get an icon.
		if(siteType.equals("server")){
			viewHolder.mImageMark.setImageDrawable(mContext.getResources().getDrawable
					(R.drawable.ic_server));
		}else if(siteType.equals("website")){

			viewHolder.mImageMark.setImageDrawable(mContext.getResources().getDrawable
					(R.drawable.ic_website));
		}
		viewHolder.mStatusText.setText(siteStatusString);
		viewHolder.mSiteIdText.setText(siteId);
		viewHolder.siteNameTextView.setText(siteName);
		
		/*判断背景颜色*/
		if(mContext.getString(R.string.unknown).equals(siteStatusString)){
			// The exact unknown text selects this color. The running color needs OK, open or
			// Successfully in the text, and any other text sets no background here.
			convertView.setBackgroundResource(R.color.siteUnknowBackground);
		}else if(siteStatusString.contains("OK")||
				siteStatusString.contains("open")||
				siteStatusString.contains("Successfully")){
			convertView.setBackgroundResource(R.color.siteRunningBackground);
			// A warning result keeps the running text colors but swaps the background to deep
			// orange.
			if(normal.equals("warning")){
				convertView.setBackgroundResource(R.color.deepOrange);
			}
			viewHolder.siteNameTextView.setTextColor(
					mContext.getResources().getColor(R.color.siteRunningNameTextColor));
			viewHolder.mStatusText.setTextColor(
					mContext.getResources().getColor(R.color.siteRunningStatusTextColor));
		}
		// These running colors apply to every cell, and only the down branch below replaces them.
		viewHolder.siteNameTextView.setTextColor(
				mContext.getResources().getColor(R.color.siteRunningNameTextColor));

		viewHolder.mStatusText.setTextColor(
				mContext.getResources().getColor(R.color.siteRunningStatusTextColor));
		// 是否正常
		if(!TextUtils.isEmpty(normal)&&normal.equals("false")){			
			// A result of "false" overrides any background chosen above.
			convertView.setBackgroundResource(R.color.siteDownBackground);
			viewHolder.siteNameTextView.setTextColor(
					mContext.getResources().getColor(R.color.siteDownNameTextColor));

			viewHolder.mStatusText.setTextColor(
					mContext.getResources().getColor(R.color.siteDownStatusTextColor));
		}
		
		/*设置字体大小*/
		viewHolder.mStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mContext.getResources().getDimension(R.dimen.status_text_small));
		// Sizes from the dimension resource are in pixels. On tablets, the plain setTextSize calls
		// below replace them with 14 scaled pixels.
		viewHolder.mSiteIdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().
				getDimension(R.dimen.status_text_small));
		
		// 设置网站名字体大小和颜色
		if(PublicFunction.isTablet(mContext)){
			int x = PublicFunction.getXdpi(mContext);
			// Top padding is half the value returned by getXdpi.
			viewHolder.mStatusText.setPadding(0, x/2, 0, 0);
			viewHolder.mStatusText.setTextSize(14);
			viewHolder.mSiteIdText.setTextSize(14);
			// Names of 11 to 13 characters use the middle size, and names of 14 or more use the
			// smallest. For example, an 11-character name gets 26 on a tablet and 20 on a phone.
			if(viewHolder.siteNameTextView.length()>10&&viewHolder.siteNameTextView.length()<14){
				viewHolder.siteNameTextView.setTextSize(26);
			}else if(viewHolder.siteNameTextView.length()>13){
				viewHolder.siteNameTextView.setTextSize(22); 
			}else{
				viewHolder.siteNameTextView.setTextSize(32);
			}
		}else{
			if(viewHolder.siteNameTextView.length()>10&&viewHolder.siteNameTextView.length()<14){
				viewHolder.siteNameTextView.setTextSize(20);
			}else if(viewHolder.siteNameTextView.length()>13){
				viewHolder.siteNameTextView.setTextSize(16);
			}else{
				viewHolder.siteNameTextView.setTextSize(26);
			}
		}
		return convertView;
	}

	private class ViewHolder {
		private ImageView mImageMark;
		private TextView mSiteIdText, mStatusText,siteNameTextView;
	}

}
