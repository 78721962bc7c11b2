/*
 * Hosts the app's web content in the bridge WebView and wraps it with native loading, error,
 * pop-up and download handling. onCreate shows a loading overlay, then configureWebView sets up
 * settings, cookies, chrome clients, JavaScript bridges and the download listener, and starts a
 * readyState poll alongside a 20-second timeout. The first of the poll or a page call to
 * AndroidBridge.onPageReady sets pageLoaded and removes the loading overlay; if the timeout fires
 * first, an error overlay with a retry button replaces it. Both download paths write
 * pendingDownloadId and pendingDownloadMime, which the completion receiver reads to open the
 * finished file, and all view changes run on the main thread through uiHandler.
 */
package com.seldevel.lms;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    /**
     * Id returned by DownloadManager.enqueue for the latest download, or -1 when none is awaited;
     * each new download overwrites it, so only the most recent one is opened on completion.
     */
    private long   pendingDownloadId   = -1;
    /**
     * MIME type handed to the viewer intent when the pending download completes; always set just
     * before pendingDownloadId.
     */
    private String pendingDownloadMime = "application/pdf";

    /**
     * Each overlay field is null when that overlay is not on screen; the show methods also check
     * getParent() so a second copy is never added.
     */
    private View     loadingOverlay;
    private View     errorOverlay;
    /**
     * Set once by onPageFullyLoaded and cleared only by the retry button; while true, the
     * readyState poll stops and the timeout does nothing.
     */
    private boolean  pageLoaded     = false;
    /**
     * The single pending 20-second timeout, kept so it can be cancelled when the page loads or the
     * timeout restarts.
     */
    private Runnable timeoutRunnable;
    /**
     * Shared by every pop-up WebView and by the back handler; null until configureWebView runs.
     */
    private BridgeWebChromeClient popupChromeClient;

    /**
     * Bound to the main looper, so work posted from JavaScript-interface threads still touches
     * views on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added right after super.onCreate so the overlay sits above the bridge's content and
        // covers the page until it reports ready.
        showLoadingOverlay();

        // ── Back button ───────────────────────────────────────────
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        try {
                            // A pop-up overlay on top closes first
                            android.view.ViewGroup content =
                                    findViewById(android.R.id.content);
                            // The last child of the content view is the topmost view. A pop-up
                            // overlay is a FrameLayout whose first child is a WebView; the loading
                            // and error overlays hold a LinearLayout first, so they never match
                            // here.
                            View top = content.getChildAt(content.getChildCount() - 1);
                            if (top instanceof FrameLayout
                                    && ((FrameLayout) top).getChildAt(0) instanceof WebView) {
                                // If popupChromeClient is still null this call throws, the
                                // exception is swallowed, and the default back action below runs
                                // instead.
                                popupChromeClient.onCloseWindow(
                                        (WebView) ((FrameLayout) top).getChildAt(0));
                                return;
                            }
                            WebView wv = getBridge().getWebView();
                            if (wv != null && wv.canGoBack()) {
                                wv.goBack();
                                return;
                            }
                        } catch (Exception ignored) {}
                        // Disabling this callback before re-dispatching hands the press to the
                        // next handler or the activity's default back behaviour; re-enabling
                        // afterwards keeps later presses routed here.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                });

        // ── Keep screen on ────────────────────────────────────────
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ── Status bar colour: white + dark icons ─────────────────
        getWindow().getDecorView().post(() -> {
            // Posted to the decor view so these window changes run once the view is attached;
            // setDecorFitsSystemWindows(true) keeps content laid out below the status bar.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            getWindow().setStatusBarColor(Color.WHITE);
            WindowInsetsControllerCompat insetsController =
                    WindowCompat.getInsetsController(
                            getWindow(), getWindow().getDecorView());
            insetsController.setAppearanceLightStatusBars(true);
        });

        // ── Screen capture protection ─────────────────────────────
        // On Android 11+ the window is marked secure (no screenshots or
        // screen recording), except on the manufacturers listed below.
        String mfr = android.os.Build.MANUFACTURER.toLowerCase();
        // A substring test on the lower-cased manufacturer string, so any value that contains a
        // listed name anywhere counts as a match.
        boolean isBuggyOEM = mfr.contains("samsung") || mfr.contains("oppo")
                || mfr.contains("realme") || mfr.contains("oneplus")
                || mfr.contains("xiaomi") || mfr.contains("redmi")
                || mfr.contains("poco")   || mfr.contains("vivo")
                || mfr.contains("huawei") || mfr.contains("honor")
                || mfr.contains("itel")   || mfr.contains("tecno")
                || mfr.contains("infinix");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && !isBuggyOEM) {
            getWindow().getDecorView().post(() ->
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE));
        }

        // ── WebView setup ─────────────────────────────────────────
        try {
            // getBridge() may throw or return a WebView not yet created; both cases are handled so
            // onCreate does not crash here.
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                configureWebView(wv);
            } else {
                // Bridge not ready yet, wait one frame
                getWindow().getDecorView().post(this::setupWebView);
            }
        } catch (Exception e) {
            // Any exception from the bridge lookup or from configureWebView lands here;
            // showErrorOverlay also removes the loading overlay first.
            showErrorOverlay("App failed to start. Please force-close and reopen.");
        }
    }

    // ── Whether an origin belongs to our own domain or the app itself ─
    private boolean isAppOrigin(Uri origin) {
        // A null origin or a URI with no host, such as about:blank, is never treated as the app's
        // own.
        if (origin == null || origin.getHost() == null) return false;
        String host = origin.getHost().toLowerCase();
        // Matches the fixed domain itself and any subdomain; the leading dot in endsWith stops a
        // host that merely ends with the same letters, without a dot before them, from matching.
        if (host.equals("brightpath.example") || host.endsWith(".brightpath.example")) {
            return true;
        }
        try {
            // Falls back to the host of the bridge's app URL, compared case-insensitively; any
            // failure here counts as not matching.
            String appHost = Uri.parse(getBridge().getAppUrl()).getHost();
            return appHost != null && appHost.equalsIgnoreCase(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    // ── Called when the bridge was not ready in onCreate ──────────
    private void setupWebView() {
        // Runs once, one frame after onCreate; if the WebView is still null nothing is configured
        // and no further retry is scheduled.
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) configureWebView(wv);
        } catch (Exception ignored) {}
    }

    // ── Main WebView configuration ────────────────────────────────
    private void configureWebView(WebView wv) {

        // Making the WebView focusable and focused lets key and soft-keyboard input reach the page
        // without an extra tap.
        wv.setFocusable(true);
        wv.setFocusableInTouchMode(true);
        wv.requestFocus();

        // ── Cookies ───────────────────────────────────────────────
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookie acceptance is a per-WebView setting, so each pop-up WebView repeats
        // this call for itself.
        cm.setAcceptThirdPartyCookies(wv, true);

        // ── WebView Settings ──────────────────────────────────────
        WebSettings s = wv.getSettings();

        // Core JS + storage
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);

        // Layout & rendering
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Multiple-window support makes WebView call onCreateWindow below for target="_blank"
        // links and window.open; without it those URLs load in this same WebView.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        // Mixed content: compatibility mode for HTTP assets on HTTPS pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Auto-play audio/video without user tap
        s.setMediaPlaybackRequiresUserGesture(false);

        // Default cache mode (respects Cache-Control headers)
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Append app marker to the user agent
        String ua = s.getUserAgentString();
        // The contains check keeps the marker from being appended twice if configureWebView runs
        // again on the same settings.
        if (!ua.contains("BrightpathApp")) {
            s.setUserAgentString(ua + " BrightpathApp/1.0");
        }

        // ── Version-aware cache bust ──────────────────────────────
        // When the app version code changes, clear the WebView cache
        // and history.
        SharedPreferences prefs =
                getSharedPreferences("agaaz_prefs", MODE_PRIVATE);
        // Defaults to 0 on first launch, so the first run with a real version code always clears
        // the cache.
        int savedVersion  = prefs.getInt("last_version_code", 0);
        // Stays 0 if the package lookup fails, which with a saved 0 means no clear. Example: saved
        // 4, current 5 clears once and stores 5; the next launch sees 5 == 5 and skips.
        int currentVersion = 0;
        try {
            currentVersion =
                    getPackageManager()
                            .getPackageInfo(getPackageName(), 0)
                            .versionCode;
        } catch (Exception ignored) {}

        if (savedVersion != currentVersion) {
            // The true argument also removes the disk cache files, not only the in-memory cache.
            wv.clearCache(true);
            wv.clearHistory();
            // apply() writes asynchronously, but the new value is already visible to later reads
            // in this process.
            prefs.edit().putInt("last_version_code", currentVersion).apply();
        }

        // ── Resume timers ─────────────────────────────────────────
        // pauseTimers() is called in onPause().
        wv.resumeTimers();

        // ── Pop-up windows' WebChromeClient ───────────────────────
        // Made here, while the activity is created: BridgeWebChromeClient
        // registers activity-result launchers, allowed only before start.
        popupChromeClient = new BridgeWebChromeClient(getBridge()) {
            // Removes the overlay FrameLayout, the WebView's parent, from the content view, then
            // destroys the WebView in a later main-thread message so destruction never happens
            // inside a callback that WebView is still running.
            @Override
            public void onCloseWindow(WebView w) {
                android.view.ViewGroup contentRoot =
                        findViewById(android.R.id.content);
                contentRoot.removeView((View) w.getParent());
                uiHandler.post(w::destroy);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Pop-ups on the app's own origin defer to BridgeWebChromeClient's own handling;
                // every other origin is denied, whereas the main WebView grants directly.
                if (isAppOrigin(request.getOrigin())) {
                    super.onPermissionRequest(request);
                } else {
                    request.deny();
                }
            }
        };

        // ── WebChromeClient ───────────────────────────────────────
        wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {

            // Grant the permissions our own pages request (camera, mic, ...)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every resource the request lists, with no prompt, but only for origins
                // isAppOrigin accepts.
                if (isAppOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            // Open new windows (target="_blank", window.open) in an overlay WebView
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                // Full-screen overlay hosting the new window
                FrameLayout overlay = new FrameLayout(MainActivity.this);
                // The white background hides the main page beneath while the pop-up's content
                // loads.
                overlay.setBackgroundColor(Color.WHITE);

                // The new WebView gets only the settings set below, not the main WebView's zoom,
                // cache or user-agent settings.
                WebView newWv = new WebView(MainActivity.this);
                newWv.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

                // Configure the new WebView
                WebSettings ns = newWv.getSettings();
                ns.setJavaScriptEnabled(true);
                ns.setDomStorageEnabled(true);
                ns.setAllowFileAccess(true);
                ns.setAllowContentAccess(true);
                ns.setSupportMultipleWindows(true);
                ns.setJavaScriptCanOpenWindowsAutomatically(true);
                ns.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                CookieManager.getInstance().setAcceptThirdPartyCookies(newWv, true);

                // Put the overlay on top of the content view
                overlay.addView(newWv);
                android.view.ViewGroup contentRoot =
                        findViewById(android.R.id.content);
                // Added last, so it is the topmost child that the back handler inspects; any view
                // added later on top would hide it from that check.
                contentRoot.addView(overlay, new android.view.ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));

                newWv.setWebViewClient(new android.webkit.WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v,
                                                            android.webkit.WebResourceRequest req) {
                        // Our own domain closes the overlay and loads in the
                        // main WebView; everything else stays in newWv.
                        if (isAppOrigin(req.getUrl())) {
                            // v is the pop-up and wv the main WebView captured from
                            // configureWebView; the pop-up is closed first, and returning true
                            // keeps it from also loading the URL.
                            popupChromeClient.onCloseWindow(v);
                            wv.loadUrl(req.getUrl().toString());
                            return true;
                        }
                        // Returning false lets the pop-up WebView load the URL itself.
                        return false;
                    }
                });

                // Every pop-up shares popupChromeClient, which does not override onCreateWindow,
                // so window.open calls inside a pop-up are not routed to the overlay code above.
                newWv.setWebChromeClient(popupChromeClient);

                // Provide the new WebView as the window transport
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;
                // The transport hands newWv back to the WebView that asked for the window;
                // sendToTarget completes that request, and returning true reports the window as
                // created.
                transport.setWebView(newWv);
                resultMsg.sendToTarget();
                return true;
            }

        });

        // ── JavaScript bridges ────────────────────────────────────
        wv.addJavascriptInterface(new AndroidDownload(), "AndroidDownload");
        // Pages reach these objects as window.AndroidDownload and window.AndroidBridge; their
        // annotated methods run on a background thread, not the UI thread.
        wv.addJavascriptInterface(new PageReadyBridge(), "AndroidBridge");

        // ── Invoice / file download listener ─────────────────────
        wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition,
                                        String mimeType,
                                        long contentLength) {
                try {
                    // Derives the extension from the reported MIME type; for example
                    // application/pdf gives pdf, while a null or unknown type falls back to pdf.
                    String ext = MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(mimeType);
                    if (ext == null || ext.isEmpty()) ext = "pdf";

                    // The millisecond timestamp keeps file names distinct across downloads.
                    String filename = "BrightpathInvoice_"
                            + System.currentTimeMillis() + "." + ext;

                    DownloadManager.Request req =
                            new DownloadManager.Request(Uri.parse(url));
                    req.setMimeType(mimeType);

                    // The page's cookies for this URL are copied onto the request because
                    // DownloadManager fetches the file outside the WebView's session.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    if (cookies != null) {
                        req.addRequestHeader("Cookie", cookies);
                    }
                    // userAgent is the WebView's own, so the server sees the same client as the
                    // page.
                    req.addRequestHeader("User-Agent", userAgent);
                    req.setTitle("Brightpath Invoice");
                    req.setDescription("Downloading your invoice...");
                    req.setNotificationVisibility(
                            DownloadManager.Request
                                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saves into the public Downloads directory; the system DownloadManager
                    // performs the transfer and shows a notification when it finishes.
                    req.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, filename);

                    DownloadManager dm =
                            (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    if (dm != null) {
                        // Stored before enqueue so the receiver opens the file with the type the
                        // server reported, falling back to application/pdf.
                        pendingDownloadMime =
                                mimeType != null ? mimeType : "application/pdf";
                        pendingDownloadId = dm.enqueue(req);
                        Toast.makeText(MainActivity.this,
                                "Downloading invoice...",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception, such as a URL scheme DownloadManager rejects, shows its
                    // message in a long toast and nothing is enqueued.
                    Toast.makeText(MainActivity.this,
                            "Download failed: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // ── Page load detection ───────────────────────────────────
        startPageLoadDetection(wv);
        // Whichever of load detection or the 20-second timeout fires first decides between hiding
        // the overlay and showing the error.
        startLoadingTimeout();
    }

    // ── Detect when the page has loaded ──────────────────────────
    private void startPageLoadDetection(WebView wv) {
        // Poll JS readyState every 500ms.
        final int maxAttempts = 120; // 120 × 500ms = 60 seconds
        // A one-element array so the callback can increment the count; it persists across reposts
        // of the same Runnable.
        final int[] attempts  = {0};

        Runnable check = new Runnable() {
            @Override
            public void run() {
                // Ends the chain as soon as any path has marked the page loaded.
                if (pageLoaded) return;
                attempts[0]++;
                try {
                    // The result arrives later as a JSON-encoded string, which is why the states
                    // are compared with their quotes included.
                    wv.evaluateJavascript("document.readyState", result -> {
                        // 'interactive' = HTML parsed, CSS/scripts still loading
                        // 'complete'    = everything fully loaded and executed
                        // Either state counts as loaded.
                        boolean isComplete = result != null && (
                                "\"complete\"".equals(result) ||
                                        "\"interactive\"".equals(result));
                        if (isComplete) {
                            onPageFullyLoaded();
                        } else if (attempts[0] < maxAttempts) {
                            uiHandler.postDelayed(this, 500);
                        }
                    });
                } catch (Exception ignored) {
                    // If evaluateJavascript throws, the same limit applies and polling continues.
                    if (attempts[0] < maxAttempts) {
                        uiHandler.postDelayed(this, 500);
                    }
                }
            }
        };
        // First check after 800ms
        uiHandler.postDelayed(check, 800);
    }

    // ── 20-second timeout → show network error overlay ───────────
    private void startLoadingTimeout() {
        // Cancels any earlier timeout so only one is ever pending; the retry button relies on
        // this.
        if (timeoutRunnable != null) uiHandler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = () -> {
            // Does nothing if the page loaded meanwhile; hideLoadingOverlay normally removes this
            // runnable before it can fire.
            if (!pageLoaded) {
                hideLoadingOverlay();
                // A network with the INTERNET or VALIDATED capability gets the slow-server
                // message; no usable network gets the offline message.
                String msg = isNetworkAvailable()
                        ? "Server is taking too long to respond. Please try again."
                        : "No internet connection.\nPlease check your Wi-Fi or mobile data.";
                showErrorOverlay(msg);
            }
        };
        // 20,000 ms is well before the poll stops at about 60 s, so the poll can still mark the
        // page loaded after the error overlay appears; onPageFullyLoaded removes only the loading
        // overlay.
        uiHandler.postDelayed(timeoutRunnable, 20000);
    }

    /**
     * Exposed to JavaScript as AndroidBridge; a page can call onPageReady to end the loading
     * screen sooner than the poll would.
     */
    public class PageReadyBridge {
        @android.webkit.JavascriptInterface
        public void onPageReady() {
            onPageFullyLoaded();
        }
    }

    /**
     * The first caller wins and later calls return at once. It may run on a JavaScript-interface
     * thread, which is why hideLoadingOverlay posts its work to uiHandler.
     */
    private void onPageFullyLoaded() {
        if (pageLoaded) return;
        pageLoaded = true;
        hideLoadingOverlay();
    }

    // ── Network availability check ────────────────────────────────
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Returns false when the service, the active network or its capabilities are missing.
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
        // Either capability is enough: INTERNET means the network claims internet access,
        // VALIDATED means the system has confirmed it.
        return nc != null && (
                nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                        nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }

    // ── Loading overlay ───────────────────────────────────────────
    private void showLoadingOverlay() {
        // Returns early if an overlay is already attached, so repeated calls never stack copies.
        if (loadingOverlay != null && loadingOverlay.getParent() != null) return;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#8B5CF6"));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(android.view.Gravity.CENTER);
        // Padding, logo size, spacer and margins are raw pixel values, so they look smaller on
        // denser screens; text sizes are in sp.
        col.setPadding(64, 64, 64, 64);

        // Logo
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams logoLp =
                new LinearLayout.LayoutParams(220, 220);
        logoLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        col.addView(logo, logoLp);

        // Spacer
        View spacer = new View(this);
        col.addView(spacer, new LinearLayout.LayoutParams(1, 56));

        // Progress spinner
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        pb.getIndeterminateDrawable().setColorFilter(
                new android.graphics.BlendModeColorFilter(
                        Color.WHITE,
                        android.graphics.BlendMode.SRC_IN));
        LinearLayout.LayoutParams pbLp =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        pbLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        col.addView(pb, pbLp);

        // App name
        TextView tv = new TextView(this);
        tv.setText("Brightpath Academy");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams tvLp =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tvLp.topMargin = 28;
        tvLp.gravity   = android.view.Gravity.CENTER_HORIZONTAL;
        col.addView(tv, tvLp);

        FrameLayout.LayoutParams colLp =
                new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        colLp.gravity = android.view.Gravity.CENTER;
        root.addView(col, colLp);

        loadingOverlay = root;
        android.view.ViewGroup content =
                findViewById(android.R.id.content);
        // Added as the last child of content, so it covers the WebView.
        content.addView(root, new android.view.ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void hideLoadingOverlay() {
        // Posted so it can be called from any thread; it also cancels the pending timeout, which
        // keeps the error overlay from appearing after a successful load.
        uiHandler.post(() -> {
            if (loadingOverlay != null) {
                android.view.ViewGroup p = (android.view.ViewGroup) loadingOverlay.getParent();
                if (p != null) p.removeView(loadingOverlay);
                // Nulling the field lets showLoadingOverlay build a fresh overlay on retry.
                loadingOverlay = null;
            }
            if (timeoutRunnable != null) {
                uiHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
        });
    }

    // ── Error overlay with a Try Again button ─────────────────────
    private void showErrorOverlay(String message) {
        // The whole build is posted, so callers on any thread are fine; it first removes the
        // loading overlay and cancels the timeout.
        uiHandler.post(() -> {
            hideLoadingOverlay();
            // Only one error overlay at a time; a message arriving while one is shown is dropped.
            if (errorOverlay != null && errorOverlay.getParent() != null) return;

            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.parseColor("#1a0533"));

            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(android.view.Gravity.CENTER);
            col.setPadding(72, 72, 72, 72);

            ImageView logo = new ImageView(this);
            logo.setImageResource(R.mipmap.ic_launcher);
            LinearLayout.LayoutParams logoLp =
                    new LinearLayout.LayoutParams(160, 160);
            logoLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            col.addView(logo, logoLp);

            TextView title = new TextView(this);
            title.setText("Connection Problem");
            title.setTextColor(Color.WHITE);
            title.setTextSize(22);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            title.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams titleLp =
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            titleLp.topMargin = 32;
            col.addView(title, titleLp);

            TextView msg = new TextView(this);
            msg.setText(message);
            msg.setTextColor(Color.parseColor("#CCCCCC"));
            msg.setTextSize(14);
            msg.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams msgLp =
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            msgLp.topMargin = 24;
            col.addView(msg, msgLp);

            // Retry button
            android.widget.Button btn = new android.widget.Button(this);
            btn.setText("Try Again");
            btn.setBackgroundColor(Color.parseColor("#8B5CF6"));
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(16);
            btn.setPadding(64, 24, 64, 24);
            LinearLayout.LayoutParams btnLp =
                    new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            btnLp.topMargin = 56;
            btnLp.gravity   = android.view.Gravity.CENTER_HORIZONTAL;
            col.addView(btn, btnLp);

            // Retry resets in this order: remove the overlay, clear pageLoaded so detection runs
            // again, show loading, restart the 20-second timeout, then reload and start a fresh
            // poll.
            btn.setOnClickListener(v -> {
                android.view.ViewGroup p = (android.view.ViewGroup) errorOverlay.getParent();
                if (p != null) p.removeView(errorOverlay);
                errorOverlay = null;
                pageLoaded = false;
                showLoadingOverlay();
                startLoadingTimeout();
                try {
                    WebView wv = getBridge().getWebView();
                    if (wv != null) { wv.reload(); startPageLoadDetection(wv); }
                } catch (Exception ignored) {}
            });

            FrameLayout.LayoutParams colLp =
                    new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            colLp.gravity = android.view.Gravity.CENTER;
            root.addView(col, colLp);

            errorOverlay = root;
            android.view.ViewGroup content =
                    findViewById(android.R.id.content);
            // Added on top of content so it covers the WebView until the retry button removes it.
            content.addView(root, new android.view.ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        });
    }

    // ── onResume ──────────────────────────────────────────────────
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so completion broadcasts sent while paused are not
        // received and no file is opened for them.
        IntentFilter filter =
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Android 13+ requires an explicit export flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
            registerReceiver(downloadReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }

        // Resume WebView timers that were paused in onPause()
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                // onResume restarts this WebView's processing; resumeTimers restarts the
                // JavaScript timers that pauseTimers stopped for every WebView in the process,
                // pop-ups included.
                wv.onResume();
                wv.resumeTimers();
            }
        } catch (Exception ignored) {}
    }

    // ── onPause ───────────────────────────────────────────────────
    @Override
    public void onPause() {
        super.onPause();
        // Wrapped in try because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        try { unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}

        // Pause WebView and its timers while the app is in the background.
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                wv.onPause();
                // pauseTimers is global to all WebViews in the process, not just this one.
                wv.pauseTimers();
            }
        } catch (Exception ignored) {}
    }

    // ── onDestroy ─────────────────────────────────────────────────
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending post on uiHandler, including poll checks, the timeout, overlay
        // changes and pop-up destroys, so none run after the activity is gone.
        uiHandler.removeCallbacksAndMessages(null);
    }

    // ── JavaScript → Android download bridge ─────────────────────
    public class AndroidDownload {
        /**
         * Called from JavaScript as AndroidDownload.start(url) on a background thread, so toasts
         * go through runOnUiThread. It always saves a .pdf as application/pdf and, unlike the
         * download listener, sends no User-Agent header.
         */
        @android.webkit.JavascriptInterface
        public void start(String url) {
            try {
                String cookies =
                        CookieManager.getInstance().getCookie(url);
                String filename = "BrightpathInvoice_"
                        + System.currentTimeMillis() + ".pdf";
                DownloadManager.Request req =
                        new DownloadManager.Request(Uri.parse(url));
                req.setMimeType("application/pdf");
                if (cookies != null) {
                    req.addRequestHeader("Cookie", cookies);
                }
                req.setTitle("Brightpath Invoice");
                req.setDescription("Downloading your invoice...");
                req.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm =
                        (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (dm != null) {
                    // Overwrites any earlier pending download, so only this one is opened on
                    // completion.
                    pendingDownloadMime = "application/pdf";
                    pendingDownloadId = dm.enqueue(req);
                    runOnUiThread(() ->
                            Toast.makeText(MainActivity.this,
                                    "Downloading invoice...",
                                    Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                runOnUiThread(() ->
                        Toast.makeText(MainActivity.this,
                                "Download failed: " + e.getMessage(),
                                Toast.LENGTH_LONG).show());
            }
        }
    }

    // ── Download completion receiver ──────────────────────────────
    // Opens the file automatically when the pending download finishes.
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which the check below rejects since -1 also means nothing
            // is pending.
            long id = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != pendingDownloadId || id == -1) return;

            DownloadManager dm =
                    (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) return;

            // Null when the download did not succeed; pendingDownloadId is left set on this path.
            Uri uri = dm.getUriForDownloadedFile(id);
            if (uri == null) {
                Toast.makeText(MainActivity.this,
                        "Download failed — please try again.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(uri, pendingDownloadMime);
                // The read grant lets the chosen viewer open the content URI without its own
                // storage access.
                open.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Throws ActivityNotFoundException when no app handles the MIME type, which leads
                // to the saved-to-Downloads toast.
                startActivity(open);
            } catch (Exception ignored) {
                // No app available to open the file
                Toast.makeText(MainActivity.this,
                        "Invoice saved to Downloads folder.",
                        Toast.LENGTH_LONG).show();
            }
            // Reset after both the open and the no-viewer paths, so a repeated broadcast for this
            // id is ignored.
            pendingDownloadId = -1;
        }
    };
}
