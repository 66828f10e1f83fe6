/*
 * Drives the main screen of a launched HcActivity through Robolectric against the local API server
 * started by TestApp: drawer clicks, the title bar, back handling, the page's JavaScript bridge,
 * link intents, domain filtering, full-screen video and the menu rows. Each test starts from
 * TestApp.setUp and a fresh launch from the launcher, so the configuration served from the API
 * data decides the drawer rows and the first service. Page-side calls go through the object the
 * web view registered as "Android". Results are read back as the last URL loaded into a web view,
 * after the main looper has run its queued work.
 */
package lu.aldeza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import lu.aldeza.TestApp;
import lu.aldeza.dev.R;
import lu.aldeza.layout.MenuAdapter;
import lu.aldeza.model.Category;
import lu.aldeza.model.Service;
import lu.aldeza.web.HcWebChromeClient;
import lu.aldeza.web.HcWebView;
import lu.aldeza.web.HcWebViewInterface;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The WebViewWithHandler shadow gives each web view a Handler on the main looper, so work posted
 * through it runs when the tests idle that looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.WebViewWithHandler.class)
public class MainScreenTest {

    /**
     * The intent a tap on the app icon sends; each launch from the home screen reuses it.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    /**
     * Base URL of the news service as the configuration serves it, used to build redirect targets
     * below.
     */
    private static final String NEWS = "https://services.wastecal.example/news";

    /**
     * Set by setUp for each test; aLinkOpensTheServiceItNames replaces it with the activities of
     * new launches.
     */
    private HcActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Resets the shared DeviceConfiguration to no categories before the launch, so each test
        // sees the configuration loaded fresh from the API and not one left by an earlier test.
        TestApp.setUp();
        activity = TestApp.launch(LAUNCHER);
        list = (ListView) activity.findViewById(R.id.hotcity_listview);
    }

    /**
     * Idles the main looper first so that loads queued there have run; without it the shadow could
     * still report the URL from before the call.
     */
    private static String lastUrl(HcWebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The tests call this object directly to act as the page's JavaScript would.
     */
    private HcWebViewInterface bridge() {
        return (HcWebViewInterface) shadowOf(activity.getCurrentWebView()).getJavascriptInterface("Android");
    }

    private TextView title() {
        return (TextView) activity.findViewById(R.id.custom_title);
    }

    @Test
    public void aDrawerClickShowsTheServiceInItsOwnWebView() {
        HcWebView news = activity.getCurrentWebView();
        // Opens without animation, so the click starts from a drawer that is already open.
        activity.getLayoutManager().getDrawerLayout().openDrawer(list, false);

        // Position 2 is the Waste calendar row: row 0 is News and row 1 is the Environment header,
        // as StartTest lists them.
        shadowOf(list).performItemClick(2);
        for (int frame = 0; frame < 3; frame++) { // the closing animation, as frames would draw it
            // Each 500 ms idle followed by computeScroll advances the drawer's scroller one step;
            // after these three steps the drawer is closed, which the isDrawerOpen check below
            // relies on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            activity.getLayoutManager().getDrawerLayout().computeScroll();
        }

        // Garbages gets a web view of its own, which replaces news in content_frame; the news view
        // is kept and, judged by its last URL, is asked to pause its videos.
        HcWebView garbages = activity.getCurrentWebView();
        assertEquals("garbages", garbages.getService().getIdentifier());
        assertEquals("https://services.wastecal.example/garbages", lastUrl(garbages));
        assertSame(garbages, ((FrameLayout) activity.findViewById(R.id.content_frame)).getChildAt(0));
        assertTrue(list.isItemChecked(2));
        assertFalse(activity.getLayoutManager().getDrawerLayout().isDrawerOpen(list));
        assertEquals("Waste calendar", title().getText().toString());
        assertEquals("javascript: CityApp.pauseVideos();", lastUrl(news));

        shadowOf(list).performItemClick(0);
        assertSame("a service keeps its web view", news, activity.getCurrentWebView());
        // Row 1 is a category header: the adapter disables it, and even a direct onItemSelected
        // for it leaves the current web view unchanged.
        assertFalse(list.getAdapter().isEnabled(1));
        activity.onItemSelected(1, null);
        assertSame("a category opens nothing", news, activity.getCurrentWebView());
    }

    @Test
    public void theTitleBarAndColoursComeFromTheConfiguration() {
        // The drawer background must be the opaque menu colour #00004C from the served
        // configuration, with alpha ff added in front.
        assertEquals(0xff00004c, ((ColorDrawable) list.getBackground()).getColor());
        assertEquals("menu alpha 1", 1f, list.getAlpha(), 0f);
        assertEquals(1f, list.getAdapter().getView(0, null, list).getAlpha(), 0f);
        assertEquals(Color.WHITE, title().getCurrentTextColor());
        // A tap on the text title must clear the web view's cache, which is how the refresh is
        // observed; idling lets anything the click posted run before the check.
        title().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a tap on the title refreshes the page", shadowOf(activity.getCurrentWebView()).wasClearCacheCalled());

        // Recycling's configuration has a title image, so the image view shows and the text title
        // goes INVISIBLE, not GONE; a tap on the image refreshes the same way.
        activity.displayApplication("recycling", null);

        ImageView image = (ImageView) activity.findViewById(R.id.custom_image_title);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull("title image saved by the configuration load", image.getDrawable());
        assertEquals(View.INVISIBLE, title().getVisibility());
        image.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.getCurrentWebView()).wasClearCacheCalled());
    }

    @Test
    public void backFollowsWhatThePageAllows() {
        activity.displayApplication("garbages", null);
        // The page reports YES or NO as strings; with YES, back runs history.back() in the page
        // instead of leaving the service.
        bridge().setCanGoBack("YES");
        activity.onBackPressed();
        assertEquals("javascript:history.back()", lastUrl(activity.getCurrentWebView()));

        // With NO, back leaves garbages and returns to the first service, news.
        bridge().setCanGoBack("NO");
        activity.onBackPressed();
        assertEquals("news", activity.getCurrentWebView().getService().getIdentifier());

        bridge().setCanGoBack("NO");
        activity.onBackPressed();
        // On the first service, back only shows the exit warning.
        assertEquals("Appuyer sur Retour pour quitter l'application", ShadowToast.getTextOfLatestToast());
        // Two idle seconds make the earlier back too old to count, so the next back warns again;
        // only the back right after that one finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse("a second back after two seconds warns again", activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutPageChoiceUsesTheWebViewHistory() {
        // This page never called setCanGoBack, so back falls to the WebView's own history: one
        // goBack while it can go back, then a warning and a finish.
        HcWebView news = activity.getCurrentWebView();
        shadowOf(news).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(news).getGoBackInvocations());
        shadowOf(news).setCanGoBack(false);
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePageRedirectsToOtherServices() {
        HcWebView news = activity.getCurrentWebView();
        // With type path, the service's web view loads its base URL first and the path is added
        // only once that page finishes, giving .../garbages/calendar.
        bridge().redirect("garbages", "path", "calendar", "onError");
        shadowOf(Looper.getMainLooper()).idle();
        HcWebView garbages = activity.getCurrentWebView();
        assertEquals("https://services.wastecal.example/garbages", lastUrl(garbages));
        // Simulates the garbages page finishing its load, which triggers the pending path load.
        shadowOf(garbages).getWebViewClient().onPageFinished(garbages, "https://services.wastecal.example/garbages");
        assertEquals("https://services.wastecal.example/garbages/calendar", lastUrl(garbages));
        assertEquals(View.VISIBLE, garbages.getVisibility());

        // Redirects naming news load into the news web view: type url loads the value as it
        // stands, and type function prefixes it with "javascript: ".
        bridge().redirect("news", "url", NEWS + "/item/2", "onError");
        assertEquals(NEWS + "/item/2", lastUrl(news));
        bridge().redirect("news", "function", "show(3)", "onError");
        assertEquals("javascript: show(3)", lastUrl(news));

        // An unknown identifier calls the named error callback with status 500 and a message
        // naming the identifier; the test reads that call in the news web view.
        bridge().redirect("parking", "url", NEWS, "onError");
        assertEquals("javascript:onError(\"500\", \"No service with identifier equals to parking found\")", lastUrl(news));
    }

    @Test
    public void thePageStorageComesBackWithoutItsPrefix() throws Exception {
        // The app keeps page storage under prefixed names, and getStorage must hand back the keys
        // without the prefix.
        bridge().setStorage("selectedStreet", "{\"id\":9325}");
        bridge().getStorage("onStorage");
        String url = lastUrl(activity.getCurrentWebView());
        assertTrue(url, url.startsWith("javascript:onStorage(\"200\", "));
        // Takes the text between 'onStorage("200", ' and the closing parenthesis: a JSON string
        // literal whose content is the storage object.
        String quoted = url.substring("javascript:onStorage(\"200\", ".length(), url.length() - 1);
        // Placing the literal as the value of s lets JSONObject unquote it; the unquoted text is
        // then parsed as the storage object itself.
        JSONObject storage = new JSONObject(new JSONObject("{\"s\":" + quoted + "}").getString("s"));
        assertEquals("{\"id\":9325}", storage.getString("selectedStreet"));
    }

    @Test
    public void aLinkOpensTheServiceItNames() throws Exception {
        activity = TestApp.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("grevenmacher://garbages")));
        assertEquals("garbages", activity.getCurrentWebView().getService().getIdentifier());
        activity = TestApp.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("grevenmacher://parking")));
        assertEquals("news", activity.getCurrentWebView().getService().getIdentifier());
    }

    @Test
    public void onlyAuthorizedDomainsStayInTheWebView() {
        HcWebView news = activity.getCurrentWebView();
        // False keeps a URL in the web view, and true hands it to another app by an ACTION_VIEW
        // intent; news lists its authorized domains, so pages.wastecal.example stays and
        // elsewhere.example leaves.
        assertFalse(shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "https://pages.wastecal.example/a"));
        assertTrue(shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "https://elsewhere.example/a"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://elsewhere.example/a", opened.getDataString());

        activity.displayApplication("recycling", null);
        HcWebView recycling = activity.getCurrentWebView();
        // Recycling has no domain list, so any domain stays in its web view.
        assertFalse("no list: every domain", shadowOf(recycling).getWebViewClient().shouldOverrideUrlLoading(recycling, "https://elsewhere.example/a"));
    }

    @Test
    public void aFullScreenVideoHidesTheActionBarUntilBack() {
        FrameLayout container = new FrameLayout(activity);
        View video = new View(activity);
        video.setFocusable(true);
        video.setFocusableInTouchMode(true);
        container.addView(video);
        // The video view inside the custom view takes focus; the second case below shows that back
        // also closes a custom view without a focused child.
        video.requestFocus();
        boolean[] hidden = {false};
        // The flag records that the app called the custom view callback when the video closed.
        activity.getCurrentWebView().getVideoChromeClient().onShowCustomView(container, () -> hidden[0] = true);
        assertFalse(activity.getSupportActionBar().isShowing());

        // Back while a video runs closes it: the action bar returns, the callback runs and
        // isVideoRunning turns false.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(hidden[0]);
        assertFalse(activity.getCurrentWebView().getVideoChromeClient().isVideoRunning());

        HcWebChromeClient client = activity.getCurrentWebView().getVideoChromeClient();
        FrameLayout unfocused = new FrameLayout(activity);
        client.onShowCustomView(unfocused, () -> { });
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("closed without a focused video view", activity.getSupportActionBar().isShowing());
        // The closed custom view is hidden with GONE.
        assertEquals(View.GONE, unfocused.getVisibility());

        client.onShowCustomView(new FrameLayout(activity), () -> { });
        // An error while a custom view shows must remove it too, leaving the drawer layout as the
        // only child of the content view.
        client.onError(null, 1, 0);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertSame(activity.getLayoutManager().getDrawerLayout(), content.getChildAt(0));
    }

    @Test
    public void rowsShowTheirOwnEntryAndRrggbbaaCategoryColours() {
        MenuAdapter menu = activity.getLayoutManager().getMenuAdapter();
        // A service titled Spacer, inserted as row 4 after the four served rows; its row must show
        // an empty label.
        menu.addService(new Service("empty1", "Spacer", null, "news.png", null, null, "#00004C", "#ffffff"), 4);
        menu.addCategory(new Category("c", "C", "1B5E2080", "#ffffff", new ArrayList<Service>()), 5);
        // The row view built for position 0 is passed back as convertView, so row 4 must overwrite
        // the recycled News label.
        View recycled = menu.getView(0, null, list);
        assertEquals("", ((TextView) menu.getView(4, recycled, list).findViewById(R.id.serviceLabel)).getText().toString());
        // The category colour 1B5E2080 is read as RRGGBBAA (red 1B, green 5E, blue 20, alpha 80),
        // so the drawable holds the ARGB value 0x801b5e20.
        assertEquals(0x801b5e20, ((ColorDrawable) menu.getView(5, null, list).getBackground()).getColor());
    }

    @Test
    public void returningToTheAppRebuildsTheDrawerFromTheConfiguration() throws Exception {
        // A second launch through its controller, so the lifecycle can be driven after the served
        // file changes.
        ActivityController<HcActivity> controller = TestApp.launchController(LAUNCHER);
        File served = new File(TestApp.API_DATA, "configurations/grevenmacher.json");
        String original = FileUtils.readFileToString(served, StandardCharsets.UTF_8);
        JSONObject changed = new JSONObject(original);
        // Removes the second service of the second category, Recycling centre, from the served
        // configuration.
        changed.getJSONArray("categories").getJSONObject(1).getJSONArray("services").remove(1);
        FileUtils.writeStringToFile(served, changed.toString(), StandardCharsets.UTF_8);
        try {
            // Leaving the activity and coming back must reload the configuration, so the drawer
            // loses the removed row.
            controller.pause().stop().restart().start().resume();
            assertEquals(Arrays.asList("News", "# Environment", "Waste calendar"), StartTest.rows(controller.get()));
        } finally {
            // Written back even when the assert fails, since every later test reads the same
            // API_DATA copy.
            FileUtils.writeStringToFile(served, original, StandardCharsets.UTF_8);
        }
    }
}
