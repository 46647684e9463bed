// Stand-in for DynamicGrid's DynamicGridView: own minimal implementation for this app's callers.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose cells can be reordered by dragging while it is in edit mode. In edit mode a
 * touch on a cell picks it up (no long press needed); moving over another cell moves the picked
 * item there through the adapter's reorderItems and tells the OnDragListener; lifting the finger
 * drops it. The picked cell is drawn half transparent. A BaseDynamicGridAdapter is required for
 * dragging.
 */
public class DynamicGridView extends GridView {

    /**
     * Told when a cell is picked up and each time the picked item moves to another position.
     */
    public interface OnDragListener {

        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private boolean mEditMode;
    private OnDragListener mOnDragListener;
    private int mDragPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseDynamicGridAdapter) {
            setNumColumns(((BaseDynamicGridAdapter) adapter).getColumnCount());
        }
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    /**
     * Cells do not wobble in this stand-in: edit mode shows only in the half transparent picked
     * cell.
     */
    public void setWobbleInEditMode(boolean wobbleInEditMode) {
    }

    public void startEditMode() {
        mEditMode = true;
    }

    public void stopEditMode() {
        mEditMode = false;
        mDragPosition = INVALID_POSITION;
        requestLayout();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In edit mode the grid takes a touch on a cell for itself, even if the cell is clickable.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && canPickUp(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (canPickUp(event)) {
                    mDragPosition = pointToPosition((int) event.getX(), (int) event.getY());
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    requestLayout();
                    if (mOnDragListener != null) {
                        mOnDragListener.onDragStarted(mDragPosition);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != INVALID_POSITION) {
                    dragTo((int) event.getX(), (int) event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragPosition != INVALID_POSITION) {
                    mDragPosition = INVALID_POSITION;
                    requestLayout();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(getFirstVisiblePosition() + i == mDragPosition ? 0.5f : 1f);
        }
    }

    private boolean canPickUp(MotionEvent event) {
        return mEditMode && isEnabled() && getAdapter() instanceof BaseDynamicGridAdapter
                && pointToPosition((int) event.getX(), (int) event.getY()) != INVALID_POSITION;
    }

    /**
     * Moves the picked item to the cell under (x, y), if that is another cell. Near the top or
     * bottom edge the grid scrolls so that cells out of sight can be reached.
     */
    private void dragTo(int x, int y) {
        int position = pointToPosition(x, y);
        if (position != INVALID_POSITION && position != mDragPosition) {
            int oldPosition = mDragPosition;
            ((BaseDynamicGridAdapter) getAdapter()).reorderItems(oldPosition, position);
            mDragPosition = position;
            if (mOnDragListener != null) {
                mOnDragListener.onDragPositionsChanged(oldPosition, position);
            }
        }
        int edge = getHeight() / 8;
        if (y < edge) {
            smoothScrollBy(-edge / 2, 0);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge / 2, 0);
        }
    }
}
