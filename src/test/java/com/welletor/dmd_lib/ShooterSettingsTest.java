/*
 * Covers DMD_Capture settings and how each one reaches the capture or its output. These include
 * the HD or SD choice and its stored preference, focal length, lens and shot count, legacy 16:9
 * capture, the logo drawn into the equirectangular export, and stitching after shooting with
 * circle detection. Each test builds a Shooter; most then init and start it, change a setting and
 * check the effect through Globals, Core, files written to the app's external storage or recorded
 * callbacks. Settings made before init are checked to be stored and read back.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.ixrarel.Core;
import com.welletor.example.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Resolution, lens and shot count, logo, and the other settings. */
@RunWith(RobolectricTestRunner.class)
public class ShooterSettingsTest {

    @Test
    public void resolutionFollowsTheCoresAndIsRememberedFromBeforeInit() {
        Shooter s = new Shooter();
        // HD is offered only when the machine reports at least two processors.
        assertEquals(Runtime.getRuntime().availableProcessors() >= 2, s.capture.canShootHD());
        // chosen before initShooter: stored, and read back by initShooter
        s.capture.setResolutionSD();
        s.init(false);
        assertFalse(s.capture.isShootingHD());
        // The default passed to getBoolean is true, so reading false proves initShooter stored the
        // SD choice.
        assertFalse(s.activity.getSharedPreferences("DMDPref_Library", Context.MODE_PRIVATE).getBoolean("HD_MODE", true));
        s.capture.setResolutionHD();
        // Asking for HD only takes effect where canShootHD allows it.
        assertEquals(s.capture.canShootHD(), s.capture.isShootingHD());
        s.capture.setResolutionSD();
        assertFalse(s.capture.isShootingHD());
    }

    @Test
    public void lensAndShotCountSetTheTurn() {
        Shooter s = new Shooter().init(false).start();
        assertFalse(s.capture.isUltrawideSupported());
        // 4 mm on a 6.4 x 4.8 mm sensor (8 mm diagonal) is 21.6 mm in 35 mm terms
        assertEquals(4 * 43.27 / 8, s.capture.getFL(), 0.05);
        s.capture.setUseDefaultFocalLengthMode(true);
        // The default focal length mode replaces the computed value with a fixed 28.
        assertEquals(28, s.capture.getFL(), 0.001);

        int normal = Globals.nbShots;
        s.capture.setLens(2);
        assertTrue(s.capture.isFisheyeLens());
        assertTrue(Globals.nbShots < normal);
        // The turn angle is recomputed from the new shot count, 360 divided by nbShots.
        assertEquals(360f / Globals.nbShots, Globals.rotationAngle, 0.001f);
        s.capture.setLens(0);
        assertFalse(s.capture.isFisheyeLens());
        assertTrue(s.capture.setReducedShots(DMD_Capture.ReducedShots.Extended_0_80));
        assertTrue(Globals.nbShots > normal);

        // the plain form reaches the engine too: a turn takes its shot count
        s.capture.setReducedShots(DMD_Capture.ReducedShots.Reduced_0_20.ordinal());
        // The count is read from the engine itself, so the check that follows proves the plain
        // ordinal form reached it.
        int reduced = Core.getNBShots();
        assertTrue(reduced < normal);
        s.shootPanorama();
        // A full panorama takes exactly that many pictures.
        assertEquals(reduced, s.count("photoTaken"));
    }

    @Test
    public void legacyCaptureModeTakesSixteenByNinePictures() throws Exception {
        Shooter s = new Shooter();
        shadowOf(s.activity.getSystemService(CameraManager.class)).removeCamera("0");
        // Camera "0" is replaced by one offering a 4:3 size and a 16:9 size, so the legacy mode
        // has a 16:9 size to choose.
        PhoneHost.addBackCamera(s.activity, new Size(1024, 768), new Size(960, 540));
        // Legacy mode is set before init and start, so the camera opens with it.
        s.capture.setLegacyCaptureMode(true);
        s.init(false).start();
        // Exporting originals produces the thumbnail paths read below.
        s.capture.setExportOriOn();
        assertTrue(s.capture.startShooting(new File(s.activity.getExternalFilesDir(null), "wide").getPath()));
        s.turn(0, 3);
        s.await("onShotsOriginalImagesReady");
        BufferedImage shot = ImageIO.read(new File(s.originals[0]));
        assertEquals(960, shot.getWidth());
        // The first original is the 16:9 size, 960x540, not the 4:3 one.
        assertEquals(540, shot.getHeight());
    }

    @Test
    public void logoTakesJpegDataAndKeepsTheLastOneWhenRefusingOtherData() throws Exception {
        Shooter s = new Shooter().init(false).start();
        File folder = s.shootPanorama();
        // A JPEG logo is accepted and returns 1.
        assertEquals(1, s.capture.setLogo(image("jpg", 0xff0000), 10, 10));
        assertEquals(-1, s.capture.setLogo(image("png", 0x0000ff), 10, 10, 80, 80));
        // PNG data and empty data are both refused with -1, and the red JPEG stays as the logo.
        assertEquals(-1, s.capture.setLogo(new byte[0], 10, 10, 80, 80));
        File equi = new File(folder, "logo.jpg");
        s.capture.genEquiAt(equi.getPath(), 200, 400, 0, true, false);
        s.await("onFinishGeneratingEqui");
        // the red logo covers the zenith
        int zenith = ImageIO.read(equi).getRGB(200, 2);
        // The sampled pixel must be strongly red and low in blue: the kept red logo, not the
        // refused blue one.
        assertTrue((zenith >> 16 & 0xff) > 200 && (zenith & 0xff) < 60);
    }

    private static byte[] image(String format, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // A 16x16 image filled with one color, encoded in the given ImageIO format.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    public void stitchingAfterShootingStillStitchesAndDetectsTheCircle() {
        Shooter s = new Shooter().init(false).start();
        // A one-element array lets the lambda store the status; -1 means no callback has arrived.
        int[] circle = {-1};
        s.capture.setCircleDetectionCallback(status -> circle[0] = status);
        s.capture.setStitchingAfterShooting(true);
        s.capture.setContinuousShooting(true);
        s.capture.setReducedGyroFilteringMode(true);
        s.capture.printSDKLog();
        assertTrue(s.capture.startShooting(new File(s.activity.getExternalFilesDir(null), "after").getPath()));
        s.turn(0, 100);
        // the pictures wait for the end of the turn
        assertEquals(s.count("photoTaken"), Globals.mListImageItems.size());
        s.turn(100, 400);
        s.await("stitchingCompleted");
        // After the full turn every planned shot has been taken, and circle detection has reported
        // status 1.
        assertEquals(Globals.nbShots, s.count("photoTaken"));
        assertEquals(1, circle[0]);
    }
}
