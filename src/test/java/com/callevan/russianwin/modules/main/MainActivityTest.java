/*
 * Checks the main screen's tracking WebView under Robolectric: the URL it builds on start, how its
 * WebViewClient routes tapped links, the spinner and reload controls driven by load callbacks,
 * back navigation and state across recreation, and how UrlParams reads queries. The tests call the
 * client's callbacks directly, in the order a real load would.
 */
package com.callevan.russianwin.modules.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callevan.russianwin.App;
import com.callevan.russianwin.R;
import com.callevan.russianwin.modules.games.GamesListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tracking URL the app is expected to build on, with further query parts appended to it
     * after &.
     */
    private static final String baseUrl = "https://tracker.example/landing?app=russianwin";

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    @Test
    public void loadsTrackingUrlUniqueOnlyOnFirstStartAndMarksTraffic() {
        // On the first start of a fresh install, Preferences.isUnique is true once and stores that
        // answer, so the URL ends in uniq=Unique.
        assertEquals(baseUrl + "&uniq=Unique", shadowOf(webView(App.start().get())).getLastLoadedUrl());

        // A second start in the same test sees the stored flag, so the URL becomes Non-Unique, and
        // installing a package with this name adds the traffic part.
        PackageInfo traffic = new PackageInfo();
        traffic.packageName = "pro.uptop";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(traffic);
        assertEquals(baseUrl + "&uniq=Non-Unique&traffic=Motive",
                shadowOf(webView(App.start().get())).getLastLoadedUrl());
    }

    @Test
    public void routesLinks() {
        Activity main = App.start().get();
        WebView web = webView(main);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "https://site.example/page"));
        assertEquals("https://site.example/page", shadowOf(web).getLastLoadedUrl());

        // A non-empty reload parameter makes the screen load the tracking URL again instead of the
        // link. Its uniq is Non-Unique because the start already used up the first-start flag.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://site.example/page?reload=1"));
        assertEquals(baseUrl + "&uniq=Non-Unique", shadowOf(web).getLastLoadedUrl());

        // A link to the games host opens the games list and finishes the main screen.
        assertTrue(App.tap(main, "https://arcade-hub.example/lobby").get() instanceof GamesListActivity);
        assertTrue(main.isFinishing());
    }

    @Test
    public void showsSpinnerWhileLoadingAndReloadControlsOnError() {
        Activity main = App.start().get();
        WebView web = webView(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View spinner = main.findViewById(R.id.progressBar);
        View reload = main.findViewById(R.id.reload_button);
        View message = main.findViewById(R.id.error_message_view);

        client.onPageStarted(web, baseUrl, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // Errors on pages carrying content=1 are expected not to bring up the reload controls,
        // whether it comes as a parameter or as text that decodes to it inside another parameter's
        // value.
        for (String contentUrl : new String[] {"https://site.example/?content=1", "https://site.example/?q=content%3D1"}) {
            client.onReceivedError(web, -2, "offline", contentUrl);
            client.onPageFinished(web, contentUrl);
            assertEquals(View.INVISIBLE, reload.getVisibility());
            assertEquals(View.INVISIBLE, web.getVisibility());
        }

        client.onPageStarted(web, baseUrl, null);
        client.onReceivedError(web, -2, "offline", baseUrl);
        client.onPageFinished(web, baseUrl);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // A reload followed by a clean start and finish clears the error state: the page shows
        // again and the controls hide.
        reload.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageStarted(web, baseUrl, null);
        client.onPageFinished(web, baseUrl);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, reload.getVisibility());
        assertEquals(View.INVISIBLE, message.getVisibility());
    }

    @Test
    public void backWalksHistoryFirstAndStateSurvivesRecreation() {
        ActivityController<? extends Activity> controller = App.start();
        shadowOf(webView(controller.get())).pushEntryToHistory("https://site.example/visited");
        shadowOf(webView(controller.get())).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView(controller.get())).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());

        // recreate saves and restores the activity, and the WebView's history comes back with it,
        // so its current URL is the entry pushed before.
        controller.recreate();
        WebView restored = webView(controller.get());
        assertEquals("https://site.example/visited", restored.getUrl());

        // With no history left, back falls through to the default and finishes the screen.
        shadowOf(restored).setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void urlParamsReadEmptyWhenMissingAndKnowOnlyTheGamesHost() {
        UrlParams params = new UrlParams(RuntimeEnvironment.getApplication());
        assertEquals("", params.getReloadParam("https://site.example/page"));
        assertEquals("", params.getSecondPopupParam("https://site.example/?first_popup=1"));
        // A mailto URI is opaque, so getParam skips getQueryParameter and returns "" even though
        // the text holds first_popup=1.
        assertEquals("", params.getFirstPopupParam("mailto:first_popup@site.example?first_popup=1"));
        // isGamesUrl compares only the parsed host, so the games host in a path does not count. A
        // mailto URI has no host, and equalsIgnoreCase rejects that null.
        assertFalse(params.isGamesUrl("https://site.example/arcade-hub.example"));
        assertFalse(params.isGamesUrl("mailto:x@arcade-hub.example"));
    }
}
