/*
 * Robolectric tests for MainActivity: the loading screen and how it ends, the connection timeout,
 * back navigation, window flags, WebView settings and cache clearing, page permission checks,
 * pop-up windows and downloads. Every test calls launch() first, because the helpers web(),
 * screen() and downloads() read the activity and webView fields it sets. A second launch in the
 * same test replaces those fields, so later assertions apply to the new activity. Time moves only
 * through idleFor on the main looper, which lets the tests step through delays and posted work
 * exactly.
 */
package com.seldevel.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import androidx.core.view.WindowCompat;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by launch and replaced by each later launch in the same test.
     */
    private MainActivity activity;
    private WebView webView;

    private ActivityController<MainActivity> launch() {
        // complete() addresses downloads by these ids, so the first request in a test is 0, the
        // next 1, and so on.
        ShadowDownloadManager.reset(); // download ids count from 0 in each test
        ActivityController<MainActivity> app = Start.launch();
        activity = app.get();
        webView = activity.getBridge().getWebView();
        return app;
    }

    /**
     * The shadow records calls made on the WebView: the last loaded URL, the registered interfaces
     * and clients, and invocation counts.
     */
    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * An empty string means no TextView is left under the content view, which is how the tests
     * tell that the loading overlay is gone.
     */
    private String screen() {
        return Start.screen(activity);
    }

    /**
     * Advances the looper clock and runs every task due by then; idleFor(0) runs only what is
     * already due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A page's permission request, as the WebView hands it to the chrome client. */
    private static class PageRequest extends PermissionRequest {
        final String origin;
        /**
         * Stays null if the client neither grants nor denies, and unboxing that null in assertTrue
         * or assertFalse throws, so an unanswered request fails the test.
         */
        Boolean granted;

        PageRequest(String origin) {
            this.origin = origin;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        /**
         * Any grant counts, whatever resources it names.
         */
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }

    private static Boolean ask(WebChromeClient client, String origin) {
        PageRequest request = new PageRequest(origin);
        client.onPermissionRequest(request);
        // Lets an answer that the client posts to the main looper arrive before granted is read.
        idleFor(0);
        return request.granted;
    }

    @Test
    public void launchLoadsTheSiteUnderTheLoadingScreenUntilThePageIsReady() {
        launch();
        assertEquals("https://brightpath.example", web().getLastLoadedUrl());
        assertTrue(screen().contains("Brightpath Academy"));

        ((MainActivity.PageReadyBridge) web().getJavascriptInterface("AndroidBridge")).onPageReady();
        idleFor(0);
        assertEquals("", screen());
    }

    @Test
    public void readyStatePollEndsLoadingOnceThePageIsInteractive() {
        launch();
        // By 800 ms the activity has asked for document.readyState at least once, and the test
        // answers that latest request.
        idleFor(800);
        assertEquals("document.readyState", web().getLastEvaluatedJavascript());
        // The value is JSON-quoted, as evaluateJavascript reports strings, and "loading" keeps the
        // overlay up.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"loading\"");
        idleFor(0);
        assertTrue(screen().contains("Brightpath Academy"));

        // A later poll is answered with "interactive", which removes the overlay.
        idleFor(500);
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"interactive\"");
        idleFor(0);
        assertEquals("", screen());
    }

    @Test
    public void noPageIn20SecondsShowsConnectionProblemAndTryAgainReloads() {
        launch();
        // An active network with the internet capability makes the timeout read as a slow server
        // rather than a lost connection.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        idleFor(20000);
        assertEquals("Connection Problem\nServer is taking too long to respond. Please try again.\nTry Again\n",
                screen());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Depends on the layout: the error view is the last child of content, and the button is
        // the fourth child of its first child, so reordering that view breaks this line.
        ViewGroup errorColumn = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        ((Button) errorColumn.getChildAt(3)).performClick();
        idleFor(0);
        // Try Again brings back the loading screen and reloads the WebView exactly once.
        assertEquals("Brightpath Academy\n", screen());
        assertEquals(1, web().getReloadInvocations());

        // With no active network, the same timeout shows the no-internet message instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        idleFor(20000);
        assertTrue(screen().contains("No internet connection.\nPlease check your Wi-Fi or mobile data."));
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        launch();
        web().setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The count is unchanged because nothing could go back, so the press finishes the activity
        // instead.
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());

        web().setCanGoBack(true); // back in the app after it went to the background
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Going back still works after finish was requested, so the back callback stays
        // registered.
        assertEquals(2, web().getGoBackInvocations());
    }

    @Test
    public void windowKeepsScreenOnWithWhiteStatusBarAndIsSecureButForListedMakers() {
        launch();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());

        // Set before the second launch so the new window is built with a listed manufacturer, and
        // that window lacks FLAG_SECURE.
        ShadowBuild.setManufacturer("Samsung");
        launch();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void webViewRunsScriptsMarksItsAgentAndClearsCacheOnlyForANewVersion() {
        launch();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" BrightpathApp/1.0"));
        // A first launch with no stored version counts as a new version, so the cache and history
        // are cleared.
        assertTrue(web().wasClearCacheCalled() && web().wasClearHistoryCalled());
        // The stored version code is 1; the read gives 0 only if nothing was stored.
        assertEquals(1, activity.getSharedPreferences("agaaz_prefs", Context.MODE_PRIVATE)
                .getInt("last_version_code", 0));

        launch();
        // Preferences persist within the test, so the same version is found and the fresh
        // WebView's shadow records no clearing.
        assertFalse(web().wasClearCacheCalled() || web().wasClearHistoryCalled());
    }

    @Test
    public void pagePermissionsAreGrantedToTheSiteAlone() {
        launch();
        WebChromeClient client = web().getWebChromeClient();
        assertTrue(ask(client, "https://brightpath.example"));
        assertTrue(ask(client, "https://live.brightpath.example"));
        // A host that merely ends with the site's name is refused, while a true subdomain is
        // granted, so the check respects label boundaries.
        assertFalse(ask(client, "https://evilbrightpath.example"));
    }

    @Test
    public void popUpOpensOverTheContentAndHandsTheSiteBackToTheMainWebView() {
        launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // onCreateWindow is expected to place the new pop-up in this transport and send the
        // message.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(web().getWebChromeClient().onCreateWindow(webView, false, true, opened));
        WebView popUp = transport.getWebView();
        assertEquals(before + 1, content.getChildCount());
        // The pop-up sits in a container added to content, hence the two getParent calls.
        assertEquals(content, popUp.getParent().getParent());

        // A link to another host stays inside the pop-up even though the site's name appears in
        // its query, so only the host is matched.
        assertFalse(follow(popUp, "https://pay.example/checkout?return=brightpath.example"));
        assertEquals(before + 1, content.getChildCount());

        WebChromeClient popUpClient = shadowOf(popUp).getWebChromeClient();
        // Even with the camera granted to the app, the pop-up grants page requests only to the
        // site.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(ask(popUpClient, "https://brightpath.example"));
        assertFalse(ask(popUpClient, "https://pay.example"));

        popUpClient.onCloseWindow(popUp);
        assertEquals(before, content.getChildCount());

        // The transport is reused; each onCreateWindow puts a new pop-up into it.
        web().getWebChromeClient().onCreateWindow(webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        popUp = transport.getWebView();
        // A link back to the site is taken over: the pop-up closes and the main WebView loads the
        // URL.
        assertTrue(follow(popUp, "https://brightpath.example/paid"));
        assertEquals(before, content.getChildCount());
        assertEquals("https://brightpath.example/paid", web().getLastLoadedUrl());

        web().getWebChromeClient().onCreateWindow(webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // With a pop-up open, back closes the pop-up rather than going back or finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(before, content.getChildCount());
        assertFalse(activity.isFinishing());
    }

    /** A link followed in a pop-up. */
    private static boolean follow(WebView popUp, String url) {
        return shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** A download that the page starts in the WebView. */
    private void listen(String url, String mimeType) {
        // Arguments are the URL, user agent, an empty content disposition, the MIME type and a
        // content length of 9.
        web().getDownloadListener().onDownloadStart(url, "Agent", "", mimeType, 9);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadsAreQueuedWithTheSessionCookies() {
        launch();
        // Set before the download starts so the queued request can carry the cookie.
        CookieManager.getInstance().setCookie("https://brightpath.example", "session=abc");
        listen("https://brightpath.example/invoice/7", "text/csv");
        ShadowDownloadManager.ShadowRequest listened = shadowOf(downloads().getRequest(0));
        assertEquals("Brightpath Invoice", listened.getTitle());
        assertEquals("text/csv", listened.getMimeType());
        assertTrue(listened.getRequestHeaders().contains(android.util.Pair.create("Cookie", "session=abc")));
        // The saved name gets a numeric suffix and a .pdf or .csv extension.
        assertTrue(listened.getDestination().getPath().matches(".*/Download/BrightpathInvoice_\\d+\\.(pdf|csv)"));
        assertEquals("Downloading invoice...", ShadowToast.getTextOfLatestToast());

        MainActivity.AndroidDownload page = (MainActivity.AndroidDownload) web().getJavascriptInterface("AndroidDownload");
        page.start("https://brightpath.example/invoice/8");
        ShadowDownloadManager.ShadowRequest started = shadowOf(downloads().getRequest(1));
        // A download started from script has no type given, and it is queued as a PDF.
        assertEquals("application/pdf", started.getMimeType());
        assertTrue(started.getRequestHeaders().contains(android.util.Pair.create("Cookie", "session=abc")));
        assertTrue(started.getDestination().getPath().matches(".*/Download/BrightpathInvoice_\\d+\\.pdf"));

        page.start("ftp://brightpath.example/x");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
        listen("blob:https://brightpath.example/1", "text/csv");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
        // The ftp and blob downloads were refused with a toast and never queued, so only ids 0 and
        // 1 exist.
        assertEquals(2, downloads().getRequestCount());
    }

    private void complete(long id, int status) {
        // The status is set before the broadcast because the completion handler reads it from the
        // download manager.
        shadowOf(downloads().getRequest(id)).setStatus(status);
        // Addressed to the app's own package so the activity's receiver gets it.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(activity.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idleFor(0);
    }

    @Test
    public void finishedDownloadOpensTheFileWithItsType() {
        ActivityController<MainActivity> app = launch();
        listen("https://brightpath.example/a.csv", "text/csv");
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/csv", open.getType());

        listen("https://brightpath.example/b", null);
        // Id 0 has already been opened, so a repeated completion for it starts nothing; each
        // download opens once.
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        complete(1, DownloadManager.STATUS_SUCCESSFUL);
        // Id 1 was listened with a null type and opens as a PDF.
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());

        listen("https://brightpath.example/c", "text/csv");
        complete(2, DownloadManager.STATUS_FAILED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));

        listen("https://brightpath.example/d", "text/csv");
        app.pause();
        // A completion that arrives while the activity is paused opens nothing.
        complete(3, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pausingPausesTheWebViewAndResumingResumesIt() {
        ActivityController<MainActivity> app = launch();
        // Launching resumes the WebView along with the activity.
        assertTrue(web().wasOnResumeCalled());
        assertFalse(web().wasOnPauseCalled());
        app.pause();
        assertTrue(web().wasOnPauseCalled());
    }
}
