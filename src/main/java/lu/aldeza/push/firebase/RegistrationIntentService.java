/*
 * Registers the device's Firebase instance ID token with the push backend and records the outcome
 * in the app's preferences. onHandleIntent fetches the token, then on a background executor
 * compares it with the stored registrationId: no stored token leads to a POST that creates the
 * registration, a different token to a PATCH that updates it, and an equal one to nothing.
 * sendRegistrationToServer builds the URL from the build type and flavor and sends a JSON body. It
 * reports success only for a non-empty reply with the expected status, and falls back from a PATCH
 * answered with 404 to a POST. Both paths use the preference file named by buildAppPreference.
 */
package lu.aldeza.push.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.aldeza.common.utils.NetUtils;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.configuration.EnvironmentPush;
import lu.aldeza.push.BuildConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling push token registration.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentSrv";
    /**
     * Preference flag set to true together with the stored token after a successful send, and set
     * to false when the token handling throws.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Key of the last token the backend accepted. Its presence decides between POST and PATCH.
     */
    public static final String PROPERTY_REG_ID = "registrationId";
    public static final String GOOGLE = "google";
    public static final String POST_METHOD = "POST";
    public static final String PATCH_METHOD = "PATCH";

    public RegistrationIntentService() {
        // The name passed to the superclass names the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The callback makes a blocking HTTP call, so it runs on AsyncTask's serial executor
        // instead of the main thread.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(AsyncTask.SERIAL_EXECUTOR, new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String newToken = task.getResult().getToken();

                        Log.e("newToken", newToken);

                        SharedPreferences sharedPreferences = getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);
                        try {
                            // TAG is a string constant, so every instance locks the same object
                            // and token checks from concurrent callbacks run one at a time.
                            synchronized (TAG) {
                                Log.i(TAG, "GCM Registration Token: " + newToken);
                                boolean sendTokenRegistration = true;
                                // A token containing BLACKLISTED, in any case, is recorded as sent
                                // without any request to the server.
                                if (newToken != null && newToken.toUpperCase().contains("BLACKLISTED")) {
                                    // Blacklisted token
                                    sendTokenRegistration = true;
                                } else if (!sharedPreferences.contains(PROPERTY_REG_ID)) {
                                    sendTokenRegistration = sendRegistrationToServer(newToken, POST_METHOD);
                                } else if (!sharedPreferences.getString(PROPERTY_REG_ID, "").equals(newToken)) {
                                    sendTokenRegistration = sendRegistrationToServer(newToken, PATCH_METHOD);
                                } else {
                                    sendTokenRegistration = false;
                                }
                                // Only a true result writes the preferences. A failed send leaves
                                // the old token in place, so the next run makes the same request
                                // again.
                                if (sendTokenRegistration) {
                                    sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                                    sharedPreferences.edit().putString(PROPERTY_REG_ID, newToken).apply();
                                }
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to complete token refresh", e);
                            // Only exceptions that reach this level clear the flag. A send that
                            // just returns false leaves both preferences untouched.
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                        }
                    }
                });

    }


    /**
     * Persist registration to the push server.
     *
     * @param token      The new token.
     * @param httpMethod POST to create the registration, PATCH to update it.
     */

    private boolean sendRegistrationToServer(String token, String httpMethod) {
        Log.d(TAG, "Register device for PushNotifications");

        // Unlike buildAppPreference, this applies no defaults. A null build type throws in
        // buildUrlForNotification, and the generic catch logs the exception and returns false.
        String flavor = CityAppConfiguration.getSharedInstance().getFlavor();
        String buildType = CityAppConfiguration.getSharedInstance().getBuildType();

        String preferenceName = buildAppPreference();
        SharedPreferences preferences = getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        // Read from the preference file, not generated here. Without an entry, the value becomes
        // "UNKNOWN" after upper-casing, and a PATCH then targets that path.
        String deviceUuid = preferences.getString("deviceUUID", "unknown");
        deviceUuid = deviceUuid.toUpperCase();
        // Lets this thread, a background one (see onHandleIntent), do network I/O. The policy
        // stays relaxed for the whole thread afterwards.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        String urlString;
        try {
            // An unknown build type yields an empty string, which new URL rejects with
            // MalformedURLException, so the send returns false.
            urlString = buildUrlForNotification(buildType);
            // The flavor fills the {mobileApplication} placeholder. A PATCH addresses the existing
            // registration, so ".../devices" with UUID "AB12" becomes ".../devices/AB12".
            urlString = urlString.replace("{mobileApplication}", flavor);
            if (PATCH_METHOD.equals(httpMethod)) {
                urlString = urlString + "/" + deviceUuid;
            }
            URL url = new URL(urlString);
            HttpURLConnection myURLConnection = (HttpURLConnection) url.openConnection();
            myURLConnection.setRequestMethod(httpMethod);
            myURLConnection.setRequestProperty("Accept", "application/json");
            myURLConnection.setRequestProperty("Content-Type", "application/json");
            myURLConnection.setUseCaches(false);
            myURLConnection.setDoInput(true);
            myURLConnection.setDoOutput(true);

            JSONObject params = new JSONObject();

            Log.d(TAG, "DeviceToken: " + token);
            // A PATCH sends only deviceToken. A POST adds the device UUID, type, manufacturer,
            // model, host name, system version and subscriptions.
            params.put("deviceToken", token);
            if (POST_METHOD.equals(httpMethod)) {
                Log.d(TAG, "DeviceUuid: " + deviceUuid);
                params.put("deviceUuid", deviceUuid);
                Log.d(TAG, "Type: " + GOOGLE);
                params.put("type", GOOGLE);
                Log.d(TAG, "DeviceInformation :" + android.os.Build.MANUFACTURER);
                params.put("deviceInformation", android.os.Build.MANUFACTURER);
                Log.d(TAG, "Device model :" + android.os.Build.MODEL);
                params.put("deviceModel", Build.MODEL);
                Log.d(TAG, "DeviceName: " + NetUtils.getHostName("unknown"));
                params.put("deviceName", NetUtils.getHostName("unknown"));
                Log.d(TAG, "SystemVersion: " + Build.VERSION.RELEASE);
                params.put("systemVersion", Build.VERSION.RELEASE);


                if (BuildConfig.pushSubscriptions != null && !BuildConfig.pushSubscriptions.isEmpty()) {
                    Log.d(TAG, "Subscriptions: " + BuildConfig.pushSubscriptions);
                    List<Object> mapList = new ArrayList<>();
                    // Null or empty identifiers are skipped. The array is rebuilt and put again
                    // after each match, so the last put holds every kept entry: [a, "", b] gives
                    // [{identifier:a},{identifier:b}].
                    for (int i = 0; i < BuildConfig.pushSubscriptions.size(); i++) {
                        if (BuildConfig.pushSubscriptions.get(i) != null && !BuildConfig.pushSubscriptions.get(i).isEmpty()) {
                            Map<String, String> subscription = new HashMap<String, String>();
                            subscription.put("identifier", BuildConfig.pushSubscriptions.get(i));
                            mapList.add(subscription);
                            params.put("subscriptions", new JSONArray(mapList));
                        }
                    }
                }
            }
            Log.e(TAG, "params.toString() " + params.toString());
            // If the serialized body contains that class-name text, the subscriptions entry is
            // dropped and the request goes out without it.
            if (params.toString().contains("Ljava.lang")) {
                params.remove("subscriptions");
            }
            // The body must be written before getResponseCode is called, since asking for the
            // response completes the request.
            OutputStream os = myURLConnection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(params.toString());
            osw.flush();
            osw.close();
            os.close();

            Log.d(TAG, "myURLConnection.getResponseCode(): " + myURLConnection.getResponseCode());
            Log.d(TAG, "myURLConnection.getResponseMessage(): " + myURLConnection.getResponseMessage());

            // A PATCH succeeds only on 200 with a non-empty body, and an empty body falls through
            // to false. A 404 instead repeats the registration as a POST with the same token and
            // returns that result.
            if (PATCH_METHOD.equals(httpMethod) && myURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(myURLConnection.getInputStream(), "utf-8"));
                String response = "";
                String returnedLine = null;
                while ((returnedLine = reader.readLine()) != null) {
                    response += returnedLine;
                }
                reader.close();
                myURLConnection.disconnect();
                if (response != null && !response.isEmpty()) {
                    return true;
                } else {
                    Log.e(TAG, "Error with registration of the device : " + response);
                }
            } else if (PATCH_METHOD.equals(httpMethod) && myURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                // Patch token not found
                return sendRegistrationToServer(token, POST_METHOD);
            }

            // A POST succeeds only on 201 with a non-empty body. Any other status ends in false.
            if (POST_METHOD.equals(httpMethod) && myURLConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(myURLConnection.getInputStream(), "utf-8"));
                String response = "";
                String returnedLine = null;
                while ((returnedLine = reader.readLine()) != null) {
                    response += returnedLine;
                }
                reader.close();
                myURLConnection.disconnect();
                if (response != null && !response.isEmpty()) {
                    return true;
                } else {
                    Log.e(TAG, "Error with registration of the device : " + response);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error JSON Exception", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error Unsupported Encoding Exception", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error Client Protocol Exception", e);
        } catch (IOException e) {
            Log.e(TAG, "Error IO Exception", e);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
        // Reached for every unexpected status, every empty reply and every caught exception.
        return false;

    }

    /**
     * Example: flavor "demo" and build type "debug" give "DEMOPreferences_DEBUG". Null values fall
     * back to fixed defaults before upper-casing.
     */
    public static String buildAppPreference() {

        String flavor = CityAppConfiguration.getSharedInstance().getFlavor() != null ? CityAppConfiguration.getSharedInstance().getFlavor() : "grevenmacher";
        String buildType = CityAppConfiguration.getSharedInstance().getBuildType() != null ? CityAppConfiguration.getSharedInstance().getBuildType() : "release";

        return flavor.toUpperCase() + "Preferences" + "_" + buildType.toUpperCase();
    }

    private String buildUrlForNotification(String buildType) {

        // Compares each EnvironmentPush constant's name with the upper-cased build type, so
        // "debug" would select a constant named DEBUG. No match gives an empty string.
        for (EnvironmentPush environmentPush : EnvironmentPush.values()) {
            if (environmentPush.name().equals(buildType.toUpperCase())) {
                return environmentPush.getUrl();
            }
        }
        return "";
    }

    /**
     * Opens an editor and commits it with no changes made, so the stored preferences stay as they
     * were.
     */
    private void storeRegistrationId(String regid) {
        String appPreference = buildAppPreference();
        SharedPreferences prefs = this.getSharedPreferences(appPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.commit();
    }


}
