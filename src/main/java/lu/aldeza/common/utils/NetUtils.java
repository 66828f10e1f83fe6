package lu.aldeza.common.utils;

import android.util.Log;

import java.net.InetAddress;

/**
 * Network facts of the device.
 */
public class NetUtils {

    private static final String TAG = "NetUtils";

    /**
     * @param fallback - returned when the host name can not be found
     * @return the device's host name
     */
    public static String getHostName(String fallback) {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            Log.d(TAG, "Host name not found", e);
            return fallback;
        }
    }
}
