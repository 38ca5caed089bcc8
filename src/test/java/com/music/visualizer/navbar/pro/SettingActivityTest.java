/*
 * Robolectric tests of the settings screen. Each row toggles a flag, writes it to preferences and
 * swaps its check icon, and the enable row also posts an EventBus event. The blacklist description
 * is recounted on resume. The rate row falls back to the web store listing when no other handler
 * resolves. Flags are read back through a fresh settings object, so each check proves the value
 * reached preferences and not just memory.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.visualizer.navbar.pro.instance.ContextSessionData;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import music.visualizer.navbar.pro.R;

/**
 * The settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so a test can tell which
     * of the check or uncheck icons is showing.
     */
    private static int icon(SettingActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsToggleAndStoreFlagsWithTheirIcons() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.Events events = new TestSupport.Events();
        // Registered before the click so the post is captured. It is unregistered in finally
        // because the default bus is process-wide and is not cleared by resetProcessState.
        EventBus.getDefault().register(events);
        try {
            // The visualizer is enabled by default, so the row starts checked.
            assertEquals(R.drawable.ic_check, icon(activity, R.id.imv_enable));
            activity.findViewById(R.id.ll_enable).performClick();
            assertEquals(false, TestSupport.stored().isVisualizerEnable);
            assertEquals(R.drawable.ic_uncheck, icon(activity, R.id.imv_enable));
            // The click posts exactly one event of interest first, so index 0 is the enable
            // message.
            assertTrue(events.received.get(0) instanceof SettingActivity.VisualizerEnableMessageEvent);
        } finally {
            EventBus.getDefault().unregister(events);
        }

        assertEquals(R.drawable.ic_uncheck, icon(activity, R.id.imv_hide_on_fullscreen));
        activity.findViewById(R.id.ll_hide_on_fullscreen).performClick();
        assertEquals(true, TestSupport.stored().hideOnFullScreenApp);
        assertEquals(R.drawable.ic_check, icon(activity, R.id.imv_hide_on_fullscreen));

        // Clicked twice to show that the row toggles back, not just sets the flag.
        activity.findViewById(R.id.ll_hide_on_lock_screen).performClick();
        assertEquals(true, TestSupport.stored().hideOnLockScreen);
        assertEquals(R.drawable.ic_check, icon(activity, R.id.imv_hide_on_lockscreen));
        activity.findViewById(R.id.ll_hide_on_lock_screen).performClick();
        assertEquals(false, TestSupport.stored().hideOnLockScreen);

        // The white-list row opens BlackListActivity.
        activity.findViewById(R.id.ll_white_list).performClick();
        assertEquals(BlackListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.imv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blacklistDescriptionCountsEntriesOnResume() {
        // The controller is kept so the lifecycle can be driven again after the setup.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        TextView description = controller.get().findViewById(R.id.tv_whitelist_description);
        assertEquals("Visualizer will show in every application", description.getText().toString());

        // Entries are added to the in-memory singleton without writing preferences. The text only
        // changes because onResume recounts them.
        ContextSessionData settings = TestSupport.settings();
        settings.blackListApp.add("a.b");
        settings.blackListApp.add("c.d");
        // Pausing and resuming reruns onResume. Two entries give the count "2".
        controller.pause().resume();
        assertEquals("Visualizer will not show in 2 application", description.getText().toString());
    }

    @Test
    public void rateUsFallsBackToWebListingWithoutStoreApp() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves fails. Only the
        // web listing intent gets a handler below, so any other intent the row tries first cannot
        // open, and the row must fall back to the web listing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());

        activity.findViewById(R.id.ll_rate_us).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }
}
