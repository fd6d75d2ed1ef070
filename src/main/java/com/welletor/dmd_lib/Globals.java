/*
 * Process-wide static fields and helpers with no synchronization, so readers see whatever was last
 * written. Derived values such as getPanoHeight and getNCCLevel are computed from the IS_HD flags
 * and MAX_TEXTURE on each call.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.LinkedList;

/**
 * State shared by the shooter, the camera layer, the sensors and the engine binding.
 */
public class Globals {
    // settings
    public static boolean isRotatorMode = false;
    /**
     * The APPLY_ switches stay false until other code sets them; getForcedExposureTime reads the
     * rotator timeout one.
     */
    public static boolean APPLY_CAPTURE_16_9_ALWAYS = false;
    public static boolean APPLY_DEFAULT_FOCAL_LENGTH_MODE = false;
    public static boolean APPLY_GYRO_REDUCED_FILTERING_MODE = false;
    public static boolean APPLY_HDR_LEGACY_MODE = false;
    public static boolean APPLY_HDR_PROGRESSIVE_MODE = false;
    public static boolean APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE = false;
    /** Exposure mode chosen before the menu existed (0 auto .. 3 HDR); -1: none pending. */
    public static int EXPOSURE_USERCHOISE = -1;
    /** Pictures are taken by the camera and handed to Core in the picture callback. */
    public static boolean IS_CAMERA_CAPTURE = true;
    /** IS_HD2: HD resolution; IS_HD: SD on a multi-core device; neither: single-core SD. */
    public static boolean IS_HD = false;
    /**
     * When both are true, IS_HD2 wins in getNCCLevel and getPanoHeight.
     */
    public static boolean IS_HD2 = false;
    public static boolean IS_STITCH_WHILE_SHOOTING = false;
    public static boolean isLensSelected = false;
    public static int lastLensSelected = 0;
    public static float SCALE_YINYANG = 1;
    public static String ORI_FOLDER_NAME = "";

    // camera, screen and GL
    /** 35 mm-equivalent focal length. */
    public static float FOCAL_LENGTH = 0;
    /**
     * Texture limit assumed until another value is stored; is8KAllowed and getPanoHeight depend on
     * it.
     */
    public static int MAX_TEXTURE = 2048;
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;
    public static double SCREEN_ASPECT_RATIO = 0;

    // shooting
    public static float INDICATOR_ROLL = 0;
    public static float INDICATOR_PITCH = 0;
    public static float INDICATOR_PERCENTAGE = 0;
    public static float INDICATOR_DIRECTION = 0;
    public static int INDICATOR_FOVX = 0;
    public static int FOVX_MAX = 360;
    public static float mFovX = 0;
    // the engine's default turn: 8 shots, 45 degrees apart, until setLens or setReducedShots
    public static int nbShots = 8;
    /**
     * 8 × 45 = 360, so the default shots cover a full turn.
     */
    public static float rotationAngle = 45;
    /**
     * Never created here, so it is null until assigned.
     */
    public static LinkedList<ImageItem> mListImageItems;
    /** Raised by the native engine (through JNI) for each shot it accepts. */
    public static int mNumberShotImages = 0;
    public static int mNumberCarriedImages = 0;

    // location
    public static double LOCATION_LONGITUDE = 0;
    public static double LOCATION_LATITUDE = 0;
    public static double LOCATION_ALTITUDE = 0;
    public static long LOCATION_TIME = 0;
    public static boolean LOCATION_IS_GPS = false;
    public static String LOCATION_NAME = "";
    public static String LOCATION_DESCRIPTION = "";
    public static float LOCATION_FIRST_SHOT_DIRECTION = 0;
    public static float LOCATION_FIRST_SHOT_HEADING = 0;

    public static int getResourseIdByName(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource has that name and type in the app package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** A screen at least 600 dp wide on its shorter side. */
    public static boolean isTablet() {
        // Resources.getSystem reads the system configuration, not the app's context.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getNumCores() {
        // Processors available to this runtime at the moment of the call, which can change between
        // calls.
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isNexus4Device() {
        return "Nexus 4".equals(Build.MODEL);
    }

    public static boolean isNexus5Device() {
        return "Nexus 5".equals(Build.MODEL);
    }

    /** Tight match, e.g. a picture size against 16:9. */
    public static boolean isRatioAlmostEqual(double ratio1, double ratio2) {
        // E.g. 1.78 against 16/9 (1.7778) differs by 0.002 and matches; 1.4 against 4/3 differs by
        // 0.067 and does not.
        return Math.abs(ratio1 - ratio2) < 0.01;
    }

    /** Loose match, e.g. a camera aspect against 4:3. */
    public static boolean isRatioNearlyEqual(double ratio1, double ratio2) {
        // E.g. 1.4 against 4/3 differs by 0.067 and matches here, though not in
        // isRatioAlmostEqual.
        return Math.abs(ratio1 - ratio2) < 0.1;
    }

    /** Alignment effort of the engine: 2 for HD, 1 for multi-core SD, 0 otherwise. */
    public static int getNCCLevel() {
        return IS_HD2 ? 2 : (IS_HD ? 1 : 0);
    }

    /** An 8192-wide equirectangular fits one GL texture. */
    public static boolean is8KAllowed() {
        return MAX_TEXTURE >= 8192;
    }

    /** 4096 for HD, 2048 for multi-core SD, else 1024; halved (not under 1024) until twice it fits a texture. */
    public static int getPanoHeight() {
        int height = IS_HD2 ? 4096 : (IS_HD ? 2048 : 1024);
        // E.g. IS_HD2 with MAX_TEXTURE 4096: 4096 needs 8192, so halve to 2048, which needs 4096
        // and fits; with MAX_TEXTURE 1024 the floor keeps 1024 even though 2048 exceeds it.
        while (height > 1024 && height * 2 > MAX_TEXTURE) {
            height /= 2;
        }
        return height;
    }

    /** The rotator's time for each shot in ms: 3000 in extended timeout mode, else 1000. */
    public static long getForcedExposureTime() {
        return APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE ? 3000 : 1000;
    }

    public static void logWriteLine(Context context, String line) {
        // The context is not used; each line goes to logcat at debug level under the tag dmd_lib.
        Log.d("dmd_lib", line);
    }
}
