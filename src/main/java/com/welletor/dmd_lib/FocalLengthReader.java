/*
 * Applies the fallback in place on the shared global rather than returning a value.
 */
package com.welletor.dmd_lib;

/**
 * Settles Globals.FOCAL_LENGTH (35 mm equivalent) after the camera layer has set it.
 */
public class FocalLengthReader {
    /** The wide-lens default DMD_Capture2 falls back to. */
    public static final float DEFAULT_FOCAL_LENGTH = 28f;

    /** A front camera, or a value not set yet (not positive), gets the default. */
    public static void readFocalLength(boolean isFrontCamera) {
        // The negated test also catches NaN, which fails every comparison; e.g. 0, -1 or NaN all
        // become 28.
        if (isFrontCamera || !(Globals.FOCAL_LENGTH > 0)) {
            Globals.FOCAL_LENGTH = DEFAULT_FOCAL_LENGTH;
        }
    }
}
