/*
 * Supplies the tiles of a draggable dynamic grid, one per SiteInfo, for manually ordering sites.
 * Each getView call inflates a new tile and fills in the site name, the "#id" label and a server
 * or website icon. It then paints the unknown-status background and picks the name's text size
 * from its length, with larger sizes on tablets.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class SortByManualAdapter extends BaseDynamicGridAdapter {
	/**
	 * Only the first constructor sets this. getView reassigns it from getContext() on every call,
	 * so the second constructor's null does not reach the tile code.
	 */
	Context context;
	private LayoutInflater mInflater;
	public SortByManualAdapter(Context context, int numColumns) {
		super(context, numColumns);
		this.context=context;
		mInflater=LayoutInflater.from(context);
	}
	/**
	 * Leaves context and mInflater unset; getView works anyway because it takes the context from
	 * getContext().
	 */
	public SortByManualAdapter(Context context, List<?> items, int numColumns) {
		super(context, items, numColumns);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 
		ViewHolder holder;
		context=getContext();
		// Items must be SiteInfo objects, because the cast fails for any other type.
		SiteInfo siteInfo = (SiteInfo) getItem(position);
		// A new view is inflated on every call and convertView is never reused. Because the parent
		// is null, the layout parameters of the item's root element are not applied.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.gridview_monitoring_item,null);
		holder =findViews( new ViewHolder(), view);
		holder.siteName.setText(siteInfo.getSite_name());
		holder.siteName.setTextColor(context.getResources().getColor(R.color.white));
		holder.siteId.setText(
				"#" + siteInfo.getId());
		if (siteInfo.isIs_server()) {
			holder.siteMark.setImageResource(R.drawable.ic_server);
		} else {
			holder.siteMark.setImageResource(R.drawable.ic_website);
		}
		view.setBackgroundColor(context.getResources().getColor(
				R.color.siteUnknowBackground));
		
		if(PublicFunction.isTablet(context))
		{
			PublicFunction.getXdpi(context);
			holder.siteId.setTextSize(14.0f);
			// The length counts the name's characters. On a tablet, 11 to 13 characters give 26,
			// 14 or more give 22, and 10 or fewer give 32. For example, "Backup Server" has 13
			// characters and gets 26.
			if(holder.siteName.length()>10&&holder.siteName.length()<14)
			{
				holder.siteName.setTextSize(26.0f);
			}
			else if(holder.siteName.length()>13)
			{
				holder.siteName.setTextSize(22.0f);
			}
			else
			{
				holder.siteName.setTextSize(32.0f);
			}
			
			
		}
		else
		{
		// Phones use the same length bands with smaller sizes: 20, 16 and 26.
		if(holder.siteName.length()>10&&holder.siteName.length()<14)
		{
			holder.siteName.setTextSize(20.0f);
		
		}
		else if(holder.siteName.length()>13)
		{
			holder.siteName.setTextSize(16.0f);
		}
		else
		{
			holder.siteName.setTextSize(26.0f);
		}
		}
		return view;
	}

	private ViewHolder findViews(ViewHolder holder, View convertView) {
		holder.siteName = (TextView) convertView
				.findViewById(R.id.gridview_site_name);
		holder.siteId = (TextView) convertView
				.findViewById(R.id.gridview_site_id);
		holder.siteMark = (ImageView) convertView
				.findViewById(R.id.gridview_site_mark);
		return holder;
	}

	/**
	 * A new holder is made on each getView call and is not stored on the view, so it only groups
	 * the lookups done in findViews.
	 */
	static class ViewHolder {
		private TextView siteName;
		private TextView siteId;
		private ImageView siteMark;
	}
}
