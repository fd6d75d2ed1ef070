package com.welletor.dmd_lib;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base for rotator drivers. RotatorManager installs one shared callback on each driver through
 * setCallback.
 */
public abstract class IDMDRotator {

    public enum DMDRotatorDirection {
        Any,
        Clockwise,
        CounterClockwise,
    }

    /**
     * Struct containing Rotator settings
     */
    public final static class DMDRotatorOptions {
        /**
         * Rotation speed of the rotator enum.
         */
        public DMDRotatorSpeed speed;
        /**
         * Direction of rotation
         */
        public DMDRotatorDirection direction;

        /**
         * Amount of rotation. Should be in range (0, 180]
         */
        public float angle;

        /**
         * Rotator options constructor.
         */
        DMDRotatorOptions(float angle, DMDRotatorDirection direction, DMDRotatorSpeed speed) {
            this.angle = angle;
            this.direction = direction;
            this.speed = speed;
        }

        /**
         * Method for checking all options for errors. Error objects should only be used for showing the user what the problem is
         * @return Error description of invalid option(s), or null when all options are valid
         */
        List<DMDRotatorError> validate() {
            // Only Clockwise and Any pass. CounterClockwise is always reported as a direction
            // error, even though the enum defines it.
            DMDRotatorError directionError = direction == DMDRotatorDirection.CounterClockwise ? DMDRotatorError.DIRECTION_ERROR : null;
            // A null speed fails because it matches none of the listed values.
            DMDRotatorError speedError = (speed == DMDRotatorSpeed.Speed10s || speed == DMDRotatorSpeed.Speed20s || speed == DMDRotatorSpeed.Speed40s || speed == DMDRotatorSpeed.Speed60s || speed == DMDRotatorSpeed.Default ) ? null : DMDRotatorError.SPEED_ERROR;
            // The range is (0, 180]: 180 passes, while 0 and negatives fail.
            DMDRotatorError angleError = angle <= 0 || angle > 180 ? DMDRotatorError.ANGLE_ERROR : null;
            ArrayList<DMDRotatorError> errors = new ArrayList<>();
            if (directionError != null) errors.add(directionError);
            if (speedError != null) errors.add(speedError);
            if (angleError != null) errors.add(angleError);
            // Returns null rather than an empty list when nothing fails. Errors appear in the
            // order direction, speed, angle.
            return errors.size() > 0 ? errors : null;
        }

        /**
         * Returns a copy of these options.
         */
        public DMDRotatorOptions copy() {
            // The fields are an enum pair and a float, so the copy shares no mutable state with
            // this object.
            return new DMDRotatorOptions(angle, direction, speed);
        }

        /**
         * Compares all values of this and the passing in options.
         * @param object an options object to be compared with.
         */
        boolean equals(DMDRotatorOptions object) {
            // This overloads Object.equals rather than overriding it, so collections and hashCode
            // still use identity. A null argument throws NullPointerException. Angles must match
            // exactly as floats.
            return object.direction == this.direction
                    && object.speed == this.speed
                    && object.angle == this.angle;
        }
    }

    public enum DMDRotatorSpeed {
        Speed10s,
        Speed20s,
        Speed40s,
        Speed60s,
        Default
    }

    /**
     * This extends Error, so it is unchecked and is not caught by catch (Exception). The readable
     * text is stored in userInfo under "message", not passed to the superclass; getMessage reads
     * it from there.
     */
    public static class DMDRotatorError extends Error {
        private String domain;
        private DMDRotatorErrorCode errorCode;
        private Map<Object, Object> userInfo;

        public DMDRotatorError(String domain, DMDRotatorErrorCode errorCode, Map<Object, Object> userInfo) {
            this.domain = domain;
            this.errorCode = errorCode;
            this.userInfo = userInfo;
        }

        private static DMDRotatorError getAngleError(){
            Map<Object, Object> userInfo = new HashMap<Object, Object>();
            userInfo.put("message", "Invalid options.angle value, unsupported value");
            return new DMDRotatorError("com.thevrkit.dmdrotator.options.angle", DMDRotatorErrorCode.InvalidAngle, userInfo);
        };
        /**
         * ANGLE_ERROR, SPEED_ERROR and DIRECTION_ERROR are single shared instances that validate()
         * returns every time. Code can therefore compare them with ==.
         */
        public static final DMDRotatorError ANGLE_ERROR = getAngleError();

        private static DMDRotatorError getSpeedError(){
            Map<Object, Object> userInfo = new HashMap<Object, Object>();
            userInfo.put("message", "Invalid options.speed value, unsupported value");
            return new DMDRotatorError("com.thevrkit.dmdrotator.options.speed", DMDRotatorErrorCode.InvalidSpeed, userInfo);
        };
        public static final DMDRotatorError SPEED_ERROR = getSpeedError();

        private static DMDRotatorError getDirectionError(){
            Map<Object, Object> userInfo = new HashMap<Object, Object>();
            userInfo.put("message", "Invalid options.direction value, unsupported value");
            return new DMDRotatorError("com.thevrkit.dmdrotator.options.direction", DMDRotatorErrorCode.InvalidDirection, userInfo);
        };
        public static final DMDRotatorError DIRECTION_ERROR = getDirectionError();

        /** An InvalidOptions error of the connect domain, with this readable message. */
        static DMDRotatorError getOptionsError(String message){
            Map<Object, Object> userInfo = new HashMap<Object, Object>();
            userInfo.put("message", message);
            return new DMDRotatorError("com.thevrkit.dmdrotator.connect", DMDRotatorErrorCode.InvalidOptions, userInfo);
        }

        @Nullable
        @Override
        public String getMessage() {
            return domain+'\n'+(userInfo != null ? userInfo.get("message") : null);
        }

        public DMDRotatorErrorCode getErrorCode() {
            return errorCode;
        }

        public Map<Object, Object> getUserInfo() {
            return userInfo;
        }

        @Override
        public String toString() {
            return "DMDRotatorError{" +
                    "domain='" + domain + '\'' +
                    ", errorCode=" + errorCode +
                    ", userInfo=" + userInfo +
                    '}';
        }
    }

    public enum DMDRotatorErrorCode {
        InvalidOptions,
        InvalidSpeed,
        InvalidAngle,
        InvalidDirection,
        InvalidNameRegEx,
    }



    protected IDMDRotatorCallback callback = null;
    public void setCallback(IDMDRotatorCallback callback) {
        this.callback = callback;
    }

    /**
     * Throws when setCallback was never called or was given null.
     */
    protected void validateCallback() throws Exception {
        if (this.callback == null) throw new Exception("Callback cannot be null");
    }

    /**
     * Reports null or invalid options to onRotatorFailedToConnect and returns true; returns false
     * for valid options.
     */
    protected boolean reportInvalidOptions(DMDRotatorOptions options) {
        List<DMDRotatorError> errors;
        if (options == null) {
            errors = new ArrayList<>();
            errors.add(DMDRotatorError.getOptionsError("Invalid options value, options cannot be null"));
        } else {
            // A null result from validate() means the options are valid.
            errors = options.validate();
        }
        if (errors == null) return false;
        callback.onRotatorFailedToConnect(errors);
        return true;
    }

    public abstract boolean disconnect() throws Exception;
    public abstract boolean isConnected() throws Exception;
    public abstract boolean startConnection() throws Exception;
    public abstract boolean pauseConnection() throws Exception;
    public abstract boolean prepareForOptions(DMDRotatorOptions options) throws Exception;
    public abstract boolean rotate() throws Exception;

    /**
     *
     * @return time needed to finish rotation using rotate()
     */
    public abstract float getCurrentRotationEstimatedTime() ;

    /**
     * Enables or disables the rotator.
     * @param enable whether the rotator should be enabled
     * @throws Exception
     */
    public abstract void setRotatorEnabled(boolean enable) throws Exception;
    public abstract boolean authorizedToUseRotator() throws Exception;

    public interface IDMDRotatorCallback {
        void onRotatorConnected();
        void onRotatorDisconnected();
        void onRotatorFailedToConnect(List<DMDRotatorError> error);
        void onRotatorStartedRotating();
        /**
         * commandID may be null. RotatorManager matches it against its own commandID by value.
         */
        void onRotatorFinishedRotating(@Nullable UUID commandID);
    }
}
