/*
 * Checks waste collection reminders: a street the page saves through the bridge storage turns into
 * local notifications with ids from 2500 to 2509, each with a JSON payload in the app's shared
 * preferences and an alarm in AlarmManager. A launch, or a direct call to renewLocalNotification,
 * reads the saved streets, fetches their reminders from the API and schedules them. A fired alarm
 * posts a notification whose tap opens the waste calendar. The later tests expect payloads for
 * 2500 and 2509 right after the launch in setUp, without saving a street first.
 */
package lu.aldeza.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import lu.aldeza.TestApp;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.web.HcWebViewInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class GarbagesConfigurationTest {

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    private HcActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        activity = TestApp.launch(LAUNCHER);
    }

    private void saveFromThePage(String key, String value) {
        ((HcWebViewInterface) shadowOf(activity.getCurrentWebView()).getJavascriptInterface("Android")).setStorage(key, value);
    }

    /**
     * Reads the payload stored under cityAppStorageLocalNotification plus the id, for example
     * cityAppStorageLocalNotification2503, in the preferences named by buildAppPreference; null
     * when nothing is stored.
     */
    private String payload(int id) {
        SharedPreferences preferences = activity.getSharedPreferences(GarbagesConfiguration.buildAppPreference(), Context.MODE_PRIVATE);
        return preferences.getString("cityAppStorageLocalNotification" + id, null);
    }

    /** The latest alarm of each notification id. */
    private Map<Integer, ScheduledAlarm> alarms() {
        Map<Integer, ScheduledAlarm> alarms = new HashMap<Integer, ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The key is the uid extra of the alarm's intent, 0 when absent; a later alarm with
            // the same uid replaces the earlier one in the map.
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("uid", 0), alarm);
        }
        return alarms;
    }

    @Test
    public void theStreetSavedByThePageGetsItsRemindersAtTheNextStart() throws Exception {
        saveFromThePage("selectedStreet", "{\"id\":9325,\"name\":\"Rue Haute\",\"pushIsActive\":true,"
                + "\"wasteTypes\":[{\"identifier\":\"organic\",\"pushIsActive\":true}]}");

        // The new launch is what schedules the reminders for the saved street.
        activity = TestApp.launch(LAUNCHER);

        JSONArray expected;
        // Asks the same API endpoint, for street 9325 and type organic, to get the reminders the
        // app should have stored.
        try (InputStream in = new URL("https://api.wastecal.example/garbage/api/configurations/grevenmacher/addresses/9325/notifications?garbages[]=organic").openStream()) {
            expected = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(4, expected.length());
        Map<Integer, ScheduledAlarm> alarms = alarms();
        for (int i = 0; i < expected.length(); i++) {
            // Reminder i is stored under id 2500 + i; the API's text becomes message, and its
            // date, parsed in the default time zone, must equal the alarm's trigger time.
            JSONObject stored = new JSONObject(payload(2500 + i));
            assertEquals(expected.getJSONObject(i).getString("title"), stored.getString("title"));
            assertEquals(expected.getJSONObject(i).getString("text"), stored.getString("message"));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expected.getJSONObject(i).getString("date")).getTime(),
                    alarms.get(2500 + i).triggerAtTime);
        }
        // The four reminders fill ids 2500 to 2503, so 2504 stays empty.
        assertNull(payload(2504));
    }

    @Test
    public void theAlarmPostsTheReminderThatOpensTheWasteCalendar() throws Exception {
        JSONObject stored = new JSONObject(payload(2500));

        // Firing the alarm for 2500 and idling lets the receiver post the notification under the
        // same id.
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(2500));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2500);
        assertEquals("my_channel_garbages", notification.getChannelId());
        assertEquals(stored.getString("title"), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(stored.getString("message"), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("grevenmacher://garbages", tap.getDataString());
        assertEquals("garbages", TestApp.launch(tap).getCurrentWebView().getService().getIdentifier());
    }

    @Test
    public void activeStreetsShareTheTenIdsAndAskOnlyForActiveTypes() throws Exception {
        // Id 2509 is filled at this point, so the clearing below has something to remove.
        assertTrue(payload(2509) != null);
        saveFromThePage("selectedStreets", "[{\"id\":9324,\"name\":\"C\",\"pushIsActive\":false},"
                + "{\"id\":9324,\"name\":\"A\",\"pushIsActive\":true,\"wasteTypes\":["
                + "{\"identifier\":\"paper\",\"pushIsActive\":true},{\"identifier\":\"glass\",\"pushIsActive\":false}]},"
                + "{\"id\":9325,\"name\":\"B\",\"pushIsActive\":true}]");

        // Called directly, without a launch, for three saved streets: C is inactive, A is active
        // with only paper active, and B is active with no types listed.
        new GarbagesConfiguration(activity).renewLocalNotification();

        // 10 / 3 streets = 3 ids each; street C is skipped, and the earlier ids 2506 to 2509 are cleared
        for (int id = 2500; id < 2503; id++) {
            // Street A owns ids 2500 to 2502 and asks only for paper.
            assertEquals("Waste collection: Paper", new JSONObject(payload(id)).getString("title"));
        }
        for (int id = 2503; id < 2506; id++) {
            // Street B lists no types; its three ids hold residual or organic waste reminders.
            assertTrue(new JSONObject(payload(id)).getString("title").matches("Waste collection: (Residual|Organic) waste"));
        }
        assertNull(payload(2506));
        assertNull(payload(2509));
        assertNull("its alarm is cancelled", alarms().get(2509));

        saveFromThePage("selectedStreets", "[{\"id\":9324,\"name\":\"D\"}]");
        new GarbagesConfiguration(activity).renewLocalNotification();
        // Street D has no pushIsActive, so nothing is stored from 2500.
        assertNull("a street without pushIsActive is skipped", payload(2500));
    }
}
