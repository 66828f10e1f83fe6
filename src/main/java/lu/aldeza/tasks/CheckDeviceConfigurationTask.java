package lu.aldeza.tasks;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.configuration.DeviceConfigurationManager;

/**
 * Task checking the device configuration through the
 * {@link DeviceConfigurationManager}.
 */
public class CheckDeviceConfigurationTask {

    private static final String TAG = "CheckDeviceConfigTask";

    private AppCompatActivity activity;

    /**
     *
     * @param activity - The current activity
     */
    public CheckDeviceConfigurationTask(HcActivity activity)
    {
        super();
        this.activity = activity;
    }


    /**
     * Checks the device configuration.
     * @return true if the device is configured, false otherwise or on error
     */
    public Boolean execute()
    {
        Boolean isDeviceConfigured = false;
        try {
            Log.d(TAG, "Check device configuration");

            DeviceConfigurationManager deviceConfigurationManager = new DeviceConfigurationManager(activity);

            isDeviceConfigured = deviceConfigurationManager.checkDeviceConfiguration();

        } catch (Exception ex) {
            Log.e(TAG, "Check device configuration error ", ex);
        }
        return isDeviceConfigured;
    }

}
