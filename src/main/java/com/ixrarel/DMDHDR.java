/*
 * Declares static native entry points implemented in the corenew shared library; the class has no
 * Java fields, so any state kept between calls is held on the native side.
 */
package com.ixrarel;

public class DMDHDR {
    static {
        // Runs once during class initialization, so the library is linked before any native method
        // here can be invoked; if loading fails, UnsatisfiedLinkError is thrown.
        System.loadLibrary("corenew");
    }

    public static native void createOpenGLContexts(int count);

    public static native void clearOpenGLContexts(int count);

    public static native boolean isHDRSupported();

    public static native int init();

    public static native int uninit();

    public static native long[] getExposureAndISO(long maxExposureTime, long maxFrameDuration, long maxSensitivity, int lowerExposureCompensation, int higherExposureCompensation, int numOfBrackets, int bracketingIntervalStops);

    public static native int getBracketedCount();

    public static native void processInput(byte[] frameData, int len, float[] rotationMatrix, float[] acceleration, int frameIndex);

    public static native void HDR(String welletorCache, String androidCache, int width, int height, long totalMemory, int exifOrientation);

    public static native boolean handheldHDR();

    public static native void setDebugPath(String cacheFolderPath);

    public static native void setEnablePostProcessing(boolean flag);
}
