/*
 * Binds each site row of a cursor to a list item showing its id, a server or website icon and a
 * monitoring switch. The constructor records which cursor positions have monitoring turned on.
 * bindView restores each switch from that list and installs a listener. When the user toggles a
 * switch, the listener updates the list, shows a toast and writes the new is_monitoring value for
 * that site through the application's database adapter.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.List;

public class AllsitesListAdapter extends SimpleCursorAdapter {

    private ImageView mViewMark;
    private TextView mTextId;
    private Switch switchStart;
    /**
     * Holds cursor positions, not site ids, of the rows whose switch is on. The constructor seeds
     * it and the switch listener keeps it current.
     */
    private List<Integer> mSelectedItemsPositions = new ArrayList<Integer>();
    private SiteInfo mSite;
    private Context context;
    private ServerMonitorPlus mServerMonitor;

    public AllsitesListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        mServerMonitor = (ServerMonitorPlus) context.getApplicationContext();
        setCheckedPosition(c);
    }
    /**
     * Moves the cursor through every row and adds the position of each row whose monitoring column
     * is above 0. The cursor is left on the last row, and the list is appended to without being
     * cleared.
     */
    public void setCheckedPosition(Cursor c){
        for (int i=0;i<c.getCount();i++){
            c.moveToPosition(i);
            boolean checked=(c.getInt(DataBaseAdapter.SiteColumns.IS_MONITORING_INDEX)>0)?true:false;
            if(checked)
                mSelectedItemsPositions.add(i);
        }
    }
    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);

        // The id and the server flag are read now and captured as finals, so the listener uses
        // this row's values and not whatever row the cursor points at later.
        final int siteId = cursor.getInt(DataBaseAdapter.SiteColumns._ID_INDEX);
        final boolean is_server = cursor.getInt(DataBaseAdapter.SiteColumns.IS_SERVER_INDEX) > 0;
        mViewMark = (ImageView) view.findViewById(R.id.image_is_server);
        mTextId = (TextView) view.findViewById(R.id.site_id);
        switchStart = (Switch) view.findViewById(R.id.switch_start_monitoring);
        TextView siteStatusCodes = (TextView) view.findViewById(R.id.site_status_codes);
        mSite = new SiteInfo(cursor);
        mTextId.setText("#" + mSite.getId());
        if (is_server) {
            mViewMark.setBackgroundResource(R.drawable.ic_server);
            siteStatusCodes.setVisibility(View.GONE);
        } else {
            mViewMark.setBackgroundResource(R.drawable.ic_website);
            siteStatusCodes.setVisibility(View.VISIBLE);
        }

        // Marking the switch as selected on touch lets the check-change guard below accept the
        // change as user-made. Returning false lets the switch still handle the touch itself.
        switchStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switchStart.setSelected(true);
                return false;
            }
        });

        // The old listener is removed before the state is restored, so setting the checked state
        // on a recycled view fires no toast and no database write.
        switchStart.setOnCheckedChangeListener(null);
        // The tag carries this row's position into the handler, which reads it back with getTag.
        switchStart.setTag(cursor.getPosition());
        if (mSelectedItemsPositions.contains(cursor.getPosition())) {
            switchStart.setChecked(true);
        } else {
            switchStart.setChecked(false);
        }
        switchStart.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // Only a pressed or touched switch reaches the database, so state restored by the
                // binding code is ignored.
                if (switchStart.isPressed() || switchStart.isSelected()) {
                    if (checked) {
                        Toast.makeText(mContext, mContext.getString(R.string.Monitoring_on), 1500).show();

                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.Monitoring_off), 1500).show();

                    }
                    int position = (int) view.getTag();
                    int isOpen = 0;

                    if (checked) {
                        if (!mSelectedItemsPositions.contains(position)) {
                            mSelectedItemsPositions.add(position);
                            isOpen =1;
                            Log.e("AddMonitorAdapter", "bindView: setOnClickListener add " + position);
                        }

                    } else {
                        // The cast picks List.remove(Object), so unchecking the row at position 3
                        // removes the value 3 and not the fourth element.
                        mSelectedItemsPositions.remove((Integer) position);

                    }
                    //save database
                    mServerMonitor.mDateBaseAdapter.updateSite(siteId,new String[]{"is_monitoring"}, new int[]{isOpen});
                }
            }
        });

    }
}
