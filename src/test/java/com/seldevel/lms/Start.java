/*
 * Shared launcher for the tests: it installs a WebView package on the simulated device, starts
 * MainActivity from the launcher intent and drains the main looper, so callers get an activity
 * that has run its whole startup. screen() walks the view tree and collects every TextView's text,
 * one per line. The start test prints the launched component, the bridge's loaded URL and that
 * text.
 */
package com.seldevel.lms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches the app the way Android does, under Robolectric, its host, and prints
 * what a user would see. Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the launcher activity from the launcher intent, on a device with a WebView installed. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "135.0.0.0";
        // Set before the activity is built so a WebView package is in place during its creation.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.seldevel.lms");
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Runs the work posted during startup, so callers see its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** The texts on the activity's screen, a line each. */
    static String screen(MainActivity activity) {
        StringBuilder texts = new StringBuilder();
        texts(activity.findViewById(android.R.id.content), texts);
        return texts.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Buttons extend TextView, so their labels appear too, in depth-first child order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void start() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Launched " + activity.getComponentName().flattenToShortString());
        System.out.println("The bridge loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.print("On screen:\n" + screen(activity));
    }
}
