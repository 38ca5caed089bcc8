/*
 * Checks the launch path end to end under Robolectric. The manifest's MAIN/LAUNCHER entry must
 * resolve to PermissionActivity, and its three grant buttons start enabled. Once record audio,
 * overlay drawing and the accessibility connection all hold, a pause and resume of the gate must
 * start MainService, open MainActivity and finish the gate. The grants are made only after setup,
 * so it is the resume, not the first start, that has to react to them.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import com.music.visualizer.navbar.pro.service.MainService;
import com.music.visualizer.navbar.pro.service.WindowChangeDetectingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import music.visualizer.navbar.pro.R;

/**
 * The start: the launcher's MAIN/LAUNCHER activity opens the gate, and with every grant held the
 * gate starts the overlay service, opens the template chooser and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityOpensGateThenForwardsOnceAllGrantsHold() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so get(0) is its own launcher entry and not one
        // from another installed package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // The resolved name is turned into a class so the assertion compares types, not strings.
        Class<?> launched = Class.forName(info.activityInfo.name);
        assertEquals(PermissionActivity.class, launched);

        ActivityController<PermissionActivity> gate = Robolectric.buildActivity(PermissionActivity.class).setup();
        // No grant is held yet, so each of the three buttons must still be clickable.
        for (int id : new int[]{R.id.record_permission, R.id.draw_overlay_btn, R.id.accessibility_btn}) {
            assertTrue(((Button) gate.get().findViewById(id)).isEnabled());
        }

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // onServiceConnected is protected on an accessibility service, so it is called by
        // reflection; ForegroundAppTest shows that this call sets the service's running flag.
        WindowChangeDetectingService accessibility = Robolectric.setupService(WindowChangeDetectingService.class);
        ReflectionHelpers.callInstanceMethod(accessibility, "onServiceConnected");
        // setup ran before any grant held, so the gate only sees the new grants when it resumes.
        gate.pause().resume();

        // getNextStartedService returns the earliest recorded start, so MainService has to be the
        // first service the gate started.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(gate.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.get().isFinishing());
    }
}
