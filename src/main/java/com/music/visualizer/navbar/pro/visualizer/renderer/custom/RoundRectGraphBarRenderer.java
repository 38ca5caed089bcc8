/*
 * Draws an FFT spectrum as vertical bars; each bar has a lower third in one color, the part above
 * it in a second color, and a short marker line centered in that upper part. onRender(FFTData)
 * builds target bars in mFFTPoints, four floats per column, from random values or from decibel
 * levels at 11 dB per row pitch. It then passes both mFFTPoints and mDrawFFTPoints to
 * updateDrawData, and performRender draws mDrawFFTPoints rather than the raw targets. The
 * AudioData overload draws nothing.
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

public class RoundRectGraphBarRenderer extends Renderer {
    /**
     * Sizes start in dp and go through Ultility.dpToPx in the constructor; TOP_MIDDLE_HEIGHT is
     * the longest the marker line may be.
     */
    private int VERTICAL_SPACING_PX = 3;
    private int HORIZONTAL_SPACING_PX = 5;
    private int ROUND_DOT_SIZE_PX = 5;
    private int TOP_MIDDLE_HEIGHT = 4;


    private Paint mPaintBottom = new Paint();
    private Paint mpaintTopMiddle = new Paint();
    private Paint mPaintTop = new Paint();

    private int mDivisions; //step between the FFT bytes sampled for each column

    /**
     * Renders the FFT data as a series of lines, in histogram form
     *
     * @param context     - context
     * @param divisions   - step between sampled FFT bytes. Controls how many lines to draw
     * @param uSampleData - draw random sample data instead of the FFT data
     */
    public RoundRectGraphBarRenderer(Context context, int divisions, boolean uSampleData) {
        super(uSampleData);
        withFadePrevious = false;
        VERTICAL_SPACING_PX = Ultility.dpToPx(context, VERTICAL_SPACING_PX);
        HORIZONTAL_SPACING_PX = Ultility.dpToPx(context, HORIZONTAL_SPACING_PX);
        ROUND_DOT_SIZE_PX = Ultility.dpToPx(context, ROUND_DOT_SIZE_PX);
        TOP_MIDDLE_HEIGHT = Ultility.dpToPx(context, TOP_MIDDLE_HEIGHT);

        mDivisions = divisions;
        mPaintBottom = new Paint();
        // The stroke width equals the dot size, so each drawLine paints a bar as wide as one
        // column pitch minus its spacing.
        mPaintBottom.setStrokeWidth(ROUND_DOT_SIZE_PX);

        mPaintBottom.setAntiAlias(true);
        mPaintBottom.setColor(Color.parseColor("#c7132b"));


        mpaintTopMiddle = new Paint();
        mpaintTopMiddle.setStrokeWidth(ROUND_DOT_SIZE_PX);

        mpaintTopMiddle.setAntiAlias(true);
        mpaintTopMiddle.setColor(Color.parseColor("#ff987c"));

        mPaintTop = new Paint();
        mPaintTop.setStrokeWidth(ROUND_DOT_SIZE_PX);

        mPaintTop.setAntiAlias(true);
        mPaintTop.setColor(Color.parseColor("#f2f1f1"));
    }

    @Override
    public void onRender(Canvas canvas, AudioData data, Rect rect) {
        // Do nothing, we only display FFT data
    }


    @Override
    public void onRender(Canvas canvas, FFTData mdata, Rect rect) {
        Random r = new Random();
        // Column i reads bytes mDivisions*i and mDivisions*i+1, so mDivisions must be at least 2,
        // and mFFTPoints needs four floats per column.
        for (int i = 0; i < mdata.bytes.length / mDivisions; i++) {
            if (usedSampleData) {
                // Random targets are refreshed only after the interval has passed; between
                // refreshes the old targets stay in place.
                if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) {
                    mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;

                    mFFTPoints[i * 4 + 1] = rect.height();
                    mFFTPoints[i * 4 + 3] = rect.height() - (r.nextInt(rect.height() - 30) + 10);
                }
            } else if (hasNoFFTData(mdata.bytes)) {
                if (SessionData.getInstance().isMusicActive) {
                    mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;

                    mFFTPoints[i * 4 + 1] = rect.height();
                    // With a height of 100, this gives bars 80 to 149 px tall.
                    mFFTPoints[i * 4 + 3] = rect.height() - (r.nextInt(rect.height() - 30) + 80);
                } else {
                    // force clean
                    mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    byte rfk = mdata.bytes[mDivisions * i];
                    byte ifk = mdata.bytes[mDivisions * i + 1];
                    float magnitude = (rfk * rfk + ifk * ifk);
                    int dbValue = (int) (10 * Math.log10(magnitude));

                    mFFTPoints[i * 4 + 1] = rect.height();
                    mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 11f) * (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX);
                }
            } else {
                mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                byte rfk = mdata.bytes[mDivisions * i];
                byte ifk = mdata.bytes[mDivisions * i + 1];
                // Byte products are computed as int, so the sum stays at most 32768; for example,
                // 30 and 40 give 2500, or 33 dB.
                float magnitude = (rfk * rfk + ifk * ifk);
                int dbValue = (int) (10 * Math.log10(magnitude));

                mFFTPoints[i * 4 + 1] = rect.height();
                // Every 11 dB is one row pitch; 33 dB with an 8 px pitch gives 33/11*8 = 24 px
                // above the bottom.
                mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 11f) * (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX);
            }
        }

        // The timestamp is advanced after the loop so all columns of this frame share one refresh
        // decision.
        if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) {
            lastTimeUpdateSample = System.currentTimeMillis();
        }

        //Controls the animation
        updateDrawData(mDrawFFTPoints, mFFTPoints, isFirstRender, rect.height());

        // Draws the array that updateDrawData just filled, not the raw targets.
        performRender(canvas, mDrawFFTPoints, rect);
    }

    private void performRender(Canvas canvas, float[] mFFTPoints, Rect rect) {
        // Fits width/pitch columns plus two, capped below by the array's column count.
        int numberOfCol = (rect.width() / (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) + 2);

        for (int index = 0; index < Math.min(numberOfCol, mFFTPoints.length / 4); index++) {
            // Bar length, measured from the bottom y up to the top y.
            float posDraw = (mFFTPoints[index * 4 + 1] - mFFTPoints[index * 4 + 3]);

            // The order matters: the full bar is drawn in the top paint first, and the bottom and
            // marker lines then paint over parts of it.
            canvas.drawLine(mFFTPoints[index * 4], mFFTPoints[index * 4 + 1], mFFTPoints[index * 4 + 2], mFFTPoints[index * 4 + 3], mPaintTop);
            // Ends at the top y plus two thirds of the length, so it covers the lowest third: a 90
            // px bar at height 100 gets bottom paint from 100 up to 70.
            canvas.drawLine(mFFTPoints[index * 4], mFFTPoints[index * 4 + 1], mFFTPoints[index * 4 + 2], mFFTPoints[index * 4 + 3] + 2 * posDraw / 3, mPaintBottom);

            // The marker is capped at two thirds of the bar so it stays inside the upper part on
            // short bars; for a 90 px bar with a 12 px cap, it stays 12.
            float topMiddlePoint = Math.min(TOP_MIDDLE_HEIGHT, 2 * posDraw / 3);
            // Centers the marker on height minus two thirds of the length, which is the middle of
            // the upper part. Here 100 - 30 - 30 + 6 = 46, ending at 34 and centered on 40.
            float startY = mFFTPoints[index * 4 + 1] - 1 * posDraw / 3 - 2 * posDraw / 3 / 2 + topMiddlePoint / 2;
            float endY = startY - topMiddlePoint;
            canvas.drawLine(mFFTPoints[index * 4], startY, mFFTPoints[index * 4 + 2], endY, mpaintTopMiddle);
        }
    }
}
