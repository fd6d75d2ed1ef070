/*
 * Declares twenty void notification methods that an implementer supplies to receive shooting
 * events; the interface itself holds no state and sets no call order. Payloads are an exposure
 * mode, a preview Bitmap, HashMap<String,Object> maps for stitching and compass data, a boolean,
 * an int and a float.
 */
package com.welletor.dmd_lib;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface CallbackInterfaceShooter {
        void onExposureChanged(DMD_Capture.ExposureMode _mode);
        void preparingToShoot();
        void canceledPreparingToShoot();
        void takingPhoto();
        void shotTakenPreviewReady(Bitmap _preview);
        void photoTaken();
        void stitchingCompleted(HashMap<String,Object> _progress);
        void shootingCompleted(boolean _cancled);
        void onFinishGeneratingEqui();
        void onFinishClear();
        void onFinishRelease();
        void deviceVerticalityChanged(int _verty);
        void compassEvent(HashMap<String,Object> _values);
        void onDirectionUpdated(float _direction);
        void onCameraStarted();
        void onCameraStopped();
        void onRotatorConnected();
        void onRotatorDisconnected();
        void onStartedRotating();
        void onFinishedRotating();
}
