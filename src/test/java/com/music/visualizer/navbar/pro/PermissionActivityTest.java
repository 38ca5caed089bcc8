/*
 * Robolectric test of the permission screen stepping through its grants. A grant already held
 * shows its button disabled at half opacity. Reporting the audio grant opens the system
 * overlay-permission page for this package. Returning from that page with overlay drawing allowed
 * opens accessibility settings with a toast naming the entry to pick. Process-wide singletons are
 * cleared first so that no earlier test's state leaks in.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import music.visualizer.navbar.pro.R;

/**
 * The permission gate asks for each missing grant in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * Robolectric's application, whose shadow holds the granted permissions and records started
     * activities and services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    @Test
    public void heldGrantDisablesItsButtonAndEachGrantLeadsToTheNext() {
        // Granted before the activity is built, so its setup already sees the permission as held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Button record = gate.findViewById(R.id.record_permission);
        assertFalse(record.isEnabled());
        // The zero delta demands exactly half opacity.
        assertEquals(0.5f, record.getAlpha(), 0f);

        // Calls the callback directly, as the system would after its dialog, using the request
        // code the activity itself exposes.
        gate.onRequestPermissionsResult(PermissionActivity.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent overlay = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        // Overlay drawing is allowed before the result comes back, so the check made on return
        // passes.
        ShadowSettings.setCanDrawOverlays(true);
        // Hands the recorded overlay intent's result back to the activity, as if the user returned
        // from that page.
        shadowOf(gate).receiveResult(overlay, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(gate).getNextStartedActivity().getAction());
        assertEquals("Select " + app.getString(R.string.app_name) + " to enable", ShadowToast.getTextOfLatestToast());
        // At this step the gate has only opened settings pages and has started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
