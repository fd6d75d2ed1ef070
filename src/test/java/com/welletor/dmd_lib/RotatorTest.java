/*
 * Robolectric tests of rotator mode. A fake Bluetooth LE rotator is brought up through the shadow
 * adapter and GATT, and the tests check the commands the library writes, the shots that follow
 * each reported turn, and what handheld flips, reconnects and link timeouts do. VRKitRotatorPlugin
 * and VRkitRotatorManager are also checked directly, along with DMDRotatorOptions validation and
 * RotatorManager's speed conversions. connect() must run after the Shooter has started, so that
 * the library's scan callback exists. After it, gatt, state and config hold the fake link that
 * command() and turn() use.
 */
package com.welletor.dmd_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.welletor.dmd_lib.IDMDRotator.DMDRotatorDirection;
import com.welletor.dmd_lib.IDMDRotator.DMDRotatorError;
import com.welletor.dmd_lib.IDMDRotator.DMDRotatorOptions;
import com.welletor.dmd_lib.IDMDRotator.DMDRotatorSpeed;
import com.welletor.example.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RotatorTest {
    private Shooter s;
    /**
     * The link of the latest connect(), its notifying state characteristic and that
     * characteristic's config descriptor.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic state;
    private BluetoothGattDescriptor config;

    /** The rotator "TL-6A-0001" answers the scan, connects, offers its command and state characteristics and is told to notify. */
    private void connect() {
        BluetoothAdapter adapter = s.activity.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("TL-6A-0001");
        // Walks a copy, so the shadow's callback list may change while the callbacks run without
        // breaking the loop.
        for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(1, new ScanResult(device, null, -40, 0));
        }
        // The library's connect to the device is the first GATT the shadow records.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(uuid("1910"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        state = new BluetoothGattCharacteristic(uuid("fff4"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 2902 is the standard client characteristic configuration descriptor, the one written to
        // enable notifications.
        config = new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
        state.addDescriptor(config);
        service.addCharacteristic(state);
        shadowOf(gatt).addDiscoverableService(service);
        // Announcing the connection lets the library go on with the service; the test waits for
        // onRotatorConnected and then checks that the descriptor received the enable value.
        shadowOf(gatt).notifyConnection(device.getAddress());
        s.await("onRotatorConnected");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    private static UUID uuid(String id) {
        // Puts a 16-bit id into the Bluetooth base UUID, e.g. 2902 gives
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Waits for the next command the library writes to the rotator, newer than the previous one. */
    private byte[] command(byte[] previous) {
        // Compares by reference, so a new write counts even when its bytes match; the first call
        // passes the descriptor's value because that was the last write.
        assertTrue(PhoneHost.waitFor(() -> shadowOf(gatt).getLatestWrittenBytes() != previous, 20000));
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The rotator reports the start and then the end of a turn. */
    private void turn() {
        // The state value is never set: two change events stand for the start and the end of one
        // turn, as onStartedRotating and onFinishedRotating count them.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state);
    }

    /** The link times out: the stack says so once and answers the client's own disconnect no more. */
    private void linkTimesOut() {
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        // The empty callback goes in first, so later stack events, such as the answer to the
        // library's own disconnect, reach nobody.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        link.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Stops the camera, its rotator and the fake gyro, which would otherwise shoot into the next test's engine. */
    @After
    public void stopCamera() {
        if (s != null) s.capture.stopCamera();
    }

    @Test
    public void rotatorTurnsThePhoneAndShootsAfterEachTurn() {
        s = new Shooter();
        // Rotator mode is set before init, so the harness starts in it.
        s.capture.setRotatorMode(true);
        s.init(false).start();
        String folder = s.activity.getExternalFilesDir(null) + "/rotator";
        // no rotator connected yet: both forms refuse and say so
        assertFalse(s.capture.startShooting(folder));
        assertFalse(s.capture.startShootingWithMaxFovX(folder, 180));
        assertEquals("Rotator not connected", ShadowToast.getTextOfLatestToast());
        connect();
        // the plain form leaves the same turn as the named one: back to 8 shots of 45°
        s.capture.setReducedShots(DMD_Capture.ReducedShots.Extended_0_70);
        // Set right after a named mode, so that 0 has a non-default turn to undo.
        s.capture.setReducedShots(0);
        assertTrue(s.capture.startShooting(folder));
        // The descriptor write is the last one before shooting, so the first command is any newer
        // write.
        byte[] first = command(config.getValue());
        assertArrayEquals(new byte[] {0x11, (byte) 0x94, 1, 0}, first); // 45.00° clockwise at 20 s
        turn();
        // Both events arrive synchronously from turn(), so they are counted without waiting.
        assertEquals(1, s.count("onStartedRotating"));
        assertEquals(1, s.count("onFinishedRotating"));
        s.await("photoTaken");
        // The first shot is followed by a second command that turns on to the next position.
        byte[] second = command(first);

        // A speed changed mid-run shows only in the next command.
        s.capture.setRotatorSpeed(DMD_Capture.VRkitSpeed.VRkitSpeed10s);
        // A 60000 ms delay is accepted; the later 0 ms request is refused and leaves the minute in
        // place.
        assertTrue(s.capture.setRotatorCaptureDelay(true, 60000));
        assertFalse(s.capture.setRotatorCaptureDelay(true, 0));
        turn();
        // the delayed shot waits on the main looper for the minute asked for, not the refused 0
        long asked = SystemClock.uptimeMillis() + 59000;
        assertTrue(PhoneHost.waitFor(() ->
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= asked, 20000));
        // Before the clock moves, the delayed shot hasn't been taken.
        assertEquals(1, s.count("photoTaken"));
        // Advancing the paused main looper by a full minute runs the delayed shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertTrue(PhoneHost.waitFor(() -> s.count("photoTaken") == 2, 20000));
        assertArrayEquals(new byte[] {0x11, (byte) 0x94, 1, 3}, command(second)); // now at 10 s

        // Turning the delay off is accepted even with -1, and the next shot follows its turn
        // directly.
        assertTrue(s.capture.setRotatorCaptureDelay(false, -1));
        turn();
        assertTrue(PhoneHost.waitFor(() -> s.count("photoTaken") == 3, 20000));
        // Three turns give three finishes and three shots.
        assertEquals(3, s.count("onFinishedRotating"));

        s.capture.stopCamera();
        // Stopping the camera also drops the rotator link.
        s.await("onRotatorDisconnected");
    }

    @Test
    public void flippingToHandheldDisconnectsAndShootsByHand() {
        s = new Shooter();
        s.capture.setRotatorMode(true);
        s.init(false).start();
        connect();
        // Switching to handheld lets the rotator go.
        s.capture.prepareFlipMode(false);
        s.await("onRotatorDisconnected");
        // a service discovery ending after the disconnect changes nothing
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // The count stays at 1, because the late discovery doesn't reconnect.
        assertEquals(1, s.count("onRotatorConnected"));
        assertTrue(s.capture.startShooting(s.activity.getExternalFilesDir(null) + "/flip"));
        s.turn(0, 0); // handheld: the phone's own sensors start the shots
        s.await("photoTaken");
        assertSame(config.getValue(), shadowOf(gatt).getLatestWrittenBytes()); // nothing after the notify switch
    }

    @Test
    public void connectingAgainLetsTheHeldRotatorGo() {
        s = new Shooter();
        s.capture.setRotatorMode(true);
        s.init(false).start();
        String folder = s.activity.getExternalFilesDir(null) + "/again";
        connect();
        s.capture.setRotator(); // asked to connect while the rotator is held: the old link is let go
        // Letting go closes the GATT at once; the disconnect callback follows.
        assertTrue(shadowOf(gatt).isClosed());
        s.await("onRotatorDisconnected");
        // With no rotator held, shooting is refused.
        assertFalse(s.capture.startShooting(folder));
        // connected anew, until the link times out
        s.capture.setRotator();
        // The second GATT the shadow records for the same device is the new link.
        BluetoothGatt again = shadowOf(gatt.getDevice()).getBluetoothGatts().get(1);
        // Reuses the first link's service for discovery on the new link.
        shadowOf(again).addDiscoverableService(state.getService());
        shadowOf(again).notifyConnection(gatt.getDevice().getAddress());
        // Two connections in all: the first one and this one.
        assertEquals(2, s.count("onRotatorConnected"));
        gatt = again;
        linkTimesOut();
        // After the timeout, shooting is refused again, as with no rotator.
        assertFalse(s.capture.startShooting(folder));
    }

    @Test
    public void driversDoNotScanWithBluetoothOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false); // and no scanning while off
        // With the adapter off and scanning-always-available off, no way to scan is left.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        for (IDMDRotator driver : asList(new VRKitRotatorPlugin(app), new VRkitRotatorManager(app, null))) {
            // A proxy that answers null to every call serves as a callback that ignores
            // everything.
            driver.setCallback((IDMDRotator.IDMDRotatorCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {IDMDRotator.IDMDRotatorCallback.class}, (proxy, method, args) -> null));
            // Each driver must refuse to start a connection.
            assertFalse(driver.startConnection());
        }
    }

    @Test
    public void externalDriverTurnsTheRotator() throws Exception {
        boolean[] started = new boolean[1];
        // The subclass starts shooting inside the connect callback, so this test also shows that
        // shooting can begin from there.
        s = new Shooter() { // an app that starts shooting as soon as the rotator connects
            @Override
            public void onRotatorConnected() {
                super.onRotatorConnected();
                started[0] = capture.startShooting(activity.getExternalFilesDir(null) + "/plugin");
            }
        };
        VRKitRotatorPlugin plugin = new VRKitRotatorPlugin(s.activity);
        s.capture.setRotatorMode(true);
        // Handed to the capture before init, the plugin takes the place of the built-in driver.
        s.capture.setRotatorController(plugin);
        s.init(false).start();
        connect();
        assertTrue(plugin.isConnected());
        assertTrue(started[0]);
        // The plugin sends the same first command as the built-in path.
        assertArrayEquals(new byte[] {0x11, (byte) 0x94, 1, 0}, command(config.getValue()));
        turn();
        s.await("photoTaken");

        linkTimesOut();
        // A timed-out link reads as not connected.
        assertFalse(plugin.isConnected());
        // connecting again, then paused and resumed, it goes on with the same rotator
        assertTrue(plugin.startConnection());
        // The reconnect's GATT is the device's second.
        gatt = shadowOf(gatt.getDevice()).getBluetoothGatts().get(1);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        assertTrue(plugin.pauseConnection());
        assertTrue(plugin.startConnection());
        // Pausing and starting again opens a third GATT on the same device, so the same rotator is
        // kept across the pause.
        assertEquals(3, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void pluginRefusesMissingOrBadOptions() throws Exception {
        // Records the error list of each failure report, in order.
        List<List<?>> failures = new ArrayList<>();
        VRKitRotatorPlugin plugin = new VRKitRotatorPlugin(RuntimeEnvironment.getApplication());
        plugin.setCallback((IDMDRotator.IDMDRotatorCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IDMDRotator.IDMDRotatorCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRotatorFailedToConnect")) failures.add((List<?>) args[0]);
                    return null;
                }));
        assertTrue(plugin.prepareForOptions(new DMDRotatorOptions(90, DMDRotatorDirection.Clockwise, DMDRotatorSpeed.Speed40s)));
        // A null options object is refused, and the first report carries the InvalidOptions code.
        assertFalse(plugin.prepareForOptions(null));
        assertEquals(IDMDRotator.DMDRotatorErrorCode.InvalidOptions,
                ((DMDRotatorError) failures.get(0).get(0)).getErrorCode());
        // 200° is out of range, and only the angle error is reported because the speed is valid.
        assertFalse(plugin.prepareForOptions(new DMDRotatorOptions(200, DMDRotatorDirection.Clockwise, DMDRotatorSpeed.Speed10s)));
        assertEquals(asList(DMDRotatorError.ANGLE_ERROR), failures.get(1));
        // Exactly two reports, so the valid call reported nothing.
        assertEquals(2, failures.size());
        // 40 s per 360° is 9°/s, and 90 / 9 = 10 s; the refused 200° left the options unchanged.
        assertEquals(10f, plugin.getCurrentRotationEstimatedTime(), 1e-4); // still 90° at 40 s
    }

    @Test
    public void optionAndSpeedRules() {
        // Any direction and the Default speed are valid, and 180 is the top of the accepted angle
        // range.
        assertNull(new DMDRotatorOptions(180, DMDRotatorDirection.Any, DMDRotatorSpeed.Default).validate());
        // 0° is refused, so the range excludes zero.
        assertEquals(asList(DMDRotatorError.ANGLE_ERROR),
                new DMDRotatorOptions(0, DMDRotatorDirection.Clockwise, DMDRotatorSpeed.Speed10s).validate());
        assertEquals(asList(DMDRotatorError.ANGLE_ERROR),
                new DMDRotatorOptions(180.01f, DMDRotatorDirection.Clockwise, DMDRotatorSpeed.Speed60s).validate());
        // Errors come in direction, speed, angle order: counter-clockwise is refused by these
        // rules, and a null speed counts as a speed error.
        assertEquals(asList(DMDRotatorError.DIRECTION_ERROR, DMDRotatorError.SPEED_ERROR, DMDRotatorError.ANGLE_ERROR),
                new DMDRotatorOptions(-1, DMDRotatorDirection.CounterClockwise, null).validate());

        DMD_Capture.VRkitSpeed[] app = {DMD_Capture.VRkitSpeed.VRkitSpeed10s, DMD_Capture.VRkitSpeed.VRkitSpeed20s,
                DMD_Capture.VRkitSpeed.VRkitSpeed40s, DMD_Capture.VRkitSpeed.VRkitSpeed60s, DMD_Capture.VRkitSpeed.DeviceDefault};
        DMDRotatorSpeed[] driver = {DMDRotatorSpeed.Speed10s, DMDRotatorSpeed.Speed20s,
                DMDRotatorSpeed.Speed40s, DMDRotatorSpeed.Speed60s, DMDRotatorSpeed.Default};
        // DeviceDefault and Default both count as 20 s.
        float[] seconds = {10, 20, 40, 60, 20};
        // Each pair must convert both ways and give its number of seconds.
        for (int i = 0; i < app.length; i++) {
            assertEquals(driver[i], RotatorManager.convertSpeedFormat(app[i]));
            assertEquals(app[i], RotatorManager.convertSpeedFormat(driver[i]));
            assertEquals(seconds[i], RotatorManager.getNumericSpeed(driver[i]), 0);
        }
        // Null in either direction falls back to 20 s.
        assertEquals(DMDRotatorSpeed.Speed20s, RotatorManager.convertSpeedFormat((DMD_Capture.VRkitSpeed) null));
        assertEquals(DMD_Capture.VRkitSpeed.VRkitSpeed20s, RotatorManager.convertSpeedFormat((DMDRotatorSpeed) null));

        RotatorManager manager = new RotatorManager(RuntimeEnvironment.getApplication()); // 45° at 20 s
        // 20 s per 360° is 18°/s, so a 45° turn takes 45 / 18 = 2.5 s.
        assertEquals(2.5f, manager.getCurrentRotationEstimatedTime(), 1e-4);
        assertEquals(18f, manager.getSpeedDegsPerSec(), 1e-3);

        // a driver that refuses the angle: the delegate hears of the angle, not the speed
        List<List<?>> failures = new ArrayList<>();
        int[] finishes = {0};
        manager.setDelegate((RotatorManagerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RotatorManagerDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRotatorFailedToConnect")) failures.add((List<?>) args[0]);
                    if (method.getName().equals("onRotatorFinishedRotating")) finishes[0]++;
                    // Boolean methods get false, because a proxy returning null for a primitive
                    // return type would throw.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // The overriding driver throws for any angle over 65°.
        assertTrue(manager.setExternalRotator(new VRKitRotatorPlugin(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean prepareForOptions(DMDRotatorOptions options) throws Exception {
                if (options.angle > 65) throw new Exception("turns at most 65°");
                return super.prepareForOptions(options);
            }
        }));
        // 72° passes the options rules but the driver throws, and the delegate gets one report
        // holding only the angle error.
        manager.setAngle(72);
        assertEquals(asList(asList(DMDRotatorError.ANGLE_ERROR)), failures);

        // the driver reports the end of the turn asked for under an equal id of its own
        manager.commandID = UUID.randomUUID();
        // A UUID parsed from the same string is equal but not the same object, so the match must
        // go by equals.
        manager.ref_callbacks.onRotatorFinishedRotating(UUID.fromString(manager.commandID.toString()));
        assertEquals(1, finishes[0]);
    }
}
