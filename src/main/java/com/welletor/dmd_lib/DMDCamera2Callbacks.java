/*
 * Seven camera notification methods: an int error code, open with a CameraDevice, close, image
 * bytes with type and orientation ints, and three success flags.
 */
package com.welletor.dmd_lib;

import android.hardware.camera2.CameraDevice;

public interface DMDCamera2Callbacks {
    /**
     * Interface fields are implicitly public static final, so this is a constant 0.
     */
    static int DMDCAMERA2CALLBACKS_CAMERA_ERROR = 0;
    void onCameraError(int _err);
    void onCameraOpened(CameraDevice _camDev);
    void onCameraClosed();
    void onImageReady(byte[] _data, int _type, int _ornt);
    void onFocusCompleted(boolean _success);
    void onExposureCompleted(boolean _success);
    void onWhiteBalanceCompleted(boolean _success);

}
