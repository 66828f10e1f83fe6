package lu.aldeza.push.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Date;
import java.util.UUID;

import lu.aldeza.push.firebase.RegistrationIntentService;
import lu.aldeza.push.local.AlarmReceiverLocalNotification;
import lu.aldeza.service.push.PushService;

/**
 * Implementation of the PushService which manage regular
 * push notifications and local notifications
 */

public class PushServiceImpl implements PushService {

    private static final String TAG = "PushServiceImpl";

    private Context context;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Constructor of the classe
     * @param context : Current activity of the application
     */
    public PushServiceImpl(Context context){
        this.context = context;
    }

    /**
     * Configure the initial push notification for in active app
     */
    @Override
    public void configurePushNotifications() {
        Log.d(TAG,"Configure push notifications for running app");

        if (checkPlayServices()) {
            // Start IntentService to register this application for push notifications.
            try {
                Intent intent = new Intent(context, RegistrationIntentService.class);
                context.startService(intent);
            } catch(Exception e) {
                try {
                    Intent intent = new Intent(context, RegistrationIntentService.class);
                    context.startService(intent);
                } catch(Exception w){
                    Log.e(TAG, "Error during start intent : ", w);
                }
            }
        }
    }

    /**
     * Call addLocalNotification with an internal UUID as second parameter
     * in order to generate a new unique ID for the event
     * @param date : Date of the schedule
     * @return String : ID of the scheduled notification
     */
    @Override
    public String addLocalNotification(Date date){
        int uid = UUID.randomUUID().hashCode();
        return addLocalNotification(date, uid);
    }

    /**
     * Schedule an alarm that will show the local notification at the given date
     * @param date : Date of the schedule
     * @param uid : Schedule ID
     * @return String : ID of the scheduled notification
     */
    @Override
    public String addLocalNotification(Date date, int uid){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent =  new Intent(context, AlarmReceiverLocalNotification.class);
        alarmIntent.putExtra("uid", uid);
        PendingIntent pi = PendingIntent.getBroadcast(context, uid, alarmIntent, PendingIntent.FLAG_MUTABLE);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
            } catch (Exception e){
                Log.e(TAG, "Error during schedule local notification, ", e);
            }
        } else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
        }
        printLocalNotification(uid);
        return String.valueOf(uid);
    }

    /**
     * method used to check an already program local notification
     * @param uid : Local notification ID
     */
    @Override
    public void printLocalNotification(Integer uid) {
        Intent intent = new Intent(context, AlarmReceiverLocalNotification.class);
        intent.putExtra("uid", uid);

        PendingIntent.getBroadcast(context, uid, new Intent(context, AlarmReceiverLocalNotification.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * method used to remove a schedule for the local notifications
     * should be call when the notitication is edited or removed
     * @param uid : Local notification ID
     * @return String: Value of the UID passed in parameter
     */
    @Override
    public String removeLocalNotification(Integer uid){
        Intent alarmIntent =  new Intent(context, AlarmReceiverLocalNotification.class);
        alarmIntent.putExtra("uid", uid);
        PendingIntent pi = PendingIntent.getBroadcast(context, uid, alarmIntent, PendingIntent.FLAG_MUTABLE);
        if(pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
        return String.valueOf(uid);
    }

    @Override
    public boolean isPushEnabled(){
        boolean enabled = false;
        if( checkPlayServices() &&
                !isRegisterNeeded() &&
                isNotificationAllowShow() ){
            enabled = true;
        }
        return enabled;
    }


    /**
     * Check if registration is needed or not
     * In this case start a regular registration process
     * @return boolean : true if we need to register again
     */
    private boolean isRegisterNeeded(){
        boolean registerNeeded = false;
        String regId = getRegistrationId();
        if (regId.isEmpty() || !hasSentTokenToServer()) {
            // We need to register again
            registerNeeded = true;
            configurePushNotifications();
            Log.i(TAG, "Registration id is empty.");
        }
        return registerNeeded;
    }

    /**
     * Retrieve current saved registration ID.
     * @return String : The registration id
     */
    private String getRegistrationId(){
        SharedPreferences prefs = context.getSharedPreferences(RegistrationIntentService.buildAppPreference(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(RegistrationIntentService.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * Return if the firebase token is already sent to cityapp api
     * @return Boolean : true if the token was already sent
     */
    private Boolean hasSentTokenToServer(){
        SharedPreferences prefs = context.getSharedPreferences(RegistrationIntentService.buildAppPreference(), Context.MODE_PRIVATE);
        return prefs.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false);
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If it is not loaded then display a dialog
     * that enables users to download the APK from the Google Play Store or enable it in the device's system settings.
     * If it is not supported, then it call finish on the current activity in order to avoid any use
     * @return boolean : True if the play services are available
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean available = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog((AppCompatActivity)context, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                ((AppCompatActivity)context).finish();
            }
            available = false;
        }
        return available;
    }


    /**
     * Returning true if the android notification are enable for your app
     * @return boolean
     */
    private boolean isNotificationAllowShow(){
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
