/*
 * Builds the exposure menu entries by resolving each key to app resources at call time, so the
 * context must stay valid while the list is built.
 */
package com.welletor.dmd_lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The exposure modes, by id: 0 auto, 1 locked, 2 locked at start, 3 HDR. Each key names both the
 * mode's string and its drawable.
 */
public class ExposureManager {
    private static final String[] KEYS = {"exp_auto", "exp_locked", "exp_locked_start", "exp_hdr"};
    private final Context mContext;

    public ExposureManager(Context context) {
        mContext = context;
    }

    /**
     * New items (and drawables) on each call, in id order, priority equal to the id.
     */
    public List<EffectItem> getListExposureItems() {
        List<EffectItem> list = new ArrayList<EffectItem>();
        for (int i = 0; i < KEYS.length; i++) {
            // getIdentifier returns 0 for an absent name, and getString or getDrawable then throws
            // Resources.NotFoundException, so every key needs both a string and a drawable.
            int drawableId = Globals.getResourseIdByName(mContext, "drawable", KEYS[i]);
            list.add(new EffectItem(i, KEYS[i],
                    mContext.getString(Globals.getResourseIdByName(mContext, "string", KEYS[i])),
                    mContext.getDrawable(drawableId), mContext.getDrawable(drawableId), i));
        }
        return list;
    }
}
