/*
 * Drives a panorama shoot on Android: it builds the preview layout, opens the camera through
 * DMD_Capture2, feeds gyroscope and compass readings to the Core engine, decides from Core's state
 * when to take each photo and when to stop, and hands the queued images to Core for stitching and
 * equirectangular export. Engine work runs on the GL thread of a one-pixel ViewerGLView: public
 * methods set flags such as mIsInit, mIsStitch, mIsGenEqui or mIsRelease and call requestRender,
 * and onDrawFrame acts on them and posts completion Runnables back through mHandler. Much of the
 * shared state lives in Globals, including the image queue, shot counters, indicators and
 * location. Callers go through initShooter, then startCamera, then startShooting, and finish with
 * stopCamera and releaseShooter; in rotator mode a Bluetooth rotator turns the device and a timer
 * supplies faked gyroscope data in place of the sensor's.
 */
package com.welletor.dmd_lib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixrarel.Core;
import com.ixrarel.DMDHDR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DMD_Capture {

	/**
	 * Request flags read and cleared by mRenderer.onDrawFrame on the GL thread; a caller sets one
	 * and then calls requestRender so that the next frame acts on it.
	 */
	public boolean mIsGenEqui = false;
	public boolean mIsGenEquiRect = false;
	public boolean mIsInit;
	public boolean mIsReset;
	public boolean mIsRelease;
	public boolean mIsStitchCurrentImage;
	public boolean mIsTellEngineToStartStitching;
	public boolean mIsStitch;
	public boolean mIsUpdateF35;

	private YinYangGLView mYinYangGLView;
	private ViewerGLView mViewerGLView;

	private Display mDisplay = null;
	private DisplayMetrics mDisplayMetrics = null;

	private SimpleDateFormat mSimpleDateFormat;

	public String mPanoramaPath;

	private static final int mImageViewExposureID = 11;

	private static final int mLinearLayoutIconsID = 18;


	private QuickAction mQuickActionExp = null;

	private ExposureManager mExposureManager = null;


	private ImageView mImageViewExposure = null;



	/**
	 * Exposure mode ID shared with the quick-action items: 0 auto, 1 locked, 2 locked from the
	 * first shot, 3 HDR, as the click listener maps them to ExposureMode; -1 means none and skips
	 * the exposure steps in startCapturing and the reset paths.
	 */
	private int mSelectedExpModeID = -1;

	private boolean mIsShootingHD;

	/**
	 * Remembers HD while the front camera forces SD, so that mRunnableStartCamera2 can restore HD
	 * when the back camera is opened again.
	 */
	private boolean mWasShootingHD;


	private boolean mIsShootingHDR;


	private boolean mWasShootingHDR;

	private SensorService mSensorService;

	private boolean mIsFocusing;

	private boolean mIsCapturing;

	/**
	 * Set by refreshStatus only while not capturing, true exactly when Core reports the device
	 * vertical; startShooting refuses to begin without it.
	 */
	private boolean mIsCanStartShooting;

	private Handler mHandler;

	private int mWidthCamera;
	private int mHeightCamera;

	private boolean mIsCanUseCamera;

	private int mCameraPreviewSizeWidth;
	private int mCameraPreviewSizeHeight;

	private int mCameraPictureSizeWidth;
	private int mCameraPictureSizeHeight;

	private int mCameraPreviewFormat;
	private int mCameraPictureFormat;

	private LocationManager mLocationManager;

	private LocationListener mLocationListenerGPS;
	private LocationListener mLocationListenerNetwork;




	/**
	 * True from startCapturing until refreshStatus triggers the first photo, which records the
	 * heading and may autofocus before that shot.
	 */
	private boolean mIsFirstShot;

	private float mDirection;

	private boolean mIsYinYangShown;

	private boolean mIsCameraControlsShown;

	private boolean mIsFrontCamera = false;

	private CallbackInterfaceShooter mCallbackInterface;

	private boolean mIsDeviceVertical;

	private boolean mIsReportDeviceVertical;

	private boolean mIsAutoFocusSupported;

	private boolean mIsExportOri;


	private String mOriFolderName = null;

	private String mEquiPath;


	private int mEquiWidth;


	private int mEquiHeight;


	private int mEquiMaxWidth;


	private boolean mLogoZenith = true;


	private boolean mLogoNadir = true;


	/**
	 * Horizontal centre in degrees for genEquiAt; -1 means none, which makes onDrawFrame call
	 * Core.genEqui instead of genEqui1.
	 */
	private float mEquiCenter;

	private Context mContext;


	private DMD_Capture2 dmdCapture2;

	/**
	 * When true, each photo is reported to Core through photoReady1 with an exposure time of 0,
	 * ahead of the rotator and handheld cases.
	 */
	private boolean mIsContinuousShooting;


	/**
	 * Set only by the DMD_Capture(boolean) constructor; when false, the shooter returns to the
	 * live preview after an image export.
	 */
	private boolean hasViewer = true;
	/**
	 * The first rotation of a rotator session only positions the device and then starts the
	 * capture; later rotations each run the faked yaw and end with a forced shot.
	 */
	private boolean isFirstRotation = true;

	private VRkitRotatorManager.VRkitSpeed speed = VRkitRotatorManager.VRkitSpeed.VRkitSpeed20s;

	private double trueRoll = 0;
	private double truePitch = 0;

	/**
	 * Reconciles HDR and the exposure menu with the rotator mode: HDR stays on only where Globals
	 * and DMDHDR allow it, a selected HDR entry falls back to auto (0) where it is no longer
	 * allowed, and the HDR entry is enabled or disabled to match. The result goes to setHDRStatus
	 * and the mode to Core.
	 */
	public void setRotatorMode(boolean _isRotatorMode) {
		_isRotatorMode = false;
		Globals.isRotatorMode = _isRotatorMode;

		if (Globals.isRotatorMode == false
				|| !DMDHDR.isHDRSupported()) {
			// Outside rotator mode, or without HDR support, HDR is kept only if handheld HDR is
			// allowed.
			mIsShootingHDR = mIsShootingHDR && DMDHDR.handheldHDR();
		}
		
		if (mQuickActionExp != null) {
			// i indexes the radio-button and container lists in step with getListActionItems, so
			// the three lists must keep the same order.
			int i = 0;
			
			int oldExp = mSelectedExpModeID;
			
			for (final ActionItem actionItem : mQuickActionExp
					.getListActionItems()) {
				
				if (DMDHDR.isHDRSupported() == false
						|| (Globals.isRotatorMode == false
								&& !DMDHDR.handheldHDR())) {
					
					// Only a previous HDR selection (3) is moved to auto; any other mode stays
					// selected.
					if (oldExp == 3)
						mSelectedExpModeID = 0;
				}
			if(mSelectedExpModeID == actionItem.getActionId()){
				mImageViewExposure.setImageDrawable(actionItem.getImage());
				actionItem.setSelected(true);


			}
			
			
				// When HDR was selected but handheld HDR is not allowed, the checked radio button
				// moves to the auto entry (0).
				if(oldExp == 3 &&
				(	Globals.isRotatorMode==false
						&& !DMDHDR.handheldHDR())){ 
					if(actionItem.getActionId() == 0){
						actionItem.setSelected(true);
						((RadioButton) mQuickActionExp.getListRadioButtons()
								.get(i)).setChecked(true);
						 mImageViewExposure.setImageDrawable(actionItem.getImage());
					}else{
						actionItem.setSelected(false);
						((RadioButton) mQuickActionExp.getListRadioButtons()
								.get(i)).setChecked(false);
					}
				}
				
				// The HDR entry (3) is greyed out when handheld HDR is not allowed outside rotator
				// mode and re-enabled otherwise; other entries are left as they are.
				if (actionItem.getActionId() == 3
						&& (Globals.isRotatorMode == false && !DMDHDR.handheldHDR())) {
					((LinearLayout) mQuickActionExp.getListContainers().get(i))
							.setEnabled(false);
					((RadioButton) mQuickActionExp.getListRadioButtons()
							.get(i)).setEnabled(false);
				} else if (actionItem.getActionId() == 3) {
					((LinearLayout) mQuickActionExp.getListContainers().get(i))
							.setEnabled(true);
					((RadioButton) mQuickActionExp.getListRadioButtons()
							.get(i)).setEnabled(true);
				}
				i++;
				
			}

		}

		// setHDRStatus re-checks support, sets mSelectedExpModeID to 3 or 0 and redraws the menu,
		// so its choice replaces the selection made above.
		setHDRStatus(mIsShootingHDR);

		Core.setRotatorMode(Globals.isRotatorMode);
	}

	/**
	 * setCircleDetectionCallback hands the callback to Core through the static Core.circleCallback
	 * field, so only one callback is held at a time.
	 */
	public interface CircleDetectionCallback{
	    public void onCircleDetectionFinished(int state);

	}
	public void setCircleDetectionCallback(CircleDetectionCallback x){
		Core.circleCallback = x;
	}
	
	/**
	 * Highlights the exposure icon on touch-down and opens the exposure menu on release, but only
	 * if the finger never left the view; dragging outside clears the highlight and cancels the
	 * tap. It returns true for every event so the view keeps receiving the rest of the gesture.
	 */
	private View.OnTouchListener mOnTouchListenerExposure = new View.OnTouchListener() {
		boolean isTouchInsideView;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isTouchInsideView = true;
				v.setBackgroundColor(Core.mContext
						.getResources()
						.getColor(
								Globals.getResourseIdByName(Core.mContext
										.getPackageName(),
										"color",
										"color_wb_button_touched")));

				break;
			case MotionEvent.ACTION_UP:
				// release color
				if (isTouchInsideView) {
					v.setBackgroundColor(0);
					mQuickActionExp.show(v);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getX();
				int y = (int) event.getY();

				if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
					// moved outside the view
					v.setBackgroundColor(0);
					isTouchInsideView = false;
				}
			}

			return true;
		}
	};

	/**
	 * Same gesture handling as mOnTouchListenerExposure, but a completed tap toggles between SD
	 * and HD; the switch to HD happens only when canShootHD allows it.
	 */
	private View.OnTouchListener mOnTouchListenerHD = new View.OnTouchListener() {
		boolean isTouchInsideView;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isTouchInsideView = true;
				v.setBackgroundColor(mContext
						.getResources()
						.getColor(
								Globals.getResourseIdByName(mContext
										.getPackageName(),
										"color",
										"color_wb_button_touched")));

				break;
			case MotionEvent.ACTION_UP:
				// release color
				if (isTouchInsideView) {
					v.setBackgroundColor(0);
					if (mIsShootingHD) {
						setResolutionSD();
						mIsShootingHD = false;
					} else {

						if (canShootHD()) {
							setResolutionHD();
							mIsShootingHD = true;
						}
					}

				}
				break;
			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getX();
				int y = (int) event.getY();

				if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
					// moved outside the view
					v.setBackgroundColor(0);
					isTouchInsideView = false;
				}
			}

			return true;
		}
	};

	/**
	 * Called when DMD_Capture2 has a camera ready; once stopCamera has set isStoppedCam the start
	 * is skipped, and a start already posted can still be withdrawn by stopCamera's
	 * removeCallbacks.
	 */
	private DMDCamera2Callback mCamera2Callback = new DMDCamera2Callback() {
		@Override
		public void onCameraReady(boolean isNewCamera) {
			if (isStoppedCam == false)
				mHandler.postDelayed(mRunnableStartCamera2, 0);
		}
	};

	/**
	 * Finishes camera start-up on the mHandler thread: checks that a camera is held, attaches it
	 * to the preview, sizes the UI, reloads the focal length and rebuilds the exposure menu. The
	 * front camera forces SD and remembers HD in mWasShootingHD; the back camera restores HD and
	 * keeps HDR only if rotator mode or handheld HDR allows it and it is supported.
	 * onCameraStarted is reported whether or not the camera could be used.
	 */
	private Runnable mRunnableStartCamera2 = new Runnable() {
		@Override
		public void run() {
			try {
				// A missing camera is turned into an exception so that the catch below marks the
				// camera unusable and clears it in one place.
				if (!dmdCapture2.hasCamera()) {
					throw new IllegalStateException("Camera returned null");
				} else {
					mIsCanUseCamera = true;
				}
			} catch (Exception e2) {
				mIsCanUseCamera = false;

				dmdCapture2.setCam(null);
			}

			if (mIsCanUseCamera == true) {

				if (mIsCameraControlsShown == true) {
					mLinearLayoutIcons.setVisibility(View.VISIBLE);
				}

				initCamera();


				// Uses the width and height stored by startCamera, since this runnable takes no
				// arguments of its own.
				updateCameraUI(mWidthCamera, mHeightCamera);

				dmdCapture2.calculateDefaultFocalLength();


				FocalLengthReader.readFocalLength(mIsFrontCamera);

				// Asks the renderer to pass the new focal length to Core on its next frame, once
				// Core is initialised.
				mIsUpdateF35 = true;

				initializeExposureControl(mContext);

				if (mIsFrontCamera == true) {
					
					if (mIsShootingHD == true) {
						
						setResolutionSD();
						mWasShootingHD = true;
					}
				} else {
					if (mWasShootingHD == true) {
						setResolutionHD();
						mWasShootingHD = false;
					}


				boolean ok = (Globals.isRotatorMode || DMDHDR.handheldHDR()) 
						&& DMDHDR.isHDRSupported();
				mIsShootingHDR = mIsShootingHDR && ok;

				dmdCapture2.setHDRStatus(mIsShootingHDR);
				}

				// Locked exposure (1) has to be applied again to each newly opened camera.
				if (mSelectedExpModeID == 1)
					dmdCapture2.setAutoExposureLockStatus(true);
			}

			if (mCallbackInterface != null)
				mCallbackInterface.onCameraStarted();
		}
	};

	private boolean mHasCalledFinishShooting = false;

	private int mResetReason = 0;

	private boolean mIsTakingPicture = false;

	/**
	 * Handles each captured JPEG: it tells Core the exposure and that the photo is ready, queues
	 * an ImageItem carrying the picture size and Core's orientation values for stitching, and lets
	 * refreshStatus trigger the next shot by clearing mIsTakingPicture. In rotator mode it also
	 * starts the next rotation until nbShots images have been shot, and when exporting originals
	 * it saves a copy.
	 */
	private JPEGPictureCallback2 mJPEGPictureCallback2 = new JPEGPictureCallback2() {
		@Override
		public void onPictureTaken(final byte[] rawData) {

			// A photo that arrives after stopShooting is dropped, and the HDR capture is forced to
			// stop.
			if (shootingStopped) {
				dmdCapture2.forceStopShooting(null, null);
				return;
			}

		
			if (!dmdCapture2.getIsDMDHDREnabled()) {

				try {
					File.createTempFile("IMG_",// prefix
							"_captured.jpeg",// suffix
							mContext.getExternalCacheDir()// directory
					);
				} catch (Exception ex) {
				}

			}

			
		
			Core.readExposure(rawData);
			
			// Continuous shooting passes exposure time 0, rotator mode passes the forced exposure
			// time from Globals, and handheld shooting uses photoReady.
			if (mIsContinuousShooting)
				Core.photoReady1(mIsFrontCamera, 0);
			else if (Globals.isRotatorMode) {
		
				Core.photoReady1(mIsFrontCamera, Globals.getForcedExposureTime());
			} else
				Core.photoReady(mIsFrontCamera);

			// Core's orientation values are read right after photoReady and stored with the image;
			// the renderer hands them back to Core.loadImage through getRoll, getPitch, getYaw1
			// and getYaw2.
			final ImageItem imageItem = new ImageItem(rawData,
					mCameraPictureFormat, mCameraPictureSizeWidth,
					mCameraPictureSizeHeight, Core.getr(), Core.getp(),
					Core.gety1(), Core.gety2());

			// list of images should be stored before stitching
			Globals.mListImageItems.offer(imageItem);
			
			// With stitching while shooting, the renderer is woken to load this image now;
			// otherwise the queue waits for the final stitch in onDrawFrame.
			if (Globals.IS_STITCH_WHILE_SHOOTING && mIsCapturing) {
				mIsStitchCurrentImage = true;
				mViewerGLView.requestRender();
			}

			// Clearing this lets refreshStatus start the next photo.
			mIsTakingPicture = false;
			if (mCallbackInterface != null) {
			
				UIHandler.post(new Runnable() {
				     @Override
				     public void run() {
				    	
				    	 mCallbackInterface.photoTaken();
				     }
				 });
				
			

				
				// Runs only when a callback is set; a fresh session ID is made for each rotation
				// until mNumberShotImages reaches nbShots.
				if (Globals.isRotatorMode
						&& Globals.mNumberShotImages < Globals.nbShots) {
					

					sessionID = UUID.randomUUID(); 

					rotator.rotateHack(true, speed,
							Globals.rotationAngle, sessionID);
				}
			}

			// save the original shot if needed
			if (mIsExportOri == true) {
				// SERIAL_EXECUTOR writes the originals one at a time, in shot order.
				SaveOriAsyncTask saveOriAsyncTask = new SaveOriAsyncTask();

				saveOriAsyncTask.executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR, imageItem);
			}
		}
	};
	
	/**
	 * Receives the full path of each original once SaveOriAsyncTask has written it.
	 */
	private PhotoSavedCallback photoSavedCallback = null;
	
	public void setPhotoSavedCallback(PhotoSavedCallback callback) {
		photoSavedCallback = callback;
	}
	
	public interface PhotoSavedCallback{
		public void onPhotoSaved(String filename);

	}

	/**
	 * Last verticality read from Core in refreshStatus; the autofocus callback uses it to choose
	 * between shooting and finishing.
	 */
	private boolean mIsVertical = false;
	/**
	 * Main-looper handler created in initShooter; callbacks about photos and the start after the
	 * first rotation are posted here so they run on the UI thread.
	 */
	private Handler UIHandler = null;
	/**
	 * Main-looper handler through which the startFakingGyro timer runs refreshStatus on the UI
	 * thread.
	 */
	private Handler fakeSensorUIHandler = null; 
	/**
	 * Runs after the autofocus started for the first shot; the success flag is ignored. If the
	 * device is still vertical the photo is taken, otherwise shooting is finished and stitched as
	 * for any other stop.
	 */
	private AutoFocusCallback2 mAutoFocusCallback2 = new AutoFocusCallback2() {
		// shoot a picture once the camera has focused
		@Override
		public void onAutoFocus(boolean success) {
			

			if (shootingStopped)
				return;
			
			mIsFocusing = false;
			if (mIsVertical) {



				if (mCallbackInterface != null) {

					
					UIHandler.post(new Runnable() {
					     @Override
					     public void run() {
					    
					    	 mCallbackInterface.takingPhoto();
					     }
					 });
				
				}
				
				dmdCapture2.takePicture(mJPEGPictureCallback2);
			} else {
				mHandler.post(mStopCapturingAndStitchRunnable);
			}


		}
	};
	/**
	 * Posted so that finishShooting runs on mHandler's thread even when the request comes from a
	 * sensor or camera callback.
	 */
	private Runnable mStopCapturingAndStitchRunnable = new Runnable() {
		@Override
		public void run() {
			finishShooting();
		}
	};
	/**
	 * Posted by onDrawFrame after Core.finishStitching: reports the horizontal field of view,
	 * removes the progress bar and merges location, time, heading and mode tags into the
	 * panorama's other.txt metadata, replacing earlier values under the same keys.
	 */
	private Runnable mFinishedStitching = new Runnable() {
		public void run() {
			
			if (mCallbackInterface != null) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put(FinishShootingEnum.fovx.name(), Globals.mFovX);
				mCallbackInterface.stitchingCompleted(hashMap);
			}

			// remove progress bar
			if (mProgressBar.getParent() != null)
				mRelativeLayoutPreview.removeView(mProgressBar);




			LinkedHashMap<String, String> linkedHashMap = loadLinkedHashMap();

			linkedHashMap.put("longitude", Globals.LOCATION_LONGITUDE + "");
			linkedHashMap.put("latitude", Globals.LOCATION_LATITUDE + "");
			linkedHashMap.put("altitude", Globals.LOCATION_ALTITUDE + "");
			// Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
			linkedHashMap.put("ctime", (System.currentTimeMillis() / 1000) + "");
			linkedHashMap.put("heading", Globals.LOCATION_FIRST_SHOT_HEADING
					+ "");
			linkedHashMap.put("loc_name", Globals.LOCATION_NAME);
			linkedHashMap.put("loc_desc", Globals.LOCATION_DESCRIPTION);
            if(mIsShootingHDR){
                linkedHashMap.put("loc_tags", "HDR");
                linkedHashMap.put("HDR", "True");
            }
            if(mIsShootingHD){
                linkedHashMap.put("HD", "True");
            }
			saveLinkedHashMap(linkedHashMap);

		}
	};
	/**
	 * Posted after the renderer's reset frame; only reason 4 (restart) acts, shooting again in the
	 * same mPanoramaPath, and the reason is cleared so a later reset does not repeat it.
	 */
	private Runnable mFinishedReset = new Runnable() {
		@Override
		public void run() {
			

			switch (mResetReason) {

			case 4:
				startShooting(mPanoramaPath);
				break;
			default:
				break;
			}

			mResetReason = 0;
		}
	};

	/**
	 * Posted after Core.clear on release. The viewer is always paused and released; the other
	 * resources and views are released, and onFinishRelease reported, only when a callback is set.
	 */
	private Runnable mFinishedReleasing = new Runnable() {
		@Override
		public void run() {
			mViewerGLView.onPause();
			mViewerGLView.release();

			if (mCallbackInterface != null) {
				mSensorService.releaseResources();
				mViewerGLView.releaseResources();
				dmdCapture2.releaseResources();
				mRelativeLayoutPreview.removeAllViews();
				mCallbackInterface.onFinishRelease();
			}

		}
	};

	private Runnable mRunnableUpdateIsVerticalDelegate = new Runnable() {
		@Override
		public void run() {
			if (mCallbackInterface != null)
				mCallbackInterface
						.deviceVerticalityChanged(mIsDeviceVertical ? 1 : 0);
		}
	};

	/**
	 * Starts true so nothing is reported before the first capture; startCapturing clears it and
	 * refreshStatus sets it on the first interference, so each capture reports at most once.
	 */
	private boolean mIsNotifiedCompassInterference = true;

	public enum CompassActionEnum {
		kDMDCompassInterference
	}

	private Runnable mRunnableReportCompassInterferenceToDelegate = new Runnable() {
		@Override
		public void run() {
			if (mCallbackInterface != null) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put(CompassActionEnum.kDMDCompassInterference.name(),
						true);

				mCallbackInterface.compassEvent(hashMap);
			}
		}
	};

	private Runnable mRunnableUpdateDirection = new Runnable() {
		@Override
		public void run() {
			if (mCallbackInterface != null) {
				mCallbackInterface.onDirectionUpdated(mDirection);
			}
		}
	};

	public void StopRenderer(){
		
		mViewerGLView.endRenderLoop();
	}
	
	boolean requestStop = false;
	/**
	 * Engine work on the GL thread, in this order per frame: one-time Core set-up, starting the
	 * faked gyro in rotator mode, a pending focal-length update, then at most one of
	 * equirectangular export, rectangular export or reset (each ends the frame), then the start of
	 * stitching, loading one queued image, and finally either the full stitch or the release.
	 */
	private GLSurfaceView2.Renderer mRenderer = new GLSurfaceView2.Renderer() {
		@Override
		public void onDrawFrame(GL10 gl) {

			// Runs once per mIsInit request: reads the GPU's largest texture size into Globals
			// (2048 if the query throws), then sets up Core with the NCC level, engine folder, 8K
			// permission, focal length and landscape flag before marking Core initialised.
			if (mIsInit) {
				mIsInit = false;

				try {
					int[] vals = new int[1];
					GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, vals, 0);
					Globals.MAX_TEXTURE = vals[0];
				} catch (Exception ex) {
					Globals.MAX_TEXTURE = 2048;
				}

				Core.setRotatorMode(Globals.isRotatorMode);

				Core.init2(Globals.getNCCLevel(), engineFolder,
						Globals
								.is8KAllowed());

				Core.setF35(Globals.FOCAL_LENGTH);

				Core.setIsLandscapeShot(Globals.isTablet());

				Core.set();
				
				mIsCoreInitialized = true;
			}

			
			if (mIsCoreInitialized) {
				

				
				// Started here on the first frame after setRotator or startCamera asks for it, and
				// only once Core is initialised.
				if (Globals.isRotatorMode && mIsInitFakingGyro) {
					mIsInitFakingGyro = false;
					gyroData[0] = gyroData[1] = gyroData[2] = 0;
					startFakingGyro();
				}

			}

			// Cleared either way; before initialisation the set-up block above already passes
			// Globals.FOCAL_LENGTH to Core.
			if (mIsUpdateF35 == true) {
				mIsUpdateF35 = false;
				if (mIsCoreInitialized == true)
					Core.setF35(Globals.FOCAL_LENGTH);
			}

			if (mIsGenEqui == true) {
				mIsGenEqui = false;


				if (mEquiCenter == -1) { // zero is an angle !
					Core.genEqui(mEquiPath, mEquiHeight, mEquiWidth,
							mEquiMaxWidth, mLogoZenith, mLogoNadir,equiSpherical);
				}else {
					
					Core.genEqui1(mEquiPath, mEquiHeight, mEquiWidth,
							mEquiMaxWidth,(float) mEquiCenter ,mLogoZenith, mLogoNadir,equiSpherical);
				}

				Core.set();

				// Each export and the reset return right after posting their completion, so
				// stitching flags set meanwhile wait for the next requested frame.
				mHandler.post(mRunnableFinishedGeneratingImage);
				return;

			} else if (mIsGenEquiRect) {
				mIsGenEquiRect = false;
			
				Core.genEquiRect(mEquiPath, mEquiHeight);
				Core.set();

				mHandler.post(mRunnableFinishedGeneratingImage);
				return;

			} else if (mIsReset) {
				mIsReset = false;
				Core.set();
				mHandler.post(mFinishedReset);
				return;

			}

			// Set by startCapturing; begins Core's stitch with the panorama height and the maximum
			// horizontal field computed in startShootingSub.
			if (mIsTellEngineToStartStitching) {

				mIsTellEngineToStartStitching = false;

				

				Core.beginStitching(Globals.getPanoHeight(),
						Globals.FOVX_MAX);


			}

			// Loads one queued image per frame and, while more remain, requests another frame, so
			// the GL thread is not held for the whole queue. Only images counted in
			// mNumberCarriedImages are taken.
			if (mIsStitchCurrentImage) {
				mIsStitchCurrentImage = false;

				if (Globals.mListImageItems != null
						&& Globals.mListImageItems.size() > 0
						&& Globals.mNumberCarriedImages>0) {
					ImageItem imageItem = Globals.mListImageItems.poll();
					Globals.mNumberCarriedImages--;
					// NV21 frames pass width and height; JPEG data passes its byte length and 0 in
					// those two places.
					if (imageItem.getImageFormat() == android.graphics.ImageFormat.NV21) {
						Core.loadImage(imageItem.getData(), // Y1
								imageItem.getWidth(), imageItem.getHeight(),
								imageItem.getRoll(), imageItem.getPitch(),
								imageItem.getYaw1(), imageItem.getYaw2());
					} else if (imageItem.getImageFormat() == ImageFormat.JPEG) {
						Core.loadImage(imageItem.getData(), // JPEG
								imageItem.getData().length, 0,
								imageItem.getRoll(), imageItem.getPitch(),
								imageItem.getYaw1(), imageItem.getYaw2());
					}
					imageItem = null;
				}

				if(Globals.mListImageItems.size() > 0){

					mIsStitchCurrentImage = true;
					mViewerGLView.requestRender();
					return;
				}
			}

			// Final stitch: loads every remaining counted image in one frame, finishes the stitch,
			// turns the first shot's direction into the heading, empties the queue and reads the
			// final field of view before posting mFinishedStitching.
			if (mIsStitch) {
				while(Globals.mNumberCarriedImages>0){
					if (Globals.mListImageItems.size() > 0) {
						ImageItem imageItem = Globals.mListImageItems
								.poll();
                        Globals.mNumberCarriedImages--;

						if (imageItem.getImageFormat() == android.graphics.ImageFormat.NV21) {
							Core.loadImage(imageItem.getData(), // Y1
									imageItem.getWidth(),
									imageItem.getHeight(),
									imageItem.getRoll(),
									imageItem.getPitch(),
									imageItem.getYaw1(), imageItem.getYaw2());
						} else if (imageItem.getImageFormat() == ImageFormat.JPEG) {
							Core.loadImage(imageItem.getData(), // JPEG
									imageItem.getData().length, 0,
									imageItem.getRoll(),
									imageItem.getPitch(),
									imageItem.getYaw1(), imageItem.getYaw2());
						}

					}
				}

				Core.finishStitching();
				Globals.LOCATION_FIRST_SHOT_HEADING = Core.getHeading(Globals.LOCATION_FIRST_SHOT_DIRECTION);




				Globals.mListImageItems.clear();
                Globals.mNumberCarriedImages = 0;

				Globals.mFovX = Core.getFx();



				mIsStitch = false;
				
				mHandler.post(mFinishedStitching);

			} else if (mIsRelease) {
				mIsRelease = false;
				mIsCoreInitialized = false;
				Core.clear();

				StopRenderer();

				if(dmdCapture2.getIsDMDHDREnabled()==true){
					dmdCapture2.forceStopShooting(mHandler, mFinishedReleasing);
				}
				else
				mHandler.post(mFinishedReleasing);

			}


		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void willDestroy() {
		}
	};

	/**
	 * Last rotator found by scanning; static, so it outlives this instance and later connections
	 * skip the scan.
	 */
	private static BluetoothDevice device = null;
	
	
	/**
	 * Creates the shared rotator manager once and installs a delegate bound to this instance,
	 * replacing any earlier one. A lost connection is retried after 1000 ms with the last known
	 * device while rescanning is allowed; a rotator found by the scan is stored and connected at
	 * once.
	 */
	private void setRotatorSub(){

		if (rotator == null) {
			rotator = new VRkitRotatorManager();
			rotator.initBluetooth(Core.mContext);
		}

		DMD_Capture self = this;
		VRkitRotatorManager.currentController = this; 
		rotator.setDelegate(new VRkitRotatorManagerDelegate() {

			@Override
			public void VRkitRotatorManagerConnectedToRotator() {
				mCallbackInterface.onRotatorConnected();
			}

			@Override
			public void VRkitRotatorManagerDisconnectedFromRotator() {

				mCallbackInterface.onRotatorDisconnected();
			
				// try to reconnect to the last known rotator
				if(allowRescan)
				UIHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						if(Globals.isRotatorMode == true && allowRescan)
							rotator.startBluetoothConnection(device,
									Core.mContext);
						
					}
				}, 1000);
				
			}

			@Override
			public void VRkitRotatorManagerFoundDevice(BluetoothDevice bDevice) {
				device = bDevice;

				rotator.startBluetoothConnection(device,
						Core.mContext);
			}

			// After the first rotation, each rotation fakes a steady yaw turn while it runs and
			// forces a shot when it stops.
			@Override
			public void VRkitRotatorManagerStartedRotating(UUID sessionID_) {
				mCallbackInterface.onStartedRotating();


				if (!isFirstRotation)
					startFakingRotateGyro();

			}

			@Override
			public void VRkitRotatorManagerFinishedRotating(UUID sessionID_) {

				if (!isFirstRotation)
					stopFakingRotateGyro();

				mCallbackInterface.onFinishedRotating();
				
				// Only the first rotation with the session ID set by startShooting starts the
				// capture, on the UI thread, unless stopShooting ran meanwhile.
				if(sessionID_ == self.sessionID)
				if (isFirstRotation) {
					UIHandler.post(new Runnable() {
					     @Override
					     public void run() {
					    	 if(!shootingStopped)
					    	 	startShootingSub();
					    
					     }
					 });
				}

				isFirstRotation = false;
			}

			@Override
			public DMD_Capture VRkitRotatorManagerController() {

				return self;
			}
		});

	}
	
	/**
	 * Returns 1 when Core returns non-zero for the logo and -1 otherwise.
	 */
	public int setLogo(byte[] data, float from_center, float distance) {
		return Core.setLogo(data, from_center, distance) != 0 ? 1 : -1;
	}
	

	/**
	 * The shot count comes from Globals.isLensSelected, not from the argument: 8 shots with the
	 * lens give 45° per rotation, 20 without give 18°; isLandscapeLens only goes to Core.
	 */
	public void setLens(int isLandscapeLens) {
		if (Globals.isLensSelected)
			Globals.nbShots = 8;
		else
			Globals.nbShots = 20;

		Globals.rotationAngle = (float) 360.0 / Globals.nbShots;
		Core.setLens(isLandscapeLens, Globals.nbShots);
	}



	public DMD_Capture() {

	}

	/**
	 * Same as the five-argument form with the camera controls hidden.
	 */
	public ViewGroup initShooter(Context context,
			CallbackInterfaceShooter callbackInterface, int activityOrientation,
			boolean showYinYang) {

		return initShooter(context, callbackInterface, activityOrientation, showYinYang,
				false);
	}



	/**
	 * Builds and returns the shooter's view tree: a centred 9:16 camera preview, the one-pixel
	 * engine GL view, the level indicator and the exposure icon bar. It also prepares the engine
	 * data folder, rotator, camera wrapper, sensors, exposure menu, progress bar and location
	 * listeners; the camera itself is opened later through startCamera.
	 */
	public ViewGroup initShooter(Context context,
			CallbackInterfaceShooter callbackInterface, int activityOrientation,
			boolean showYinYang, boolean showCameraControls) {



		mContext = context;
		// Set first: the rotator set-up below takes the application context from here.
		Core.mContext = mContext.getApplicationContext();
		mCallbackInterface = callbackInterface;

		// create the engine data folder

		boolean exists = (new File(Environment.getExternalStorageDirectory()
				+ "/.dmddata/" + mContext.getPackageName())).exists();

		// The engine folder is .dmddata/<package> under external storage; if it neither exists nor
		// can be created, engineFolder is null and Core.init2 receives null.
		if (!exists) {
			exists = new File(Environment.getExternalStorageDirectory()
					+ "/.dmddata/" + mContext.getPackageName()).mkdirs();
		}

		engineFolder = (exists ? Environment.getExternalStorageDirectory()
				+ "/.dmddata/" + mContext.getPackageName() : null);




		if (Globals.isRotatorMode){
			setRotatorSub();
		}
		
		// Stores an HD choice made through setResolutionHD or setResolutionSD before dmdCapture2
		// existed; the flag is cleared right after.
		if (updateHDSharedPref == true) {
			SharedPreferences settings = mContext.getSharedPreferences(
					DMDPREFERENCE_LIBRARY, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(HD_MODE_PREF_ID, mIsShootingHD);
			editor.commit();
		}
		
		updateHDSharedPref = false;
		
		dmdCapture2 = new DMD_Capture2(mContext, mCamera2Callback);
		
		UIHandler = new Handler(mContext.getMainLooper());
		fakeSensorUIHandler = new Handler(mContext.getMainLooper());
		
		// Starts in the resolution held by Globals.IS_HD2; loadSettings below then overwrites
		// mIsShootingHD from the preferences.
		if (Globals.IS_HD2 == false)
			setResolutionSD();
		else {
			setResolutionHD();

		}

		mCallbackInterface = callbackInterface;

		mIsYinYangShown = showYinYang;
		// The level indicator is always shown unless Core reports a white-labelled build.
		mIsYinYangShown = mIsYinYangShown || (!Core.isWhiteLabeled());

		mIsCameraControlsShown = showCameraControls;

		mIsCapturing = false;

		loadSettings();
		
		dmdCapture2.setCamType(1);

		mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss_SSS");

		mDisplay = ((Activity) (Object) context).getWindowManager()
				.getDefaultDisplay();
		mDisplayMetrics = new DisplayMetrics();
		mDisplay.getMetrics(mDisplayMetrics);

		mIsAutoFocusSupported = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_AUTOFOCUS);

		// SCREEN_WIDTH and SCREEN_HEIGHT are kept in the activity's rotation-0 terms: at 90° or
		// 270° the metrics are swapped, so a 1920×1080 reading becomes width 1080 and height 1920.
		if (activityOrientation == Surface.ROTATION_0
				|| activityOrientation == Surface.ROTATION_180) {
			Globals.SCREEN_WIDTH = mDisplayMetrics.widthPixels;
			Globals.SCREEN_HEIGHT = mDisplayMetrics.heightPixels;
		} else {
			Globals.SCREEN_WIDTH = mDisplayMetrics.heightPixels;
			Globals.SCREEN_HEIGHT = mDisplayMetrics.widthPixels;
		}

		// Height over width, e.g. 1920 / 1080 ≈ 1.78.
		Globals.SCREEN_ASPECT_RATIO = (double) Globals.SCREEN_HEIGHT
				/ (double) Globals.SCREEN_WIDTH;


		mSensorService = new SensorService(context, mSensorServiceCallback);

		// Camera
		mRelativeLayoutPreview = new RelativeLayout(context);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mRelativeLayoutPreview.setLayoutParams(params);



		mLinearLayoutIcons = new LinearLayout(context);
		mLinearLayoutIcons.setId(mLinearLayoutIconsID);
		// Tablets stack the icons vertically in the bottom-right corner; phones lay them out in a
		// full-width bottom row.
		if (Globals.isTablet()) {
			mLinearLayoutIcons.setOrientation(LinearLayout.VERTICAL);

			RelativeLayout.LayoutParams paramsLL = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			paramsLL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mLinearLayoutIcons.setLayoutParams(paramsLL);
		} else {
			mLinearLayoutIcons.setOrientation(LinearLayout.HORIZONTAL);
			RelativeLayout.LayoutParams paramsLL = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mLinearLayoutIcons.setLayoutParams(paramsLL);
		}

        FrameLayout flayout = new FrameLayout(mContext);

        FrameLayout.LayoutParams params01 = (FrameLayout.LayoutParams) null;

        int scrW = Resources.getSystem().getDisplayMetrics().widthPixels;
        int scrH = Resources.getSystem().getDisplayMetrics().heightPixels;
        // The preview is sized 9:16: on screens taller than 16:9 it takes the full height and a
        // wider width, e.g. 1080×2400 gives 1350×2400; otherwise it takes the full width, e.g.
        // 1080×1920 gives 1080×1920. The frame holding it is centred in the preview layout.
        boolean useHeight = (scrW < (scrH*9./16.)) && scrH > (scrW*16./9.);

        if(useHeight)
            params01 = new FrameLayout.LayoutParams((int) (scrH*9./16.), scrH);
        else
            params01 = new FrameLayout.LayoutParams(scrW, (int) (scrW*16./9.));

        dmdCapture2.getCameraPreview().setLayoutParams(params01);

        flayout.addView(dmdCapture2.getCameraPreview());

        RelativeLayout.LayoutParams params011 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        flayout.setLayoutParams(params011);
        params011.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params011.addRule(RelativeLayout.CENTER_VERTICAL);

		mRelativeLayoutPreview.addView(flayout);

		dmdCapture2.initHDRStuff(mContext,mRelativeLayoutPreview);
		
		// The engine's GL view occupies a single pixel, renders only on requestRender and does not
		// swap buffers; its onDrawFrame does engine work rather than drawing.
		mViewerGLView = new ViewerGLView(context, mRenderer);

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(1,
				1);
		params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mViewerGLView.setLayoutParams(params3);

		mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		mViewerGLView.disableBufferSwap();
		
		if (mViewerGLView.getParent() == null)
			mRelativeLayoutPreview.addView(mViewerGLView);

		// Read before Core is set up, because the first frame passes Globals.FOCAL_LENGTH to
		// Core.init.
		FocalLengthReader.readFocalLength(mIsFrontCamera);

		mIsInit = true;
		mIsRelease = false;

		mYinYangGLView = new YinYangGLView(context);
		mYinYangGLView.setIsGyroscope(mSensorService.hasGyroscope());

		mYinYangGLView.setZOrderOnTop(true);
		mYinYangGLView.setVisibility(mIsYinYangShown ? View.VISIBLE
				: View.GONE);

		// Level indicator: 6.25% side margins and a height of about 0.134 (tablet) or 0.268
		// (phone) times the remaining width, a quarter of the way down. For a 1080-pixel width:
		// margin 68, width 944, phone height 253.
		int yinYangLeftRightMargin = (int) Math.round(Globals.SCREEN_WIDTH
				* 0.0625);

		int yinYangHeight = (int) Math.round((Globals.SCREEN_WIDTH - 2
				* yinYangLeftRightMargin)
				* (Globals.isTablet() ? 0.13392857142857142 : 0.26785714285714285));

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				Globals.SCREEN_WIDTH - 2 * yinYangLeftRightMargin,
				yinYangHeight);
		params1.topMargin = (int) (Globals.SCREEN_HEIGHT * 0.25);
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);

		mYinYangGLView.setLayoutParams(params1);
		mRelativeLayoutPreview.addView(mYinYangGLView);

		mRelativeLayoutPreview.addView(mLinearLayoutIcons);
		mLinearLayoutIcons.setFocusable(false);
		mLinearLayoutIcons
				.setVisibility(mIsCameraControlsShown ? View.VISIBLE
						: View.GONE);
		
		// With HDR restored from the preferences, white balance is left unlocked.
		if (mIsShootingHDR)
			dmdCapture2.setAutoWhiteBalanceLockStatus(false);

		mExposureManager = new ExposureManager(context);

		mQuickActionExp = new QuickAction(context);
		mQuickActionExp
				.setTitle(context.getResources().getString(
						Globals.getResourseIdByName(context.getPackageName(),
								"string", "exp")));
		mQuickActionExp
				.setAnimStyle(3);

		mImageViewExposure = new ImageView(context);
		mImageViewExposure.setOnTouchListener(mOnTouchListenerExposure);
		mImageViewExposure.setId(mImageViewExposureID);

		LinearLayout.LayoutParams paramsb2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (Globals.isTablet() == false) {
			paramsb2.weight = 1f;
		} else {
			paramsb2.bottomMargin = 10;
		}

		mImageViewExposure.setImageDrawable(context
				.getResources()
				.getDrawable(
						Globals.getResourseIdByName(context.getPackageName(),
								"drawable", "exp_auto")));
		mImageViewExposure.setLayoutParams(paramsb2);

		// Applies a choice from the exposure menu. HDR (3) is refused, and its button unchecked,
		// when neither rotator mode nor handheld HDR allows it. Otherwise the callback learns the
		// new mode, exactly one radio button is checked, and with a preview HDR is switched off
		// first, then locked exposure (1) or HDR (3) applied; finally the icon and selection are
		// stored and the exposure lock set to match mode 1.
		mQuickActionExp
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						ActionItem actionItem = source.getActionItem(pos);


						if (Globals.isRotatorMode == false
								&& !DMDHDR.handheldHDR()
								&& actionItem.getActionId() ==3) {
							
							((RadioButton) mQuickActionExp
									.getListRadioButtons().get(pos))
									.setChecked(false);
							return;
						}
						
						if (mCallbackInterface != null) {
							switch (actionItem.getActionId()) {
							case 0:
								mCallbackInterface
										.onExposureChanged(ExposureMode.AUTO);
								
								break;
							case 1:
								mCallbackInterface
										.onExposureChanged(ExposureMode.LOCKED);

								break;
							case 2:
								mCallbackInterface
										.onExposureChanged(ExposureMode.LOCKED_START);

								break;
							case 3:
								mCallbackInterface
										.onExposureChanged(ExposureMode.HDR);
								
								break;
							default:
								mCallbackInterface
										.onExposureChanged(ExposureMode.AUTO);
								
								break;
							}
						}

						// Indexes the radio buttons in step with the action items.
						int i = 0;
						for (final ActionItem actionItemP : mQuickActionExp
								.getListActionItems()) {
							if (actionItemP.getActionId() != actionItem
									.getActionId()) {
								actionItemP.setSelected(false);
								
								((RadioButton) mQuickActionExp
										.getListRadioButtons().get(i))
										.setChecked(false);
							} else {
								actionItemP.setSelected(true);
								((RadioButton) mQuickActionExp
										.getListRadioButtons().get(i))
										.setChecked(true);
							}

							i++;
						}

						if (dmdCapture2.hasPreview()){
						
							mIsShootingHDR = false;
							dmdCapture2.setHDRStatus(mIsShootingHDR);
							
							if (actionItem.getActionId() == 1) {
								dmdCapture2.setAutoExposureLockStatus(actionItem
										.getActionId() == 1);
							} else if (actionItem.getActionId() == 3) {
								

								dmdCapture2
										.setAutoExposureLockStatus(false);

								mIsShootingHDR = isHDRSupported();

								dmdCapture2.setHDRStatus(mIsShootingHDR);
							}
						}
					
						mImageViewExposure.setImageDrawable(actionItem
								.getImage());
						mSelectedExpModeID = actionItem.getActionId();
						
						dmdCapture2.setAutoExposureLockStatus(mSelectedExpModeID == 1);
					}
				});
		// With HDR restored from the preferences, exposure is left unlocked as well.
		if (mIsShootingHDR)
			dmdCapture2.setAutoExposureLockStatus(false);
		mLinearLayoutIcons.addView(mImageViewExposure, 0);

		// Originals go by default into a Pictures folder named after the app's label.
		Globals.ORI_FOLDER_NAME = context.getString(context
				.getApplicationInfo().labelRes);

		// Bound to the thread that calls initShooter; completion Runnables from the GL thread are
		// posted through it.
		mHandler = new Handler();

		// The image queue is static in Globals and created only once, so later shooters share it.
		if (Globals.mListImageItems == null)
			Globals.mListImageItems = new LinkedList<ImageItem>();

		mProgressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);

		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params4.addRule(RelativeLayout.CENTER_VERTICAL);
		mProgressBar.setLayoutParams(params4);


		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Every GPS fix replaces the stored location, marks it as GPS and starts a reverse geocode
		// for the name and description.
		mLocationListenerGPS = new LocationListener() {
			public void onLocationChanged(Location location) {
				Globals.LOCATION_LONGITUDE = location.getLongitude();
				Globals.LOCATION_LATITUDE = location.getLatitude();
				Globals.LOCATION_ALTITUDE = location.getAltitude();
				Globals.LOCATION_TIME = location.getTime();


				Globals.LOCATION_IS_GPS = true;

				GetLocationName getLocationName = new GetLocationName(context);
				// On API 11 and later the thread pool lets the geocode run beside other AsyncTasks
				// instead of waiting in the serial queue.
				if (Build.VERSION.SDK_INT >= 11) {

					getLocationName.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							Globals.LOCATION_LATITUDE,
							Globals.LOCATION_LONGITUDE);

				} else {
					getLocationName.execute(Globals.LOCATION_LATITUDE,
							Globals.LOCATION_LONGITUDE);

				}

			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		mLocationListenerNetwork = new LocationListener() {
			public void onLocationChanged(Location location) {

				// network fixes only replace missing or stale GPS fixes
				boolean isUpdate = false;
				// A stored GPS fix at time t blocks network fixes stamped up to t + 120000 ms (two
				// minutes); one stamped t + 150000 replaces it. A stored time of 0 counts as no
				// fix.
				if (Globals.LOCATION_IS_GPS == false
						|| Globals.LOCATION_TIME == 0
						|| location.getTime() - Globals.LOCATION_TIME > 120000)
					isUpdate = true;

				if (isUpdate) {
					Globals.LOCATION_LONGITUDE = location.getLongitude();
					Globals.LOCATION_LATITUDE = location.getLatitude();
					Globals.LOCATION_ALTITUDE = location.getAltitude();
					Globals.LOCATION_TIME = location.getTime();

					Globals.LOCATION_IS_GPS = false;

					GetLocationName getLocationName = new GetLocationName(
							context);
					if (Build.VERSION.SDK_INT >= 11) {

						getLocationName.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								Globals.LOCATION_LATITUDE,
								Globals.LOCATION_LONGITUDE);

					} else {
						getLocationName.execute(Globals.LOCATION_LATITUDE,
								Globals.LOCATION_LONGITUDE);

					}
				}
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		// Stitching while shooting is switched on for multi-core devices;
		// setStitchingAfterShooting can turn it off again.
		if (Globals.getNumCores() > 1)
			Globals.IS_STITCH_WHILE_SHOOTING = true;


		return mRelativeLayoutPreview;

	}

	/**
	 * Height of the icon bar, or 0 when the controls are hidden; the bar also reports 0 before it
	 * has been laid out.
	 */
	public int getControlsHeight() {
		if (mIsCameraControlsShown)
			return mLinearLayoutIcons.getHeight();
		return 0;
	}

	/**
	 * In rotator mode, connects to the rotator, reusing the last found device or scanning for one,
	 * and asks the next frame to start the faked gyro; outside rotator mode it does nothing.
	 */
	public void setRotator() {

		if (Globals.isRotatorMode) {
			setRotatorSub();

			allowRescan = true;
			if (device == null) {
				rotator.startScanForNearbyRotators();
			} else
				rotator.startBluetoothConnection(device, Core.mContext);

			mIsInitFakingGyro = true;
			mViewerGLView.requestRender();

		}
	}

	/**
	 * Preference defaults: exposure mode 0 (auto), HD on, HDR off, both Was flags off.
	 */
	private void loadSettings() {
		
		
		SharedPreferences settings = mContext.getSharedPreferences(
				DMDPREFERENCE_LIBRARY, 0);

		mSelectedExpModeID = settings.getInt(EXPOSURE_MODE_PREF_ID, 0);

		mIsShootingHD = settings.getBoolean(HD_MODE_PREF_ID, true);
		mIsShootingHDR = settings.getBoolean(HDR_MODE_PREF_ID, false);


		mWasShootingHDR = settings.getBoolean(WAS_HDR_MODE_PREF_ID,
				false);
		mWasShootingHD = settings.getBoolean(WAS_HD_MODE_PREF_ID, false);

	}

	/**
	 * Persists the current modes for loadSettings, through the application context, so after an
	 * export too.
	 */
	private void saveSettings() {
		// we need an Editor object to make preference changes.
		if (Core.mContext == null)
			return;
		SharedPreferences settings = Core.mContext.getSharedPreferences(
				DMDPREFERENCE_LIBRARY, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(EXPOSURE_MODE_PREF_ID, mSelectedExpModeID);

		editor.putBoolean(HD_MODE_PREF_ID, mIsShootingHD);

		editor.putBoolean(HDR_MODE_PREF_ID, mIsShootingHDR);

		editor.putBoolean(WAS_HDR_MODE_PREF_ID, mWasShootingHDR);
		editor.putBoolean(WAS_HD_MODE_PREF_ID, mWasShootingHD);


		editor.commit();
	}

	/**
	 * Does nothing without a camera; otherwise clears the preview background and attaches the
	 * camera to the preview.
	 */
	private void initCamera() {
		if (!dmdCapture2.hasCamera())
			return;

		dmdCapture2.setBackgroundColor(0);

		// attach the camera to the preview
		dmdCapture2.setPreviewCamera(dmdCapture2.getCam());
	}

	/**
	 * Stores the parent size for later and, when a camera is held, fits the camera preview's
	 * aspect ratio into it to place the level indicator; the preview container itself is set to
	 * fill its parent.
	 */
	public void updateCameraUI(int width, int height) {

		mWidthCamera = width;
		mHeightCamera = height;

		if (!dmdCapture2.hasCamera())
			return;

		mCameraPreviewSizeWidth = dmdCapture2.getPreviewSize().getWidth();
		mCameraPreviewSizeHeight = dmdCapture2.getPreviewSize().getHeight();

		mCameraPreviewFormat = ImageFormat.JPEG;
		mCameraPictureFormat = ImageFormat.JPEG;


		// Phones use preview width over height, e.g. 1920×1080 gives 1.78; tablets use height over
		// width.
		double previewRatio = Globals.isTablet() ? mCameraPreviewSizeHeight
				/ ((double) mCameraPreviewSizeWidth) : mCameraPreviewSizeWidth
				/ ((double) mCameraPreviewSizeHeight);
		double parentViewRatio = height / ((double) width);

		int previewLayoutWidth = width; // default
		int previewLayoutHeight = height; // default

		// A preview ratio below the parent's keeps the full width and shrinks the height; a larger
		// one keeps the full height and shrinks the width. E.g. 1.78 in a 1080×2000 parent (1.85)
		// gives 1080×1920.
		if (previewRatio < parentViewRatio) {

			previewLayoutWidth = width; // default
			previewLayoutHeight = (int) (previewLayoutWidth * previewRatio);

		} else if (previewRatio > parentViewRatio) {

			previewLayoutHeight = height; // default
			previewLayoutWidth = (int) (previewLayoutHeight * (1 / previewRatio));

		}



		// update preview view props
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);

		mRelativeLayoutPreview.setLayoutParams(params);


		int yinYangLeftRightMargin = (int) Math.round(previewLayoutWidth * 0.0625);

		int yinYangHeight = (int) Math.round((previewLayoutWidth - 2
				* yinYangLeftRightMargin)
				* (Globals.isTablet() ? 0.13392857142857142 : 0.26785714285714285));

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				previewLayoutWidth - 2 * yinYangLeftRightMargin, yinYangHeight);
		params1.topMargin = (int) (previewLayoutHeight * 0.25);
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);

		mYinYangGLView.setLayoutParams(params1);
	}

	/**
	 * Resumes shooting after initShooter, whose handlers, views and listeners it uses: reconnects
	 * the rotator in rotator mode, clears isStoppedCam so the camera-ready callback may proceed,
	 * stores the view size for mRunnableStartCamera2, starts location updates and asks
	 * DMD_Capture2 to resume.
	 */
	public void startCamera(Context context, int width, int height) {

		mContext = context;
		
		if (Globals.isRotatorMode){			

			allowRescan = true;
			if(device == null)
				rotator.startScanForNearbyRotators();
			else
				rotator.startBluetoothConnection(device,
						mContext);

			mIsInitFakingGyro = true;
			mViewerGLView.requestRender();
		}
		isStoppedCam = false;
		
		mWidthCamera = width;
		mHeightCamera = height;

		// Updates every 3000 ms with no minimum distance; any exception, such as for a provider
		// that is absent or not permitted, is ignored so the shoot goes on without location.
		try {
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 3000, 0, mLocationListenerGPS);

		} catch (Exception ex) {
		}

		try {
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 3000, 0,
					mLocationListenerNetwork);

		} catch (Exception ex) {
		}

		Location location = null;
		try {
			location = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		} catch (Exception ex) {
		}

		// Seeds the location, name and description from the last GPS fix before a new one arrives.
		if (location != null) {
			mLocationListenerGPS.onLocationChanged(location);
		}

		// Runs only while no camera is held: re-arms Core set-up if a release cleared it, resumes
		// the engine GL view, the sensors and the continuously drawn level indicator, and forces
		// the next refreshStatus to report verticality.
		if (!dmdCapture2.hasCamera()) {
			mIsRelease = false;
			if (mIsCoreInitialized == false)
				mIsInit = true;

			mViewerGLView.onResume();

			mIsReportDeviceVertical = true;
			mSensorService.startService();
			mYinYangGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			mYinYangGLView.onResume();

		}
		dmdCapture2.onResume();

	}

	private boolean isStoppedCam = true;
	private boolean allowRescan = true;
	
	/**
	 * Switches between handheld and rotator shooting: stops the rotator link and faked gyro,
	 * discards a running capture or a stitch still waiting when stitching after shooting, then
	 * applies the new mode and reconnects in rotator mode.
	 */
	public void prepareFlipMode(boolean isFlipRotator) {
		

		if (Globals.isRotatorMode){
			allowRescan = false;

			if(rotator.hasRotator()){
			try {
				rotator.stopScanForNearbyRotators();
				rotator.stopBluetoothConnection();
			} catch (Exception ex) {
				ex.printStackTrace();
			}}
			stopFakingGyro();


		}
		
		if(!mIsCapturing){

			if (mIsStitch == true
					&& Globals.IS_STITCH_WHILE_SHOOTING == false) {
				mIsStitch = false;
				resetCapturing(3);
				
				if (mProgressBar.getParent() != null)
					mRelativeLayoutPreview.removeView(mProgressBar);
			}
			
		}else{
			resetCapturing(3);
			
		}
		setRotatorMode(isFlipRotator);
		setRotator();
		
		
	}
	

	/**
	 * Pauses shooting: disconnects the rotator, withdraws a pending camera start, saves the modes,
	 * stops location and sensors, discards any capture in progress (reason 3, which deletes its
	 * folder) and releases the camera, then reports onCameraStopped.
	 */
	public void stopCamera() {
		if (Globals.isRotatorMode){
			if(rotator.hasRotator()){
				try {
					allowRescan = false;
					
					rotator.stopScanForNearbyRotators();
					rotator.stopBluetoothConnection();
				} catch (Exception ex) {
					ex.printStackTrace();
				}}
			stopFakingGyro();


		}

		isStoppedCam = true;

		mHandler.removeCallbacks(mRunnableStartCamera2);

		saveSettings();

		mLocationManager.removeUpdates(mLocationListenerGPS);
		mLocationManager.removeUpdates(mLocationListenerNetwork);

		mSensorService.stopService();

		mYinYangGLView.onPause();

		if (mIsCapturing == false) {
			if (mIsStitch == true
					&& Globals.IS_STITCH_WHILE_SHOOTING == false) {
				mIsStitch = false;
				resetCapturing(3);
				
				if (mProgressBar.getParent() != null)
					mRelativeLayoutPreview.removeView(mProgressBar);
			}
		} else {
			resetCapturing(3);
		}

		// The camera is stopped, locked, detached from the preview and released in this order,
		// then cleared so later calls find no camera.
		if (dmdCapture2.hasCamera()) {
			dmdCapture2.stopPreview();
			dmdCapture2.lockCam();
			dmdCapture2.setPreviewCamera(null); 
			dmdCapture2.releaseCam();
			dmdCapture2.setCam(null); 
		}


		if (mCallbackInterface != null)
			mCallbackInterface.onCameraStopped();

	}

	private boolean equiSpherical = false; // by default spherical projections are off

	/**
	 * Requests a rectangular export at the given vertical size; the other export parameters are
	 * reset and no logos are drawn. The renderer writes the file on its next frame and posts
	 * mRunnableFinishedGeneratingImage; calling again before that frame overwrites the stored
	 * parameters.
	 */
	public void genEquiRectAt(String path, int yFov) {

		mEquiPath = path;
		mEquiHeight = yFov;
		mEquiWidth = 0;
		mEquiMaxWidth = 0;
		mEquiCenter= -1;
		mLogoZenith = false;
		mLogoNadir = false;
		mIsGenEquiRect = true;
		equiSpherical = false;

		mViewerGLView.requestRender();

	}

	/**
	 * Requests an equirectangular export with no centre angle; the parameters are stored in fields
	 * and used by the next frame.
	 */
	public void genEquiAt(String path, int yFov, int xFovFixed,
			int fixedWidthPixels, boolean drawLogoZenith, boolean drawLogoNadir,boolean spherical) {

		mEquiPath = path;
		mEquiHeight = yFov;
		mEquiWidth = xFovFixed;
		mEquiMaxWidth = fixedWidthPixels;
		mEquiCenter= -1;
		mLogoZenith = drawLogoZenith;
		mLogoNadir = drawLogoNadir;
		mIsGenEqui = true;
		equiSpherical = spherical;

		mViewerGLView.requestRender();

	}
	
	/**
	 * Same as the form above with spherical projection off.
	 */
	public void genEquiAt(String path, int yFov, int xFovFixed,
			int fixedWidthPixels, boolean drawLogoZenith, boolean drawLogoNadir) {

		mEquiPath = path;
		mEquiHeight = yFov;
		mEquiWidth = xFovFixed;
		mEquiMaxWidth = fixedWidthPixels;
		mEquiCenter= -1;
		mLogoZenith = drawLogoZenith;
		mLogoNadir = drawLogoNadir;
		mIsGenEqui = true;
		equiSpherical = false; // default is non-spherical

		mViewerGLView.requestRender();

	}


	/**
	 * Same as the other genEquiAt forms but centred at centerDegrees, which routes the export to
	 * Core.genEqui1; a value of -1 would select the uncentred export.
	 */
	public void genEquiAt(String path, int yFov, int xFovFixed,
			int fixedWidthPixels, float centerDegrees,
			boolean drawLogoZenith, boolean drawLogoNadir,boolean spherical) {

		mEquiPath = path;
		mEquiHeight = yFov;
		mEquiWidth = xFovFixed;
		mEquiMaxWidth = fixedWidthPixels;
		mEquiCenter = centerDegrees;
		mLogoZenith = drawLogoZenith;
		mLogoNadir = drawLogoNadir;
		mIsGenEqui = true;
		equiSpherical = spherical;

		mViewerGLView.requestRender();
	}

	public boolean canShootHDR() {
		if (dmdCapture2.hasPreview()) {
			return dmdCapture2.isHDRSupported();
		} else {
		
			return false;

		}
	}

	public boolean isShootingHDR() {
		return mIsShootingHDR;
	}

	public boolean canShootHD() {
		return (Globals.getNumCores() >= 2);
	}

	/**
	 * Reports Globals.IS_HD2, not mIsShootingHD.
	 */
	public boolean isShootingHD() {
		return Globals.IS_HD2;
	}

	/**
	 * HD sets IS_HD2; SD sets IS_HD on multi-core devices and neither flag on single-core ones.
	 * Before dmdCapture2 exists the choice is only marked in updateHDSharedPref for initShooter to
	 * store.
	 */
	public void setResolutionHD() {
		if (canShootHD()) {
			Globals.IS_HD2 = true;
			Globals.IS_HD = false;
			if(mViewerGLView!=null)
			mViewerGLView.requestRender();
			mIsShootingHD = true;
			
			if(dmdCapture2==null){
				updateHDSharedPref = true;
			}
		}
	}
	
	boolean updateHDSharedPref = false;
	public void setResolutionSD() {
		if (!canShootHD()) {
			Globals.IS_HD2 = false;
			Globals.IS_HD = false;
		} else {
			Globals.IS_HD2 = false;
			Globals.IS_HD = true;
		}
		if(mViewerGLView!=null)
		mViewerGLView.requestRender();
		mIsShootingHD = false;
		
		if(dmdCapture2==null){
			updateHDSharedPref = true;
		}
	}

	private UUID sessionID = null;
	
	public void  setSafeZoneBounds(double ry1, double ry2){
		Core.setSafeZoneBounds(ry1,ry2);
	}

	public void  resetSafeZone(){
		Core.resetSafeZones();
	}

	public void  setReducedShots(int settings){
		Core.setReducedShots(settings);
	}
	
	/**
	 * Begins a shoot into dataFolderPath with a full 360° field. Returns false when refreshStatus
	 * has not marked the device ready, or when rotator mode lacks a connected rotator. Handheld
	 * shooting starts at once; in rotator mode a positioning rotation is started and the capture
	 * begins when it finishes, so true then only means the rotation was requested.
	 */
	public boolean startShooting(final String dataFolderPath) {
		

		shootingStopped = false;

		if (!mIsCanStartShooting){
			
			return false;
		}

		// Rotator mode needs both a manager and a live connection.
		if ((rotator == null && Globals.isRotatorMode)
				|| (rotator != null && !rotator.isRotatorConnected() && Globals.isRotatorMode)) {
			Toast.makeText(Core.mContext, "Rotator not connected", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		
		mFovX = 360;
		Globals.mNumberCarriedImages = 0;
		Globals.mNumberShotImages = 0;

			mDataFolderPath = dataFolderPath;
		
			
			if(!Globals.isRotatorMode)
				return startShootingSub();

			isFirstRotation = true;

			sessionID = UUID.randomUUID();

			rotator.rotateHack(true, speed, Globals.rotationAngle, sessionID);

			return true;
		
		
	}
	
	int mFovX = 360;
	/**
	 * Shared by both start paths: the folder becomes mPanoramaPath, Core turns mFovX into the
	 * maximum field used for stitching, and a per-shoot debug path named with System.nanoTime is
	 * set under the app's external files.
	 */
	private boolean startShootingSub(){
		mPanoramaPath = mDataFolderPath;

		Globals.FOVX_MAX = Core.getMaxFovX(mFovX);
		if(dmdCapture2!=null)
		dmdCapture2.setDebugPath(Core.mContext.getExternalFilesDir(null)+"/"+System.nanoTime()+"/");
		
			startCapturing();
		
		
		return true;
	}

	/**
	 * As startShooting, but limits the panorama to fovx degrees, which Core turns into FOVX_MAX.
	 */
	public boolean startShootingWithMaxFovX(final String dataFolderPath, int fovx) {

		shootingStopped = false;

		if (!mIsCanStartShooting){
			
			return false;
		}

		if ((rotator == null && Globals.isRotatorMode)
				|| (rotator != null && !rotator.isRotatorConnected() 
				&& Globals.isRotatorMode)) {
			
			Toast.makeText(Core.mContext, "Rotator not connected", Toast.LENGTH_SHORT).show();
			return false;
		}

		
		mFovX = fovx;
		Globals.mNumberCarriedImages = 0;
		Globals.mNumberShotImages = 0;

			mDataFolderPath = dataFolderPath;
		if(!Globals.isRotatorMode)
			return startShootingSub();

		isFirstRotation = true;
		
		sessionID = UUID.randomUUID();
		
		rotator.rotateHack(true, speed,
				Globals.rotationAngle, sessionID);

		return true;
		
	}
	/**
	 * Resets with reason 4: the panorama folder is emptied at once and, after the reset frame,
	 * mFinishedReset starts shooting again in the same folder.
	 */
	public void restart() {
		
		resetCapturing(4);
		
	}
	
	public boolean isTablet() {
		return Globals.isTablet();
	}
	

	private boolean shootingStopped = false;
	/**
	 * Abandons the shoot: stops an HDR capture, makes late picture and autofocus callbacks drop
	 * their results, forgets the rotator session and resets with reason 0, which deletes the
	 * folder without restarting.
	 */
	public void stopShooting() {
		
		if(dmdCapture2!=null)
			if(dmdCapture2.getIsDMDHDREnabled()==true)
				dmdCapture2.forceStopShooting(null,null);
		
		shootingStopped = true;
		
		sessionID = null;
		isCaptureInProgress = false;
		resetCapturing(0);
	}
	
	private boolean  isCaptureInProgress = false;
	
	/**
	 * Ends the shoot and stitches if at least two images were shot; otherwise discards them and
	 * returns false.
	 */
	public boolean finishShooting() {
		
		sessionID = null;
		isCaptureInProgress = false;
		
		return 	stopCapturingAndStitch();
	}

	/**
	 * Snapshot of the indicator values last written by refreshStatus.
	 */
	public HashMap<String, Object> getIndicators() {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put(ShootingIndicatorsEnum.pitch.name(),
				Globals.INDICATOR_PITCH);
		hashMap.put(ShootingIndicatorsEnum.roll.name(), Globals.INDICATOR_ROLL);
		hashMap.put(ShootingIndicatorsEnum.percentage.name(),
				Globals.INDICATOR_PERCENTAGE);
		hashMap.put(ShootingIndicatorsEnum.orientation.name(),
				Globals.INDICATOR_DIRECTION);
		hashMap.put(ShootingIndicatorsEnum.fovx.name(), Globals.INDICATOR_FOVX);

		return hashMap;
	}

	public enum ShootingIndicatorsEnum {
		pitch, roll, percentage, orientation, fovx
	}

	public enum FinishShootingEnum {
		fovx
	}

	public boolean isHDRSupported() {
		if (dmdCapture2 == null) {
		
			return false;
		} else {
			return dmdCapture2.isHDRSupported();
		}
	}

	/**
	 * Recomputes the default focal length when a camera wrapper exists and rereads it for the back
	 * camera; the result is Globals.FOCAL_LENGTH.
	 */
	public double getFL() {
		

		if (dmdCapture2 != null)
			dmdCapture2.calculateDefaultFocalLength();

		FocalLengthReader.readFocalLength(false);

		return Globals.FOCAL_LENGTH;
	}

	/**
	 * Applies an HDR on/off choice: HDR needs support, exposure lock is released either way, the
	 * selection becomes 3 (HDR) or 0 (auto), the menu and icon are redrawn to match, and the
	 * callback hears HDR or AUTO. Nothing changes when dmdCapture2 is null.
	 */
	private void setHDRStatus(boolean isHDREnabled) {

		isHDREnabled = isHDREnabled && isHDRSupported();
		
		if (dmdCapture2 == null)
			return;

		if (isHDREnabled == false) {

			mSelectedExpModeID = 0;
			
			dmdCapture2.setAutoExposureLockStatus(false);
			mIsShootingHDR = false;
	
			dmdCapture2.setHDRStatus(mIsShootingHDR);

		} else {

			mSelectedExpModeID = 3;
		
			dmdCapture2.setAutoExposureLockStatus(false);
			mIsShootingHDR = true;

			dmdCapture2.setHDRStatus(mIsShootingHDR);

		}

		// Indexes radio buttons and action items together, relying on their equal order.
		for (int j = 0; j < mQuickActionExp.getListActionItems().size(); j++) {

			ActionItem actionItem = mQuickActionExp.getListActionItems().get(j);
			
			if (actionItem.getActionId() == mSelectedExpModeID) {
				mImageViewExposure.setImageDrawable(actionItem.getImage());
				actionItem.setSelected(true);
				((RadioButton) mQuickActionExp.getListRadioButtons().get(j))
						.setChecked(true);

			} else {

				actionItem.setSelected(false);
				((RadioButton) mQuickActionExp.getListRadioButtons().get(j))
						.setChecked(false);
			}

		}
		
		if (mCallbackInterface != null)
			mCallbackInterface.onExposureChanged(mIsShootingHDR ? ExposureMode.HDR
					: ExposureMode.AUTO);

	}

	public boolean isExposureSupported() {
		boolean isPrevNull = !dmdCapture2.hasPreview();
		if (isPrevNull)
			return false;
		else
			return dmdCapture2.isAutoExposureLockSupported();
	}

	public void setContinuousShooting(boolean isContinuousShooting) {

		mIsContinuousShooting = isContinuousShooting;
		
	}

	public static enum ExposureMode {
		AUTO, LOCKED, LOCKED_START, HDR
	}

	public void setStitchingAfterShooting(boolean isAfter) {
		Globals.IS_STITCH_WHILE_SHOOTING = !isAfter;

	}

	/**
	 * The setExposure methods act only while a preview exists; without one they leave the mode
	 * unchanged and report nothing.
	 */
	public void setExposureLocked() {
		if (dmdCapture2.hasPreview()) {
			dmdCapture2.setAutoExposureLockStatus(true);
			mSelectedExpModeID = 1;
			if (mCallbackInterface != null)
				mCallbackInterface.onExposureChanged(ExposureMode.LOCKED);
		}
	}

	public void setExposureAuto() {
		if (dmdCapture2.hasPreview()) {
			dmdCapture2.setAutoExposureLockStatus(false);
			mSelectedExpModeID = 0;

			if (mCallbackInterface != null) {
				mCallbackInterface.onExposureChanged(ExposureMode.AUTO);
				
			}
		}
	}

	/**
	 * Exposure stays free now; startCapturing locks it when shooting starts, and the stop and
	 * reset paths unlock it.
	 */
	public void setExposureLockedOnFirst() {
		if (dmdCapture2.hasPreview()) {
			dmdCapture2.setAutoExposureLockStatus(false);
			mSelectedExpModeID = 2;
			if (mCallbackInterface != null)
				mCallbackInterface
						.onExposureChanged(ExposureMode.LOCKED_START);
		}
	}

	/**
	 * Only records HDR as the mode; startCapturing switches HDR on when shooting starts.
	 */
	public void setExposureHDR() {
		if (dmdCapture2.hasPreview()) {
			dmdCapture2.setAutoExposureLockStatus(false);
			mSelectedExpModeID = 3;
			if (mCallbackInterface != null)
				mCallbackInterface.onExposureChanged(ExposureMode.HDR);
		}
	}

	public void setExportOriOn() {
		mIsExportOri = true;
	}

	public void setExportOriOff() {
		mIsExportOri = false;
	}

	/**
	 * A path naming an existing file falls back to the default Pictures folder; a path that does
	 * not exist yet is kept and created by SaveOriAsyncTask.
	 */
	public void setExportOriFolder(String path) {
		
		File folder = new File(path);
		if (folder.exists() == true && folder.isDirectory() == false)
			mOriFolderName = null;
		else
			mOriFolderName = path;

	}

	/**
	 * The release completes on the next frame, which clears Core and leads to mFinishedReleasing;
	 * the rotator delegate is detached at once so its events no longer reach this instance.
	 */
	public void releaseShooter() {
		mIsRelease = true;
		mViewerGLView.requestRender(); // call once more to make sure Core's
										// finished
		
		if(Globals.isRotatorMode && rotator!=null){
			
			rotator.setDelegate(null);
		}

	}

	/**
	 * Rebuilds the exposure menu for the opened camera. With exposure lock supported, the icon is
	 * attached, one action item is made per ExposureManager entry, the stored mode is marked and
	 * reported, and the sorted items are added with HDR enabled only where allowed; without it the
	 * icon is removed.
	 */
	private void initializeExposureControl(Context context) {

		if (mQuickActionExp != null)
			mQuickActionExp.clearAll();

		boolean hasExpLock = dmdCapture2.isAutoExposureLockSupported();

		if (hasExpLock == true) {
			if (mImageViewExposure.getParent() == null) {
				mLinearLayoutIcons.addView(mImageViewExposure, 0);
			}

			List<ActionItem> listExpActionItems = new ArrayList<ActionItem>();

			List<EffectItem> listExpEffectItems = mExposureManager
					.getListExposureItems();


			for (int i = 0; i < listExpEffectItems.size(); ++i) {
				EffectItem expItem = listExpEffectItems.get(i);
				ActionItem actionItem = new ActionItem(expItem.getID(),
						expItem.getKey(), expItem.getText(), expItem.getIcon(),
						expItem.getImage());
				actionItem.setPriority(expItem.getPriority());

				// Where HDR is unusable, any stored mode becomes auto (0) before the items are
				// compared.
				if (DMDHDR.isHDRSupported() == false
						|| (Globals.isRotatorMode == false
								&& !DMDHDR.handheldHDR())) {
					mSelectedExpModeID = 0;
				}

				if (actionItem.getActionId() == mSelectedExpModeID) {
					mImageViewExposure.setImageDrawable(actionItem.getImage());
					actionItem.setSelected(true);

					if (mCallbackInterface != null) {
						switch (actionItem.getActionId()) {
						case 0:
							mCallbackInterface
									.onExposureChanged(ExposureMode.AUTO);

							break;
						case 1:
							mCallbackInterface
									.onExposureChanged(ExposureMode.LOCKED);

							break;
						case 2:
							mCallbackInterface
									.onExposureChanged(ExposureMode.LOCKED_START);

							break;
						case 3:
							mCallbackInterface
									.onExposureChanged(ExposureMode.HDR);

							break;
						default:
							mCallbackInterface
									.onExposureChanged(ExposureMode.AUTO);

							break;
						}
					}
				}
				listExpActionItems.add(actionItem);
			}

			// Sorted with ActionItem's own ordering; ind assumes the containers and radio buttons
			// follow the order in which items are added.
			Collections.sort(listExpActionItems);

			int ind = 0;
			for (final ActionItem actionItem : listExpActionItems) {
				mQuickActionExp.addActionItem(actionItem);
				if (actionItem.getActionId() == 3
						&& (Globals.isRotatorMode == false && !DMDHDR.handheldHDR())) {
					((LinearLayout) mQuickActionExp.getListContainers()
							.get(ind)).setEnabled(false);
					((RadioButton) mQuickActionExp.getListRadioButtons().get(
							ind)).setEnabled(false);
				} else if (actionItem.getActionId() == 3) {
					((LinearLayout) mQuickActionExp.getListContainers()
							.get(ind)).setEnabled(true);
					((RadioButton) mQuickActionExp.getListRadioButtons().get(
							ind)).setEnabled(true);
				}

				ind++;

			}
		} else {
			if (mImageViewExposure.getParent() != null) {
				mLinearLayoutIcons.removeView(mImageViewExposure);
			}
		}



	}
 


	/**
	 * Starts the capture: hides the controls, applies the exposure mode (2 locks exposure now, 3
	 * switches HDR on when supported), creates the panorama folder, clears the counters and flags
	 * refreshStatus uses, and tells Core to start; the next frame begins stitching.
	 */
	private void startCapturing() {

		if (mIsCameraControlsShown)
			mLinearLayoutIcons.setVisibility(View.GONE);

		boolean isCamPrev = dmdCapture2.hasPreview();

		if (mSelectedExpModeID != -1 && isCamPrev) {
			switch (mSelectedExpModeID) {

			case 2:

				dmdCapture2.setAutoExposureLockStatus(true);

				break;
			
			case 3:

				dmdCapture2.setAutoExposureLockStatus(false);

				mIsShootingHDR = isHDRSupported();

				dmdCapture2.setHDRStatus(mIsShootingHDR);

				break;
			default:
				break;
			}
		}

		File panoramasDirectory = new File(mPanoramaPath);
		if (!panoramasDirectory.exists()) {
			panoramasDirectory.mkdirs();
		}

		mIsFirstShot = true;

		mIsCapturing = true;
		// Re-arms the one-time interference and finish notices for this capture.
		mIsNotifiedCompassInterference = false;
		mHasCalledFinishShooting = false;
			if(dmdCapture2!=null)
				dmdCapture2.setShootingStopped(false);
		Globals.mNumberCarriedImages = 0;
		Globals.mNumberShotImages = 0;

		Core.startShooting();
		mIsTellEngineToStartStitching = true;

			mViewerGLView.requestRender();
	}

	/**
	 * Stops capturing: cancels autofocus, releases the mode-2 exposure lock and restores automatic
	 * 3A. With at least two shots it switches to the stitching view and returns true; with 0 or 1
	 * it resets with reason 3, deleting the folder, and returns false. shootingCompleted receives
	 * the same value.
	 */
	private boolean stopCapturingAndStitch() {

		if (mIsFocusing) {
			mIsFocusing = false;
			dmdCapture2.cancelAutoFocus();
		}

		boolean isCamPrev = dmdCapture2.hasPreview();

		if (mSelectedExpModeID != -1 && isCamPrev) {

			if (mSelectedExpModeID == 2) {
				dmdCapture2.setAutoExposureLockStatus(false);

			}

		}
		dmdCapture2.setAuto3A();
		mIsCapturing = false;

		boolean f = false;

		if (Globals.mNumberShotImages >= 2) {
			switchView();
			f = true;
		} else {
			resetCapturing(3);
			f = false;
		}

		if (mCallbackInterface != null)
			mCallbackInterface.shootingCompleted(f);

		return f;
	}

	/**
	 * Posted after an export frame: asks the media scanner to index the file, reports
	 * onFinishGeneratingEqui and, without a viewer, restarts the sensors and returns to the
	 * preview.
	 */
	private Runnable mRunnableFinishedGeneratingImage = new Runnable() {
		@Override
		public void run() {

			if (mContext != null) {

				new SingleMediaScanner(mContext, mEquiPath);
				// mContext stays null until startCamera sets it again. Until then, the code that runs
				// without startCamera uses the application context, Core.mContext.
				mContext = null;
			}


			if (mCallbackInterface != null) {

				
				mCallbackInterface.onFinishGeneratingEqui();

				// return to the preview when there is no viewer
				if(!hasViewer){


					mSensorService.startService();

					resetCapturing(3);
					
					dmdCapture2.setBackgroundColor(0);
				}
			}

		}
	};



	/**
	 * Returns to the idle preview: cancels focus, unlocks mode-2 exposure, shows the controls,
	 * restores 3A, clears counters and the image queue and asks the renderer to reset Core;
	 * mFinishedReset then acts on resetReason, where 4 restarts. stopShooting passes 0, and the
	 * stop, flip and discard paths pass 3.
	 */
	private void resetCapturing(int resetReason) {


		if (mIsFocusing) {
			mIsFocusing = false;
			dmdCapture2.cancelAutoFocus();
		}

		boolean isCamPrev = dmdCapture2.hasPreview();

		if (mSelectedExpModeID != -1 && isCamPrev) {
			if (mSelectedExpModeID == 2) {

				dmdCapture2.setAutoExposureLockStatus(false);
			}
		}

		mLinearLayoutIcons.setVisibility(View.VISIBLE);

		dmdCapture2.setAuto3A();

		mResetReason = resetReason;

		mIsCapturing = false;
		mIsTakingPicture = false;
		mIsReportDeviceVertical = true;
		Globals.mNumberCarriedImages = 0;
		Globals.mNumberShotImages = 0;
		Globals.mListImageItems.clear();

		mIsReset = true; // will reset everything, except reporting vertical
		mViewerGLView.requestRender();

		// Deletes the files directly inside mPanoramaPath and then the folder itself, on a pool
		// thread, or at once for a restart (4), which shoots in that folder again. Subfolders are not entered, and the folder delete does nothing while anything
		// remains in it. Every reset path, including a shot count under two, removes what was
		// captured.
		DeletePanoFolderAsyncTask deletePanoFolderAsyncTask = new DeletePanoFolderAsyncTask();
		if (resetReason == 4) {
			deletePanoFolderAsyncTask.doInBackground(mPanoramaPath);
		} else if (Build.VERSION.SDK_INT >= 11) {

			deletePanoFolderAsyncTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mPanoramaPath);

		} else {
			deletePanoFolderAsyncTask.execute(mPanoramaPath);

		}

	}

	/**
	 * Runs after each sensor update, from the sensor callbacks or via the faked-gyro timer. It
	 * copies Core's indicators into Globals, reports interference, direction and verticality, and
	 * drives the shoot: before capture it allows a start only when vertical; during capture it
	 * either finishes the shoot or triggers the next photo.
	 */
	private void refreshStatus() {
		Globals.INDICATOR_ROLL = Core.getRoll();
		Globals.INDICATOR_PITCH = Core.getPitch();
		Globals.INDICATOR_PERCENTAGE = Core.getPercentage();
		Globals.INDICATOR_DIRECTION = Core.getDirection();
		// Core's angle is in radians; e.g. π/2 becomes 90.
		Globals.INDICATOR_FOVX = (int) (Math.round(Core.getangle() * 180
				/ Math.PI));

		mIsVertical = Core.deviceVertical();

		boolean isCompassInterference = Core.CompassInterference();

		if (isCompassInterference == true
				&& mIsNotifiedCompassInterference == false) {
			mIsNotifiedCompassInterference = true;
			mHandler.post(mRunnableReportCompassInterferenceToDelegate);
		}

		mHandler.post(mRunnableUpdateDirection);

		// Verticality is posted when it changes, or when startCamera or a reset forced a report.
		if (mIsReportDeviceVertical || (mIsVertical != mIsDeviceVertical)) {
			mIsReportDeviceVertical = false;
			mIsDeviceVertical = mIsVertical;
			mHandler.post(mRunnableUpdateIsVerticalDelegate);
		}

		if (mIsCapturing == false) {
			if (mIsVertical) {
				mIsCanStartShooting = true;

			} else {
				mIsCanStartShooting = false;

			}
		} else {

			if (Core.isPreparingToShoot() && mCallbackInterface != null)
				mCallbackInterface.preparingToShoot();
			
			if (Core.cancelPreparingToShoot() && mCallbackInterface != null)
				mCallbackInterface.canceledPreparingToShoot();

			// The capture ends for any of: compass interference, Core's maximum field reached, or
			// the device turned horizontal after at least two shots with no photo pending.
			// mHasCalledFinishShooting keeps repeated updates from posting the finish twice.
			if (isCompassInterference
					|| Core.getMaxFxReached() == true
					|| ((!mIsTakingPicture) && Core.deviceHorizontal() && (Globals.mNumberShotImages >= 2))) {

				if (mHasCalledFinishShooting == false) {
					mHasCalledFinishShooting = true;

					mHandler.post(mStopCapturingAndStitchRunnable);
				}

				return;
			}

			// A new photo starts only when Core allows it and the previous one has come back
			// through mJPEGPictureCallback2.
			if (Core.canTakePhoto() && mIsTakingPicture == false) {


				mIsTakingPicture = true;

				if (Globals.IS_CAMERA_CAPTURE) {

					// The first shot records the direction that the final stitch turns into the
					// heading, and autofocuses first when supported; mAutoFocusCallback2 then
					// takes the picture.
					if (mIsFirstShot) {
						mIsFirstShot = false;

						Globals.LOCATION_FIRST_SHOT_DIRECTION = mDirection;

						if (mIsAutoFocusSupported) {
							
					    
							
							mIsFocusing = true;

							if (dmdCapture2.hasCamera())
								dmdCapture2.autoFocus(mAutoFocusCallback2);

						} else if (mIsVertical) {

								if (mCallbackInterface != null) {
									
									
									UIHandler.post(new Runnable() {
									     @Override
									     public void run() {
									    
									    	 mCallbackInterface.takingPhoto();
									     }
									 });
								
								}
								
							dmdCapture2.takePicture(mJPEGPictureCallback2);

						} else {
							mHandler.post(mStopCapturingAndStitchRunnable);
						}

					} else {
						if (dmdCapture2.hasCamera()) {
							
							
							 if (mCallbackInterface != null) {
									
								   UIHandler.post(new Runnable() {
								       @Override
								       public void run() {
								    	   mCallbackInterface.takingPhoto();
								       }
								   }); 

							 }
							
							dmdCapture2.takePicture(mJPEGPictureCallback2);
						}
					}
				} else // Non-camera capture
				{


					// In this mode Core is told of the photo before takePicture is called.
					Core.takingPhoto();
					
					if (Globals.isRotatorMode)
						Core.photoReady1(false, Globals.getForcedExposureTime());

					else
						Core.photoReady(false);

					if (mCallbackInterface != null) {
						
						
						 UIHandler.post(new Runnable() {
						     @Override
						     public void run() {
						    	 mCallbackInterface.takingPhoto();
						     }
						 }); 

						 
					}
					
					dmdCapture2.takePicture(mJPEGPictureCallback2);
				}
			}
		}
	}

	/**
	 * Enters the stitching state: stops the sensors, shows a black background and one progress
	 * bar, and sets mIsStitch for the next frame. Removing the bar before adding it keeps addView
	 * from throwing on a view that already has a parent.
	 */
	private void switchView() {

		mSensorService.stopService();

		if (hasViewer) {
			mIsCanStartShooting = false;
			mYinYangGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			if (mProgressBar.getParent() != null)
				mRelativeLayoutPreview.removeView(mProgressBar);
		}

		 dmdCapture2.setBackgroundColor(0xFF000000);

		 if (mProgressBar.getParent() != null)
			 mRelativeLayoutPreview.removeView(mProgressBar);
		 
		mRelativeLayoutPreview.addView(mProgressBar);

		mIsStitch = true;

		mViewerGLView.requestRender();


	}

	/**
	 * Writes the map with Java serialization to other.txt in the panorama folder, replacing the
	 * file; any failure is ignored.
	 */
	private void saveLinkedHashMap(LinkedHashMap<String, String> linkedHashMap) {

		File fileLinks = new File(mPanoramaPath + "/" + "other.txt");
		try (FileOutputStream fos = new FileOutputStream(fileLinks, false);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(linkedHashMap);
			oos.flush();
		} catch (Exception ex) {
		}

	}

	/**
	 * Reads back the map written by saveLinkedHashMap; a missing or unreadable file gives an empty
	 * map.
	 */
	private LinkedHashMap<String, String> loadLinkedHashMap() {

		File fileLinks = new File(mPanoramaPath + "/" + "other.txt");

		if (!fileLinks.exists())
			return new LinkedHashMap<String, String>();

		try (FileInputStream fis = new FileInputStream(fileLinks);
				ObjectInputStream ois = new ObjectInputStream(fis)) {

			LinkedHashMap<String, String> linkedHashMapOther = (LinkedHashMap<String, String>) ois
					.readObject();
			return linkedHashMapOther;

		} catch (Exception ex) {
		}

		return new LinkedHashMap<String, String>();

	}

	private String decimalToDMS(double coord) {
		String output, degrees, minutes, seconds;

		// gets the modulous the coordinate divided by one (MOD1).
		// in other words gets all the numbers after the decimal point.
		// e.g.mod = 34.8507 % 1 = .8507
		//
		// next get the integer part of the coord. On other words the whole
		// number part.
		// e.g intPart = 34

		double mod = coord % 1;
		int intPart = (int) coord;

		// set degrees to the value of intPart
		// e.g. degrees = "34"

		degrees = String.valueOf(intPart);

		// next times the MOD1 of degrees by 60 so we can find the integer part
		// for minutes.
		// get the MOD1 of the new coord to find the numbers after the decimal
		// point.
		// e.g. coord = .8507 * 60 = 51.042
		// mod = 51.042 % 1 = .042

		coord = mod * 60;
		mod = coord % 1;
		intPart = (int) coord;

		if (intPart < 0) {
			// Convert number to positive if it's negative.
			intPart *= -1;
		}

		minutes = String.valueOf(intPart);

		// do the same again for minutes
		// e.g. coord = .042 * 60 = 2.52
		// e.g. intPart = 2

		coord = mod * 60;
		intPart = (int) coord;

		if (intPart < 0) {
			// Convert number to positive if it's negative.
			intPart *= -1;
		}

		// set seconds to the value of intPart.
		// e.g. seconds = "2"

		seconds = String.valueOf(intPart);

		// EXIF rational format
		output = degrees + "/1," + minutes + "/1," + seconds + "/1";

		return output;

	}

	/**
	 * Reverse-geocodes one latitude and longitude into Globals.LOCATION_NAME and
	 * LOCATION_DESCRIPTION: the Geocoder is made in onPreExecute on the UI thread, the lookup runs
	 * in the background, and onPostExecute publishes the result on the UI thread.
	 */
	private class GetLocationName extends AsyncTask<Double, Void, Void> {
		Geocoder geoCoder;
		Context context;

		String name = "";
		String description = "";

		boolean isNullOrEmpty(String s) {
			return s == null || s.isEmpty();
		}

		GetLocationName(Context ctx) {
			context = ctx;
		}

		protected void onPreExecute() {

			geoCoder = new Geocoder(context, Locale.getDefault());
		}

		@Override
		protected Void doInBackground(Double... params) {

			try {
				List<Address> addresses = geoCoder.getFromLocation(params[0],
						params[1], 1);

				if (addresses.size() > 0) {
					String locality = addresses.get(0).getLocality();
					String admin = addresses.get(0).getAdminArea();
					String country = addresses.get(0).getCountryName();

					// The most specific part is the name and the rest the description: locality,
					// admin area and country give the locality as name and "admin, country" as
					// description; without a locality the admin area is the name and the country
					// the description; with only a country, it is the name and the description
					// stays empty. An I/O failure leaves both empty.
					if (!isNullOrEmpty(locality)) {
						name = locality;
						description = ((!isNullOrEmpty(admin)) ? admin + ", "
								: "")
								+ ((!isNullOrEmpty(country)) ? country : "");
					} else if (!isNullOrEmpty(admin)) {
						name = admin;
						description = (!isNullOrEmpty(country)) ? country : "";
					} else if (!isNullOrEmpty(country)) {
						name = country;
					}

				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void result) {

			Globals.LOCATION_NAME = name;
			Globals.LOCATION_DESCRIPTION = description;

		}

	}

	/**
	 * Saves one original JPEG: name and folder are fixed on the UI thread in onPreExecute, the
	 * bytes are written in the background, and on success the file is scanned and reported to
	 * photoSavedCallback.
	 */
	private class SaveOriAsyncTask extends AsyncTask<ImageItem, Void, Void> {
		private String filename;
		private String folderPath;


		protected void onPreExecute() {

			// The file name has millisecond resolution, so shots in the same second keep their own
			// names.
			filename = "shot-"
					+ mSimpleDateFormat.format(new Date())
					+ ".jpg";

			if (mOriFolderName != null)
				folderPath = mOriFolderName;
			else
			folderPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).getPath()
					+ "/" + Globals.ORI_FOLDER_NAME + "/";


			try {
				File file = new File(folderPath);
				if (!file.exists())
					file.mkdirs();

			} catch (Exception ex) {
			}
		}

		@Override
		protected Void doInBackground(ImageItem... params) {

			ImageItem imageItem = params[0];

			if (imageItem != null) {

				try {
					try (FileOutputStream fos = new FileOutputStream(folderPath
							+ "/" + filename)) {
						fos.write(imageItem.getData());
					}

					// On phones the saved file is marked as rotated 90° in its EXIF orientation.
					if (Globals.isTablet() == false) {

						//update EXIF orientation

						ExifInterface exif = new ExifInterface(folderPath + "/" + filename);

						exif.setAttribute(ExifInterface.TAG_ORIENTATION,
								String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));

						exif.saveAttributes();
					}
				} catch (Exception ex) {
					// a failed write is not reported as saved: onPostExecute is skipped
					cancel(false);
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (Core.mContext != null)
				new SingleMediaScanner(Core.mContext, folderPath + "/" + filename);

			  if (photoSavedCallback != null)
				  photoSavedCallback.onPhotoSaved(folderPath + "/" + filename);

		}
	}

	private class DeletePanoFolderAsyncTask extends
			AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			if (params != null) {
				if (params[0] != null) {


					File panoDir = new File(params[0]);


					if (panoDir == null)
						return null;

					if (panoDir.exists() == false)
						return null;

					File files[] = panoDir.listFiles();

					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							files[i].delete();
						}
					}
					panoDir.delete();
				}
			}

			return null;
		}

	}

	/**
	 * Preference file and keys shared by loadSettings, saveSettings and initShooter.
	 */
	private final static String DMDPREFERENCE_LIBRARY = "DMDPref_Library";

	private static final String WAS_HD_MODE_PREF_ID = "WAS_HD_MODE";

	private static final String WAS_HDR_MODE_PREF_ID = "WAS_HDR_MODE";

	private static final String EXPOSURE_MODE_PREF_ID = "EXP_MODE";

	private static final String HD_MODE_PREF_ID = "HD_MODE";

	private static final String HDR_MODE_PREF_ID = "HDR_MODE";

	private String mDataFolderPath = "";

	private String engineFolder = null;

	/**
	 * Takes effect at the next setLens call, which picks the shot count from it.
	 */
	public void setLensSelected(boolean islensSelected) {
		Globals.isLensSelected = islensSelected;

	}

	static {
		// Loads the native library once, when the class is initialised.
		System.loadLibrary("corenew");
	}

	/**
	 * Static, so all instances share one rotator manager.
	 */
	private static VRkitRotatorManager rotator = null;

	static int nb_brackets = 4;

	/**
	 * Set by setRotator and startCamera; the first frame after Core set-up starts the faked gyro
	 * and clears it.
	 */
	private boolean mIsInitFakingGyro = false;
	private ProgressBar mProgressBar;
	public boolean mIsCoreInitialized;
	private RelativeLayout mRelativeLayoutPreview;
	private LinearLayout mLinearLayoutIcons;

	/**
	 * hasViewer false makes the shooter return to the preview after each export.
	 */
	public DMD_Capture(boolean hasViewer_) {
		hasViewer = hasViewer_;
	}

	/**
	 * In rotator mode the sensor callback does not pass gyroscope data to Core; instead, every 10
	 * ms a timer thread sends gyroData with the last rotation matrix and quaternion to Core, posts
	 * refreshStatus to the UI thread and sets the direction to -1. Any earlier timer is cancelled
	 * first.
	 */
	public void startFakingGyro() {

		stopFakingGyro();

		gyroUpdate = new Timer();
		gyroUpdate.schedule(new TimerTask() {

			@Override
			public void run() {
			
				Core.updateGyro(gyroData, rotMatrixData, quatData);

				fakeSensorUIHandler.post(new Runnable() {
					public void run() {
						refreshStatus();
					}
				});

				mDirection = (float) -1;

			}

		}, 0, 10);
	}

	public void stopFakingGyro() {
		if (gyroUpdate != null) {
			gyroUpdate.cancel();
			gyroUpdate = null;
		}
	}

	/**
	 * Fakes a steady yaw turn while the rotator moves: gyroData[1] holds -0.1π during the turn,
	 * and yaw drops by step every 10 ms until the next step would pass -rotationAngle, when the
	 * gyro is zeroed and the timer stops. step is rotationAngle/250 in radians, so the turn lasts
	 * about 250 ticks (2.5 s) for any angle; at 18° each tick is 0.072°.
	 */
	public void startFakingRotateGyro() {
		MatrixOperations.applyIdentity(m);
		gyroData[0] = gyroData[1] = gyroData[2] = 0;
		gyroData[1] = (float) (-0.1 * Math.PI); // pi/10
		roll = pitch = yaw = 0;

		final double step = (0.01 * Globals.rotationAngle / 2.5) * Math.PI / 180;


		mTimerGyro = new Timer();
		mTimerGyro.schedule(new TimerTask() {
			@Override
			public void run() {
				if (Globals.isRotatorMode) {
					if (((yaw + -1 * step) * 180 / Math.PI) >= (float) -1 * Globals.rotationAngle) {
						yaw += -1 * step;
					} else {
						gyroData[0] = gyroData[1] = gyroData[2] = 0;

						if (mTimerGyro != null)
							mTimerGyro.cancel();

						mTimerGyro = null;
					}
				}
			}
		}, 0, 10);

	}

	/**
	 * Called when a rotation ends: zeroes the faked gyro, stops the yaw timer and makes Core shoot
	 * at this stop.
	 */
	void stopFakingRotateGyro() {
			gyroData[0] = gyroData[1] = gyroData[2] = 0;
			if (mTimerGyro != null)
				mTimerGyro.cancel();
			mTimerGyro = null;

			Core.forceShoot();

	}

	/**
	 * Receives sensor readings. Float copies of the rotation matrix and acceleration go to
	 * dmdCapture2. Once Core is initialised, the matrix and quaternion are kept for the faked
	 * gyro, and only outside rotator mode are gyroscope updates passed to Core and refreshStatus
	 * run.
	 */
	private SensorService.SensorServiceCallback mSensorServiceCallback = new SensorService.SensorServiceCallback() {
		public void onGyroscopeValueUpdated(double[] IN_gyroData,
				double[] IN_rotMatrixData, double[] IN_quatData, double[] accel, float direction) {



			
			if(dmdCapture2!=null){
				float[] tmp = { (float) IN_rotMatrixData[0], (float) IN_rotMatrixData[1],
						(float) IN_rotMatrixData[2], (float) IN_rotMatrixData[3],
						(float) IN_rotMatrixData[4], (float) IN_rotMatrixData[5],
						(float) IN_rotMatrixData[6], (float) IN_rotMatrixData[7],
						(float) IN_rotMatrixData[8] };
				
				dmdCapture2.lastMatrix33 = tmp.clone();
				
				float[] tmpaccel = { (float) accel[0], (float) accel[1],
						(float) accel[2]};
				dmdCapture2.lastAccel3 = tmpaccel.clone();
			}
			
			if (mIsCoreInitialized) {
				
				trueRoll = Math.atan2(IN_rotMatrixData[2], IN_rotMatrixData[5]);
				truePitch = Math.asin(-IN_rotMatrixData[8]);

				rotMatrixData = IN_rotMatrixData.clone();

				quatData = IN_quatData.clone();
				
				if(!Globals.isRotatorMode){
					Core.updateGyro(IN_gyroData, IN_rotMatrixData, IN_quatData);
					refreshStatus();
					mDirection = direction;
				}
			}

		}

		// Once Core is initialised, compass updates reach Core and refreshStatus in both modes;
		// the accelerometer copy goes to dmdCapture2 as well.
		public void onCompassValueUpdated(double[] accelData,
				double[] magFieldData, float direction) {

			

			
			if(dmdCapture2!=null){

				float[] tmpaccel = { (float) accelData[0], (float) accelData[1],
						(float) accelData[2]};
				dmdCapture2.lastAccel3 = tmpaccel.clone();
			}
			
			if (mIsCoreInitialized) {

				Core.updateCompass(accelData, magFieldData, 1);

				refreshStatus();
				mDirection = direction;
			}

		}
	};

	/**
	 * Shared with the timers: gyroData, rotMatrixData and quatData are what startFakingGyro sends
	 * to Core, while roll, pitch, yaw and m are reset and stepped by startFakingRotateGyro.
	 */
	double roll = 0, pitch = 0, yaw = 0;
	float[] m = new float[16];
	double rotMatrixData[] = new double[9];
	double gyroData[] = new double[3];
	double quatData[] = new double[4];


	Timer mTimerGyro = null;
	
	
	Timer gyroUpdate = null;

}
