/*
 * Six void notification methods; the only payloads are a boolean flag and an int heading.
 */
package com.welletor.dmd_lib;

public interface CallbackInterfaceLoad {
    void onSingleTapConfirmed();
    void onFinishLoadingPanorama();
    void onFinishClearing();
    void onFinishGeneratingEqui();
    void onGyroStatusChanged(boolean _onoff);
    void onHeadingChanged(int _heading);
}
