/*
 * Wraps a Camera2 helper to drive preview, focus, flash, white balance and capture, and builds an
 * optional multi-frame HDR merge on an OpenGL thread. Camera events come back through an anonymous
 * callback set up in the constructor, which tracks the open device and routes each captured JPEG.
 * With HDR off, a JPEG goes straight to the picture callback given to takePicture. With HDR on,
 * each frame is cloned with the latest sensor matrix and acceleration, queued, and handed to the
 * renderer. The renderer processes one frame per draw, merges after the last bracketed frame,
 * copies EXIF from a reference frame and returns the merged JPEG. initHDRStuff must run before HDR
 * capture or forceStopShooting, since both use the GL view it creates.
 */
package com.welletor.dmd_lib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixrarel.Core;
import com.ixrarel.DMDHDR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DMD_Capture2 {
    private boolean shootingStopped = false;
    private Handler handler = null;
    private Runnable runnable = null;

    public float[] lastAccel3 = null;
    public float[] lastMatrix33 = null;

    public Context mContext = null;

    DMDCamera2Callback mCamera2Callback;
    /**
     * Builds the camera helper and its texture view at once, so hasPreview is true after
     * construction unless createTextureView returns null.
     */
    public DMD_Capture2(Context context, final DMDCamera2Callback camera2Callback){
        mContext = context;
        shootingStopped = false;
        mCamera2Callback = camera2Callback;

        mDMDCamera2 = new DMDCamera2(mContext, new DMDCamera2Callbacks() {
            @Override
            public void onCameraError(int error) {
                Log.e("dmd_lib", "onCameraError :: " + error);
            }

            @Override
            public void onCameraOpened(CameraDevice cameraDevice) {
                // The device reference is what hasCamera, getCameraMaxShotSize and
                // calculateDefaultFocalLength check, so it is set before listeners are told the
                // camera is ready.
                mCameraDevice = cameraDevice;
                mCamera2Callback.onCameraReady(true);
            }

            @Override
            public void onCameraClosed() {
                mCameraDevice = null;
                mCamera2Callback.onCameraReady(false);
            }

            @Override
            public void onImageReady(byte[] bytes, int imageFormat, int orientation) {
                if (isDMDHDREnabled) {
                    // After a forced stop, late frames are dropped and the frame index is reset;
                    // the GL thread resets its count of processed frames at the stop.
                    if (shootingStopped) {
                        mImageID = 0;
                        imagesQueue.clear();
                        return;
                    }

                    // The byte array and sensor arrays are cloned so the queued item keeps the
                    // values seen when this frame arrived, even if the public lastMatrix33 or
                    // lastAccel3 fields are replaced or changed later.
                    imagesQueue.add(new BracketedImageItem(bytes.clone(), lastMatrix33!=null ? lastMatrix33.clone() : null, lastAccel3!=null ? lastAccel3.clone() : null));

                    // Each arriving frame asks for one draw; the renderer handles at most one
                    // queued item per draw.
                    mGLView.requestRender();

                    // mImageID counts frames modulo the bracket count, so with a count of N it
                    // returns to 0 after the Nth frame.
                    mImageID++;
                    if (mImageID == NB_SHOTS_BRACKETED) {
                        mImageID = 0;
                    }
                } else {
                    // The non-HDR path needs takePicture to have stored a picture callback first.
                    mJPEGPictureCallback2.onPictureTaken(bytes);
                }
            }

            @Override
            public void onExposureCompleted(boolean success) {

            }

            @Override
            public void onWhiteBalanceCompleted(boolean success) {

            }

            @Override
            public void onFocusCompleted(boolean success) {
                // A cancelled focus run is swallowed once; the flag is cleared either way, so the
                // next completion is reported.
                if (!cancelFocus)
                    mAutoFocusCallback.onAutoFocus(success);

                cancelFocus = false;
            }
        });
        mTextureView = mDMDCamera2.createTextureView();
    }

    public double cameraAspect(){
        return mDMDCamera2.getAspectRatio();
    }

    public void onResume(){
        mDMDCamera2.onResume();
    }

    private boolean ultrawideMode = false;

    /**
     * The mode is remembered even without a helper, because calculateDefaultFocalLength also reads
     * it.
     */
    public void setUltrawideMode(boolean enabled) {
        ultrawideMode = enabled;
        if (mDMDCamera2 != null) {
            mDMDCamera2.setUltrawideMode(ultrawideMode);
        }
    }
    public boolean isUltrawideSupported() {
        return mDMDCamera2 != null && mDMDCamera2.isUltrawideSupportedAndAllowed();
    }

    public void onPause(){
        mDMDCamera2.onPause();
    }

    /**
     * After a forced stop, frames stay discarded until this is called with false; nothing else
     * shown here clears the flag.
     */
    void setShootingStopped(boolean activated) {
        shootingStopped = activated;
    }

    /**
     * quitSafely lets messages already due on the HDR_Handler looper finish before the thread
     * ends.
     */
    public void releaseResources() {
        if (backgroundProcessThread != null)
            backgroundProcessThread.quitSafely();
    }

    private int processedImages = 0;
    private boolean mShouldInitHDR = false;

    /**
     * One bracketed frame: its JPEG bytes plus the rotation matrix and acceleration captured
     * alongside it, either of which may be null.
     */
    private static class BracketedImageItem {
        byte[] image = null;
        float[] accel = null;
        float[] rotmat = null;
        public BracketedImageItem(byte[] img, float[] mat33, float[] accel3) {
            image = img;
            accel = accel3;
            rotmat = mat33;
        }
    }

    private int mImageID = 0;
    /**
     * A concurrent queue because frames are added from the camera callback and polled on the GL
     * render thread.
     */
    private ConcurrentLinkedQueue<BracketedImageItem> imagesQueue = new ConcurrentLinkedQueue<>();
    private GLSurfaceView2 mGLView = null;

    HandlerThread backgroundProcessThread = null;
    Handler backgroundHandler = null;

    String debugPath = null;

    /**
     * Starts the HDR_Handler thread and attaches a 1x1 GL view to the parent so a GL ES 3 surface
     * exists; the renderer creates the HDR contexts when that surface is sized. Draws happen only
     * when requestRender is called, because of the when-dirty render mode.
     */
    public GLSurfaceView2 initHDRStuff(Context context, ViewGroup parent) {
        mContext = context;
        backgroundProcessThread = new HandlerThread("HDR_Handler");
        backgroundProcessThread.start();
        backgroundHandler = new Handler(backgroundProcessThread.getLooper());
        mGLView = new GLSurfaceView2(context);
        mGLView.setEGLContextClientVersion(3);
        mGLView.setRenderer(hdrRenderer);
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGLView.disableBufferSwap();
        mGLView.setLayoutParams(new RelativeLayout.LayoutParams(1,1));
        parent.addView(mGLView);
        return mGLView;
    }

    public void setDebugPath(String _debugPath) {
        debugPath = null;
    }

    public boolean hasPreview() {
        return mTextureView != null;
    }

    public void setFlashMode(int mode) {
        mDMDCamera2.setFlashMode(mode);
    }

    public void setHDRStatus(boolean activated) {
        setHDRMode(activated);
    }

    /**
     * HDR is on only if requested, supported by DMDHDR, and either rotator mode or handheld HDR
     * applies; the result is sent to the camera helper and returned so the caller learns whether
     * its request took effect.
     */
    public boolean setHDRMode(boolean enabled) {
        isDMDHDREnabled = enabled && DMDHDR.isHDRSupported() &&
                (Globals.isRotatorMode || DMDHDR.handheldHDR());
        mDMDCamera2.setHDRStatus(isDMDHDREnabled);

        return isDMDHDREnabled;
    }

    public void setAuto3A() {
        mDMDCamera2.continuePreview();
    }

    public void setAutoExposureLockStatus(boolean state) {
        mDMDCamera2.setAutoExposureLockStatus(state);
    }

    public void setColorEffect(String ce) {
        mDMDCamera2.setColorEffect(Integer.parseInt(ce));
    }

    private DMDCamera2 mDMDCamera2;
    private CameraPreview2 mTextureView;

    /**
     * Re-opening happens only when a preview exists: requests stop and the helper pauses, the
     * camera opens only if the texture view is already available, and onResume runs regardless of
     * that.
     */
    public void flipCam(int cam){
        mDMDCamera2.camType = cam;
        if (getCameraPreview() != null) {
            stopPreview();
            if (mTextureView.isAvailable()) {
                openCam(cam);
            }
            onResume();
        }
    }

    public void setCamType(int cam) {
        mDMDCamera2.camType = cam;
    }

    /**
     * Uses the texture view's current width and height as the size hint, so before layout these
     * may be 0.
     */
    public void openCam(int cam) {
        mDMDCamera2.camType = cam;
        mDMDCamera2.openCamera(mTextureView.getWidth(), mTextureView.getHeight());
    }

    public boolean hasCamera() {
        return mCameraDevice != null;
   }

    public void setCam(CameraDevice c) {
        mCameraDevice = c;
    }

    public Size getPreviewSize() {
        return mDMDCamera2.mPreviewSize;
    }

    /**
     * Returns null until a camera device has been opened, or if its characteristics cannot be read.
     */
    public Size getCameraMaxShotSize() {
        if(null == mCameraDevice) {
            return null;
        }
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The result is kept in the shared characteristics field, which
            // getCameraMaxShotSize169 also overwrites.
            characteristics = manager.getCameraCharacteristics(mDMDCamera2.getCamID());
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
        StreamConfigurationMap streamConfigurationMap =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        // Only sizes offered for SurfaceTexture output are considered.
        Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

        ArrayList<Size> lstSizes = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++)
            lstSizes.add(i,sizes[i]);

        return getMaxSize(lstSizes);
    }

    CameraCharacteristics characteristics;

    /**
     * Same lookup as getCameraMaxShotSize, but keeps only sizes close to 16:9.
     */
    public Size getCameraMaxShotSize169() {
        if(mCameraDevice == null) return null;

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            characteristics = manager.getCameraCharacteristics(mDMDCamera2.getCamID());
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
        StreamConfigurationMap streamConfigurationMap =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

        ArrayList<Size> lstSizes = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++)
            lstSizes.add(i,sizes[i]);

        return getMaxSize169(lstSizes);

    }

    /**
     * A candidate wins if its area is larger than the current pick's, e.g. 4000x3000 followed by
     * 3000x4000 keeps 4000x3000. Returns null for a null or empty list.
     */
    public Size getMaxSize(List<Size> listSizes){
        if (listSizes==null || listSizes.size()==0)
            return null;

        Size size = listSizes.get(0);
        Size tmpSize;
        for (int i = 1; i < listSizes.size(); i++) {
            tmpSize = listSizes.get(i);
            if (tmpSize.getWidth()*tmpSize.getHeight() > size.getWidth()*size.getHeight()) {
                size = tmpSize;
            }
        }
        return size;
    }

    /**
     * Starts from 640x480 rather than from the list, so a 16:9 size wins only if its area exceeds
     * 307200 pixels; e.g. 1920x1080 (2073600) replaces it, while a list with no 16:9 size returns
     * 640x480.
     */
    public Size getMaxSize169(List<Size> listSizes){
        if (listSizes==null || listSizes.size()==0)
            return null;

        Size size = new Size(640, 480);
        Size tmpSize;
        double tmpRatio;

        for (int i = 0; i < listSizes.size(); i++) {
            tmpSize = listSizes.get(i);
            tmpRatio = (tmpSize.getWidth()*1.0)/tmpSize.getHeight();
            // Sizes whose width-to-height ratio Globals.isRatioAlmostEqual does not accept as 16:9
            // are skipped.
            if (!Globals.isRatioAlmostEqual(tmpRatio, 16/9.0))
                continue;

            if (tmpSize.getWidth()*tmpSize.getHeight() > size.getWidth()*size.getHeight()) {
                size = tmpSize;
            }
        }
        return size;
    }

    /**
     * Picks the size whose ratio is closest to wantedRatio, and on an exact tie keeps the larger
     * area. Example on a phone with wanted 4/3: 1920x1080 gives 1.778 (delta 0.444) and 1440x1080
     * gives 1.333 (delta 0), so 1440x1080 wins. An empty list returns null.
     */
    public Size getBestSizeForRatio(List<Size> listSizes, double wantedRatio) {
        double minDeltaRatio = Double.MAX_VALUE;
        double currentRatio = 0;
        double deltaRatio;

        Size bestSize = null;

        for (Size size : listSizes) {
            // On tablets the ratio is taken as height over width, so wantedRatio must be given in
            // that orientation there.
            if(Globals.isTablet())
                currentRatio = (double) size.getHeight()/size.getWidth();
            else
                currentRatio = (double) size.getWidth() / size.getHeight();
            deltaRatio = Math.abs(wantedRatio - currentRatio);

            if (minDeltaRatio > deltaRatio) {
                minDeltaRatio = deltaRatio;
                bestSize = size;
            } else if (minDeltaRatio == deltaRatio && (size.getWidth() * size.getHeight() > bestSize.getWidth() * bestSize.getHeight())) {
                bestSize = size;
            }
        }

        return bestSize;
    }

    public boolean isAutoWhiteBalanceLockSupported() {
        return mDMDCamera2.isAWBLockSupported();
    }

    /**
     * Integer modes are turned into strings here; setWhiteBalance parses them back, so it throws
     * NumberFormatException on non-numeric input.
     */
    public List<String> getListSupportedWhiteBalance() {
        int[] _listAWB = mDMDCamera2.getListSupportedWhiteBalance();
        List<String> listAWB = new ArrayList<String>();
        for (int i = 0; i < _listAWB.length; i++) {
            listAWB.add(String.valueOf(_listAWB[i]));
        }
        return listAWB;
    }

    public boolean isAutoExposureLockSupported() {
        return mDMDCamera2.isAutoExposureLockSupported();
    }

    public List<String> getListSupportedColorEffects() {
        // On this device a fixed list of six effect codes is returned and the camera is not
        // queried.
        if (Globals.isNexus4Device()) {
            ArrayList<String> list = new ArrayList<String>();
            list.add("3");
            list.add("4");
            list.add("5");
            list.add("2");
            list.add("1");
            list.add("0");
            return list;
        }

        int[] _list = mDMDCamera2.getListSupportedColorEffects();
        List<String> listEffects = new ArrayList<>();
        for (int i = 0; i < _list.length; i++) {
            listEffects.add(String.valueOf(_list[i]));
        }
        return listEffects;
    }

    public boolean isFlashModeAvailable(String ce) {
        return mDMDCamera2.isFlashModeAvailable();
    }

    public void setAutoWhiteBalanceLockStatus(boolean activated) {
    }

    boolean cancelFocus = false;
    AutoFocusCallback2 mAutoFocusCallback;
    /**
     * Only sets a flag; the focus run continues and its completion is simply not reported.
     */
    public void cancelAutoFocus() {
        cancelFocus = true;
    }

    /**
     * The callback is stored before anything else, so the unsupported branch and the later
     * completion both reach it; when focus is unsupported it is answered at once with false.
     */
    public void autoFocus(AutoFocusCallback2 _mAutoFocusCallback) {
        mAutoFocusCallback = _mAutoFocusCallback;
        if (mDMDCamera2.isAutoFocusSupported()){
            cancelFocus = false;
            mDMDCamera2.lockFocus();
        } else {
            mAutoFocusCallback.onAutoFocus(false);
        }
    }

    public void setBackgroundColor(int c) {
    }

    public boolean isHDRSupported() {
        return mDMDCamera2.isHDRSupported();
    }

    public void calculateDefaultFocalLength() {
        // The camera's own focal length is used only with an open device and the
        // default-focal-length mode off; otherwise fixed defaults are used, 17 for ultrawide.
        // Ultrawide needs both the mode flag and support.
        if(mCameraDevice != null && !Globals.APPLY_DEFAULT_FOCAL_LENGTH_MODE) {
            Globals.FOCAL_LENGTH = ultrawideMode && isUltrawideSupported() ?
                mDMDCamera2.getUltrawideFL() : mDMDCamera2.getWideFL();
        } else {
            float defaultFL = FocalLengthReader.DEFAULT_FOCAL_LENGTH;
            float defaultUltraFL = 17f;
            Globals.FOCAL_LENGTH = ultrawideMode && isUltrawideSupported() ? defaultUltraFL : defaultFL;
        }
    }

    public CameraPreview2 getCameraPreview() {
        return mTextureView;
    }

    public void setWhiteBalance(String wb) {
        mDMDCamera2.setWhiteBalance(Integer.parseInt(wb));
    }

    /**
     * Stopping requests before pausing the helper is the order flipCam relies on before it
     * re-opens a camera.
     */
    public void stopPreview() {
        mDMDCamera2.stopRequests();
        mDMDCamera2.onPause();
    }

    public void setPreviewCamera(CameraDevice c) {

    }

    public void lockCam() {
    }

    public void releaseCam() {
    }

    private CameraDevice mCameraDevice;

    public CameraDevice getCam() {
        return mCameraDevice;
    }

    /**
     * The HDR setting is latched here, so the renderer re-initialises DMDHDR on the first draw of
     * this shot.
     */
    public void takePicture(JPEGPictureCallback2 _mJPEGPictureCallback2) {
        mShouldInitHDR = isDMDHDREnabled;
        mJPEGPictureCallback2 = _mJPEGPictureCallback2;
        mDMDCamera2.takePicture();
    }

    private boolean isDMDHDREnabled = false;
    public boolean getIsDMDHDREnabled(){
        // Needs both the camera helper's support check and the current HDR setting.
        return isHDRSupported() && isDMDHDREnabled;
    }

    private JPEGPictureCallback2 mJPEGPictureCallback2;

    /**
     * Sets the stop flag and wakes the renderer. The GL thread then uninits DMDHDR, resets its
     * frame count and posts the runnable on the given handler. shootingStopped makes incoming
     * frames be discarded, and frames already queued are dropped.
     */
    public void forceStopShooting(Handler _handler, Runnable _runnable) {
        handler = _handler;
        runnable = _runnable;
        mShouldStop = true;
        mGLView.requestRender();
        shootingStopped = true;
        imagesQueue.clear();
    }

    /**
     * Each listed tag that has a value in ei_old is written to the file at newPath; tags missing
     * from ei_old leave the new file's value unchanged. Nothing is written until saveAttributes,
     * and a null ei_old throws.
     */
    public void copyExif(ExifInterface ei_old, String newPath) throws IOException {
        String[] attributes = new String[] { "Artist", "BitsPerSample",
                "Compression", "Copyright", "ImageDescription",
                "JPEGInterchangeFormat", "JPEGInterchangeFormatLength",
                "PhotometricInterpretation", "PlanarConfiguration",
                "PrimaryChromaticities", "ReferenceBlackWhite",
                "ResolutionUnit", "RowsPerStrip", "SamplesPerPixel",
                "Software", "StripByteCounts", "StripOffsets",
                "TransferFunction", "WhitePoint", "XResolution",
                "YCbCrCoefficients", "YCbCrPositioning", "YCbCrSubSampling",
                "YResolution", "ApertureValue", "BrightnessValue", "CFAPattern",
                "ColorSpace", "ComponentsConfiguration",
                "CompressedBitsPerPixel", "Contrast", "CustomRendered",
                "DateTimeDigitized", "DateTimeOriginal",
                "DeviceSettingDescription", "DigitalZoomRatio", "ExifVersion",
                "ExposureBiasValue", "ExposureIndex", "ExposureMode",
                "ExposureProgram", "FNumber", "FileSource", "FlashEnergy",
                "FlashpixVersion", "FocalLengthIn35mmFilm",
                "FocalPlaneResolutionUnit", "FocalPlaneXResolution",
                "FocalPlaneYResolution", "GainControl", "ISOSpeedRatings",
                "ImageUniqueID", "LightSource", "MakerNote", "MaxApertureValue",
                "MeteringMode", "NewSubfileType", "OECF", "PixelXDimension",
                "PixelYDimension", "RelatedSoundFile", "Saturation",
                "SceneCaptureType", "SceneType", "SensingMethod", "Sharpness",
                "ShutterSpeedValue", "SpatialFrequencyResponse",
                "SpectralSensitivity", "SubfileType", "SubSecTime",
                "SubSecTimeDigitized", "SubSecTimeDigitized",
                "SubSecTimeOriginal", "SubSecTimeOriginal", "SubjectArea",
                "SubjectDistance", "SubjectDistanceRange", "SubjectLocation",
                "UserComment", "GPSAreaInformation", "GPSDOP", "GPSDestBearing",
                "GPSDestBearingRef", "GPSDestDistance", "GPSDestDistanceRef",
                "GPSDestLatitude", "GPSDestLatitudeRef", "GPSDestLongitude",
                "GPSDestLongitudeRef", "GPSDifferential", "GPSImgDirection",
                "GPSImgDirectionRef", "GPSMapDatum", "GPSMeasureMode",
                "GPSSatellites", "GPSSpeed", "GPSSpeedRef", "GPSStatus",
                "GPSTrack", "GPSTrackRef", "GPSVersionID",
                "InteroperabilityIndex", "ThumbnailImageLength",
                "ThumbnailImageWidth", "DNGVersion", "DefaultCropSize",
                "ThumbnailImage", "PreviewImageStart", "PreviewImageLength",
                "AspectFrame", "SensorBottomBorder", "SensorLeftBorder",
                "SensorRightBorder", "SensorTopBorder", "ISO", "JpgFromRaw",
                "DateTime", "ImageLength", "ImageWidth", "Make", "Model",
                "Orientation", "ExposureTime", "FNumber", "Flash",
                "FocalLength", "ISOSpeedRatings", "WhiteBalance",
                "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp", "GPSLatitude",
                "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
                "GPSProcessingMethod", "GPSTimeStamp" };

        ExifInterface newExif = new ExifInterface(newPath);
        String value;

        for (int i = 0; i < attributes.length; i++) {
            value = ei_old.getAttribute(attributes[i]);
            if (value != null)
                newExif.setAttribute(attributes[i], value);
        }

        newExif.saveAttributes();
    }

    private boolean mShouldStop = false;
    /**
     * Number of frames per HDR shot, read once from DMDHDR when the object is built.
     */
    private final int NB_SHOTS_BRACKETED = DMDHDR.getBracketedCount();
    private ExifInterface ei_middle = null;
    /**
     * Index of the frame whose EXIF and orientation are used for the merged image; 3 is the fourth
     * processed frame.
     */
    private final int BRACKETED_REF = 3;

    private int mExifOri = ExifInterface.ORIENTATION_UNDEFINED;

    /**
     * Integer.parseInt throws NumberFormatException on null, so a missing tag also gives 0, the
     * same value as ExifInterface.ORIENTATION_UNDEFINED.
     */
    private static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
        }
        return 0;
    }


    private GLSurfaceView2.Renderer hdrRenderer = new GLSurfaceView2.Renderer() {
        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            // One GL context per bracketed frame is created when the surface is sized; willDestroy
            // clears the same count.
            DMDHDR.createOpenGLContexts(NB_SHOTS_BRACKETED);
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            // A stop request takes priority over any queued frame. HDR state and the frame count
            // are dropped and re-init is armed for the next shot.
            if (mShouldStop) {
                DMDHDR.uninit();
                processedImages = 0;
                mShouldInitHDR = true;
                mShouldStop = false;
                if (handler != null && runnable != null)
                    handler.post(runnable);
                return;
            }

            // Init runs on the GL thread, armed by takePicture or by the previous merge or stop.
            if (mShouldInitHDR) {
                DMDHDR.init();
                mShouldInitHDR = false;
            }

            BracketedImageItem image = null;
            File tmpFile = null;
            File tmpFileOri = null;

            if (!imagesQueue.isEmpty()) {
                image = imagesQueue.poll();

                // The reference frame is written to a fixed file so ExifInterface can read it; its
                // orientation goes to the merge and the ExifInterface is kept for the final EXIF
                // copy.
                if (processedImages == BRACKETED_REF) {
                    try {
                        tmpFile = new File(mContext.getExternalFilesDir(null) + "/ref.jpg");
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                            fos.write(image.image);
                            fos.flush();
                            fos.close();

                            if (tmpFile.exists()) {
                                ei_middle = new ExifInterface(tmpFile.getAbsolutePath());
                                String val = ei_middle.getAttribute(ExifInterface.TAG_ORIENTATION);
                                mExifOri = parseIntOrZero(val);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e){
                        tmpFile = null;
                    }
                }
                // The running count is passed as the frame index, so frames are numbered 0 to N-1
                // in arrival order.
                DMDHDR.processInput(image.image, image.image.length, image.rotmat, image.accel, processedImages);

                try {
                    if (tmpFile != null)
                        if(tmpFile.exists())
                            tmpFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tmpFile = null;

                processedImages++;

                // With a bracket count of N, processing the Nth frame makes the count N, so one
                // more draw is requested; that draw finds the queue empty and runs the merge
                // below.
                if (processedImages <= NB_SHOTS_BRACKETED) {
                    mGLView.requestRender();
                }
            } else {
                // An empty queue with fewer than N frames processed does nothing and waits for the
                // next frame's requestRender.
                if (processedImages == NB_SHOTS_BRACKETED) {
                    processedImages = 0;

                    ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    actManager.getMemoryInfo(memInfo);
                    // Total device memory is passed to the merge.
                    long totalMemory = memInfo.totalMem;
                    try {
                        tmpFile = File.createTempFile("IMG_", "_HDR.jpeg", mContext.getExternalCacheDir());

                        if (Core.exportNonHDR() || (Core.getpicnbr() == 0 && Globals.isLensSelected)) {
                            // A second output path is created only when non-HDR export is on, or
                            // for the first picture with a lens selected; that file is deleted
                            // after the merge.
                            tmpFileOri = File.createTempFile("IMG_", "_ORI.jpeg", mContext.getExternalCacheDir());
                        }

                        try {
                            if (debugPath != null) {
                                // Each merge gets its own debug folder named by the current
                                // nanosecond clock.
                                long nano = System.nanoTime();

                                new File(debugPath + "/" + nano).mkdirs();

                                DMDHDR.setDebugPath(debugPath + "/" + nano);
                            }

                            DMDHDR.HDR(tmpFile.getAbsolutePath(), tmpFileOri != null ? tmpFileOri.getAbsolutePath() : null, 0, 0, totalMemory, mExifOri);

                            if (tmpFileOri != null) {
                                if (tmpFileOri.exists())
                                    tmpFileOri.delete();
                            }
                        } catch (Exception e) {
                            // Nothing merged: the temp file is removed, so reading it below fails
                            // and the callback gets null.
                            tmpFile.delete();
                        }

                        try {
                            // EXIF from the reference frame goes into the merged file; ei_middle
                            // is cleared only when the copy succeeds.
                            copyExif(ei_middle, tmpFile.getAbsolutePath());
                            ei_middle = null;
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The HDR state is released after every merge and re-armed for the next
                        // shot.
                        DMDHDR.uninit();
                        mShouldInitHDR = true;

                        byte[] picture;
                        try (FileInputStream fis = new FileInputStream(tmpFile)) {
                            // The whole file is read into a buffer sized by available(), then
                            // passed to the picture callback and deleted.
                            picture = new byte[fis.available()];
                            fis.read(picture);
                        }

                        mJPEGPictureCallback2.onPictureTaken(picture);

                        if (tmpFile.exists())
                            tmpFile.delete();

                        tmpFile = null;

                    } catch (Exception e) {
                        // Any failure while creating, reading or merging still answers the
                        // callback, with null, and the temp file is removed.
                        if (tmpFile != null)
                            tmpFile.delete();
                        mJPEGPictureCallback2.onPictureTaken(null);
                    }

                }
            }
        }

        @Override
        public void willDestroy() {

            DMDHDR.clearOpenGLContexts(NB_SHOTS_BRACKETED);

        }
    };
}
