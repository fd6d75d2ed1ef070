package com.welletor.dmd_lib;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * VRkitRotatorManagerDelegate is an interface that should be implemented by end users.<br>
 * It is responsible to get rotator status and information.
 */
public interface VRkitRotatorManagerDelegate{
    /**
     * Do what you want to do after you have connected to the rotator.
     */
    void VRkitRotatorManagerConnectedToRotator();

	/**
	 * Do what you want to do after you have disconnected from the rotator.
	 */
	void VRkitRotatorManagerDisconnectedFromRotator();

    /**
     * Do what you want to do after you have started rotating the rotator.
     */
    void VRkitRotatorManagerStartedRotating(UUID sessionID);

    /**
     * Do what you want to do after you have finished rotating the rotator.
     */
    void VRkitRotatorManagerFinishedRotating(UUID sessionID);

    /**
     * Do what you want to do after you have found bluetooth device.
     */
    void VRkitRotatorManagerFoundDevice(BluetoothDevice device);

    /**
     * Returns the capture controller this delegate belongs to.
     */
    DMD_Capture VRkitRotatorManagerController();
}
