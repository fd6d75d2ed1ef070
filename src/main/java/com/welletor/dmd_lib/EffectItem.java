/*
 * Immutable holder for one menu entry, except for its priority; ExposureManager fills it with
 * resources looked up by the key.
 */
package com.welletor.dmd_lib;

import android.graphics.drawable.Drawable;

/**
 * A mode the user can pick from a menu: id, key, label, menu icon, button image and menu order.
 */
public class EffectItem {
    private final int mID;
    private final String mKey;
    private final String mText;
    private final Drawable mIcon;
    private final Drawable mImage;
    /**
     * The only field left mutable and package-visible, so other code in this package can reorder
     * entries after construction.
     */
    int mPriority;

    public EffectItem(int id, String key, String text, Drawable icon, Drawable image, int priority) {
        mID = id;
        mKey = key;
        mText = text;
        mIcon = icon;
        mImage = image;
        mPriority = priority;
    }

    public int getID() {
        return mID;
    }

    public String getKey() {
        return mKey;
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

    public int getPriority() {
        return mPriority;
    }
}
