/*
 * Shows a scheduled local notification when its alarm broadcast arrives. onReceive reads the uid
 * extra, loads the JSON entry stored under a key built from that uid, and passes its title,
 * message and link to showNotification. The same uid is used as the notification id, so the alarm,
 * the stored entry and the shown notification all share one number. If no entry is stored for the
 * uid, nothing is shown.
 */
package lu.aldeza.push.local;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.push.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiverLocalNotification extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiverLocalNotification";

    @Override

    public void onReceive(Context context, Intent intent) {
        // Entries are read only from this preferences file, whose name is built from uppercased
        // literal parts.
        SharedPreferences prefs = context.getSharedPreferences("grevenmacher".toUpperCase() + "Preferences_"
                + "release".toUpperCase(), Context.MODE_PRIVATE);
        // A broadcast without the extra falls back to uid 1; uid 42 gives the key
        // cityAppStorageLocalNotification42.
        Integer uid = intent.getIntExtra("uid", 1);
        String entryName = "cityAppStorageLocalNotification" + uid;

        // A uid with no stored entry ends the broadcast without a notification.
        if(prefs.contains(entryName)){
            try {
                // Malformed JSON throws here and is logged by the catch below, so no notification
                // is posted.
                JSONObject jsonObject = new JSONObject(prefs.getString(entryName, ""));
                String message = "";
                String title = "";
                String schema = "";
                // Missing fields stay empty strings, so the notification can show a blank title or
                // text.
                if( jsonObject.has( "message" )) message = jsonObject.getString( "message" );
                if( jsonObject.has( "title" )) title = jsonObject.getString( "title" );
                if(jsonObject.has("schema")) schema = jsonObject.getString("schema");
                // An empty link falls back to the configured flavor followed by "://", so the tap
                // target is built from the flavor rather than left empty.
                if(schema == null || schema.isEmpty()){
                    schema = CityAppConfiguration.getSharedInstance().getFlavor()+"://";
                }
                showNotification(title, message, schema, uid, context);
            } catch (JSONException e){
                Log.e("AlarmReceiverLclNotif", "Error when trying to parse json local notification ", e);
            }
        }

    }

    private void showNotification(String title, String message, String schema, Integer uid, Context context){
        Notification notification = null;
        Intent actionIntent = new Intent(Intent.ACTION_MAIN);
        // A non-empty link turns the tap action into ACTION_VIEW on the parsed URI; otherwise a
        // bare ACTION_MAIN is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD && schema != null && !schema.isEmpty()) actionIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(schema));
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingActionIntent = PendingIntent.getActivities(context, 0,
                new Intent[] { actionIntent }, PendingIntent.FLAG_IMMUTABLE);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O a channel id is required; the channel itself is created below, before
            // notify.
            notification = new Notification.Builder(context, "my_channel_garbages")
                    .setSmallIcon(R.drawable.notif)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setContentIntent(pendingActionIntent).build();

            notification.defaults |= Notification.DEFAULT_SOUND;

        } else {
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notif)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingActionIntent).build();
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if( notification != null ) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel that already exists does not duplicate it, so this can run on
            // every broadcast.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("my_channel_garbages", "Channel garbages",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // Posting again with the same uid replaces the notification already shown for it.
            notificationManager.notify(uid, notification);
        }
    }
}
