/*
 * Seven void notification methods an implementer supplies; the only payloads are boolean flags and
 * a char type.
 */
package com.welletor.dmd_lib;

public interface CallbackInterfaceImport {
    void onSingleTapConfirmed();
    void onFinishLoading(boolean _suc);
    void onFinishChangingType();
    void onFinishSaving();
    void onFinishClearing();
    void onGyroStatusChanged(boolean _onoff);
    void onTypeChanged(char type);
}
