/*
 * Drives AreaSelectActivity through its stacked area lists under Robolectric. Choosing a province,
 * a city and a district finishes the page with RESULT_OK and an "addressInfo" map of the three
 * names. The home button steps back one list at a time, and from the province list it cancels. The
 * names come from the area.json asset.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AreaSelectActivityTest {

    /** The list on show. */
    private static ListView list(AreaSelectActivity activity) {
        // Pending fragment transactions only run once the main looper is idle. The list on show is
        // the first fragment not hidden, so earlier levels stay in the manager, hidden.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return ((ListFragment) fragment).getListView();
            }
        }
        return null;
    }

    /**
     * Clicks the row with the given text the same way a tap would, which reaches
     * AreaFragment.onListItemClick; a missing name fails the test.
     */
    private static void click(AreaSelectActivity activity, String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static void home(AreaSelectActivity activity) {
        // Sends the action bar's up item directly, as a tap on the up arrow would.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    @Test
    public void provinceCityAndDistrictAreReturned() {
        AreaSelectActivity activity = Robolectric.setupActivity(AreaSelectActivity.class);
        click(activity, "浙江省");
        click(activity, "宁波市");
        // The asset lists three districts under 宁波市.
        assertEquals(3, list(activity).getCount());
        click(activity, "鄞州区");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<String, String> expected = new HashMap<>();
        expected.put("provName", "浙江省");
        expected.put("cityName", "宁波市");
        expected.put("districtName", "鄞州区");
        // The result map must equal a HashMap holding exactly these three keys.
        assertEquals(expected, shadowOf(activity).getResultIntent().getSerializableExtra("addressInfo"));
    }

    @Test
    public void homeGoesBackALevelThenCloses() {
        AreaSelectActivity activity = Robolectric.setupActivity(AreaSelectActivity.class);
        // The up arrow must be turned on for home to be tappable.
        assertNotEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        click(activity, "四川省");
        assertEquals("成都市", list(activity).getItemAtPosition(0));
        home(activity);
        // One step back shows the province list again, which begins with 广东省, while the page stays
        // open.
        assertEquals("广东省", list(activity).getItemAtPosition(0));
        assertFalse(activity.isFinishing());

        home(activity);
        assertTrue(activity.isFinishing());
        // Going back from the top list closes the page with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
