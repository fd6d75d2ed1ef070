/*
 * Declares the callbacks a shooting client implements to hear about capture progress, shot
 * previews and original images, stitching and equirectangular output, compass and direction
 * updates, exposure changes, camera start and stop, device verticality and rotator connection.
 */
package com.welletor.dmd_lib;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface CallbackInterfaceShooter {
    public void preparingToShoot();
    public void canceledPreparingToShoot();
    public void takingPhoto();    //real shoot!
    public void shotTakenPreviewReady(Bitmap imgPreview);
    public void photoTaken();
    /**
     * Results arrive as maps keyed by String, with values of any type.
     */
    public void stitchingCompleted(HashMap<String , Object > result);
    public void shootingCompleted(boolean finished);
    public void onFinishGeneratingEqui();
    public void onFinishClear();
    public void onFinishRelease();
    public void compassEvent(HashMap<String , Object > result);
    public void onExposureChanged(DMD_Capture.ExposureMode exposureMode);
    public void onDirectionUpdated(float degree);
    public void onStartedRotating();
    public void onFinishedRotating();
    public void onCameraStarted();
    public void onCameraStopped();

    /**
     * Carries one path string for each thumbnail.
     */
    void onShotsOriginalImagesReady(String[] thumbPaths);


    public void deviceVerticalityChanged(int isVertical);//1: vertical, 0: not vertical

    public void onRotatorConnected();

    public void onRotatorDisconnected();
}
