/*
 * Receives the rotator events that RotatorManager forwards: connect, disconnect, rotation start
 * and finish, and connection failures with their errors.
 */
package com.welletor.dmd_lib;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public interface RotatorManagerDelegate {
    void onRotatorConnected();
    boolean onRotatorDisconnected();
    void onRotatorStartedRotating();
    void onRotatorFinishedRotating(@Nullable UUID commandID);
    void onRotatorFailedToConnect(List<IDMDRotator.DMDRotatorError> error);
}
