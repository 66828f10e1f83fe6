package lu.aldeza.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import lu.aldeza.tasks.LoadDeviceConfigurationTask;

/**
 * The launcher: loads the device configuration, then opens the main screen on the service that a
 * grevenmacher:// link names.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = "SplashScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, String> urlScheme = null;
        Uri data = getIntent().getData();
        if (data != null) {
            Log.d(TAG, "Opened by " + data);
            urlScheme = new HashMap<String, String>();
            urlScheme.put("host", data.getHost());
        }
        new LoadDeviceConfigurationTask(this, urlScheme).execute();
    }
}
