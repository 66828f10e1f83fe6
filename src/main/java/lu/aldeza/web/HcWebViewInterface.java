package lu.aldeza.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.nfc.impl.NfcServiceImpl;
import lu.aldeza.service.NfcService;

/**
 * The page's "Android" object: what the embedded web services may ask of the app.
 */
public class HcWebViewInterface {

    private Context context;
    private HcWebView webView;
    private NfcService nfcService;

    public HcWebViewInterface(Context context, HcWebView webView) {
        this.context = context;
        this.webView = webView;
        this.nfcService = new NfcServiceImpl((AppCompatActivity) context);
    }

    /**
     * Opens another service; errorCallback is called when it does not exist.
     *
     * @see HcWebView#redirect(String, String, String)
     */
    @JavascriptInterface
    public void redirect(final String serviceIdentifier, final String type, final String data, String errorCallback) {
        webView.setErrorCallbackMethod(errorCallback);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.redirect(serviceIdentifier, type, data);
            }
        });
    }

    /**
     * @param value - "YES" when the page handles back itself, "NO" to go back to the first service
     */
    @JavascriptInterface
    public void setCanGoBack(String value) {
        webView.setCanGoBack(value);
    }

    /**
     * Hands the stored entries to successCallback.
     */
    @JavascriptInterface
    public void getStorage(String successCallback) {
        webView.setSuccessCallbackMethod(successCallback);
        webView.callSuccessCallbackMethod(webView.getStorage().toString());
    }

    @JavascriptInterface
    public void setStorage(String key, String value) {
        context.getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE)
                .edit().putString(webView.getStoragePrefix() + key, value).apply();
    }

    /**
     * @param localized - true when the page wants the position updates
     */
    @JavascriptInterface
    public void setLocalized(boolean localized) {
        webView.setLocalized(localized);
    }

    @JavascriptInterface
    public void enableNfcReader() {
        nfcService.enableNfcReader();
    }

    @JavascriptInterface
    public String nfcStatus() {
        return nfcService.nfcStatus();
    }
}
