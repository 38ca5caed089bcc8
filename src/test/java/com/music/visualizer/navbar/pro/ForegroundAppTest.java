/*
 * Drives WindowChangeDetectingService with synthetic window-state events and checks which package
 * it stores as the foreground app. It then starts MainService and waits for the overlay to drop
 * its renderer while that package is blacklisted, and to regain one once the blacklist is empty.
 * Last, destroying the tracker must clear its running flag and reset the stored package to an
 * empty string.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.accessibility.AccessibilityEvent;

import com.music.visualizer.navbar.pro.service.MainService;
import com.music.visualizer.navbar.pro.service.WindowChangeDetectingService;
import com.music.visualizer.navbar.pro.visualizer.VisualizerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The accessibility service tracks the foreground app, and the overlay hides over a
 * blacklisted one.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    private static AccessibilityEvent windowEvent(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test
    public void registeredActivityBecomesForegroundAppAndOverlayHidesOverBlacklistedOne() throws Exception {
        // Only the player's activity is registered. The dialer's Toast class is not, and the test
        // expects that event to leave the player in place.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.other.player", "com.other.player.PlayerActivity"));
        ServiceController<WindowChangeDetectingService> tracker = Robolectric.buildService(WindowChangeDetectingService.class).create();
        WindowChangeDetectingService service = tracker.get();
        // The callback is protected, so it is reached by reflection; it must raise the static
        // running flag.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        assertTrue(WindowChangeDetectingService.isServiceRunning);

        service.onAccessibilityEvent(windowEvent("com.other.player", "com.other.player.PlayerActivity"));
        assertEquals("com.other.player", TestSupport.settings().currentRunningPackage);
        // A toast window from another package must not replace the foreground app.
        service.onAccessibilityEvent(windowEvent("com.other.dialer", "android.widget.Toast"));
        assertEquals("com.other.player", TestSupport.settings().currentRunningPackage);

        // The package is blacklisted before the service starts, so the overlay should hide from
        // its first check.
        TestSupport.settings().blackListApp.add("com.other.player");
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        try {
            VisualizerView overlay = ReflectionHelpers.getField(controller.get(), "visualizerView");
            // The service applies the blacklist on its own schedule, so the test waits for the
            // renderer count instead of asserting it at once.
            TestSupport.awaitRenderers(overlay, 0);
            TestSupport.settings().blackListApp.clear();
            TestSupport.awaitRenderers(overlay, 1);
        } finally {
            // The finally block destroys the service even after a failed assertion, so its overlay
            // does not stay up into later tests.
            controller.destroy();
        }
        tracker.destroy();
        assertFalse(WindowChangeDetectingService.isServiceRunning);
        assertEquals("", TestSupport.settings().currentRunningPackage);
    }
}
