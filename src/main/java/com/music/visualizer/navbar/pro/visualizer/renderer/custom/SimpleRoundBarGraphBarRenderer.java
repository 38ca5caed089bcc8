/*
 * Draws an FFT spectrum as round-capped bars in alternating colors, each with a short accent band
 * at its top. onRender(FFTData) builds target bars in mFFTPoints, four floats per column, from
 * random values or from each sampled pair's decibel level scaled by the dot size alone. It then
 * passes them to updateDrawData, and performRender draws the resulting mDrawFFTPoints. Paint
 * colors are reset for every column during drawing. The AudioData overload draws nothing.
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

public class SimpleRoundBarGraphBarRenderer extends Renderer {
    /**
     * Sizes start in dp and go through Ultility.dpToPx in the constructor. There is no vertical
     * spacing, so bar height scales with the dot size only.
     */
    private int HORIZONTAL_SPACING_PX = 5;
    private int ROUND_DOT_SIZE_PX = 7;
    private int CONTENT_HEIGHT = 3;


    /**
     * Color tables are indexed by column modulo their length: even columns take the first entry
     * and odd columns the second.
     */
    private final String[] color_main_base = {"#fad18e", "#ff987c"};
    private final String[] color_content_base = {"#f5a623", "#ff3700"};

    private Paint mPaintContent = new Paint();
    private Paint mPaintMain = new Paint();
    private Paint mPaintContentRect = new Paint();

    private int mDivisions; //step between the FFT bytes sampled for each column

    /**
     * Renders the FFT data as a series of lines, in histogram form
     *
     * @param context     - context
     * @param divisions   - step between sampled FFT bytes. Controls how many lines to draw
     * @param uSampleData - draw random sample data instead of the FFT data
     */
    public SimpleRoundBarGraphBarRenderer(Context context, int divisions, boolean uSampleData) {
        super(uSampleData);
        withFadePrevious = false;
        HORIZONTAL_SPACING_PX = Ultility.dpToPx(context, HORIZONTAL_SPACING_PX);
        ROUND_DOT_SIZE_PX = Ultility.dpToPx(context, ROUND_DOT_SIZE_PX);
        CONTENT_HEIGHT = Ultility.dpToPx(context, CONTENT_HEIGHT);

        mDivisions = divisions;

        mPaintContent = new Paint();
        mPaintContent.setStrokeWidth(ROUND_DOT_SIZE_PX);
        // The main and accent lines have round caps; the rect paint keeps the default cap, so its
        // segment ends square.
        mPaintContent.setStrokeCap(Paint.Cap.ROUND);
        mPaintContent.setAntiAlias(true);
        // This color and the other initial colors are overwritten for each column in
        // performRender.
        mPaintContent.setColor(Color.parseColor("#d0021b"));

        mPaintContentRect = new Paint();
        mPaintContentRect.setStrokeWidth(ROUND_DOT_SIZE_PX);
        mPaintContentRect.setAntiAlias(true);
        mPaintContentRect.setColor(Color.parseColor("#d0021b"));


        mPaintMain = new Paint();
        mPaintMain.setStrokeWidth(ROUND_DOT_SIZE_PX);
        mPaintMain.setStrokeCap(Paint.Cap.ROUND);
        mPaintMain.setAntiAlias(true);
        mPaintMain.setColor(Color.parseColor("#ffc500"));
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
                // Random targets change only after the interval has passed and otherwise keep
                // their previous values.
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
                    mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 8f) * (ROUND_DOT_SIZE_PX);
                }
            } else {
                mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                byte rfk = mdata.bytes[mDivisions * i];
                byte ifk = mdata.bytes[mDivisions * i + 1];
                float magnitude = (rfk * rfk + ifk * ifk);
                // Byte products are int, so the sum stays at most 32768; for example, 30 and 40
                // give 2500, or 33 dB.
                int dbValue = (int) (10 * Math.log10(magnitude));

                mFFTPoints[i * 4 + 1] = rect.height();
                // Each 8 dB raises the bar by one dot size; 33 dB with a 7 px dot gives 33/8*7 =
                // 28.9 px.
                mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 8f) * (ROUND_DOT_SIZE_PX);
            }
        }

        // The timestamp is advanced after the loop so all columns of this frame share one refresh
        // decision.
        if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) {
            lastTimeUpdateSample = System.currentTimeMillis();
        }

        //Controls the animation
        updateDrawData(mDrawFFTPoints, mFFTPoints, isFirstRender, rect.height());

        // Draws the array that updateDrawData just filled.
        performRender(canvas, mDrawFFTPoints, rect);
    }

    private void performRender(Canvas canvas, float[] mFFTPoints, Rect rect) {
        // Fits width/pitch columns plus two, capped below by the array's column count.
        int numberOfCol = (rect.width() / (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) + 2);

        for (int index = 0; index < Math.min(numberOfCol, mFFTPoints.length / 4); index++) {
            // Colors are parsed again for each column so adjacent columns alternate; column 3, for
            // example, takes the second entry of each table.
            mPaintMain.setColor(Color.parseColor(color_main_base[index % color_main_base.length]));
            mPaintContent.setColor(Color.parseColor(color_content_base[index % color_content_base.length]));
            mPaintContentRect.setColor(Color.parseColor(color_content_base[index % color_content_base.length]));

            float posDraw = (mFFTPoints[index * 4 + 1] - mFFTPoints[index * 4 + 3]);

            // The main bar is drawn first so both accent lines paint over its top.
            canvas.drawLine(mFFTPoints[index * 4], mFFTPoints[index * 4 + 1], mFFTPoints[index * 4 + 2], mFFTPoints[index * 4 + 3], mPaintMain);
            float startY = mFFTPoints[index * 4 + 3];
            // The accent band runs downward from the bar's top y; with CONTENT_HEIGHT 9 and a top
            // of 40, it spans 40 to 49.
            float endY = startY + CONTENT_HEIGHT;
            canvas.drawLine(mFFTPoints[index * 4], startY, mFFTPoints[index * 4 + 2], endY, mPaintContent);
            // The square-ended line starts half a band lower and reaches 2.2 bands below the top:
            // 44.5 to 59.8 for the same numbers.
            canvas.drawLine(mFFTPoints[index * 4], startY + CONTENT_HEIGHT / 2f, mFFTPoints[index * 4 + 2], endY + 1.2f * CONTENT_HEIGHT, mPaintContentRect);
        }
    }
}
