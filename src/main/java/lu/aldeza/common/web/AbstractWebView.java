package lu.aldeza.common.web;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * WebView that calls the JavaScript of its page from the native side, on the UI thread.
 */
public abstract class AbstractWebView extends WebView {

    private static final String TAG = "AbstractWebView";

    public AbstractWebView(Context context) {
        super(context);
    }

    /**
     * Calls function(args...) in the page, each argument passed as a JavaScript string.
     *
     * @param function - name of the page's function
     * @param args     - its arguments
     */
    public void executeJavaScript(String function, String... args) {
        StringBuilder script = new StringBuilder(function).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(", ");
            }
            script.append(JSONObject.quote(args[i]));
        }
        executeSimpleJavaScript(script.append(")").toString());
    }

    /**
     * Runs the given script in the page.
     *
     * @param script - JavaScript code
     */
    public void executeSimpleJavaScript(final String script) {
        Log.d(TAG, "Execute javascript: " + script);
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + script);
            }
        });
    }

    /**
     * Goes back in the page's own history.
     */
    public void back() {
        executeSimpleJavaScript("history.back()");
    }
}
