/*
 * Wraps a single IDMDRotator driver, which starts as a built-in VRkitRotatorManager, and forwards
 * that driver's events through ref_callbacks to a RotatorManagerDelegate. One DMDRotatorOptions
 * object is created by the constructor and changed in place by setAngle and setSpeed, and each
 * change is pushed to the current driver through prepareForOptions. setExternalRotator swaps in an
 * outside driver when the native plugin check allows it, and otherwise falls back to a fresh
 * built-in driver. setDelegate must be called before any driver event or option failure arrives,
 * because managerDelegate starts out null.
 */
package com.welletor.dmd_lib;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

class RotatorManager {
    static {
        // The native library must be loaded before rotatorPluginEnabled can be called, so it is
        // loaded when the class initialises.
        System.loadLibrary("corenew");
    }


    private final static String TAG = "RotatorManager";
    private IDMDRotator rotator = null;
    private IDMDRotator.DMDRotatorOptions options;
    private RotatorManagerDelegate managerDelegate = null;

    public UUID commandID = null;
    /**
     * True while the built-in driver is installed; setExternalRotator reads it to avoid replacing
     * one built-in driver with another.
     */
    public boolean defaultRotator = false;

    /**
     * Every callback dereferences managerDelegate, so an event that arrives before setDelegate
     * throws a NullPointerException.
     */
    public IDMDRotator.IDMDRotatorCallback ref_callbacks = new IDMDRotator.IDMDRotatorCallback() {
        @Override
        public void onRotatorConnected() {
            managerDelegate.onRotatorConnected();
        }

        @Override
        public void onRotatorDisconnected() {
            managerDelegate.onRotatorDisconnected();
        }

        @Override
        public void onRotatorStartedRotating() {
            managerDelegate.onRotatorStartedRotating();
        }

        @Override
        public void onRotatorFinishedRotating(@Nullable UUID commandID) {
            // The IDs are compared by value. A null manager commandID accepts any finish. The
            // delegate always receives null.
            if (RotatorManager.this.commandID == null || RotatorManager.this.commandID.equals(commandID))
                managerDelegate.onRotatorFinishedRotating(null);
        }

        @Override
        public void onRotatorFailedToConnect(List<IDMDRotator.DMDRotatorError> error) {
            managerDelegate.onRotatorFailedToConnect(error);
        }
    };

    /**
     * Default options are 45 degrees, clockwise, at Speed20s, and these pass validate().
     */
    public RotatorManager(Context applicationContext) {
        mContext = applicationContext;

        rotator = new VRkitRotatorManager(applicationContext, RotatorManager.this);
        rotator.setCallback(ref_callbacks);
        defaultRotator = true;
        this.options = new IDMDRotator.DMDRotatorOptions(45, IDMDRotator.DMDRotatorDirection.Clockwise, IDMDRotator.DMDRotatorSpeed.Speed20s);
    }
    /**
     * Its result decides whether setExternalRotator accepts an outside driver.
     */
    public native boolean rotatorPluginEnabled();


    public boolean setExternalRotator(IDMDRotator extRotator)
    {
        try {
                if (rotatorPluginEnabled() && extRotator != null) {

                    boolean wasConnected = rotator.isConnected();
                    if (wasConnected) {
                        // The old driver is paused and then disconnected before the reference to
                        // it is dropped.
                        rotator.pauseConnection();
                        rotator.disconnect();
                    }
                    rotator = extRotator;
                    rotator.setCallback(ref_callbacks);
                    // An external driver is connected only when Globals.isRotatorMode is set,
                    // whether or not the old driver was connected.
                    if (Globals.isRotatorMode) {
                        rotator.setRotatorEnabled(Globals.isRotatorMode);
                        rotator.startConnection();
                    }
                    defaultRotator = false;

                }
            else { //a fallback to internal VRKit

                    // When the built-in driver is already in place, nothing changes and the method
                    // returns true.
                    if (!defaultRotator) {

                        boolean wasConnected = rotator.isConnected();
                        if (wasConnected) {
                            rotator.pauseConnection();
                            rotator.disconnect();
                        }

                        rotator = new VRkitRotatorManager(mContext, RotatorManager.this);
                        rotator.setCallback(ref_callbacks);

                        // The new built-in driver reconnects only if the replaced driver was
                        // connected.
                        if (wasConnected) {
                            rotator.setRotatorEnabled(Globals.isRotatorMode);
                            rotator.startConnection();
                        }
                        defaultRotator = true;

                    }

            }
        } catch (Exception ex){

            // Any driver exception returns false. The new driver may already be installed, so
            // defaultRotator follows the driver in place.
            defaultRotator = rotator instanceof VRkitRotatorManager;
            return false;
        }
        return true;
    }
    /**
     * The angle is not range-checked here; any exception from the driver is reported as
     * ANGLE_ERROR, whatever its cause.
     */
    public void setAngle(float degree) {
        this.options.angle = degree;
        try {
            rotator.prepareForOptions(this.options);
        } catch (Exception e) {
            ArrayList<IDMDRotator.DMDRotatorError> errors = new ArrayList<IDMDRotator.DMDRotatorError>();
            errors.add(IDMDRotator.DMDRotatorError.ANGLE_ERROR);
            managerDelegate.onRotatorFailedToConnect(errors);
        }
    }
    /**
     * Any exception from the driver is reported as SPEED_ERROR, whatever its cause.
     */
    public void setSpeed(IDMDRotator.DMDRotatorSpeed speed) {
        this.options.speed = speed;
        try {
            rotator.prepareForOptions(this.options);
        } catch (Exception e) {
            ArrayList<IDMDRotator.DMDRotatorError> errors = new ArrayList<IDMDRotator.DMDRotatorError>();
            errors.add(IDMDRotator.DMDRotatorError.SPEED_ERROR);
            managerDelegate.onRotatorFailedToConnect(errors);
        }
    }

    /**
     * The fallback path of setExternalRotator uses this to build a new built-in driver.
     */
    Context mContext = null;
    /**
     * On failure the error list comes from validate(); when the options themselves pass, it holds
     * the driver's own failure.
     */
    public void prepareForOptions(Context applicationContext) {
        mContext = applicationContext;
        try {
            rotator.prepareForOptions(this.options);
        } catch (Exception e) {
            // Example: with the defaults of 45, Clockwise and Speed20s, validate() returns null,
            // so the delegate receives a single InvalidOptions error that holds the exception's
            // text.
            List<IDMDRotator.DMDRotatorError> errors = this.options.validate();
            if (errors == null)
                errors = Collections.singletonList(IDMDRotator.DMDRotatorError.getOptionsError(e.toString()));
            managerDelegate.onRotatorFailedToConnect(errors);
        }
    }



    /**
     * Each VRkitSpeed maps to its matching DMDRotatorSpeed; any other value, including null, falls
     * back to Speed20s.
     */
    public static IDMDRotator.DMDRotatorSpeed convertSpeedFormat(DMD_Capture.VRkitSpeed speed){
        if (speed == DMD_Capture.VRkitSpeed.VRkitSpeed10s) return IDMDRotator.DMDRotatorSpeed.Speed10s;
        if (speed == DMD_Capture.VRkitSpeed.VRkitSpeed20s) return IDMDRotator.DMDRotatorSpeed.Speed20s;
        if (speed == DMD_Capture.VRkitSpeed.VRkitSpeed40s) return IDMDRotator.DMDRotatorSpeed.Speed40s;
        if (speed == DMD_Capture.VRkitSpeed.VRkitSpeed60s) return IDMDRotator.DMDRotatorSpeed.Speed60s;
        if (speed == DMD_Capture.VRkitSpeed.DeviceDefault) return IDMDRotator.DMDRotatorSpeed.Default;
        return IDMDRotator.DMDRotatorSpeed.Speed20s;
    }
    /**
     * This is the reverse mapping; any unmatched value, including null, falls back to
     * VRkitSpeed20s.
     */
    public static DMD_Capture.VRkitSpeed convertSpeedFormat(IDMDRotator.DMDRotatorSpeed speed){
        if (speed == IDMDRotator.DMDRotatorSpeed.Speed10s) {return DMD_Capture.VRkitSpeed.VRkitSpeed10s; }
        if (speed == IDMDRotator.DMDRotatorSpeed.Speed20s) {return DMD_Capture.VRkitSpeed.VRkitSpeed20s; }
        if (speed == IDMDRotator.DMDRotatorSpeed.Speed40s) {return DMD_Capture.VRkitSpeed.VRkitSpeed40s; }
        if (speed == IDMDRotator.DMDRotatorSpeed.Speed60s) {return DMD_Capture.VRkitSpeed.VRkitSpeed60s; }
        if (speed == IDMDRotator.DMDRotatorSpeed.Default) {return DMD_Capture.VRkitSpeed.DeviceDefault; }
        return DMD_Capture.VRkitSpeed.VRkitSpeed20s;
    }
    public boolean isRotatorConnected() throws Exception {
        return rotator.isConnected();
    }
    public void setDelegate(RotatorManagerDelegate delegate) {
        managerDelegate = delegate;
    }
    /**
     * After construction this is always true: the constructor sets a driver, and
     * setExternalRotator only installs a non-null one.
     */
    public boolean hasRotator() throws Exception {
        return rotator != null;
    }
    public boolean rotate() throws Exception {
        return rotator.rotate();
    }
    public float getCurrentRotationEstimatedTime(){
        return rotator.getCurrentRotationEstimatedTime();
    }
    /**
     * Example: an angle of 45 and an estimated time of 20 give 2.25 degrees per second; a zero
     * time gives an infinite result through float division.
     */
    public float getSpeedDegsPerSec()
    {
        return this.options.angle / getCurrentRotationEstimatedTime();

    }

    /**
     * Returns true even when the driver reports false; exceptions from the driver still propagate
     * to the caller.
     */
    @SuppressLint("MissingPermission")
    public boolean startBluetoothConnection() throws Exception {

        rotator.startConnection();
        return true;
    }

    Semaphore locker = null;
    @SuppressLint("MissingPermission")
    public boolean stopBluetoothConnection() throws Exception {
        // The driver's result is ignored and true is returned.
        rotator.disconnect();
        return true;
    }

    @Override
    public void finalize() throws Exception {
        // If disconnect throws, the exception leaves finalize and super.finalize is skipped.
        rotator.disconnect();
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Default and any unlisted value map to 20, the same as Speed20s; a null speed makes the
     * switch throw a NullPointerException.
     */
    public static float getNumericSpeed(IDMDRotator.DMDRotatorSpeed speed) {
        switch (speed) {
            case Speed10s:
                return 10f;
            case Speed20s:
                return 20f;
            case Speed40s:
                return 40f;
            case Speed60s:
                return 60f;
            default:
                return 20f;
        }

    }


}
