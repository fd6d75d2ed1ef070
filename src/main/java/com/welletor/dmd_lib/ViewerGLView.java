/*
 * A GLSurfaceView2 set to an OpenGL ES 2 context, which hands all of its drawing to the renderer
 * it is given.
 */
package com.welletor.dmd_lib;

import android.content.Context;

/**
 * The 1x1 view whose GL thread runs the engine work of the given renderer (OpenGL ES 2).
 */
public class ViewerGLView extends GLSurfaceView2 {

    public ViewerGLView(Context context, Renderer renderer) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
    }
}
