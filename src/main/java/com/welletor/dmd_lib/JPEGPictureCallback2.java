/*
 * A single-method callback; implementations must accept a null argument.
 */
package com.welletor.dmd_lib;

/**
 * Receives each picture as JPEG bytes (for HDR the merged picture, or null if merging failed).
 */
public interface JPEGPictureCallback2 {
    void onPictureTaken(byte[] data);
}
