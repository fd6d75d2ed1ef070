/*
 * Runs a renderer on a dedicated daemon thread that owns the EGL display, context and window
 * surface, while the UI thread only flips flags under mLock and notifies. SurfaceHolder callbacks,
 * pause, resume and render requests change shared state; the thread's loop reads it under the
 * lock, then calls the renderer outside it so callers never block for a whole frame. Each new
 * thread joins the one before it, so at most one context exists at a time. Lifecycle methods that
 * must not return early wait on the thread's idle or done flags.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView with its own render thread and EGL14 context. The thread draws once the holder has
 * a surface with a size, when asked (GLSurfaceView.RENDERMODE_WHEN_DIRTY) or continuously
 * (RENDERMODE_CONTINUOUSLY), and not while paused.
 * Renderers get null for the GL10 and EGLConfig arguments. All shared state is guarded by mLock.
 */
public class GLSurfaceView2 extends SurfaceView {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        /** Runs on the GL thread while the context is still current, before it is destroyed. */
        void willDestroy();
    }

    private final Object mLock = new Object();
    private Renderer mRenderer;
    private int mClientVersion = 2;
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean mSwap = true;
    private boolean mPaused;
    private boolean mHasSurface;
    /**
     * Set by surfaceChanged and cleared by the thread when it reads the size, so onSurfaceChanged
     * runs once per change.
     */
    private boolean mSizeChanged;
    /**
     * Zero until the first surfaceChanged and again after surfaceDestroyed; the loop draws only
     * while both are above 0.
     */
    private int mWidth, mHeight;
    // a frame asked for; it stays pending until a surface exists
    private boolean mRequestRender = true;
    // the running thread; a thread whose reference is dropped here ends its loop
    private GLThread mThread;
    /**
     * Kept after mThread is cleared so release can join it and the next thread can wait for its
     * EGL teardown.
     */
    private GLThread mLastThread;

    private final SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            synchronized (mLock) {
                mHasSurface = true;
                mLock.notifyAll();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            synchronized (mLock) {
                mHasSurface = true;
                mWidth = width;
                mHeight = height;
                mSizeChanged = true;
                mLock.notifyAll();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized (mLock) {
                // The thread sees lost on its next check, destroys its EGL surface and context,
                // then parks and marks itself idle, which is what waitIdle below waits for.
                mHasSurface = false;
                mWidth = mHeight = 0;
                mLock.notifyAll();
                waitIdle(); // the thread lets go of the window surface first
            }
        }
    };

    public GLSurfaceView2(Context context) {
        super(context);
        // Without this callback the thread never learns of a surface and never draws.
        getHolder().addCallback(mCallback);
    }

    /** 2 or 3; call before setRenderer. */
    public void setEGLContextClientVersion(int version) {
        mClientVersion = version;
    }

    public void setRenderer(Renderer renderer) {
        synchronized (mLock) {
            // Each call starts another thread; the previous one sees mThread changed and exits
            // after its frame, and the new one joins it before creating a context.
            mRenderer = renderer;
            startThread();
        }
    }

    public void setRenderMode(int renderMode) {
        synchronized (mLock) {
            mRenderMode = renderMode;
            mLock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (mLock) {
            // Consumed by the next frame; in continuous mode it only makes that frame start before
            // the 16 ms timer runs out.
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    public void disableBufferSwap() {
        synchronized (mLock) {
            // From the next frame on, eglSwapBuffers is skipped after onDrawFrame; nothing here
            // turns it back on.
            mSwap = false;
        }
    }

    /** Returns once no frame is being drawn, or at once on the GL thread or with no thread. */
    public void onPause() {
        synchronized (mLock) {
            // The thread wakes, finds itself not ready and parks with no timeout, which ends
            // waitIdle; the EGL context is kept while paused.
            mPaused = true;
            mLock.notifyAll();
            waitIdle();
        }
    }

    /** Also starts a new thread (and context) if endRenderLoop or release ended the last one. */
    public void onResume() {
        synchronized (mLock) {
            mPaused = false;
            // A renderer is required, so onResume before setRenderer or after releaseResources
            // starts nothing.
            if (mThread == null && mRenderer != null) {
                startThread();
            }
            mLock.notifyAll();
        }
    }

    /** Ends the render loop after the current frame; never waits, so onDrawFrame may call it. */
    public void endRenderLoop() {
        synchronized (mLock) {
            // Clearing mThread is the stop signal: the thread returns from loop and tears EGL down
            // in run's finally, and mLastThread still lets a later thread join it.
            mThread = null;
            mLock.notifyAll();
        }
    }

    /** Ends the render loop and, off the GL thread, waits until the context is gone. */
    public void release() {
        GLThread t;
        synchronized (mLock) {
            t = mLastThread;
            mThread = null;
            mLock.notifyAll();
        }
        // A thread joining itself would never return, so on the GL thread this only signals.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Drops the renderer and the holder callback; the view draws no more. */
    public void releaseResources() {
        release();
        synchronized (mLock) {
            mRenderer = null;
        }
        getHolder().removeCallback(mCallback);
    }

    private void startThread() {
        // Passing the old thread makes the new one join it before its first EGL call.
        mThread = new GLThread(mRenderer, mLastThread);
        mLastThread = mThread;
        mThread.start();
    }

    // mLock held
    private void waitIdle() {
        // mLock.wait releases the lock so the thread can run; the wait stops when the thread is
        // replaced, reports idle or has finished.
        GLThread t = mThread;
        if (t == null || t == Thread.currentThread()) {
            return;
        }
        t.mIdle = false; // set again only once the thread has seen the change
        try {
            // mIdle turns true only when the thread parks with no timed frame due, so callers
            // change state first (pause, lost surface) to make it park; during continuous drawing
            // it would not report idle.
            while (t == mThread && !t.mIdle && !t.mDone) {
                mLock.wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private class GLThread extends Thread {
        private final Renderer mRend;
        private final Thread mPrevious;
        /**
         * Guarded by mLock; mDone lets waiters stop once run has finished.
         */
        private boolean mIdle, mDone; // mLock
        /**
         * EGL handles touched only on this thread.
         */
        private EGLDisplay mDisplay;
        private EGLContext mContext;
        private EGLSurface mSurface;

        GLThread(Renderer renderer, Thread previous) {
            super("GLThread2");
            setDaemon(true);
            mRend = renderer;
            mPrevious = previous;
        }

        @Override
        public void run() {
            try {
                if (mPrevious != null) {
                    // An interrupt during this join or a wait ends the thread quietly through the
                    // finally.
                    mPrevious.join(); // one context at a time
                }
                loop();
            } catch (InterruptedException ignored) {
            } finally {
                // Teardown runs whether loop returned or threw, then mDone wakes any waitIdle.
                finishEgl();
                synchronized (mLock) {
                    mDone = true;
                    mLock.notifyAll();
                }
            }
        }

        private void loop() throws InterruptedException {
            // Time the next continuous frame is due; 0 makes the first one due at once.
            long next = 0;
            while (true) {
                boolean lost, changed = false, swap = false;
                int w = 0, h = 0;
                synchronized (mLock) {
                    while (true) {
                        if (mThread != this) {
                            return;
                        }
                        // The EGL surface still exists but the window surface is gone, so it is
                        // released before anything else.
                        lost = mSurface != null && !mHasSurface;
                        boolean ready = !mPaused && mHasSurface && mWidth > 0 && mHeight > 0;
                        boolean continuous = ready && mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
                        // Milliseconds until the next continuous frame; 0 in every other case,
                        // where wait(0) means wait until notified.
                        long wait = continuous ? next - System.currentTimeMillis() : 0;
                        if (lost || (ready && mRequestRender) || (continuous && wait <= 0)) {
                            break;
                        }
                        // Idle only when no timed wake-up is pending; e.g. in continuous mode 10
                        // ms before the next frame it is not idle.
                        mIdle = wait <= 0;
                        mLock.notifyAll();
                        mLock.wait(Math.max(wait, 0));
                    }
                    // Cleared before drawing so waitIdle keeps waiting until this frame is
                    // finished.
                    mIdle = false;
                    if (!lost) {
                        mRequestRender = false;
                        // A fresh EGL surface always gets onSurfaceChanged, even without a new
                        // size.
                        changed = mSizeChanged || mSurface == null;
                        mSizeChanged = false;
                        w = mWidth;
                        h = mHeight;
                        swap = mSwap;
                    }
                }
                if (lost) {
                    finishEgl();
                    continue;
                }
                // The next continuous frame is due 16 ms after this one starts, about 60 frames a
                // second at most; a frame slower than that is followed at once.
                next = System.currentTimeMillis() + 16;
                if (mSurface == null) {
                    startEgl();
                    // Runs after the context is current, and again after every EGL restart such as
                    // a lost surface, so renderer GL objects are made anew each time.
                    mRend.onSurfaceCreated(null, null);
                }
                if (changed) {
                    mRend.onSurfaceChanged(null, w, h);
                }
                mRend.onDrawFrame(null);
                if (swap) {
                    EGL14.eglSwapBuffers(mDisplay, mSurface);
                }
            }
        }

        private void startEgl() {
            mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] v = new int[2];
            // v receives the EGL major and minor version; it is reused below for the config count.
            EGL14.eglInitialize(mDisplay, v, 0, v, 1);
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE,
                    mClientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE};
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, v, 0);
            mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, mClientVersion, EGL14.EGL_NONE}, 0);
            // The exception leaves loop and ends the thread; run's finally still marks it done.
            if (mContext == null || mContext.equals(EGL14.EGL_NO_CONTEXT)) {
                throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
            }
            mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], getHolder(),
                    new int[]{EGL14.EGL_NONE}, 0);
            // Binds context and surface to this thread; all renderer calls happen here.
            EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
        }

        private void finishEgl() {
            if (mContext == null) {
                return;
            }
            try {
                // Renderer cleanup gets the still-current context; the finally tears EGL down even
                // if it throws.
                mRend.willDestroy();
            } finally {
                EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (mSurface != null) {
                    EGL14.eglDestroySurface(mDisplay, mSurface);
                }
                EGL14.eglDestroyContext(mDisplay, mContext);
                EGL14.eglTerminate(mDisplay);
                // Clearing the handles makes a second call a no-op and makes the loop create a new
                // context on its next frame.
                mContext = null;
                mSurface = null;
            }
        }
    }
}
