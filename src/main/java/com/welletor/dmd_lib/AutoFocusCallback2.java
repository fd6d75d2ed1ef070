/*
 * A single-method callback that reports whether an autofocus attempt succeeded.
 */
package com.welletor.dmd_lib;

public interface AutoFocusCallback2 {
    void onAutoFocus(boolean success);
}
