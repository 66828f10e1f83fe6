package lu.aldeza.configuration;

import lu.aldeza.dev.BuildConfig;

/**
 * Build settings of the running app, and the GPS state last seen by the GeolocationManager.
 */
public class CityAppConfiguration {

    private static final CityAppConfiguration sharedInstance = new CityAppConfiguration();

    private boolean gpsStatus;

    public static CityAppConfiguration getSharedInstance() {
        return sharedInstance;
    }

    public String getFlavor() {
        return BuildConfig.FLAVOR;
    }

    public String getBuildType() {
        return BuildConfig.BUILD_TYPE;
    }

    public void setGpsStatus(boolean gpsStatus) {
        this.gpsStatus = gpsStatus;
    }
}
