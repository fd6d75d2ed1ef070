package com.welletor.dmd_lib;

import android.content.Context;

import com.ixrarel.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 7, 12, 13 and 15: resolution, lens and shot count, logo, and the other settings. */
@RunWith(RobolectricTestRunner.class)
public class ShooterSettingsTest {

    @Test
    public void resolutionFollowsTheCoresAndIsRememberedFromBeforeInit() {
        Shooter s = new Shooter();
        assertEquals(Runtime.getRuntime().availableProcessors() >= 2, s.capture.canShootHD());
        // chosen before initShooter: stored, and read back by initShooter
        s.capture.setResolutionSD();
        s.init(false);
        assertFalse(s.capture.isShootingHD());
        assertFalse(s.activity.getSharedPreferences("DMDPref_Library", Context.MODE_PRIVATE).getBoolean("HD_MODE", true));
        s.capture.setResolutionHD();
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
        assertEquals(28, s.capture.getFL(), 0.001);

        int normal = Globals.nbShots;
        s.capture.setLens(2);
        assertTrue(s.capture.isFisheyeLens());
        assertTrue(Globals.nbShots < normal);
        assertEquals(360f / Globals.nbShots, Globals.rotationAngle, 0.001f);
        s.capture.setLens(0);
        assertFalse(s.capture.isFisheyeLens());
        assertTrue(s.capture.setReducedShots(DMD_Capture.ReducedShots.Extended_0_80));
        assertTrue(Globals.nbShots > normal);

        // the plain form reaches the engine too: a turn takes its shot count
        s.capture.setReducedShots(DMD_Capture.ReducedShots.Reduced_0_20.ordinal());
        int reduced = Core.getNBShots();
        assertTrue(reduced < normal);
        s.shootPanorama();
        assertEquals(reduced, s.count("photoTaken"));
    }

    @Test
    public void logoIsAcceptedOnlyWithData() {
        Shooter s = new Shooter().init(false);
        assertEquals(1, s.capture.setLogo(new byte[] {1, 2, 3}, 10, 10));
        assertEquals(1, s.capture.setLogo(new byte[] {1, 2, 3}, 10, 10, 80, 80));
        assertEquals(-1, s.capture.setLogo(new byte[0], 10, 10, 80, 80));
    }

    @Test
    public void stitchingAfterShootingStillStitchesAndDetectsTheCircle() {
        Shooter s = new Shooter().init(false).start();
        int[] circle = {-1};
        s.capture.setCircleDetectionCallback(status -> circle[0] = status);
        s.capture.setStitchingAfterShooting(true);
        s.capture.setContinuousShooting(true);
        s.capture.setReducedGyroFilteringMode(true);
        s.capture.printSDKLog();
        assertTrue(s.capture.startShooting(new java.io.File(s.activity.getExternalFilesDir(null), "after").getPath()));
        s.turn(0, 100);
        // the pictures wait for the end of the turn
        assertEquals(s.count("photoTaken"), Globals.mListImageItems.size());
        s.turn(100, 400);
        s.await("stitchingCompleted");
        assertEquals(Globals.nbShots, s.count("photoTaken"));
        assertEquals(1, circle[0]);
    }
}
