package com.welletor.dmd_lib;

import android.graphics.drawable.Drawable;

/**
 * One row of a QuickAction menu. The icon shows in the row, the image on the button once the row
 * is selected. Lists sort by priority, lowest first.
 */
public class ActionItem implements Comparable<ActionItem> {
    private final int mActionId;
    private final String mKey;
    private final String mText;
    private final Drawable mIcon;
    private final Drawable mImage;
    private int mPriority;
    private boolean mSelected;

    public ActionItem(int actionId, String key, String text, Drawable icon, Drawable image) {
        mActionId = actionId;
        mKey = key;
        mText = text;
        mIcon = icon;
        mImage = image;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getText() {
        return mText;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public Drawable getImage() {
        return mImage;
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
        return Integer.compare(mPriority, other.mPriority);
    }
}
