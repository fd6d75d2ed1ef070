/*
 * Connects to one Bluetooth LE rotator and turns it through a native command call. A scan keeps
 * the first device whose name contains "TL-6A" and hands it to the delegate, which opens a GATT
 * client. Service discovery records the command characteristic and turns on notifications from a
 * status characteristic. The notification callback then raises the delegate's started and finished
 * events, which the built-in delegate passes to callback. On the device models listed in applyHack
 * the rotator is kept in a loop of small back-and-forth moves, and a requested rotation is slipped
 * into that loop instead of being sent at once.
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
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * VRkitRotatorManager is a class that helps to control rotator handle functionality.
 * <br>
 * User should implement delegate functions in order to detect rotator connection/disconnection status.
 * <br>
 * It provides necessary functions to manage rotator connection and command.
 */
@SuppressWarnings("JniMissingFunction")
class VRkitRotatorManager extends IDMDRotator{
    /**
     * Set true once the rotator's service is found, or on a reconnect whose characteristic is
     * still known, and false on every disconnect path; rotate sends nothing while it is false.
     */
    private boolean isConnected = false;

    private static final String TAG = "VRkitRotatorManager";
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothGatt rotator = null;
	private BluetoothGattCharacteristic rotatorCommander = null;
    private VRkitRotatorManagerDelegate delegate = null;
    /**
     * Static, so every instance shares it; each status notification flips it, true meaning a move
     * is under way.
     */
    private static boolean isRotating = false;
    private static boolean isRotatingNewAPI = false;
    static DMD_Capture currentController = null;
    /**
     * Used only on listed models: set by rotateHack when a requested rotation is waiting to enter
     * the loop, cleared once the loop takes it.
     */
    private boolean shouldRotate = false;
    /**
     * Size of the next move in the loop; it holds the requested angle for the one move that
     * carries it.
     */
    private float angle = 0.088f;
    /**
     * Requested angle stored by rotateHack; its equality with angle is how a start notification is
     * recognised as the requested move.
     */
    private float rotationAmount = 0;
    /**
     * Direction of the move last sent in the loop, 1 for clockwise and -1 for counterclockwise; it
     * flips after each finished move.
     */
    private int angDir = 1;
    /**
     * True while the move under way is the requested one, so that only its start and finish are
     * reported.
     */
    private boolean startRealRot = false;
    private BluetoothGattCharacteristic readCommand;


    /**
     * VRkitSpeed is an enum with Four possible values with 20 seconds, 40 seconds, 60 seconds and 10 seconds rotation time.
     */
    enum VRkitSpeed{
        VRkitSpeed20s,
        VRkitSpeed40s,
        VRkitSpeed60s,
        VRkitSpeed10s
    }

    /**
     * Enum value sent on each rotation until prepareForOptions maps a new one.
     */
    private VRkitSpeed speed = VRkitSpeed.VRkitSpeed20s;
	
	static {
		// Runs when the class is first loaded; if the library cannot be found, loading fails with
		// an UnsatisfiedLinkError.
		System.loadLibrary("corenew");
	}
	
	/**
	 * The speed argument is the index 0 to 3 that rotate derives from a VRkitSpeed value.
	 */
	public native void sendCommand(float angle, boolean isCW, int speed);

    private Context mContext;
    private BluetoothDevice device = null;
    /**
     * Used by rotate and the time estimate until prepareForOptions replaces it: 45 degrees,
     * clockwise, 20 s.
     */
    private DMDRotatorOptions options = new DMDRotatorOptions(45, DMDRotatorDirection.Clockwise, DMDRotatorSpeed.Speed20s);

    /**
     * The built-in driver of RotatorManager. Its delegate passes every event on to callback. The
     * delegate's controller is null, equal to currentController while nothing sets that.
     */
    VRkitRotatorManager(Context context, RotatorManager manager) {
        mContext = context;
        setDelegate(new VRkitRotatorManagerDelegate() {
            public void VRkitRotatorManagerConnectedToRotator() { callback.onRotatorConnected(); }
            public void VRkitRotatorManagerDisconnectedFromRotator() { callback.onRotatorDisconnected(); }
            public void VRkitRotatorManagerStartedRotating(UUID sessionID) { callback.onRotatorStartedRotating(); }
            public void VRkitRotatorManagerFinishedRotating(UUID sessionID) { callback.onRotatorFinishedRotating(sessionID); }
            public void VRkitRotatorManagerFoundDevice(BluetoothDevice bDevice) {
                device = bDevice;
                startBluetoothConnection(bDevice, mContext);
            }
            public DMD_Capture VRkitRotatorManagerController() { return null; }
        });
    }

    @Override
    public boolean prepareForOptions(DMDRotatorOptions options) throws Exception {
        validateCallback();
        // Invalid options leave both the stored options and speed unchanged.
        if (reportInvalidOptions(options)) return false;
        this.options = options.copy();
        // Default runs at 20 s, like Speed20s.
        speed = options.speed == DMDRotatorSpeed.Speed10s ? VRkitSpeed.VRkitSpeed10s
                : options.speed == DMDRotatorSpeed.Speed40s ? VRkitSpeed.VRkitSpeed40s
                : options.speed == DMDRotatorSpeed.Speed60s ? VRkitSpeed.VRkitSpeed60s : VRkitSpeed.VRkitSpeed20s;
        return true;
    }

    /**
     * Scans when no rotator is known, else connects to the one found last. False when no scan can
     * start.
     */
    @Override
    public boolean startConnection() throws Exception {
        validateCallback();
        if (device == null) {
            // Also clears foundDevice, so the scan callback accepts a device again.
            initBluetooth(mContext);
            return startScanForNearbyRotators();
        } else startBluetoothConnection(device, mContext);
        return true;
    }

    @Override
    public boolean pauseConnection() throws Exception {
        validateCallback();
        // The found device is kept, so the next startConnection reconnects to it without scanning.
        stopScanForNearbyRotators();
        stopBluetoothConnection();
        return true;
    }

    /**
     * Also forgets the found rotator, so the next startConnection scans again.
     */
    @Override
    public boolean disconnect() throws Exception {
        validateCallback();
        stopScanForNearbyRotators();
        device = null;
        return stopBluetoothConnection();
    }

    @Override
    public boolean isConnected() throws Exception {
        validateCallback();
        return isConnected;
    }

    /**
     * Each rotation gets a fresh id; the finish event reports this same object.
     */
    @Override
    public boolean rotate() throws Exception {
        validateCallback();
        // A fresh UUID per call; on listed models rotateHack ignores the direction flag and runs
        // the requested move clockwise.
        rotateHack(options.direction == DMDRotatorDirection.Clockwise, speed, options.angle, UUID.randomUUID());
        return true;
    }

    @Override
    public float getCurrentRotationEstimatedTime() {
        // Scales the full-turn time by the share of a turn; for example 90 degrees gives a quarter
        // of what getNumericSpeed returns.
        return options.angle / 360f * RotatorManager.getNumericSpeed(options.speed);
    }

    @Override
    public void setRotatorEnabled(boolean enable) throws Exception {
        validateCallback();
    }

    @Override
    public boolean authorizedToUseRotator() throws Exception {
        validateCallback();
        return false;
    }

    /**
     * Checks whether the device model is in the hardcoded list that needs the rotation workaround.
     */
	private boolean applyHack(){
        // Read again on every event, so all branches agree for the life of the process; the match
        // is a prefix test on the upper-cased model name.
        String devModel = Build.MODEL.toUpperCase();
        return (devModel!=null) && (devModel.startsWith("INE-AL00") ||
                devModel.startsWith("INE-TL00") ||
                devModel.startsWith("INE-LX") ||
                devModel.startsWith("SM-G950") ||
                devModel.startsWith("SM-G955") ||
                devModel.startsWith("SM-N950") ||
                devModel.startsWith("SM-G960") ||
                devModel.startsWith("SM-G965") ||
                devModel.startsWith("SM-N960") ||
                devModel.startsWith("SM-G970") ||
                devModel.startsWith("SM-G973") ||
                devModel.startsWith("SM-G975"));
    }

    /**
     * Checks if the rotator is connected correctly or not.
     */
    public boolean isRotatorConnected(){
        return isConnected;
    }

    /**
     * Initiate bluetooth manager and saves bluetooth adapter for further next tasks.
     */
	public boolean initBluetooth(Context context) {
        foundDevice = false;
        if(context == null) return false;
		// getAdapter returns null on hardware without Bluetooth; startScanForNearbyRotators then
		// returns false.
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		
		return true;
	}

	public void setDelegate(VRkitRotatorManagerDelegate delegate){
        this.delegate = delegate;
    }

    /**
     * Scan for available bluetooth rotators. False when there is no adapter (before initBluetooth
     * or without a context) or no scanner (Bluetooth off).
     */
    @SuppressLint("NewAPI")
    public boolean startScanForNearbyRotators(){
        // Stopping first keeps the same scanCallback from being registered twice.
        stopScanForNearbyRotators();
        BluetoothLeScanner bleScanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if(bleScanner == null) return false;
        bleScanner.startScan(scanCallback);
        return true;
    }

    public boolean hasRotator(){
        return rotator!=null;
    }

    /**
     * Stops scanning for bluetooth rotators.
     */
    @SuppressLint("NewAPI")
    public void stopScanForNearbyRotators(){
        try {
            if (bluetoothAdapter != null)
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Opens a GATT client to bDevice and stores it in rotator; every later event for that client
     * runs through the callback object built here.
     */
    public boolean startBluetoothConnection(BluetoothDevice bDevice, final Context context){
        // On models not in the list, a call while a rotator is held closes it, reports a
        // disconnect and returns false, so the next call connects again.
        if(!applyHack() && rotator!=null){
            rotator.close();
            isConnected = false;
            rotator = null;
            rotatorCommander = null;
            if(delegate!=null)
                delegate.VRkitRotatorManagerDisconnectedFromRotator();
            return false;
        }
        // Captured now, so a later setDelegate does not change where this client's events go.
        final VRkitRotatorManagerDelegate selfDelegate = delegate;
        rotator = bDevice.connectGatt(context.getApplicationContext(), false, new BluetoothGattCallback() {
            private VRkitRotatorManagerDelegate myDelegate = selfDelegate;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Read once, as a stopping thread may clear it meanwhile.
                Semaphore waiting = locker;
                // A failed status on models not listed drops the current client, even when gatt is
                // an older one.
                if(!applyHack() && status != BluetoothGatt.GATT_SUCCESS){ // ERROR
                    if (rotator != null) {
                        rotator.disconnect();
                        rotator.close();
                    }

                    // The built-in delegate's controller is null, so this matches while
                    // currentController is null.
                    if(gatt!=null)
                        if (myDelegate!=null && myDelegate.VRkitRotatorManagerController() == currentController)
                            myDelegate.VRkitRotatorManagerDisconnectedFromRotator();
                    isConnected = false;
                    rotator = null;
                    rotatorCommander = null;

                    if(newState == BluetoothProfile.STATE_DISCONNECTED && !applyHack() && waiting!=null){
                        waiting.release();
                    }

                    return;
                }
                // Events from an earlier client skip state handling; they can still release the
                // stop wait below.
                if(gatt==rotator){
                    if(newState == BluetoothProfile.STATE_CONNECTED){
                        shouldRotate = false;
                        startRealRot = false;
                        angle = 0.088f;
                        angDir = 1;
                        rotationAmount = 0;
                        isRotating = false;
                        // With no command characteristic known, discovery must run first;
                        // onServicesDiscovered then reports the connection.
                        if(rotatorCommander==null)
                            rotator.discoverServices();
                        else {
                            isConnected = true;
                            if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() == currentController)
                                myDelegate.VRkitRotatorManagerConnectedToRotator();
                            else
                                if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() != currentController)
                                    ;

                            // on listed device models, rotate to the default position
                            if(applyHack())
                                rotate(angDir >= 0, speed, angle, sessionID);
                        }
                    }
                    else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                        // The client is closed and forgotten, so the next startBluetoothConnection
                        // opens a new one.
                        isConnected = false;
                        if(rotator!=null)
                            rotator.close();
                        rotator = null;
                        rotatorCommander = null;

                        if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() == currentController)
                            myDelegate.VRkitRotatorManagerDisconnectedFromRotator();
                        else
                            if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() != currentController)
                                ;
                    }
                }
                // Lets a blocked stopBluetoothConnection return as soon as the disconnect arrives,
                // instead of waiting for its timeout.
                if(newState == BluetoothProfile.STATE_DISCONNECTED && !applyHack() && waiting!=null) {
                    waiting.release();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // A discovery on a client that is no longer the current one changes nothing.
                if(gatt != rotator) return;

                // Service and characteristics are matched by substrings of their UUID strings;
                // only the first matching service is used.
                boolean serviceFound = false;
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().toString().contains("1910")) {

                        for (BluetoothGattCharacteristic charact : service.getCharacteristics()) {
                            if (charact.getUuid().toString().contains("fff1")) {
                                rotatorCommander = charact;
                            }
                            if (charact.getUuid().toString().contains("fff4")) {
                                // Notifications on this characteristic drive
                                // onCharacteristicChanged, which tracks when rotation starts and
                                // finishes. The rotator sends them only once its client
                                // configuration descriptor enables them.
                                gatt.setCharacteristicNotification(charact, true);
                                BluetoothGattDescriptor config = charact.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(config);
                                readCommand = charact;
                            }
                        }
                        // Reached even if no matching characteristic was found, in which case
                        // rotatorCommander stays as it was.
                        serviceFound = true;
                        // Set first, so the delegate may rotate at once.
                        isConnected = true;
                        if (myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
                            myDelegate.VRkitRotatorManagerConnectedToRotator();
                        else
                            if (myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
                                ;

                        break;
                    }
                }


                // Overwrites the value set in the loop, so with no matching service the client
                // counts as not connected and no connected event is raised.
                isConnected = serviceFound;

                // on listed device models, rotate to the default position
                if(applyHack())
                    rotate(angDir >= 0, speed, angle, sessionID);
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
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // Checked before the toggle, so it only fires on a start notification; the move
                // starting now is the requested one when its angle equals the stored request.
                if(applyHack() && !isRotating && angle == rotationAmount){
                    startRealRot = true;
                }

                // each notification toggles between started and finished rotating
                isRotating = !isRotating;
                // The notification payload is never read; only how many arrive matters, so a
                // missed notification swaps the meaning of started and finished.
                if(!isRotating){
                    if(applyHack()){
                        if(startRealRot){
                            if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() == currentController) {
                                myDelegate.VRkitRotatorManagerFinishedRotating(sessionID);
                            }
                            else
                                if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() != currentController) ;
                            startRealRot = false;
                        }
                        // The requested angle enters only after a counterclockwise move. For
                        // example, with a request of 90 made during a small clockwise move: the
                        // finish sends a small counterclockwise move, its finish sends 90
                        // clockwise, that move's start and finish are reported, then small moves
                        // resume.
                        if(shouldRotate && angDir == -1){
                            angle = rotationAmount;
                            shouldRotate = false;
                        }
                        else angle = 0.088f;
                        // Flipping before sending alternates the loop's direction on every
                        // finished move.
                        angDir = angDir*-1;
                        rotate(angDir >= 0, speed, angle, sessionID);
                    }
                    else{
                        if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() == currentController)
                            myDelegate.VRkitRotatorManagerFinishedRotating(sessionID);
                        else
                            if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() != currentController) ;
                    }
                }
                else{
                    // On listed models only the requested move's start is reported; the loop's
                    // small moves stay silent.
                    if(applyHack()){
                        if(startRealRot){
                            if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() == currentController)
                                myDelegate.VRkitRotatorManagerStartedRotating(sessionID);
                            else
                                if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() != currentController) ;
                        }
                    }
                    else {
                        if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() == currentController)
                            myDelegate.VRkitRotatorManagerStartedRotating(sessionID);
                        else
                            if(myDelegate!=null && myDelegate.VRkitRotatorManagerController() != currentController) ;
                    }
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

    /**
     * Without the listed model, sends at once; otherwise only records the request, which the
     * notification loop picks up on a later finished move.
     */
    public void rotateHack(boolean isCW, VRkitSpeed speed, float angle, final UUID sessionID){
        if(!applyHack()) rotate(isCW, speed, angle, sessionID);
        else{
            // Stored here so the finish event of the requested move reports the id passed to
            // rotate.
            this.sessionID = sessionID;
            rotationAmount = angle;
            shouldRotate = true;
        }
    }

    /**
     * Non-null only while stopBluetoothConnection waits on a model not listed; the disconnect
     * callback or the timeout releases it.
     */
    Semaphore locker = null;

    /**
     * Returns false only when no client is held; on models not listed it blocks the caller until
     * the disconnect callback or the timeout.
     */
    public boolean stopBluetoothConnection(){
        isConnected = false;

        if(rotator==null) return false;

        rotatorCommander = null;
        // Zero permits, so acquire below blocks until a release.
        if(!applyHack())
            locker = new Semaphore(0);
        rotator.disconnect();
        if(!applyHack()) {
            try {
                // A separate thread runs the timeout, so it can fire while this thread is blocked
                // in acquire.
                HandlerThread ht = new HandlerThread("BT_Handler");
                ht.start();
                final Handler h = new Handler(ht.getLooper());
                // releases the wait if no disconnect callback arrives in time
                Runnable disconnectTimeout = new Runnable() {
                    @Override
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
                // After 1500 ms the timeout closes the client itself and releases the wait.
                h.postDelayed(disconnectTimeout, 1500);
                // Exceptions from here on are caught and ignored, and locker is cleared either
                // way.
                locker.acquire();

                ht.interrupt();
                ht.quitSafely();
                h.removeCallbacks(disconnectTimeout);
            } catch (Exception e) {
            }
            locker = null;
        }

        return true;
    }

    private UUID sessionID = null;
    /**
     * Records the session id for the finish event and sends one move through the native call, but
     * only while connected.
     */
    void rotate(boolean isCW, VRkitSpeed speed, float angle, final UUID sessionID){
        this.sessionID = sessionID;
        // Maps VRkitSpeed to the native index: 20 s to 0, 40 s to 1, 60 s to 2, 10 s to 3.
        int _speed = 0;
        if(speed == VRkitSpeed.VRkitSpeed40s) _speed = 1;
        if(speed == VRkitSpeed.VRkitSpeed60s) _speed = 2;
        if(speed == VRkitSpeed.VRkitSpeed10s) _speed = 3;
        isRotatingNewAPI = true;
        // Resetting here makes the next notification count as a start; on listed models the loop's
        // own toggling is left intact.
        if(!applyHack())
            isRotating = false;

        try {
            // Exceptions from the native call are printed and not passed on, so the caller still
            // gets no error.
            if (isConnected)
                sendCommand(angle, isCW, _speed);
        }catch (Exception e){
            e.printStackTrace();
        }
	}

    /**
     * Stops any scan when the object is collected; scan exceptions, such as from a null scanner
     * while Bluetooth is off, are printed and ignored.
     */
    @Override
    public void finalize() {
        foundDevice = false;
        try {
            stopScanForNearbyRotators();
            rotatorCommander = null;
            bluetoothAdapter = null;
            super.finalize();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
	
	/**
	 * Guards the scan callback so that only one device is handed on per scan; initBluetooth and
	 * finalize clear it.
	 */
	boolean foundDevice = false;

    /**
     * Scan for bluetooth rotators callbacks
     */
	@SuppressLint("NewAPI")
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);

            // getName returns null for devices that advertise no name, which the check below
            // skips.
            String name = result.getDevice().getName();
			if(name!=null && (name.length()>0) && name.contains("TL-6A")){
			    // Results can still arrive after the first match, before the stop takes effect;
			    // this return drops them.
			    if(foundDevice) return;
			    stopScanForNearbyRotators();
			    foundDevice = true;
                // The built-in delegate stores this device and connects to it.
                if(delegate!=null)
                    delegate.VRkitRotatorManagerFoundDevice(result.getDevice());
			}
		}
		
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
        }
		
		@Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
       }
	};
}
