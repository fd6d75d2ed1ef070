/*
 * Adds a selected flag and a settable priority to EffectItem. The action id is EffectItem's id.
 */
package com.welletor.dmd_lib;

import android.graphics.drawable.Drawable;

/**
 * One row of a QuickAction menu. The icon shows in the row, the image on the button once the row
 * is selected. Lists sort by priority, lowest first.
 */
public class ActionItem extends EffectItem implements Comparable<ActionItem> {
    private boolean mSelected;

    public ActionItem(int actionId, String key, String text, Drawable icon, Drawable image) {
        super(actionId, key, text, icon, image, 0);
    }

    public int getActionId() {
        return getID();
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public int compareTo(ActionItem other) {
        // Integer.compare gives the order without the overflow that subtracting extreme priorities
        // would cause. Equal priorities compare as 0, so a stable sort keeps them in insertion
        // order.
        return Integer.compare(mPriority, other.mPriority);
    }
}
