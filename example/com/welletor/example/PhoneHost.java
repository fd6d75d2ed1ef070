/*
 * Stands in for the device under Robolectric. The constructor registers shadow sensors and one
 * back camera on the application's managers. start builds an activity up to resumed and then fires
 * the surface callbacks that real rendering would. face turns a heading into sensor events, and
 * waitFor pumps the main looper so posted callbacks run. The sensor fields are fixed per instance:
 * with a gyroscope, face sends gyroscope and rotation-vector events, and without one it sends
 * magnetic-field events. Accelerometer events are always sent.
 */
package com.welletor.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, as a Robolectric host does it: an Activity, the motion sensors, a back camera,
 * the window's surfaces, turning the phone, and running the main looper.
 */
public class PhoneHost {
    /**
     * A shadow of the application's SensorManager. Events sent through it reach the listeners of
     * any activity built afterwards.
     */
    private final ShadowSensorManager sensors;
    private final Sensor gyroscope;
    private final Sensor rotationVector;
    private final Sensor accelerometer;
    private final Sensor magneticField;
    /** The earth's field in the world frame (east, north, up), in microtesla. */
    public float[] earthField = {0, 22, -42};

    /** A phone with a gyroscope and a rotation vector sensor, and a back camera. */
    public PhoneHost() {
        this(true);
    }

    /**
     * The phone's sensors (a gyroscope, or only a compass) and camera; activities share the
     * application's managers.
     */
    public PhoneHost(boolean hasGyroscope) {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf(context.getSystemService(SensorManager.class));
        // gyroscope and rotationVector are null together exactly when magneticField is set. face
        // branches on gyroscope alone and relies on this pairing.
        gyroscope = hasGyroscope ? addSensor(Sensor.TYPE_GYROSCOPE) : null;
        rotationVector = hasGyroscope ? addSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = hasGyroscope ? null : addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // A single size, so the picture and the preview are both 640 by 480, which is 4:3.
        addBackCamera(context, new Size(640, 480));
    }

    /** Starts the activity up to resumed, then creates its window's surfaces. */
    public <T extends Activity> T start(Class<T> activityClass) {
        // setup drives the activity through create, start and resume. The surfaces appear only
        // after onResume has run, so a camera that waits for its surface opens at that point.
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        // Robolectric renders nothing, so without this no surface callback ever fires and the
        // camera never gets a surface.
        createSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /** A back camera taking JPEGs of these sizes, with autofocus and manual exposure (HDR brackets). */
    public static void addBackCamera(Context context, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(0x21, size).addOutputSize(size); // JPEG, as the camera HAL names it, and preview
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // fl35 in DMDCamera2 reads the first focal length, 4 mm, and the physical size, 6.4 by 4.8
        // mm.
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        // AF modes and the maximum frame duration are left unset. DMDCamera2 then picks AF mode
        // OFF and falls back to the exposure maximum for the frame duration.
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        // Exposure runs from 0.1 ms to 200 ms, given in nanoseconds. Together with the ISO range
        // and the compensation steps, these are the limits DMDHDR receives when HDR brackets are
        // computed.
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 200_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        ShadowCameraManager cameras = Shadow.extract(context.getSystemService(CameraManager.class));
        // With only camera "0", no second camera can have a shorter focal length, so ultrawide is
        // never offered.
        cameras.addCamera("0", characteristics);
    }

    /**
     * Walks the view tree depth first. A SurfaceView gets surfaceChanged at 1 by 1 in RGBA_8888. A
     * TextureView gets onSurfaceTextureAvailable at 1080 by 1920, but only when it has a listener.
     * Views of any other kind are skipped.
     */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            // The cast assumes Robolectric's fake holder, which its SurfaceView shadow hands out.
            ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) view).getHolder();
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1, 1);
        } else if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Holds the phone at a compass heading (degrees clockwise from north), upright in portrait
     * with the camera level, or lying flat on its back.
     */
    public void face(double headingDegrees, boolean upright) {
        // The heading is negated because compass degrees run clockwise, while a positive rotation
        // about the world's up axis runs counterclockwise. sqrt(0.5) is the cosine and sine of 45
        // degrees, which make up the half angle of a 90-degree stand-up. The result is q_heading ×
        // q_x: for heading 90 upright it is (0.5, −0.5, −0.5, 0.5). Lying flat, tilt 0 and level 1
        // leave only the rotation about the vertical.
        double half = Math.toRadians(-headingDegrees) / 2;
        double tilt = upright ? Math.sqrt(0.5) : 0;
        double level = upright ? Math.sqrt(0.5) : 1;
        // rotation about the world's vertical by the heading, after standing the phone up about its x axis
        float[] quaternion = {(float) (Math.cos(half) * tilt), (float) (Math.sin(half) * tilt),
                (float) (Math.sin(half) * level), (float) (Math.cos(half) * level)};
        // q and −q describe the same rotation, and the sign flip keeps w non-negative. w turns
        // negative for headings over 180: at 270 the half angle is −135 degrees and its cosine is
        // −0.707.
        if (quaternion[3] < 0) {
            for (int i = 0; i < 4; i++) quaternion[i] = -quaternion[i];
        }
        float[] rotation = new float[9];
        // Given four values, getRotationMatrixFromVector takes the fourth as w and fills a
        // row-major 3×3 matrix that maps the device frame to the world frame.
        SensorManager.getRotationMatrixFromVector(rotation, quaternion);
        if (gyroscope != null) {
            // A zero angular rate is sent with each pose, so the phone reads as held still at
            // every heading.
            send(gyroscope, 0, 0, 0);
            send(rotationVector, quaternion);
        } else {
            // Without a gyroscope, the heading has to come from the compass: the world field seen
            // in the device frame.
            send(magneticField, toDevice(rotation, earthField));
        }
        // At rest the accelerometer reads the reaction to gravity along world up. Upright at
        // heading 0, the device's y axis points up, so the reading is about (0, 9.81, 0).
        send(accelerometer, toDevice(rotation, new float[] {0, 0, 9.81f}));
    }

    /** A world vector in the phone's frame: the transposed rotation applied to it. */
    private static float[] toDevice(float[] rotation, float[] world) {
        float[] device = new float[3];
        for (int i = 0; i < 3; i++) {
            // Indices i, 3+i and 6+i select column i of the row-major matrix, which is row i of
            // its transpose.
            device[i] = rotation[i] * world[0] + rotation[3 + i] * world[1] + rotation[6 + i] * world[2];
        }
        return device;
    }

    private void send(Sensor sensor, float... values) {
        // Every event is stamped with System.nanoTime at the moment of sending.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** Runs the main looper until the condition holds, or gives up after the time limit. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Each pass first idles the main looper so posted callbacks run, then checks the
        // condition, then sleeps 5 ms so background threads can move on. With 10000 ms it gives up
        // after about 10 s, plus at most one more pass.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption ends the wait with false, the same as a timeout.
                return false;
            }
        }
    }
}
