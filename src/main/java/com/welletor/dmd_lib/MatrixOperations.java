/*
 * Helpers for 4x4 matrices held in 16-float arrays.
 */
package com.welletor.dmd_lib;

public class MatrixOperations {
    /** Sets a 4x4 matrix to the identity. */
    public static void applyIdentity(float[] m) {
        for (int i = 0; i < 16; i++) {
            // Indices 0, 5, 10 and 15 form the diagonal in either storage order.
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }
}
