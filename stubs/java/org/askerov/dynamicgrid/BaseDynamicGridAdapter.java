// Stand-in for DynamicGrid's BaseDynamicGridAdapter: own minimal implementation for this app's callers.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Adapter for a DynamicGridView. It keeps its own copy of the items, so a reorder changes only
 * this list, and gives every item a stable id that follows it when it moves.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Object> mItems = new ArrayList<Object>();
    private final IdentityHashMap<Object, Long> mIds = new IdentityHashMap<Object, Long>();
    private long mNextId;
    private int mColumnCount;

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
    }

    public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
        addAll(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mIds.get(mItems.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    protected Context getContext() {
        return mContext;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
        notifyDataSetChanged();
    }

    public List<Object> getItems() {
        return Collections.unmodifiableList(mItems);
    }

    public void add(Object item) {
        addItem(item);
        notifyDataSetChanged();
    }

    public void set(List<?> items) {
        mItems.clear();
        mIds.clear();
        addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Moves the item at originalPosition to newPosition: it is taken out first, then inserted at
     * the new index, so the items between shift by one.
     */
    public void reorderItems(int originalPosition, int newPosition) {
        Object item = mItems.remove(originalPosition);
        mItems.add(newPosition, item);
        notifyDataSetChanged();
    }

    private void addAll(List<?> items) {
        for (Object item : items) {
            addItem(item);
        }
    }

    private void addItem(Object item) {
        mItems.add(item);
        if (!mIds.containsKey(item)) {
            mIds.put(item, mNextId++);
        }
    }
}
