package lu.aldeza.web;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 * Shows the web view once its page is loaded, then follows a pending redirection, and keeps the
 * navigation inside the service's authorized domains.
 */
public class HcWebViewClient extends WebViewClient {

    private static final String TAG = "HcWebViewClient";

    private HcWebView webView;

    public HcWebViewClient(HcWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.setVisibility(View.VISIBLE);
        String urlToRedirect = webView.getUrlToRedirectAfterLoad();
        if (urlToRedirect != null) {
            webView.setUrlToRedirectAfterLoad(null);
            webView.loadUrl(urlToRedirect);
        }
    }

    /**
     * A URL whose host ends with an authorized domain stays in the web view (every URL when the
     * service names none); any other is opened outside the app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        List<String> domains = webView.getAuthorizedDomains();
        if (domains == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        for (String domain : domains) {
            if (host != null && host.endsWith(domain)) {
                return false;
            }
        }
        Log.d(TAG, "Opening outside the app: " + url);
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }
}
