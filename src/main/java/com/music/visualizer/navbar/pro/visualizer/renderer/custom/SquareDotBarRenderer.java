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

/**
 * Draws each FFT column as a stack of square dots rising from the bottom edge. In a column of three
 * or more dots the top one is high, the one below it medium and the rest normal.
 */
public class SquareDotBarRenderer extends Renderer {
    private int VERTICAL_SPACING_PX = 2;
    private int HORIZONTAL_SPACING_PX = 3;
    private int SQUARE_DOT_SIZE_PX = 6;

    private Paint mPaintNormal = new Paint();
    private Paint mPaintMedium = new Paint();
    private Paint mPaintHigh = new Paint();

    private int mDivisions; //step between the FFT bytes sampled for each column

    /**
     * Renders the FFT data as columns of square dots
     *
     * @param context          - context
     * @param divisions        - step between sampled FFT bytes. Controls how many columns to draw
     * @param isDrawSampleDemo - draw random sample data instead of the FFT data
     */
    public SquareDotBarRenderer(Context context, int divisions, boolean isDrawSampleDemo) {
        super(isDrawSampleDemo);
        VERTICAL_SPACING_PX = Ultility.dpToPx(context, VERTICAL_SPACING_PX);
        HORIZONTAL_SPACING_PX = Ultility.dpToPx(context, HORIZONTAL_SPACING_PX);
        SQUARE_DOT_SIZE_PX = Ultility.dpToPx(context, SQUARE_DOT_SIZE_PX);

        mDivisions = divisions;
        mPaintNormal.setColor(Color.parseColor("#00b7ff"));
        mPaintMedium.setColor(Color.parseColor("#8c6cff"));
        mPaintHigh.setColor(Color.parseColor("#ff3ea5"));
    }

    @Override
    public void onRender(Canvas canvas, AudioData data, Rect rect) {
        // Do nothing, we only display FFT data
    }

    @Override
    public void onRender(Canvas canvas, FFTData mdata, Rect rect) {
        Random r = new Random();
        boolean isNewSample = System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA;
        for (int i = 0; i < mdata.bytes.length / mDivisions; i++) {
            // Demo targets are renewed only every MIN_TIME_UPDATE_NEW_SAMPLE_DATA ms.
            if (usedSampleData && !isNewSample) {
                continue;
            }
            mFFTPoints[i * 4] = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
            mFFTPoints[i * 4 + 2] = (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
            mFFTPoints[i * 4 + 1] = rect.height();
            if (usedSampleData) {
                mFFTPoints[i * 4 + 3] = rect.height() - (r.nextInt(rect.height() - 30) + 10);
            } else if (hasNoFFTData(mdata.bytes) && SessionData.getInstance().isMusicActive) {
                mFFTPoints[i * 4 + 3] = rect.height() - (r.nextInt(rect.height() - 30) + 80);
            } else {
                byte rfk = mdata.bytes[mDivisions * i];
                byte ifk = mdata.bytes[mDivisions * i + 1];
                float magnitude = (rfk * rfk + ifk * ifk);
                int dbValue = (int) (10 * Math.log10(magnitude));
                mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 8f) * (SQUARE_DOT_SIZE_PX + VERTICAL_SPACING_PX);
            }
        }

        if (isNewSample) {
            lastTimeUpdateSample = System.currentTimeMillis();
        }

        performRender(canvas, mFFTPoints, rect);
    }

    private void performRender(Canvas canvas, float[] mFFTPoints, Rect rect) {
        int numberOfCol = (rect.width() / (SQUARE_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) + 2);

        for (int index = 0; index < Math.min(numberOfCol, mFFTPoints.length / 4); index++) {
            float height = (mFFTPoints[index * 4 + 1] - mFFTPoints[index * 4 + 3]);
            int dotNum = (int) (height / (SQUARE_DOT_SIZE_PX + VERTICAL_SPACING_PX));
            for (int i = 0; i < dotNum; i++) {
                float left = mFFTPoints[index * 4];
                // i = 0 is the bottom dot; each following dot moves one step up.
                float bottom = rect.height() - (SQUARE_DOT_SIZE_PX + VERTICAL_SPACING_PX) * i;

                Paint usedPaint = mPaintNormal;
                if (dotNum > 2 && i == dotNum - 1) {
                    usedPaint = mPaintHigh;
                } else if (dotNum > 2 && i == dotNum - 2) {
                    usedPaint = mPaintMedium;
                }
                canvas.drawRect(left, bottom - SQUARE_DOT_SIZE_PX, left + SQUARE_DOT_SIZE_PX, bottom, usedPaint);
            }
        }
    }
}
