/*
 * The app-side test double: it implements the library's shooter callbacks and records each one as
 * a string, "name" or "name argument", in a synchronized list. Result maps and thumbnail paths go
 * to volatile fields, which the test thread reads after the matching event appears. A test builds
 * a Shooter, calls init() to put the shooter view on screen, then start() to open the camera and
 * stand the phone upright. After that, turn() and shootPanorama() drive the capture through
 * PhoneHost poses, and await() or count() poll the event list. Library statics are reset in the
 * constructor so that no earlier test's settings carry over.
 */
package com.welletor.dmd_lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixrarel.Core;
import com.ixrarel.DMDHDR;
import com.welletor.example.PhoneHost;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The app side of the tests: a screen holding the shooter, recording every callback. */
class Shooter implements CallbackInterfaceShooter {
    /**
     * Callbacks may arrive on threads other than the test's, so the list is synchronized;
     * iteration still needs the explicit lock taken in count().
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final PhoneHost phone;
    final Activity activity;
    DMD_Capture capture = new DMD_Capture();
    ViewGroup view;
    /**
     * The volatile result fields are written from callback threads and read on the test thread.
     */
    volatile HashMap<String, Object> stitched;
    volatile HashMap<String, Object> compass;
    volatile String[] originals;
    volatile int directionUpdates;

    Shooter() {
        this(true);
    }

    Shooter(boolean hasGyroscope) {
        // The statics are reset first, before the phone host and the activity are created.
        resetStatics();
        phone = new PhoneHost(hasGyroscope);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Library and engine state is static and outlives a test: each test starts from the defaults. */
    static void resetStatics() {
        Globals.isRotatorMode = false;
        Globals.EXPOSURE_USERCHOISE = -1;
        Globals.IS_HD = Globals.IS_HD2 = false;
        Globals.SCALE_YINYANG = 1;
        Globals.LOCATION_TIME = 0;
        Globals.LOCATION_IS_GPS = false;
        Globals.lastLensSelected = 0;
        Globals.APPLY_DEFAULT_FOCAL_LENGTH_MODE = Globals.APPLY_CAPTURE_16_9_ALWAYS = false;
        Globals.APPLY_GYRO_REDUCED_FILTERING_MODE = Globals.IS_STITCH_WHILE_SHOOTING = false;
        try {
            Field rotatorManager = DMD_Capture.class.getDeclaredField("rotatorManager");
            rotatorManager.setAccessible(true);
            // Clears the static rotatorManager so that a rotator from an earlier test does not
            // stay attached; if the field cannot be found, the test fails at once rather than
            // running with stale state.
            rotatorManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Core.mContext = null; // as in a new process: initShooter sets it
        Core.setLens(0, 0);
        Core.setReducedShots(0, 0);
        // The shot count is read only after the lens and the shot reduction are reset, and the
        // angle follows from it; for example, 8 shots give 45 degrees per turn step.
        Globals.nbShots = Core.getNBShots();
        Globals.rotationAngle = 360f / Globals.nbShots;
        DMDHDR.setEnablePostProcessing(false);
    }

    Shooter init(boolean showCameraControls) {
        // The shooter view is built with Surface.ROTATION_0, and is then attached to the activity
        // before surfaces are created for it.
        view = capture.initShooter(activity, this, Surface.ROTATION_0, true, showCameraControls);
        RelativeLayout root = new RelativeLayout(activity);
        root.addView(view);
        activity.setContentView(root);
        PhoneHost.createSurfaces(view);
        return this;
    }

    /** Starts the camera and holds the phone upright until the library says it may shoot. */
    Shooter start() {
        capture.startCamera(activity, 1080, 1920);
        await("onCameraStarted");
        assertTrue(PhoneHost.waitFor(() -> {
            // The upright pose is sent again on every check, so sensor data keeps coming until the
            // library reports verticality 1 or 15 seconds pass.
            phone.face(0, true);
            return events.contains("deviceVerticalityChanged 1");
        }, 15000));
        return this;
    }

    /** Turns the phone by hand, a few degrees at a time, letting each picture land. */
    void turn(int fromDegrees, int toDegrees) {
        // Steps 3 degrees at a time and stops early once stitching has delivered a result.
        for (int degrees = fromDegrees; degrees <= toDegrees && stitched == null; degrees += 3) {
            phone.face(degrees, true);
            // Waits until every started shot has reported photoTaken, so that the phone never
            // moves on while a picture is still in flight.
            assertTrue(PhoneHost.waitFor(() -> count("photoTaken") >= count("takingPhoto"), 15000));
        }
    }

    /** A full turn by hand into a new panorama folder, up to stitchingCompleted. */
    File shootPanorama() {
        // The nanoTime suffix gives each panorama its own folder inside the app's external files
        // directory.
        File folder = new File(activity.getExternalFilesDir(null), "pano" + System.nanoTime());
        assertTrue(capture.startShooting(folder.getPath()));
        // Turning to 400 degrees goes past a full circle, so the last shots can fire; turn() stops
        // as soon as stitched is set.
        turn(0, 400);
        await("stitchingCompleted");
        return folder;
    }

    /** The first view of that class in the shooter's tree, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Null when no view in the tree is of that class.
        return null;
    }

    void await(String event) {
        // Polls for up to 20 seconds, and on failure the message lists every event recorded so
        // far.
        assertTrue("no " + event + " in " + events, PhoneHost.waitFor(() -> count(event) > 0, 20000));
    }

    int count(String event) {
        synchronized (events) {
            int n = 0;
            // Matches the exact name or the name followed by a space, so
            // count("shootingCompleted") counts both the true and the false forms.
            for (String e : events) if (e.equals(event) || e.startsWith(event + " ")) n++;
            return n;
        }
    }

    private void add(String event) {
        events.add(event);
    }

    public void preparingToShoot() { add("preparingToShoot"); }
    public void canceledPreparingToShoot() { add("canceledPreparingToShoot"); }
    public void takingPhoto() { add("takingPhoto"); }
    public void shotTakenPreviewReady(Bitmap imgPreview) { add("shotTakenPreviewReady"); }
    public void photoTaken() { add("photoTaken"); }
    /**
     * The result is stored before the event is added, so anyone who has seen the event also sees
     * the map; compassEvent and onShotsOriginalImagesReady follow the same order.
     */
    public void stitchingCompleted(HashMap<String, Object> result) { stitched = result; add("stitchingCompleted"); }
    public void shootingCompleted(boolean finished) { add("shootingCompleted " + finished); }
    public void onFinishGeneratingEqui() { add("onFinishGeneratingEqui"); }
    public void onFinishClear() { add("onFinishClear"); }
    public void onFinishRelease() { add("onFinishRelease"); }
    public void compassEvent(HashMap<String, Object> result) { compass = result; add("compassEvent"); }
    public void onExposureChanged(DMD_Capture.ExposureMode exposureMode) { add("onExposureChanged " + exposureMode); }
    /**
     * Direction updates are counted but not recorded, which keeps them out of the events list.
     */
    public void onDirectionUpdated(float degree) { directionUpdates++; }
    public void onStartedRotating() { add("onStartedRotating"); }
    public void onFinishedRotating() { add("onFinishedRotating"); }
    public void onCameraStarted() { add("onCameraStarted"); }
    public void onCameraStopped() { add("onCameraStopped"); }
    public void onShotsOriginalImagesReady(String[] thumbPaths) { originals = thumbPaths; add("onShotsOriginalImagesReady"); }
    public void deviceVerticalityChanged(int isVertical) { add("deviceVerticalityChanged " + isVertical); }
    public void onRotatorConnected() { add("onRotatorConnected"); }
    public void onRotatorDisconnected() { add("onRotatorDisconnected"); }
}
