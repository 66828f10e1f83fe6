/*
 * Rebuilds the scheduled waste-collection reminders. It cancels a pending alarm and wipes reminder
 * slots 2500 to 2529 from both the push service and shared preferences. It then gathers the user's
 * saved streets (tours) and, for each of up to ten tours with reminders switched on, fetches
 * upcoming notifications over HTTP, then stores and schedules them under consecutive ids. All of
 * this runs synchronously on the caller's thread inside renewLocalNotification, after the thread
 * policy is relaxed to allow network access. Reminder payloads sit in the preferences file named
 * by buildAppPreference, keyed by the same ids handed to the push service.
 */
package lu.aldeza.configuration;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import lu.aldeza.dev.BuildConfig;
import lu.aldeza.push.impl.PushServiceImpl;
import lu.aldeza.push.local.AlarmReceiverLocalNotification;
import lu.aldeza.service.push.PushService;

import org.json.JSONArray;
import org.json.JSONObject;

public class  GarbagesConfiguration
{

	/**
	 * Supplies the preferences file, the alarm service and the context for the push service and
	 * pending intent; it must be non-null before renewLocalNotification runs.
	 */
	private AppCompatActivity activity;
	private final static String TAG = "GarbagesConfiguration";

	public GarbagesConfiguration(AppCompatActivity _activity) {
		this.activity = _activity;
	}

	/**
	 * Blocks until every tour's request has finished or failed, so a caller on the UI thread waits
	 * on the network.
	 */
	public void renewLocalNotification()
	{
		callGarbagesCalendar();
	}

	private void callGarbagesCalendar()
	{
		// set permission to network IO in UI Thread

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		// The relaxed policy stays in force on this thread after the method returns.
		StrictMode.setThreadPolicy(policy);

		// Both the street selection and the stored reminder payloads live in this private file.
		SharedPreferences sharedPreferences = activity.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);

		PushService pushService =new PushServiceImpl(activity);


		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
		Intent intent = new Intent(activity, AlarmReceiverLocalNotification.class);
		// Request code 0 plus this intent identify the pending intent; cancel only removes an
		// alarm set with a matching one.
		PendingIntent  pendingIntent = PendingIntent.getService(activity, 0
				, intent, PendingIntent.FLAG_IMMUTABLE);
		// A failed cancel is only logged, so rescheduling still goes ahead.
		try {
			alarmManager.cancel(pendingIntent);
		}catch (Exception ex)
		{
			Log.e(TAG, "AlarmManager update was not canceled. " + ex.toString());
		}

		// Clears every id the scheduling below can use (2500 to 2529), so reminders from an
		// earlier run for a tour now off or shorter do not linger; printLocalNotification is
		// called before and after each removal.
		for(int id=2500; id<2530; id++)
		{
			pushService.printLocalNotification(id);
			String dataKey	=	"cityAppStorageLocalNotification"+id;
			if(sharedPreferences.contains(dataKey))
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove(dataKey);
				editor.apply();
			}
			pushService.removeLocalNotification(id);
			pushService.printLocalNotification(id);
		}

					// Any exception from here on, such as bad JSON, a missing key, a network error
					// or a date-parse failure, ends the whole run in the catch below; reminders
					// already stored and scheduled for earlier tours stay.
					try
					{
						JSONArray saved = new JSONArray();

						// The street list comes first and the single selected street is appended,
						// so with both present the single one is the last tour.
						String selectedStreets = sharedPreferences.getString("cityAppStorageselectedStreets"	, null);
						if(selectedStreets != null)
						{
							saved = new JSONArray(selectedStreets);
						}

						String selectedStreet = sharedPreferences.getString("cityAppStorageselectedStreet"	, null);
						if(selectedStreet != null)
						{
							JSONObject selectedStreetJson = new JSONObject(selectedStreet);
							saved.put(selectedStreetJson);
						}

						// The built-in street is used only when nothing is saved and only if it
						// carries an id; it has no wasteTypes, so its request goes out with no
						// query string.
						if(saved.length() == 0)
						{
							//load the one from Preference configuration
							JSONObject configStreet = new JSONObject(BuildConfig.selectedStreet);
							if(configStreet.has("id") )
								saved.put(configStreet);
						}

						if (saved.length() > 0)
						{
							// tourRange is the number of tours handled, at most 10, and notifRange
							// is each tour's share of ten reminders by integer division. Four
							// tours give 10/4 = 2 each, 8 in all; twelve saved tours give ten
							// tours with 1 each, and the rest are ignored.
							Integer tourRange = 10;
							if(saved.length()>0 && saved.length()<10)
								tourRange = saved.length();

							Integer notifRange = 10/tourRange;
							// notification ids keep counting across the tours
							int notificationId = 2500;

							for(int i=0; i<tourRange; i++) {


								JSONObject tour = saved.getJSONObject(i);
								JSONArray activeTypes = new JSONArray();
								// Keeps only waste types flagged pushIsActive; every entry must
								// carry that boolean, since getBoolean throws when it is missing
								// and aborts the run.
								if(tour.has("wasteTypes") && tour.getJSONArray("wasteTypes").length()>0) {
									for (int j = 0; j < tour.getJSONArray("wasteTypes").length(); j++) {
										JSONObject wasteType = tour.getJSONArray("wasteTypes").getJSONObject(j);
										boolean active = wasteType.getBoolean("pushIsActive");
										if(active)
											activeTypes.put(wasteType);
									}
								}

								// A tour without pushIsActive counts as off; off tours use no ids,
								// so the next active tour starts at the same notificationId.
								boolean isActive = false;
								if(tour.has("pushIsActive"))
									isActive = tour.getBoolean("pushIsActive");
								if (isActive) {
									Log.i(TAG, "Gabages notification active for " + tour.getString("name"));

									// Fills the two placeholders with the lowercased flavor and
									// the tour id, then adds one garbages[] parameter per active
									// type: identifiers glass and paper give
									// ?garbages[]=glass&garbages[]=paper.
									String url = BuildConfig.deviceGarbagesNotificationUrl.replace("${configuration}", BuildConfig.FLAVOR.toLowerCase());
									url = url.replace("${tourId}", tour.getString("id"));

									for (int j = 0; j < activeTypes.length(); j++) {
										JSONObject wasteType = activeTypes.getJSONObject(j);
										if (j == 0)
											url += "?garbages[]=" + wasteType.getString("identifier");
										else
											url += "&garbages[]=" + wasteType.getString("identifier");

									}


									// Only the connect timeout is set, at 3000 ms, and the read
									// timeout keeps its default; a 4xx or 5xx status makes
									// getInputStream throw, ending the run.
									URL urlRequest = new URL(url);
									HttpURLConnection linkplaceConnection = (HttpURLConnection) urlRequest.openConnection();
									linkplaceConnection.setRequestMethod("GET");
									linkplaceConnection.setRequestProperty("Accept", "application/json");
									linkplaceConnection.setRequestProperty("Content-Type", "application/json");
									linkplaceConnection.setConnectTimeout(3000);
									InputStream is = linkplaceConnection.getInputStream();
									InputStreamReader inputStreamLinkplace = new InputStreamReader(is, "utf-8");
									BufferedReader buffer = new BufferedReader(inputStreamLinkplace);
									String json = "";
									String line;
									// Lines are concatenated without their line breaks before
									// parsing.
									while ((line = buffer.readLine()) != null) {
										json += line;
									}
									buffer.close();
									linkplaceConnection.disconnect();
									Log.d(TAG, "Json : " + json);

									// The body must be a JSON array of objects carrying title,
									// text and date.
									JSONArray jsonArray = new JSONArray(json);

									// A tour takes notifRange entries, or fewer when the server
									// returns fewer: with notifRange 3 and 2 entries, only 2 ids
									// are used.
									Integer calculatedRange = notifRange;

									if (jsonArray.length() < notifRange)
										calculatedRange = jsonArray.length();

									// End id for this tour is the next free id plus its entry
									// count, capped at 2530 to stay in the cleared range. With 3
									// tours each returning at least 3 entries, tour 0 fills
									// 2500-2502 and tour 1 fills 2503-2505.
									int index = notificationId + calculatedRange;
									if(index > 2530)
										index = 2530;

									// o walks the response from its first entry while
									// notificationId climbs to index, and the id keeps its end
									// value for the next tour.
									for (int o = 0; notificationId < index; notificationId++) {
										JSONObject jsonNotification = jsonArray.getJSONObject(o);
										o++;
										Log.d(TAG, "scheduleNotification " + jsonNotification.getString("text"));

										JSONObject notifObject = new JSONObject();
										notifObject.put("title", jsonNotification.getString("title"));
										notifObject.put("message", jsonNotification.getString("text"));
										notifObject.put("schema", BuildConfig.FLAVOR.toLowerCase() + "://garbages");

										// Stored for every entry, past dates included, under the
										// key format cleared above; commit writes synchronously
										// before the alarm is set.
										String localName = "cityAppStorage" + "LocalNotification" + notificationId;
										SharedPreferences.Editor notifStore = sharedPreferences.edit();
										notifStore.putString(localName, notifObject.toString());
										notifStore.commit();

										String dateString = jsonNotification.getString("date");
										// Parsed in the device's default time zone; an entry dated
										// no later than now is stored but not scheduled, and a
										// malformed date throws and ends the run.
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date date = sdf.parse(dateString);
										Date nowDate = new Date();
										if (date.after(nowDate))
											pushService.addLocalNotification(date, notificationId);

									}
								}

							}
						}



					}
					catch (Exception ex)
					{
						Log.e(TAG, "Error when trying to get garbages local notification ",ex);
					}


	}

	/**
	 * Yields GREVENMACHERPreferences_RELEASE; being static, it can be called without an instance
	 * to open the same file.
	 */
	public static String buildAppPreference()
	{
		return  "grevenmacher".toUpperCase() + "Preferences" + "_"+"release".toUpperCase() ;
	}
}
