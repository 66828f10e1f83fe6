/*
 * Checks the location updates the activity registers for as a listener, and the NFC calls of the
 * page bridge. setUp enables the GPS and network providers on Robolectric's LocationManager; each
 * test then grants or withholds fine location before launching, since the launch decides whether
 * updates start, a permission is requested or the GPS settings dialog is shown. Positions reach
 * the page only as javascript:updatePosition calls, read back as the web view's last URL.
 */
package lu.aldeza.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;

import androidx.appcompat.app.AlertDialog;

import lu.aldeza.TestApp;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.intent.GpsIntent;
import lu.aldeza.web.HcWebViewInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationAndNfcTest {

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    private Application application;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        application = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Builds a fix at a fixed point with the given accuracy; its wall time and elapsed realtime
     * are both set to now, so the fix counts as current.
     */
    private static Location location(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(49.68);
        location.setLongitude(6.44);
        location.setAltitude(150);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Idles the main looper first, so loads queued there have run before the last URL is read.
     */
    private static String lastUrl(HcActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
    }

    /**
     * The object the page's JavaScript reaches as "Android"; the tests call it to act as the page.
     */
    private static HcWebViewInterface bridge(HcActivity activity) {
        return (HcWebViewInterface) shadowOf(activity.getCurrentWebView()).getJavascriptInterface("Android");
    }

    @Test
    public void thePageGetsThePositionOnlyOnceItAskedForIt() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<HcActivity> controller = TestApp.launchController(LAUNCHER);
        HcActivity activity = controller.get();
        // With the permission granted before launch, the activity itself is registered for
        // updates.
        assertTrue(locations.getLocationUpdateListeners().contains(activity));

        String before = lastUrl(activity);
        // A fix that arrives before the page calls setLocalized(true) leaves the last URL
        // unchanged.
        locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 5));
        assertEquals(before, lastUrl(activity));
        bridge(activity).setLocalized(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // updates come every 10 s and 10 m
        // After 11 s, a fix about 2 km north (latitude from 49.68 to 49.7) passes both limits and
        // is passed as strings: latitude, longitude, altitude and accuracy.
        Location moved = location(LocationManager.GPS_PROVIDER, 5);
        moved.setLatitude(49.7);
        locations.simulateLocation(moved);
        assertEquals("javascript:updatePosition(\"49.7\", \"6.44\", \"150.0\", \"5.0\")", lastUrl(activity));

        // Pause removes the listener and resume adds it back.
        controller.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertTrue(locations.getLocationUpdateListeners().contains(activity));
    }

    @Test
    public void withoutPermissionTheAppAsksAndAGrantStartsTheUpdates() throws Exception {
        HcActivity activity = TestApp.launch(LAUNCHER);
        // Launched without the permission, the activity requests fine location and registers no
        // listener.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The results carry a granted entry and then a denied one; the updates still start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(locations.getLocationUpdateListeners().contains(activity));
    }

    @Test
    public void withGpsOffTheSettingsAreOfferedAndTheirResultStartsTheUpdates() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With GPS off and network still on, the launch shows a dialog whose positive button opens
        // the location settings for a result.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HcActivity activity = TestApp.launch(LAUNCHER);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(GpsIntent.REQ_CODE.getCode(), settings.requestCode);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is turned on first, then the RESULT_OK result with the same request code starts the
        // updates.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(locations.getLocationUpdateListeners().contains(activity));
    }

    @Test
    public void theMostAccurateCachedFixIsKept() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HcActivity activity = TestApp.launch(LAUNCHER);
        // The network fix is accurate to 40 m and the GPS fix to 8 m; the smaller figure is the
        // better one, so the GPS fix must be returned.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 40));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 8));

        Location best = new GeolocationManager(activity).getBestLastKnownLocation();

        assertNotNull(best);
        assertEquals(8, best.getAccuracy(), 0);
    }

    @Test
    public void nfcIsReportedOffAndAReadingGoesToThePage() throws Exception {
        ActivityController<HcActivity> controller = TestApp.launchController(LAUNCHER);
        HcActivity activity = controller.get();
        // nfcStatus answers NO in this environment; enabling the reader still lets a tag intent
        // reach the page.
        assertEquals("NO", bridge(activity).nfcStatus());
        bridge(activity).enableNfcReader();

        // The TAG_DISCOVERED intent is delivered as a new intent and carries no tag data, so the
        // page's callback receives an empty string.
        controller.newIntent(new Intent("android.nfc.action.TAG_DISCOVERED"));

        assertEquals("javascript:nfcReaderCallback(\"\")", lastUrl(activity));
    }
}
