/*
 * Checks the device configuration on a background thread, then on the main thread opens the app's
 * main activity and finishes the current one. execute queues one job on a single-thread executor
 * and shuts the executor down at once; the queued job still runs, but a second execute on the same
 * instance is rejected. The job waits for the check to finish before handing over to the main
 * thread, and the check's return value does not change which activity opens.
 */
package lu.aldeza.tasks;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lu.aldeza.configuration.DeviceConfigurationManager;

public class LoadDeviceConfigurationTask {

    private static final String TAG = "AppInitializationTask";
    private AppCompatActivity activity;
    private SparseArray<String> intentParameters;
    private Map<String, String> customUrlScheme;
    /**
     * After shutdown this executor accepts no new work, so each task instance runs once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so starting and finishing activities happens on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * A null urlScheme only means the extra is left off the intent.
     */
    public LoadDeviceConfigurationTask(AppCompatActivity activity, Map<String, String> urlScheme){
        this.activity = activity;
        customUrlScheme = urlScheme;
    }

    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Load device configuration task");

                DeviceConfigurationManager deviceConfigurationManager = new DeviceConfigurationManager(activity);

                deviceConfigurationManager.checkDeviceConfiguration();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "On post execute deviceConfiguration");

                        String customActivityClassName = "grevenmacher".toLowerCase();
                        // The literal is lowercased and its first letter capitalized before
                        // "Activity" is added, so "abc" becomes AbcActivity.
                        customActivityClassName = customActivityClassName.substring(0, 1).toUpperCase()
                                + customActivityClassName.substring(1).toLowerCase() + "Activity";
                        Class<?> activityClass = null;

                        try {
                            activityClass = Class.forName("lu.aldeza.activities." + customActivityClassName);
                        } catch (ClassNotFoundException ex) {
                            try {
                                // Used when no custom activity class exists; if this one is also
                                // missing, the current activity stays open.
                                activityClass = Class.forName("lu.aldeza.activities.HcActivity");
                            } catch (ClassNotFoundException e) {
                                Log.e(TAG, "Main activity not found !!!");
                            }
                        }
                        if( activityClass != null ) {
                            Intent intent = new Intent(activity, activityClass);

                            // Add custom data
                            if(customUrlScheme != null) {
                                // The map's runtime class has to be Serializable or this cast
                                // throws.
                                intent.putExtra("urlScheme", (Serializable) customUrlScheme);
                            }
                            if(intentParameters != null) {
                                intent.putExtra("intentParameters", (Serializable) intentParameters);
                            }

                            activity.startActivity(intent);

                            // Finishing after starting the new activity keeps Back from returning
                            // to this one.
                            activity.finish();
                        }
                    }
                });
            }
        });
        // the task runs once: its thread ends when the work is done
        executor.shutdown();
    }

    public interface Callback<R> {

        void onComplete(R result);

        void onError(Exception e);
    }


}
