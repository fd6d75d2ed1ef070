/*
 * A TextureView subclass with no behavior of its own. DMDCamera2 creates it and installs the
 * surface listener on it.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.view.TextureView;

/**
 * The view DMDCamera2 draws the camera preview on.
 */
public class CameraPreview2 extends TextureView {
    public CameraPreview2(Context context) {
        super(context);
    }
}
