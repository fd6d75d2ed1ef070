/*
 * Drives a Bluetooth LE turntable behind the IDMDRotator contract. startConnection scans for a
 * device whose advertised name matches, the scan callback stores that device and calls
 * startConnection again to open a GATT client, and service discovery then picks the command and
 * notification characteristics and reports the connection. rotate turns the stored options into a
 * native sendCommand call, and each notification from the device flips a shared flag to report a
 * turn's start or finish. Connection state sits in fields shared by the caller's thread and the
 * GATT and scan callbacks. stopBluetoothConnection blocks its caller until the disconnect callback
 * or a 1.5-second timeout releases a semaphore.
 */
package com.welletor.dmd_lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class VRKitRotatorPlugin extends IDMDRotator {

    private static final String TAG = "VRkitRotatorPlugin";
    /**
     * Becomes true after service discovery finds the rotator service, or on a reconnect where the
     * command characteristic is already known; rotate sends nothing while it is false.
     */
    private boolean isConnected = false;

    static {
        // Runs once when the class loads and supplies the native sendCommand; if the library
        // cannot be loaded, the class fails to load with an UnsatisfiedLinkError.
        System.loadLibrary("corenew");
    }

    /**
     * Called only from the private rotate, with an angle, a direction and a speed code from 0 to
     * 3.
     */
    public native void sendCommand(float angle, boolean clockwise, int speed);

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt rotator = null;
    private BluetoothGattCharacteristic rotatorCommander = null;
    /**
     * Static, so it is shared by every instance; notifications toggle it, and it is reset before
     * each command and on each connection.
     */
    private static boolean isRotating = false;
    private IDMDRotator.DMDRotatorSpeed speed = IDMDRotator.DMDRotatorSpeed.Speed20s;
    /**
     * Defaults of 45 degrees, clockwise and Speed20s are what rotate uses if prepareForOptions was
     * never called successfully.
     */
    IDMDRotator.DMDRotatorOptions options = new IDMDRotator.DMDRotatorOptions(45, IDMDRotator.DMDRotatorDirection.Clockwise, DMDRotatorSpeed.Speed20s);
    Context mContext = null;

    public VRKitRotatorPlugin(Context context) {
        mContext = context;
    }

    @Override
    public boolean prepareForOptions(DMDRotatorOptions options) throws Exception {
        validateCallback();
        // When reportInvalidOptions returns true, the previously stored options stay in force.
        if (reportInvalidOptions(options)) return false;
        this.options = options.copy();
        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean disconnect() throws Exception {
        validateCallback();
        stopScanForNearbyRotators();
        // Passing true also clears the stored device, so the next startConnection scans again
        // instead of reconnecting.
        stopBluetoothConnection(true);
        foundDevice = false;
        return false;
    }

    @Override
    public boolean startConnection() throws Exception {
        validateCallback();
        // Without a found device it scans first. The scan callback calls back here once a rotator
        // is found. False when no scan can start.
        if (!foundDevice) {
            return startScanForNearbyRotators();
        } else {
            startBluetoothConnectionForDevice(device, mContext);
        }
        return true;
    }

    @Override
    public boolean pauseConnection() throws Exception {
        validateCallback();
        // Passing false keeps the stored device, so a later startConnection connects to it without
        // a new scan.
        stopBluetoothConnection(false);
        return true;
    }

    private UUID commandID = null;
    private BluetoothGattCharacteristic readCommand;

    @Override
    public boolean rotate() throws Exception {
        validateCallback();
        // A fresh id for each call; it is handed back with onRotatorFinishedRotating, and a second
        // rotate before the first finishes replaces it.
        commandID = UUID.randomUUID();
        rotateHack(options.direction == DMDRotatorDirection.Clockwise, options.speed, options.angle);
        return true;
    }

    @Override
    public boolean isConnected() throws Exception {
        validateCallback();
        return isConnected;
    }

    @Override
    public void setRotatorEnabled(boolean value) throws Exception {
        validateCallback();
    }

    @Override
    public boolean authorizedToUseRotator() throws Exception{
        validateCallback();
        return false;
    }

    @Override
    public float getCurrentRotationEstimatedTime() {
        // Scales the numeric speed by the fraction of a full turn: an angle of 90 gives a quarter
        // of it, and 360 gives all of it.
        return options.angle / 360f * RotatorManager.getNumericSpeed(options.speed);
    }

    private boolean initBluetooth(Context context) {
        // Cleared here as well, so a re-initialised adapter never comes with a stale scan match.
        foundDevice = false;
        if (context == null) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        return true;
    }

    @SuppressLint({"NewAPI", "MissingPermission"})
    private boolean startScanForNearbyRotators() {
        // The adapter is fetched lazily, on the first scan; a null context makes the scan fail
        // with false.
        if (bluetoothAdapter == null && !initBluetooth(mContext)) {
            return false;
        }
        // Stopping first keeps scanCallback from being registered twice.
        stopScanForNearbyRotators();
        // There is no scanner while Bluetooth is off.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null)
            return false;
        scanner.startScan(scanCallback);
        return true;
    }

    @SuppressLint({"NewAPI", "MissingPermission"})
    private void stopScanForNearbyRotators() {
        // getBluetoothLeScanner returns null while Bluetooth is off, so stopScan can throw; the
        // exception is printed and otherwise ignored.
        try {
            if (bluetoothAdapter != null)
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private boolean startBluetoothConnectionForDevice(BluetoothDevice bDevice, Context context) {
        // With a GATT client already present, this call only closes that client, reports a
        // disconnect and returns false. The connection is made on the next call.
        if (rotator != null) {
            rotator.close();
            isConnected = false;
            rotator = null;
            rotatorCommander = null;
            if(callback != null)
                callback.onRotatorDisconnected();
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt; the client is tied to the
        // application context rather than the one passed in.
        rotator = bDevice.connectGatt(context.getApplicationContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Read once, as a stopping thread may clear it meanwhile.
                Semaphore waiting = locker;
                // A failed status tears down the current client whatever the new state is, but it
                // wakes a waiting stopBluetoothConnection only when the new state is disconnected.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (rotator != null) {
                        rotator.disconnect();
                        if (rotator != null) {
                            rotator.close();
                        }
                    }
                    if (gatt != null) {
                        callback.onRotatorDisconnected();
                    }
                    isConnected = false;
                    rotator = null;
                    rotatorCommander = null;


                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (waiting != null) {
                            waiting.release();
                        }
                    }

                } else {
                    // Events from a client that has already been replaced only reach the semaphore
                    // release below.
                    if (gatt == rotator) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Reset so that the first notification after connecting is read as a
                            // start.
                            isRotating = false;
                            // A null command characteristic means services were never found, so
                            // discovery runs first and onServicesDiscovered reports the
                            // connection.
                            if (rotatorCommander == null) {
                                rotator.discoverServices();
                            } else {
                                isConnected = true;
                                callback.onRotatorConnected();
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            isConnected = false;
                            if (rotator != null)
                                rotator.close();
                            rotator = null;
                            rotatorCommander = null;
                            callback.onRotatorDisconnected();
                        }
                    }
                    // Releases the wait in stopBluetoothConnection even when the event came from a
                    // stale client.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (waiting != null) {
                            waiting.release();
                        }
                    }

                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // A discovery on a client that is no longer the current one changes nothing.
                if (gatt != rotator)
                    return;
                boolean serviceFound = false;
                // The rotator service contains "1910"; "fff1" takes commands, "fff4" notifies rotation state changes
                for (BluetoothGattService service : gatt.getServices()) {
                    if (!service.getUuid().toString().contains("1910"))
                        continue;
                    for (BluetoothGattCharacteristic charact : service.getCharacteristics()) {
                        // Matching works on the UUID's string form, which java.util.UUID prints as
                        // lowercase hex, so these lowercase fragments match.
                        if (charact.getUuid().toString().contains("fff1")) {
                            rotatorCommander = charact;
                        }
                        if (charact.getUuid().toString().contains("fff4")) {
                            gatt.setCharacteristicNotification(charact, true);
                            // The rotator notifies only once its client configuration descriptor says so.
                            BluetoothGattDescriptor config = charact.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(config);
                            readCommand = charact;
                        }
                    }
                    serviceFound = true;
                    // Set first, so the callback may rotate at once.
                    isConnected = true;
                    callback.onRotatorConnected();
                    break;
                }
                // With no matching service, isConnected stays false and onRotatorConnected is
                // never called.
                isConnected = serviceFound;
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // The notification's content is never read, only counted. After rotate resets the
                // flag, the first notification sets it to true (started) and the second sets it to
                // false (finished, with the current commandID), so one missed notification swaps
                // every later start and finish.
                isRotating = !isRotating;
                if (isRotating) {
                    callback.onRotatorStartedRotating();
                } else {
                    callback.onRotatorFinishedRotating(commandID);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
            }
        });
        return true;
    }

    private void rotateHack(boolean isRight, IDMDRotator.DMDRotatorSpeed speed, float angle) {
        rotate(isRight, speed, angle);
    }

    /**
     * Non-null only while stopBluetoothConnection is waiting; both the disconnect callback and the
     * timeout release it.
     */
    Semaphore locker = null;

    @SuppressLint("MissingPermission")
    public boolean stopBluetoothConnection(boolean finalize) {
        // Cleared first, so that a rotate issued during the teardown sends nothing.
        isConnected = false;
        // Without a client there is no disconnect callback to wait for, so it returns at once.
        if (rotator == null)
            return false;
        rotatorCommander = null;
        // Starts with zero permits, so acquire blocks until a release arrives.
        locker = new Semaphore(0);
        rotator.disconnect();
        // A pause keeps the found device, so startConnection connects to it again.
        if (finalize)
            device = null;
        try {
            // The timeout needs its own looper thread because the calling thread is about to block
            // in acquire.
            HandlerThread ht = new HandlerThread("BT_Handler");
            ht.start();
            Handler h = new Handler(ht.getLooper());
            // Releases the wait if no disconnect callback arrives in time
            Runnable disconnectTimeout = new Runnable() {
                public void run() {
                    if (locker != null) {
                        if (rotator != null)
                            rotator.close();
                        rotator = null;
                        rotatorCommander = null;
                        locker.release();
                    }
                }
            };
            h.postDelayed(disconnectTimeout, 1500);
            // Blocks the caller for at most about 1500 ms. If both the callback and the timeout
            // release, the extra permit stays on a semaphore that is dropped below.
            locker.acquire();
            ht.interrupt();
            ht.quitSafely();
            // Removes the timeout when the disconnect callback released first, so it cannot close
            // a client later.
            h.removeCallbacks(disconnectTimeout);
        } catch (Exception e) {
        }
        // Cleared so that disconnect events arriving later find no semaphore to release.
        locker = null;
        return true;
    }

    private void rotate(boolean isRight, IDMDRotator.DMDRotatorSpeed speed, float angle) {
        // Maps speeds to device codes: Speed40s gives 1, Speed60s gives 2, Speed10s gives 3, and
        // any other speed, Speed20s included, gives 0.
        int speedValue = 0;
        if (speed == IDMDRotator.DMDRotatorSpeed.Speed40s) speedValue = 1;
        if (speed == IDMDRotator.DMDRotatorSpeed.Speed60s) speedValue = 2;
        if (speed == IDMDRotator.DMDRotatorSpeed.Speed10s) speedValue = 3;
        // Reset so that the next notification is counted as the start of this turn.
        isRotating = false;
        try {
            // When not connected, the command is dropped without notice, and rotate() still
            // returns true.
            if (isConnected)
                sendCommand(angle, isRight, speedValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void finalize() {
        foundDevice = false;
        try {
            stopScanForNearbyRotators();
            stopBluetoothConnection(true);
            rotatorCommander = null;
            bluetoothAdapter = null;

            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Set by the first matching scan result; only disconnect, finalize and initBluetooth clear it.
     */
    private boolean foundDevice = false;
    /**
     * Stays set through a pause, so reconnecting skips the scan; stopBluetoothConnection(true)
     * clears it.
     */
    private BluetoothDevice device = null;
    @SuppressLint({"NewAPI", "MissingPermission"})
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);
            String name = scanResult.getDevice().getName();
            // getName can return null for devices that advertise no name, so that case is checked
            // before matching against the fixed name.
            if (name != null && name.length() > 0 && name.contains("TL-6A")) {
                // Only the first match counts; later results are ignored until foundDevice is
                // cleared.
                if (!foundDevice) {
                    stopScanForNearbyRotators();
                    foundDevice = true;
                    device = scanResult.getDevice();
                    try {
                        // Re-enters startConnection, which now takes the connect branch because
                        // foundDevice is set.
                        startConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> scanResult) {
            super.onBatchScanResults(scanResult);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is not passed on to the callback, so the caller simply never receives
            // a connect event.
            super.onScanFailed(errorCode);
        }
    };
}
