/*
 * Robolectric tests that drive the app's Firebase push registration and message display. A test
 * launches the app, usually after installing a package named like Play services so the
 * availability check passes. It then runs the RegistrationIntentService start the app queued, and
 * checks two things: the shared preferences the service writes, and the push server's record of
 * the device, read back over HTTPS with an empty PATCH. setUp reads the token FirebaseInstanceId
 * hands out, and the assertions expect that value.
 */
package lu.aldeza.push.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import lu.aldeza.TestApp;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.push.impl.PushServiceImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The main/launcher intent, so the activity starts as it would from the home screen.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    private HcActivity activity;
    private SharedPreferences preferences;
    private String token;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        // The token every later assertion compares against; one test replaces it for a while and
        // restores it.
        token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    private void startWithPlayServices() throws Exception {
        // The package must be installed before launch: without it the activity shows an error
        // dialog and queues no registration (see
        // withoutPlayServicesTheErrorDialogShowsAndNothingRegisters).
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        activity = TestApp.launch(LAUNCHER);
        // Opened under the service's own preference name, so the test reads the same file the
        // registration writes.
        preferences = activity.getSharedPreferences(RegistrationIntentService.buildAppPreference(), Context.MODE_PRIVATE);
    }

    /** Runs the registration service that the app started last, and waits for its send. */
    private void runRegistration() throws Exception {
        // Pops the oldest queued service start; it is null when nothing was started, and the next
        // line then fails with a NullPointerException.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Calls onHandleIntent directly, so the registration work runs synchronously on the test
        // thread.
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        // Runs whatever the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch sent = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch drops only after
        // every task queued there before it has finished. await has no timeout, so a stuck task
        // hangs the test.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        sent.await();
    }

    private String deviceUuid() {
        // Upper-cased because the device's record is looked up on the server under that form. A
        // missing deviceUUID throws a NullPointerException here.
        return preferences.getString("deviceUUID", null).toUpperCase();
    }

    /** The push server's registration of that device (an empty PATCH), null when it has none. */
    private static JSONObject registration(String deviceUuid) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://api.wastecal.example/push/api/mobileApplications/grevenmacher/devices/" + deviceUuid).openConnection();
        // The PATCH body is {}, so it changes nothing and the reply is the record as stored.
        connection.setRequestMethod("PATCH");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        // 404 means the server has no device under that uuid. Other error codes make
        // getInputStream throw an IOException.
        if (connection.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void theStartRegistersTheTokenWithThePushServer() throws Exception {
        startWithPlayServices();
        // The network-detecting policy is set on the test thread before registration. The
        // assertion below expects the same policy to still be in force afterwards.
        StrictMode.ThreadPolicy mainPolicy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
        StrictMode.setThreadPolicy(mainPolicy);
        runRegistration();

        assertEquals("sent off the main thread", mainPolicy.toString(), StrictMode.getThreadPolicy().toString());
        assertEquals(token, preferences.getString("registrationId", null));
        assertTrue(preferences.getBoolean("sentTokenToServer", false));
        JSONObject registration = registration(deviceUuid());
        assertEquals(token, registration.getString("deviceToken"));
        assertEquals("google", registration.getString("type"));
        // The subscription identifier repeats the application name used in the server URL.
        assertEquals("grevenmacher", registration.getJSONArray("subscriptions").getJSONObject(0).getString("identifier"));
    }

    @Test
    public void onlyANewOrChangedTokenIsSent() throws Exception {
        startWithPlayServices();
        runRegistration();
        // The stored token is unchanged, so only a new send can set this flag back to true.
        preferences.edit().putBoolean("sentTokenToServer", false).apply();
        // Queues a fresh registration start for runRegistration to pop.
        new PushServiceImpl(activity).configurePushNotifications();
        runRegistration();
        assertFalse("the same token is not sent again", preferences.getBoolean("sentTokenToServer", false));

        // A stored token that differs from the current one must be sent again.
        preferences.edit().putString("registrationId", "old-token").apply();
        new PushServiceImpl(activity).configurePushNotifications();
        runRegistration();
        assertEquals(token, preferences.getString("registrationId", null));
        assertTrue(preferences.getBoolean("sentTokenToServer", false));

        // a device the server does not know: the PATCH answers 404, then a POST registers it
        preferences.edit().putString("registrationId", "old-token").putString("deviceUUID", UUID.randomUUID().toString()).apply();
        // The random uuid is unknown to the server, so the PATCH answers 404 and the record can
        // only appear through a new registration.
        assertNull(registration(deviceUuid()));
        new PushServiceImpl(activity).configurePushNotifications();
        runRegistration();
        assertEquals(token, registration(deviceUuid()).getString("deviceToken"));
    }

    @Test
    public void aBlacklistedTokenIsStoredButNotSent() throws Exception {
        // Overwrites the private token of the shared FirebaseInstanceId instance.
        Field tokenField = FirebaseInstanceId.class.getDeclaredField("token");
        tokenField.setAccessible(true);
        tokenField.set(FirebaseInstanceId.getInstance(), "BLACKLISTED");
        try {
            startWithPlayServices();
            runRegistration();
        } finally {
            // Restores the token even when a step fails, because the instance is shared through
            // getInstance and later tests compare against the original token.
            tokenField.set(FirebaseInstanceId.getInstance(), token);
        }
        assertEquals("BLACKLISTED", preferences.getString("registrationId", null));
        // The token is stored locally, but no record for the device reaches the server.
        assertNull(registration(deviceUuid()));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndNothingRegisters() throws Exception {
        // Launches without the Play services package, so the availability check fails.
        activity = TestApp.launch(LAUNCHER);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Google Play services", shadowOf(dialog).getTitle().toString());
        // No registration service was queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(new PushServiceImpl(activity).isPushEnabled());
    }

    @Test
    public void pushIsEnabledOnceRegisteredWhileNotificationsAreAllowed() throws Exception {
        startWithPlayServices();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Push counts as enabled only once a registration has run, and only while the notification
        // manager allows notifications.
        assertFalse(new PushServiceImpl(activity).isPushEnabled());
        runRegistration();
        assertTrue(new PushServiceImpl(activity).isPushEnabled());
        // Turns notifications off as a user could, which turns push off even though registration
        // has run.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(new PushServiceImpl(activity).isPushEnabled());
    }

    @Test
    public void anIncomingMessageBecomesANotificationThatOpensItsTarget() {
        HotCityFirebaseListenerService service = Robolectric.buildService(HotCityFirebaseListenerService.class).create().get();
        Bundle message = new Bundle();
        message.putString("from", "push-server");
        message.putString("title", "Road works");
        message.putString("body", "Route de Trèves is closed on Monday.");
        message.putString("target", "grevenmacher://garbages");
        // The first message carries a target.
        service.onMessageReceived(new RemoteMessage(message));
        message.remove("target");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The order of the notifications is not checked. The set must hold both targets, so the
        // two messages have to end up as two notifications.
        Set<String> targets = new HashSet<String>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            assertEquals("Road works", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Route de Trèves is closed on Monday.", notification.extras.getString(Notification.EXTRA_TEXT));
            targets.add(shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("grevenmacher://garbages", "grevenmacher://")), targets);
        // Both notifications share a single channel.
        assertEquals("one channel for all", 1, shadowOf(manager).getNotificationChannels().size());
    }
}
