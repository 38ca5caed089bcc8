/*
 * Starts MainService under Robolectric for each test and reads its private visualizerView and
 * mediaPlayer by reflection. The overlay must span the display width at the navigation bar's
 * height and change gravity on rotation. It must stay a single set of windows across repeated
 * starts, post redraw events about every 50 ms until destroyed, and swap or clear its renderer on
 * template, enable, music and full-screen changes. tearDown destroys the service unless a test
 * already did so and set controller to null.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.music.visualizer.navbar.pro.instance.SessionData;
import com.music.visualizer.navbar.pro.service.MainService;
import com.music.visualizer.navbar.pro.service.WindowChangeDetectingService;
import com.music.visualizer.navbar.pro.visualizer.VisualizerView;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.GraphBarRenderer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/**
 * The navigation-bar overlay that MainService places and keeps up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MainService> controller;
    private VisualizerView overlay;

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
        // startCommand(0, 1) runs onStartCommand once after create, which is when the overlay
        // windows are added.
        controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        overlay = ReflectionHelpers.getField(controller.get(), "visualizerView");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private WindowManager.LayoutParams placement() {
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    private static int displayWidth() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * setQualifiers changes the configuration the resources report. The overlay is expected to
     * re-place itself on the configuration broadcast, and idle delivers that broadcast.
     */
    private void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlayCoversNavBarAndFollowsOrientation() {
        Resources resources = app.getResources();
        // This is the same system dimension Ultility.getNavBarHeight reads, so the overlay height
        // must match it.
        int navBarHeight = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        assertTrue(navBarHeight > 0);
        assertEquals(displayWidth(), placement().width);
        assertEquals(navBarHeight, placement().height);
        // Portrait uses RIGHT|BOTTOM, while landscape below uses BOTTOM alone.
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, placement().gravity);
        // The service adds two windows, and later tests use this count to spot duplicates or
        // leftovers.
        assertEquals(2, windows().getViews().size());

        int portraitWidth = displayWidth();
        rotate("+land");
        assertTrue(displayWidth() > portraitWidth);
        assertEquals(displayWidth(), placement().width);
        assertEquals(Gravity.BOTTOM, placement().gravity);

        rotate("+port");
        assertEquals(portraitWidth, placement().width);
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, placement().gravity);
    }

    private ShadowWindowManagerImpl windows() {
        return Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void secondStartKeepsOneOverlay() {
        controller.startCommand(0, 2);
        // A second start must neither add windows nor replace the view, because
        // Ultility.startService depends on one set of windows per service life.
        assertEquals(2, windows().getViews().size());
        assertEquals(overlay, ReflectionHelpers.getField(controller.get(), "visualizerView"));
    }

    @Test
    public void postsRedrawEvery50msUntilDestroyedThenRemovesOverlay() {
        TestSupport.Events events = new TestSupport.Events();
        EventBus.getDefault().register(events);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // 500 ms at one event per 50 ms gives 10 events; requiring 9 tolerates one tick
            // falling on the boundary.
            assertTrue(events.received.size() >= 9);
            MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
            controller.destroy();
            controller = null;
            // Destroying must remove both windows and release the player; END is the shadow's
            // state after release.
            assertEquals(0, windows().getViews().size());
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            events.received.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // No events after destroy means the repeating post was cancelled and does not fire on
            // a dead service.
            assertEquals(0, events.received.size());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void templateAndEnableEventsSwapOrClearRenderer() {
        // Index 6 is the last of the seven templates, and it must map to GraphBarRenderer.
        TestSupport.settings().templateIndex = 6;
        EventBus.getDefault().post(new MainActivity.TemplateChangeMessageEvent());
        // Exactly one renderer means the new one replaced the old one and was not added next to
        // it.
        assertEquals(1, overlay.getmRenderers().size());
        assertEquals(GraphBarRenderer.class, overlay.getmRenderers().get(0).getClass());

        TestSupport.settings().isVisualizerEnable = false;
        EventBus.getDefault().post(new SettingActivity.VisualizerEnableMessageEvent());
        // Disabling the visualizer clears all renderers, and enabling it restores exactly one.
        assertEquals(0, overlay.getmRenderers().size());
        TestSupport.settings().isVisualizerEnable = true;
        EventBus.getDefault().post(new SettingActivity.VisualizerEnableMessageEvent());
        assertEquals(1, overlay.getmRenderers().size());
    }

    @Test
    public void checkerTracksMusicAndHidesOverFullScreenApps() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music is playing at a nonzero volume, so with hideOnFullScreenApp set the checker is
        // expected to drop the renderer in this environment.
        shadowOf(audio).setIsMusicActive(true);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        TestSupport.settings().hideOnFullScreenApp = true;
        TestSupport.awaitRenderers(overlay, 0);

        TestSupport.settings().hideOnFullScreenApp = false;
        TestSupport.awaitRenderers(overlay, 1);
        // The first run set the flag before it posted the run that restored the renderer.
        assertTrue(SessionData.getInstance().isMusicActive);
    }

    @Test
    public void gateDoesNotStartRunningServiceAgain() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MainService.class);
        // setServices makes getRunningServices report MainService, so Ultility.startService
        // returns before starting it again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // The accessibility flag is set directly instead of connecting the service.
        WindowChangeDetectingService.isServiceRunning = true;

        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();

        // No service start is recorded, yet the gate must still forward to MainActivity.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }
}
