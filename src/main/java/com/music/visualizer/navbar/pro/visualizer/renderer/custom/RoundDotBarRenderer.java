/*
 * Draws an FFT spectrum as columns of round dots stacked up from the bottom of the target
 * rectangle, with each dot colored by how close it is to the top of its column. onRender(FFTData)
 * first fills mFFTPoints with four floats per column: x, bottom y, x, top y. The heights come from
 * random values when sample data is used, or when hasNoFFTData is true while music is active;
 * otherwise they come from the decibel level of the sampled FFT pair. performRender then turns
 * each column's height into a whole number of dots and draws them. The AudioData overload draws
 * nothing.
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

public class RoundDotBarRenderer extends Renderer {
    /**
     * Sizes start in dp and are passed through Ultility.dpToPx in the constructor, so every later
     * use is in pixels. A dot plus the vertical spacing is one row pitch, and a dot plus the
     * horizontal spacing is one column pitch.
     */
    private int VERTICAL_SPACING_PX = 3;
    private int HORIZONTAL_SPACING_PX = 5;
    private int ROUND_DOT_SIZE_PX = 6;


    private Paint mPaintNormal = new Paint();
    private Paint mPaintMedium = new Paint();
    private Paint mPaintHigh = new Paint();

    private int mDivisions; //step between the FFT bytes sampled for each column

    /**
     * Renders the FFT data as columns of round dots
     *
     * @param context     - context
     * @param divisions   - step between sampled FFT bytes. Controls how many columns to draw
     * @param uSampleData - draw random sample data instead of the FFT data
     */
    public RoundDotBarRenderer(Context context, int divisions, boolean uSampleData) {
        super(uSampleData);
        VERTICAL_SPACING_PX = Ultility.dpToPx(context, VERTICAL_SPACING_PX);
        HORIZONTAL_SPACING_PX = Ultility.dpToPx(context, HORIZONTAL_SPACING_PX);
        ROUND_DOT_SIZE_PX = Ultility.dpToPx(context, ROUND_DOT_SIZE_PX);

        mDivisions = divisions;
        mPaintNormal = new Paint();
        // All three paints share the dot size as stroke width and differ only in color;
        // performRender picks one of them for each dot.
        mPaintNormal.setStrokeWidth(ROUND_DOT_SIZE_PX);

        mPaintNormal.setAntiAlias(true);
        mPaintNormal.setColor(Color.parseColor("#2fd98c"));


        mPaintMedium = new Paint();
        mPaintMedium.setStrokeWidth(ROUND_DOT_SIZE_PX);

        mPaintMedium.setAntiAlias(true);
        mPaintMedium.setColor(Color.parseColor("#e9fd8c"));

        mPaintHigh = new Paint();
        mPaintHigh.setStrokeWidth(ROUND_DOT_SIZE_PX);

        mPaintHigh.setAntiAlias(true);
        mPaintHigh.setColor(Color.parseColor("#fb2874"));
    }

    @Override
    public void onRender(Canvas canvas, AudioData data, Rect rect) {
        // Do nothing, we only display FFT data
    }


    @Override
    public void onRender(Canvas canvas, FFTData mdata, Rect rect) {
        Random r = new Random();
        // Column i reads bytes mDivisions*i and mDivisions*i+1, so mDivisions must be at least 2
        // to keep that pair inside the array, and mFFTPoints needs four floats per column. For
        // example, 1024 bytes with mDivisions 8 give 128 columns.
        for (int i = 0; i < mdata.bytes.length / mDivisions; i++) {
            if (usedSampleData) {
                // Random bars are rewritten only once the interval has passed; between refreshes
                // the previous values stay, so the bars hold still. With a height of 100,
                // nextInt(70)+10 gives a bar 10 to 79 px tall.
                if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) {
                    mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;

                    mFFTPoints[i * 4 + 1] = rect.height();
                    mFFTPoints[i * 4 + 3] = rect.height() - (r.nextInt(rect.height() - 30) + 10);
                }
            } else if (hasNoFFTData(mdata.bytes)) {
                // With music active but no FFT data, bars are random and offset by 80 instead of
                // 10, so a height of 100 gives bars 80 to 149 px tall.
                if (SessionData.getInstance().isMusicActive) {
                    mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;

                    mFFTPoints[i * 4 + 1] = rect.height();
                    mFFTPoints[i * 4 + 3] = rect.height() - (r.nextInt(rect.height() - 30) + 80);
                } else {
                    // force clean
                    mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                    // Uses the same decibel mapping as the live-data branch below, applied to
                    // whatever bytes arrived.
                    byte rfk = mdata.bytes[mDivisions * i];
                    byte ifk = mdata.bytes[mDivisions * i + 1];
                    float magnitude = (rfk * rfk + ifk * ifk);
                    int dbValue = (int) (10 * Math.log10(magnitude));

                    mFFTPoints[i * 4 + 1] = rect.height();
                    mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 8f) * (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX);
                }
            } else {
                mFFTPoints[i * 4] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                mFFTPoints[i * 4 + 2] = (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) * i;
                byte rfk = mdata.bytes[mDivisions * i];
                byte ifk = mdata.bytes[mDivisions * i + 1];
                // Byte products are computed as int, so the sum is at most 32768. For example, 30
                // and 40 give 2500, and 10*log10 of that is 33.98, truncated to 33 dB.
                float magnitude = (rfk * rfk + ifk * ifk);
                int dbValue = (int) (10 * Math.log10(magnitude));

                mFFTPoints[i * 4 + 1] = rect.height();
                // Every 8 dB raises the bar by one row pitch; 33 dB with a 9 px pitch gives 33/8*9
                // = 37.1 px above the bottom.
                mFFTPoints[i * 4 + 3] = rect.height() - (dbValue / 8f) * (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX);
            }
        }

        // The timestamp is advanced after the loop so every column in this frame sees the same
        // elapsed-time test; advancing it inside the loop would refresh only column 0.
        if (System.currentTimeMillis() - lastTimeUpdateSample > MIN_TIME_UPDATE_NEW_SAMPLE_DATA) {
            lastTimeUpdateSample = System.currentTimeMillis();
        }

        performRender(canvas, mFFTPoints, rect);
    }

    private void performRender(Canvas canvas, float[] mFFTPoints, Rect rect) {
        // Allows two more columns than fit the width, and the loop also stops at the array's
        // column count. For example, a width of 1080 with an 11 px pitch allows 100.
        int numberOfCol = (rect.width() / (ROUND_DOT_SIZE_PX + HORIZONTAL_SPACING_PX) + 2);
        int numberOfRows = rect.height() / (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX);

        for (int index = 0; index < Math.min(numberOfCol, mFFTPoints.length / 4); index++) {
            //Calculate the number of dots from the column height
            float percent = (mFFTPoints[index * 4 + 1] - mFFTPoints[index * 4 + 3]);
            // Truncates the bar to whole rows: a 37.1 px bar over a 9 px pitch gives 4 dots, and a
            // bar shorter than one pitch, or negative, draws none.
            int dotNum = (int) (percent / (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX));
            for (int i = 0; i < dotNum; i++) {
                float posX = mFFTPoints[index * 4];
                // Dot 0 is centered on the bottom edge, and each later dot sits one row pitch
                // above the one before it.
                float posY = rect.height() - (ROUND_DOT_SIZE_PX + VERTICAL_SPACING_PX) * i;

                Paint usedPaint;
                // Picks the color by position. With four or more dots, the top dot is high, the
                // one below it medium and the rest normal; three dots give normal, normal, high;
                // two give normal, medium; one dot is normal.
                if (dotNum == 1) {
                    usedPaint = mPaintNormal;
                } else if (dotNum == 2) {

                    if (i == 0) {
                        usedPaint = mPaintNormal;
                    } else {
                        usedPaint = mPaintMedium;
                    }
                } else if (dotNum == 3) {

                    if (i < 2) {
                        usedPaint = mPaintNormal;
                    } else {
                        if (i == dotNum - 1) {
                            usedPaint = mPaintHigh;
                        } else {
                            if (i == dotNum - 2) {
                                usedPaint = mPaintMedium;
                            } else {
                                usedPaint = mPaintNormal;
                            }
                        }
                    }
                } else {
                    if (i == dotNum - 1) {
                        usedPaint = mPaintHigh;
                    } else {
                        if (i == dotNum - 2) {
                            usedPaint = mPaintMedium;
                        } else {
                            usedPaint = mPaintNormal;
                        }
                    }
                }

                // The radius is integer half the dot size, so an odd size such as 7 px gives 3 px.
                canvas.drawCircle(posX, posY, ROUND_DOT_SIZE_PX / 2, usedPaint);
            }
        }
    }
}
