/*
 * One boolean callback carries both events, so a listener must branch on its value.
 */
package com.welletor.dmd_lib;

/**
 * Tells DMD_Capture whether DMD_Capture2 has a camera (true once opened, false once closed).
 */
public interface DMDCamera2Callback {
    void onCameraReady(boolean success);
}
