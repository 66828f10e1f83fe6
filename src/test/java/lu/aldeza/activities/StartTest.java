/*
 * Checks how a launch from the home screen turns the configuration served from the API data into
 * the drawer and the first page, and what the app does when that file is absent. A file is hidden
 * by renaming it inside TestApp.API_DATA and is renamed back in finally, since later tests read
 * the same copy. rows gives the drawer as strings and is shared with MainScreenTest.
 */
package lu.aldeza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lu.aldeza.TestApp;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.dev.R;
import lu.aldeza.layout.MenuAdapter;
import lu.aldeza.model.DeviceConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    private final File served = new File(TestApp.API_DATA, "configurations/grevenmacher.json");
    private final File hidden = new File(TestApp.API_DATA, "configurations/grevenmacher.hidden");

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
    }

    /**
     * Category headers get a "# " prefix: a category Environment followed by its service Waste
     * calendar gives "# Environment", "Waste calendar".
     */
    static List<String> rows(HcActivity activity) {
        MenuAdapter menu = activity.getLayoutManager().getMenuAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            rows.add((menu.getItem(i).isCategory() ? "# " : "") + menu.getItem(i).getTitle());
        }
        return rows;
    }

    @Test
    public void launcherShowsTheServedConfigurationAndOpensTheFirstService() throws Exception {
        HcActivity activity = TestApp.launch(LAUNCHER);

        // the "default" category has no header row
        assertEquals(Arrays.asList("News", "# Environment", "Waste calendar", "Recycling centre"), rows(activity));
        ListView list = (ListView) activity.findViewById(R.id.hotcity_listview);
        // Row 2 is Waste calendar; its icon drawable must be set, the image having been saved
        // while the configuration loaded.
        ImageView icon = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.iconService);
        assertNotNull("icon saved by the configuration load", icon.getDrawable());
        assertEquals("https://services.wastecal.example/news", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
        // Row 0 is checked because the first service, News, opens at start.
        assertTrue(list.isItemChecked(0));
    }

    @Test
    public void withoutAnyConfigurationTheDrawerIsEmpty() throws Exception {
        // Hiding the served file leaves the API without a configuration, and setUp has already
        // cleared the shared one.
        assertTrue(served.renameTo(hidden));
        try {
            HcActivity activity = TestApp.launch(LAUNCHER);

            assertEquals(0, activity.getLayoutManager().getMenuAdapter().getCount());
            assertNull(activity.getCurrentWebView());
            // With nothing stored or served, checkDeviceConfiguration answers false, and a single
            // back finishes the activity.
            assertFalse(new DeviceConfigurationManager(activity).checkDeviceConfiguration());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        } finally {
            assertTrue(hidden.renameTo(served));
        }
    }

    @Test
    public void theStoredConfigurationIsUsedWhenTheApiFails() throws Exception {
        HcActivity activity = TestApp.launch(LAUNCHER);
        // The first launch stores the configuration; setUp then clears the one in memory and the
        // file is hidden, so the true result and the Environment category can only come from what
        // was stored.
        TestApp.setUp();
        assertTrue(served.renameTo(hidden));
        try {
            assertTrue(new DeviceConfigurationManager(activity).checkDeviceConfiguration());
            assertEquals("Environment", DeviceConfiguration.getSharedInstance().getCategories().get(1).getTitle());
        } finally {
            assertTrue(hidden.renameTo(served));
        }
    }
}
