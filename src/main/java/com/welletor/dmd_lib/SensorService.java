/*
 * Reads Android motion sensors and turns them into orientation data for a callback. At
 * construction it chooses between a gyroscope path (gyroscope, rotation vector and accelerometer)
 * and a compass path (accelerometer and magnetic field). The constructor starts a background
 * HandlerThread and probes the sensor list. startService then registers the chosen sensors with
 * that thread's handler, so sensor events and callbacks run on that thread. Once every sensor of
 * the path has reported, each event yields the latest values with a derived heading in degrees,
 * plus a rotation matrix and quaternion on the gyroscope path.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.List;

class SensorService
{
	public static String TAG = "DMD_Library";
	private final int ROTATION_MATRIX_DATA_LENGTH = 9;
	private final int QUATERNION_DATA_LENGTH = 4;
	private Context mContext;
	private SensorServiceCallback mSensorServiceCallback;
	private SensorManager mSensorManager;
	private SensorDataThread mSensorDataThread;
	private Sensor mSensorGyroscope; //gyroscope or uncalibrated gyroscope sensor
	private Sensor mSensorRotationVector;
	private Sensor mSensorAccelerometer;
	private Sensor mSensorMagneticField;
	private int mSensorDelayMode = SensorManager.SENSOR_DELAY_FASTEST;
	private boolean mHasGyroscope = false;
	private boolean mHasGyroscopeUncalibrated = false;
	private boolean mHasCompass = false;
	/**
	 * Gates the listener: set only after every sensor of the chosen path registered, and cleared
	 * first in stopService so events already queued on the handler thread are ignored.
	 */
	private boolean mIsAllowedToTakeValues = false;
	private boolean mIsSensorsStarted = false;

	private double[] mGyroscopeData = new double[3];
	private float[] mRotationVectorData = new float[3];
	private float[] mAccelerometerData = new float[3];
	private float[] mMagneticFieldData = new float[3];

	/**
	 * Subtracted from the gyroscope y value on each gyroscope-path callback; zero until
	 * setGyroYDriftValue is called.
	 */
	private double mGyroYDriftValue;
	/**
	 * Each flag turns true on the first sample of its sensor; no output is produced until all the
	 * flags the active path needs are set.
	 */
	private boolean mIsGyroscopeHasData = false;
	private boolean mIsRotationVectorHasData = false;
	private boolean mIsAccelerometerHasData = false;
	private boolean mIsMagneticFieldHasData = false;

	/**
	 * Window of the accelerometer moving average, laid out as [axis][slot], with mCalibrationIndex
	 * as the slot holding the oldest sample.
	 */
	private int mCalibrationArraySize = 30;
	private float[][] mCalibrationArray = new float[3][mCalibrationArraySize];
	private int mCalibrationIndex = 0;
	private boolean mCalibrationFirstValue = false;

	private SensorEventListener mSensorEventListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{
			if (!mIsAllowedToTakeValues)
			{
				return;
			}

			// gyroscope / rotationVector / accelerometer
			if (mHasGyroscope) {
				// Sensors are matched by type, so the uncalibrated gyroscope selected by
				// setUseUncalibratedGyroscope is handled here too; only its first three values are
				// copied.
				if (event.sensor.getType() == mSensorGyroscope.getType()) {
					mIsGyroscopeHasData = true;
					for (int i = 0; i < mGyroscopeData.length; i++)
					{mGyroscopeData[i] = event.values[i];}
				}
				else if (event.sensor.getType() == mSensorRotationVector.getType()) {
					mIsRotationVectorHasData = true;
					// Only the first three rotation vector components are kept;
					// getRotationMatrixFromVector and getQuaternionFromVector derive the scalar
					// part from them.
					for (int i = 0; i < mRotationVectorData.length; i++)
					{mRotationVectorData[i] = event.values[i];}

				}
                else if (event.sensor.getType() == mSensorAccelerometer.getType()) {
					mIsAccelerometerHasData = true;
					// moving average of the accelerometer over the calibration window
					if (mCalibrationFirstValue) {
						// Filling every slot with the first reading makes the average equal that
						// reading at once, so the index position left from an earlier run does not
						// matter.
						mCalibrationFirstValue = false;
						for (int i = 0; i < mCalibrationArraySize; i++) {
							for (int j = 0; j < 3; j++) {mCalibrationArray[j][i] = event.values[j];}
						}
						for (int j = 0; j < 3; j++) {mAccelerometerData[j] = event.values[j];}
					}
					else {
						for (int j = 0; j < 3; j++) {
							// Running-sum update: the oldest slot's share leaves and the new
							// reading's share enters. With a window of 30 all at 9.8, a reading of
							// 10.1 raises the average by 0.3/30 = 0.01 to 9.81.
							mAccelerometerData[j] += (event.values[j] - mCalibrationArray[j][mCalibrationIndex])/mCalibrationArraySize;
							mCalibrationArray[j][mCalibrationIndex]= event.values[j];
						}
					}
					mCalibrationIndex = (mCalibrationIndex + 1) % mCalibrationArraySize;
				}
				
				// The gyroscope path waits until all three sensors have reported; each later event
				// from any of them produces one callback with the latest values.
				if (!mIsGyroscopeHasData || !mIsRotationVectorHasData || !mIsAccelerometerHasData) return;
				
                float[] rotationMatrixValues = new float[ROTATION_MATRIX_DATA_LENGTH];
                float[] quaternionValues = new float[QUATERNION_DATA_LENGTH];

				double[] rotationMatrixData = new double[ROTATION_MATRIX_DATA_LENGTH];
				double[] quaternionData = new double[QUATERNION_DATA_LENGTH];
				double[] accelerometerData = new double[3];

				double norm2 = 0;
				for (int i = 0; i < mAccelerometerData.length; i++) {
					norm2 += (mAccelerometerData[i] * mAccelerometerData[i]);
				}
				
				// Scales the averaged accelerometer vector to unit length, so accelerometerData
				// carries only the gravity direction.
				double inorm = 1 / Math.sqrt(norm2);
				for (int i = 0; i < mAccelerometerData.length; i++) {
					accelerometerData[i] = mAccelerometerData[i] * inorm;
				}

				SensorManager.getRotationMatrixFromVector(rotationMatrixValues, mRotationVectorData);
				SensorManager.getQuaternionFromVector(quaternionValues, mRotationVectorData);

				for (int i = 0; i < rotationMatrixValues.length; i++) {
					rotationMatrixData[i] = rotationMatrixValues[i];
				}
				for (int i = 0; i < quaternionValues.length; i++) {
					quaternionData[i] = quaternionValues[i];
				}

				// transpose the rotation matrix
				double temp = rotationMatrixData[1];
				rotationMatrixData[1] = rotationMatrixData[3];
				rotationMatrixData[3] = temp;

				temp = rotationMatrixData[2];
				rotationMatrixData[2] = rotationMatrixData[6];
				rotationMatrixData[6] = temp;

				temp = rotationMatrixData[5];
				rotationMatrixData[5] = rotationMatrixData[7];
				rotationMatrixData[7] = temp;

				if (Globals.APPLY_GYRO_REDUCED_FILTERING_MODE) {
					// replace the third column with the normalized accelerometer vector
					rotationMatrixData[2] = accelerometerData[0];
					rotationMatrixData[5] = accelerometerData[1];
					rotationMatrixData[8] = accelerometerData[2];
				}

				if (mSensorServiceCallback != null) {
					// After the transpose, elements 6 and 7 hold the sensor matrix's elements 2
					// and 5, the same pair the compass path uses, and the third-column replacement
					// leaves them untouched. atan2 yields -180..180, so 360 minus it is 180..540
					// and %360 brings it into 0..360; for example atan2(1, 0) = 90 gives 270.
					float direction = (float) (360 - Math.toDegrees(Math.atan2(rotationMatrixData[6], -rotationMatrixData[7])))%360;
					// The y drift is subtracted from a copy of the last gyroscope sample, so each
					// event reports that sample less the drift once.
					double[] gyroscopeData = mGyroscopeData.clone();
					gyroscopeData[1] = mGyroscopeData[1] - mGyroYDriftValue;
					// All arrays are fresh per event. The call runs on SensorDataThread because the
					// listeners are registered with its handler.
					mSensorServiceCallback.onGyroscopeValueUpdated(gyroscopeData, rotationMatrixData, quaternionData, accelerometerData, direction);
				}
			}
			else if (mHasCompass) {

				// The compass path compares fixed types and keeps the raw latest samples, without
				// the moving average.
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					mIsAccelerometerHasData = true;
					for (int i = 0; i < mAccelerometerData.length; i++)
					{mAccelerometerData[i] = event.values[i];}
				}
				else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					mIsMagneticFieldHasData = true;
					for (int i = 0; i < mMagneticFieldData.length; i++)
					{mMagneticFieldData[i] = event.values[i];}
				}
                if (!mIsAccelerometerHasData || !mIsMagneticFieldHasData) {
                    return;
                }

				double[] accelerometerData = new double[3];
				double[] magneticFieldData = new double[3];

				double norm2 = 0;
				for (int i = 0; i < mAccelerometerData.length; i++){
					norm2 += (mAccelerometerData[i] * mAccelerometerData[i]);
				}

				double inorm = 1 / Math.sqrt(norm2);
				for (int i = 0; i < mAccelerometerData.length; i++) {
					// Unlike the gyroscope path, the callback here gets the normalized
					// accelerometer vector negated.
					accelerometerData[i] = -inorm * mAccelerometerData[i];
				}
				for (int i = 0; i < mMagneticFieldData.length; i++) {
					magneticFieldData[i] = mMagneticFieldData[i];
				}

				float direction = 0;
				float[] R = new float[ROTATION_MATRIX_DATA_LENGTH];
				float[] I = new float[9];
				// getRotationMatrix is fed the raw, un-negated vectors; when it returns false, the
				// heading stays 0 for this event.
				if (SensorManager.getRotationMatrix(R, I, mAccelerometerData, mMagneticFieldData)) {
					if (R != null) {
						direction = (float) (360 - Math.toDegrees(Math.atan2(R[2], -R[5])))%360;
					}
				}
				if (mSensorServiceCallback != null) {
					mSensorServiceCallback.onCompassValueUpdated(accelerometerData, magneticFieldData, direction);
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{

		}
	};

	/**
	 * Builds a service with no callback; events are still processed once started, but nothing is
	 * delivered.
	 */
	public SensorService(Context context)
	{
		this(context, null);
	}

	public SensorService(Context context, SensorServiceCallback sensorServiceCallback)
	{
		mContext = context;
		mSensorServiceCallback = sensorServiceCallback;
		// The thread is started before getLooper, which waits until the looper exists, so the
		// handler is bound to a live looper before any listener can be registered with it.
		mSensorDataThread = new SensorDataThread();
		mSensorDataThread.start();
		mSensorDataThread.mThreadHandler = new Handler(mSensorDataThread.getLooper(), mSensorDataThread);
		initializeSensors();

	}
	
	private void initializeSensors()
	{
		// With no context or no sensor manager, both availability flags stay false, so
		// startService registers nothing.
		if (mContext == null) return;
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager == null) return;
		
		// check which sensors the device has
		List<Sensor> listAllSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		boolean hasGyroscope = false;
		boolean hasGyroscopeUncalibrated = false;
        boolean hasRotationVector = false;
        boolean hasAccelerometer = false;
        boolean hasMagneticField = false;
        boolean hasGameRotationVector = false;

        for (Sensor sensor : listAllSensors) {
			switch (sensor.getType()) {
				case Sensor.TYPE_GYROSCOPE:
					hasGyroscope = true;
					break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    hasRotationVector = true;
                    break;
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    hasGameRotationVector = true;
                    break;
				case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
					hasGyroscopeUncalibrated = true;
					break;
				case Sensor.TYPE_ACCELEROMETER:
					hasAccelerometer = true;
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					hasMagneticField = true;
					break;
			}
		}

		mHasGyroscopeUncalibrated = hasGyroscopeUncalibrated;

		// The gyroscope path needs a gyroscope plus either rotation vector type; the standard
		// rotation vector is preferred below when both exist.
		if (hasGyroscope && (hasRotationVector || hasGameRotationVector)) {
			// On a single-core device, or one matched by the other Globals check, delivery slows
			// from the fastest rate to the game rate.
			if (Globals.getNumCores() == 1 || Globals.isNexus5Device()) {
				mSensorDelayMode =  SensorManager.SENSOR_DELAY_GAME;
			}
            mHasGyroscope = true;
		}

		if (hasAccelerometer && hasMagneticField) {
			mHasCompass = true;
		}

		if (!mHasGyroscope && !mHasCompass) {
			return;
		}

		// The gyroscope path takes precedence, so the magnetic field sensor is only fetched when
		// it is absent, or by startService when it fails to register.
		if (mHasGyroscope) {
			mSensorGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (hasRotationVector) {
				mSensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			}
			else {
				mSensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
			}
			mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		else if (mHasCompass) {
			mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
	}

	public boolean isUncalibratedGyroscopeSupported()
	{
		// Needs API 18 or later, where the uncalibrated gyroscope type exists, besides the device
		// listing that sensor.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && mHasGyroscopeUncalibrated;
	}

	public void setUseUncalibratedGyroscope(boolean useUncalibratedGyroscope)
	{
		// Has an effect only before startService, because while started the listener stays
		// registered on the previously chosen gyroscope sensor.
		if (mIsSensorsStarted) return;
		if (useUncalibratedGyroscope && isUncalibratedGyroscopeSupported()) {
			mSensorGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
		}
		else if (mHasGyroscope){
			mSensorGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		}
	}
	
	public void startService()
	{
		if (mIsSensorsStarted) return;
		// the gyroscope path's accelerometer average starts from the first reading after a start
		mCalibrationFirstValue = true;

		// prepare listeners
		if (mHasGyroscope) {
			// All three registrations are attempted even if one fails, so the cleanup below knows
			// exactly which ones to undo.
			boolean isGyroscopeRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorGyroscope, mSensorDelayMode, mSensorDataThread.mThreadHandler);
			boolean isRotationVectorRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorRotationVector, mSensorDelayMode, mSensorDataThread.mThreadHandler);
			boolean isAccelerometerRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorAccelerometer, mSensorDelayMode, mSensorDataThread.mThreadHandler);

			// On any partial failure, the sensors that did register are unregistered, and start is
			// retried on the compass path, with its magnetic field sensor, by clearing mHasGyroscope.
			if (!isGyroscopeRegistered || !isRotationVectorRegistered || !isAccelerometerRegistered) {
				if (isGyroscopeRegistered) mSensorManager.unregisterListener(mSensorEventListener, mSensorGyroscope);
				if (isRotationVectorRegistered) mSensorManager.unregisterListener(mSensorEventListener, mSensorRotationVector);
				if (isAccelerometerRegistered) mSensorManager.unregisterListener(mSensorEventListener, mSensorAccelerometer);
				mHasGyroscope = false;
				mSensorMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				// The recursive call runs at most once more, since mHasGyroscope is now false; it
				// takes the compass branch when the device has a compass.
				startService();
				return;
			}

			mIsAllowedToTakeValues = true;
		}
		else if (mHasCompass) {
			boolean isAccelerometerRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorAccelerometer, mSensorDelayMode, mSensorDataThread.mThreadHandler);
			boolean isMagneticFieldRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorMagneticField, mSensorDelayMode, mSensorDataThread.mThreadHandler);

			if (!isAccelerometerRegistered || !isMagneticFieldRegistered) {
                if (isAccelerometerRegistered) mSensorManager.unregisterListener(mSensorEventListener, mSensorAccelerometer);
                if (isMagneticFieldRegistered) mSensorManager.unregisterListener(mSensorEventListener, mSensorMagneticField);
                // Clearing mHasCompass and returning before mIsSensorsStarted is set leaves the
                // service stopped with no listener registered.
                mHasCompass = false;
                return;
            }

			mIsAllowedToTakeValues = true;
		}

		mIsSensorsStarted = true;
	}
	
	public void stopService()
	{
		// Unregisters according to the path startService used, which may be the compass path after
		// a gyroscope fallback.
		if (!mIsSensorsStarted) return;
		mIsAllowedToTakeValues = false;
		if (mHasGyroscope) {
			mSensorManager.unregisterListener(mSensorEventListener, mSensorGyroscope);
			mSensorManager.unregisterListener(mSensorEventListener, mSensorRotationVector);
			mSensorManager.unregisterListener(mSensorEventListener, mSensorAccelerometer);
		}
		else if (mHasCompass) {
			mSensorManager.unregisterListener(mSensorEventListener, mSensorAccelerometer);
			mSensorManager.unregisterListener(mSensorEventListener, mSensorMagneticField);
		}
		mIsSensorsStarted = false;
		// Clearing these makes the gyroscope path wait for fresh gyroscope and rotation vector
		// samples after a restart; startService resets the accelerometer average instead.
		mIsGyroscopeHasData = false;
		mIsRotationVectorHasData = false;
	}
	
	public boolean isSensorsStarted()
	{
		return mIsSensorsStarted;
	}
	
	public boolean hasGyroscope()
	{
		return mHasGyroscope;
	}

	public void setGyroYDriftValue(double driftValue)
	{
		// Read on the sensor thread at each gyroscope event, so a new value applies from the next
		// event on.
		mGyroYDriftValue = driftValue;
	}
	
	public void releaseResources()
	{
		try {
			// quitSafely lets messages already due be handled before the looper stops; any
			// exception here is swallowed.
			mSensorDataThread.interrupt();
			mSensorDataThread.quitSafely();
			mSensorDataThread = null;
		}
		catch (Exception e) {
			
		}
	}

	public interface SensorServiceCallback
	{
		/**
		 * gyroscopeData has 3 values, rotationMatrixData 9, quaternionData 4 and accelerometerData
		 * 3 of unit length; direction lies in [0, 360) degrees.
		 */
		void onGyroscopeValueUpdated(double[] gyroscopeData, double[] rotationMatrixData, double[] quaternionData, double[] accelerometerData, float direction);
		/**
		 * accelerometerData is the negated unit accelerometer vector, magneticFieldData the raw
		 * latest reading, and direction is 0 when no rotation matrix could be formed.
		 */
		void onCompassValueUpdated(double[] accelerometerData, double[] magneticFieldData, float direction);
	}
	
	/**
	 * Serves only as the looper for sensor delivery at background priority; handleMessage returns
	 * false, so it handles no messages itself.
	 */
	public class SensorDataThread extends HandlerThread implements Handler.Callback
	{
		Handler mThreadHandler;
		private SensorDataThread() {
			super("SensorDataThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		}

		public boolean handleMessage(Message msg) {
			return false;
		}
	}
}
