package lu.aldeza.web;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A class to manage the wrapper around a normal WebChromeClient,
 * in order to be able to keep trace of a video view status. It is
 * implemented as a listener for video events which are received
 * from a web view component.
 *
 * @see android.webkit.WebChromeClient
 */
public class HcWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "HotCityWebChromeClient";

    private Context context;
    private View mCustomVideoView;
    private FrameLayout mCustomViewContainer;
    private CustomViewCallback mCustomViewCallback;
    private View contentView;
    private WebView webView;
    private boolean isVideoRunning = false;

    public HcWebChromeClient(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Called by a WebView when it needs to show a custom view.
     * Shows the video container in full screen and hides the action bar.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(TAG, "On show custom view");
        super.onShowCustomView(view, callback);
        if (!(view instanceof FrameLayout)) {
            return;
        }
        mCustomViewContainer = (FrameLayout) view;
        if (isVideoRunning) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomVideoView = mCustomViewContainer.getFocusedChild();
        mCustomViewContainer.setVisibility(View.VISIBLE);
        mCustomViewCallback = callback;
        // The activity's own content, which onCompletion and onError set back
        contentView = ((ViewGroup) ((AppCompatActivity)context).findViewById(android.R.id.content)).getChildAt(0);
        ((AppCompatActivity)context).addContentView(mCustomViewContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((AppCompatActivity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // Hide the action bar
        ((AppCompatActivity)context).getSupportActionBar().hide();
        isVideoRunning = true;
    }

    /**
     * Called when a custom view has been hidden.
     * Removes the video view and restores the portrait orientation and the action bar.
     */
    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (!isVideoRunning) {
            return;
        }
        mCustomViewContainer.setVisibility(View.GONE);
        // the container may have had no focused child to take as the video view
        if (mCustomVideoView != null) {
            mCustomVideoView.setVisibility(View.GONE);
        }
        mCustomViewContainer.removeView(mCustomVideoView);
        mCustomViewCallback.onCustomViewHidden();
        mCustomVideoView = null;
        ((AppCompatActivity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Show the action bar
        ((AppCompatActivity)context).getSupportActionBar().show();
        isVideoRunning = false;
    }

    /**
     * Called when a media file has ended
     *
     * @param mp - the media player
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (mp != null) mp.stop();
            mCustomViewContainer.setVisibility(View.GONE);
            onHideCustomView();
            ((AppCompatActivity)context).setContentView(contentView);
        } catch (Exception e) {
            Log.e(TAG, "On completion custom view ", e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        ((AppCompatActivity)context).setContentView(contentView);
        return true;
    }

    /**
     * Returns the if a video is running or not.
     *
     * @return - if a video is running
     */
    public boolean isVideoRunning() {
        return this.isVideoRunning;
    }

}
