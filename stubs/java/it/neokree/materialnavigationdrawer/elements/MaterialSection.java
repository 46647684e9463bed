// Stand-in for MaterialNavigationDrawer's MaterialSection: own minimal implementation for this app's callers.
package it.neokree.materialnavigationdrawer.elements;

import android.content.Intent;
import android.support.v4.app.Fragment;

import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

/**
 * One row of the drawer: a title, an icon and what a click opens (a fragment, an activity or a
 * listener). Exactly one target is set.
 */
public class MaterialSection {

    private final String mTitle;
    private final int mIcon;
    private Fragment mTargetFragment;
    private Intent mTargetIntent;
    private MaterialSectionListener mTargetListener;
    private boolean mBottom;

    public MaterialSection(String title, int icon, Fragment target) {
        mTitle = title;
        mIcon = icon;
        mTargetFragment = target;
    }

    public MaterialSection(String title, int icon, Intent target) {
        mTitle = title;
        mIcon = icon;
        mTargetIntent = target;
    }

    public MaterialSection(String title, int icon, MaterialSectionListener target) {
        mTitle = title;
        mIcon = icon;
        mTargetListener = target;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }

    public Fragment getTargetFragment() {
        return mTargetFragment;
    }

    public Intent getTargetIntent() {
        return mTargetIntent;
    }

    public MaterialSectionListener getTargetListener() {
        return mTargetListener;
    }

    public boolean isBottom() {
        return mBottom;
    }

    public void setBottom(boolean bottom) {
        mBottom = bottom;
    }
}
