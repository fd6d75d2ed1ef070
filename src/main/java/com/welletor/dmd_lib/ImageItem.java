/*
 * Immutable holder that pairs a picture buffer with its format, size and four angles, all set once
 * in the constructor.
 */
package com.welletor.dmd_lib;

/**
 * One picture waiting for the engine, with the angles Core gave for it.
 */
public class ImageItem {
    private final byte[] mData;
    /**
     * The format code is stored as given; nothing here interprets it.
     */
    private final int mImageFormat;
    private final int mWidth;
    private final int mHeight;
    private final double mRoll;
    private final double mPitch;
    private final double mYaw1;
    private final double mYaw2;

    public ImageItem(byte[] data, int imageFormat, int width, int height,
                     double roll, double pitch, double yaw1, double yaw2) {
        // The array is stored and returned by reference, so later changes to it by the caller show
        // through getData.
        mData = data;
        mImageFormat = imageFormat;
        mWidth = width;
        mHeight = height;
        mRoll = roll;
        mPitch = pitch;
        mYaw1 = yaw1;
        mYaw2 = yaw2;
    }

    public byte[] getData() { return mData; }

    public int getImageFormat() { return mImageFormat; }

    public int getWidth() { return mWidth; }

    public int getHeight() { return mHeight; }

    public double getRoll() { return mRoll; }

    public double getPitch() { return mPitch; }

    public double getYaw1() { return mYaw1; }

    public double getYaw2() { return mYaw2; }
}
