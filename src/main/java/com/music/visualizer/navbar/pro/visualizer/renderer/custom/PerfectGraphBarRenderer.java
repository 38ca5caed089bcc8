/*
 * Draws FFT data as bars made of three overlapping coloured segments, one bar per byte pair, with
 * withFadePrevious turned off. Target points come from random demo heights, from random heights
 * when the first bytes are zero while music is active, or from decibel values of the real bytes,
 * as in the other bar renderers. The vertical scale is one dot-plus-spacing step per 8 dB. After
 * the drawn copy is eased, each bar is painted three times over the same x, so later segments
 * cover the lower part of earlier ones.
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

public class PerfectGraphBarRenderer extends Renderer {
    /**
     * All four sizes are given in dp and converted to pixels in the constructor.
     */
    public int VERTICAL_SPACING_PX = 3; //vertical
    public int HORIZONTAL_SPACING_PX = 5; //horizontal
    public int ROUND_DOT_SIZE_PX = 7;
    public int BOTTOM_PADDING = 1; //used to create space beetween 2 view, eg:  bottom rect and top rect

    private Paint mPaintBottom = new Paint();
    private Paint mpaintTopMiddle = new Paint();
    private Paint mPaintTop = new Paint();

    private int mDivisions;

    /**
     * Renders the FFT data as a series of lines, in histogram form.
     *
     * @param context          current context
     * @param divisions        controls how many lines to draw
     * @param isDrawSampleDemo draw demo fake data
     */
    public PerfectGraphBarRenderer(Context context, int divisions, boolean isDrawSampleDemo) {
        super(isDrawSampleDemo);
        this.withFadePrevious = false;
        VERTICAL_SPACING_PX = Ultility.dpToPx(context, VERTICAL_SPACING_PX);
        HORIZONTAL_SPACING_PX = Ultility.dpToPx(context, HORIZONTAL_SPACING_PX);
        ROUND_DOT_SIZE_PX = Ultility.dpToPx(context, ROUND_DOT_SIZE_PX);
        BOTTOM_PADDING = Ultility.dpToPx(context, BOTTOM_PADDING);

        mDivisions = divisions;
        mPaintBottom = new Paint();
        // Narrower by BOTTOM_PADDING on each side, so the middle colour shows as a border to the
        // left and right of the lowest segment.
        mPaintBottom.setStrokeWidth(ROUND_DOT_SIZE_PX - 2 * BOTTOM_PADDING);
        mPaintBottom.setAntiAlias(true);
        mPaintBottom.setColor(Color.parseColor("#0ce3de"));

        mpaintTopMiddle = new Paint();
        mpaintTopMiddle.setStrokeWidth(ROUND_DOT_SIZE_PX);
        mpaintTopMiddle.setAntiAlias(true);
        mpaintTopMiddle.setColor(Color.parseColor("#00a9eb"));

        mPaintTop = new Paint();
        mPaintTop.setStrokeWidth(ROUND_DOT_SIZE_PX);
        mPaintTop.setAntiAlias(true);
        mPaintTop.setColor(Color.parseColor("#0078ff"));
    }

    @Override
    public void onRender(Canvas canvas, AudioData data, Rect rect) {
    }

    @Override
    public void onRender(Canvas canvas, FFTData data, Rect rect) {
        Random random = new Random();
        // Column i reads bytes mDivisions*i and mDivisions*i+1; demo targets change only when the
        // refresh interval has passed.
        for (int i = 0; i < data.bytes.length / mDivisions; i++) {
            if (usedSampleData) {
                if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) { //demo FAKE DATA

                    mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 1] = rect.height();
                    // Demo heights range from 10 to height - 21 px and need a rect height above 30
                    // for nextInt.
                    mFFTPoints[i * 4 + 3] = rect.height() - (random.nextInt(rect.height() - 30) + 10);
                }
            } else if ((hasNoFFTData(data.bytes) && SessionData.getInstance().isMusicActive)) { //FAKE DATA
                mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 1] = rect.height();
                mFFTPoints[i * 4 + 3] = rect.height() - (random.nextInt(rect.height() - 30) + 80);
            } else {
                //real FFT data
                mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                byte rfk = data.bytes[mDivisions * i];
                byte ifk = data.bytes[mDivisions * i + 1];
                float magnitude = (rfk * rfk + ifk * ifk);
                int dbValue = (int) (10 * Math.log10(magnitude));

                mFFTPoints[i * 4 + 1] = rect.height();
                // Each 8 dB adds one dot-plus-spacing step, e.g. 24 dB with a 10 px step raises
                // the bar 30 px. A zero pair yields Integer.MIN_VALUE dB, an end far below the
                // baseline that updateDrawData clamps after the first frame.
                mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 8f * (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX));
            }
        }

        // Updated after all columns so the refresh check applies to the whole frame.
        if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) {
            lastTimeUpdateSample = System.currentTimeMillis();
        }

        //update points for smooth animation
        updateDrawData(mDrawFFTPoints, mFFTPoints, isFirstRender, rect.height());
        performRender(canvas, mDrawFFTPoints, rect);

    }

    private void performRender(Canvas canvas, float[] mFFTPoints, Rect rect) {
        int numberOfCol = rect.width() / (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) + 2;

        int numberOfRow = rect.height() / (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX);
        // Bars are limited to the columns that fit the width and to the available point slots.
        for (int i = 0; i < Math.min(numberOfCol, mFFTPoints.length / 4); i++) {
            // h is the bar height in pixels, baseline y minus end y.
            float h = mFFTPoints[i * 4 + 1] - mFFTPoints[i * 4 + 3];

            canvas.drawLine(mFFTPoints[i * 4], mFFTPoints[i * 4 + 1],
                    mFFTPoints[i * 4 + 2], mFFTPoints[i * 4 + 3], mPaintTop);

            // With h = 72, the middle segment reaches 72/2 + 72/36 = 38 px, the bottom segment
            // 72/3 = 24 px, and the top line the full 72.
            float topMiddleHeight = h/2f/3f;
            float posStartYTopMiddle =  mFFTPoints[i * 4 + 1] ;
            float posEndYTopMiddle =   mFFTPoints[i * 4 + 1] - 1*h/2f - (topMiddleHeight/2)/3f ;
            canvas.drawLine(mFFTPoints[i * 4], posStartYTopMiddle,
                    mFFTPoints[i * 4 + 2], posEndYTopMiddle, mpaintTopMiddle);
            // Drawn last so it covers the lower third of the other two segments.
            canvas.drawLine(mFFTPoints[i * 4], mFFTPoints[i * 4 + 1],
             mFFTPoints[i * 4 + 2], mFFTPoints[i * 4 + 3] + 2*h/3f, mPaintBottom);
        }

    }
}
