/*
 * Runs a panorama capture session around the native Core engine and returns the preview layout the
 * caller shows. initShooter builds the views and the settings, startCamera opens the camera
 * through DMD_Capture2, and startShooting begins a capture, which in rotator mode starts only
 * after a first rotation. Sensor callbacks, or a timer that fakes gyro data in rotator mode, call
 * refreshStatus, which decides when to take each photo and when to end the capture. Engine work is
 * never called directly from those paths: it is flagged in fields, and onDrawFrame consumes the
 * flags after requestRender. Later steps include finishShooting or stopShooting, then the gen*At
 * exports, then stopCamera and releaseShooter. Globals static fields and the static rotatorManager
 * carry state that outlives any one instance.
 */
package com.welletor.dmd_lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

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

/**
 * Most state is split between instance fields and Globals static fields, such as the image queue,
 * counters, screen size and location. A second instance therefore shares and overwrites those
 * values and the static rotatorManager.
 */
@SuppressWarnings("ALL")
public class DMD_Capture {
    /**
     * View ID set on the exposure button, which is kept at index 0 of the icon bar.
     */
    private static final int mImageViewExposureID = 11;

    /**
     * View ID set on the icon bar that holds the exposure button inside the preview layout.
     */
    private static final int mLinearLayoutIconsID = 18;

    /**
     * Reported through onExposureChanged. AUTO, LOCKED, LOCKED_START and HDR correspond to
     * exposure action IDs 0, 1, 2 and 3, and any other ID is reported as AUTO.
     */
    public static enum ExposureMode {
        AUTO,
        LOCKED,
        LOCKED_START,
        HDR
    }
    /**
     * The constant names, taken with name(), are the keys of the map returned by getIndicators, so
     * renaming a constant changes the key that callers read.
     */
    public static enum ShootingIndicatorsEnum {
        pitch,
        roll,
        percentage,
        orientation,
        fovx
    }
    /**
     * Its name() is the only key of the map sent to compassEvent when compass interference is
     * first seen after a capture starts.
     */
    public static enum CompassActionEnum {
        kDMDCompassInterference
    }

    /**
     * Its name() keys the horizontal field of view, taken from Globals.mFovX, in the map passed to
     * stitchingCompleted.
     */
    public static enum FinishShootingEnum {
        fovx
    }

    /**
     * Appended to the time-based name of each exported original in SaveOriAsyncTask.
     */
    private static final String ORI_FILE_TYPE = ".jpg";

    /**
     * Raised by initShooter, and by startCamera when the engine was cleared. The next onDrawFrame
     * clears it and runs the one-time engine set-up, so nothing that needs the engine works before
     * the first frame.
     */
    public boolean mIsInit;
    /**
     * True from the end of the engine set-up in onDrawFrame until a release frame clears the
     * engine. Sensor callbacks feed the engine only while it is true, and the gyro faker starts
     * only once it is.
     */
    public boolean mIsCoreInitialized;
    /**
     * True between startCapturing and the stop or reset of that capture. refreshStatus runs its
     * capture checks only while it is set, and a picture queues incremental stitching only then.
     */
    private boolean mIsCapturing;
    /**
     * Set by releaseShooter and consumed by onDrawFrame. That frame clears the engine, ends the
     * render loop and leads to mFinishedReleasing. initShooter and startCamera clear it.
     */
    public boolean mIsRelease;
    /**
     * Set by resetCapturing. The next frame resets the engine with Core.set, starts it again if a
     * capture start is pending, and posts mFinishedReset.
     */
    public boolean mIsReset;
    /**
     * Set by startCapturing. The next normal frame sets the save path and calls
     * Core.beginStitching, then clears it; a reset frame also uses it to restart the engine's
     * shooting.
     */
    public boolean mIsTellEngineToStartStitching;
    /**
     * Raised when a picture is queued during capture with incremental stitching on. Each frame
     * loads one queued image and raises the flag again while images remain.
     */
    public boolean mIsStitchCurrentImage;
    /**
     * Raised by switchView once a capture ends with at least two shots. The next frame drains the
     * queue, finishes stitching and posts mFinishedStitching.
     */
    public boolean mIsStitch;
    /**
     * True from startCapturing until the first photo is triggered. That photo records the heading
     * and, where supported, waits for autofocus. Until it is cleared the yin-yang view is not
     * shown as capturing.
     */
    private boolean mIsFirstShot;
    /**
     * True while the autofocus started for the first shot is pending, so that
     * stopCapturingAndStitch and resetCapturing can cancel it.
     */
    private boolean mIsFocusing;
    /**
     * Starts true, so nothing is reported before the first capture. startCapturing clears it, and
     * refreshStatus sets it on the first report, which gives at most one compass report per
     * capture.
     */
    private boolean mIsNotifiedCompassInterference = true;
    /**
     * Updated by refreshStatus outside capture from the engine's verticality check. startShooting
     * does nothing while it is false, and switchView clears it when a viewer is used.
     */
    private boolean mIsCanStartShooting;
    private RelativeLayout mRelativeLayoutPreview;
    private LinearLayout mLinearLayoutIcons;
    private ViewerGLView mViewerGLView;
    private YinYangGLView mYinYangGLView;
    private ProgressBar mProgressBar;

    private Display mDisplay = null;
    private DisplayMetrics mDisplayMetrics = null;
    public String mPanoramaPath;
    private SimpleDateFormat mSimpleDateFormat;
    private QuickAction mQuickActionExp = null;
    private ExposureManager mExposureManager = null;
    private ImageView mImageViewExposure = null;

    /**
     * Exposure action ID: 0 auto, 1 locked, 2 locked from the first shot, 3 HDR. It is -1 only
     * until loadSettings runs, and it is persisted as EXP_MODE.
     */
    private int mSelectedExpModeID = -1;
    /**
     * Asks the next frame to send Globals.FOCAL_LENGTH to the engine with Core.setF35 after a new
     * focal length has been read. The frame ignores it if the engine is not initialized yet.
     */
    public boolean mIsUpdateF35;
    /**
     * The current HD choice, persisted as HD_MODE. mWasShootingHD keeps HD across a switch to the
     * front camera, where SD is forced, so the back camera can restore it.
     */
    private boolean mIsShootingHD;
    private boolean mWasShootingHD;
    private boolean mIsShootingHDR;
    private boolean mWasShootingHDR;


    private Context mContext;
    private DMD_Capture2 dmdCapture2;
    private SensorService mSensorService;

    /**
     * Created in initShooter with the no-argument Handler constructor, so it posts to the looper
     * of the thread that called initShooter. Engine results, finish runnables and the camera start
     * all come back through it.
     */
    private Handler mHandler;

    /**
     * The camera area size last passed to startCamera or updateCameraUI. mRunnableStartCamera2
     * reuses it when the camera becomes ready later.
     */
    private int mWidthCamera;
    private int mHeightCamera;
    /**
     * Set by mRunnableStartCamera2 from whether DMD_Capture2 reports a camera. It decides whether
     * that runnable configures the camera or only notifies the callback.
     */
    private boolean mIsCanUseCamera;
    private int mCameraPreviewSizeWidth;
    private int mCameraPreviewSizeHeight;
    private int mCameraPictureSizeWidth;
    private int mCameraPictureSizeHeight;
    private int mCameraPreviewFormat;
    private int mCameraPictureFormat;

    /**
     * The location sources. Each listener writes coordinates into Globals and starts a
     * reverse-geocoding task, and mFinishedStitching copies the results into the panorama
     * metadata.
     */
    private LocationManager mLocationManager;
    private LocationListener mLocationListenerGPS;
    private LocationListener mLocationListenerNetwork;
    public boolean mIsGenEqui = false;
    public boolean mIsGenEquiRect = false;
    public boolean mIsGenEquiRectNonHDR = false;
    /**
     * The latest compass heading from the sensor callbacks; the gyro faker sets it to -1. It is
     * saved as LOCATION_FIRST_SHOT_DIRECTION at the first shot and sent to the callback by
     * mRunnableUpdateDirection.
     */
    private float mDirection;
    private boolean mIsYinYangShown;
    /**
     * Whether the icon bar shows outside capture. startCapturing hides the bar, and resetCapturing
     * restores it from this flag.
     */
    private boolean mIsCameraControlsShown;
    private boolean mIsFrontCamera = false;
    /**
     * Receives the capture events. setHDRStatus, the rotator delegate and SaveOriAsyncTask call it
     * without a null check, so it must be set, through initShooter, before those run.
     */
    private CallbackInterfaceShooter mCallbackInterface;
    /**
     * The verticality last sent to the callback. Together with mIsReportDeviceVertical,
     * refreshStatus posts only changes, plus one forced report after startCamera or a reset.
     */
    private boolean mIsDeviceVertical;
    private boolean mIsReportDeviceVertical;
    /**
     * Read from the package manager's autofocus feature. It decides whether the first shot waits
     * for onAutoFocus or is taken at once.
     */
    private boolean mIsAutoFocusSupported;

    /**
     * When set, each picture is also written as a JPEG file into mOriFolderName by
     * SaveOriAsyncTask.
     */
    private boolean mIsExportOri;
    /**
     * The folder for exported originals. initShooter sets it to the external cache directory, and
     * setExportOriFolder can replace it.
     */
    private String mOriFolderName = null;
    /**
     * Export parameters stored by the gen*At methods and read by onDrawFrame when it runs
     * Core.genEqui, genEquiRect or genEquiRectNonHDR.
     */
    private String mEquiPath;
    private int mEquiWidth;
    private int mEquiHeight;
    private int mEquiMaxWidth;
    private boolean mLogoZenith = true;
    private boolean mLogoNadir = true;
    /**
     * Every overload without a center argument sets it to -1; the others store the given angle in
     * radians.
     */
    private float mEquiCenter;

    /**
     * With _hasViewer false, mRunnableFinishedGeneratingImage restarts the sensors and resets
     * capture after an export. switchView also leaves the yin-yang and start state alone.
     */
    public DMD_Capture(boolean _hasViewer) {
        hasViewer = _hasViewer;
    }

    /**
     * Keeps the default hasViewer of true.
     */
    public DMD_Capture() {
    }

    /**
     * Switches between rotator and handheld mode and brings the exposure menu in line. A saved HDR
     * choice (3) that is no longer allowed becomes auto (0), and the HDR entry is disabled in
     * handheld mode without handheld HDR. setHDRStatus then reapplies HDR to the camera, and the
     * engine learns the mode last.
     */
    public void setRotatorMode(boolean isRotator) {
        Globals.isRotatorMode = isRotator;
        // For example, leaving rotator mode on a device without handheld HDR turns running HDR
        // off. Entering rotator mode on a device with HDR support leaves the flag as it was.
        if (!Globals.isRotatorMode || !DMDHDR.isHDRSupported()) {
            this.mIsShootingHDR = (this.mIsShootingHDR && DMDHDR.handheldHDR());
        }

        if (mQuickActionExp != null) {
            int i = 0;
            int oldExp = mSelectedExpModeID;
            // i is the item's index, which lines up with the menu's radio button and container
            // lists.
            for (ActionItem item : mQuickActionExp.getListActionItems()) {

                // The test does not depend on the item, so a disallowed HDR selection is moved to
                // auto on the first pass.
                if (!DMDHDR.isHDRSupported() || (!Globals.isRotatorMode && !DMDHDR.handheldHDR())) {
                    if (oldExp == 3) {
                        mSelectedExpModeID = 0;
                    }
                }

                if (item.getActionId() == mSelectedExpModeID){
                    mImageViewExposure.setImageDrawable(item.getImage());
                    item.setSelected(true);
                }

                // oldExp is the ID from before this call. So when HDR was chosen and is now
                // disallowed, auto is checked and every other entry unchecked.
                if (oldExp == 3 && !Globals.isRotatorMode && !DMDHDR.handheldHDR()) {
                    if( item.getActionId() == 0 ){
                        item.setSelected(true);
                        mQuickActionExp.getListRadioButtons().get(i).setChecked(true);
                        mImageViewExposure.setImageDrawable(item.getImage());
                    }else{
                        item.setSelected(false);
                        mQuickActionExp.getListRadioButtons().get(i).setChecked(false);
                    }
                }

                if (item.getActionId() == 3 && !Globals.isRotatorMode && !DMDHDR.handheldHDR()) {
                    mQuickActionExp.getListContainers().get(i).setEnabled(false);
                    mQuickActionExp.getListRadioButtons().get(i).setEnabled(false);
                } else if (item.getActionId() == 3) {
                    mQuickActionExp.getListContainers().get(i).setEnabled(true);
                    mQuickActionExp.getListRadioButtons().get(i).setEnabled(true);
                }


                i++;
            }
        }
        // A false flag selects auto (0) even when locked exposure was chosen, so a mode switch
        // resets the exposure choice unless HDR stays on. Before initShooter, dmdCapture2 is null
        // and setHDRStatus returns without touching the menu.
        setHDRStatus(this.mIsShootingHDR);

        Core.setRotatorMode(Globals.isRotatorMode);

    }

    /**
     * Stored in a static field of Core, so the last callback set applies to all instances.
     */
    public void setCircleDetectionCallback(CircleDetectionCallback callback) {
        Core.circleCallback = callback;
    }

    /**
     * Gives the exposure button press feedback. The touched color is shown on down and cleared
     * once the finger leaves the view, and the menu opens only on a release that never left the
     * view. Returning true keeps the gesture's later events coming here.
     */
    private View.OnTouchListener mOnTouchListenerExposure = new View.OnTouchListener() {
        boolean isTouchInsideView;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    isTouchInsideView = true;
                    v.setBackgroundColor(
                            Core.mContext.getResources().getColor(
                                    Globals.getResourseIdByName(Core.mContext, "color", "color_wb_button_touched")));
                    break;

                case MotionEvent.ACTION_UP:
                    if (isTouchInsideView){
                        v.setBackgroundColor(Color.TRANSPARENT);
                        mQuickActionExp.show(v);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if ( (x < 0) || (y < 0) || (x >= v.getWidth()) || (y >= v.getHeight())) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        isTouchInsideView = false;
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Same press handling as the exposure button, but a release inside the view toggles HD. HD to
     * SD always works; SD to HD happens only when canShootHD allows it, otherwise nothing changes.
     */
    private View.OnTouchListener mOnTouchListenerHD = new View.OnTouchListener() {

        boolean isTouchInsideView;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    isTouchInsideView = true;
                    v.setBackgroundColor(
                            mContext.getResources().getColor(
                                    Globals.getResourseIdByName(mContext, "color", "color_wb_button_touched")));
                    break;

                case MotionEvent.ACTION_UP:
                    if (isTouchInsideView){
                        v.setBackgroundColor(Color.TRANSPARENT);
                        if(mIsShootingHD){
                            setResolutionSD();
                            mIsShootingHD = false;
                        }else if(canShootHD()){
                            setResolutionHD();
                            mIsShootingHD = true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if ( (x < 0) || (y < 0) || (x >= v.getWidth()) || (y >= v.getHeight())){
                        v.setBackgroundColor(Color.TRANSPARENT);
                        isTouchInsideView = false;
                    }
                    break;
            }
            return true;

        }
    };

    /**
     * Uses 90 for both maximum angles.
     */
    public int setLogo(byte[] logoData, float min_zenith, float min_nadir) {
        return setLogo(logoData, min_zenith, min_nadir, 90, 90);
    }

    /**
     * Returns 1 for any nonzero engine result and -1 for zero.
     */
    public int setLogo(byte[] logoData, float min_zenith, float min_nadir, float max_zenith, float max_nadir) {
        return (Core.setLogo(logoData, min_zenith, min_nadir, max_zenith, max_nadir) != 0 ? 1 : -1);
    }

    /**
     * When the camera is ready, schedules mRunnableStartCamera2 on mHandler unless stopCamera has
     * run since startCamera. stopCamera also removes a start that is still pending.
     */
    private DMDCamera2Callback mCamera2Callback = new DMDCamera2Callback() {

        @Override
        public void onCameraReady(boolean success) {
            if(!isStoppedCam)
                mHandler.postDelayed(mRunnableStartCamera2, 0);
        }
    };
    /**
     * Declared after the constructors but initialized before their bodies run, so the value from
     * the one-argument constructor wins.
     */
    private boolean hasViewer = true;

    /**
     * A Runnable base that carries the numeric id each anonymous subclass passes in.
     */
    private abstract class DebugRunnable implements Runnable {
        public int id = 0;
        DebugRunnable(int id) {
            this.id = id;

        }
    };

    /**
     * Finishes the camera start once DMD_Capture2 reports readiness. Without a camera it only
     * notifies the callback. With one it attaches the preview, lays out the guide, reads the focal
     * length and rebuilds the exposure menu. It then reconciles HD and HDR with the camera facing:
     * the front camera drops to SD and remembers HD, while the back camera restores HD and keeps
     * HDR only where supported.
     */
    private Runnable mRunnableStartCamera2 = new DebugRunnable(1) {
        @Override
        public void run() {

            try{
                // A missing camera is routed through the catch, so both failure paths clear
                // mIsCanUseCamera and the camera reference.
                if (!dmdCapture2.hasCamera())
                    throw new IllegalStateException("Camera returned null");

                mIsCanUseCamera = true;
            }catch(Exception e){
                mIsCanUseCamera = false;
                dmdCapture2.setCam(null);
            }

            if(mIsCanUseCamera){
                if(mIsCameraControlsShown)
                    mLinearLayoutIcons.setVisibility(View.VISIBLE);

                initCamera();
                updateCameraUI(mWidthCamera, mHeightCamera);
                dmdCapture2.calculateDefaultFocalLength();
                FocalLengthReader.readFocalLength(mIsFrontCamera);
                // The focal length just read reaches the engine on the frame that this render
                // request triggers.
                mIsUpdateF35 = true;
                mViewerGLView.requestRender();

                initializeExposureControl(mContext);

                if (mIsFrontCamera){
                    if (mIsShootingHD) {
                        setResolutionSD();
                        mWasShootingHD = true;
                    }
                } else {
                    if(mWasShootingHD){
                        setResolutionHD();
                        mWasShootingHD = false;
                    }
                    boolean isHDRSupported = ((Globals.isRotatorMode || DMDHDR.handheldHDR()) && (DMDHDR.isHDRSupported()));
                    mIsShootingHDR = (mIsShootingHDR && isHDRSupported);
                    dmdCapture2.setHDRStatus(mIsShootingHDR);
                }

                // A saved locked-exposure choice is applied to the newly opened camera.
                if (mSelectedExpModeID == 1) {
                    dmdCapture2.setAutoExposureLockStatus(true);
                }
            }

            if (mCallbackInterface != null) {
                mCallbackInterface.onCameraStarted();
            }



            // A choice made through setExposure* that could not be applied yet is applied now.
            // onExposureItemClicked resets EXPOSURE_USERCHOISE to -1 once it succeeds, so the
            // choice is not applied twice.
            if (Globals.EXPOSURE_USERCHOISE != -1) {
                if (Globals.EXPOSURE_USERCHOISE == 0) {
                    setExposureAuto();
                } else if (Globals.EXPOSURE_USERCHOISE== 1) {
                    setExposureLocked();
                } else if (Globals.EXPOSURE_USERCHOISE == 2) {
                    setExposureLockedOnFirst();
                } else if (Globals.EXPOSURE_USERCHOISE == 3) {
                    setExposureHDR();
                }
            }
        }
    };

    /**
     * False before initShooter, while dmdCapture2 is null.
     */
    public boolean isUltrawideSupported() {
        return dmdCapture2 != null && dmdCapture2.isUltrawideSupported();
    }

    /**
     * Selects a lens in the engine and refreshes the shot count and step angle. A switch to or
     * from the ultrawide lens also reopens the camera: the focal length is recalculated for the
     * next frame, the camera is stopped and dropped, and onResume opens it again, which leads back
     * to mRunnableStartCamera2.
     */
    public void setLens(int lensId) {
        Core.setLens(lensId,getAspectType());
        followShotCount();
        final int ultrawideId = Core.getUltrawideLensID();

        // For example, a switch from any lens to the ultrawide lens, or back from it, needs a
        // reset; a switch between two other lenses does not.
        final boolean requireCamReset = (lensId == ultrawideId) || (Globals.lastLensSelected == ultrawideId);
        dmdCapture2.setUltrawideMode(lensId == ultrawideId);

        if (requireCamReset) {
            dmdCapture2.calculateDefaultFocalLength();
            FocalLengthReader.readFocalLength(mIsFrontCamera);
            mIsUpdateF35 = true;
            mViewerGLView.requestRender();
        }

        if (requireCamReset) {
            if (dmdCapture2.hasCamera()) {
                dmdCapture2.stopPreview();
                dmdCapture2.setCam(null);
            }
            dmdCapture2.onResume();
        }
        // Recorded so the next call can tell whether it is leaving the ultrawide lens.
        Globals.lastLensSelected = lensId;
    }

    /**
     * Same as the five-argument form with the camera controls hidden.
     */
    public ViewGroup initShooter(
            Context context,
            CallbackInterfaceShooter callbackInterface,
            int displayRotation,
            boolean showYinYang
    ) {
        return initShooter(context, callbackInterface, displayRotation, showYinYang, false);
    }


    /**
     * Builds and returns the preview layout: the preview frame, a 1x1 viewer GL view whose frames
     * run the engine work, the yin-yang guide, the icon bar with the exposure button, and a
     * progress bar kept for stitching. It also prepares the engine folder, settings, screen
     * metrics, sensors and location listeners. The caller must attach the returned layout, and the
     * camera opens later in startCamera.
     */
    public ViewGroup initShooter(
            Context context,
            CallbackInterfaceShooter callbackInterface,
            int displayRotation,
            boolean showYinYang,
            boolean showCameraControls
    ) {
        mContext = context;
        // Set first: the rotator set-up below takes the application context from here.
        Core.mContext = mContext.getApplicationContext();
        mCallbackInterface = callbackInterface;
        // Originals go to the external cache directory until setExportOriFolder changes that.
        mOriFolderName = mContext.getExternalCacheDir().getPath();

        // The engine data folder. If it cannot be created, engineFolder stays null and Core.init2
        // receives null.
        String eng_path = mContext.getExternalFilesDir(null) + "/.dmddata/";
        boolean _exist;
        File _dir = new File(eng_path);
        if (!_dir.exists())
            _exist = _dir.mkdirs();
        else
            _exist = true;
        engineFolder = (_exist ? eng_path : null);

        // In rotator mode the shared RotatorManager is created now, using the application context
        // set above.
        if (Globals.isRotatorMode) {
            setRotatorSub();
        }
        // An HD change made before initShooter is written here and the request cleared, so the
        // loadSettings call below reads it back.
        if (updateHDSharedPref) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("DMDPref_Library", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("HD_MODE", mIsShootingHD);
            editor.commit();
        }
        updateHDSharedPref = false;


        // Handlers on the main looper deliver the callback notifications on the UI thread,
        // whichever thread triggers them.
        dmdCapture2 = new DMD_Capture2(mContext, mCamera2Callback);
        this.UIHandler = new Handler(mContext.getMainLooper());
        this.fakeSensorUIHandler = new Handler(mContext.getMainLooper());

        // These calls set mIsShootingHD, but loadSettings below overwrites it with the stored
        // HD_MODE, while Globals.IS_HD2 keeps the value chosen here.
        if (!Globals.IS_HD2) {
            setResolutionSD();
        } else {
            setResolutionHD();
        }
        // The yin-yang guide is hidden only when the engine reports a white-labeled build and the
        // caller passes false.
        mIsYinYangShown = (showYinYang || (!Core.isWhiteLabeled()));
        mIsCameraControlsShown = showCameraControls;
        mIsCapturing = false;

        loadSettings();

        dmdCapture2.setCamType(CameraCharacteristics.LENS_FACING_BACK);
        // File-name format for exported originals, down to milliseconds.
        mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss_SSS");
        // The context must be an Activity, or the cast throws.
        mDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(mDisplayMetrics);
        mIsAutoFocusSupported =
                context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        // set SCREEN_WIDTH and SCREEN_HEIGHT according to display orientation
        if (displayRotation == Surface.ROTATION_0 ||
                displayRotation == Surface.ROTATION_180) {
            // SCREEN_WIDTH is always the shorter portrait width. For example, a 1080x2340 display
            // at ROTATION_90 reports 2340x1080, and the swap gives width 1080, height 2340 and
            // aspect about 2.17.
            Globals.SCREEN_WIDTH = mDisplayMetrics.widthPixels;
            Globals.SCREEN_HEIGHT = mDisplayMetrics.heightPixels;
        } else {
            Globals.SCREEN_WIDTH = mDisplayMetrics.heightPixels;
            Globals.SCREEN_HEIGHT = mDisplayMetrics.widthPixels;
        }
        Globals.SCREEN_ASPECT_RATIO = (double) Globals.SCREEN_HEIGHT / (double) Globals.SCREEN_WIDTH;

        // Sensor data arrives through mSensorServiceCallback. The service starts in startCamera
        // when no camera is open, and after an export when there is no viewer.
        mSensorService = new SensorService(context, mSensorServiceCallback);

        mRelativeLayoutPreview = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        mRelativeLayoutPreview.setLayoutParams(params);

        mLinearLayoutIcons = new LinearLayout(context);
        mLinearLayoutIcons.setId(mLinearLayoutIconsID);
        // Tablets get a vertical icon column in the bottom-right corner; phones get a full-width
        // row along the bottom.
        if (Globals.isTablet()) {
            mLinearLayoutIcons.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout.LayoutParams iconsParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iconsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mLinearLayoutIcons.setLayoutParams(iconsParams);
        } else {
            mLinearLayoutIcons.setOrientation(LinearLayout.HORIZONTAL);

            RelativeLayout.LayoutParams iconsParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mLinearLayoutIcons.setLayoutParams(iconsParams);
        }


        // camera preview container sized to a 9:16 frame
        FrameLayout previewFrame = new FrameLayout(mContext);
        FrameLayout.LayoutParams previewParams;
        // Taken from the system display metrics in the current orientation, not from the
        // rotation-adjusted Globals values.
        int scrW = Resources.getSystem().getDisplayMetrics().widthPixels;
        int scrH = Resources.getSystem().getDisplayMetrics().heightPixels;

        // Both tests compare the same ratio, so the frame takes the full height whenever the
        // screen is narrower than 9:16. For example, 1080x2340 gives 1316.25 > 1080, so the frame
        // is 1316x2340 and wider than the screen. A 1200x1920 screen gives 1080 < 1200, so the
        // frame is 1200 wide and 2133 tall.
        boolean useHeight = (scrW < scrH * 9.0 / 16.0 && scrH > scrW * 16.0 / 9.0);
        if (useHeight) {
            previewParams = new FrameLayout.LayoutParams(
                    (int) (scrH * 9.0 / 16.0),
                    scrH);
        } else {
            previewParams = new FrameLayout.LayoutParams(
                    scrW,
                    (int) (scrW * 16.0 / 9.0));
        }

        dmdCapture2.getCameraPreview().setLayoutParams(previewParams);
        previewFrame.addView(dmdCapture2.getCameraPreview());

        RelativeLayout.LayoutParams previewFrameParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previewFrame.setLayoutParams(previewFrameParams);
        previewFrameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        previewFrameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mRelativeLayoutPreview.addView(previewFrame);
        dmdCapture2.initHDRStuff(mContext, mRelativeLayoutPreview);


        // The viewer view is 1x1 and renders only when dirty, so each requestRender runs one
        // onDrawFrame that does engine work.
        mViewerGLView = new ViewerGLView(context, mRenderer);
        RelativeLayout.LayoutParams viewerParams = new RelativeLayout.LayoutParams(1, 1);
        viewerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mViewerGLView.setLayoutParams(viewerParams);

        mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mViewerGLView.disableBufferSwap();
        if (mViewerGLView.getParent() == null ) {
            mRelativeLayoutPreview.addView(mViewerGLView);
        }
        // Reads the focal length before the engine exists; the set-up in onDrawFrame then passes
        // it to Core.setF35.
        FocalLengthReader.readFocalLength(mIsFrontCamera);
        // Makes the first frame of the viewer view initialize the engine.
        mIsInit = true;
        mIsRelease = false;

        mYinYangGLView = new YinYangGLView(context);
        mYinYangGLView.setIsGyroscope(mSensorService.hasGyroscope());
        mYinYangGLView.setZOrderOnTop(true);
        mYinYangGLView.setVisibility(mIsYinYangShown ? View.VISIBLE : View.GONE);

        // set size and margins for `YinYangGLView` based on screen size in portrait orientation
        int yinYangLeftRightMargin = (int) Math.round(Globals.SCREEN_WIDTH * (1.5 / 24));
        // For example, on a 1080-wide phone at scale 1 the margin is round(1080*1.5/24) = 68. The
        // guide is then 944 wide and round(944*30/112) = 253 tall. The top margin is a quarter of
        // SCREEN_HEIGHT (42.75/171), so 585 for 2340. Tablets use half that height ratio.
        double yyRatio = Globals.isTablet() ? (15 / 112d) : (30 / 112d);
        int yinYangHeight = (int) Math.round(
                (Globals.SCREEN_WIDTH - (2 * yinYangLeftRightMargin)) *
                        yyRatio * Globals.SCALE_YINYANG
        );
        RelativeLayout.LayoutParams yinYangParams = new RelativeLayout.LayoutParams(
                Globals.SCREEN_WIDTH - (2 * yinYangLeftRightMargin),
                yinYangHeight);
        yinYangParams.topMargin = (int) (Globals.SCREEN_HEIGHT * (42.75 / 171));
        yinYangParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        yinYangParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mYinYangGLView.setLayoutParams(yinYangParams);
        mRelativeLayoutPreview.addView(mYinYangGLView);


        this.mRelativeLayoutPreview.addView(mLinearLayoutIcons);

        mLinearLayoutIcons.setFocusable(false);
        mLinearLayoutIcons.setVisibility(mIsCameraControlsShown ? View.VISIBLE : View.GONE);
        // With a stored HDR choice, auto white balance starts unlocked; exposure lock is cleared
        // the same way further down.
        if (mIsShootingHDR) {
            dmdCapture2.setAutoWhiteBalanceLockStatus(false);
        }
        // The menu starts empty. initializeExposureControl fills it from mExposureManager's items
        // once the camera is known.
        mExposureManager = new ExposureManager(context);
        mQuickActionExp = new QuickAction(context);
        mQuickActionExp.setTitle(
                context.getResources().getString(
                        Globals.getResourseIdByName(context, "string","exp")));
        mQuickActionExp.setAnimStyle(3);
        mImageViewExposure = new ImageView(context);
        mImageViewExposure.setOnTouchListener(mOnTouchListenerExposure);
        mImageViewExposure.setId(mImageViewExposureID);
        LinearLayout.LayoutParams exposureButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // On phones the buttons share the row by weight; on tablets the column is spaced with a
        // bottom margin.
        if (!Globals.isTablet())
            exposureButtonParams.weight = 1;
        else
            exposureButtonParams.bottomMargin = 10;
        mImageViewExposure.setImageDrawable(
                context.getResources().getDrawable(
                        Globals.getResourseIdByName(context,
                                "drawable",
                                "exp_auto")));
        mImageViewExposure.setLayoutParams(exposureButtonParams);

        // Menu taps go through onExposureItemClicked, the same path the setExposure* methods use.
        mQuickActionExp.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ActionItem actionItem = source.getActionItem(pos);
                onExposureItemClicked(actionItem, pos);
            }
        });

        if (mIsShootingHDR) {
            dmdCapture2.setAutoExposureLockStatus(false);
        }

        // Index 0 keeps the exposure button first in the icon bar.
        mLinearLayoutIcons.addView(mImageViewExposure, 0);

        // initialize `ORI_FOLDER_NAME` from the application label
        Globals.ORI_FOLDER_NAME = context.getString(context.getApplicationInfo().labelRes);

        // Bound to the calling thread's looper; finish, reset and release runnables are posted
        // here.
        mHandler = new Handler();

        // The image queue is static, so it is created once and then shared by every later
        // instance.
        if (Globals.mListImageItems == null) {
            Globals.mListImageItems = new LinkedList<ImageItem>();
        }

        // Created but not attached. switchView adds it while stitching, and the finish and reset
        // paths remove it.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mProgressBar.setLayoutParams(progressBarParams);

        // Both flags are fixed to true here, so the location manager and both listeners are
        // created.
        boolean hasFineLocation = true;
        boolean hasNetworkLocation = true;
        if (!hasFineLocation && !hasNetworkLocation) {
            mLocationManager = null;
        } else {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // initialize `mLocationListenerGPS`
        if (hasFineLocation) {
            // A GPS fix is always stored and marks the location as GPS. Each fix starts a
            // reverse-geocoding task for the place name and description used in the panorama
            // metadata.
            mLocationListenerGPS = new LocationListener() {
                public void onLocationChanged(Location location) {
                    Globals.LOCATION_LONGITUDE = location.getLongitude();
                    Globals.LOCATION_LATITUDE = location.getLatitude();
                    Globals.LOCATION_ALTITUDE = location.getAltitude();
                    Globals.LOCATION_TIME = location.getTime();
                    Globals.LOCATION_IS_GPS = true;

                    GetLocationName getLocationName = new GetLocationName(context);
                    getLocationName.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, Globals.LOCATION_LATITUDE,
                            Globals.LOCATION_LONGITUDE
                    );
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
        }

        // initialize `mLocationListenerNetwork`
        if (hasNetworkLocation) {
            // A network fix replaces the stored location only if that location is not from GPS,
            // the GPS time is 0, or this fix is more than two minutes newer. For example, after a
            // GPS fix at time T, a network fix at T+90000 ms is ignored, and one at T+120001 ms
            // wins and clears LOCATION_IS_GPS.
            mLocationListenerNetwork = new LocationListener() {
                public void onLocationChanged(Location location) {
                    boolean isUpdate = false;
                    if (!Globals.LOCATION_IS_GPS) {
                        isUpdate = true;
                    } else if (Globals.LOCATION_TIME == 0 ||
                            location.getTime() - Globals.LOCATION_TIME > 120000) {
                        // two minutes after GPS
                        isUpdate = true;
                    }

                    if (isUpdate) {
                        Globals.LOCATION_LONGITUDE = location.getLongitude();
                        Globals.LOCATION_LATITUDE = location.getLatitude();
                        Globals.LOCATION_ALTITUDE = location.getAltitude();
                        Globals.LOCATION_TIME = location.getTime();
                        Globals.LOCATION_IS_GPS = false;

                        GetLocationName getLocationName = new GetLocationName(context);
                        getLocationName.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, Globals.LOCATION_LATITUDE,
                                Globals.LOCATION_LONGITUDE);
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
        }

        // Incremental stitching during capture is enabled on multi-core devices;
        // setStitchingAfterShooting can change it later.
        if (Globals.getNumCores() > 1) {
            Globals.IS_STITCH_WHILE_SHOOTING = true;
        }

        return mRelativeLayoutPreview;
    }

    /**
     * Applies an exposure choice and returns whether it took effect. HDR (3) is refused in
     * handheld mode without handheld HDR: its radio button is unchecked and false is returned.
     * Otherwise the callback hears the mode and the menu selection moves to this item. The
     * camera's HDR is turned off, then on again for 3 where supported. Only mode 1 stays locked,
     * and the choice is saved.
     */
    private boolean onExposureItemClicked(ActionItem actionItem, int pos) {
        // HDR can only be selected in rotator mode or when handheld HDR is available
        if ((Globals.isRotatorMode || DMDHDR.handheldHDR()) || actionItem.getActionId() != 3) {
            if (mCallbackInterface != null) {
                switch (actionItem.getActionId()){
                    case 0:
                        mCallbackInterface.onExposureChanged(ExposureMode.AUTO);
                        break;
                    case 1:
                        mCallbackInterface.onExposureChanged(ExposureMode.LOCKED);
                        break;
                    case 2:
                        mCallbackInterface.onExposureChanged(ExposureMode.LOCKED_START);
                        break;
                    case 3:
                        mCallbackInterface.onExposureChanged(ExposureMode.HDR);
                        break;
                    default:
                        mCallbackInterface.onExposureChanged(ExposureMode.AUTO);
                        break;
                }
            }

            int i = 0;
                for (ActionItem item : mQuickActionExp.getListActionItems()) {
                    if (item.getActionId() != actionItem.getActionId()) {
                        item.setSelected(false);
                        mQuickActionExp.getListRadioButtons().get(i).setChecked(false);
                    } else {
                        item.setSelected(true);
                        mQuickActionExp.getListRadioButtons().get(i).setChecked(true);
                    }

                    i++;
                }


                // Camera settings change only while a preview exists. The choice is still stored
                // and saved without one, and mRunnableStartCamera2 applies locked or HDR choices
                // when the camera starts.
                if (dmdCapture2.hasPreview()) {
                    this.mIsShootingHDR = false;
                    dmdCapture2.setHDRStatus(mIsShootingHDR);

                    if (actionItem.getActionId() == 1) {
                        dmdCapture2.setAutoExposureLockStatus(actionItem.getActionId() == 1);
                    } else if (actionItem.getActionId() == 3) {
                        dmdCapture2.setAutoExposureLockStatus(false);
                        this.mIsShootingHDR = isHDRSupported();
                        dmdCapture2.setHDRStatus(mIsShootingHDR);
                    }
                }
                mImageViewExposure.setImageDrawable(actionItem.getImage());
                mSelectedExpModeID = actionItem.getActionId();
                // Repeated for every outcome, so only mode 1 leaves exposure locked now. Mode 2
                // locks later, in startCapturing.
                dmdCapture2.setAutoExposureLockStatus(mSelectedExpModeID == 1);
                saveSettings();
                // Clears a pending setExposure* choice so that mRunnableStartCamera2 does not
                // apply it again.
                Globals.EXPOSURE_USERCHOISE = -1;
                return true;
        } else {
            // The refused HDR entry is unchecked by its menu position.
            mQuickActionExp.getListRadioButtons().get(pos).setChecked(false);
            return false;
        }
    }


    /**
     * Converted by RotatorManager.convertSpeedFormat into the rotator's own speed type.
     */
    public enum VRkitSpeed {
        VRkitSpeed20s,
        VRkitSpeed40s,
        VRkitSpeed60s,
        VRkitSpeed10s,
        DeviceDefault
    }

    /**
     * Passed to the engine by ordinal, so the order of the constants is part of that contract and
     * must not change.
     */
    public enum ReducedShots {
        Normal_0_40,
        Reduced_0_20,
        Reduced_0_10,
        Reduced_0_07,
        Extended_0_60,
        Extended_0_65,
        Extended_0_70,
        Extended_0_75,
        Extended_0_80
    }

    /**
     * Kept so that a RotatorManager created later starts with the chosen speed.
     */
    private VRkitSpeed speed = VRkitSpeed.VRkitSpeed20s;
    /**
     * Kept for a manager created later, and forwarded at once if one already exists.
     */
    private IDMDRotator externalRotatorController = null;

    public void setRotatorController(IDMDRotator externalRotatorController) {
        this.externalRotatorController = externalRotatorController;
        if (rotatorManager != null) {
            rotatorManager.setExternalRotator(externalRotatorController);
        }
    }

    /**
     * dfspeed is the rotator speed in radians per second, and dfstep is the yaw the gyro faker
     * advances per 10 ms tick. For example, 30 deg/s gives dfspeed ≈ 0.5236 and dfstep ≈ 0.005236
     * rad, which is 0.3° per tick. Without a manager only the enum is stored.
     */
    public void setRotatorSpeed(final VRkitSpeed speed) {
        this.speed = speed;
        IDMDRotator.DMDRotatorSpeed rSpeed = RotatorManager.convertSpeedFormat(speed);
        if (rotatorManager != null) {
            rotatorManager.setSpeed(rSpeed);
            dfspeed = d2r * rotatorManager.getSpeedDegsPerSec();
            dfstep = dfspeed * 0.01;
        }
    }


    /**
     * Creates the shared RotatorManager once with the current controller, speed, step angle and
     * options. It then installs a delegate bound to this instance on every call, which replaces
     * the delegate of an earlier instance.
     */
    private void setRotatorSub() {
        if (rotatorManager == null) {
            rotatorManager = new RotatorManager(Core.mContext);
            rotatorManager.setExternalRotator(this.externalRotatorController);
            rotatorManager.setSpeed(RotatorManager.convertSpeedFormat(speed));
            rotatorManager.setAngle(Globals.rotationAngle);
            rotatorManager.prepareForOptions(Core.mContext);
            dfspeed = d2r * rotatorManager.getSpeedDegsPerSec();
            dfstep = dfspeed * 0.01;
        }
        final DMD_Capture self = this;
        rotatorManager.setDelegate(new RotatorManagerDelegate() {
            @Override
            public void onRotatorConnected() {
                // The speed is read again on connection so the faker's step matches the manager's
                // current degrees per second.
                self.mCallbackInterface.onRotatorConnected();
                if (rotatorManager != null) {
                    self.dfspeed = d2r * rotatorManager.getSpeedDegsPerSec();
                    self.dfstep = self.dfspeed * 0.01;
                }
            }

            @Override
            public boolean onRotatorDisconnected() {
                self.mCallbackInterface.onRotatorDisconnected();
                // Reconnects one second later while rescans are allowed. stopCamera and
                // prepareFlipMode disallow rescans before disconnecting on purpose, so those
                // disconnects are not retried.
                if (self.allowRescan) {
                    self.UIHandler.postDelayed(new DebugRunnable(12) {
                        @Override
                        public void run() {
                            if (Globals.isRotatorMode && self.allowRescan) {
                                try {
                                    rotatorManager.startBluetoothConnection();
                                } catch (Exception e) {}
                            }
                        }
                    }, 1000);
                }
                return false;
            }

            @Override
            public void onRotatorStartedRotating() {
                self.mCallbackInterface.onStartedRotating();
                // The rotation started by startShooting runs before capture and fakes no gyro
                // data. Rotations during capture start the faker so the engine sees the turn.
                if (!isFirstRotation) {
                    self.startFakingRotateGyro();
                }
            }

            @Override
            public void onRotatorFinishedRotating(@Nullable UUID commandID) {
                // During capture, the end of a rotation marks the rotator's half of the
                // forceCapture condition.
                if (!isFirstRotation) {
                    self.stopFakingRotateGyro();
                }
                self.mCallbackInterface.onFinishedRotating();
                // When the first rotation ends, capture starts on the UI handler, unless
                // stopShooting or finishShooting has run in the meantime.
                if (isFirstRotation) {
                    UIHandler.post(new DebugRunnable(13){
                        @Override
                        public void run() {
                            if (!shootingStopped) {
                                self.startShootingSub();
                            }
                        }
                    });
                }
                isFirstRotation = false;
            }

            @Override
            public void onRotatorFailedToConnect(List<IDMDRotator.DMDRotatorError> errors) {
                Log.e("dmd_lib", errors.toString());
            }
        });
    }

    /**
     * The bar's measured height, so 0 until layout has run.
     */
    public int getControlsHeight() {
        if (mIsCameraControlsShown) {
            return mLinearLayoutIcons.getHeight();
        } else {
            return 0;
        }
    }


    /**
     * Connects the rotator in rotator mode. It creates or rebinds the manager, allows rescans and
     * starts Bluetooth, then asks the next frame to start the gyro faker once the engine is up. It
     * does nothing in handheld mode.
     */
    public void setRotator() {
        if (Globals.isRotatorMode) {
            this.setRotatorSub();
            this.allowRescan = true;

            try {
                rotatorManager.startBluetoothConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.mIsInitFakingGyro = true;

            mViewerGLView.requestRender();
        }
    }

    /**
     * Defaults are auto exposure, HD on and HDR off. The stored HD choice replaces the one set
     * earlier in initShooter.
     */
    private void loadSettings() {
        SharedPreferences sharedPreferences =
                mContext.getSharedPreferences("DMDPref_Library",Context.MODE_PRIVATE);
        mSelectedExpModeID = sharedPreferences.getInt("EXP_MODE", 0); //0 auto, 3 hdr
        mIsShootingHD = sharedPreferences.getBoolean("HD_MODE", true); // default on
        mIsShootingHDR = sharedPreferences.getBoolean("HDR_MODE", false); // default off
        mWasShootingHDR = sharedPreferences.getBoolean("WAS_HDR_MODE", false);
        mWasShootingHD = sharedPreferences.getBoolean("WAS_HD_MODE", false);
    }

    /**
     * Uses the application context, so settings are saved after an equirectangular export too.
     */
    private void saveSettings() {
        // Nothing is saved until initShooter has set the application context.
        if (Core.mContext == null) return;
        SharedPreferences sharedPreferences =
                Core.mContext.getSharedPreferences("DMDPref_Library",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("EXP_MODE", mSelectedExpModeID);
        editor.putBoolean("HD_MODE", mIsShootingHD);
        editor.putBoolean("HDR_MODE", mIsShootingHDR);
        editor.putBoolean("WAS_HDR_MODE", mWasShootingHDR);
        editor.putBoolean("WAS_HD_MODE", mWasShootingHD);
        editor.commit();
    }

    /**
     * Attaches the open camera to the preview with background color 0; it does nothing without a
     * camera.
     */
    private void initCamera() {
        if ( dmdCapture2.hasCamera() == false ) {
            return;
        }

        dmdCapture2.setBackgroundColor(0);
        dmdCapture2.setPreviewCamera(dmdCapture2.getCam());

    }


    /**
     * Stores the camera area size and, when a camera is open, lays the yin-yang guide out against
     * the preview fitted inside width x height. The preview ratio is width over height on phones
     * and height over width on tablets. For example, a 1920x1080 preview gives 1.778 and a
     * 1080x2340 parent gives 2.167, so the fit is 1080x1920. The guide is then 944x253 with a top
     * margin of 480.
     */
    public void updateCameraUI(int width, int height) {
        mWidthCamera = width;
        mHeightCamera = height;

        if ( dmdCapture2.hasCamera() == false ) {
            return;
        }
        // read the current preview size
        mCameraPreviewSizeWidth = dmdCapture2.getPreviewSize().getWidth();
        mCameraPreviewSizeHeight = dmdCapture2.getPreviewSize().getHeight();
        // Both formats are fixed to JPEG, which decides the loadImage branch in onDrawFrame and
        // stitch.
        mCameraPreviewFormat  = ImageFormat.JPEG;
        mCameraPictureFormat  = ImageFormat.JPEG;

        // compute the preview layout size from the preview aspect ratio
        double previewRatio = Globals.isTablet() ?
                (double) mCameraPreviewSizeHeight / (double) mCameraPreviewSizeWidth :
                (double) mCameraPreviewSizeWidth / (double) mCameraPreviewSizeHeight;
        double parentViewRatio = (double) height / (double) width;
        int previewLayoutWidth = width;
        int previewLayoutHeight = height;
        if (previewRatio < parentViewRatio) {
            previewLayoutWidth = width;
            previewLayoutHeight = (int) ((double) previewLayoutWidth * previewRatio);
        } else if (previewRatio > parentViewRatio) {
            previewLayoutHeight = height;
            previewLayoutWidth = (int) ((double) previewLayoutHeight * (1 / previewRatio));
        }
        // The layout itself always fills its parent; the fitted size is used only for the guide.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        mRelativeLayoutPreview.setLayoutParams(params);

        // resize `mYinYangGLView`: modify size and margins based on camera preview size
        int yinYangLeftRightMargin = (int) Math.round(previewLayoutWidth * (1.5 / 24));
        double yyRatio = Globals.isTablet() ? (15 / 112d) : (30 / 112d);
        int yinYangHeight = (int) Math.round(
                (previewLayoutWidth - (2 * yinYangLeftRightMargin)) *
                        yyRatio * Globals.SCALE_YINYANG
        );
        RelativeLayout.LayoutParams yinYangParams = new RelativeLayout.LayoutParams(
                previewLayoutWidth - (2 * yinYangLeftRightMargin),
                yinYangHeight);
        yinYangParams.topMargin = (int) (previewLayoutHeight * (42.75 / 171));
        yinYangParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        yinYangParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mYinYangGLView.setLayoutParams(yinYangParams);
    }

    /**
     * Resumes the capture hardware. It reconnects the rotator in rotator mode, registers GPS and
     * network updates every 3 s, and seeds the location from the last GPS fix. It then opens the
     * camera with onResume, whose readiness callback runs mRunnableStartCamera2. Location errors
     * are swallowed, so missing permissions only mean no location.
     */
    @SuppressLint("MissingPermission")
    public void startCamera(Context context, int width, int height) {
        mContext = context;
        if (Globals.isRotatorMode) {
            this.allowRescan = true;
            try {
                rotatorManager.startBluetoothConnection();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("dmd_lib", e.getMessage());
            }
            this.mIsInitFakingGyro = true;
            mViewerGLView.requestRender();
        }

        this.isStoppedCam = false;
        mWidthCamera = width;
        mHeightCamera = height;
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 3000, 0, mLocationListenerGPS);
        } catch (Exception ignored) {}
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 3000, 0, mLocationListenerNetwork);
        } catch (Exception ignored) {}

        // check last known location
        Location location = null;
        try {
            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException exc) {
            exc.printStackTrace();
        } catch (Exception exc2) {}

        if (location != null) {
            mLocationListenerGPS.onLocationChanged(location);
        }

        // When no camera is open, as at first start or after stopCamera, the viewer and yin-yang
        // views resume, the sensors start and one verticality report is forced.
        if ( dmdCapture2.hasCamera() == false ) {
            mIsRelease = false;
            // A fresh engine set-up is requested only if a release cleared the engine.
            if (mIsCoreInitialized == false) {
                mIsInit = true;
            }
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
     * Prepares a switch between rotator and handheld mode. In rotator mode it disconnects the
     * rotator with rescans off and stops the gyro faker. It ends a capture or pending stitch the
     * same way stopCamera does, then applies the new mode and reconnects if that mode is rotator.
     */
    public void prepareFlipMode(boolean isSDKRotator) {
        if (Globals.isRotatorMode) {
            this.allowRescan = false;
            boolean hasRotator = false;
            try {
                hasRotator = rotatorManager.isRotatorConnected();
            } catch (Exception e) {
                e.printStackTrace();
                hasRotator = false;
            }

            if (hasRotator) {
                try {
                    rotatorManager.stopBluetoothConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.stopFakingGyro();

        }

        // A running capture is reset. After capture, a stitch waiting for the end of shooting is
        // abandoned, and with incremental stitching a pending stitch is left to finish.
        if (!mIsCapturing) {
            if (mIsStitch) {
                if (Globals.IS_STITCH_WHILE_SHOOTING == false) {
                    mIsStitch = false;
                    resetCapturing(3);
                    if (mProgressBar.getParent() != null) {
                        mRelativeLayoutPreview.removeView(mProgressBar);
                    }
                }
            }
        } else {
            resetCapturing(3);
        }

        this.setRotatorMode(isSDKRotator);
        this.setRotator();
    }

    /**
     * Stops the session in order. The rotator and faker stop first, then the pending camera start
     * is removed and settings are saved. Location, sensors and the yin-yang view pause next, and
     * any capture is ended. The camera preview is stopped and released last, before
     * onCameraStopped.
     */
    @SuppressLint("MissingPermission")
    public void stopCamera() {

        if (Globals.isRotatorMode) {
            boolean hasRotator = false;
            try {
                hasRotator = rotatorManager.isRotatorConnected();
            } catch (Exception e) {
                e.printStackTrace();
                hasRotator = false;
            }

            if (hasRotator) {
                try {
                    this.allowRescan = false;
                    rotatorManager.stopBluetoothConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.stopFakingGyro();

        }
        // Marks the camera as stopped so that a late onCameraReady schedules no start.
        this.isStoppedCam = true;
        mHandler.removeCallbacks(mRunnableStartCamera2);

        saveSettings();

        try {
            mLocationManager.removeUpdates(mLocationListenerGPS);
            mLocationManager.removeUpdates(mLocationListenerNetwork);
        } catch (Exception ignored) {}
        mSensorService.stopService();
        mYinYangGLView.onPause();

        if (!mIsCapturing) {
            if (mIsStitch) {
                if (Globals.IS_STITCH_WHILE_SHOOTING == false) {
                    mIsStitch = false;
                    resetCapturing(3);
                    if (mProgressBar.getParent() != null) {
                        mRelativeLayoutPreview.removeView(mProgressBar);
                    }
                }
            }
        } else {
            resetCapturing(3);
        }

        if ( dmdCapture2.hasCamera() == true ) {
            dmdCapture2.stopPreview();
            dmdCapture2.lockCam();
            dmdCapture2.setPreviewCamera(null);
            dmdCapture2.releaseCam();
            dmdCapture2.setCam(null);
        }

        if (mCallbackInterface != null) {
            mCallbackInterface.onCameraStopped();
        }
    }

    public void StopRenderer() {
        mViewerGLView.endRenderLoop();
    }
    boolean requestStop = false;
    /**
     * Runs the engine work that other methods request. Each flag set elsewhere is consumed here,
     * in onDrawFrame, after requestRender.
     */
    private GLSurfaceView2.Renderer mRenderer = new GLSurfaceView2.Renderer() {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void willDestroy() {
        }
        // Loads queued images into the engine, at most mNumberCarriedImages of them, then finishes
        // stitching and stores the first shot's heading. Images in formats other than NV21 and
        // JPEG are polled and dropped. The queue and the counter are cleared afterwards, so
        // leftover images are discarded.
        private void stitch() {
            ImageItem imageItem;
            while (Globals.mNumberCarriedImages > 0 &&
                    Globals.mListImageItems.size() > 0) {
                // acquire a `ImageItem` from the list
                imageItem = Globals.mListImageItems.poll();
                Globals.mNumberCarriedImages--;
                if(imageItem.getImageFormat() == ImageFormat.NV21) {
                        Core.loadImage(imageItem.getData(),
                                imageItem.getWidth(), imageItem.getHeight(),
                                imageItem.getRoll(), imageItem.getPitch(),
                                imageItem.getYaw1(), imageItem.getYaw2());
                }else if(imageItem.getImageFormat() == ImageFormat.JPEG){
                        Core.loadImage(imageItem.getData(),
                                imageItem.getData().length, 0,
                                imageItem.getRoll(), imageItem.getPitch(),
                                imageItem.getYaw1(), imageItem.getYaw2());
                }

            }
            Core.finishStitching();
            Globals.LOCATION_FIRST_SHOT_HEADING = Core.getHeading(Globals.LOCATION_FIRST_SHOT_DIRECTION);
            Globals.mListImageItems.clear();
            Globals.mNumberCarriedImages = 0;
        }

        // Compares the stored app version with the installed one. It returns 0 when nothing was
        // stored, 1 when code and name both match, and 2 when either differs, so a first run gives
        // 0 and an update gives 2. The installed version is stored in every case.
        private int getAppStatus() {
            int status = -1;
            int currentVersionCode = -1;
            String currentVersionName = "";
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), 0);
                currentVersionName = pInfo.versionName;
                currentVersionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
                ignored.getMessage();
            }

            SharedPreferences sharedPreferences =
                    mContext.getSharedPreferences("DMDPref_Library",Context.MODE_PRIVATE);
            int lastVersionCode = sharedPreferences.getInt("CurrentVCode", -1);
            String lastVersionName = sharedPreferences.getString("CurrentVName", "");
            if (lastVersionName == null) {
                lastVersionName = "";
            }

            if (lastVersionCode == -1 || lastVersionName.equals("")) {
                status = 0;
            } else {
                status = (lastVersionCode == currentVersionCode && lastVersionName.equals(currentVersionName))
                        ? 1 : 2;
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("CurrentVCode", currentVersionCode).apply();
            editor.putString("CurrentVName", currentVersionName).apply();
            editor.commit();
            return status;
        }

        // Deletes every file and subfolder under the folder, but leaves the folder itself.
        private void deleteRecursively(final String folder) {
            File dir = new File(folder);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File tmp = new File(dir, children[i]);
                    if (tmp.isFile()) {
                        tmp.delete();
                    } else if (tmp.isDirectory()) {
                        deleteRecursively(tmp.getAbsolutePath());
                        tmp.delete();
                    }
                }
            }
        }
        @Override
        public void onDrawFrame(GL10 gl) {
            // One-time engine set-up on the first frame after initShooter, or after a release and
            // startCamera. It reads the maximum texture size, using 2048 if that fails, and wipes
            // engine data on a first run or after an update. It then initializes the engine with
            // the shot quality, folder, 8K permission, aspect, focal length and orientation.
            if (mIsInit) {
                mIsInit = false;
                try {
                    int maxTextureSize[] = new int[1];
                    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
                    Globals.MAX_TEXTURE = maxTextureSize[0];
                } catch (Exception e) {
                    Globals.MAX_TEXTURE = 2048;
                }

                Core.setRotatorMode(Globals.isRotatorMode);

                int appStatus = getAppStatus();
                if (appStatus == 2 || appStatus == 0) {
                    deleteRecursively(engineFolder);
                }

                Core.init2(Globals.getNCCLevel(), engineFolder, Globals.is8KAllowed(), getAspectType());
                Globals.logWriteLine(mContext, "set: FL="+Globals.FOCAL_LENGTH);
                Core.setF35(Globals.FOCAL_LENGTH);
                Core.setIsLandscapeShot(Globals.isTablet());
                Core.set();
                mIsCoreInitialized = true;

            }
            // Rotator mode starts the gyro faker only once the engine exists, with the fake rates
            // zeroed first.
            if (mIsCoreInitialized && Globals.isRotatorMode && mIsInitFakingGyro) {
                mIsInitFakingGyro = false;
                synchronized(gyroData) {
                    gyroData[0] = gyroData[1] = gyroData[2] = 0;
                    startFakingGyro();
                }
            }
            if (mIsUpdateF35) {
                mIsUpdateF35 = false;
                if (mIsCoreInitialized) {
                    Globals.logWriteLine(mContext, "set: FL="+Globals.FOCAL_LENGTH);
                    Log.e("AMS","set: FL="+Globals.FOCAL_LENGTH);
                    Core.setF35(Globals.FOCAL_LENGTH);
                }
            }

            // Only one branch runs per frame, in this order: full equirectangular export,
            // rectangle export, reset, then normal capture work. Each export calls Core.set and
            // posts mRunnableFinishedGeneratingImage.
            if (mIsGenEqui) {
                mIsGenEqui = false;
                Core.genEqui(mEquiPath, mEquiHeight, mEquiWidth, mEquiMaxWidth, mEquiCenter,
                        mLogoZenith, mLogoNadir, equiSpherical, mFillEqui);
                Core.set();
                mHandler.post(mRunnableFinishedGeneratingImage);
            } else if (mIsGenEquiRect || mIsGenEquiRectNonHDR) {
                mIsGenEquiRect = false;
                if (mIsGenEquiRectNonHDR) {
                    mIsGenEquiRectNonHDR = false;
                    Core.genEquiRectNonHDR(mEquiPath, mEquiHeight);
                } else {
                    Core.disableReset();
                    Core.genEquiRect(mEquiPath, mEquiHeight);
                }
                Core.set();
                mHandler.post(mRunnableFinishedGeneratingImage);
            } else if (mIsReset) {
                mIsReset = false;
                Core.set();
                // a start made before this reset frame is given to the engine again
                if (mIsTellEngineToStartStitching) {
                    Core.startShooting();
                }
                mHandler.post(mFinishedReset);

            } else {

                // Runs once per capture, on the first normal frame after startCapturing.
                if (mIsTellEngineToStartStitching) {
                    mIsTellEngineToStartStitching = false;
                    if (Core.canUseSavePath()) {
                        Core.setSavePath(mPanoramaPath);
                    }
                    Core.beginStitching(Globals.getPanoHeight(), Globals.FOVX_MAX);
                }
                // Loads at most one queued image per frame and asks for another frame while images
                // remain, which spreads the stitching work across frames.
                if (mIsStitchCurrentImage) {
                    mIsStitchCurrentImage = false;

                    if (Globals.mListImageItems != null && Globals.mListImageItems.size() > 0 &&
                            Globals.mNumberCarriedImages > 0) {
                            // acquire a `ImageItem` from the list
                            ImageItem imageItem = Globals.mListImageItems.poll();
                            Globals.mNumberCarriedImages--;
                            // NV21 items pass pixel width and height. JPEG items pass the byte
                            // length in the width slot and 0 as the height. An item of any other
                            // format is polled and dropped without being loaded. updateCameraUI
                            // sets mCameraPictureFormat to JPEG, so camera pictures take the
                            // second branch.
                            if(imageItem.getImageFormat() == ImageFormat.NV21) {
                                Core.loadImage(imageItem.getData(),
                                        imageItem.getWidth(), imageItem.getHeight(),
                                        imageItem.getRoll(), imageItem.getPitch(),
                                        imageItem.getYaw1(), imageItem.getYaw2());
                            }else if(imageItem.getImageFormat() == ImageFormat.JPEG){
                                Core.loadImage(imageItem.getData(),
                                        imageItem.getData().length, 0,
                                        imageItem.getRoll(), imageItem.getPitch(),
                                        imageItem.getYaw1(), imageItem.getYaw2());
                            }
                        imageItem = null;
                    }
                    // Returning here skips the final stitch check until the queue is empty.
                    if (Globals.mListImageItems.size() > 0) {
                        mIsStitchCurrentImage = true;
                        mViewerGLView.requestRender();
                        return;
                    }
                }
                // The final stitch runs on a frame with no image still queued for incremental
                // loading.
                if (mIsStitch) {
                    stitch();
                    Globals.mFovX = Core.getFx();
                    mIsStitch = false;
                    if (Core.canUseSavePath()) {
                        Core.initMak(mPanoramaPath,false);
                    }
                    mHandler.post(mFinishedStitching);
                } else if (mIsRelease) {
                    mIsRelease = false;
                    mIsCoreInitialized = false;
                    Core.clear();
                    StopRenderer();
                    if (dmdCapture2.getIsDMDHDREnabled()) {
                        dmdCapture2.forceStopShooting(mHandler, mFinishedReleasing);
                    } else {
                        mHandler.post(mFinishedReleasing);
                    }
                }
            }
        }
    };

    /**
     * Every gen*At call overwrites both, so a call that takes neither sets them back to false.
     */
    private boolean equiSpherical = false;
    private boolean mFillEqui = false;

    /**
     * Requests a rectangle export of the given height. Width, limits, center and logos are
     * cleared, the next frame runs Core.genEquiRect, and the result is announced through
     * onFinishGeneratingEqui.
     */
    public void genEquiRectAt(String path, int heightPixel) {
        mEquiPath = path;
        mEquiHeight = heightPixel;
        mEquiWidth = 0;
        mEquiMaxWidth = 0;
        mEquiCenter = -1;
        mLogoZenith = false;
        mLogoNadir = false;
        mFillEqui = false;
        mIsGenEquiRect = true;
        equiSpherical = false;
        mViewerGLView.requestRender();
    }

    /**
     * Same as genEquiRectAt, but the frame runs Core.genEquiRectNonHDR.
     */
    public void genEquiRectNonHDRAt(String path, int heightPixel) {
        mEquiPath = path;
        mEquiHeight = heightPixel;
        mEquiWidth = 0;
        mEquiMaxWidth = 0;
        mEquiCenter = -1;
        mLogoZenith = false;
        mLogoNadir = false;
        mFillEqui = false;
        mIsGenEquiRectNonHDR = true;
        equiSpherical = false;
        mViewerGLView.requestRender();
    }

    /**
     * Requests a full equirectangular export with no fixed center (-1) and no fill. addLogo and
     * addGoogleLogo become the zenith and nadir logo flags.
     */
    public void genEquiAt(String path, int heightPixel, int widthPixel, int widthPixelLimit, boolean addLogo, boolean addGoogleLogo, boolean equiSpherical) {
        mEquiPath = path;
        mEquiHeight = heightPixel;
        mEquiWidth = widthPixel;
        mEquiMaxWidth = widthPixelLimit;
        mEquiCenter = -1f;
        mLogoZenith = addLogo;
        mLogoNadir = addGoogleLogo;
        mFillEqui = false;
        mIsGenEqui = true;
        this.equiSpherical = equiSpherical;
        mViewerGLView.requestRender();
    }

    /**
     * Same as the form before it, but fill comes from equiFill.
     */
    public void genEquiAt(String path, int heightPixel, int widthPixel, int widthPixelLimit, boolean addLogo, boolean addGoogleLogo, boolean equiSpherical, boolean equiFill) {
        mEquiPath = path;
        mEquiHeight = heightPixel;
        mEquiWidth = widthPixel;
        mEquiMaxWidth = widthPixelLimit;
        mEquiCenter = -1f;
        mLogoZenith = addLogo;
        mLogoNadir = addGoogleLogo;
        mFillEqui = equiFill;
        mIsGenEqui = true;
        this.equiSpherical = equiSpherical;
        mViewerGLView.requestRender();
    }

    /**
     * Same as the first full form, with both spherical output and fill off.
     */
    public void genEquiAt(String path, int heightPixel, int widthPixel, int widthPixelLimit, boolean addLogo, boolean addGoogleLogo) {
        mEquiPath = path;
        mEquiHeight = heightPixel;
        mEquiWidth = widthPixel;
        mEquiMaxWidth = widthPixelLimit;
        mEquiCenter = -1f;
        mLogoZenith = addLogo;
        mLogoNadir = addGoogleLogo;
        mFillEqui = false;
        mIsGenEqui = true;
        equiSpherical = false;
        mViewerGLView.requestRender();
    }

    /**
     * Takes the center as an angle in radians instead of -1; fill is off.
     */
    public void genEquiAt(String path, int heightPixel, int widthPixel, int widthPixelLimit, float equiCenterRad, boolean addLogo, boolean addGoogleLogo, boolean equiSpherical) {
        mEquiPath = path;
        mEquiHeight = heightPixel;
        mEquiWidth = widthPixel;
        mEquiMaxWidth = widthPixelLimit;
        mEquiCenter = equiCenterRad;
        mLogoZenith = addLogo;
        mLogoNadir = addGoogleLogo;
        mFillEqui = false;
        mIsGenEqui = true;
        this.equiSpherical = equiSpherical;
        mViewerGLView.requestRender();
    }

    /**
     * Same as the radian-centered form, but fill comes from equiFill.
     */
    public void genEquiAt(String path, int heightPixel, int widthPixel, int widthPixelLimit, float equiCenterRad, boolean addLogo, boolean addGoogleLogo, boolean equiSpherical, boolean equiFill) {
        mEquiPath = path;
        mEquiHeight = heightPixel;
        mEquiWidth = widthPixel;
        mEquiMaxWidth = widthPixelLimit;
        mEquiCenter = equiCenterRad;
        mLogoZenith = addLogo;
        mLogoNadir = addGoogleLogo;
        mFillEqui = equiFill;
        mIsGenEqui = true;
        this.equiSpherical = equiSpherical;
        mViewerGLView.requestRender();
    }

    /**
     * False until the camera preview exists.
     */
    public boolean canShootHDR() {
        if (dmdCapture2.hasPreview()) {
            return dmdCapture2.isHDRSupported();
        }
        return false;
    }

    public boolean isShootingHDR() {
        return this.mIsShootingHDR;
    }

    /**
     * HD needs at least two CPU cores.
     */
    public boolean canShootHD() {
        return Globals.getNumCores() >= 2;
    }

    /**
     * Reports the global HD2 flag rather than mIsShootingHD, so it reflects the last
     * setResolution* call.
     */
    public boolean isShootingHD() {
        return Globals.IS_HD2;
    }

    /**
     * Does nothing on single-core devices. Before initShooter, while dmdCapture2 is null, it marks
     * the choice so that initShooter saves it.
     */
    public void setResolutionHD() {
        if (canShootHD()) {
            Globals.IS_HD2 = true;
            Globals.IS_HD = false;
            if (mViewerGLView != null) {
                mViewerGLView.requestRender();
            }
            mIsShootingHD = true;
            if (dmdCapture2 == null) {
                updateHDSharedPref = true;
            }
        }
    }
    /**
     * Raised by setResolution* before initShooter; initShooter writes HD_MODE and then clears it.
     */
    boolean updateHDSharedPref = false;
    /**
     * SD maps to IS_HD on multi-core devices and to neither flag on single-core ones. For example,
     * 4 cores give IS_HD2 false and IS_HD true.
     */
    public void setResolutionSD() {
        if (!canShootHD()) {
            Globals.IS_HD2 = false;
            Globals.IS_HD = false;
        } else {
            Globals.IS_HD2 = false;
            Globals.IS_HD = true;
        }
        if (mViewerGLView != null) {
            mViewerGLView.requestRender();
        }
        mIsShootingHD = false;
        if (dmdCapture2 == null) {
            updateHDSharedPref = true;
        }
    }

    /**
     Sets the lower and upper bound of the working area used for the stitching.
    */
    public void setSafeZoneBounds(final double lower_bound, final double upper_bound) { Core.setSafeZoneBounds(lower_bound, upper_bound); }
    /**
        Resets the safe zone bounds.
     */
    public void resetSafeZone() { Core.resetSafeZones(); }

    /**
     * The engine picks the shot pattern for the mode and aspect, and the new shot count then sets
     * the step angle.
     */
    public boolean setReducedShots(final ReducedShots mode) {
        final boolean result = Core.setReducedShots(mode.ordinal(), getAspectType());
        followShotCount();
        return result;
    }

    /**
     * A raw engine setting with no aspect; the engine's result is not returned.
     */
    public void setReducedShots(int settings) {
        Core.setReducedShots(settings);
        followShotCount();
    }

    /** Takes the engine's shot count; the step angle and the rotator's turn follow it. */
    private void followShotCount() {
        // For example, 12 shots give 360/12 = 30° per step, which the rotator turns and the gyro
        // faker counts down.
        Globals.nbShots = Core.getNBShots();
        Globals.rotationAngle = ((float)360 / (Globals.nbShots));
        if (rotatorManager != null) {
            rotatorManager.setAngle(Globals.rotationAngle);
        }
    }

    /**
     * The folder given to startShooting. It is copied to mPanoramaPath when capture really starts,
     * which in rotator mode is after the first rotation.
     */
    private String mDataFolderPath = "";

    /**
     * The engine data folder passed to Core.init2 and wiped after an app update; it is null when
     * it could not be created.
     */
    private String engineFolder = null;

    /**
     * Starts a full 360° capture into the folder. It returns false while the device is not ready,
     * or in rotator mode without a connected rotator, where a toast is also shown. Handheld
     * capture starts at once. Rotator mode rotates first and onRotatorFinishedRotating starts
     * capture, so true then only means the rotation was requested.
     */
    public boolean startShooting(String _panoramaPath) {
        this.shootingStopped = false;
        boolean hasRotator = false;
        try {
            if (rotatorManager != null) {
                hasRotator = rotatorManager.isRotatorConnected();
            }
        } catch (Exception e) {
            hasRotator = false;
        }

        if (mIsCanStartShooting) {
            // In rotator mode, start is refused without a RotatorManager or a connected rotator. In
            // handheld mode only mIsCanStartShooting gates it.
            if ((rotatorManager == null && Globals.isRotatorMode) || (rotatorManager != null && !hasRotator && Globals.isRotatorMode)) {
                Toast.makeText(Core.mContext, "Rotator not connected", Toast.LENGTH_SHORT).show();
            } else {
                this.mFovX = 360;
                Globals.mNumberCarriedImages = 0;
                Globals.mNumberShotImages = 0;

                this.mDataFolderPath = _panoramaPath;
                if (!Globals.isRotatorMode) {
                    return this.startShootingSub();
                } else {
                    isFirstRotation = true;
                    try {
                        rotatorManager.rotate();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The requested field of view in degrees, which Core.getMaxFovX turns into the engine's
     * maximum.
     */
    int mFovX = 360;
    public boolean isTablet() {
        return Globals.isTablet();
    }
    /**
     * Sets the capture folder and the maximum field of view, gives the camera helper a new debug
     * folder named by System.nanoTime, and starts capturing. It always returns true.
     */
    private boolean startShootingSub() {
        this.mPanoramaPath = this.mDataFolderPath;
        Globals.FOVX_MAX = Core.getMaxFovX(this.mFovX);
        if (dmdCapture2 != null)
            dmdCapture2.setDebugPath(Core.mContext.getExternalFilesDir(null)+"/"+System.nanoTime()+"/");
        startCapturing();
        return true;
    }

    /**
     * Same as startShooting with a chosen field of view. A null manager throws inside the try here
     * and counts as not connected, which leads to the same outcome.
     */
    public boolean startShootingWithMaxFovX(String _panoramaPath, int fovX) {
        this.shootingStopped = false;
        boolean hasRotator = false;

        try {
            hasRotator = rotatorManager.isRotatorConnected();
        } catch (Exception e) {
            hasRotator = false;
        }

        if (mIsCanStartShooting) {
            if ((rotatorManager == null && Globals.isRotatorMode) || (rotatorManager != null && !hasRotator && Globals.isRotatorMode)) {
                Toast.makeText(Core.mContext, "Rotator not connected", Toast.LENGTH_SHORT).show();
            } else {
                this.mFovX = fovX;

                Globals.mNumberCarriedImages = 0;
                Globals.mNumberShotImages = 0;

                this.mDataFolderPath = _panoramaPath;
                if (!Globals.isRotatorMode) {
                    return this.startShootingSub();
                } else {

                    isFirstRotation = true;
                    try {
                        rotatorManager.rotate();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reset reason 4 makes mFinishedReset delete the folder's files and start a new capture in the
     * same folder.
     */
    public void restart() {
        resetCapturing(4);
    }

    /**
     * Cancels the capture without stitching. It stops DMD HDR shooting and marks shooting stopped,
     * so late pictures and autofocus results are dropped. It clears the rotator's pending command
     * and resets with reason 0, which deletes the capture folder.
     */
    public void stopShooting() {
        if (dmdCapture2 != null) {
            if (dmdCapture2.getIsDMDHDREnabled()) {
                dmdCapture2.forceStopShooting(null, null);
            }
        }

        this.shootingStopped = true;
        if (rotatorManager!= null) {
            rotatorManager.commandID = null;
        }
        this.isCaptureInProgress = false;
        resetCapturing(0);
    }


    private boolean isCaptureInProgress = false;

    private boolean shootingStopped = false;
    /**
     * Ends the capture. It stitches with two or more shots and resets otherwise, and returns
     * whether stitching started. refreshStatus reaches it through mStopCapturingAndStitchRunnable.
     */
    public boolean finishShooting() {
        if (rotatorManager!= null) {
            rotatorManager.commandID = null;
        }
        this.isCaptureInProgress = false;
        this.shootingStopped = true;
        return stopCapturingAndStitch();
    }


    /**
     * A snapshot of the indicator values that refreshStatus last copied from the engine.
     */
    public HashMap<String, Object> getIndicators() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put(ShootingIndicatorsEnum.pitch.name(),Globals.INDICATOR_PITCH);
        hashMap.put(ShootingIndicatorsEnum.roll.name(), Globals.INDICATOR_ROLL);
        hashMap.put(ShootingIndicatorsEnum.percentage.name(), Globals.INDICATOR_PERCENTAGE);
        hashMap.put(ShootingIndicatorsEnum.orientation.name(), Globals.INDICATOR_DIRECTION);
        hashMap.put(ShootingIndicatorsEnum.fovx.name(), Globals.INDICATOR_FOVX);
        return hashMap;
    }

    public boolean isHDRSupported() {
        return (dmdCapture2 != null && dmdCapture2.isHDRSupported());
    }

    /**
     * Recalculates the focal length for the back camera and returns it.
     */
    public double getFL() {
        if (dmdCapture2 != null) dmdCapture2.calculateDefaultFocalLength();
        FocalLengthReader.readFocalLength(false);
        return Globals.FOCAL_LENGTH;
    }



    /**
     * Keeps HDR only when it is supported. Off selects auto (0) and on selects HDR (3). Either way
     * exposure lock is released, the camera's HDR status set, the menu selection and icon moved,
     * and the callback told the mode. It does nothing before initShooter.
     */
    private void setHDRStatus(boolean status) {
        status = (status && isHDRSupported());
        if (dmdCapture2 == null) return;

        if (!status) {
            mSelectedExpModeID = 0;
            dmdCapture2.setAutoExposureLockStatus(false);
            mIsShootingHDR = false;
            dmdCapture2.setHDRStatus(false);
        } else {
            mSelectedExpModeID = 3;
            dmdCapture2.setAutoExposureLockStatus(false);
            mIsShootingHDR = true;
            dmdCapture2.setHDRStatus(true);
        }
        for (int j = 0; j < mQuickActionExp.getListActionItems().size(); j = j + 1) {
            ActionItem actionItem = mQuickActionExp.getListActionItems().get(j);
            if (actionItem.getActionId() == mSelectedExpModeID){
                mImageViewExposure.setImageDrawable(actionItem.getImage());
                actionItem.setSelected(true);
                mQuickActionExp.getListRadioButtons().get(j).setChecked(true);

                switch (mSelectedExpModeID){
                    case 0:
                        mCallbackInterface.onExposureChanged(ExposureMode.AUTO);
                        break;
                    case 1:
                        mCallbackInterface.onExposureChanged(ExposureMode.LOCKED);
                        break;
                    case 2:
                        mCallbackInterface.onExposureChanged(ExposureMode.LOCKED_START);
                        break;
                    case 3:
                        mCallbackInterface.onExposureChanged(ExposureMode.HDR);
                        break;
                    default:
                        mCallbackInterface.onExposureChanged(ExposureMode.AUTO);
                        break;
                }
            }else{
                actionItem.setSelected(false);
                mQuickActionExp.getListRadioButtons().get(j).setChecked(false);
            }
        }
    }

    private boolean setHDRMode(boolean enabled) {
        setHDRStatus(enabled);
        return dmdCapture2.setHDRMode(enabled);
    }

    /**
     * False without a preview; otherwise whether the camera can lock auto exposure.
     */
    public boolean isExposureSupported() {
        final boolean isPrevNull = !dmdCapture2.hasPreview();
        if ( isPrevNull ) {
            return false;
        }

        return dmdCapture2.isAutoExposureLockSupported();

    }

    /**
     * Continuous shooting makes each picture call Core.photoReady1 with exposure 0 instead of
     * taking the rotator or handheld path.
     */
    public void setContinuousShooting(final boolean isCont) {
        this.mIsContinuousShooting = isCont;
    }

    /**
     * true waits for the end of capture to load images, false loads each image as it arrives.
     */
    public void setStitchingAfterShooting (boolean after) {
        Globals.IS_STITCH_WHILE_SHOOTING = !after;
    }

    /**
     * Stores the choice and applies it through the matching menu item. If the menu has no such
     * item yet, mRunnableStartCamera2 applies it after the camera starts.
     */
    public void setExposureAuto() {
        Globals.EXPOSURE_USERCHOISE = 0;
        int i = 0;
        for (ActionItem item : mQuickActionExp.getListActionItems()) {
            if (item.getActionId() == 0){
                onExposureItemClicked(item, i);
            }
            i++;
        }
    }

    /**
     * Same as setExposureAuto for locked exposure (1).
     */
    public void setExposureLocked() {
        Globals.EXPOSURE_USERCHOISE = 1;
        int i = 0;
        for (ActionItem item : mQuickActionExp.getListActionItems()) {
            if (item.getActionId() == 1){
                onExposureItemClicked(item, i);
            }
            i++;
        }
    }

    /**
     * Same as setExposureAuto for exposure locked at the first shot (2).
     */
    public void setExposureLockedOnFirst() {
        Globals.EXPOSURE_USERCHOISE = 2;
        int i = 0;
        for (ActionItem item : mQuickActionExp.getListActionItems()) {
            if (item.getActionId() == 2){
                onExposureItemClicked(item, i);
            }
            i++;
        }
    }

    /**
     * Same as setExposureAuto for HDR (3), which onExposureItemClicked may still refuse.
     */
    public void setExposureHDR() {
        Globals.EXPOSURE_USERCHOISE = 3;
        int i = 0;
        for (ActionItem item : mQuickActionExp.getListActionItems()) {
            if (item.getActionId() == 3){
                onExposureItemClicked(item, i);
            }
            i++;
        }
    }

    public void setExportOriOn() {
        mIsExportOri = true;
    }

    public void setExportOriOff() {
        mIsExportOri = false;
    }

    /**
     * A path is rejected only when it exists as a plain file; the default folder then stays in
     * use. A missing path is accepted and created when an original is saved.
     */
    public void setExportOriFolder(String path) {
        File folder = new File(path);
        if (folder.exists() && !folder.isDirectory())
            mOriFolderName = Core.mContext.getExternalCacheDir().getPath();
        else
            mOriFolderName = path;
    }

    /**
     * Receives the path of each exported original after the main callback has been posted.
     */
    private PhotoSavedCallback photoSavedCallback = null;

    public void setPhotoSavedCallback(PhotoSavedCallback callback) {
        photoSavedCallback = callback;
    }

    public interface PhotoSavedCallback {
        public void onPhotoSaved(String filename);
    }

    /**
     * Release happens on the next frame. The rotator delegate is removed now, so rotator events
     * stop reaching this instance.
     */
    public void releaseShooter() {
        mIsRelease = true;
        mViewerGLView.requestRender();
        if (Globals.isRotatorMode && rotatorManager != null) { rotatorManager.setDelegate(null); }
    }

    /**
     * Writes one original image into mOriFolderName, named by time to the millisecond. onPreExecute
     * runs when the task is executed, so the name reflects that moment. The delegate gets the path
     * on the UI handler; a failed write cancels the task, so it is not reported.
     */
    private class SaveOriAsyncTask extends AsyncTask<ImageItem, Void, Void> {

        /**
         * Chosen in onPreExecute and reused by doInBackground and onPostExecute, so all three
         * refer to the same file.
         */
        private String filename;

        @Override
        protected void onPreExecute() {

            filename = "shot-"+mSimpleDateFormat.format(new Date())+ORI_FILE_TYPE;
            try {
                File file = new File(mOriFolderName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(ImageItem... params) {
            // Only the first item is written; the caller passes one.
            ImageItem imageItem = params[0];
            // write original image into JPEG file
            String filepath = mOriFolderName + "/" + filename;
            try {
                try (FileOutputStream fos = new FileOutputStream(filepath)) {
                    fos.write(imageItem.getData());
                }
                if (!Globals.isTablet()) {
                    ExifInterface exif = new ExifInterface(filepath);
                    // Phones tag the file with EXIF orientation value 6; tablets leave the
                    // orientation untouched.
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                    exif.saveAttributes();

                }
            } catch (Exception e) {
                e.printStackTrace();
                cancel(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final String[] images = {mOriFolderName + "/" + filename};
            UIHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            mCallbackInterface.onShotsOriginalImagesReady(images);
                        }
                    }
            );
            if (photoSavedCallback != null)
                photoSavedCallback.onPhotoSaved(images[0]);
        }
    }
    public void printSDKLog() {
        Core.printSDKLog();
    }

    /**
     * Rebuilds the exposure menu for the current camera and removes the button when exposure lock
     * is unsupported. Otherwise each exposure item becomes a menu entry. A saved HDR choice falls
     * back to auto where HDR cannot be used, and the saved choice is marked and reported. Entries
     * are sorted, and the HDR entry is enabled only where it can be chosen.
     */
    private void initializeExposureControl(Context context) {
        if(this.mQuickActionExp != null) {
            this.mQuickActionExp.clearAll();
        }

        boolean hasExpLock = dmdCapture2.isAutoExposureLockSupported();
        if (hasExpLock) {
            if (this.mImageViewExposure.getParent()==null)
                mLinearLayoutIcons.addView(mImageViewExposure, 0);

            final List<ActionItem> listExpActionItems = new ArrayList<ActionItem>();
            final List<EffectItem> listExpEffectItems = mExposureManager.getListExposureItems();
            EffectItem expItem;
            for (int i = 0; i < listExpEffectItems.size(); i++) {
                expItem = listExpEffectItems.get(i);
                ActionItem actionItem = new ActionItem(
                        expItem.getID(),
                        expItem.getKey(),
                        expItem.getText(),
                        expItem.getIcon(),
                        expItem.getImage());
                actionItem.setPriority(expItem.getPriority());

                // Checked for each item but independent of it, so the fallback takes effect before
                // any item is compared.
                if (!DMDHDR.isHDRSupported() || (!Globals.isRotatorMode && !DMDHDR.handheldHDR())) {
                    if (this.mSelectedExpModeID == 3) {
                        this.mSelectedExpModeID = 0;
                    }
                }

                // set icon image
                if (actionItem.getActionId() == mSelectedExpModeID) {
                    mImageViewExposure.setImageDrawable(actionItem.getImage());
                    actionItem.setSelected(true);

                    if (mCallbackInterface != null) {
                        switch (actionItem.getActionId()) {
                            case 0:
                                mCallbackInterface.onExposureChanged(ExposureMode.AUTO);
                                break;
                            case 1:
                                mCallbackInterface.onExposureChanged(ExposureMode.LOCKED);
                                break;
                            case 2:
                                mCallbackInterface.onExposureChanged(ExposureMode.LOCKED_START);
                                break;
                            case 3:
                                mCallbackInterface.onExposureChanged(ExposureMode.HDR);
                                break;
                            default:
                                mCallbackInterface.onExposureChanged(ExposureMode.AUTO);
                                break;
                        }
                    }
                }

                listExpActionItems.add(actionItem);
            }

            // Sorting before adding makes the index used for containers and radio buttons follow
            // the sorted order.
            Collections.sort(listExpActionItems);
            int ind = 0;
            for (ActionItem actionItem : listExpActionItems) {
                mQuickActionExp.addActionItem(actionItem);
                if (actionItem.getActionId() == 3 && !Globals.isRotatorMode && !DMDHDR.handheldHDR()) {
                    mQuickActionExp.getListContainers().get(ind).setEnabled(false);
                    mQuickActionExp.getListRadioButtons().get(ind).setEnabled(false);
                } else if (actionItem.getActionId() == 3) {
                    mQuickActionExp.getListContainers().get(ind).setEnabled(true);
                    mQuickActionExp.getListRadioButtons().get(ind).setEnabled(true);
                }
                ind++;
            }
        } else {
            if (mImageViewExposure.getParent()!=null)
                mLinearLayoutIcons.removeView(mImageViewExposure);
        }
    }

    /**
     * Prepares and starts one capture. It hides the controls, locks exposure for mode 2 or enables
     * HDR for mode 3, creates the folder, resets per-capture flags and counters, and tells the
     * engine to start. Beginning the stitch needs a frame, so it is flagged for onDrawFrame and a
     * frame is requested.
     */
    private void startCapturing() {
        if (mIsCameraControlsShown) {
            mLinearLayoutIcons.setVisibility(View.GONE);
        }

        final boolean isCamPrev = dmdCapture2.hasPreview();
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

        // create panorama folder if it does not exist
        File panoramasDirectory = new File(mPanoramaPath);
        if (!panoramasDirectory.exists()) {
            panoramasDirectory.mkdirs();
        }

        mIsFirstShot = true;
        mIsCapturing = true;
        mIsNotifiedCompassInterference = false;
        // Lets refreshStatus end this capture once.
        mHasCalledFinishShooting = false;
        if (dmdCapture2 != null) {
            dmdCapture2.setShootingStopped(false);
        }

        // reset the image counters
        Globals.mNumberCarriedImages = 0;
        Globals.mNumberShotImages = 0;
        mIsTellEngineToStartStitching = true;
        Core.startShooting();

        mViewerGLView.requestRender();
    }
    private boolean mHasCalledFinishShooting = false;
    private boolean mIsContinuousShooting;

    /**
     * Stops capturing: it cancels a pending autofocus, unlocks exposure for mode 2, returns the
     * camera to automatic 3A, then stitches or resets. For example, one shot gives
     * resetCapturing(3) and shootingCompleted(false), and two or more shots switch to stitching
     * and report true.
     */
    private boolean stopCapturingAndStitch() {
        if (mIsFocusing) {
            mIsFocusing = false;
            this.dmdCapture2.cancelAutoFocus();
        }

        final boolean isCamPrev = dmdCapture2.hasPreview();
        if (mSelectedExpModeID != -1 && isCamPrev) {
            if (mSelectedExpModeID == 2) {
                dmdCapture2.setAutoExposureLockStatus(false);
            }
        }

        dmdCapture2.setAuto3A();

        mIsCapturing = false;

        boolean finished = false;
        if (Globals.mNumberShotImages >= 2) {
            switchView();
            finished = true;
        } else {
            resetCapturing(3);
        }

        if (mCallbackInterface != null) {
            mCallbackInterface.shootingCompleted(finished);
        }

        return finished;
    }

    /**
     * Runs after an export. The file goes to a media scanner, then mContext is cleared, so later
     * exports skip the scan until startCamera sets it again. Without a viewer, the shooter returns
     * to a capture-ready state.
     */
    private Runnable mRunnableFinishedGeneratingImage = new DebugRunnable(14) {
        @Override
        public void run() {
            if (mContext != null) {
                new SingleMediaScanner(mContext, mEquiPath);
                mContext = null;
            }
            if (mCallbackInterface != null) {
                mCallbackInterface.onFinishGeneratingEqui();
                if (!hasViewer) {
                    mSensorService.startService();
                    resetCapturing(3);
                    dmdCapture2.setBackgroundColor(0);
                }
            }
        }
    };

    static {
        // Loads the native library when the class is initialized, before any Core method can run.
        System.loadLibrary("corenew");
        rotatorManager = null;
    }

    /**
     * The reason given to the last resetCapturing, read by mFinishedReset; 4 means restart.
     */
    private int mResetReason = 0;
    /**
     * The folder of the capture being reset, kept so that mFinishedReset deletes that folder even
     * if mPanoramaPath changes first.
     */
    private String mResetPath = null;
    /**
     * True from triggering a picture until its callback, so refreshStatus neither requests another
     * picture nor ends on a horizontal device meanwhile.
     */
    private boolean mIsTakingPicture = false;

    /**
     * Abandons the current capture. It cancels autofocus, unlocks exposure for mode 2, shows the
     * controls, restores automatic 3A, records the reason and folder, clears flags, counters and
     * the queue, and asks the next frame to reset the engine.
     */
    private void resetCapturing(int reason) {
        if (mIsFocusing) {
            mIsFocusing = false;
            this.dmdCapture2.cancelAutoFocus();
        }

        final boolean isCamPrev = dmdCapture2.hasPreview();
        if (mSelectedExpModeID != -1 && isCamPrev) {
            if (mSelectedExpModeID == 2) {
                dmdCapture2.setAutoExposureLockStatus(false);
            }
        }

        mLinearLayoutIcons.setVisibility(mIsCameraControlsShown ? View.VISIBLE : View.GONE);

        dmdCapture2.setAuto3A();

        mResetReason = reason;
        mResetPath = mPanoramaPath;
        mIsCapturing = false;
        mIsTakingPicture = false;
        mIsReportDeviceVertical = true;

        Globals.mNumberCarriedImages = 0;
        Globals.mNumberShotImages = 0;
        Globals.mListImageItems.clear();

        mIsReset = true;
        mViewerGLView.requestRender();
    }

    private Runnable mFinishedReset = new DebugRunnable(6) {
        @Override
        public void run() {
            // Reason 4 restarts capture in the same folder once its old files are deleted; the
            // capture makes the folder again. Other reasons delete the folder of the capture that
            // was reset, even if a new capture has started since.
            switch (mResetReason) {
                case 4:
                    // Calling doInBackground directly runs the deletion on this thread, so it
                    // completes before startShooting.
                    new DeletePanoFolderAsyncTask().doInBackground(mPanoramaPath);
                    DMD_Capture.this.startShooting(mPanoramaPath);
                    break;
                default:
                    new DeletePanoFolderAsyncTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, mResetPath);
                    break;
            }
            mResetReason = 0;
        }
    };

    /**
     * Deletes the folder's direct entries and then the folder. File.delete fails on a non-empty
     * folder, so a nested folder with content survives, and so does its parent.
     */
    private class DeletePanoFolderAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            if (params != null && params[0] != null) {
                File panoDir = new File(params[0]);
                if (panoDir == null || !panoDir.exists()) {
                    return null;
                }

                File[] listFiles = panoDir.listFiles();
                if (listFiles != null) {
                    for (int i = 0; i < listFiles.length; i++) {
                        listFiles[i].delete();
                    }
                }

                panoDir.delete();
            }

            return null;
        }
    }

    public void setLensSelected(boolean isLensSelected) {
        Globals.isLensSelected = isLensSelected;
    }

    /**
     * Passes the engine's limits for the indicator grades and the stop threshold, and returns its
     * result.
     */
    public boolean setIndicatorsLimit(
            final double perfectMax, final double goodMax, final double stopLimit
    ) {
        return Core.setIndicatorsLimit(perfectMax, goodMax, stopLimit);
    }

    /**
     * Runs after stitching. It reports the field of view and removes the progress bar. It merges
     * location, time, heading, place name and HD or HDR markers into the metadata map in other.txt
     * in the capture folder.
     */
    private Runnable mFinishedStitching = new DebugRunnable(5) {
        @Override
        public void run() {
            if (mCallbackInterface != null) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(FinishShootingEnum.fovx.name(), Globals.mFovX);
                mCallbackInterface.stitchingCompleted(hashMap);
            }

            if (mProgressBar.getParent() != null) {
                mRelativeLayoutPreview.removeView(mProgressBar);
            }

            LinkedHashMap<String, String> linkedHashMap = loadLinkedHashMap();
            linkedHashMap.put("longitude", Globals.LOCATION_LONGITUDE + "");
            linkedHashMap.put("latitude", Globals.LOCATION_LATITUDE + "");
            linkedHashMap.put("altitude", Globals.LOCATION_ALTITUDE + "");
            // ctime is in seconds since the epoch.
            linkedHashMap.put("ctime", (System.currentTimeMillis() / 1000L) + "");
            linkedHashMap.put("heading", Globals.LOCATION_FIRST_SHOT_HEADING + "");
            linkedHashMap.put("loc_name", Globals.LOCATION_NAME);
            linkedHashMap.put("loc_desc", Globals.LOCATION_DESCRIPTION);


            if (DMD_Capture.this.mIsShootingHDR) {
                linkedHashMap.put("loc_tags", "HDR");
                linkedHashMap.put("HDR", "True");
            }

            if (DMD_Capture.this.mIsShootingHD) {
                linkedHashMap.put("HD", "True");
            }
            saveLinkedHashMap(linkedHashMap);
        }
    };

    /**
     * The last release step. It pauses and releases the viewer, and only when a callback is set
     * frees sensor, viewer and camera resources, empties the preview layout and reports
     * onFinishRelease.
     */
    private Runnable mFinishedReleasing = new DebugRunnable(7) {
        @Override
        public void run() {
            mViewerGLView.onPause();
            mViewerGLView.release();

            if (mCallbackInterface != null) {
                mSensorService.releaseResources();
                mViewerGLView.releaseResources();
                dmdCapture2.releaseResources();
                DMD_Capture.this.mRelativeLayoutPreview.removeAllViews();

                mCallbackInterface.onFinishRelease();
            }
        }
    };
    /**
     * The per-update step, called from sensor callbacks and the gyro faker's timer. It copies
     * engine indicators to Globals, reports compass interference once, posts the direction, and
     * posts verticality when it changes. Outside capture it only updates mIsCanStartShooting.
     * During capture it reports preparing states and ends the capture on interference, on reaching
     * the maximum field of view, or on a horizontal device after two shots. Otherwise it triggers
     * a picture when the engine allows and none is pending.
     */
    private void refreshStatus() {
        Globals.INDICATOR_ROLL = Core.getRoll();
        Globals.INDICATOR_PITCH = Core.getPitch();
        Globals.INDICATOR_PERCENTAGE = Core.getPercentage();
        Globals.INDICATOR_DIRECTION = Core.getDirection();
        // The engine angle is in radians; for example, π/2 gives 90.
        Globals.INDICATOR_FOVX = (int) Math.round((Core.getangle() * 180 / Math.PI));
        mYinYangGLView.setCapturing(mIsCapturing && !mIsFirstShot);

        /*
         * non-capturing stage
         **/
        mIsVertical = Core.deviceVertical();
        boolean isCompassInterference = Core.CompassInterference();
        if (isCompassInterference && !mIsNotifiedCompassInterference) {
            this.mIsNotifiedCompassInterference = true;
            mHandler.post(mRunnableReportCompassInterferenceToDelegate);
        }
        mHandler.post(mRunnableUpdateDirection);

        if (mIsReportDeviceVertical || mIsVertical != mIsDeviceVertical) {
            this.mIsReportDeviceVertical = false;
            this.mIsDeviceVertical = mIsVertical;
            mHandler.post(mRunnableUpdateIsVerticalDelegate);
        }

        if (mIsCapturing == false) {
            if (mIsVertical)
                mIsCanStartShooting = true;
            else
                mIsCanStartShooting = false;

            return;
        }

        /*
         * capturing stage
         **/
        // check if preparing to shoot
        if (Core.isPreparingToShoot()) {
            if (mCallbackInterface != null) {
                mCallbackInterface.preparingToShoot();
            }
        }

        // check if canceled preparing to shoot
        if (Core.cancelPreparingToShoot()) {
            if (mCallbackInterface != null) {
                mCallbackInterface.canceledPreparingToShoot();
            }
        }

        // check if compass interfered
        if (isCompassInterference) {
            // mHasCalledFinishShooting makes each end condition post finishShooting at most once
            // per capture.
            if (mHasCalledFinishShooting == false) {
                mHasCalledFinishShooting = true;
                mHandler.post(mStopCapturingAndStitchRunnable);
            }
            return;
        }

        if (Core.getMaxFxReached() == true) {
            if (mHasCalledFinishShooting == false) {
                mHasCalledFinishShooting = true;
                mHandler.post(mStopCapturingAndStitchRunnable);
            }
            return;
        }

        // check if device is horizontal
        if (mIsTakingPicture == false && Core.deviceHorizontal()) {
            // A horizontal device ends the capture only after two shots; with fewer, the capture
            // goes on.
            if (Globals.mNumberShotImages >= 2) {
                if (mHasCalledFinishShooting == false) {
                    mHasCalledFinishShooting = true;
                    mHandler.post(mStopCapturingAndStitchRunnable);
                }
                return;
            }
        }

        // check if can take photo
        if (Core.canTakePhoto() && mIsTakingPicture == false) {
            mIsTakingPicture = true;

            // With camera capture, only the first shot waits for autofocus and records the
            // heading, and later shots are taken at once. Without it, the engine is told about the
            // photo before the picture is taken.
            if (Globals.IS_CAMERA_CAPTURE) { // using camera-capture or not?
                if (mIsFirstShot) {
                    mIsFirstShot = false;


                    Globals.LOCATION_FIRST_SHOT_DIRECTION = mDirection;

                    if (mIsAutoFocusSupported) {
                        mIsFocusing = true;
                        if (dmdCapture2.hasCamera() == true) {
                            dmdCapture2.autoFocus(mAutoFocusCallback2);
                        }
                    } else {
                        // Without autofocus, the picture is taken only if the device is still
                        // vertical; otherwise the capture ends on mHandler, the UI thread.
                        if (mIsVertical) {
                            if (mCallbackInterface != null) {
                                UIHandler.post(
                                        new DebugRunnable(15) {
                                            @Override
                                            public void run() {
                                                mCallbackInterface.takingPhoto();
                                            }
                                        }
                                );
                            }
                            dmdCapture2.takePicture(
                                    mJPEGPictureCallback2);
                        } else {
                            mHandler.post(mStopCapturingAndStitchRunnable);
                        }
                    }
                } else {
                    if (dmdCapture2.hasCamera() == true) {
                        if (mCallbackInterface != null) {
                            UIHandler.post(new DebugRunnable(16) {
                                @Override
                                public void run() {
                                    mCallbackInterface.takingPhoto();
                                }
                            });

                        }
                        dmdCapture2.takePicture(mJPEGPictureCallback2);
                    }
                }
            } else {
                Core.takingPhoto();
                if (Globals.isRotatorMode) {
                    Core.photoReady1(false, Globals.getForcedExposureTime());
                } else {
                    Core.photoReady(false);
                }
                if (mCallbackInterface != null) {
                    UIHandler.post(new DebugRunnable(17) {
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

    /**
     * Moves from capture to stitching. It stops the sensors, sets the preview background to opaque
     * black, adds the progress bar once, and flags the stitch for the next frame.
     */
    private void switchView() {

        mSensorService.stopService();
        if (hasViewer) {
            mIsCanStartShooting = false;
            mYinYangGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            if (mProgressBar.getParent() != null) {
                mRelativeLayoutPreview.removeView(mProgressBar);
            }
        }
        dmdCapture2.setBackgroundColor(0xFF000000);

        // add `ProgressBar`
        if (mProgressBar.getParent() != null) {
            mRelativeLayoutPreview.removeView(mProgressBar);
        }
        mRelativeLayoutPreview.addView(mProgressBar);
        mIsStitch = true;
        mViewerGLView.requestRender();

    }

    /**
     * Writes the map with Java serialization and replaces the file; failures are ignored.
     */
    private void saveLinkedHashMap(LinkedHashMap<String, String> linkedHashMap) {
        File fileLinks = new File(mPanoramaPath + "/" + "other.txt");
        try (FileOutputStream fos = new FileOutputStream(fileLinks, false);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(linkedHashMap);
            oos.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing file or any read or cast failure gives an empty map.
     */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, String> loadLinkedHashMap() {
        File fileLinks = new File(mPanoramaPath + "/" + "other.txt");
        if (fileLinks.exists() == false) {
            return new LinkedHashMap<String, String>();
        }

        try (FileInputStream fis = new FileInputStream(fileLinks);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (LinkedHashMap<String, String>) ois.readObject();
        } catch (Exception ignored) {
            return new LinkedHashMap<String, String>();
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private String decimalToDMS(double coord) {
        double mod = coord % 1;
        int intPart = (int) coord;
        String degrees = String.valueOf(intPart);

        coord = mod * 60;
        mod = coord % 1;
        intPart = (int) coord;
        if (intPart < 0) {
            // Convert number to positive if it's negative.
            intPart = intPart * -1;
        }
        String minutes = String.valueOf(intPart);

        coord = mod * 60;
        intPart = (int) coord;
        if (intPart < 0) {
            // Convert number to positive if it's negative.
            intPart = intPart * -1;
        }
        String seconds = String.valueOf(intPart);

        return degrees + "/1," + minutes + "/1," + seconds + "/1";
    }

    /**
     * Reverse-geocodes one coordinate pair in the background and stores a name and a description
     * in Globals. The name is the locality, else the admin area, else the country, and the
     * description lists what remains. For example, a locality with area and country gives name =
     * locality and description "area, country".
     */
    private class GetLocationName extends AsyncTask<Double, Void, Void> {
        Context context;
        Geocoder geoCoder;
        String name = "";
        String description = "";

        GetLocationName(Context ctx) {
            this.context = ctx;
        }

        boolean isNullOrEmpty(String someStr) {
            return (someStr == null || someStr.isEmpty());
        }

        protected void onPreExecute() {
            // The Geocoder is created in onPreExecute, before the background work starts.
            geoCoder = new Geocoder(context, Locale.getDefault());
        }

        @Override
        protected Void doInBackground(Double... params) {
            try {
                List<Address> addresses = geoCoder.getFromLocation(params[0], params[1], 1);
                if (addresses.size() > 0) {
                    String locality = addresses.get(0).getLocality();
                    String admin = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();
                    if (!isNullOrEmpty(locality)) {
                        name = locality;
                        description = (!isNullOrEmpty(admin) ? admin + ", " : "")
                                + (!isNullOrEmpty(country) ? country : "");
                        return null;

                    } else if (!isNullOrEmpty(admin)) {
                        name = admin;
                        description = (!isNullOrEmpty(country) ? country : "");
                        return null;
                    } else if (!isNullOrEmpty(country)) {
                        name = country;
                        return null;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Globals.LOCATION_NAME = name;
            Globals.LOCATION_DESCRIPTION = description;
        }
    }

    /**
     * Handles autofocus for the first shot. It does nothing once shooting has stopped; otherwise
     * it clears the focusing flag and takes the picture if the device is still vertical, or ends
     * the capture. The success value is not checked.
     */
    private AutoFocusCallback2 mAutoFocusCallback2 = new AutoFocusCallback2() {
        @Override
        public void onAutoFocus(boolean success) {
            if (DMD_Capture.this.shootingStopped)
                return;
            DMD_Capture.this.mIsFocusing = false;
            if (mIsVertical) {
                if (mCallbackInterface != null) {
                    UIHandler.post(
                            new DebugRunnable(3){
                                @Override
                                public void run() {
                                    mCallbackInterface.takingPhoto();
                                }
                            }
                    );
                }
                DMD_Capture.this.dmdCapture2.takePicture(DMD_Capture.this.mJPEGPictureCallback2);
            } else
                mHandler.post(mStopCapturingAndStitchRunnable);
        }
    };


    /**
     * Handles each picture. If shooting has stopped it stops DMD HDR and drops the picture.
     * Otherwise the engine reads the exposure and registers the shot, and the image is queued with
     * the engine's orientation values and may be stitched at once. Then the pending flag is
     * cleared, the callback told, the rotator turned for the next shot, and the original exported
     * if enabled.
     */
    private JPEGPictureCallback2 mJPEGPictureCallback2 = new JPEGPictureCallback2() {
        @Override
        public void onPictureTaken(byte[] imageData) {
            if (shootingStopped) {
                dmdCapture2.forceStopShooting(null, null);
                return;
            }
            Core.readExposure(imageData);
            if (DMD_Capture.this.mIsContinuousShooting) {
                Core.photoReady1(DMD_Capture.this.mIsFrontCamera, 0);
            } else {
                if (Globals.isRotatorMode) {
                    Core.photoReady1(DMD_Capture.this.mIsFrontCamera, Globals.getForcedExposureTime());
                } else {
                    Core.photoReady(DMD_Capture.this.mIsFrontCamera);
                }
            }

            ImageItem imageItem = new ImageItem(imageData,
                    mCameraPictureFormat,
                    mCameraPictureSizeWidth, mCameraPictureSizeHeight,
                    Core.getr(),
                    Core.getp(),
                    Core.gety1(),
                    Core.gety2());

            Globals.mListImageItems.offer(imageItem);
            if (Globals.IS_STITCH_WHILE_SHOOTING && mIsCapturing) {
                DMD_Capture.this.mIsStitchCurrentImage = true;
                mViewerGLView.requestRender();
            }

            DMD_Capture.this.mIsTakingPicture = false;

            if (mCallbackInterface != null) {
                UIHandler.post(
                        new DebugRunnable(2){
                            @Override
                            public void run() {
                                mCallbackInterface.photoTaken();
                            }
                        }
                );
                // The rotator turns again only while a callback is set and fewer than nbShots
                // images are counted.
                if (Globals.isRotatorMode && Globals.mNumberShotImages < Globals.nbShots)
                    try {
                        rotatorManager.rotate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }

            if (DMD_Capture.this.mIsExportOri) {
                SaveOriAsyncTask saveOriAsyncTask = new SaveOriAsyncTask();
                // The serial executor writes originals one at a time, in shot order.
                saveOriAsyncTask.executeOnExecutor(
                        AsyncTask.SERIAL_EXECUTOR, new ImageItem[] {imageItem});
            }
        }
    };
    /**
     * Verticality from the last refreshStatus, read by the autofocus callback and the first-shot
     * path.
     */
    private boolean mIsVertical = false;

    /**
     * Main-looper handlers created in initShooter. UIHandler carries callback notifications,
     * rotator retries and capture delays.
     */
    private Handler UIHandler = null;
    private Handler fakeSensorUIHandler = null;

    /**
     * Posting finishShooting lets refreshStatus, which may run on a sensor or timer thread, end
     * the capture on mHandler's thread.
     */
    private Runnable mStopCapturingAndStitchRunnable = new DebugRunnable(4){
        @Override
        public void run() {
            DMD_Capture.this.finishShooting();
        }
    };
    private Runnable mRunnableUpdateIsVerticalDelegate = new DebugRunnable(8){
        @Override
        public void run() {
            if (mCallbackInterface != null) {
                mCallbackInterface.deviceVerticalityChanged(mIsDeviceVertical ? 1 : 0);
            }
        }
    };
    private Runnable mRunnableReportCompassInterferenceToDelegate = new DebugRunnable(9){
        @Override
        public void run() {
            if (mCallbackInterface != null) {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put(CompassActionEnum.kDMDCompassInterference.name(), true);
                mCallbackInterface.compassEvent(hashMap);
            }
        }
    };
    private Runnable mRunnableUpdateDirection = new DebugRunnable(10){
        @Override
        public void run() {
            if (mCallbackInterface != null) {
                mCallbackInterface.onDirectionUpdated(mDirection);
            }
        }
    };

    /**
     * Receives sensor data. The camera helper always gets the latest rotation matrix and
     * acceleration. In handheld mode, once the engine is up, gyro data goes to the engine and
     * refreshStatus runs. In rotator mode only the matrix and quaternion are kept for the gyro
     * faker. Compass updates reach the engine in both modes.
     */
    private SensorService.SensorServiceCallback mSensorServiceCallback = new SensorService.SensorServiceCallback() {
        @Override
        public void onGyroscopeValueUpdated(double[] _gyroData, double[] _rotMatrixData, double[] _quatData, final double[] accel, final float direction) {
            if (dmdCapture2 != null) {
                dmdCapture2.lastMatrix33 = new float[] { (float)_rotMatrixData[0],(float)_rotMatrixData[1],(float)_rotMatrixData[2],
                        (float)_rotMatrixData[3],(float)_rotMatrixData[4],(float)_rotMatrixData[5],
                        (float)_rotMatrixData[6],(float)_rotMatrixData[7],(float)_rotMatrixData[8]};
                dmdCapture2.lastAccel3 = new float[] { (float)accel[0], (float)accel[1], (float)accel[2] };
            }
            if (DMD_Capture.this.mIsCoreInitialized) {
                rotMatrixData = _rotMatrixData.clone();
                quatData = _quatData.clone();
                if (!Globals.isRotatorMode) {
                    Core.updateGyro(_gyroData, _rotMatrixData, _quatData);
                    DMD_Capture.this.refreshStatus();
                    DMD_Capture.this.mDirection = direction;
                }
            }
        }

        @Override
        public void onCompassValueUpdated(final double[] accelData, final double[] magFieldData, final float direction) {

            if (dmdCapture2 != null) {
                dmdCapture2.lastAccel3 = new float[] { (float)accelData[0],(float)accelData[1],(float)accelData[2]};
            }
            if (DMD_Capture.this.mIsCoreInitialized) {
                Core.updateCompass(accelData, magFieldData,1);
                DMD_Capture.this.refreshStatus();
                DMD_Capture.this.mDirection = direction;
            }
        }
    };

    /**
     * Gyro faker state. yaw is in radians and counts down toward minus the step angle, and m is
     * reset to the identity at each fake rotation.
     */
    double roll = 0;
    double pitch = 0;
    double yaw = 0;
    float[] m = new float[16];
    double[] rotMatrixData = new double[9];
    /**
     * Fake angular rates fed to the engine, also used as the lock for the faker's yaw and rates.
     */
    final double gyroData[] = new double[3];
    double quatData[] = new double[4];
    Timer mTimerGyro = null;
    Timer gyroUpdate = null;
    private static final double d2r = Math.PI / 180;
    private static final double r2d = 180 / Math.PI;
    /**
     * Set by setRotator and startCamera, so that the next frame, once the engine is ready, starts
     * the faker.
     */
    private boolean mIsInitFakingGyro = false;

    /**
     * Every 10 ms, on the Timer's own thread, feeds the fake gyro to the engine and refreshes
     * status. While rotating it advances yaw by dfstep. When the next step would pass
     * -rotationAngle the faker counts as done, the rates are zeroed and forceCapture runs. For
     * example, a 30° step at 0.3° per tick ends after about 100 ticks.
     */
    public void startFakingGyro() {
        this.stopFakingGyro();
        gyroUpdate = new Timer();
        gyroUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Globals.isRotatorMode) {
                    synchronized (gyroData) {
                        Core.updateGyro(gyroData, rotMatrixData, quatData);
                        DMD_Capture.this.refreshStatus();
                        mDirection = -1;
                    }

                    if (((yaw + (-1.0 * dfstep))* r2d) >= ((-1) * Globals.rotationAngle)) {
                        synchronized (gyroData) {
                            // Yaw advances only while a rate is set, so between rotations the
                            // timer keeps feeding zero rates without reaching the end.
                            yaw += (-1.0 * dfstep * (gyroData[1] == 0 ? 0 : 1));
                        }
                    } else {
                        fakeGyroAccomplished = true;
                        stopGyroFaker();
                        forceCapture();
                        DMD_Capture.this.refreshStatus();
                    }
                }
            }
        }, 0, 10);
    }

    /**
     * Cancels the timer; startFakingGyro calls it first so that only one timer runs.
     */
    public void stopFakingGyro() {
        if (gyroUpdate != null) {
            gyroUpdate.cancel();
            gyroUpdate = null;
        }
    }

    private boolean captureDelay = false;
    private int captureDelayTimeMS = 0;

    /**
     * An optional delay in milliseconds before forceCapture shoots. Enabling it with 0 or less is
     * refused and leaves the setting unchanged.
     */
    public boolean setRotatorCaptureDelay(boolean enabled, int captureDelayTimeMS) {
        if (enabled) {
            if (captureDelayTimeMS <= 0) {
                return false;
            } else {
                this.captureDelay = true;
                this.captureDelayTimeMS = captureDelayTimeMS;
                return true;
            }
        } else {
            this.captureDelay = false;
            this.captureDelayTimeMS = 0;
            return true;
        }
    }

    /**
     * Shoots only when both the rotator and the gyro faker report the rotation done, so whichever
     * reports second triggers the shot. Both flags are then cleared for the next step.
     */
    private void forceCapture() {
        if (this.rotatorAccomplished && fakeGyroAccomplished) {
            if (this.captureDelay) {
                this.UIHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        Core.forceShoot();
                    }
                }, this.captureDelayTimeMS);
            } else {
                Core.forceShoot();
            }
            this.rotatorAccomplished = false;
            this.fakeGyroAccomplished = false;
        }
    }

    /**
     * A starting value, replaced once a RotatorManager reports its speed.
     */
    private double dfspeed = 0.3141592653589793;

    /**
     * Computed from the initial dfspeed when the instance is created, and recomputed with it
     * afterwards.
     */
    private double dfstep = dfspeed * 0.01;
    /**
     * Starts a fake rotation: it resets yaw and both done flags and sets the yaw rate to -dfspeed,
     * which the timer then integrates.
     */
    public void startFakingRotateGyro() {
        MatrixOperations.applyIdentity(m);
        synchronized (gyroData) {
            this.fakeGyroAccomplished = false;
            this.rotatorAccomplished = false;
            roll = 0;
            pitch = 0;
            yaw = 0;
            gyroData[2] = 0;
            gyroData[1] = -1.0 * dfspeed;
            gyroData[0] = 0;
        }

    }

    /**
     * Called once the faked turn reaches the step angle; zeroes rates and angles so the engine
     * sees the device at rest.
     */
    void stopGyroFaker() {

        synchronized (gyroData) {
            gyroData[0] = gyroData[1] = gyroData[2] = 0;
            yaw = pitch = roll = 0;
        }
    }

    private boolean fakeGyroAccomplished = false;
    private boolean rotatorAccomplished = false;
    /**
     * Called when the rotator finishes turning; it marks the rotator's half of forceCapture's
     * condition.
     */
    void stopFakingRotateGyro() {
        this.rotatorAccomplished = true;
        forceCapture();
    }


    public boolean isFisheyeLens() {
        return Core.isFisheyeLens();
    }

    /**
     * Static, so all instances share one RotatorManager and whichever delegate was installed last.
     */
    private static RotatorManager rotatorManager = null;
    /**
     * True for the rotation started by startShooting, before capture begins; the first finished
     * rotation clears it.
     */
    private boolean isFirstRotation = true;

    public void setRotatorExtendedTimeoutMode(boolean enabled) {
        Globals.APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE = enabled;
    }

    public void setHDRLegacyMode(boolean enabled) {
        Globals.APPLY_HDR_LEGACY_MODE = enabled;
    }

    public void setHDRProgressiveMode(boolean enabled) {
        Globals.APPLY_HDR_PROGRESSIVE_MODE = enabled;
    }

    public void setUseDefaultFocalLengthMode(boolean enabled) {
        Globals.APPLY_DEFAULT_FOCAL_LENGTH_MODE = enabled;
    }

    public void setReducedGyroFilteringMode(boolean enabled) {
        Globals.APPLY_GYRO_REDUCED_FILTERING_MODE = enabled;
    }

    /**
     * Makes the capture pipeline always use the 16:9 aspect ratio instead of 4:3.
     * @param enabled true to always use 16:9
     */
    public void setLegacyCaptureMode(final boolean enabled) {
        Globals.APPLY_CAPTURE_16_9_ALWAYS = enabled;
    }

    /**
     * Returns 1 for a 4:3 camera unless 16:9 is forced, and 0 otherwise.
     */
    private int getAspectType() {
        if (Globals.APPLY_CAPTURE_16_9_ALWAYS) {
            return 0;
        } else if (Globals.isRatioNearlyEqual(dmdCapture2.cameraAspect(), 4 / 3d)) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setHDRPostProcessingStatus(boolean enabled){ DMDHDR.setEnablePostProcessing(enabled); }

    /**
     * sets the scale of the yinyang circle relative to screen size.
     *
     * @param yinyangScale Desired scale factor
     */
    public boolean setYinyangScale(float yinyangScale){
        // Accepts 0.5 to 2.0 inclusive. Outside that range it returns false and keeps the old
        // scale, and a new scale applies to guide layouts computed afterwards.
        if(yinyangScale > 2.0f || yinyangScale < 0.5f)
            return false;
        Globals.SCALE_YINYANG = yinyangScale;
        return true;
    }

    /**
     * The type stored through setCircleDetectionCallback; the engine reports a status code to it.
     */
    public interface CircleDetectionCallback {
        public void onCircleDetectionFinished(int status);
    }
}
