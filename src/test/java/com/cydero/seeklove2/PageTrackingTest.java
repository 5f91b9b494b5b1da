/*
 * Tests page tracking through LokApp under Robolectric. Back on a tracked page finishes it,
 * finishAllActivity finishes every remaining tracked page, and a page being set up rebuilds a null
 * UserConfigManager from the saved config.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydero.seeklove2.application.LokApp;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTrackingTest {

    @Test
    public void trackedPagesFinishOnBackOrAllTogether() {
        NavActivity nav = Robolectric.setupActivity(NavActivity.class);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        NavActivity other = Robolectric.setupActivity(NavActivity.class);

        // Back must finish only this page; the other two stay open until finishAllActivity.
        other.onBackPressed();
        assertTrue(other.isFinishing());

        LokApp.getInstance().finishAllActivity();
        assertTrue(nav.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumedPageRebuildsAMissingConfigManagerFromTheStoredConfig() throws Exception {
        // parseConfig saves the config before the manager is dropped, so the rebuilt manager can
        // read it back from preferences.
        LokApp.getInstance().getUserConfigManager().parseConfig(new JSONObject("{\"marry\":{\"未婚\":\"1\"}}"));
        Field manager = LokApp.class.getDeclaredField("userConfigManager");
        manager.setAccessible(true);
        // The field is private with no setter, so reflection is used to clear it.
        manager.set(LokApp.getInstance(), null);

        // Only setting up a page stands between the null field and the lookup, so the rebuild must
        // happen during that setup.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("1", LokApp.getInstance().getUserConfigManager().getConfigValue("marry", "未婚"));
    }
}
