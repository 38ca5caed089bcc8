package com.music.visualizer.navbar.pro.visualizer;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.music.visualizer.navbar.pro.instance.ContextSessionData;
import com.music.visualizer.navbar.pro.visualizer.renderer.Renderer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws the latest FFT data through its renderers over its own bounds. It redraws on every
 * VisualUpdateMessageEvent while attached to a window.
 */
public class VisualizerView extends View {

    /**
     * Carries no data: each attached view redraws when it arrives.
     */
    public static class VisualUpdateMessageEvent {
    }

    // The largest capture size that Android's Visualizer offers.
    private static final int CAPTURE_SIZE = 1024;
    private final List<Renderer> mRenderers = new CopyOnWriteArrayList<>();
    private final Rect mRect = new Rect();
    private FFTData mFFTData;
    private Visualizer mVisualizer;
    private boolean isDemo;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Captures the FFT of the output mix (audio session 0), so whatever music the phone plays is
     * shown; the player may be null.
     */
    public void link(MediaPlayer player) {
        mVisualizer = new Visualizer(0);
        mVisualizer.setCaptureSize(CAPTURE_SIZE);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                updateVisualizerFFT(bytes);
            }
        }, Visualizer.getMaxCaptureRate() / 2, false, true);
        mVisualizer.setEnabled(true);
    }

    public void addRenderer(Renderer renderer) {
        mRenderers.add(renderer);
    }

    public void clearRenderers() {
        mRenderers.clear();
    }

    public List<Renderer> getmRenderers() {
        return mRenderers;
    }

    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    public void updateVisualizerFFT(byte[] bytes) {
        mFFTData = new FFTData(bytes);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VisualUpdateMessageEvent event) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFFTData == null) {
            return;
        }
        // The overlay hides while the lock screen shows when the user asked for it; previews
        // always draw.
        if (!isDemo && ContextSessionData.getInstance(getContext()).hideOnLockScreen
                && ((KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
            return;
        }
        mRect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : mRenderers) {
            renderer.render(canvas, mFFTData, mRect);
        }
    }
}
