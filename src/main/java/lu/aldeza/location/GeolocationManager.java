/*
 * Tracks the device location for an activity. It picks location providers through Criteria,
 * registers the activity held in context as their update listener, and keeps the most accurate
 * cached fix in location and lastKnownLocation. Construction with a Context first checks that both
 * the GPS and the network providers are on, then either starts updates or shows a dialog that
 * leads to the system location settings. stopGeolocation unregisters the listener and clears
 * locationManager, and resumeGeolocation uses that null as its signal to start again. Other code
 * reads the cached fix through getLastKnownLocation.
 */
package lu.aldeza.location;

import android.Manifest.permission;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.List;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.intent.GpsIntent;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.dev.R;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class GeolocationManager extends Service {

    private static final String TAG = "GeolocManager";
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    /**
     * Sixty seconds in milliseconds. Together with the zero distance above, it is used only by the
     * deprecated getLocation, while startGeolocation passes its own 10 s and 10 m values.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private LocationManager locationManager;
    /**
     * The last non-null fix seen. startGeolocation and getLocation overwrite it only when their
     * lookup found something, so an empty lookup keeps the previous fix.
     */
    private Location lastKnownLocation;
    /**
     * Result of the most recent lookup, possibly null. getLocation returns it and skips a new
     * request while it is non-null.
     */
    private Location location;
    /**
     * Must be an HcActivity, which is cast to the update listener, and an AppCompatActivity for
     * the settings dialog; any other Context makes those casts throw.
     */
    private Context context;
    /**
     * Limits showGpsSettingsAlert to one dialog until a caller resets the flag through
     * setIsAlertShown(false).
     */
    private boolean isAlertShown = false;

    /**
     * Leaves context and locationManager null, so the methods that read them would throw on an
     * instance built this way.
     */
    public GeolocationManager() {
    }

    public GeolocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        // If either provider is off, no updates are requested and the settings dialog appears
        // instead.
        if (canGetLocation()) {
            startGeolocation();
        } else {
            showGpsSettingsAlert();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startGeolocation() {
        // Fetches the manager again because stopGeolocation sets it to null and resumeGeolocation
        // calls back here.
        locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // The same criteria are asked twice, changing only the accuracy. With enabledOnly true,
        // each answer is an enabled provider or null, and both answers may name the same provider.
        String fine = locationManager.getBestProvider(criteria, true);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String coarse = locationManager.getBestProvider(criteria, true);

        if (coarse != null) {
            try {
                if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
                    // Updates arrive at most every 10 s and after 10 m of movement, delivered to
                    // the activity. The permission check accepts either fine or coarse location
                    // access.
                    locationManager.requestLocationUpdates(
                            coarse,
                            10000,
                            10,
                            (HcActivity) context);
                }
            } catch(Exception e) {
                Log.e(TAG, "Get location error " , e);
            }
        }
        try {
            if (fine != null && (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)) {
                    // When fine names the same provider as coarse, registering the same listener
                    // again replaces the earlier request instead of adding a second one.
                    locationManager.requestLocationUpdates(
                            fine,
                            10000,
                            10,
                            (HcActivity) context);
            }
        } catch(Exception e) {
            Log.e(TAG, "Get location error " , e);
        }
        // Seeds the cache from fixes the providers already hold, so a location can be available
        // before the first update arrives.
        location = this.getBestLastKnownLocation();
        if (location != null) {
            lastKnownLocation = location;
        }
    }

    @Deprecated
    public Location getLocation() {
        Log.i(TAG, "Get location");
        try {
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            if (canGetLocation()) {
                Criteria criteria = new Criteria();
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                String fine = locationManager.getBestProvider(criteria, true);
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                String coarse = locationManager.getBestProvider(criteria, true);
                // Requests and lookup happen only while no fix is cached. Once location is set,
                // each later call returns it unchanged without asking the providers again.
                if (location == null) {
                    if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
                        // Uses the GPS provider directly, with a 60 s interval and no distance
                        // threshold, unlike the Criteria-based providers in startGeolocation.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                (HcActivity) context);
                    }
                    location = this.getBestLastKnownLocation();
                    if (location != null) {
                        lastKnownLocation = location;
                    }
                }
            } else {
                showGpsSettingsAlert();
            }
        } catch (Exception e) {
            Log.e("GeolocationManager", "Error when trying to get location " + e.getMessage());
        }

        return this.location;
    }

    public Location getBestLastKnownLocation() {
        Location bestResult = null;
        Location result = null;
        // Reassigns the field as a side effect, so calling this after stopGeolocation makes
        // resumeGeolocation see a non-null manager and skip the restart.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Keep the most accurate last known location over all enabled providers
        List<String> matchingProviders = locationManager.getProviders(true);
        for (String provider : matchingProviders) {
            try {
                if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
                    result = locationManager.getLastKnownLocation(provider);
                }
            } catch (Exception e) {
                // A failure for one provider is logged, and the loop goes on with the next
                // provider.
                Log.e(TAG, "Get location error " , e);
            }
            if (result != null) {
                if (bestResult != null) {
                    // getAccuracy is a radius in meters, so the smaller value wins: a 5 m GPS fix
                    // beats a 30 m network fix. On a tie, the provider listed first is kept.
                    if (result.getAccuracy() < bestResult.getAccuracy()) {
                        bestResult = result;
                    }
                } else {
                    bestResult = result;
                }
            }
        }
        if (bestResult == null) {
            bestResult = result;
        }
        return bestResult;
    }

    /**
     * True only when both the GPS and the network providers are enabled.
     **/
    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A null manager marks updates as stopped. canGetLocation reads the field without a check, so
     * it must not be called until resumeGeolocation or getBestLastKnownLocation sets the field
     * again.
     */
    public void stopGeolocation() {
        if (locationManager != null) {
            locationManager.removeUpdates((HcActivity) context);
            locationManager = null;
        }
    }

    public void resumeGeolocation() {
        if (locationManager == null) {
            startGeolocation();
        }
    }

    /**
     * Stores whether the GPS provider is enabled in the shared configuration and returns the same
     * flag. It needs no instance, only a Context to reach the system service.
     */
    public static boolean gpsStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        CityAppConfiguration.getSharedInstance().setGpsStatus(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void showGpsSettingsAlert() {
        if (!isAlertShown) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            String title = context.getResources().getString(R.string.alert_gps_settings_title);
            String message = context.getResources().getString(R.string.alert_gps_settings_message);
            String ok = context.getResources().getString(R.string.button_ok);
            String cancel = context.getResources().getString(R.string.cancel);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            // On pressing Settings button
            alertDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                // Opens the system location source settings for a result, using GpsIntent's
                // request code so the activity can recognize the return.
                public void onClick(DialogInterface dialog, int which) {
                    ((AppCompatActivity) context).startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), GpsIntent.REQ_CODE.getCode());
                }
            });
            // On pressing cancel button
            alertDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.cancel();
                    } catch (Exception e) {
                        Log.e("GeolocationManager", "Not ready for close message " + e.getMessage());
                    }
                }
            });
            alertDialog.create().show();
            // Set after showing, so repeated calls, such as from the constructor and getLocation,
            // show no second dialog until the flag is reset.
            isAlertShown = true;
        }
    }

    public void setLastKnownLocation(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public boolean isAlertShown(){
        return isAlertShown;
    }

    public void setIsAlertShown(boolean isAlertShown) {
        this.isAlertShown = isAlertShown;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

}
