/*
 * Turns each incoming push data message into a system notification. onMessageReceived reads a
 * title, a body and an optional target URI from the message's data map, falling back to the app's
 * own scheme URI when no target key is present. It passes them to sendNotification, which builds
 * the notification and attaches a tap action that opens the target with ACTION_VIEW. On 8.0 and
 * later, sendNotification also creates the shared channel before posting.
 */
package lu.aldeza.push.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import lu.aldeza.push.R;

public class HotCityFirebaseListenerService extends FirebaseMessagingService {

    private static final String TAG = "HotCityGcmLS";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Message received from " + from);
        // A missing key yields null here, and the notification is then shown without that title or
        // text.
        String title = data.get("title");
        Log.d(TAG, "Title= " + title);
        String body = data.get("body");
        Log.d(TAG, "Body= " + body);
        String target = "grevenmacher://";
        // A target key with an empty value still replaces the default, and sendNotification then
        // adds no tap action.
        if (data.containsKey("target")) {
            target = data.get("target");
        }

        this.sendNotification(title, body, target);
    }

    private void sendNotification(String title, String message, String url) {
        // A random id per message lets notifications stack instead of replacing each other. On
        // 8.0+ they all share one channel.
        Integer notifyId = new Random().nextInt();
        Intent intent = null;
        if (url != null && !url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder = null;
        // Builders on 8.0 and later must name the channel that is created below. Older releases
        // use the channel-less constructor with the same settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this, "my_channel_push")
                    .setSmallIcon(R.drawable.notif)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSound(defaultSoundUri);

        } else {
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notif)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSound(defaultSoundUri);
        }
        if (intent != null) {
            // Request code 0 is shared by all notifications. The platform tells their intents
            // apart by data URI, so notifications with the same target share one PendingIntent.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        if (notificationBuilder != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // O is for 8.0
                notificationManager.createNotificationChannel(new NotificationChannel("my_channel_push", "Notification grevenmacher", NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(notifyId, notificationBuilder.build());
        }

    }
}
