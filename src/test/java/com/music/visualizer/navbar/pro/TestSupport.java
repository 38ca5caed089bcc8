package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.music.visualizer.navbar.pro.instance.ContextSessionData;
import com.music.visualizer.navbar.pro.instance.SessionData;
import com.music.visualizer.navbar.pro.service.WindowChangeDetectingService;
import com.music.visualizer.navbar.pro.visualizer.VisualizerView;

import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the tests: resets the app's process-wide state, counts what a view paints and
 * records the app's EventBus events.
 */
public final class TestSupport {

    static void resetProcessState() {
        ReflectionHelpers.setStaticField(ContextSessionData.class, "instance", null);
        ReflectionHelpers.setStaticField(SessionData.class, "instance", null);
        WindowChangeDetectingService.isServiceRunning = false;
    }

    static ContextSessionData settings() {
        return ContextSessionData.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The settings as a new process would read them back from the preferences. */
    static ContextSessionData stored() {
        return new ContextSessionData(RuntimeEnvironment.getApplication());
    }

    /** How many visible strokes the view draws: lines of some length, dots and squares. */
    static int strokes(View view) {
        Strokes canvas = new Strokes();
        view.draw(canvas);
        return canvas.count;
    }

    /** Counts the strokes that the renderers draw, whatever Robolectric's graphics mode. */
    static class Strokes extends Canvas {
        int count;

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            if (startX != stopX || startY != stopY) {
                count++;
            }
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            count++;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            count++;
        }
    }

    /** The overlay's checker runs once a second on a thread of its own, which posts the next run. */
    static void awaitRenderers(VisualizerView overlay, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (overlay.getmRenderers().size() != count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(count, overlay.getmRenderers().size());
    }

    public static class Events {
        public final List<Object> received = new ArrayList<>();

        @Subscribe
        public void on(MainActivity.TemplateChangeMessageEvent event) {
            received.add(event);
        }

        @Subscribe
        public void on(SettingActivity.VisualizerEnableMessageEvent event) {
            received.add(event);
        }

        @Subscribe
        public void on(VisualizerView.VisualUpdateMessageEvent event) {
            received.add(event);
        }
    }
}
