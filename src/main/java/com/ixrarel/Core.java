/*
 * Declares the static native entry points of library "corenew", grouped by use. Some configure the
 * engine: lens, logo, shot counts, safe zones and indicator limits. Some query the shooting state.
 * updateGyro and updateCompass take sensor readings, and loadImage takes each image with its
 * angles. beginStitching, finishStitching and the genEqui calls stitch and export. The class keeps
 * no Java state besides the two public static fields, and every method is static, so all callers
 * in the process share one engine.
 */
package com.ixrarel;

import android.content.Context;

import com.welletor.dmd_lib.DMD_Capture;

/**
 * Java side of the native stitching engine: only static native entry points, plus the two fields
 * the library sets for the engine.
 */
public class Core {
    static {
        // Every method below needs this library; a missing library fails class initialization.
        System.loadLibrary("corenew");
    }

    /**
     * Plain static fields with no synchronization, written from outside. The last assignment
     * applies to every caller.
     */
    public static Context mContext;

    public static DMD_Capture.CircleDetectionCallback circleCallback;

    /**
     * A symbol missing from the loaded library shows up only when its method is first called, as
     * an UnsatisfiedLinkError.
     */
    public static native void setRotatorMode(boolean isRotatorMode);

    public static native int setLogo(byte[] logoData, float minZenith, float minNadir, float maxZenith, float maxNadir);

    public static native void setLens(int lensId, int aspectType);

    public static native int getNBShots();

    public static native int getUltrawideLensID();

    public static native boolean isWhiteLabeled();

    public static native void loadImage(byte[] data, int widthOrLength, int heightOr0, double roll, double pitch, double yaw1, double yaw2);

    public static native void finishStitching();

    public static native float getHeading(float firstShotDirection);

    public static native void init2(int nccLevel, String engineFolder, boolean allow8K, int aspectType);

    public static native void setF35(float focalLength);

    public static native void setIsLandscapeShot(boolean isLandscape);

    public static native void set();

    /**
     * Nine positional arguments. height comes before width, so swapped ints are easy to pass
     * unnoticed.
     */
    public static native void genEqui(String path, int height, int width, int maxWidth, float centerRad, boolean logoZenith, boolean logoNadir, boolean spherical, boolean fill);

    public static native void genEquiRect(String path, int height);

    public static native void genEquiRectNonHDR(String path, int height);

    public static native void disableReset();

    public static native boolean canUseSavePath();

    public static native void setSavePath(String path);

    public static native void beginStitching(int panoHeight, int fovxMax);

    public static native float getFx();

    public static native void initMak(String path, boolean flag);

    public static native void clear();

    public static native void setSafeZoneBounds(double lowerBound, double upperBound);

    public static native void resetSafeZones();

    /**
     * Two overloads of one native name. JNI binds each of them to its own symbol, whose name
     * carries the argument signature.
     */
    public static native boolean setReducedShots(int mode, int aspectType);

    public static native boolean setReducedShots(int mode);

    public static native int getMaxFovX(int fovx);

    public static native void printSDKLog();

    public static native void startShooting();

    public static native boolean setIndicatorsLimit(double perfectMax, double goodMax, double stopLimit);

    public static native float getRoll();

    public static native float getPitch();

    public static native float getPercentage();

    public static native float getDirection();

    /** Angle covered so far, in radians. */
    public static native double getangle();

    public static native boolean deviceVertical();

    public static native boolean CompassInterference();

    public static native boolean isPreparingToShoot();

    public static native boolean cancelPreparingToShoot();

    public static native boolean getMaxFxReached();

    public static native boolean deviceHorizontal();

    public static native boolean canTakePhoto();

    public static native void takingPhoto();

    public static native void photoReady(boolean isFrontCamera);

    public static native void photoReady1(boolean isFrontCamera, long forcedExposureTime);

    public static native void readExposure(byte[] imageData);

    public static native double getr();

    public static native double getp();

    public static native double gety1();

    public static native double gety2();

    /**
     * The three arrays are passed as they are, with no length check on the Java side.
     */
    public static native void updateGyro(double[] gyroData, double[] rotMatrixData, double[] quatData);

    public static native void updateCompass(double[] accelData, double[] magFieldData, int mode);

    public static native void forceShoot();

    public static native boolean isFisheyeLens();

    public static native boolean exportNonHDR();

    public static native int getpicnbr();
}
