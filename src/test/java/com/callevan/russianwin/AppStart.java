package com.callevan.russianwin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, Android's host here, and prints the screen that shows and
 * the URL its WebView loads. Not part of the test run: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Activity screen = App.start().get();
        WebView webView = screen.findViewById(R.id.web_view);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("loads: " + (webView != null ? shadowOf(webView).getLastLoadedUrl() : "-"));
    }
}
