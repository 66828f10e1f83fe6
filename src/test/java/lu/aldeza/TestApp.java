package lu.aldeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.activities.SplashScreenActivity;
import lu.aldeza.model.DeviceConfiguration;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app in Robolectric as a device would: the API stand-in (stubs/api) on this machine,
 * the launcher and the activity its task opens.
 */
public final class TestApp {

    /** The stand-in's data, copied so that a test can take a file away. */
    public static final File API_DATA = new File("target/api-data");

    private static Process apiServer;

    /**
     * Robolectric's WebView answers no Handler (its provider is a blank); a device's WebView gives
     * the one of its window, which is the main looper's.
     */
    @Implements(WebView.class)
    public static class WebViewWithHandler extends ShadowWebView {
        @Implementation
        protected Handler getHandler() {
            return new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Starts the API stand-in once, unless port 443 already answers.
     */
    public static synchronized void startApi() throws Exception {
        allowPatch();
        if (apiAnswers()) {
            return;
        }
        FileUtils.copyDirectory(new File("stubs/api"), API_DATA);
        apiServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "stubs/api/ApiServer.java",
                System.getProperty("api.keystore"), System.getProperty("api.keystore.password"), API_DATA.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/api-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(apiServer::destroy));
        for (int i = 0; i < 600 && !apiAnswers(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * What each test starts from: the API stand-in running and, as in a new app process, no
     * configuration loaded.
     */
    public static void setUp() throws Exception {
        startApi();
        DeviceConfiguration.getSharedInstance().load(new JSONObject("{\"categories\":[]}"));
    }

    private static boolean apiAnswers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JVM's refuses any method missing from its list,
     * so PATCH takes the place of TRACE there.
     */
    private static void allowPatch() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] names = (String[]) methods.get(null);
        if (!Arrays.asList(names).contains("PATCH")) {
            names[Arrays.asList(names).indexOf("TRACE")] = "PATCH";
        }
    }

    /**
     * Starts SplashScreenActivity with the intent and returns the HcActivity that it opens once
     * LoadDeviceConfigurationTask has loaded the configuration.
     */
    public static HcActivity launch(Intent intent) throws Exception {
        return launchController(intent).get();
    }

    public static ActivityController<HcActivity> launchController(Intent intent) throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // the activities started by earlier ones are in the same list: keep the one of the task
            for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(HcActivity.class.getName())) {
                    next = started;
                }
            }
            Thread.sleep(next == null ? 50 : 0);
        }
        return Robolectric.buildActivity(HcActivity.class, next).setup();
    }
}
