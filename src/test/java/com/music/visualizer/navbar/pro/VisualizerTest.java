/*
 * Robolectric tests of visualizer drawing, counted with TestSupport's stroke-counting canvas. One
 * test checks that a template preview row in MainActivity draws and listens on EventBus. Another
 * starts MainService, finds its overlay view, feeds a fake FFT capture and checks that the overlay
 * draws nothing until data arrives and again once the lock screen hides it. The last builds every
 * template renderer by reflection and draws random and all-zero data with each.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.music.visualizer.navbar.pro.instance.SessionData;
import com.music.visualizer.navbar.pro.service.MainService;
import com.music.visualizer.navbar.pro.visualizer.FFTData;
import com.music.visualizer.navbar.pro.visualizer.VisualizerView;
import com.music.visualizer.navbar.pro.visualizer.renderer.Renderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.SquareDotBarRenderer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Random;

import music.visualizer.navbar.pro.R;

/**
 * Drawing the visualizer, in the template previews, in the overlay and by each renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualizerTest {
    /**
     * Used to reach the keyguard system service, whose shadow can lock the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    @Test
    public void templatePreviewRowDrawsItsSampleBars() {
        // The template list's first row holds a preview view that is drawn without any audio
        // capture.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_template);
        VisualizerView preview = list.getChildAt(0).findViewById(R.id.visualizer_view);
        assertTrue(EventBus.getDefault().isRegistered(preview));
        assertTrue(TestSupport.strokes(preview) > 0);
    }

    @Test
    public void overlayDrawsCapturedFftForStoredTemplateAndHidesOnLockScreen() {
        // Set in the singleton before the service starts, so the overlay is built with template 1,
        // whose renderer is SquareDotBarRenderer.
        TestSupport.settings().templateIndex = 1;
        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        try {
            // The overlay is a private field of the service, read by reflection.
            VisualizerView overlay = ReflectionHelpers.getField(controller.get(), "visualizerView");
            assertEquals(SquareDotBarRenderer.class, overlay.getmRenderers().get(0).getClass());
            // Gives the view a 320 by 48 size. Before any capture arrives it still draws no
            // strokes.
            overlay.layout(0, 0, 320, 48);
            assertEquals(0, TestSupport.strokes(overlay));

            Visualizer capture = ReflectionHelpers.getField(overlay, "mVisualizer");
            ShadowVisualizer shadow = Shadow.extract(capture);
            // The shadow's source fills every FFT byte with 90 and reports success, so the capture
            // carries non-zero data.
            shadow.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getFft(byte[] fft) {
                    Arrays.fill(fft, (byte) 90);
                    return Visualizer.SUCCESS;
                }
            });
            // Fires the capture listener. Idling the main looper then runs whatever work was
            // queued there before the next draw.
            shadow.triggerDataCapture();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(TestSupport.strokes(overlay) > 0);

            TestSupport.settings().hideOnLockScreen = true;
            // Both conditions are needed for the overlay to hide: the hideOnLockScreen flag and a
            // locked keyguard.
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
            assertEquals(0, TestSupport.strokes(overlay));
        } finally {
            // Destroyed in finally so the service and its capture are torn down even when an
            // assertion fails.
            controller.destroy();
        }
    }

    @Test
    public void everyTemplateRendererDrawsRealZeroAndDemoData() throws Exception {
        // The fixed seed 7 makes the random spectrum the same on every run.
        byte[] real = new byte[1024];
        new Random(7).nextBytes(real);
        Rect rect = new Rect(0, 0, 320, 96);
        for (Class<?> template : MainActivity.TEMPLATE_DATA) {
            for (boolean demo : new boolean[]{false, true}) {
                // Each template class must have a (Context, int, boolean) constructor. Demo
                // renderers get 8 and the others get 4 for the int.
                Renderer renderer = (Renderer) template.getConstructor(Context.class, int.class, boolean.class)
                        .newInstance(app, demo ? 8 : 4, demo);
                assertTrue(template + " demo=" + demo, drawn(renderer, real, rect) > 0);
                // The all-zero frame with music inactive is drawn but its stroke count is not
                // checked. Only the next draw, with music marked active, must produce strokes.
                SessionData.getInstance().isMusicActive = false;
                drawn(renderer, new byte[1024], rect);
                SessionData.getInstance().isMusicActive = true;
                assertTrue(template + " zero while music plays", drawn(renderer, new byte[1024], rect) > 0);
            }
        }
    }

    /**
     * Draws one frame of the given bytes into rect and returns how many visible strokes it made.
     */
    private static int drawn(Renderer renderer, byte[] bytes, Rect rect) {
        TestSupport.Strokes canvas = new TestSupport.Strokes();
        renderer.render(canvas, new FFTData(bytes), rect);
        return canvas.count;
    }
}
