/*
 * Robolectric tests that drive DMD_Capture through the Shooter helper. Each test builds a Shooter,
 * calls init and start, then shoots, either with shootPanorama or with a capture start method
 * followed by s.turn, which moves the simulated phone. Listener events collect in s.events and are
 * waited on with await, count or PhoneHost.waitFor. The tests then check what reached disk:
 * other.txt, the exported JPEGs, the original shots and which folders get deleted.
 */
package com.welletor.dmd_lib;

import android.bluetooth.BluetoothManager;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welletor.example.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shooting by hand, exporting, original shots, release. */
@RunWith(RobolectricTestRunner.class)
public class ShootingTest {

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, String> readOther(File folder) throws Exception {
        // other.txt holds a Java-serialized LinkedHashMap, the same format the early-finish test
        // writes by hand; a wrong type surfaces only where an entry is used.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(folder, "other.txt")))) {
            return (LinkedHashMap<String, String>) in.readObject();
        }
    }

    private static int[] size(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile decodes no pixels and only fills outWidth and
        // outHeight, so the result is {width, height}, or -1 for each if the file cannot be
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return new int[] {options.outWidth, options.outHeight};
    }

    @Test
    public void fullTurnByHandIsShotStitchedAndDescribedInOtherTxt() throws Exception {
        Shooter s = new Shooter().init(false).start();
        File folder = s.shootPanorama();

        assertEquals(Globals.nbShots, s.count("photoTaken"));
        // Every shot that was started also finished.
        assertEquals(s.count("takingPhoto"), s.count("photoTaken"));
        assertTrue(s.events.contains("shootingCompleted true"));
        assertEquals(360f, (Float) s.stitched.get("fovx"), 1f);
        LinkedHashMap<String, String> other = readOther(folder);
        assertTrue(other.keySet().containsAll(Arrays.asList(
                "longitude", "latitude", "altitude", "ctime", "heading", "loc_name", "loc_desc")));
        // A plain shoot writes no HDR entry.
        assertFalse(other.containsKey("HDR"));
    }

    @Test
    public void everyExportFormWritesItsFileAndReportsTheEnd() {
        Shooter s = new Shooter().init(false).start();
        File folder = s.shootPanorama();

        File equi = new File(folder, "equi.jpg");
        s.capture.genEquiAt(equi.getPath(), 256, 512, 0, false, false);
        s.await("onFinishGeneratingEqui");
        // The call passed 256 then 512, and the file is 512 wide by 256 tall, so genEquiAt takes
        // the height first; 2:1 is the equirectangular ratio.
        assertArrayEquals(new int[] {512, 256}, size(equi));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(equi.getPath()));

        Runnable[] exports = {
                () -> s.capture.genEquiAt(new File(folder, "1.jpg").getPath(), 200, 400, 0, true, true, false),
                () -> s.capture.genEquiAt(new File(folder, "2.jpg").getPath(), 200, 400, 0, true, true, true, true),
                () -> s.capture.genEquiAt(new File(folder, "3.jpg").getPath(), 200, 400, 0, 1f, false, false, false),
                () -> s.capture.genEquiAt(new File(folder, "4.jpg").getPath(), 200, 400, 0, 1f, false, false, false, true),
                () -> s.capture.genEquiRectAt(new File(folder, "5.jpg").getPath(), 200),
                () -> s.capture.genEquiRectNonHDRAt(new File(folder, "6.jpg").getPath(), 200),
        };
        for (int i = 0; i < exports.length; i++) {
            exports[i].run();
            // The event count is cumulative and the first export already finished once, so export
            // i waits for i + 2; for example, i = 0 waits for 2.
            int finished = i + 2;
            assertTrue(PhoneHost.waitFor(() -> s.count("onFinishGeneratingEqui") == finished, 20000));
            // Only the height is checked; it is 200 for every form, including genEquiRectAt, whose
            // single size argument is that height.
            assertEquals(200, size(new File(folder, (i + 1) + ".jpg"))[1]);
        }
    }

    @Test
    public void fillReachesThePolesOnlyInTheExportThatAsksForIt() throws Exception {
        Shooter s = new Shooter().init(false).start();
        File folder = s.shootPanorama();
        for (int i = 0; i < 8; i++) {
            File equi = new File(folder, "fill" + i + ".jpg");
            // The last flag is true for even i, so exports 0, 2, 4 and 6 ask for fill.
            s.capture.genEquiAt(equi.getPath(), 200, 400, 0, false, false, true, i % 2 == 0);
            int finished = i + 1;
            assertTrue(PhoneHost.waitFor(() -> s.count("onFinishGeneratingEqui") == finished, 20000));
            // spherical leaves the poles open (black) unless fill stretches the pictures there
            int zenith = ImageIO.read(equi).getRGB(200, 0) & 0xff;
            assertEquals("export " + i, i % 2 == 0, zenith > 32);
        }
    }

    @Test
    public void withoutViewerTheShooterShootsAgainAfterAnExport() throws Exception {
        Shooter s = new Shooter();
        // The capture is created before init(true), so init is handed an existing instance.
        s.capture = new DMD_Capture(false);
        s.init(true).start();
        File first = s.shootPanorama();
        s.capture.genEquiAt(new File(first, "equi.jpg").getPath(), 200, 400, 0, false, false);
        s.await("onFinishGeneratingEqui");
        // the export's re-arm clears the old panorama folder
        assertTrue(PhoneHost.waitFor(() -> !first.exists(), 20000));

        // the export dropped the activity: the default folder comes from the application
        File plain = new File(s.activity.getExternalFilesDir(null), "plain.txt");
        assertTrue(plain.createNewFile());
        s.capture.setExportOriOn();
        s.capture.setExportOriFolder(plain.getPath());
        // This clears the first run's result and events, so the waits below see only the second
        // shoot.
        s.stitched = null;
        s.events.clear();
        File second = s.shootPanorama();
        assertTrue(new File(second, "other.txt").exists());
        s.await("onShotsOriginalImagesReady");
        // The plain file was refused as the originals folder, so the shots land in the cache
        // directory.
        assertEquals(s.activity.getExternalCacheDir(), new File(s.originals[0]).getParentFile());

        // the exposure button, its saved choice, the rotator set-up and its refusal still work
        ShooterControlsTest.tap(s.view.findViewById(11));
        PopupWindow menu = shadowOf(s.activity.getApplication()).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(1)).getChildAt(1).performClick();
        assertEquals(1, s.activity.getSharedPreferences("DMDPref_Library", 0).getInt("EXP_MODE", 0));
        s.capture.prepareFlipMode(true);
        s.capture.setRotator();
        // setRotator leaves a BLE scan running.
        assertFalse(shadowOf(s.activity.getSystemService(BluetoothManager.class).getAdapter()
                .getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(s.capture.startShooting(new File(second.getParentFile(), "third").getPath()));
        assertFalse(s.capture.startShootingWithMaxFovX(new File(second.getParentFile(), "third").getPath(), 90));
        // Both starts are refused without a connected rotator, and each refusal shows one toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Rotator not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void earlyFinishGivesUpAndTheEngineEndsAtTheRequestedFieldOfView() throws Exception {
        Shooter s = new Shooter().init(false).start();
        File files = s.activity.getExternalFilesDir(null);
        // fewer than two shots: finishing gives up and nothing is stitched
        File early = new File(files, "early");
        assertTrue(s.capture.startShooting(early.getPath()));
        // Turning from 0 to 3 yields a single shot, which is fewer than finishing needs.
        s.turn(0, 3);
        assertFalse(s.capture.finishShooting());
        assertTrue(s.events.contains("shootingCompleted false"));
        // The given-up folder is deleted asynchronously.
        assertTrue(PhoneHost.waitFor(() -> !early.exists(), 20000));

        // other.txt keeps the keys an earlier run wrote
        File folder = new File(files, "ninety");
        assertTrue(folder.mkdirs());
        LinkedHashMap<String, String> earlier = new LinkedHashMap<>();
        earlier.put("app_key", "kept");
        earlier.put("heading", "-1");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "other.txt")))) {
            // The file already holds app_key and heading -1 when shooting starts.
            out.writeObject(earlier);
        }
        assertTrue(s.capture.startShootingWithMaxFovX(folder.getPath(), 90));
        // The turn goes well past 90, so the engine has to stop on its own at the requested field
        // of view.
        s.turn(0, 200);
        s.await("stitchingCompleted");
        assertEquals(90f, (Float) s.stitched.get("fovx"), 1f);
        LinkedHashMap<String, String> other = readOther(folder);
        assertEquals("kept", other.get("app_key"));
        // Existing keys are merged rather than replaced: app_key survives while heading is
        // overwritten.
        assertEquals(String.valueOf(Globals.LOCATION_FIRST_SHOT_HEADING), other.get("heading"));
    }

    @Test
    public void stopAbandonsAndRestartShootsAgainInTheSameFolder() throws Exception {
        Shooter s = new Shooter().init(false).start();
        File folder = new File(s.activity.getExternalFilesDir(null), "again");
        // started again at once after a stop: the stop's reset clears the old folder, not the new one
        File dropped = new File(folder.getParentFile(), "dropped");
        assertTrue(s.capture.startShooting(dropped.getPath()));
        // the viewer's GL thread is held between frames, so the stop's reset frame comes after the start
        Object viewer = ReflectionHelpers.getField(s.capture, "mViewerGLView");
        Object lock = ReflectionHelpers.getField(viewer, "mLock");
        // The viewer's lock is held once its GL thread is idle, so the stop's reset frame cannot
        // run until the second start has been issued; this tests that the reset deletes dropped
        // and not folder.
        synchronized (lock) {
            while (!(boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(viewer, "mThread"), "mIdle")) {
                lock.wait(10);
            }
            s.capture.stopShooting();
            assertTrue(s.capture.startShooting(folder.getPath()));
        }
        s.turn(0, 3);
        // Only the second start takes shots.
        assertEquals(1, s.count("photoTaken"));
        assertTrue(PhoneHost.waitFor(() -> !dropped.exists(), 20000));
        assertTrue(folder.exists());
        s.capture.stopShooting();
        s.turn(3, 100);
        // After the stop, turning takes no shots and the shot counter is back at 0.
        assertEquals(1, s.count("photoTaken"));
        assertEquals(0, Globals.mNumberShotImages);
        assertTrue(PhoneHost.waitFor(() -> !folder.exists(), 20000));

        assertTrue(s.capture.startShooting(folder.getPath()));
        s.turn(100, 103);
        assertEquals(2, s.count("photoTaken"));
        s.capture.restart();
        // the restarted capture takes its first shot where the phone stands, and keeps its folder
        assertTrue(PhoneHost.waitFor(() -> {
            // The phone is re-faced at 103 on every poll, so the restarted capture keeps seeing
            // the heading it starts from.
            s.phone.face(103, true);
            return s.count("photoTaken") == 3;
        }, 20000));
        s.turn(103, 500);
        s.await("stitchingCompleted");
        // Two shots before the restart plus one full run of nbShots.
        assertEquals(2 + Globals.nbShots, s.count("photoTaken"));
        assertTrue(readOther(folder).containsKey("heading"));
    }

    @Test
    public void originalShotsAreWrittenAndReported() throws Exception {
        Shooter s = new Shooter().init(false).start();
        File originals = new File(s.activity.getExternalFilesDir(null), "originals");
        String[] saved = new String[1];
        s.capture.setPhotoSavedCallback(path -> saved[0] = path);
        s.capture.setExportOriOn();
        s.capture.setExportOriFolder(originals.getPath());
        assertTrue(s.capture.startShooting(new File(originals, "pano").getPath()));
        s.turn(0, 3);
        s.await("onShotsOriginalImagesReady");
        File shot = new File(s.originals[0]);
        assertEquals(originals, shot.getParentFile());
        // 640x480 is the reader size, which the sensor stub uses for every frame.
        assertArrayEquals(new int[] {640, 480}, size(shot));
        assertEquals(shot.getPath(), saved[0]);

        // a plain file is refused as the folder: the default one stays in use
        File plain = new File(originals, "plain.txt");
        assertTrue(plain.createNewFile());
        s.capture.setExportOriFolder(plain.getPath());
        // Clearing originals makes the next report visible; turning from 45 to 48 triggers another
        // shot.
        s.originals = null;
        s.turn(45, 48);
        assertTrue(PhoneHost.waitFor(() -> s.originals != null, 20000));
        assertEquals(s.activity.getExternalCacheDir(), new File(s.originals[0]).getParentFile());
    }

    @Test
    public void releaseEndsInOnFinishRelease() {
        Shooter s = new Shooter().init(false).start();
        s.capture.releaseShooter();
        s.await("onFinishRelease");
        // Releasing removes every child the library added to the view.
        assertEquals(0, s.view.getChildCount());
    }
}
