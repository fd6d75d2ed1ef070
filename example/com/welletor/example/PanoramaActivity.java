/*
 * Puts the DMD_Capture shooter view on screen inside a RelativeLayout and ties the camera to the
 * activity's lifecycle: it starts on every resume and stops on every pause. Every shooter callback
 * prints its event name. Several callbacks also record progress in volatile fields, so another
 * thread, such as a test that polls them, can see when the camera started, the phone turned
 * upright, shots finished, stitching ended, the export was written and the shooter was released.
 */
package com.welletor.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.welletor.dmd_lib.CallbackInterfaceShooter;
import com.welletor.dmd_lib.DMD_Capture;

import java.util.HashMap;

/** A host app's screen: the shooter on screen, the camera running while the screen is resumed. */
public class PanoramaActivity extends Activity implements CallbackInterfaceShooter {
    /**
     * Created with the activity and used for its whole life. initShooter runs in onCreate, before
     * startCamera in onResume, so the shooter view exists before the camera is asked to start.
     */
    public final DMD_Capture capture = new DMD_Capture();
    /**
     * takingPhoto raises photosRequested and photoTaken raises photosTaken. When photosTaken has
     * caught up with photosRequested, every shot that was started has finished.
     */
    public volatile int photosRequested;
    public volatile int photosTaken;
    public volatile boolean cameraStarted;
    public volatile boolean upright;
    public volatile boolean stitched;
    public volatile boolean exported;
    public volatile boolean released;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout root = new RelativeLayout(this);
        // The view from initShooter is the only child of the layout, so the preview surface hangs
        // under the window's decor view.
        root.addView(capture.initShooter(this, this, Surface.ROTATION_0, true));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The size is passed as 1080 by 1920, a portrait shape.
        capture.startCamera(this, 1080, 1920);
    }

    @Override
    protected void onPause() {
        // The camera stops before the framework's own pause runs.
        capture.stopCamera();
        super.onPause();
    }

    private static void print(String event) {
        System.out.println("callback: " + event);
    }

    public void preparingToShoot() { print("preparingToShoot"); }
    public void canceledPreparingToShoot() { print("canceledPreparingToShoot"); }
    public void takingPhoto() { photosRequested++; print("takingPhoto"); }
    public void shotTakenPreviewReady(Bitmap imgPreview) { print("shotTakenPreviewReady"); }
    public void photoTaken() { photosTaken++; print("photoTaken " + photosTaken); }
    public void stitchingCompleted(HashMap<String, Object> result) { stitched = true; print("stitchingCompleted " + result); }
    public void shootingCompleted(boolean finished) { print("shootingCompleted " + finished); }
    public void onFinishGeneratingEqui() { exported = true; print("onFinishGeneratingEqui"); }
    public void onFinishClear() { print("onFinishClear"); }
    public void onFinishRelease() { released = true; print("onFinishRelease"); }
    public void compassEvent(HashMap<String, Object> result) { print("compassEvent " + result); }
    public void onExposureChanged(DMD_Capture.ExposureMode exposureMode) { print("onExposureChanged " + exposureMode); }
    public void onDirectionUpdated(float degree) { }
    public void onStartedRotating() { print("onStartedRotating"); }
    public void onFinishedRotating() { print("onFinishedRotating"); }
    public void onCameraStarted() { cameraStarted = true; print("onCameraStarted"); }
    public void onCameraStopped() { print("onCameraStopped"); }
    /**
     * Prints only the first path. An empty array would throw here.
     */
    public void onShotsOriginalImagesReady(String[] thumbPaths) { print("onShotsOriginalImagesReady " + thumbPaths[0]); }
    /**
     * Only the value 1 counts as upright. Any other value clears the flag.
     */
    public void deviceVerticalityChanged(int isVertical) { upright = isVertical == 1; print("deviceVerticalityChanged " + isVertical); }
    public void onRotatorConnected() { print("onRotatorConnected"); }
    public void onRotatorDisconnected() { print("onRotatorDisconnected"); }
}
