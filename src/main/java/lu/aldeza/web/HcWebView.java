package lu.aldeza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.web.AbstractWebView;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.model.MenuItem;
import lu.aldeza.model.Service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customized extension of a WebView component for this application.
 * It contains js method to static content in order to open CityApp Common Services.
 * It is composed of a {@link lu.aldeza.web.HcWebChromeClient} and a
 * {@link lu.aldeza.web.HcWebViewClient}. This {@link android.webkit.WebViewClient}
 * will listen to all methods known as hcWebInterface funcs It is plug with with the
 * {@link lu.aldeza.web.HcWebViewInterface}.
 *
 * @see lu.aldeza.common.web.AbstractWebView
 */
public class HcWebView extends AbstractWebView {
    private static final String TAG = "HcWebView";
    private static final int DEBUG_FLAG = 0;

    private Context context;
    private Service service;

    private String errorCallbackMethod;
    private String successCallbackMethod;

    private HcWebViewClient webViewClient;
    private HcWebChromeClient videoChromeClient;

    private String urlToRedirectAfterLoad;

    private boolean isOnline = true;
    private boolean isLocalized = false;

    private String canGoBack = "";
    private final String STORAGE_PREFIX = "cityAppStorage";

    private List<String> authorizedDomains;

    private boolean doubleBackToExitPressedOnce = false;

    public HcWebView(Context context, Service service) {
        super(context);
        this.context = context;
        this.service = service;
        Log.d(TAG, "Initializing WebView...");

        // WebView settings
        getSettings().setJavaScriptEnabled(true);


        // Creating the Java Interface
        this.addJavascriptInterface(new HcWebViewInterface(context, this), "Android");

        // Enabling the cache
        getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);

        // Enabling the localstorage
        getSettings().setDomStorageEnabled(true);

        // Scroll bars settings
        setScrollbarFadingEnabled(true); // Hide the scroll bars after a while
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Video settings
        this.videoChromeClient = new HcWebChromeClient(context, this);
        setWebChromeClient(this.videoChromeClient);

        webViewClient = new HcWebViewClient(this);
        setWebViewClient(webViewClient);

        setVisibility(View.INVISIBLE);

        // Special property to the mobile agent
        String ua = getSettings().getUserAgentString();
        String hotcityToken = " | HOTCITY Mobile App grevenmacher Android Version=[7.2.5] Build=[2012070930]";
        getSettings().setUserAgentString(ua + hotcityToken);

        // Initialize list of domains
        initializeAuthorizedDomains();

        // Enable webview debugging for debuggable builds
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (debuggable) setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Handles the back action on the WebView component.
     */
    public void handleBackAction() {

        if ("YES".equals(canGoBack)) {
            this.back();

        } else if ("NO".equals(canGoBack)) {

            int firstServicePosition = ((HcActivity) context).getLayoutManager().getFirstServicePosition();
            MenuItem currentMenuItem = ((HcActivity) context).retrieveMenuItemByServiceIdentifier(this.service.getIdentifier());

            if (currentMenuItem != null && firstServicePosition == currentMenuItem.getPosition()) {
                exitDoubleBack();
            } else {
                ((HcActivity) context).onItemSelected(firstServicePosition, null);
            }
        } else {
            if (this.canGoBack()) {
                this.goBack();
            } else {
                exitDoubleBack();
            }
        }
    }

    /**
     * Implement double back press to exit application
     */
    void exitDoubleBack() {
        if (!doubleBackToExitPressedOnce) {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(context, "Appuyer sur Retour pour quitter l'application", Toast.LENGTH_SHORT).show();
            Handler resetBackOnceHandler = new Handler(Looper.getMainLooper());
            resetBackOnceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ((HcActivity) context).finish();
                }
            });
        }
    }

    /**
     * Returns the stored entries whose key starts with the storage prefix,
     * with the prefix removed from the keys.
     */
    public JSONObject getStorage() {
        Log.d(TAG, "Get storage for app");

        Log.d(TAG, "Initializing shared preferences");

        JSONObject storage = new JSONObject();

        try {

            SharedPreferences sp = this.context.getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE);


            Map<String, ?> keys = sp.getAll();

            if (keys != null && !keys.isEmpty()) {

                for (String key : keys.keySet()) {
                    if (key != null) {

                        // Get new property to insert
                        if (key.startsWith(STORAGE_PREFIX)) {

                            String value = (String) keys.get(key);

                            String keyToReturn = key.substring(STORAGE_PREFIX.length());

                            Log.d(TAG, "Element to return key= " + keyToReturn + " value= " + value);

                            // Add a new key/pair to storage JSONObject
                            storage.put(keyToReturn, value);

                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception - Error while trying to add new key/value to JSONObject.", e);
        }

        return storage;
    }


    /**
     * Reload the service url of the web view.
     */
    public void refresh() {
        Log.i(TAG, "Refreshing WebView...");
        Log.d(TAG, "isOnline " + isOnline);

        this.post(new Runnable() {
            @Override
            public void run() {
                if (isOnline) {
                    // Open the service url through javascript in the current web view
                    ((HcActivity) context).getCurrentWebView().loadUrl("javascript:window.open( '" + service.getUrl() + "' )");

                    // Clear the cache
                    clearCache(true);

                    // Refresh the url
                    loadUrl("about:blank");
                    loadUrl(service.getUrl());
                }
            }
        });
    }


    /**
     * Update the position of the user
     *
     * @param latitude  - latitude of the user
     * @param longitude - longitude of the user
     * @param altitude  - altitude of the user
     * @param accuracy  - accuracy of the user
     */
    public void updatePosition(double latitude, double longitude, double altitude, double accuracy) {
        executeJavaScript("updatePosition", String.valueOf(latitude),
                String.valueOf(longitude),
                String.valueOf(altitude),
                String.valueOf(accuracy));
    }


    /**
     * Redirection method that is callable from the embedded web HC service
     * It is different from the hcBrowser one, in order to redirect only to
     * our own services.
     * In case of error a message will be send back
     *
     * @param serviceIdentifier - could be identifier or tag
     * @param type              - can be path, url, function
     * @param data              - data used with the type
     */
    public void redirect(String serviceIdentifier, String type, String data) {
        Log.d(TAG, "Redirect method : " + serviceIdentifier + " Action: " + type + " Param: " + data);

        MenuItem item = ((HcActivity) this.context).retrieveMenuItemByServiceIdentifier(serviceIdentifier);

        Service webService = (item != null) ? item.getService() : null;
        String urlToRedirect = "";

        if (webService != null && type != null && !type.isEmpty()) {
            StringBuilder urlBuilder = new StringBuilder();
            if ("url".equalsIgnoreCase(type)) {
                urlBuilder.append(data);

            } else if ("path".equalsIgnoreCase(type)) {
                urlBuilder.append(webService.getUrl());
                if (webService.getUrl().endsWith("/") && data.startsWith("/")) {
                    data = data.substring(1);
                } else if (!webService.getUrl().endsWith("/") && !data.startsWith("/")) {
                    urlBuilder.append("/");
                }
                urlBuilder.append(data);

            } else if ("function".equalsIgnoreCase(type)) {
                urlToRedirect = "javascript: " + data;
            }
            if (urlBuilder.length() > 0) {
                urlToRedirect = urlBuilder.toString();
            }
            ((HcActivity) this.context).displayApplication(serviceIdentifier, urlToRedirect);

        } else {
            if (webService != null) {
                ((HcActivity) this.context).displayApplication(serviceIdentifier, null);
            } else {
                // Service not found
                callErrorCallbackMethod("500", "No service with identifier equals to " + serviceIdentifier + " found");
            }
        }
    }

    public void callSuccessCallbackMethod(String data) {

        executeJavaScript(successCallbackMethod, "200", data);

    }

    public void callErrorCallbackMethod(String errorCode, String errorMessage) {
        executeJavaScript(errorCallbackMethod, errorCode, errorMessage);
    }

    public void callSimpleJavascriptMethod(String jsonEventInformation) {
        executeSimpleJavaScript(jsonEventInformation);
    }

    public void nfcReaderCallback(String data) {
        executeJavaScript("nfcReaderCallback", data);
    }

    /**
     * This method will initialize the authorized domain list from the
     * comma separated authorized domains of the service.
     */
    private void initializeAuthorizedDomains() {
        if (service != null && service.getAuthorizedDomains() != null) {
            List<String> tmpDomains = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(service.getAuthorizedDomains(), ",");
            while (st.hasMoreTokens()) {
                tmpDomains.add(st.nextToken().trim());
            }
            authorizedDomains = tmpDomains;
        }
    }


    /**
     * Execute javascript method from the native world in order to pause all the videos that are loaded in the current WebView.
     */
    public void pauseVideos() {
        Log.d(TAG, "pauseVideos()");
        loadUrl("javascript: CityApp.pauseVideos();");
    }


    public void setCanGoBack(String canGoBack) {
        this.canGoBack = canGoBack;
    }

    public boolean isOnline() {
        return isOnline;
    }


    public void setOnline(boolean online) {
        setNetworkAvailable(online);
        this.isOnline = online;
    }

    public boolean isLocalized() {
        return isLocalized;
    }

    public void setLocalized(boolean localized) {
        isLocalized = localized;
    }

    public Service getService() {
        return service;
    }

    public List<String> getAuthorizedDomains() {
        return authorizedDomains;
    }

    /**
     * Set an url that will be used to redirect once the webview is loaded
     *
     * @param url - embedded url used by the webview
     */
    public void setUrlToRedirectAfterLoad(String url) {
        this.urlToRedirectAfterLoad = url;
    }

    public String getUrlToRedirectAfterLoad() {
        return this.urlToRedirectAfterLoad;
    }

    public void setSuccessCallbackMethod(String successCallbackMethod) {
        this.successCallbackMethod = successCallbackMethod;
    }

    public void setErrorCallbackMethod(String errorCallbackMethod) {
        this.errorCallbackMethod = errorCallbackMethod;
    }

    public HcWebChromeClient getVideoChromeClient() {
        return videoChromeClient;
    }

    public String getStoragePrefix() {
        return STORAGE_PREFIX;
    }


}
