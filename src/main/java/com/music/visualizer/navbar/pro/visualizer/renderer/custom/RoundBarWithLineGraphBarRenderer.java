/*
 * Draws FFT data as round-capped bars, each with a short, narrower, differently coloured marker
 * just below its top, one bar per byte pair, with withFadePrevious turned off. Like the other bar
 * renderers, onRender picks target heights from random demo values, from random values when the
 * first bytes are zero while music is active, or from decibel values of the real bytes. It then
 * eases the drawn copy toward them with updateDrawData and paints it. The real-data height is
 * floored at zero, so a silent bin stays on the baseline.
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

public class RoundBarWithLineGraphBarRenderer extends Renderer {
    /**
     * Sizes are given in dp and converted to pixels in the constructor; CONTENT_PADDING and
     * CONTENT_HEIGHT place the marker drawn over each bar.
     */
    private int VERTICAL_SPACING_PX = 3; //vertical
    private int HORIZONTAL_SPACING_PX = 5; //horizontal
    private int ROUND_DOT_SIZE_PX = 7;
    private int CONTENT_PADDING = 1; //used to create space beetween content and soild line
    private int CONTENT_HEIGHT = 5;

    private Paint mPaintContent = new Paint();
    private Paint mPaintMain = new Paint();
    private Paint mPainPath = new Paint();

    private int mDivisions;

    /**
     * Renders the FFT data as a series of lines, in histogram form.
     *
     * @param context          current context
     * @param divisions        controls how many lines to draw
     * @param isDrawSampleDemo draw demo fake data
     */
    public RoundBarWithLineGraphBarRenderer(Context context, int divisions, boolean isDrawSampleDemo) {
        super(isDrawSampleDemo);
        this.withFadePrevious = false;
        VERTICAL_SPACING_PX = Ultility.dpToPx(context, VERTICAL_SPACING_PX);
        HORIZONTAL_SPACING_PX = Ultility.dpToPx(context, HORIZONTAL_SPACING_PX);
        ROUND_DOT_SIZE_PX = Ultility.dpToPx(context, ROUND_DOT_SIZE_PX);
        CONTENT_PADDING = Ultility.dpToPx(context, CONTENT_PADDING);
        CONTENT_HEIGHT = Ultility.dpToPx(context, CONTENT_HEIGHT);

        mDivisions = divisions;
        mPaintContent = new Paint();
        // Thinner than the main stroke by CONTENT_PADDING per side, so the main colour frames the
        // marker.
        mPaintContent.setStrokeWidth(ROUND_DOT_SIZE_PX - 2 * CONTENT_PADDING);
        mPaintContent.setAntiAlias(true);
        mPaintContent.setColor(Color.parseColor("#d0021b"));

        mPaintMain = new Paint();
        mPaintMain.setStrokeWidth(ROUND_DOT_SIZE_PX);
        // Round caps extend each main line half a stroke width past both ends, beyond the computed
        // baseline and top.
        mPaintMain.setStrokeCap(Paint.Cap.ROUND);
        mPaintMain.setAntiAlias(true);
        mPaintMain.setColor(Color.parseColor("#ffc500"));

        mPainPath = new Paint();
        mPainPath.setStyle(Paint.Style.FILL_AND_STROKE);
        mPainPath.setAntiAlias(true);
        mPainPath.setColor(Color.parseColor("#cb8a1d"));
    }

    @Override
    public void onRender(Canvas canvas, AudioData data, Rect rect) {
    }

    @Override
    public void onRender(Canvas canvas, FFTData data, Rect rect) {
        Random random = new Random();
        // Column i uses bytes mDivisions*i and mDivisions*i+1, so divisions must be at least 2;
        // render sized mFFTPoints to bytes.length*4.
        for (int i = 0; i < data.bytes.length / mDivisions; i++) {
            if (usedSampleData) {
                if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) { //demo FAKE DATA

                    mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 1] = rect.height();
                    // Demo targets refresh only after MIN_TIME_UPDATE_NEW_SAMPLE_DATA ms; nextInt
                    // needs a rect height above 30.
                    mFFTPoints[i * 4 + 3] = rect.height() - (random.nextInt(rect.height() - 30) + 10);
                }
            } else if ((hasNoFFTData(data.bytes) && SessionData.getInstance().isMusicActive)) { //FAKE DATA
                mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 1] = rect.height();
                // Raises the end by 80 to height + 49 px; ends above the top are clamped to 0 by
                // updateDrawData on later frames.
                mFFTPoints[i * 4 + 3] = rect.height() - (random.nextInt(rect.height() - 30) + 80);
            } else if ((hasNoFFTData(data.bytes) && SessionData.getInstance().isMusicActive)) { //FAKE DATA
                mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 1] = rect.height();
                mFFTPoints[i * 4 + 3] = rect.height() - (random.nextInt(rect.height() - 30) + 10);
            } else {
                //real FFT data
                mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                byte rfk = data.bytes[mDivisions * i];
                byte ifk = data.bytes[mDivisions * i + 1];
                // Squares of promoted bytes sum to an integer from 0 to 32768, so dB lies in 0..45
                // except for a zero pair, where log10 gives -Infinity.
                float magnitude = (rfk * rfk + ifk * ifk);
                int dbValue = (int) (10 * Math.log10(magnitude));

                mFFTPoints[i * 4 + 1] = rect.height();
                // Math.max keeps the lift non-negative, e.g. 22 dB with a 10 px step lifts the bar
                // 20 px, while a zero pair's Integer.MIN_VALUE dB lifts it 0.
                mFFTPoints[i * 4 + 3] = rect.height() - Math.max((dbValue / 11f * (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX)), 0);
            }
        }

        // The timestamp moves only once per frame, after every column has used the same check.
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
        // Limited to the columns that fit the width and to the available point slots.
        for (int i = 0; i < Math.min(numberOfCol, mFFTPoints.length / 4); i++) {
            float h = mFFTPoints[i * 4 + 1] - mFFTPoints[i * 4 + 3];
            //top line
            canvas.drawLine(mFFTPoints[i * 4], mFFTPoints[i * 4 + 1],
                    mFFTPoints[i * 4 + 2], mFFTPoints[i * 4 + 3], mPaintMain);
            //content line
            float posStartY_Content = mFFTPoints[i * 4 + 3] + CONTENT_PADDING / 2f;
            // The marker runs from half a CONTENT_PADDING below the bar's end y downward for
            // CONTENT_HEIGHT px, e.g. end 40, padding 2 and height 10 give 41 to 51.
            float posEndY_Content = posStartY_Content + CONTENT_HEIGHT;
            canvas.drawLine(mFFTPoints[i * 4], posStartY_Content,
                    mFFTPoints[i * 4 + 2], posEndY_Content, mPaintContent);
        }

    }


}
