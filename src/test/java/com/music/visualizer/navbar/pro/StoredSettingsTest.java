/*
 * Robolectric test of the settings kept in the PREF_NAME preferences. It checks the defaults of a
 * fresh singleton, then changes every field and writes them with overwriteDataToPreferences. A
 * separate instance built from the same preferences must read the values back. The raw preference
 * string shows how the blacklist is encoded.
 */
package com.music.visualizer.navbar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.music.visualizer.navbar.pro.instance.ContextSessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The settings kept in the PREF_NAME preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredSettingsTest {

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    @Test
    public void defaultsThenStoredValuesAreReadBackByNewProcess() {
        // The singleton, created here from empty preferences, so it holds the defaults.
        ContextSessionData settings = TestSupport.settings();
        assertEquals(0, settings.templateIndex);
        assertTrue(settings.blackListApp.isEmpty());
        assertTrue(settings.isVisualizerEnable);
        assertFalse(settings.hideOnFullScreenApp);
        assertFalse(settings.hideOnLockScreen);
        assertTrue(settings.shouldShowPreview);

        settings.templateIndex = 5;
        settings.blackListApp.add("a.b");
        settings.blackListApp.add("c.d");
        settings.isVisualizerEnable = false;
        settings.hideOnFullScreenApp = true;
        settings.hideOnLockScreen = true;
        settings.shouldShowPreview = false;
        // Until this call the changes live only in memory, and stored() below would see the
        // defaults.
        settings.overwriteDataToPreferences();

        // The blacklist is stored as one string with a comma after each entry, so "a.b" and "c.d"
        // give "a.b,c.d,".
        assertEquals("a.b,c.d,", RuntimeEnvironment.getApplication()
                .getSharedPreferences(ContextSessionData.PREF_NAME, Context.MODE_PRIVATE).getString("blackListApp", null));
        ContextSessionData stored = TestSupport.stored();
        assertEquals(5, stored.templateIndex);
        // Despite the trailing comma, the list reads back as exactly two entries.
        assertEquals(List.of("a.b", "c.d"), stored.blackListApp);
        assertFalse(stored.isVisualizerEnable);
        assertTrue(stored.hideOnFullScreenApp);
        assertTrue(stored.hideOnLockScreen);
        assertFalse(stored.shouldShowPreview);
        // After the write, getInstance still yields an instance equal to the one changed above.
        assertEquals(settings, ContextSessionData.getInstance(RuntimeEnvironment.getApplication()));
    }
}
