/*
 * Base class for the visualizer renderers. The final render methods first size the shared point
 * buffers from the incoming byte block, then pass control to the subclass onRender. Points are
 * stored four floats per line: startX, startY, endX, endY. mFFTPoints holds the latest target
 * positions and mDrawFFTPoints holds the values actually drawn, which updateDrawData eases toward
 * the targets on each frame. isFirstRender is cleared after the first FFT render, so later frames
 * are smoothed instead of copied.
 */
package com.music.visualizer.navbar.pro.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.music.visualizer.navbar.pro.visualizer.AudioData;
import com.music.visualizer.navbar.pro.visualizer.FFTData;

public abstract class Renderer {

    /**
     * Milliseconds that must pass before demo data gets new random bar heights.
     */
    public static final int MIN_TIME_UPDATE_NEW_SAMPLE_DATA = 500;
    public boolean usedSampleData;
    /**
     * Pixels the drawn end y may move toward its target per updateDrawData call.
     */
    public final float SMOOTH_VALUE = 7f;
    protected float[] mPoints;
    protected float[] mFFTPoints;
    protected boolean withFadePrevious = true;
    /**
     * The paint of the fading effect.
     */
    protected Paint mFadePaint = new Paint();
    protected long lastTimeUpdateSample = 0;
    protected boolean isFirstRender = true;
    protected float[] mDrawFFTPoints;

    public Renderer(boolean isDrawSampleDemo) {
        this.isFirstRender = true;
        this.usedSampleData = isDrawSampleDemo;
        mFadePaint.setColor(Color.argb(78, 255, 255, 255)); // Adjust alpha to
        // change how
        // quickly the
        // image fades
        mFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    }

    public abstract void onRender(Canvas canvas, AudioData data, Rect rect);

    public abstract void onRender(Canvas canvas, FFTData data, Rect rect);

    public final void render(Canvas canvas, AudioData data, Rect rect) {
        if (mPoints == null || mPoints.length < data.bytes.length * 4) {
            mPoints = new float[data.bytes.length * 4];
        }

        onRender(canvas, data, rect);
    }

    public final void render(Canvas canvas, FFTData data, Rect rect) {
        // Buffers only grow: a block no larger than the current size reuses them, and both arrays
        // are replaced together so they keep equal length.
        if (mFFTPoints == null || mFFTPoints.length < data.bytes.length * 4) {
            mFFTPoints = new float[data.bytes.length * 4];
            mDrawFFTPoints = new float[data.bytes.length * 4];
        }

        onRender(canvas, data, rect);
        isFirstRender = false;
    }

    protected void updateDrawData(float[] mDrawFFTPoints, float[] mFFTPoints, boolean isFirstRender, float height) {
        // The first frame copies every coordinate. Later frames move only each line's end y (index
        // 4i+3): drawn 100 toward target 120 goes 107, then 114, then 120 when the next step would
        // overshoot. The result is kept within 0..height.
        if (isFirstRender) {
            for (int i = 0; i < mFFTPoints.length; i++) {
                mDrawFFTPoints[i] = mFFTPoints[i];
            }
        } else {
            for (int i = 0; i < mFFTPoints.length / 4; i++) {
                if (mDrawFFTPoints[i * 4 + 3] < mFFTPoints[i * 4 + 3]) {
                    mDrawFFTPoints[i * 4 + 3] += SMOOTH_VALUE;
                    if (mDrawFFTPoints[i * 4 + 3] > mFFTPoints[i * 4 + 3]) {
                        mDrawFFTPoints[i * 4 + 3] = mFFTPoints[i * 4 + 3];
                    }
                } else if (mDrawFFTPoints[i * 4 + 3] > mFFTPoints[i * 4 + 3]) {
                    mDrawFFTPoints[i * 4 + 3] -= SMOOTH_VALUE;
                    if (mDrawFFTPoints[i * 4 + 3] < mFFTPoints[i * 4 + 3]) {
                        mDrawFFTPoints[i * 4 + 3] = mFFTPoints[i * 4 + 3];
                    }
                }

                mDrawFFTPoints[i * 4 + 3] = Math.min(mDrawFFTPoints[i * 4 + 3], height);
                mDrawFFTPoints[i * 4 + 3] = Math.max(mDrawFFTPoints[i * 4 + 3], 0);
            }
        }
    }

    protected boolean hasNoFFTData(byte[] bytes) {
        // Treats a block as empty when its first min(50, length) bytes are all zero; an empty
        // array also counts as empty.
        for (int i = 0; i < Math.min(50, bytes.length); i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }

        return true;
    }
}
