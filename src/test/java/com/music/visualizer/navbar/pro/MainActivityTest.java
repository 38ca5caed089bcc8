/*
 * Tests the template chooser. It shows seven labelled rows with the stored template's row checked.
 * Tapping another row stores its index, moves the check mark and posts one
 * TemplateChangeMessageEvent. The preview dialog that follows can be switched off for good with
 * its neutral button, or its positive button can open a demo video on the web. A subscriber
 * registered on the default EventBus in setUp and removed in tearDown records what is posted, so
 * event counts stay per test.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import music.visualizer.navbar.pro.R;

/**
 * The template chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final TestSupport.Events events = new TestSupport.Events();
    private MainActivity activity;
    private RecyclerView rows;

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
        EventBus.getDefault().register(events);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows = activity.findViewById(R.id.rv_template);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    private void tap(int position) {
        // The click is performed on the bound holder's view. idle then runs main-looper work the
        // click posted, such as showing the dialog.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int checkMark(int position) {
        ImageView used = rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imv_used);
        // getCreatedFromResId gives the resource the drawable came from, so the check mark is
        // compared by resource id and not by pixels.
        return shadowOf(used.getDrawable()).getCreatedFromResId();
    }

    private int templateChanges() {
        int count = 0;
        for (Object event : events.received) {
            // Only template changes are counted, since the recorder also receives any other event
            // posted during the test.
            if (event instanceof MainActivity.TemplateChangeMessageEvent) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void listsSevenLabelledTemplatesWithStoredOneChecked() {
        // Labels count from 1, so position 1 reads "Template 2". The stored index starts at 0, so
        // the first row is checked.
        assertEquals(7, rows.getAdapter().getItemCount());
        TextView label = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_template_name);
        assertEquals("Template 2", label.getText().toString());
        assertEquals(R.drawable.ic_checked, checkMark(0));
        assertEquals(R.drawable.ic_unchecked, checkMark(1));

        // The settings icon must open SettingActivity.
        activity.findViewById(R.id.imv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnotherTemplateStoresItAndNeverStopsTheDialog() {
        tap(2);
        assertEquals(2, TestSupport.stored().templateIndex);
        assertEquals(R.drawable.ic_checked, checkMark(2));
        assertEquals(R.drawable.ic_unchecked, checkMark(0));
        assertEquals(1, templateChanges());

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral button clears shouldShowPreview. After the shadow's dialog record is reset,
        // the next tap must show no dialog at all.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(TestSupport.stored().shouldShowPreview);

        ShadowDialog.reset();
        tap(3);
        assertEquals(3, TestSupport.stored().templateIndex);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingTemplateInUseDoesNothing() {
        // Tapping the row already in use posts no event, shows no dialog and keeps its check mark.
        tap(0);
        assertEquals(0, templateChanges());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.ic_checked, checkMark(0));
    }

    @Test
    public void yesOpensVideoOnTheWebWithoutYoutubeApp() {
        // With checkActivities on, starting an intent that nothing resolves fails. Giving only the
        // web URL a ResolveInfo sets up a device with no YouTube app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=RI0saKrfQAo"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        tap(1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("Turn your volume on and enjoy the visualize", ShadowToast.getTextOfLatestToast());
        // The started activity must carry the same video URL as the web intent.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
