/*
 * Robolectric tests that drive a Shooter harness through camera start and stop. They check that
 * the sensor listeners and location updates follow the camera, that a fix lands in Globals with
 * its reverse-geocoded name, and that a stop quickly followed by a start ends with one live
 * camera. Fixes go through the shadow LocationManager, and HostGeocoder answers with whatever
 * addresses a test sets. Camera internals are reached by reflection on field names, so renaming
 * those fields breaks these tests.
 */
package com.welletor.dmd_lib;

import android.Manifest;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welletor.example.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.hardware.SensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera, the sensors and the location start and stop together. */
@RunWith(RobolectricTestRunner.class)
public class CameraAndLocationTest {

    /** A fix from a provider, as the host delivers it on the main looper. */
    private static void fix(ShadowLocationManager locations, String provider, double latitude, long time) {
        // the library asks for a fix every 3 s at most
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Each fix is stamped with the current elapsed time so that it reads as fresh, while
        // setTime carries the clock that the replacement rules in the third test compare.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        PhoneHost.waitFor(() -> true, 0);
    }

    private static Address address(String locality, String admin, String country) {
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        address.setAdminArea(admin);
        address.setCountryName(country);
        return address;
    }

    @Test
    public void startAndStopCameraRunSensorsAndLocation() {
        Shooter s = new Shooter().init(false);
        shadowOf(s.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(s.activity.getSystemService(LocationManager.class));
        ShadowSensorManager sensors = shadowOf(s.activity.getSystemService(SensorManager.class));
        // Set before start, so the look-up for the very first fix already finds Paris.
        HostGeocoder.addresses = Arrays.asList(address("Paris", "Ile-de-France", "France"));

        s.start();
        assertFalse(sensors.getListeners().isEmpty());
        fix(locations, LocationManager.GPS_PROVIDER, 48.85, 1000);
        assertEquals(48.85, Globals.LOCATION_LATITUDE, 1e-9);
        assertTrue(Globals.LOCATION_IS_GPS);
        // The name arrives from the asynchronous look-up, hence a wait of up to 10 s rather than a
        // direct assert.
        assertTrue(PhoneHost.waitFor(() -> "Paris".equals(Globals.LOCATION_NAME), 10000));
        // The description joins the admin area and the country with a comma and a space.
        assertEquals("Ile-de-France, France", Globals.LOCATION_DESCRIPTION);

        s.capture.stopCamera();
        s.await("onCameraStopped");
        // Checked only after onCameraStopped, so both listener lists must be empty once the stop
        // has completed.
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /** Holds a camera thread, in real time, until the condition holds or 20 s have passed. */
    private static void holdUntil(BooleanSupplier condition) {
        // Uses real wall-clock time because this runs on a camera thread; the 20 s cap keeps a
        // failing test from hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the hold early and lets the thread go on.
                return;
            }
        }
    }

    @Test
    public void aQuickStopAndStartKeepsTheNewCameraAndAStopAloneLetsItGo() throws InterruptedException {
        Shooter s = new Shooter().init(false).start();
        // Reaches into the capture by field name for the camera object, its thread and its current
        // device.
        DMD_Capture2 capture2 = ReflectionHelpers.getField(s.capture, "dmdCapture2");
        Object camera = ReflectionHelpers.getField(capture2, "mDMDCamera2");
        Thread oldThread = ReflectionHelpers.getField(camera, "mThread");
        Object oldDevice = ReflectionHelpers.getField(camera, "mCameraDevice");
        // the old camera's thread is held until the new camera has opened, so its close comes last
        ((Handler) ReflectionHelpers.getField(camera, "mHandler")).post(() -> holdUntil(() -> {
            Object device = ReflectionHelpers.getField(camera, "mCameraDevice");
            return device != null && device != oldDevice;
        }));
        // Counted before the restart, so the checks below see exactly one new start.
        int starts = s.count("onCameraStarted");
        s.capture.stopCamera();
        s.capture.startCamera(s.activity, 1080, 1920);
        // Done once the old camera's thread has ended and a new start has been reported.
        assertTrue(PhoneHost.waitFor(() -> !oldThread.isAlive() && s.count("onCameraStarted") > starts, 20000));
        // Exactly one more start: the stop-and-start pair yields one new camera, not two.
        assertEquals(starts + 1, s.count("onCameraStarted"));
        assertTrue(capture2.hasCamera());

        // the next old close is held after its check until the new camera is in, or the resume waits on it
        CountDownLatch held = new CountDownLatch(1);
        Thread main = Thread.currentThread();
        Thread heldThread = ReflectionHelpers.getField(camera, "mThread");
        Object heldDevice = ReflectionHelpers.getField(capture2, "mCameraDevice");
        DMDCamera2Callbacks callbacks = ReflectionHelpers.getField(camera, "mCallbacks");
        // A proxy forwards every call to the real callbacks and pauses only onCameraClosed, and
        // only when it runs on the held camera thread.
        ReflectionHelpers.setField(camera, "mCallbacks", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DMDCamera2Callbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onCameraClosed") && Thread.currentThread() == heldThread) {
                        held.countDown();
                        holdUntil(() -> {
                            Object device = ReflectionHelpers.getField(capture2, "mCameraDevice");
                            // The hold also ends when the main thread is blocked on a lock owned
                            // by the held thread, as reported by the thread MX bean, so a start
                            // that waits on the close cannot deadlock the test.
                            return device != null && device != heldDevice || ManagementFactory.getThreadMXBean()
                                    .getThreadInfo(main.getId()).getLockOwnerId() == heldThread.getId();
                        });
                    }
                    return method.invoke(callbacks, args);
                }));
        int restarts = s.count("onCameraStarted");
        s.capture.stopCamera();
        // Starts only once the close is known to be under way, so the new start overlaps the held
        // close.
        assertTrue(held.await(20, TimeUnit.SECONDS));
        s.capture.startCamera(s.activity, 1080, 1920);
        // the late close's start, then the new camera's
        assertTrue(PhoneHost.waitFor(() -> s.count("onCameraStarted") >= restarts + 2, 20000));
        // Shoots once the camera is back, then checks that a camera is still held.
        s.shootPanorama();
        assertTrue(capture2.hasCamera());

        Thread thread = ReflectionHelpers.getField(camera, "mThread");
        s.capture.stopCamera();
        // After the final stop, the camera thread must end and hasCamera must report false.
        assertTrue(PhoneHost.waitFor(() -> !thread.isAlive(), 20000));
        assertFalse(capture2.hasCamera());
    }

    @Test
    public void networkFixReplacesGpsOnlyAfterTwoMinutesAndNamesFallBack() {
        Shooter s = new Shooter().init(false);
        shadowOf(s.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(s.activity.getSystemService(LocationManager.class));
        // The network provider is enabled so its fixes reach the library as well as the GPS ones.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        s.start();
        HostGeocoder.addresses = Arrays.asList(address(null, "Bavaria", "Germany"));
        fix(locations, LocationManager.GPS_PROVIDER, 10, 1000);
        // A network fix exactly 120000 ms after the GPS fix does not replace it.
        fix(locations, LocationManager.NETWORK_PROVIDER, 20, 1000 + 120000);
        assertEquals(10, Globals.LOCATION_LATITUDE, 1e-9);
        // At 120001 ms after the GPS fix it does replace it, and the GPS flag clears.
        fix(locations, LocationManager.NETWORK_PROVIDER, 30, 1001 + 120000);
        assertEquals(30, Globals.LOCATION_LATITUDE, 1e-9);
        assertFalse(Globals.LOCATION_IS_GPS);
        // both fixes' look-ups have ended before the host's answer changes
        ThreadPoolExecutor lookUps = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // With locality null, the name falls back to the admin area, and the description keeps
        // only the country.
        assertTrue(PhoneHost.waitFor(() -> "Bavaria".equals(Globals.LOCATION_NAME) && lookUps.getActiveCount() == 0, 10000));
        assertEquals("Germany", Globals.LOCATION_DESCRIPTION);

        // a network fix always replaces another network fix
        HostGeocoder.addresses = Arrays.asList(address(null, null, "Chile"));
        // Time 5 is older than the previous network fix, yet it still replaces it.
        fix(locations, LocationManager.NETWORK_PROVIDER, 40, 5);
        assertEquals(40, Globals.LOCATION_LATITUDE, 1e-9);
        assertTrue(PhoneHost.waitFor(() -> "Chile".equals(Globals.LOCATION_NAME), 10000));
        // With only a country, the name falls back to the country and the description is empty.
        assertEquals("", Globals.LOCATION_DESCRIPTION);
    }
}
