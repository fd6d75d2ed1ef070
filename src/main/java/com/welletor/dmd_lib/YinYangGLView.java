/*
 * Draws a translucent overlay every frame from indicator values that the GL thread reads straight
 * from Globals: a progress bar, a fixed ring, a line tilted by roll and a dot. The UI thread only
 * sets the two volatile flags, and the renderer reads them together with Globals on every frame,
 * so there is no other hand-off. GuideRenderer builds one flat-colour shader program when the
 * surface is created and records the aspect ratio whenever the size changes. Every shape then goes
 * through draw(), which reuses a single 64-float buffer, so no shape may have more than 32
 * vertices.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The shooting guide over the preview, drawn from Globals' live indicators (roll, pitch and
 * direction in degrees, percentage 0..100): a target ring, a dot offset by the turn still needed
 * (x, direction) and by pitch (y), a line tilted by roll, and a progress bar along the bottom.
 * Dot and line are green when level (roll and pitch within LEVEL_DEG), red when tilted.
 */
public class YinYangGLView extends GLSurfaceView2 {
    /**
     * Roll and pitch must both be within this many degrees, inclusive, to count as level and turn
     * the dot and line green.
     */
    private static final float LEVEL_DEG = 5f;
    // a turn or pitch this large puts the dot at the edge
    private static final float RANGE_DEG = 30f;

    /**
     * Starts true, so the dot follows the turn unsmoothed until told otherwise; volatile because
     * the UI thread writes it and the GL thread reads it.
     */
    private volatile boolean mIsGyroscope = true;
    private volatile boolean mIsCapturing;

    public YinYangGLView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setEGLContextClientVersion(2);
        setRenderer(new GuideRenderer());
    }

    /** Without a gyroscope the direction comes from the compass and is smoothed before drawing. */
    public void setIsGyroscope(boolean isGyroscope) {
        mIsGyroscope = isGyroscope;
    }

    /**
     * While capturing, once the first shot is taken, the dot shows the turn to the next shot;
     * otherwise it stays centred.
     */
    public void setCapturing(boolean capturing) {
        mIsCapturing = capturing;
    }

    /**
     * Limits a normalised offset to -1..1 so the dot stays inside the guide; for example, a 45°
     * turn over RANGE_DEG 30 gives 1.5, which is clamped to 1.
     */
    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }

    private class GuideRenderer implements Renderer {
        /**
         * A direct, native-order buffer of 64 floats, enough for the 32 two-float vertices of a
         * circle, reused by every draw call.
         */
        private final FloatBuffer mBuffer = ByteBuffer.allocateDirect(64 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        private int mProgram, mPosition, mColor;
        private float mAspect = 1f;
        /**
         * The smoothed turn in degrees, carried from frame to frame.
         */
        private float mTurn;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER,
                    "attribute vec2 aPos;void main(){gl_Position=vec4(aPos,0.0,1.0);}"));
            GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER,
                    "precision mediump float;uniform vec4 uColor;void main(){gl_FragColor=uColor;}"));
            GLES20.glLinkProgram(mProgram);
            mPosition = GLES20.glGetAttribLocation(mProgram, "aPos");
            mColor = GLES20.glGetUniformLocation(mProgram, "uColor");
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // Clip space spans -1..1 on both axes, so x values are later divided by this ratio to
            // keep shapes round on a wide view.
            mAspect = (float) width / height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Clearing with alpha 0 keeps the overlay see-through over the preview, matching the
            // translucent holder format.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(mProgram);
            float roll = Globals.INDICATOR_ROLL, pitch = Globals.INDICATOR_PITCH;
            float turn = 0f;
            if (mIsCapturing) {
                // The next shot's direction is the first shot's direction plus one rotation step
                // per image taken, e.g. 10 + 3 * 45 = 145°.
                float next = Globals.LOCATION_FIRST_SHOT_DIRECTION + Globals.mNumberShotImages * Globals.rotationAngle;
                // signed, -180..180, so the smoothing never crosses the 360/0 wrap
                turn = ((next - Globals.INDICATOR_DIRECTION) % 360f + 540f) % 360f - 180f;
            }
            // With a gyroscope, factor 1 takes the new turn at once. With the compass, each frame
            // closes a fifth of the gap, e.g. from 0 toward 20 it goes 4, 7.2, 9.76. When not
            // capturing, the target is 0, so the dot glides back to centre.
            mTurn += (turn - mTurn) * (mIsGyroscope ? 1f : 0.2f);
            boolean level = Math.abs(roll) <= LEVEL_DEG && Math.abs(pitch) <= LEVEL_DEG;
            float red = level ? 0f : 1f, green = level ? 1f : 0f;

            // Maps a percentage of 0..100 to the bar's right edge at -1..1, clamped; for example,
            // 25% gives -1 + 2 * 0.25 = -0.5.
            float p = -1f + 2f * Math.max(0f, Math.min(1f, Globals.INDICATOR_PERCENTAGE / 100f));
            // A four-vertex strip fills the white bar from the bottom edge up to y -0.85.
            draw(GLES20.GL_TRIANGLE_STRIP, new float[]{-1f, -1f, -1f, -0.85f, p, -1f, p, -0.85f}, 1f, 1f, 1f);
            circle(0f, 0f, 0.6f, GLES20.GL_LINE_LOOP, 1f, 1f, 1f);
            double r = Math.toRadians(roll);
            // The line's ends lie 0.9 from the centre along the roll angle; x is divided by the
            // aspect so the tilt isn't stretched on a wide view.
            float cx = 0.9f * (float) Math.cos(r), cy = 0.9f * (float) Math.sin(r);
            draw(GLES20.GL_LINES, new float[]{-cx / mAspect, -cy, cx / mAspect, cy}, red, green, 0f);
            // Dot x reaches at most aspect - 0.4 height units, so with its 0.3 radius it stays
            // inside the half width, which is aspect units. Below aspect 0.4 the dot stays centred
            // horizontally. y is -pitch scaled to at most 0.5, so a positive pitch moves the dot
            // down.
            circle(clamp(mTurn / RANGE_DEG) * Math.max(0f, mAspect - 0.4f),
                    clamp(-pitch / RANGE_DEG) * 0.5f, 0.3f, GLES20.GL_TRIANGLE_FAN, red, green, 0f);
        }

        @Override
        public void willDestroy() {
            // Frees the program built in onSurfaceCreated.
            GLES20.glDeleteProgram(mProgram);
        }

        /**
         * Creates and compiles one shader of the given type, for attaching to mProgram.
         */
        private int shader(int type, String source) {
            int s = GLES20.glCreateShader(type);
            GLES20.glShaderSource(s, source);
            GLES20.glCompileShader(s);
            return s;
        }

        // centre and radius in units of the view height, so the circle stays round
        private void circle(float x, float y, float radius, int mode, float r, float g, float b) {
            // 32 points at steps of pi/16 cover the whole circle; drawn as a line loop or a fan,
            // they close the shape.
            float[] xy = new float[64];
            for (int i = 0; i < 32; i++) {
                double a = i * Math.PI / 16;
                xy[2 * i] = (x + radius * (float) Math.cos(a)) / mAspect;
                xy[2 * i + 1] = y + radius * (float) Math.sin(a);
            }
            draw(mode, xy, r, g, b);
        }

        /**
         * Rewinds the shared buffer, loads the vertices, points aPos at them and draws them in one
         * opaque colour. It must run on the GL thread after onSurfaceCreated has set mPosition and
         * mColor.
         */
        private void draw(int mode, float[] xy, float r, float g, float b) {
            mBuffer.clear();
            mBuffer.put(xy).position(0);
            GLES20.glVertexAttribPointer(mPosition, 2, GLES20.GL_FLOAT, false, 0, mBuffer);
            GLES20.glEnableVertexAttribArray(mPosition);
            GLES20.glUniform4f(mColor, r, g, b, 1f);
            GLES20.glDrawArrays(mode, 0, xy.length / 2);
        }
    }
}
