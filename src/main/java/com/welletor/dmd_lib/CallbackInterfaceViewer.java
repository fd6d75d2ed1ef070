/*
 * Four parameterless void notification methods that an implementer supplies.
 */
package com.welletor.dmd_lib;

public interface CallbackInterfaceViewer {
    void onSingleTapConfirmed();
    void onFinishLoadingPanorama();
    void onFinishRelease();
    void onFinishGeneratingEqui();
}
