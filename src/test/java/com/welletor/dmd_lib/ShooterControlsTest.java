/*
 * Exercises the shooter's visible parts and live state through a real DMD_Capture on a Robolectric
 * activity. These include the preview container and guide sizing, the orientation indicators and
 * verticality, the guide dot, compass interference, the exposure menu and its saved choice, and
 * HDR bracketing. Most tests chain Shooter.init and start, then move the phone with PhoneHost
 * poses and wait on recorded callback events. Some assertions read private library fields through
 * ReflectionHelpers, such as the guide renderer's turn, the camera's preview request, the HDR
 * queue and the merge view.
 */
package com.welletor.dmd_lib;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ixrarel.DMDHDR;
import com.welletor.example.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shooter's views, live indicators, the exposure menu and HDR. */
@RunWith(RobolectricTestRunner.class)
public class ShooterControlsTest {

    static void tap(View view) {
        // A down and an up at the same instant and spot, dispatched straight to the view rather
        // than through performClick, so the view's touch handling runs.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void initShooterBuildsThePreviewContainerAndSizesTheGuide() {
        Shooter s = new Shooter();
        ViewGroup view = s.capture.initShooter(s.activity, s, Surface.ROTATION_0, true);
        assertNotNull(Shooter.find(view, CameraPreview2.class));
        assertNotNull(Shooter.find(view, ViewerGLView.class));
        YinYangGLView guide = Shooter.find(view, YinYangGLView.class);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertNotNull(view.findViewById(11));
        // Without the controls flag, view 18 is built but stays gone; the variant at the end of
        // the test shows it with the flag.
        assertEquals(View.GONE, view.findViewById(18).getVisibility());
        assertEquals(0, s.capture.getControlsHeight());
        assertFalse(s.capture.isTablet());

        // the guide follows the 4:3 preview fitted in 1080x1920 (1080x1440): 68 off each side,
        // 30/112 as high, times the scale, a quarter down
        PhoneHost.createSurfaces(view);
        s.capture.startCamera(s.activity, 1080, 1920);
        s.await("onCameraStarted");
        // The scale is accepted only from 0.5 to 2: 2.01 and 0.49 are refused, and 2 itself is
        // accepted.
        assertFalse(s.capture.setYinyangScale(2.01f));
        assertFalse(s.capture.setYinyangScale(0.49f));
        assertTrue(s.capture.setYinyangScale(2f));
        s.capture.updateCameraUI(1080, 1920);
        RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) guide.getLayoutParams();
        // 1080 minus 68 on each side gives 944.
        assertEquals(944, size.width);
        // 944 * 30 / 112 is about 252.9; times the scale of 2 that is about 505.7, rounded to 506.
        assertEquals(Math.round(944 * 30 / 112d * 2), size.height);
        // A quarter of the 1440-high preview gives 360.
        assertEquals(360, size.topMargin);

        ViewGroup withControls = new DMD_Capture().initShooter(s.activity, s, Surface.ROTATION_0, true, true);
        assertEquals(View.VISIBLE, withControls.findViewById(18).getVisibility());
    }

    @Test
    public void indicatorsVerticalityAndDirectionFollowThePhone() {
        Shooter s = new Shooter().init(false).start();
        s.phone.face(90, true);
        PhoneHost.waitFor(() -> true, 0);
        HashMap<String, Object> indicators = s.capture.getIndicators();
        // Headings are compared within one degree.
        assertEquals(90f, (Float) indicators.get("orientation"), 1f);
        assertEquals(0f, (Float) indicators.get("roll"), 1f);
        assertTrue(indicators.keySet().containsAll(java.util.Arrays.asList("pitch", "percentage", "fovx")));
        assertTrue(s.directionUpdates > 0);

        s.phone.face(90, false);
        s.await("deviceVerticalityChanged 0");
        // shooting may start only while the phone stands upright
        assertFalse(s.capture.startShooting(new File(s.activity.getExternalFilesDir(null), "flat").getPath()));

        assertTrue(s.capture.setIndicatorsLimit(3, 8, 20));
        // The limits are accepted only in increasing order; (8, 3) is refused.
        assertFalse(s.capture.setIndicatorsLimit(8, 3, 20));
    }

    @Test
    public void guideDotShowsTheTurnToTheNextShotOnlyWhileShooting() {
        Shooter s = new Shooter().init(false).start();
        Object guide = ReflectionHelpers.getField(Shooter.find(s.view, YinYangGLView.class), "mRenderer");
        s.phone.face(140, true);
        assertTrue(PhoneHost.waitFor(() -> Math.abs(Globals.INDICATOR_DIRECTION - 140) < 1
                && (float) ReflectionHelpers.getField(guide, "mTurn") == 0f, 5000));

        s.phone.face(340, true);
        assertTrue(s.capture.startShooting(new File(s.activity.getExternalFilesDir(null), "guide").getPath()));
        s.turn(340, 340);
        // One shot at 340 starts the sequence, and the guide then points to the next one.
        assertEquals(1, s.count("photoTaken"));
        // the next shot is 45 on, at 25: from 355 the short way over north, 30 to the right, not
        // 330 back; from 10, 15 more
        s.phone.face(355, true);
        // From 355 to 25 is 30 degrees clockwise across north; the guide must not give the
        // 330-degree way back.
        assertTrue(PhoneHost.waitFor(() -> Math.abs((float) ReflectionHelpers.getField(guide, "mTurn") - 30) < 2, 5000));
        s.phone.face(10, true);
        assertTrue(PhoneHost.waitFor(() -> Math.abs((float) ReflectionHelpers.getField(guide, "mTurn") - 15) < 2, 5000));
    }

    @Test
    public void compassInterferenceIsReportedOnlyWhileShootingAndEndsIt() {
        // Without a gyroscope the compass path is used, so magnetic field readings count.
        Shooter s = new Shooter(false).init(false).start();
        s.phone.earthField = new float[] {0, 150, -150};
        s.phone.face(0, true);
        PhoneHost.waitFor(() -> true, 0);
        // The strong field (0, 150, -150) before shooting must not be reported.
        assertEquals(0, s.count("compassEvent"));

        // A field of ordinary strength lets shooting start and the first shot land.
        s.phone.earthField = new float[] {0, 22, -42};
        assertTrue(s.capture.startShooting(new File(s.activity.getExternalFilesDir(null), "compass").getPath()));
        s.turn(0, 3);
        s.phone.earthField = new float[] {0, 150, -150};
        s.phone.face(3, true);
        s.await("compassEvent");
        assertEquals(true, s.compass.get("kDMDCompassInterference"));
        // The interference ends the capture, reported as not finished.
        s.await("shootingCompleted false");
    }

    @Test
    public void exposureMenuSelectsAModeThatIsKeptAcrossStarts() throws Exception {
        Shooter s = new Shooter().init(false).start();
        assertTrue(s.capture.isExposureSupported());
        assertTrue(s.events.contains("onExposureChanged AUTO"));

        ImageView button = s.view.findViewById(11);
        tap(button);
        PopupWindow menu = shadowOf(s.activity.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Child 1 of the popup's content holds the mode rows, and row 1 selects LOCKED.
        LinearLayout rows = (LinearLayout) ((ViewGroup) menu.getContentView()).getChildAt(1);
        assertEquals(4, rows.getChildCount());
        rows.getChildAt(1).performClick();
        assertEquals("onExposureChanged LOCKED", s.events.get(s.events.size() - 1));
        // Choosing a row also closes the menu.
        assertFalse(menu.isShowing());
        // Locked stays locked through a capture and its end, until another mode is picked
        assertTrue(s.capture.startShooting(new File(s.activity.getExternalFilesDir(null), "locked").getPath()));
        s.turn(0, 3);
        s.capture.stopShooting();
        Object camera = ReflectionHelpers.getField(ReflectionHelpers.getField(s.capture, "dmdCapture2"), "mDMDCamera2");
        CaptureRequest.Builder preview = ReflectionHelpers.getField(camera, "mPreviewBuilder");
        // The camera's preview request still carries the auto-exposure lock after the capture has
        // ended.
        assertEquals(true, preview.get(CaptureRequest.CONTROL_AE_LOCK));

        s.capture.setExposureLockedOnFirst();
        assertEquals("onExposureChanged LOCKED_START", s.events.get(s.events.size() - 1));

        // a camera without exposure lock drops the button, and one with it brings it back
        ShadowCameraCharacteristics lens = Shadow.extract(
                s.activity.getSystemService(CameraManager.class).getCameraCharacteristics("0"));
        for (boolean lock : new boolean[] {false, true}) {
            // The thread is taken before stopCamera, so its end can be awaited afterwards.
            Thread cameraThread = ReflectionHelpers.getField(camera, "mThread");
            s.capture.stopCamera();
            // the old camera's close is reported on its thread before the next start
            assertTrue(PhoneHost.waitFor(() -> !cameraThread.isAlive(), 20000));
            // The shadow characteristics of camera "0" are changed between starts, so the next
            // start sees the new lock support.
            lens.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, lock);
            // Counting starts before startCamera lets the wait tell the new start apart from the
            // earlier ones.
            int starts = s.count("onCameraStarted");
            s.capture.startCamera(s.activity, 1080, 1920);
            assertTrue(PhoneHost.waitFor(() -> s.count("onCameraStarted") > starts, 20000));
            // View 11 exists only when the camera reports exposure lock support.
            assertEquals(lock, s.view.findViewById(11) != null);
        }

        // a new shooter reads the last choice back from the preferences
        s.capture.stopCamera();
        DMD_Capture again = new DMD_Capture();
        // Clearing the events means the next check sees only what the new shooter reports.
        s.events.clear();
        PhoneHost.createSurfaces(again.initShooter(s.activity, s, Surface.ROTATION_0, true));
        again.startCamera(s.activity, 1080, 1920);
        s.await("onCameraStarted");
        // LOCKED_START is the last mode chosen, via setExposureLockedOnFirst, so the new instance
        // must have read it back.
        assertTrue(s.events.contains("onExposureChanged LOCKED_START"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void hdrIsRefusedHandheldWithoutHandheldHdrAndMergesBracketsWithIt() throws Exception {
        Shooter s = new Shooter().init(false).start();
        assertTrue(s.capture.canShootHDR());
        assertTrue(s.capture.isHDRSupported());
        s.capture.setExposureHDR();
        // Until post-processing is enabled, setExposureHDR changes nothing and reports no exposure
        // change.
        assertFalse(s.capture.isShootingHDR());
        assertFalse(s.events.contains("onExposureChanged HDR"));

        s.capture.setHDRPostProcessingStatus(true);
        s.capture.setExposureHDR();
        assertTrue(s.capture.isShootingHDR());
        assertTrue(s.events.contains("onExposureChanged HDR"));

        File folder = s.shootPanorama();
        // one merged picture per shot, not one per bracket
        assertEquals(s.count("takingPhoto"), s.count("photoTaken"));
        // other.txt holds a serialized HashMap of strings written during the capture.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(folder, "other.txt")))) {
            HashMap<String, String> other = (HashMap<String, String>) in.readObject();
            assertEquals("True", other.get("HDR"));
            assertEquals("HDR", other.get("loc_tags"));
        }
        // the merge gets the reference bracket's own orientation (none in these JPEGs), not a fixed 90°
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED,
                (int) ReflectionHelpers.getField(ReflectionHelpers.getField(s.capture, "dmdCapture2"), "mExifOri"));
    }

    @Test
    public void hdrStopWithAllBracketsArrivedButUnmergedLetsTheNextPanoramaMerge() {
        Shooter s = new Shooter().init(false).start();
        s.capture.setHDRPostProcessingStatus(true);
        s.capture.setExposureHDR();
        Object hdr = ReflectionHelpers.getField(s.capture, "dmdCapture2");
        GLSurfaceView2 merger = ReflectionHelpers.getField(hdr, "mGLView");
        Queue<?> brackets = ReflectionHelpers.getField(hdr, "imagesQueue");
        // While the merge view is paused, brackets pile up in imagesQueue unprocessed.
        merger.onPause(); // the merge lags: all brackets of the first shot wait, unprocessed, at the stop
        File stopped = new File(s.activity.getExternalFilesDir(null), "stopped");
        assertTrue(s.capture.startShooting(stopped.getPath()));
        assertTrue(PhoneHost.waitFor(() -> {
            s.phone.face(0, true);
            // The phone is kept upright until the queue holds exactly one shot's worth of
            // brackets.
            return brackets.size() == DMDHDR.getBracketedCount();
        }, 15000));
        s.capture.stopShooting();
        merger.onResume();
        // The stopped capture's folder disappearing is the sign that the reset has finished.
        assertTrue(PhoneHost.waitFor(() -> !stopped.exists(), 20000)); // the reset is done
        s.events.clear();
        s.shootPanorama();
        // Each shot of the second panorama must still give one merged picture, so nothing left
        // from the stopped shot has stayed in the way.
        assertEquals(s.count("takingPhoto"), s.count("photoTaken"));
    }
}
