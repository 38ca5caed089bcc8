/*
 * Tests the blacklist screen against two fake launcher apps registered in the shadow package
 * manager. Each visit must list those two apps once and leave this app out. Checking a box or
 * tapping a row toggles the package in the stored blacklist, and a later visit shows that choice
 * as checked. loadedRows polls the main looper until the progress view hides, because the list
 * loads on another thread. packagesShown reads the bound rows and sorts them, so load order does
 * not matter. The second test blocks the loader partway through to show that leaving early does
 * not leave duplicates for the next visit.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.util.StateSet;
import android.view.View;
import android.widget.TextView;

import com.music.visualizer.navbar.pro.entity.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import music.visualizer.navbar.pro.R;

/**
 * The blacklist screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A MAIN/LAUNCHER filter on each fake activity lets a launcher-intent query find both
        // packages next to the app's own entry, which the screen is expected to leave out.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String name : new String[]{"com.other.player", "com.other.dialer"}) {
            ComponentName component = new ComponentName(name, name + ".Main");
            packages.addActivityIfNotPresent(component);
            packages.addIntentFilterForActivity(component, launcher);
        }
    }

    /** Starts the screen and waits for its background load to show its rows. */
    private static RecyclerView loadedRows() throws InterruptedException {
        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        // The 5 s deadline bounds the wait. If the load never ends, the loop stops and the
        // assertions that follow fail instead of hanging the run.
        long deadline = System.currentTimeMillis() + 5000;
        while (activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            // The sleep gives the loader thread time, and idle runs whatever it posted to the main
            // thread, such as the update that hides the progress view.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView rows = activity.findViewById(R.id.rv_app);
        // Without a measure and a layout to 320 by 480 the RecyclerView creates no child rows, and
        // getChildCount would stay 0.
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 480);
        return rows;
    }

    private static List<String> packagesShown(RecyclerView rows) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_packagename)).getText().toString());
        }
        // Sorting makes the comparison independent of the order in which the apps were loaded.
        Collections.sort(shown);
        return shown;
    }

    @Test
    public void listsOtherLaunchersOnceAndTogglesBlacklist() throws Exception {
        RecyclerView rows = loadedRows();
        // Exactly two rows means no duplicates and no entry for this app itself.
        assertEquals(List.of("com.other.dialer", "com.other.player"), packagesShown(rows));
        assertTrue(TestSupport.settings().isLoadArrAppDone);

        View row = rows.getChildAt(0);
        String packageName = ((TextView) row.findViewById(R.id.tv_packagename)).getText().toString();
        AppCompatCheckBox box = row.findViewById(R.id.cb_1st);
        // Toggling on, off and on again must leave the package stored once: not twice, and not
        // removed.
        box.setChecked(true);
        box.setChecked(false);
        box.setChecked(true);
        assertEquals(List.of(packageName), TestSupport.stored().blackListApp);

        // A tap on the row toggles the same state as the box: the first tap removes the package
        // and the second adds it back.
        row.performClick();
        assertTrue(TestSupport.stored().blackListApp.isEmpty());
        row.performClick();
        assertEquals(List.of(packageName), TestSupport.stored().blackListApp);

        // A second visit must again list each app once, whether it loads afresh or reuses the
        // first load.
        RecyclerView again = loadedRows();
        assertEquals(List.of("com.other.dialer", "com.other.player"), packagesShown(again));
        assertFalse(packagesShown(again).contains(RuntimeEnvironment.getApplication().getPackageName()));
        for (int i = 0; i < again.getChildCount(); i++) {
            View shown = again.getChildAt(i);
            AppCompatCheckBox shownBox = shown.findViewById(R.id.cb_1st);
            Drawable button = shownBox.getButtonDrawable();
            // A positive width shows that the box was laid out and not left hidden.
            assertTrue(shownBox.getWidth() > 0);
            assertNotNull(button);
            boolean blacklisted = packageName.equals(((TextView) shown.findViewById(R.id.tv_packagename)).getText().toString());
            // The checked state is read from the button drawable's state set. Only the row whose
            // package was stored must match state_checked.
            assertEquals(blacklisted, StateSet.stateSetMatches(new int[]{android.R.attr.state_checked}, button.getState()));
        }
    }

    @Test
    public void leavingBeforeTheLoadEndsListsEachAppOnceNextTime() throws Exception {
        // The first visit's loader stops after its first app until the screen has closed.
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        // add stores the app, signals loading, then blocks on closed. The loader therefore stops
        // after its first app with arrApp partly filled.
        TestSupport.settings().arrApp = new ArrayList<ApplicationInfo>() {
            @Override
            public boolean add(ApplicationInfo app) {
                super.add(app);
                loading.countDown();
                try {
                    // The 5 s timeout keeps the loader from blocking for good if the test fails
                    // before closed is counted down.
                    closed.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException left) {
                }
                return true;
            }
        };
        ActivityController<BlackListActivity> first = Robolectric.buildActivity(BlackListActivity.class).setup();
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        // The screen is destroyed while the loader holds one app. Counting down closed only
        // afterwards lets the loader finish after the screen has gone.
        first.destroy();
        closed.countDown();
        // Despite the half-finished first load, the next visit must show each package exactly
        // once.
        assertEquals(List.of("com.other.dialer", "com.other.player"), packagesShown(loadedRows()));
    }
}
