/*
 * Drives MainActivity under Robolectric: each test starts from a freshly set-up activity, takes
 * the WebView out of the platform browser container and calls its WebViewClient callbacks directly
 * to act out loads, failures, link taps and renderer crashes. Assertions then check which of the
 * error panel, browser and loading indicator are visible, which URL the shadow WebView last
 * loaded, and which intents the activity started. Small helpers build stub requests and read
 * visibility, so each test states only its scenario.
 */
package top.priveren.examservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests expect the activity to load this on launch, and link routing is judged against its
     * scheme, host and port.
     */
    private static final String ENTRY = "https://platform.example";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() moves the activity through create, start and resume, so the views and the
        // WebView exist before every test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ViewGroup browser() {
        return activity.findViewById(R.id.platform_browser);
    }

    private WebView webView() {
        // Looked up on each call because a render crash or a recreation replaces the WebView; the
        // tests expect it to be the container's first child.
        return (WebView) browser().getChildAt(0);
    }

    private WebViewClient client() {
        // The client is read from the shadow so tests can fire its callbacks without any network
        // traffic.
        return shadowOf(webView()).getWebViewClient();
    }

    /**
     * Stub request in which only the URL, the main-frame flag and the method vary; it reports no
     * redirect, a user gesture and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The error panel is expected to exclude the other two: with shown true the panel is visible
     * and the browser and indicator are hidden, and with false the reverse.
     */
    private void assertErrorShown(boolean shown) {
        assertEquals(shown, visible(R.id.platform_error));
        assertEquals(!shown, visible(R.id.platform_browser));
        assertEquals(!shown, visible(R.id.platform_loading));
    }

    private void clickRetry() {
        activity.findViewById(R.id.platform_retry).performClick();
    }

    @Test
    public void launchLoadsEntryAndShowsIndicatorUntilItFinishes() {
        WebView view = webView();
        assertEquals(ENTRY, shadowOf(view).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertErrorShown(false);

        // A finish for a URL other than the one being loaded leaves the indicator up; only the
        // finish for ENTRY hides it.
        client().onPageFinished(view, ENTRY + "/older");
        assertTrue(visible(R.id.platform_loading));
        client().onPageFinished(view, ENTRY);
        assertFalse(visible(R.id.platform_loading));
    }

    @Test
    public void onlyHttpsOnEntryHostAndPortStaysInApp() {
        // false means the WebView keeps the load, so the host compares case-insensitively and a
        // path or query does not matter.
        assertFalse(client().shouldOverrideUrlLoading(webView(),
                request("https://PLATFORM.Example/exam?id=1", true, "GET")));
        // An http scheme, an explicit port or user info each makes the URL leave the app, even on
        // the same host.
        for (String url : new String[] {"http://platform.example/exam",
                "https://platform.example:8443/exam", "https://user@platform.example/exam"}) {
            assertTrue(url, client().shouldOverrideUrlLoading(webView(),
                    request(url, true, "GET")));
        }
    }

    @Test
    public void externalMainFrameHttpLinksOpenOutsideTheApp() {
        for (String url : new String[] {"https://other.example/page", "http://other.example/"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView(), request(url, true, "GET")));
            // Each external main-frame http or https link starts one ACTION_VIEW intent carrying
            // exactly that URI.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }

        // A subframe load and a non-http scheme are both blocked but start nothing, which the null
        // on the next check confirms.
        assertTrue(client().shouldOverrideUrlLoading(webView(),
                request("https://other.example/frame", false, "GET")));
        assertTrue(client().shouldOverrideUrlLoading(webView(),
                request("mailto:exam@other.example", true, "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With nothing installed to open the link, the page stays as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView(),
                request("http://other.example/page", true, "GET")));
        assertEquals(ENTRY, shadowOf(webView()).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mainFrameFailuresOfCurrentLoadShowErrorPanel() {
        WebViewClient client = client();
        // A subframe error, a 404 on the main frame and an error for a URL other than the current
        // load are each ignored.
        client.onReceivedError(webView(), request(ENTRY, false, "GET"), null);
        client.onReceivedHttpError(webView(), request(ENTRY, true, "GET"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onReceivedError(webView(), request(ENTRY + "/older", true, "GET"), null);
        assertErrorShown(false);

        client.onReceivedError(webView(), request(ENTRY, true, "GET"), null);
        assertErrorShown(true);

        // 429 and 503 each show the panel; onPageStarted hides it first, so every status starts
        // from a clear screen.
        for (int status : new int[] {429, 503}) {
            client.onPageStarted(webView(), ENTRY, null);
            assertErrorShown(false);
            client.onReceivedHttpError(webView(), request(ENTRY, true, "GET"),
                    new WebResourceResponse("text/html", "utf-8", status, "Failed", null, null));
            assertErrorShown(true);
        }
    }

    @Test
    public void retryReloadsFailedGetOnPlatformElseEntry() {
        // Each row holds the failed URL, its method and the URL retry should load: a GET on the
        // platform is reloaded as it was, while a POST or an off-host page falls back to ENTRY.
        String[][] cases = {
            {ENTRY + "/exam/7", "GET", ENTRY + "/exam/7"},
            {ENTRY + "/answer", "POST", ENTRY},
            {"https://other.example/page", "GET", ENTRY},
        };
        for (String[] c : cases) {
            client().onPageStarted(webView(), c[0], null);
            client().onReceivedError(webView(), request(c[0], true, c[1]), null);
            // Loading a blank page first means the assertion below can only pass if retry itself
            // loaded the expected URL.
            webView().loadUrl("about:blank");
            clickRetry();
            assertEquals(c[0], c[2], shadowOf(webView()).getLastLoadedUrl());
            assertErrorShown(false);
        }
    }

    @Test
    public void renderCrashDropsBrowserAndRetryRebuildsIt() {
        WebView crashed = webView();
        client().onPageStarted(crashed, ENTRY + "/exam/7", null);
        // Returning true reports the dead renderer as handled; the crashed view is expected to be
        // removed from the container and destroyed.
        assertTrue(client().onRenderProcessGone(crashed, null));
        assertEquals(0, browser().getChildCount());
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertErrorShown(true);

        clickRetry();
        assertEquals(1, browser().getChildCount());
        // The rebuilt view loads ENTRY, not the /exam/7 page that was open when the renderer died.
        assertEquals(ENTRY, shadowOf(webView()).getLastLoadedUrl());
        assertErrorShown(false);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void backGoesBackInHistoryThenFinishes() {
        // Two history entries allow exactly one step back, so the first press goes back and the
        // second is expected to finish the activity.
        ShadowWebView shadow = shadowOf(webView());
        shadow.pushEntryToHistory(ENTRY);
        shadow.pushEntryToHistory(ENTRY + "/exam/7");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresHistoryWithoutReloadingEntry() {
        WebView old = webView();
        shadowOf(old).pushEntryToHistory(ENTRY);
        shadowOf(old).pushEntryToHistory(ENTRY + "/exam/7");
        // Recreation is expected to destroy the old WebView and restore its history into the new
        // one, showing /exam/7 with back still possible rather than loading ENTRY again.
        controller.recreate();
        activity = controller.get();

        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(ENTRY + "/exam/7", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().canGoBack());
    }

    @Test
    public void safeAreaInsetsPadScreenAndAreConsumed() {
        View screen = activity.findViewById(R.id.platform_screen);
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        WindowInsets result = screen.dispatchApplyWindowInsets(insets);
        // Worked case: left 30 comes from the cutout, top 40 from the system bars, right is 0, and
        // bottom is 300 from the keyboard rather than 320, so the bar's 20 is not added to it.
        assertEquals(30, screen.getPaddingLeft());
        assertEquals(40, screen.getPaddingTop());
        assertEquals(0, screen.getPaddingRight());
        assertEquals(300, screen.getPaddingBottom());
        // Consumed insets are not passed on to the views inside the screen.
        assertTrue(result.isConsumed());
    }
}
