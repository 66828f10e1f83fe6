package lu.aldeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.layout.MenuAdapter;
import lu.aldeza.model.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test: Robolectric is the device, TestApp starts the API stand-in, and the
 * launcher opens the app as a tap on its icon would. Prints the drawer and the first page.
 * Run by `mvn test -Dtest=AppStart` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestApp.startApi();
        HcActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MenuAdapter menu = activity.getLayoutManager().getMenuAdapter();
        System.out.println("Drawer:");
        for (int i = 0; i < menu.getCount(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println(item.isCategory() ? "  [" + item.getTitle() + "]"
                    : "    " + item.getTitle() + "  (icon " + item.getIconUrl() + ")");
        }
        System.out.println("Web view of " + activity.getCurrentWebView().getService().getTitle() + ": "
                + shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }
}
