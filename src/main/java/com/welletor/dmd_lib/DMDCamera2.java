/*
 * Drives one camera through a fixed sequence. createTextureView installs a listener that keeps the
 * SurfaceTexture. The camera opens from whichever comes second, surface availability or onResume.
 * openCamera picks a camera id, makes the handler thread and the JPEG ImageReader, and asks the
 * manager to open. mStateCallback then stores the device, and startPreview builds one session for
 * the preview and the reader. Once configured, the repeating preview request runs and
 * onCameraOpened fires. Exposure lock, white balance, effect and flash are kept in fields and
 * applied by apply3A to every request. onPause closes everything in reverse and quits the thread.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;

import com.ixrarel.DMDHDR;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera2 layer under DMD_Capture2: opens the camera facing camType once the preview surface
 * exists, shows the preview on CameraPreview2 and takes JPEG stills (with HDR on, a burst of
 * bracketed exposures). Camera callbacks run on a background thread.
 */
public class DMDCamera2 {
    private static final String TAG = "dmd_lib";
    // Diagonal of a 36x24 mm frame, for 35 mm-equivalent focal lengths.
    private static final double FULL_FRAME_DIAGONAL = 43.27;

    /**
     * facing reads camType on every call. A change affects the next open, and also what get
     * returns while no camera has opened yet.
     */
    public int camType = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Set by openCamera and null until then.
     */
    public Size mPreviewSize;

    private final Context mContext;
    private DMDCamera2Callbacks mCallbacks;
    private final CameraManager mManager;
    private CameraPreview2 mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private HandlerThread mThread;
    private Handler mHandler;
    private String mCameraId;
    /**
     * Set on open but not cleared by closeCamera, so get keeps answering for the last opened
     * camera even after a pause.
     */
    private CameraCharacteristics mChars;
    private Size mPictureSize;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mPreviewBuilder;
    private Surface mPreviewSurface;
    private ImageReader mImageReader;

    /**
     * mOpening is true from openCamera until onOpened or closeCamera. mFocusing lasts from
     * lockFocus until a locked AF state. mAEPending and mAWBPending last until a result reflects
     * the new setting.
     */
    private boolean mResumed, mOpening, mUltrawide, mHDR, mAELock, mFocusing, mAEPending, mAWBPending;
    private int mFlashMode = CameraMetadata.FLASH_MODE_OFF;
    private int mWhiteBalance = CameraMetadata.CONTROL_AWB_MODE_AUTO;
    private int mColorEffect = CameraMetadata.CONTROL_EFFECT_MODE_OFF;

    public DMDCamera2(Context context, DMDCamera2Callbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public CameraPreview2 createTextureView() {
        mTextureView = new CameraPreview2(mContext);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface is kept even while paused, so a later onResume can open with it.
                mSurfaceTexture = surface;
                if (mResumed) openCamera(width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true has the TextureView release the SurfaceTexture itself.
                mSurfaceTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        return mTextureView;
    }

    /**
     * Opens the camera now if the preview surface exists, else as soon as it becomes available.
     */
    public void onResume() {
        mResumed = true;
        if (mSurfaceTexture != null) openCamera(mTextureView.getWidth(), mTextureView.getHeight());
    }

    public void onPause() {
        mResumed = false;
        // The camera is closed first. quitSafely then lets messages already queued on the handler
        // finish before the thread ends.
        closeCamera();
        if (mThread != null) {
            mThread.quitSafely();
            mThread = null;
            mHandler = null;
        }
    }

    /**
     * Picks the largest JPEG size (the largest nearly 16:9 one, if any, with APPLY_CAPTURE_16_9_ALWAYS)
     * and a preview size of the same shape; onCameraOpened follows once the preview runs. Does
     * nothing while a camera is open or opening.
     */
    public void openCamera(int width, int height) {
        // Guards against the second trigger when both onResume and surface availability call this
        // method.
        if (mOpening || mCameraDevice != null) return;
        mCameraId = pick();
        // No camera faces camType. Only the error is reported, and nothing has been created yet.
        if (mCameraId == null) {
            mCallbacks.onCameraError(DMDCamera2Callbacks.DMDCAMERA2CALLBACKS_CAMERA_ERROR);
            return;
        }
        // The thread is reused across opens until onPause drops it.
        if (mThread == null) {
            mThread = new HandlerThread("DMDCamera2");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        try {
            mChars = mManager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = mChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            final Size pic = pictureSize(map.getOutputSizes(ImageFormat.JPEG));
            mPictureSize = pic;
            // The picture's shape and the 1920-wide limit outweigh any area. With a 4000×3000
            // picture, 1440×1080 beats both 4000×3000 and 1920×1080.
            mPreviewSize = Collections.max(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)),
                    Comparator.comparingLong(s -> previewScore(s, pic)));
            // Holds one more image than a full HDR burst.
            mImageReader = ImageReader.newInstance(pic.getWidth(), pic.getHeight(), ImageFormat.JPEG,
                    DMDHDR.getBracketedCount() + 1);
            mImageReader.setOnImageAvailableListener(mOnImageAvailable, mHandler);
            // onClosed reads mOpening while holding the same lock, so it never sees a half-made
            // change.
            synchronized (mStateCallback) { // an old camera's close is reported before this or not at all
                mOpening = true;
            }
            mManager.openCamera(mCameraId, mStateCallback, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            // Clearing the flag lets a later call try again.
            mOpening = false;
            fail(e);
        }
    }

    public String getCamID() {
        return mCameraId;
    }

    /**
     * Takes effect the next time the camera opens.
     */
    public void setUltrawideMode(boolean enabled) {
        mUltrawide = enabled;
    }

    public boolean isUltrawideSupportedAndAllowed() {
        // True only when a second camera facing camType has a shorter 35 mm focal length than the
        // first.
        return cameraId(true) != null;
    }

    public float getWideFL() {
        return fl35(cameraId(false));
    }

    public float getUltrawideFL() {
        return fl35(cameraId(true));
    }

    public double getAspectRatio() {
        StreamConfigurationMap map = get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, null);
        // Before any open, the largest JPEG size of the camera that would open is used, and 0 is
        // returned when there is none. For 4000×3000 the result is 1.333.
        Size s = mPictureSize != null ? mPictureSize : map != null ? largest(map.getOutputSizes(ImageFormat.JPEG)) : null;
        return s == null ? 0 : (double) s.getWidth() / s.getHeight();
    }

    public void setFlashMode(int mode) {
        mFlashMode = mode;
        // Without a session, the value is only stored, and apply3A uses it once the session is
        // configured.
        updatePreview();
    }

    public boolean isFlashModeAvailable() {
        return get(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
    }

    public void setHDRStatus(boolean activated) {
        mHDR = activated;
    }

    /**
     * Bracketing needs manual exposure time and sensitivity.
     */
    public boolean isHDRSupported() {
        // False when no camera is found, because the default is an empty array.
        return has(get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[0]),
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
    }

    /**
     * Back to auto focus: releases the focus lock; the exposure lock stays as the mode set it.
     */
    public void continuePreview() {
        mFocusing = false;
        if (mSession != null) {
            try {
                // CANCEL goes out once as a single capture. updatePreview then sets the trigger
                // back to IDLE in the repeating request, so the cancel is not repeated on every
                // frame.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                mSession.capture(mPreviewBuilder.build(), null, mHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                fail(e);
            }
        }
        updatePreview();
    }

    public void setAutoExposureLockStatus(boolean locked) {
        mAELock = locked;
        // The flag makes m3ACallback report once, on the first result whose request carries the
        // new lock value.
        mAEPending = true;
        updatePreview();
    }

    public boolean isAutoExposureLockSupported() {
        return get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, false);
    }

    public boolean isAWBLockSupported() {
        return get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, false);
    }

    public void setWhiteBalance(int mode) {
        mWhiteBalance = mode;
        mAWBPending = true;
        updatePreview();
    }

    public int[] getListSupportedWhiteBalance() {
        return get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[0]);
    }

    public void setColorEffect(int effect) {
        mColorEffect = effect;
        updatePreview();
    }

    public int[] getListSupportedColorEffects() {
        return get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[0]);
    }

    public boolean isAutoFocusSupported() {
        return has(get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]), CameraMetadata.CONTROL_AF_MODE_AUTO);
    }

    /**
     * Triggers autofocus; onFocusCompleted reports whether the lens locked in focus.
     */
    public void lockFocus() {
        if (mSession == null) {
            // With no session, failure is reported at once, on the caller's thread.
            mCallbacks.onFocusCompleted(false);
            return;
        }
        mFocusing = true;
        try {
            // START is sent in a single capture with m3ACallback. The builder holds START until
            // updatePreview resets it to IDLE, while the running repeating request already carries
            // IDLE.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            mSession.capture(mPreviewBuilder.build(), m3ACallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            mFocusing = false;
            fail(e);
        }
    }

    public void stopRequests() {
        if (mSession == null) return;
        try {
            // Only the repeating preview stops, and the session stays open. updatePreview, which
            // the setters call, starts it again.
            mSession.stopRepeating();
        } catch (CameraAccessException | IllegalStateException e) {
            fail(e);
        }
    }

    /**
     * One JPEG, or with HDR a burst of DMDHDR.getBracketedCount() frames at the exposure times and
     * ISOs DMDHDR computes (pairs: exposure ns, ISO); each frame arrives through onImageReady.
     */
    public void takePicture() {
        if (mSession == null) return;
        try {
            // Without HDR, one request and one onImageReady.
            int n = mHDR ? DMDHDR.getBracketedCount() : 1;
            long[] expIso = null;
            if (mHDR) {
                Range<Long> exp = mChars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                Range<Integer> ec = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0));
                // When the device gives no maximum frame duration, the exposure maximum is used;
                // with PhoneHost's camera that is 200 ms. The returned array is read in pairs,
                // index 2i for exposure and 2i+1 for ISO, so it must hold 2n values.
                expIso = DMDHDR.getExposureAndISO(exp.getUpper(),
                        get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, exp.getUpper()),
                        mChars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getUpper(),
                        ec.getLower(), ec.getUpper(), n, 2);
            }
            List<CaptureRequest> burst = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // The manual exposure is set after apply3A so that it overrides apply3A's
                // AE_MODE_ON on each bracket frame.
                CaptureRequest.Builder b = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                b.addTarget(mImageReader.getSurface());
                apply3A(b);
                // The sensor orientation is written into the JPEG and also passed on with
                // onImageReady.
                b.set(CaptureRequest.JPEG_ORIENTATION, get(CameraCharacteristics.SENSOR_ORIENTATION, 0));
                if (expIso != null) {
                    b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                    b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, expIso[2 * i]);
                    b.set(CaptureRequest.SENSOR_SENSITIVITY, (int) expIso[2 * i + 1]);
                }
                burst.add(b.build());
            }
            // No per-frame capture callback is used. Each frame is delivered only through the
            // reader.
            mSession.captureBurst(burst, null, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            fail(e);
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public synchronized void onOpened(CameraDevice camera) {
            // mOpening is false here only if closeCamera ran during the open. The new device is
            // then closed instead of kept.
            if (!mOpening) { // closed while opening
                camera.close();
                return;
            }
            mOpening = false;
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public synchronized void onClosed(CameraDevice camera) {
            // A normal close reaches onCameraClosed, because closeCamera nulls mCameraDevice and
            // clears mOpening. A quick pause and resume, where a new open is already in flight,
            // does not.
            if (mOpening || (mCameraDevice != null && mCameraDevice != camera)) return; // replaced by a newer camera
            mCallbacks.onCameraClosed();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            closeCamera();
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            closeCamera();
            camera.close();
            // Device error codes go through the same onCameraError as access-exception reasons and
            // the generic constant.
            mCallbacks.onCameraError(error);
        }
    };

    private final ImageReader.OnImageAvailableListener mOnImageAvailable = reader -> {
        // A late event from a reader that was closed and replaced is dropped.
        if (reader != mImageReader) return; // closed meanwhile
        Image image = reader.acquireNextImage();
        // A JPEG Image has one plane holding the compressed file. The bytes are copied before
        // close because the buffer is no longer valid afterwards.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] jpeg = new byte[buffer.remaining()];
        buffer.get(jpeg);
        image.close();
        mCallbacks.onImageReady(jpeg, ImageFormat.JPEG, get(CameraCharacteristics.SENSOR_ORIENTATION, 0));
    };

    /**
     * Reports the outcome of lockFocus, setAutoExposureLockStatus and setWhiteBalance from the first
     * result that reflects them.
     */
    private final CameraCaptureSession.CaptureCallback m3ACallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
            // Only the two locked states end the wait, and scanning results keep mFocusing set. A
            // missing AF state also ends it, and is reported as not focused.
            if (mFocusing && (af == null || af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                mFocusing = false;
                mCallbacks.onFocusCompleted(af != null && af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
            }
            // Results of requests built before the change carry the old lock value and are
            // skipped. Success means LOCKED when locking, and any other state when unlocking.
            if (mAEPending && Boolean.valueOf(mAELock).equals(request.get(CaptureRequest.CONTROL_AE_LOCK))) {
                mAEPending = false;
                Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                mCallbacks.onExposureCompleted(ae != null && (ae == CaptureResult.CONTROL_AE_STATE_LOCKED) == mAELock);
            }
            if (mAWBPending && Integer.valueOf(mWhiteBalance).equals(request.get(CaptureRequest.CONTROL_AWB_MODE))) {
                mAWBPending = false;
                Integer awb = result.get(CaptureResult.CONTROL_AWB_STATE);
                // Done means not SEARCHING. A missing AWB state is reported as failure.
                mCallbacks.onWhiteBalanceCompleted(awb != null && awb != CaptureResult.CONTROL_AWB_STATE_SEARCHING);
            }
        }
    };

    private void startPreview() {
        try {
            // The buffer size is set before the Surface is made, so the preview stream gets
            // mPreviewSize.
            mSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mPreviewSurface = new Surface(mSurfaceTexture);
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.addTarget(mPreviewSurface);
            // Both surfaces belong to one session, so stills can go to the reader without
            // reconfiguring.
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // A session that finishes configuring after closeCamera is ignored.
                            if (mCameraDevice == null) return; // closed meanwhile
                            mSession = session;
                            updatePreview();
                            // Reported only after the first repeating request is installed.
                            mCallbacks.onCameraOpened(mCameraDevice);
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            mCallbacks.onCameraError(DMDCamera2Callbacks.DMDCAMERA2CALLBACKS_CAMERA_ERROR);
                        }
                    }, mHandler);
        } catch (CameraAccessException e) {
            fail(e);
        }
    }

    private void updatePreview() {
        if (mSession == null) return;
        try {
            apply3A(mPreviewBuilder);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            // m3ACallback sees every preview frame, so pending exposure and white-balance reports
            // are checked each frame.
            mSession.setRepeatingRequest(mPreviewBuilder.build(), m3ACallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            fail(e);
        }
    }

    private void apply3A(CaptureRequest.Builder b) {
        int[] af = get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]);
        b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        // Continuous-picture AF is preferred, then auto, then off. PhoneHost's camera declares no
        // AF modes, so it gets OFF.
        b.set(CaptureRequest.CONTROL_AF_MODE, has(af, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                : has(af, CameraMetadata.CONTROL_AF_MODE_AUTO) ? CameraMetadata.CONTROL_AF_MODE_AUTO : CameraMetadata.CONTROL_AF_MODE_OFF);
        b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        b.set(CaptureRequest.CONTROL_AE_LOCK, mAELock);
        b.set(CaptureRequest.CONTROL_AWB_MODE, mWhiteBalance);
        b.set(CaptureRequest.CONTROL_EFFECT_MODE, mColorEffect);
        b.set(CaptureRequest.FLASH_MODE, mFlashMode);
    }

    private void closeCamera() {
        // Clearing mOpening makes an open still in flight close its device when onOpened arrives.
        mOpening = false;
        // Each field is nulled as it closes, so the stale checks in onConfigured, onOpened and the
        // image listener drop events that arrive late.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    private void fail(Exception e) {
        Log.e(TAG, "camera2", e);
        // A CameraAccessException passes on its own reason code, and any other exception passes on
        // the generic error constant.
        mCallbacks.onCameraError(e instanceof CameraAccessException ? ((CameraAccessException) e).getReason()
                : DMDCamera2Callbacks.DMDCAMERA2CALLBACKS_CAMERA_ERROR);
    }

    /**
     * Cameras facing camType, in the manager's order (the main camera first).
     */
    private Map<String, CameraCharacteristics> facing() {
        // The LinkedHashMap keeps the manager's order, which cameraId relies on for "first means
        // main". Cameras with no LENS_FACING are left out.
        Map<String, CameraCharacteristics> cams = new LinkedHashMap<>();
        try {
            for (String id : mManager.getCameraIdList()) {
                CameraCharacteristics c = mManager.getCameraCharacteristics(id);
                Integer f = c.get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == camType) cams.put(id, c);
            }
        } catch (CameraAccessException e) {
            // On failure, the cameras collected so far are returned.
            fail(e);
        }
        return cams;
    }

    /**
     * The main camera, or the ultrawide one: another camera facing the same way with a shorter
     * focal length. Null if there is none.
     */
    private String cameraId(boolean ultrawide) {
        Map<String, CameraCharacteristics> cams = facing();
        String main = cams.isEmpty() ? null : cams.keySet().iterator().next();
        if (!ultrawide || main == null) return main;
        float mainFL = fl35(cams.get(main));
        for (Map.Entry<String, CameraCharacteristics> e : cams.entrySet()) {
            // The main camera never qualifies, since its length is not shorter than itself. With a
            // main camera at 26 mm and another at 13 mm, the 13 mm one is returned.
            if (fl35(e.getValue()) < mainFL) return e.getKey();
        }
        return null;
    }

    private String pick() {
        String id = mUltrawide ? cameraId(true) : null;
        return id != null ? id : cameraId(false);
    }

    private float fl35(String id) {
        return fl35(facing().get(id));
    }

    private static float fl35(CameraCharacteristics c) {
        SizeF s = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float fl = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        // Scales by the ratio of diagonals: 4 mm on a 6.4×4.8 mm sensor, whose diagonal is 8 mm,
        // gives 4 × 43.27 / 8 ≈ 21.6 mm.
        return (float) (fl * FULL_FRAME_DIAGONAL / Math.hypot(s.getWidth(), s.getHeight()));
    }

    /**
     * A characteristic of the open camera, or before any opened of the one that would open.
     */
    private <T> T get(CameraCharacteristics.Key<T> key, T def) {
        // Before any open, every call resolves the camera again through pick and facing, which
        // queries the manager each time.
        CameraCharacteristics c = mChars;
        if (c == null) {
            String id = pick();
            c = id == null ? null : facing().get(id);
        }
        T v = c == null ? null : c.get(key);
        return v != null ? v : def;
    }

    private static boolean has(int[] values, int value) {
        for (int v : values) if (v == value) return true;
        return false;
    }

    private static Size largest(Size[] sizes) {
        // Area is compared as a long. An empty array makes Collections.max throw.
        return Collections.max(Arrays.asList(sizes), Comparator.comparingLong(s -> (long) s.getWidth() * s.getHeight()));
    }

    private static Size pictureSize(Size[] sizes) {
        if (Globals.APPLY_CAPTURE_16_9_ALWAYS) {
            List<Size> wide = new ArrayList<>();
            for (Size s : sizes)
                if (Globals.isRatioNearlyEqual((double) s.getWidth() / s.getHeight(), 16 / 9d)) wide.add(s);
            if (!wide.isEmpty()) return largest(wide.toArray(new Size[0]));
        }
        return largest(sizes);
    }

    /**
     * Prefers the picture's shape, then at most 1920 wide, then the largest.
     */
    private static long previewScore(Size s, Size pic) {
        // 3840×2160 and 1280×720 both match a 1920×1080 picture within 0.01, while a 4:3 size
        // differs by about 0.44.
        boolean sameShape = Math.abs((double) s.getWidth() / s.getHeight() - (double) pic.getWidth() / pic.getHeight()) < 0.01;
        // 2L<<40 is about 2.2e12 and 1L<<40 about 1.1e12. Both are larger than any camera area, so
        // shape beats the width limit, and the width limit beats area.
        return (sameShape ? 2L << 40 : 0) + (s.getWidth() <= 1920 ? 1L << 40 : 0) + (long) s.getWidth() * s.getHeight();
    }
}
