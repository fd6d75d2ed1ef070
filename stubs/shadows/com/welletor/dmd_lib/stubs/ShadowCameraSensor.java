// Stand-in for the camera sensor. Robolectric's camera2 capture session produces no frames; this
// shadow answers each capture request with a JPEG for every ImageReader it targets (a plain
// gradient of the reader's size, brighter with longer exposure time and higher ISO) and fires
// onCaptureStarted/onCaptureCompleted with 3A states worked out from the request.
package com.welletor.dmd_lib.stubs;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

@Implements(CameraCaptureSessionImpl.class)
public class ShadowCameraSensor extends ShadowCameraCaptureSessionImpl {
    /** JPEGs written to each reader's surface, taken by its images in order. */
    private static final Map<ImageReader, Deque<byte[]>> FRAMES = Collections.synchronizedMap(new WeakHashMap<>());
    private static long frameNumber;
    private static int sequenceId;

    @RealObject
    private CameraCaptureSessionImpl session;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return captureBurst(Collections.singletonList(request), callback, handler);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Handler h = handler != null ? handler : new Handler(Looper.myLooper());
        // Sequence ids here, and frame numbers in expose, are static counters shared by every
        // session, whereas on a device each camera device numbers its own sequences and frames.
        int seq = ++sequenceId;
        for (CaptureRequest r : requests) h.post(() -> expose(r, callback, seq));
        return seq;
    }

    /** A repeating request yields a single frame. */
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // On a device a repeating request keeps producing frames until stopRepeating,
        // abortCaptures or the session closes.
        return capture(request, callback, handler);
    }

    private void expose(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, int seq) {
        long n = ++frameNumber, ts = SystemClock.elapsedRealtimeNanos();
        Long exposure = r.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        Integer iso = r.get(CaptureRequest.SENSOR_SENSITIVITY);
        boolean manual = is(r.get(CaptureRequest.CONTROL_AE_MODE), CaptureRequest.CONTROL_AE_MODE_OFF) && exposure != null;
        long t = manual ? exposure : 10_000_000L;
        int s = manual && iso != null ? iso : 100;
        if (cb != null) cb.onCaptureStarted(session, r, ts, n);
        for (Surface surface : r.getTargets()) {
            if (!(surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface"))) continue;
            ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
            // 1/100 s at ISO 100 gives mid grey.
            byte[] jpeg = jpeg(reader.getWidth(), reader.getHeight(), Math.min(1, t * 1e-9 * s / 2));
            FRAMES.computeIfAbsent(reader, k -> new ArrayDeque<>()).add(jpeg);
            Canvas c = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(c); // tells the reader's listener an image is available
        }
        // Only onCaptureStarted and onCaptureCompleted are called per request.
        // onCaptureSequenceCompleted, which the platform sends after the last request of a capture
        // or burst, never comes from this stub.
        if (cb == null) return;
        Integer af = r.get(CaptureRequest.CONTROL_AF_MODE);
        boolean afOn = af != null && af != CaptureRequest.CONTROL_AF_MODE_OFF;
        cb.onCaptureCompleted(session, r, TotalCaptureResultBuilder.newBuilder()
                .setSequenceId(seq)
                .set(CaptureResult.SENSOR_TIMESTAMP, ts)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, t)
                .set(CaptureResult.SENSOR_SENSITIVITY, s)
                .set(CaptureResult.CONTROL_AF_STATE,
                        afOn && is(r.get(CaptureRequest.CONTROL_AF_TRIGGER), CaptureRequest.CONTROL_AF_TRIGGER_START)
                                ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                : afOn && af != CaptureRequest.CONTROL_AF_MODE_AUTO
                                ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED : CaptureResult.CONTROL_AF_STATE_INACTIVE)
                .set(CaptureResult.CONTROL_AE_STATE, manual ? CaptureResult.CONTROL_AE_STATE_INACTIVE
                        : Boolean.TRUE.equals(r.get(CaptureRequest.CONTROL_AE_LOCK))
                        ? CaptureResult.CONTROL_AE_STATE_LOCKED : CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AWB_STATE, Boolean.TRUE.equals(r.get(CaptureRequest.CONTROL_AWB_LOCK))
                        ? CaptureResult.CONTROL_AWB_STATE_LOCKED : CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                .build());
    }

    private static boolean is(Integer value, int expected) {
        return value != null && value == expected;
    }

    /** A grey left-to-right gradient around the given brightness (0..1). */
    private static byte[] jpeg(int w, int h, double brightness) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float b = (float) brightness;
        g.setPaint(new GradientPaint(0, 0, new Color(b * 0.5f, b * 0.5f, b * 0.5f), w, 0, new Color(b, b, b)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Gives each image acquired from an ImageReader the next JPEG written for that reader as its plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected synchronized @ClassName("android.media.ImageReader$SurfaceImage$SurfacePlane[]") Object nativeCreatePlanes(
                int numPlanes, int hardwareBufferFormat, long readerUsage) throws ClassNotFoundException {
            Deque<byte[]> frames = FRAMES.get(ReflectionHelpers.getField(image, "this$0"));
            Class<?> planeClass = Class.forName(image.getClass().getName() + "$SurfacePlane", true, image.getClass().getClassLoader());
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(frames.poll()))));
            return planes;
        }
    }
}
