/*
 * Checks how SensorService fuses platform sensor events into its two callbacks, driving the
 * Robolectric shadow sensor manager directly. Each test sends events through send(), and the
 * anonymous callback stores every report as an array of arrays in gyro or compass, so assertions
 * read fields by position. The gyroscope path needs gyroscope, rotation vector and accelerometer
 * events before it reports. The compass path is used when there is no rotation vector, and it
 * pairs accelerometer with magnetic field. Globals.APPLY_GYRO_REDUCED_FILTERING_MODE is static, so
 * it is cleared before each test.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.welletor.example.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SensorService's fusion rules; Robolectric delivers sensor events synchronously on the test thread. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's SensorManager, through which the tests add sensors, send
     * events and inspect registered listeners.
     */
    private final ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
    /**
     * One entry per gyroscope-path report, laid out as {g, r, q, a, {direction}}, so report[1] is
     * the matrix and report[4][0] the heading.
     */
    private final List<double[][]> gyro = new ArrayList<>();
    /**
     * One entry per compass-path report, laid out as {a, m, {direction}}.
     */
    private final List<double[][]> compass = new ArrayList<>();
    private final SensorService.SensorServiceCallback callback = new SensorService.SensorServiceCallback() {
        public void onGyroscopeValueUpdated(double[] g, double[] r, double[] q, double[] a, float direction) {
            // Only g is cloned, so each stored report keeps the gyroscope values it was given even
            // if the same array is passed again later; the drift check reads a later report's g.
            gyro.add(new double[][] {g.clone(), r, q, a, {direction}});
        }

        public void onCompassValueUpdated(double[] a, double[] m, float direction) {
            compass.add(new double[][] {a, m, {direction}});
        }
    };

    @Before
    public void reset() {
        // Other tests can leave this static flag on, and reduced filtering would change the values
        // asserted here.
        Globals.APPLY_GYRO_REDUCED_FILTERING_MODE = false;
    }

    @Test
    public void gyroscopePathReportsOnceAllThreeDeliveredWithTransposedMatrixAndHeading() {
        // The host is kept because phone.face later drives the headings read back from the
        // reports.
        PhoneHost phone = new PhoneHost();
        SensorService service = new SensorService(context, callback);
        assertTrue(service.hasGyroscope());
        service.startService();
        float[] vector = {0.1f, 0.2f, 0.3f};
        send(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
        send(Sensor.TYPE_ROTATION_VECTOR, vector);
        // Gyroscope and rotation vector alone are not enough; nothing is reported until an
        // accelerometer reading completes the set.
        assertTrue(gyro.isEmpty());
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        assertEquals(1, gyro.size());
        double[][] report = gyro.get(0);
        assertArrayEquals(new double[] {0.1, 0.2, 0.3}, report[0], 1e-6);
        // The accelerometer window holds only (0, 0, 9.81) here, so its mean normalizes to (0, 0,
        // 1).
        assertArrayEquals(new double[] {0, 0, 1}, report[3], 1e-6);
        float[] r = new float[9];
        SensorManager.getRotationMatrixFromVector(r, vector);
        // The report holds the transpose of the platform matrix; for example i = 1 reads r[1 % 3 *
        // 3 + 1 / 3] = r[3], so row 0 column 1 of the report is row 1 column 0 of r.
        for (int i = 0; i < 9; i++) assertEquals(r[i % 3 * 3 + i / 3], report[1][i], 1e-6);
        // the y drift comes off the last gyroscope sample once, however many other events follow
        service.setGyroYDriftValue(0.05);
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        send(Sensor.TYPE_ROTATION_VECTOR, vector);
        // 0.2 minus the 0.05 drift is 0.15, taken once; two reports after the setting, it is still
        // 0.15 and not 0.10.
        assertEquals(0.15, last(gyro)[0][1], 1e-6);

        phone.face(120, true);
        assertEquals(120, last(gyro)[4][0], 0.01);
        phone.face(300, true);
        // 300 and not -60 shows the heading is reported in the 0 to 360 range.
        assertEquals(300, last(gyro)[4][0], 0.01);

        // after a restart, stale gyroscope and rotation vector data are not reported
        for (int[] order : new int[][] {{Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR},
                {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE}}) {
            service.stopService();
            service.startService();
            int reports = gyro.size();
            // After the restart, the accelerometer and only one of the other two must not be
            // enough, in both arrival orders, so stopping has to clear the gyroscope and rotation
            // vector data together.
            send(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
            send(order[0], vector);
            assertEquals(reports, gyro.size());
            send(order[1], vector);
            assertEquals(reports + 1, gyro.size());
        }
    }

    @Test
    public void accelerometerIsAveragedOverThirtySamples() {
        // Created only for its side effects; the test sends every event itself.
        new PhoneHost();
        SensorService service = new SensorService(context, callback);
        service.startService();
        // Gyroscope and rotation vector data are supplied first, so each accelerometer event that
        // follows completes a report.
        send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0);
        // the window starts full of the first reading
        send(Sensor.TYPE_ACCELEROMETER, 0, 10, 0);
        // If the window started empty, the mean after two readings would be (15, 10, 0); (1, 10,
        // 0) comes from 29 copies of the first reading and this one.
        send(Sensor.TYPE_ACCELEROMETER, 30, 10, 0);
        assertArrayEquals(normalized(1, 10, 0), last(gyro)[3], 1e-4);
        // Thirty plain readings push the earlier (30, 10, 0) out, so getting (1, 10, 0) again
        // shows the window is exactly 30 long.
        for (int i = 0; i < 30; i++) send(Sensor.TYPE_ACCELEROMETER, 0, 10, 0);
        send(Sensor.TYPE_ACCELEROMETER, 30, 10, 0);
        // mean of 29 x (0, 10, 0) and one (30, 10, 0) = (1, 10, 0)
        assertArrayEquals(normalized(1, 10, 0), last(gyro)[3], 1e-4);
        for (int i = 0; i < 28; i++) send(Sensor.TYPE_ACCELEROMETER, 30, 10, 0);
        // The window now holds 29 readings of (30, 10, 0) and one of (0, 10, 0); the mean x is 29
        // * 30 / 30 = 29.
        assertArrayEquals(normalized(29, 10, 0), last(gyro)[3], 1e-4);
        send(Sensor.TYPE_ACCELEROMETER, 30, 10, 0);
        // All 30 readings are now (30, 10, 0), and that normalizes the same as (3, 1, 0).
        assertArrayEquals(normalized(3, 1, 0), last(gyro)[3], 1e-4);
    }

    @Test
    public void withoutRotationVectorCompassPathReportsNegatedGravityAndHeading() {
        // There is no rotation vector sensor, so hasGyroscope is false even though a gyroscope
        // exists, and the compass path is used.
        Sensor gyroscope = add(Sensor.TYPE_GYROSCOPE);
        add(Sensor.TYPE_ACCELEROMETER);
        add(Sensor.TYPE_MAGNETIC_FIELD);
        SensorService service = new SensorService(context, callback);
        assertFalse(service.hasGyroscope());
        service.startService();
        assertEquals(1, sensors.getListeners().size());
        // The compass path registers a single listener and does not attach it to the gyroscope.
        assertFalse(sensors.hasListener(sensors.getListeners().get(0), gyroscope));

        // upright, camera facing 120 degrees: the field points north and down
        double h = Math.toRadians(120);
        float[] field = {(float) (-20 * Math.sin(h)), -40, (float) (-20 * Math.cos(h))};
        send(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
        // There is no listener on the gyroscope, so this event must neither complete a report nor
        // start the gyroscope path.
        send(Sensor.TYPE_GYROSCOPE, 1, 1, 1);
        assertTrue(compass.isEmpty());
        send(Sensor.TYPE_MAGNETIC_FIELD, field);
        assertEquals(1, compass.size());
        assertTrue(gyro.isEmpty());
        double[][] report = compass.get(0);
        // Gravity (0, 9.81, 0) is reported negated and normalized as (0, -1, 0).
        assertArrayEquals(new double[] {0, -1, 0}, report[0], 1e-6);
        // The magnetic field is passed through as received, not normalized.
        assertArrayEquals(new double[] {field[0], field[1], field[2]}, report[1], 1e-6);
        assertEquals(120, report[2][0], 0.01);
    }

    @Test
    public void withoutSensorsNothingIsRegistered() {
        add(Sensor.TYPE_GYROSCOPE);
        add(Sensor.TYPE_ACCELEROMETER);
        new SensorService(context, callback).startService();
        // Neither path has its full set of sensors: rotation vector and magnetic field are both
        // missing.
        assertTrue(sensors.getListeners().isEmpty());

        // registrations refused on both paths leave the service stopped
        add(Sensor.TYPE_ROTATION_VECTOR);
        add(Sensor.TYPE_MAGNETIC_FIELD);
        // Every listener registration now fails, so both paths are refused.
        sensors.setForceListenersToFail(true);
        SensorService refused = new SensorService(context, callback);
        refused.startService();
        // A refused registration must not leave the service flagged as started.
        assertFalse(refused.isSensorsStarted());
    }

    private Sensor add(int type) {
        // The sensor is added to the shadow manager, and getDefaultSensor in send() can return it
        // afterwards.
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(int type, float... values) {
        // Events go to whichever sensor the manager returns as default for the type, so this works
        // both for sensors added by add() and for sensors supplied otherwise.
        Sensor sensor = context.getSystemService(SensorManager.class).getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    private static double[][] last(List<double[][]> reports) {
        // Throws if no report has been recorded.
        return reports.get(reports.size() - 1);
    }

    private static double[] normalized(double x, double y, double z) {
        // The input must not be the zero vector, since n would be zero.
        double n = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / n, y / n, z / n};
    }
}
