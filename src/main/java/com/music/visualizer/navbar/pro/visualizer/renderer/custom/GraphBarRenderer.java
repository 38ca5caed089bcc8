/*
 * Draws FFT data as a row of vertical bars rising from the bottom of rect, one bar per byte pair,
 * with colours cycling through a fixed palette. Each onRender fills mFFTPoints with target lines
 * from one of three sources: random demo heights refreshed at most every
 * MIN_TIME_UPDATE_NEW_SAMPLE_DATA ms, random heights when the first bytes are zero while
 * SessionData reports music active, or decibel values from the real bytes. It then eases the drawn
 * copy toward the targets and paints it across the full width.
 */
package com.music.visualizer.navbar.pro.visualizer.renderer.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.music.visualizer.navbar.pro.instance.SessionData;
import com.music.visualizer.navbar.pro.ultils.Ultility;
import com.music.visualizer.navbar.pro.visualizer.AudioData;
import com.music.visualizer.navbar.pro.visualizer.FFTData;
import com.music.visualizer.navbar.pro.visualizer.renderer.Renderer;

import java.util.Random;

public class GraphBarRenderer extends Renderer {
    public int HORIZONTAL_SPACING_PX = 2;
    public int SQUARE_DOT_SIZE_PX = 8;

    private Paint mPaintNormal = new Paint();
    private int mDivisions;

    public static final int[] color_base = {
            Color.argb(200, 213, 118, 50),
            Color.argb(200, 255, 0, 0),
            Color.argb(200, 255, 138, 0),
            Color.argb(200, 108, 242, 0),
            Color.argb(200, 49, 0, 208)};
    /**
     * Per-column colours, built once on the first FFT render and not resized afterwards.
     */
    private int[] color;

    /**
     * Renders the FFT data as a series of lines, in histogram form.
     *
     * @param context          current context
     * @param divisions        controls how many lines to draw
     * @param isDrawSampleDemo draw demo fake data
     */
    public GraphBarRenderer(Context context, int divisions, boolean isDrawSampleDemo) {
        super(isDrawSampleDemo);
        HORIZONTAL_SPACING_PX = Ultility.dpToPx(context, HORIZONTAL_SPACING_PX);
        SQUARE_DOT_SIZE_PX = Ultility.dpToPx(context, SQUARE_DOT_SIZE_PX);
        mDivisions = divisions;
        mPaintNormal = new Paint();
        mPaintNormal.setStrokeWidth(SQUARE_DOT_SIZE_PX);
        mPaintNormal.setAntiAlias(true);
        mFadePaint.setColor(Color.argb(200, 255, 255, 255)); // Adjust alpha to
        // change how
        // quickly the
        // image fades
    }

    @Override
    public void onRender(Canvas canvas, AudioData data, Rect rect) {

    }

    @Override
    public void onRender(Canvas canvas, FFTData data, Rect rect) {
        Random random = new Random();
        if (color == null) {
            // Columns that fit the width plus two, e.g. width 200 with an 8 + 2 px pitch gives 22;
            // capped by the number of point slots.
            int numberOfCol = rect.width() / (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) + 2;
            color = new int[Math.min(numberOfCol, mFFTPoints.length / 4)];
            for (int i = 0; i < Math.min(numberOfCol, mFFTPoints.length / 4); i++) {
                int colorIndex = i % color_base.length;
                color[i] = color_base[colorIndex];
            }
        }

        // Column i reads the byte pair at mDivisions*i and mDivisions*i+1, so divisions must be at
        // least 2 for the last read to stay in bounds.
        for (int i = 0; i < data.bytes.length / mDivisions; i++) {
            if (usedSampleData) {
                // Between refreshes the previous random targets stay, and updateDrawData keeps
                // easing the drawn bars toward them.
                if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) { //demo FAKE DATA

                    mFFTPoints[i * 4] = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 1] = rect.height();
                    // nextInt needs a positive bound, so rect height must exceed 30; the
                    // subtracted amount ranges from 10 to height - 21.
                    mFFTPoints[i * 4 + 3] = rect.height() - (random.nextInt(rect.height() - 30) + 10);
                }
            } else if ((hasNoFFTData(data.bytes) && SessionData.getInstance().isMusicActive)) { //FAKE DATA
                mFFTPoints[i * 4] = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 1] = rect.height();
                // Subtracting 80 to height + 49 can put the end above the top; updateDrawData
                // clamps it to 0 on later frames.
                mFFTPoints[i * 4 + 3] = rect.height() - (random.nextInt(rect.height() - 30) + 80);
            } else {
                mFFTPoints[i * 4] = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                byte rfk = data.bytes[mDivisions * i];
                byte ifk = data.bytes[mDivisions * i + 1];
                // Bytes promote to int, so each square is at most 16384 and the magnitude at most
                // 32768, about 45 dB. A zero pair gives log10(0) = -Infinity, which the cast turns
                // into Integer.MIN_VALUE.
                float magnitude = (rfk * rfk + ifk * ifk);
                int dbValue = (int) (10 * Math.log10(magnitude));

                mFFTPoints[i * 4 + 1] = rect.height();
                // Each 11 dB raises the bar by one dot size, e.g. magnitude 100 is 20 dB, about
                // 1.8 dot sizes. The far-off end from a zero pair is clamped to height by
                // updateDrawData after the first frame.
                mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 11f) * SQUARE_DOT_SIZE_PX;

            }
        }

        // Refreshed after the loop so every column sees the same timing decision in this frame.
        if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) {
            lastTimeUpdateSample = System.currentTimeMillis();
        }

        //update points for smooth animation
        updateDrawData(mDrawFFTPoints, mFFTPoints, isFirstRender, rect.height());

        performRender(canvas, mDrawFFTPoints, rect);
    }

    private void performRender(Canvas canvas, float[] mFFTPoints, Rect rect) {
        int numberOfCol = rect.width() / (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) + 2;
        for (int i = 0; i < numberOfCol; i++) {
            if (i >= mFFTPoints.length / 4) {
                //columns without data get a minimal bar
                float posStartX = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                float posEndX = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;

                mPaintNormal.setColor(color[i % color.length]);
                canvas.drawLine(posStartX, rect.height(), posEndX, rect.height() - SQUARE_DOT_SIZE_PX, mPaintNormal);
                continue;
            }
            mPaintNormal.setColor(color[i % color.length]);
            canvas.drawLine(mFFTPoints[i * 4], mFFTPoints[i * 4 + 1],
                    mFFTPoints[i * 4 + 2], mFFTPoints[i * 4 + 3], mPaintNormal);
        }

    }
}
