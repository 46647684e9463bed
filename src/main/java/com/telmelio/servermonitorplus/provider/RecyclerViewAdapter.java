/*
 * Shows a list of monitored sites as a grid. Rows whose title flag matches the group-title string
 * become full-width group headers, and all other rows become site tiles. The viewMode given to the
 * constructor picks one of three tile layouts. onCreateViewHolder inflates that layout into a
 * holder subclass that looks up only its own views, and onBindViewHolder then fills exactly those
 * views from the StatusResult at the position. Tile clicks and long clicks go to listeners set
 * from outside, while the settings icon on a header opens the priority settings screen.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.PrioritySettings;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Stored by reference, not copied, so the caller's later changes to this list show up in
	 * getItemCount and in binding; the caller must notify the adapter after changing it.
	 */
	List<StatusResult> mMonitoringData;
	/**
	 * Number of grid columns; the span lookup gives every row not flagged with the not_group_title
	 * string this many columns, so a header fills a whole row.
	 */
	int ColumnNum;
	/**
	 * 0 picks the normal tile layout, 1 the smallest and 2 the smaller one. It is fixed in the
	 * constructor and read in both creation and binding, which must agree because each mode fills
	 * a different set of holder fields.
	 */
	private int viewMode=0;
	
	/**
	 * Returned by getItemViewType and switched on in onCreateViewHolder: header rows get type 0
	 * and site rows get type 1.
	 */
	private static final int VIEW_TYPE_TITLE = 0;  
    private static final int VIEW_TYPE_ITEM = 1; 
    
    /**
     * Both listeners may stay null; the holders check for null on every click, so clicks are
     * ignored until a listener is set.
     */
    private OnItemClickListener listener;
    private OnItemLongClickListener longListener;
    /**
     * The context serves inflating, string, colour and dimension lookups, the tablet check and
     * starting the priority activity.
     */
    public RecyclerViewAdapter(Context context,List<StatusResult> mMonitoringData,int ColumnNum, int viewMode) {
    	this.mContext = context;
    	this.mMonitoringData = mMonitoringData;
    	this.ColumnNum=ColumnNum;
    	this.viewMode=viewMode;
    }
	@Override
	public int getItemCount() {
		return mMonitoringData.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		ViewHolder vh = null;
		// Built from the stored context on each call, not from the parent view's context.
		mInflater = LayoutInflater.from(mContext);
		// Any viewMode other than 0, 1 or 2 matches none of these blocks, and the method then
		// returns null.
		if(viewMode==0){
		    switch (viewType) {  
            case VIEW_TYPE_TITLE:  
                vh = new HolderOne(mInflater.inflate(R.layout.group_header_item, viewGroup,false));  
                break;  
            case VIEW_TYPE_ITEM:  
                vh = new HolderTwo(mInflater.inflate(R.layout.gridview_normal_monitoring_item, viewGroup, false));  
                break;  
        }  
		}
		if(viewMode==1){
		    switch (viewType) {  
            case VIEW_TYPE_TITLE:  
                vh = new HolderOne(mInflater.inflate(R.layout.group_header_item, viewGroup,false));  
                break;  
            case VIEW_TYPE_ITEM:  
                vh = new HolderFour(mInflater.inflate(R.layout.gridview_smallest_monitoring_item, viewGroup, false));  
                break;  
        }  
		}
		if(viewMode==2){
		    switch (viewType) {  
            case VIEW_TYPE_TITLE:  
                vh = new HolderOne(mInflater.inflate(R.layout.group_header_item, viewGroup,false));  
                break;  
            case VIEW_TYPE_ITEM:  
                vh = new HolderThree(mInflater.inflate(R.layout.gridview_smaller_monitoring_item, viewGroup, false));  
                break;  
        }  
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
		// Both branches do the same full bind, so a partial-update payload redraws the whole row
		// just like a normal bind.
		if (payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		} else {
			
			onBindViewHolder(holder, position);
		}
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Recycled holders keep the text, colours and sizes of their previous row, so each branch
		// below sets every view it uses rather than relying on layout defaults.
		StatusResult statusResult = mMonitoringData.get(position);
		// The view type comes from the same title flag, so a header row always takes this branch,
		// and only header holders have mTitle set.
		if (mContext.getString(R.string.is_group_title).equals(statusResult.getIsTitle()) && getItemViewType(position) ==VIEW_TYPE_TITLE) { 
            holder.mTitle.setText(statusResult.getTitleInfo());
            Log.d("title",""+holder.mTitle.getText());        
        } else {
        	// Normal layout: the icon is chosen by site type, then the status, "#id" and name
        	// texts are set, then background and text colours, then text sizes.
        	if(viewMode==0){
        		if (statusResult.getSiteType().equals("server")) {
        			
        			holder.mImageMark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_server));
        		} else if (statusResult.getSiteType().equals("website")) {
        			holder.mImageMark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_website));
        		}
        		holder.mStatusText.setText(statusResult.getStatusString());
        		holder.mSiteIdText.setText(statusResult.getSiteId());
        		holder.siteNameTextView.setText(statusResult.getSiteName());
        		
        		// Colours are decided in order. An unknown status gets the unknown background, and
        		// a status containing "OK" or "open" gets the running background and colours. An
        		// isNormal of "false" then overrides both with the down background and colours.
        		// For example, "Port 25 (open) in 120 ms" with isNormal "normal" ends on the
        		// running background.
        		if(mContext.getString(R.string.unknown).equals(statusResult.getStatusString())){
        			holder.mLayoutGridviewItem.setBackgroundResource(R.color.siteUnknowBackground);
        		}else if(statusResult.getStatusString().contains("OK") || statusResult.getStatusString().contains("open")){
        			holder.mLayoutGridviewItem.setBackgroundResource(R.color.siteRunningBackground);
    				if(statusResult.isNormal().equals("waring")){
    					holder.mLayoutGridviewItem.setBackgroundResource(R.color.deepOrange);
    				}
    				
        			holder.siteNameTextView.setTextColor(mContext.getResources().getColor(R.color.siteRunningNameTextColor));
        			holder.mStatusText.setTextColor(mContext.getResources().getColor(R.color.siteRunningStatusTextColor));
        			
        		}
        		if("false".equals(statusResult.isNormal())){
					holder.mLayoutGridviewItem.setBackgroundResource(R.color.siteDownBackground);
					
        			holder.siteNameTextView.setTextColor(mContext.getResources().getColor(R.color.siteDownNameTextColor));
        			holder.mStatusText.setTextColor(mContext.getResources().getColor(R.color.siteDownStatusTextColor));
				}
        		// Sets the status and id sizes in pixels from a dimension resource; on tablets
        		// they are replaced just below by 14 sp.
        		holder.mStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.status_text_small));
        		holder.mSiteIdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.status_text_small));
        		// text size shrinks as the site name gets longer
        		if(PublicFunction.isTablet(mContext)){
        			// On tablets the status text is pushed down by a top padding of half the value
        			// getXdpi returns, in pixels.
        			int xdpi = PublicFunction.getXdpi(mContext);
        			holder.mStatusText.setPadding(0, xdpi/2, 0, 0);
        			holder.mStatusText.setTextSize(14f);
					holder.mSiteIdText.setTextSize(14f);
        			// length() counts the characters of the name just set. On a tablet, 11 to 13
        			// characters give 26 sp, 14 or more give 22 sp, and up to 10 give 32 sp; a
        			// 12-character name gets 26 sp.
        			if(holder.siteNameTextView.length() > 10 && holder.siteNameTextView.length() < 14){
        				holder.siteNameTextView.setTextSize(26f);
        			}else if(holder.siteNameTextView.length() > 13){
        				holder.siteNameTextView.setTextSize(22f);
        			}else{
        				holder.siteNameTextView.setTextSize(32f);
        			}
        		}else{
        			// Phone sizes for the same ranges are 20, 16 and 26 sp, so a 15-character name
        			// gets 16 sp.
        			if(holder.siteNameTextView.length() > 10 && holder.siteNameTextView.length() < 14){
        				holder.siteNameTextView.setTextSize(20f);
        			}else if(holder.siteNameTextView.length() > 13){
        				holder.siteNameTextView.setTextSize(16f);
        			}else{
        				holder.siteNameTextView.setTextSize(26f);
        			}
        		}
        		// Every row not marked "false", unknown ones included, ends with the running text
        		// colours, so a recycled holder that last showed a down site gets these colours
        		// back.
        		if(!"false".equals(statusResult.isNormal())){
        			holder.siteNameTextView.setTextColor(mContext.getResources().getColor(R.color.siteRunningNameTextColor));
        			holder.mStatusText.setTextColor(mContext.getResources().getColor(R.color.siteRunningStatusTextColor));
        		}
        	}
        	// Smallest layout: only the icon, name and background are shown, with the same colour
        	// order and name-size ranges as mode 0.
        	if(viewMode==1){
        		if (statusResult.getSiteType().equals("server")) {
        			
        			holder.mImageMark2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_server));
        		} else if (statusResult.getSiteType().equals("website")) {
        			holder.mImageMark2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_website));
        		}
        		holder.siteNameTextView2.setText(statusResult.getSiteName());
        		
        		if(mContext.getString(R.string.unknown).equals(statusResult.getStatusString())){
        			holder.mLayoutGridviewItem2.setBackgroundResource(R.color.siteUnknowBackground);
        		}else if(statusResult.getStatusString().contains("OK") || statusResult.getStatusString().contains("open")){
        			holder.mLayoutGridviewItem2.setBackgroundResource(R.color.siteRunningBackground);
    				if(statusResult.isNormal().equals("waring")){
    					holder.mLayoutGridviewItem2.setBackgroundResource(R.color.deepOrange);
    				}
    				
        			holder.siteNameTextView2.setTextColor(mContext.getResources().getColor(R.color.siteRunningNameTextColor));
        		}
        		if("false".equals(statusResult.isNormal())){
					holder.mLayoutGridviewItem2.setBackgroundResource(R.color.siteDownBackground);
					
        			holder.siteNameTextView2.setTextColor(mContext.getResources().getColor(R.color.siteDownNameTextColor));
				}
        		if(PublicFunction.isTablet(mContext)){
        			PublicFunction.getXdpi(mContext);
        			if(holder.siteNameTextView2.length() > 10 && holder.siteNameTextView2.length() < 14){
        				holder.siteNameTextView2.setTextSize(26f);
        			}else if(holder.siteNameTextView2.length() > 13){
        				holder.siteNameTextView2.setTextSize(22f);
        			}else{
        				holder.siteNameTextView2.setTextSize(32f);
        			}
        		}else{
        			if(holder.siteNameTextView2.length() > 10 && holder.siteNameTextView2.length() < 14){
        				holder.siteNameTextView2.setTextSize(20f);
        			}else if(holder.siteNameTextView2.length() > 13){
        				holder.siteNameTextView2.setTextSize(16f);
        			}else{
        				holder.siteNameTextView2.setTextSize(26f);
        			}
        		}
        		// Resets the name colour for rows not marked down, as in mode 0.
        		if(!"false".equals(statusResult.isNormal())){
        			holder.siteNameTextView2.setTextColor(mContext.getResources().getColor(R.color.siteRunningNameTextColor));
        		}
        	}
        	// Smaller layout: the same steps as mode 0, applied to the suffix-1 fields that
        	// HolderThree looks up.
        	if(viewMode==2){
        		if (statusResult.getSiteType().equals("server")) {
        			
        			holder.mImageMark1.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_server));
        		} else if (statusResult.getSiteType().equals("website")) {
        			holder.mImageMark1.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_website));
        		}
        		holder.mStatusText1.setText(statusResult.getStatusString());
        		holder.mSiteIdText1.setText(statusResult.getSiteId());
        		holder.siteNameTextView1.setText(statusResult.getSiteName());
        		
        		if(mContext.getString(R.string.unknown).equals(statusResult.getStatusString())){
        			holder.mLayoutGridviewItem1.setBackgroundResource(R.color.siteUnknowBackground);
        		}else if(statusResult.getStatusString().contains("OK") || statusResult.getStatusString().contains("open")){
        			holder.mLayoutGridviewItem1.setBackgroundResource(R.color.siteRunningBackground);
    				if(statusResult.isNormal().equals("waring")){
    					holder.mLayoutGridviewItem1.setBackgroundResource(R.color.deepOrange);
    				}
    				
        			holder.siteNameTextView1.setTextColor(mContext.getResources().getColor(R.color.siteRunningNameTextColor));
        			holder.mStatusText1.setTextColor(mContext.getResources().getColor(R.color.siteRunningStatusTextColor));
        			
        		}
        		if("false".equals(statusResult.isNormal())){
					holder.mLayoutGridviewItem1.setBackgroundResource(R.color.siteDownBackground);
					
        			holder.siteNameTextView1.setTextColor(mContext.getResources().getColor(R.color.siteDownNameTextColor));
        			holder.mStatusText1.setTextColor(mContext.getResources().getColor(R.color.siteDownStatusTextColor));
				}
        		if(PublicFunction.isTablet(mContext)){
        			int xdpi = PublicFunction.getXdpi(mContext);
        			holder.mStatusText1.setPadding(0, xdpi/2, 0, 0);
        			holder.mStatusText1.setTextSize(14f);
					holder.mSiteIdText1.setTextSize(14f);
        			if(holder.siteNameTextView1.length() > 10 && holder.siteNameTextView1.length() < 14){
        				holder.siteNameTextView1.setTextSize(26f);
        			}else if(holder.siteNameTextView1.length() > 13){
        				holder.siteNameTextView1.setTextSize(22f);
        			}else{
        				holder.siteNameTextView1.setTextSize(32f);
        			}
        		}else{
        			if(holder.siteNameTextView1.length() > 10 && holder.siteNameTextView1.length() < 14){
        				holder.siteNameTextView1.setTextSize(20f);
        			}else if(holder.siteNameTextView1.length() > 13){
        				holder.siteNameTextView1.setTextSize(16f);
        			}else{
        				holder.siteNameTextView1.setTextSize(26f);
        			}
        		}
        		if(!"false".equals(statusResult.isNormal())){
        			holder.siteNameTextView1.setTextColor(mContext.getResources().getColor(R.color.siteRunningNameTextColor));
        			holder.mStatusText1.setTextColor(mContext.getResources().getColor(R.color.siteRunningStatusTextColor));
        		}
        	}	
        }
	}
	
	@Override  
    public int getItemViewType(int position) {  
        // A row is a header only when its title flag equals the is_group_title string; any other
        // value, including null, makes it a site tile.
        return mContext.getString(R.string.is_group_title).equals(mMonitoringData.get(position).getIsTitle()) ?VIEW_TYPE_TITLE:VIEW_TYPE_ITEM;  
    }  
	
	@Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        // Requires the RecyclerView to already use a GridLayoutManager; any other manager fails
        // this cast.
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        // The lookup runs per position: rows flagged with the not_group_title string take one
        // column, and every other row takes ColumnNum. With 3 columns, a header followed by four
        // tiles lays out as one full row, a row of three tiles and a row with one tile.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
            	// group titles span the whole row
            	return (mContext.getString(R.string.not_group_title).equals(mMonitoringData.get(position).getIsTitle())) ?1:ColumnNum;
            }
        });
    }
	
	@Override
	public long getItemId(int position) {
		// Returns the base adapter's id, so items have no stable ids of their own.
		return super.getItemId(position);
	}

	/**
	 * One holder type carries the view fields of all layouts. Each subclass looks up only the
	 * fields of its own layout and leaves the rest null, so binding must use the field set that
	 * matches viewMode.
	 */
	public class  ViewHolder extends RecyclerView.ViewHolder{
		public  TextView mTitle;
		
		//normal items
		public TextView mSiteIdText;
		public TextView siteNameTextView;
		public TextView mStatusText;
		public ImageView mImageMark;
		
		//smallest items
		public TextView siteNameTextView2;
		public ImageView mImageMark2;
		
		//smaller items
		public TextView mSiteIdText1;
		public TextView siteNameTextView1;
		public TextView mStatusText1;
		public ImageView mImageMark1;
		
		public RelativeLayout mLayoutGridviewItem;
		public LinearLayout mLayoutGridviewItem2;
		public LinearLayout mLayoutGridviewItem1;
		
		/**
		 * Set only by HolderOne, the header holder.
		 */
		public ImageView mImagePrioritySettings;
		
		public ViewHolder(View itemView) {
			super(itemView);
		}
		
		
		
		
	}
	
	/**
	 * Holder for header rows; it sets mTitle and wires the priority settings icon.
	 */
	public class HolderOne extends ViewHolder{

		public HolderOne(View viewHolder) {
			super(viewHolder);
			mTitle=(TextView) viewHolder.findViewById(R.id.tv_group_title);
			
			mImagePrioritySettings=(ImageView) viewHolder.findViewById(R.id.image_priority_settings);
			mImagePrioritySettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The priority type comes from comparing the header's displayed text with the
					// three capitalised priority strings: high gives 3, normal gives 2 and low
					// gives 1.
					String title=mTitle.getText().toString();
					Intent priorityIntent=new Intent(mContext, PrioritySettings.class);
					if(mContext.getString(R.string.capital_high_priority).equals(title)){
						priorityIntent.putExtra("priority_type", 3);
					}else if(mContext.getString(R.string.capital_normal_priority).equals(title)){
						priorityIntent.putExtra("priority_type", 2);
					}else if(mContext.getString(R.string.capital_low_priority).equals(title)){
						priorityIntent.putExtra("priority_type", 1);
					}
					// When the title matches none of them, the activity is still started, without
					// a priority_type extra.
					mContext.startActivity(priorityIntent);
					
				}
			});
		}
		
	}
	
	/**
	 * Holder for normal tiles in mode 0; it finds the mode-0 views and forwards clicks with the
	 * holder's current adapter position.
	 */
	public class HolderTwo extends ViewHolder{

		public HolderTwo(View viewHolder) {
			super(viewHolder);
			mImageMark=(ImageView)viewHolder.findViewById(R.id.gridview_site_mark);
			mSiteIdText=(TextView)viewHolder.findViewById(R.id.gridview_site_id);
			mStatusText=(TextView)viewHolder.findViewById(R.id.gridview_status);
			siteNameTextView=(TextView)viewHolder.findViewById(R.id.gridview_site_name);
			mLayoutGridviewItem=(RelativeLayout) viewHolder.findViewById(R.id.layout_gridview_item);
			viewHolder.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The position is read at click time rather than at bind time, so it stays
						// correct after items move; NO_POSITION skips the callback.
						final  int position=getAdapterPosition();
						if(position != RecyclerView.NO_POSITION){
							listener.onItemClick(v, position);
						}
		            }
					
				}
				
			});
			viewHolder.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Whenever a listener is set, the long press is consumed, even when the
					// position is NO_POSITION. With no listener, it returns false so the press
					// falls through. The item view itself is passed as itemView.
					if(longListener != null ){
						int position = getAdapterPosition();
						if(position != RecyclerView.NO_POSITION ){
							longListener.onItemLongClick(viewHolder, position);
						}
						return true;
					}
					return false;
				}
			});
		}
		
	}
	
	/**
	 * Holder for smaller tiles in mode 2: the same click and long-click wiring as HolderTwo, on
	 * the suffix-1 views.
	 */
	public class HolderThree extends ViewHolder{

		public HolderThree(View viewHolder) {
			super(viewHolder);
			mImageMark1=(ImageView)viewHolder.findViewById(R.id.gridview_site_mark1);
			mSiteIdText1=(TextView)viewHolder.findViewById(R.id.gridview_site_id1);
			mStatusText1=(TextView)viewHolder.findViewById(R.id.gridview_status1);
			siteNameTextView1=(TextView)viewHolder.findViewById(R.id.gridview_site_name1);
			mLayoutGridviewItem1=(LinearLayout) viewHolder.findViewById(R.id.layout_gridview_item1);
			viewHolder.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (listener != null) {
						final  int position=getAdapterPosition();
						if(position != RecyclerView.NO_POSITION){
							listener.onItemClick(v, position);
						}
		            }
					
				}
				
			});
			viewHolder.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if(longListener != null ){
						int position = getAdapterPosition();
						if(position != RecyclerView.NO_POSITION ){
							longListener.onItemLongClick(viewHolder, position);
						}
						return true;
					}
					return false;
				}
			});
		}
		
	}
	
	

	/**
	 * Holder for smallest tiles in mode 1: only the icon, name and background views, with the same
	 * click wiring as HolderTwo.
	 */
	public class HolderFour extends ViewHolder{

		public HolderFour(View viewHolder) {
			super(viewHolder);
			mImageMark2=(ImageView)viewHolder.findViewById(R.id.gridview_site_mark2);
			siteNameTextView2=(TextView)viewHolder.findViewById(R.id.gridview_site_name2);
			mLayoutGridviewItem2=(LinearLayout) viewHolder.findViewById(R.id.layout_gridview_item2);
			viewHolder.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (listener != null) {
						final  int position=getAdapterPosition();
						if(position != RecyclerView.NO_POSITION){
							listener.onItemClick(v, position);
						}
		            }
					
				}
				
			});
			viewHolder.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if(longListener != null ){
						int position = getAdapterPosition();
						if(position != RecyclerView.NO_POSITION ){
							longListener.onItemLongClick(viewHolder, position);
						}
						return true;
					}
					return false;
				}
			});
		}
		
	}
	
	

	/**
	 * The holders read this field on each click, so setting or replacing it also applies to tiles
	 * that already exist.
	 */
	public void setOnItemClickListener(OnItemClickListener listener){
		this.listener = listener;
	}
	
	public void setOnItemLongClickListener(OnItemLongClickListener longListener){
		this.longListener = longListener;
	}
	
	/**
	 * position is the adapter position at click time, an index into the monitoring data list.
	 */
	public interface OnItemClickListener{
		void onItemClick(View itemView,int position);
	}
	public interface OnItemLongClickListener{
		void onItemLongClick(View itemView,int position);
	}

	 
	 
}
