package lu.aldeza.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lu.aldeza.dev.BuildConfig;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.Service;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Loads the device configuration (the services menu) from the portal API, keeps the last one in
 * the app preferences and the menu images in the app's files.
 */
public class DeviceConfigurationManager {

    private static final String TAG = "DeviceConfigManager";
    private static final String CONFIGURATION_KEY = "deviceConfiguration";

    private AppCompatActivity activity;

    public DeviceConfigurationManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Downloads the configuration of this flavor and its images. When the API fails, the
     * configuration stored by an earlier load is used.
     *
     * @return true when a configuration is loaded, false when there is none
     */
    public boolean checkDeviceConfiguration() {
        SharedPreferences preferences = activity.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);
        String url = BuildConfig.deviceConfigurationUrl.replace("${flavor}", BuildConfig.FLAVOR);
        try {
            String json = new String(download(url), StandardCharsets.UTF_8);
            DeviceConfiguration.getSharedInstance().load(new JSONObject(json));
            preferences.edit().putString(CONFIGURATION_KEY, json).apply();
            for (Category category : DeviceConfiguration.getSharedInstance().getCategories()) {
                for (Service service : category.getServices()) {
                    saveImage(service.getIconUrl());
                    saveImage(service.getTitleImageUrl());
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Device configuration not loaded from " + url, e);
        }
        String stored = preferences.getString(CONFIGURATION_KEY, null);
        if (stored != null) {
            try {
                DeviceConfiguration.getSharedInstance().load(new JSONObject(stored));
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Stored device configuration is not readable", e);
            }
        }
        return false;
    }

    /**
     * @param fileName - name of an image saved by checkDeviceConfiguration
     * @return the image, or null when the file is missing
     */
    public Drawable loadImage(String fileName) {
        return Drawable.createFromPath(new File(activity.getFilesDir(), fileName).getPath());
    }

    public static String buildAppPreference() {
        return GarbagesConfiguration.buildAppPreference();
    }

    private void saveImage(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try (OutputStream out = activity.openFileOutput(FilenameUtils.getName(url), Context.MODE_PRIVATE)) {
            out.write(download(url));
        } catch (IOException e) {
            Log.e(TAG, "Image not saved " + url, e);
        }
    }

    private byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        } finally {
            connection.disconnect();
        }
    }
}
