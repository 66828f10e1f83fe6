/*
 * Hosts the services drawer and shows one web view per menu service, switching between them in a
 * single content frame. onCreate stores a device UUID once and builds the layout with the
 * configuration's colours. It then sets up NFC, push and, when the build enables them, waste
 * collection reminders, and asks for location permission. Finally it opens either the service
 * named by the "host" of the "urlScheme" extra or the first service. Web views are cached by
 * service identifier, so switching keeps each page's state. Resume and pause turn geolocation and
 * NFC foreground dispatch on and off together, and location fixes reach the current page only when
 * it asked for them.
 */
package lu.aldeza.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lu.aldeza.common.intent.GpsIntent;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.configuration.GarbagesConfiguration;
import lu.aldeza.dev.BuildConfig;
import lu.aldeza.dev.R;
import lu.aldeza.layout.LayoutManager;
import lu.aldeza.layout.MenuAdapter;
import lu.aldeza.location.GeolocationManager;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.MenuItem;
import lu.aldeza.model.Service;
import lu.aldeza.nfc.impl.NfcServiceImpl;
import lu.aldeza.push.impl.PushServiceImpl;
import lu.aldeza.service.NfcService;
import lu.aldeza.tasks.CheckDeviceConfigurationTask;
import lu.aldeza.web.HcWebView;

/**
 * The main screen: the services drawer and one web view per opened service.
 */
public class HcActivity extends AppCompatActivity implements LocationListener {

    private static final String TAG = "HcActivity";
    /**
     * Request code passed to requestPermissions in onCreate.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    private LayoutManager layoutManager;
    private NfcService nfcService;
    private GeolocationManager geolocationManager;
    /**
     * Keyed by service identifier; each web view is created on first selection and never removed
     * in this class, so a service reopened later keeps its loaded page.
     */
    private final Map<String, HcWebView> webViews = new HashMap<String, HcWebView>();
    /**
     * The web view currently in the content frame; stays null until onItemSelected first succeeds,
     * for instance when the first position is a category row or past the end.
     */
    private HcWebView currentWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE);
        // Written only when absent, so the UUID stays the same across launches for as long as the
        // preferences exist.
        if (!preferences.contains("deviceUUID")) {
            preferences.edit().putString("deviceUUID", UUID.randomUUID().toString()).apply();
        }

        layoutManager = new LayoutManager(this);
        // init must run before updateLayoutColors and before any getMenuAdapter call below,
        // including the one in onItemSelected.
        layoutManager.init();
        DeviceConfiguration configuration = DeviceConfiguration.getSharedInstance();
        layoutManager.updateLayoutColors(configuration.getActionBarColor(), configuration.getActionBarTextColor());

        nfcService = new NfcServiceImpl(this);
        new PushServiceImpl(this).configurePushNotifications();
        if (BuildConfig.UseLocalNotificationGarbages) {
            // Blocks until the reminders are scheduled, as GarbagesConfiguration runs on this thread.
            new GarbagesConfiguration(this).renewLocalNotification();
        }

        // Asks only when both are denied: if coarse alone is granted, nothing is requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
        // Created whatever the permission outcome, because onResume calls it right after onCreate.
        geolocationManager = new GeolocationManager(this);

        Map<String, String> urlScheme = (Map<String, String>) getIntent().getSerializableExtra("urlScheme");
        // Null when the extra is missing or has no "host" entry, which leads to the first service.
        String serviceIdentifier = urlScheme != null ? urlScheme.get("host") : null;
        // The identifier must match a service row, not a category header; an unknown one falls
        // back to the first service instead of showing nothing.
        if (serviceIdentifier != null && retrieveMenuItemByServiceIdentifier(serviceIdentifier) != null) {
            displayApplication(serviceIdentifier, null);
        } else {
            onItemSelected(layoutManager.getFirstServicePosition(), null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        layoutManager.getSupportActionBar().syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutManager.getSupportActionBar().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so location updates and NFC dispatch are only active while the
        // activity is in front.
        geolocationManager.resumeGeolocation();
        nfcService.nfcEnableForegroundDispatch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch has to be disabled before the activity leaves the foreground, so
        // this stays in onPause.
        geolocationManager.stopGeolocation();
        nfcService.nfcDisableForegroundDispatch();
    }

    /**
     * Back in the app: the configuration may have changed, so the drawer is built again from it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The drawer is rebuilt only when the task reports a configuration; web views already in
        // webViews are kept as they are.
        if (new CheckDeviceConfigurationTask(this).execute()) {
            layoutManager.refreshLayout();
        }
    }

    /**
     * An NFC tag read while the app is in front.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tag content goes to the page of whichever service is on screen.
        getCurrentWebView().nfcReaderCallback(nfcService.resolveNfcIntentReader(intent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Location is started only when coming back from the GPS settings screen and GPS is now
        // on.
        if (requestCode == GpsIntent.REQ_CODE.getCode() && GeolocationManager.gpsStatus(this)) {
            geolocationManager.startGeolocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One granted result is enough: with fine denied and coarse granted, geolocation still
        // starts, and the return keeps it to a single start.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                geolocationManager.startGeolocation();
                return;
            }
        }
    }

    /**
     * A running video is closed first; else the current web view handles back.
     */
    @Override
    public void onBackPressed() {
        // With no web view, the default back behaviour applies.
        if (currentWebView == null) {
            super.onBackPressed();
        } else if (currentWebView.getVideoChromeClient().isVideoRunning()) {
            currentWebView.getVideoChromeClient().onHideCustomView();
        } else {
            currentWebView.handleBackAction();
        }
    }

    /**
     * Shows the service of the menu row at that position, in its own web view.
     *
     * @param position - position of the row in the menu
     * @param url      - url to open in the service instead of its start page, or null
     */
    public void onItemSelected(int position, String url) {
        MenuAdapter menuAdapter = layoutManager.getMenuAdapter();
        // A position past the end or a category header changes nothing, and the current web view
        // stays on screen.
        if (position >= menuAdapter.getCount() || menuAdapter.getItem(position).isCategory()) {
            return;
        }
        Service service = menuAdapter.getItem(position).getService();
        Log.d(TAG, "Open service " + service.getIdentifier());

        HcWebView webView = webViews.get(service.getIdentifier());
        // Videos are paused only when switching to a different web view; choosing the service
        // already shown does not pause them.
        if (currentWebView != null && currentWebView != webView) {
            currentWebView.pauseVideos();
        }
        if (webView == null) {
            webView = new HcWebView(this, service);
            webViews.put(service.getIdentifier(), webView);
            // The redirect is stored before the start page loads; HcWebViewClient.onPageFinished
            // loads it once the start page is done and clears it. A null url means the start page
            // only.
            webView.setUrlToRedirectAfterLoad(url);
            webView.loadUrl(service.getUrl());
        } else if (url != null) {
            webView.loadUrl(url);
        }
        FrameLayout contentFrame = findViewById(R.id.content_frame);
        // Only one web view is attached at a time; the previous one is removed from the frame but
        // stays in webViews.
        contentFrame.removeAllViews();
        contentFrame.addView(webView);
        currentWebView = webView;

        // Marks the selected row, closes the drawer and shows the service's title and title image.
        layoutManager.getServicesListView().setItemChecked(position, true);
        layoutManager.getDrawerLayout().closeDrawer(layoutManager.getServicesListView());
        layoutManager.updateTitleBar(service.getTitle(), service.getTitleImageUrl());
    }

    /**
     * Opens a service by its identifier.
     *
     * @param serviceIdentifier - identifier of the service
     * @param url               - url to open in the service, or null for its start page
     */
    public void displayApplication(String serviceIdentifier, String url) {
        // Unknown identifiers are ignored, so nothing happens and the screen stays as it is.
        MenuItem item = retrieveMenuItemByServiceIdentifier(serviceIdentifier);
        if (item != null) {
            onItemSelected(item.getPosition(), url);
        }
    }

    /**
     * @return the menu row of that service, or null when the menu has none
     */
    public MenuItem retrieveMenuItemByServiceIdentifier(String serviceIdentifier) {
        MenuAdapter menuAdapter = layoutManager.getMenuAdapter();
        // Linear scan that returns the first matching service row; a category with the same
        // identifier is skipped.
        for (int i = 0; i < menuAdapter.getCount(); i++) {
            MenuItem item = menuAdapter.getItem(i);
            if (!item.isCategory() && item.getIdentifier().equals(serviceIdentifier)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The position goes to the page when it asked for it.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored even when no page wants it.
        geolocationManager.setLastKnownLocation(location);
        if (currentWebView != null && currentWebView.isLocalized()) {
            currentWebView.updatePosition(location.getLatitude(), location.getLongitude(),
                    location.getAltitude(), location.getAccuracy());
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public HcWebView getCurrentWebView() {
        return currentWebView;
    }
}
