/*
 * Runs a whole shooting session in a fixed order. It waits for onCameraStarted, then keeps holding
 * the phone upright at heading 0 until deviceVerticalityChanged reports it. It starts shooting
 * into a "pano1" folder under the app's external files directory, then turns the phone in 3-degree
 * steps until stitching completes. Finally it exports, pauses the activity, releases the shooter
 * and lists the folder.
 */
package com.welletor.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Runs PanoramaActivity on Robolectric: turns the phone through a full circle while it shoots,
 * exports the panorama, then pauses and releases. Prints each callback and the files written.
 * Run: mvn -B -q test -Dtest=PanoramaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaExample {
    @Test
    public void run() {
        PhoneHost phone = new PhoneHost();
        PanoramaActivity app = phone.start(PanoramaActivity.class);
        // The boolean from waitFor is not checked, so a timeout lets the run go on anyway.
        PhoneHost.waitFor(() -> app.cameraStarted, 10000);
        // Sensor events are sent again on every pass, because the verticality check may need more
        // than one reading.
        PhoneHost.waitFor(() -> {
            phone.face(0, true);
            return app.upright;
        }, 10000);

        File folder = new File(app.getExternalFilesDir(null), "pano1");
        System.out.println("startShooting: " + app.capture.startShooting(folder.getPath()));
        // Each step waits until every requested photo is taken, so the heading never changes
        // during a shot. The loop stops early once stitched is set, and otherwise ends after 400
        // degrees, which is 134 steps (0, 3, …, 399).
        for (int degrees = 0; degrees <= 400 && !app.stitched; degrees += 3) {
            phone.face(degrees, true);
            PhoneHost.waitFor(() -> app.photosTaken >= app.photosRequested, 10000);
        }
        PhoneHost.waitFor(() -> app.stitched, 20000);

        File panorama = new File(folder, "panorama.jpg");
        // Completion is signaled through onFinishGeneratingEqui, which sets exported.
        app.capture.genEquiAt(panorama.getPath(), 512, 1024, 0, false, false);
        PhoneHost.waitFor(() -> app.exported, 20000);

        // Calling onPause directly stops the camera before the shooter is released.
        app.onPause();
        app.capture.releaseShooter();
        PhoneHost.waitFor(() -> app.released, 10000);

        for (File file : folder.listFiles()) {
            System.out.println("file: " + file.getPath() + " (" + file.length() + " bytes)");
        }
    }
}
