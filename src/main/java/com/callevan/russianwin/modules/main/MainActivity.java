/*
 * Hosts a WebView that first loads a URL built by TrackingUrlBuilder and then routes every link
 * through its own handler. onCreate sets the layout and applies settings, clients and cookie
 * policy. It loads the URL only on a fresh start, because a restored start gets its pages back
 * from the saved bundle. The isLoading and hasError flags, driven by the WebViewClient callbacks,
 * decide which of the web view, progress bar, reload button and error text is visible. A followed
 * link may instead reload the tracking URL, show or hide two popups, or leave for the games list.
 * Views are reached through findCachedView, which remembers each lookup.
 */
package com.callevan.russianwin.modules.main;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.callevan.russianwin.R;
import com.callevan.russianwin.core.Preferences;
import com.callevan.russianwin.modules.games.GamesListActivity;
import com.dialogs.popups.PopupController;

import java.util.HashMap;

public final class MainActivity extends AppCompatActivity {

    /**
     * True from onPageStarted until the next onPageFinished.
     */
    private boolean isLoading;
    /**
     * Set by onReceivedError. onPageFinished reads it before clearing it, so a failed load leaves
     * the web view hidden until a later load finishes with no error.
     */
    private boolean hasError;
    /**
     * Map from view id to View. It is created on first use and filled by findCachedView.
     */
    private HashMap viewCache;

    /**
     * Each delegate builds its object on first getValue, which happens only from page callbacks
     * and link handling, after onCreate.
     */
    private final Lazy popupControllerDelegate;
    private final Lazy preferencesDelegate;

    public MainActivity() {
        this.popupControllerDelegate = LazyKt.lazy(new Function0() {
            public final PopupController create() {
                return new PopupController(MainActivity.this);
            }

            @Override
            public Object invoke() { return create(); }
        });
        this.preferencesDelegate = LazyKt.lazy(new Function0() {
            public final Preferences create() {
                return new Preferences(MainActivity.this);
            }

            @Override
            public Object invoke() {
                return create();
            }
        });
    }



    private final PopupController getPopupController() {
        return (PopupController)popupControllerDelegate.getValue();
    }

    private final Preferences getPreferences() {
        return (Preferences)preferencesDelegate.getValue();
    }

    // Error pages for URLs that carry "content=1" do not show the reload controls.
    private final boolean checkContentUrl(final String url) {
        // Both the plain and the percent-encoded form are matched, and the match is case-sensitive
        // because ignoreCase is false. For example, both "?x=1&content=1" and "?r=a%26content%3D1"
        // match, but "Content=1" does not.
        return StringsKt.contains(url, "content=1" , false) || StringsKt.contains(url, "content%3D1" , false);
    }

    /**
     * A new builder is made on each call, so the current Preferences values are read every time.
     * Both suffix steps must run before buildUrl, or their parts come out empty.
     */
    private final void loadTrackingUrl() {
        final TrackingUrlBuilder builder = new TrackingUrlBuilder(this);
        builder.appendUniqueSuffix();
        builder.detectTrafficPackages();
        ((WebView)this.findCachedView(R.id.web_view)).loadUrl(builder.buildUrl());
    }

    private final void setupWebView() {
        // Settings go on first, then the scroll style and the two clients. The cache and history
        // are cleared last, so a new activity starts with no stored pages.
        this.configureWebSettings();
        final WebView web_view = (WebView)findCachedView(R.id.web_view);
        Intrinsics.checkExpressionValueIsNotNull(web_view, "web_view");
        web_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final WebView web_view2 = (WebView)findCachedView(R.id.web_view);
        Intrinsics.checkExpressionValueIsNotNull(web_view2, "web_view");
        web_view2.setWebViewClient(this.createWebViewClient());
        final WebView web_view3 = (WebView)findCachedView(R.id.web_view);
        Intrinsics.checkExpressionValueIsNotNull(web_view3, "web_view");
        web_view3.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // Logs each JavaScript console message with its line and source. Returning true
                // marks the message as handled by this client.
                Log.d("MyApplication", ((consoleMessage != null) ? consoleMessage.message() : null) + " -- From line " + ((consoleMessage != null) ? consoleMessage.lineNumber() : null) + " of " + ((consoleMessage != null) ? consoleMessage.sourceId() : null));
                return true;
            }
        });
        ((WebView)this.findCachedView(R.id.web_view)).clearCache(true);
        ((WebView)this.findCachedView(R.id.web_view)).clearHistory();
    }

    /**
     * Each setting is set through a fresh getSettings call. When a setting is set twice, the later
     * call wins, so the app cache ends up enabled. JavaScript and DOM storage are on, file access
     * is off, content access is on, and saved form data is kept.
     */
    private final void configureWebSettings() {
        WebSettings settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setAllowContentAccess(true);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setAllowFileAccess(false);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setAllowFileAccessFromFileURLs(false);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setAllowUniversalAccessFromFileURLs(false);
        ((WebView)this.findCachedView(R.id.web_view)).getSettings().setAppCacheEnabled(false);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setBlockNetworkImage(false);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setBlockNetworkLoads(false);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setDatabaseEnabled(false);
        ((WebView)this.findCachedView(R.id.web_view)).getSettings().setGeolocationEnabled(true);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setLoadsImagesAutomatically(true);
        ((WebView)this.findCachedView(R.id.web_view)).getSettings().setNeedInitialFocus(false);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setSaveFormData(true);
        ((WebView)this.findCachedView(R.id.web_view)).getSettings().setSupportMultipleWindows(false);
        ((WebView)this.findCachedView(R.id.web_view)).getSettings().setSupportZoom(true);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setDomStorageEnabled(true);
        ((WebView)this.findCachedView(R.id.web_view)).getSettings().setAppCacheEnabled(true);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setJavaScriptEnabled(true);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setDisplayZoomControls(false);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        // Together with a wide viewport, overview mode lays the page out at its own viewport width
        // and then zooms out so it fits the screen.
        settings.setLoadWithOverviewMode(true);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        settings.setUseWideViewPort(true);
        settings = ((WebView)this.findCachedView(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
        // Built-in zoom with display controls off keeps pinch zoom but hides the on-screen zoom
        // buttons.
        settings.setBuiltInZoomControls(true);
    }

    /**
     * Runs before the first load in onCreate. On Lollipop and later it allows third-party cookies
     * for this web view and then wipes and flushes the cookie store, so the tracking page starts
     * with no cookies. Earlier versions only turn cookies on.
     */
    private final void setupCookies() {
        final CookieManager instance = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            instance.setAcceptThirdPartyCookies((WebView)this.findCachedView(R.id.web_view), true);
        else
            instance.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removal runs asynchronously, and the null argument means no completion callback.
            // flush then writes the store to persistent storage.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads feed handleUrl. Returning true stops the WebView
     * from loading the URL on its own, so every navigation goes through handleUrl.
     */
    private final WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
                final Uri uri;
                String url = "";
                // url stays "" when the request or its URL is null, or when the string form is
                // null, so handleUrl always gets a non-null string.
                if (webResourceRequest != null && (uri = webResourceRequest.getUrl()) != null && (url = uri.toString()) == null)
                    url = "";
                Intrinsics.checkExpressionValueIsNotNull(url, "url");
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                Intrinsics.checkParameterIsNotNull(webView, "view");
                Intrinsics.checkParameterIsNotNull(url, "url");
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(final WebView webView, final String url) {
                super.onPageFinished(webView, url);
                // Any finished page ends the redirect state that handleUrl sets before reloading
                // the tracking URL.
                MainActivity.this.getPreferences().setRedirecting(false);
                final ProgressBar progressBar = (ProgressBar)findCachedView(R.id.progressBar);
                Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressBar");
                progressBar.setVisibility(View.INVISIBLE);
                // The page is revealed only for a load that started and had no error. After a
                // failed load the web view stays hidden behind the error controls.
                if (MainActivity.this.isLoading && !MainActivity.this.hasError) {
                    final WebView web_view = (WebView)findCachedView(R.id.web_view);
                    Intrinsics.checkExpressionValueIsNotNull(web_view, "web_view");
                    web_view.setVisibility(View.VISIBLE);
                    final Button reload_button = (Button)findCachedView(R.id.reload_button);
                    Intrinsics.checkExpressionValueIsNotNull(reload_button, "reload_button");
                    reload_button.setVisibility(View.INVISIBLE);
                    final TextView error_message_view = (TextView)findCachedView(R.id.error_message_view);
                    Intrinsics.checkExpressionValueIsNotNull(error_message_view, "error_message_view");
                    error_message_view.setVisibility(View.INVISIBLE);
                }
                // Both flags are reset here so the next load is judged on its own.
                MainActivity.this.hasError = false;
                MainActivity.this.isLoading = false;
            }

            @Override
            public void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                final Button reload_button = (Button)findCachedView(R.id.reload_button);
                Intrinsics.checkExpressionValueIsNotNull(reload_button, "reload_button");
                reload_button.setVisibility(View.INVISIBLE);
                final TextView error_message_view = (TextView)findCachedView(R.id.error_message_view);
                Intrinsics.checkExpressionValueIsNotNull(error_message_view, "error_message_view");
                error_message_view.setVisibility(View.INVISIBLE);
                final WebView web_view = (WebView)findCachedView(R.id.web_view);
                Intrinsics.checkExpressionValueIsNotNull(web_view, "web_view");
                // The progress bar shows only while the web view is hidden, for example after an
                // error. Later navigations keep the old page on screen and show no spinner.
                if (web_view.getVisibility() != View.VISIBLE) {
                    final ProgressBar progressBar = (ProgressBar)findCachedView(R.id.progressBar);
                    Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressBar");
                    progressBar.setVisibility(View.VISIBLE);
                }
                MainActivity.this.isLoading = true;
            }

            @Override
            public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                final ProgressBar progressBar = (ProgressBar)findCachedView(R.id.progressBar);
                Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressBar");
                progressBar.setVisibility(View.INVISIBLE);
                final WebView web_view = (WebView)findCachedView(R.id.web_view);
                Intrinsics.checkExpressionValueIsNotNull(web_view, "web_view");
                web_view.setVisibility(View.INVISIBLE);
                // A null failingUrl becomes "", which never matches, so the reload button and
                // error text are shown. Content URLs hide the page but show no controls.
                if (!MainActivity.this.checkContentUrl((failingUrl != null) ? failingUrl : "")) {
                    final Button reload_button = (Button)findCachedView(R.id.reload_button);
                    Intrinsics.checkExpressionValueIsNotNull(reload_button, "reload_button");
                    reload_button.setVisibility(View.VISIBLE);
                    final TextView error_message_view = (TextView)findCachedView(R.id.error_message_view);
                    Intrinsics.checkExpressionValueIsNotNull(error_message_view, "error_message_view");
                    error_message_view.setVisibility(View.VISIBLE);
                }
                MainActivity.this.hasError = true;
            }

            // The checks run in a fixed order. A non-blank reload value wins and returns before
            // the popups are touched. Otherwise each popup is shown or hidden on its own, then a
            // games URL leaves the activity, and anything else loads in this view. For example, a
            // URL with both a reload value and a first-popup value only reloads the tracking URL
            // and leaves the popups as they were.
            private boolean handleUrl(String url) {
                final UrlParams urlParams = new UrlParams(MainActivity.this);
                if (!StringsKt.isBlank(urlParams.getReloadParam(url))) {
                    MainActivity.this.getPreferences().setRedirecting(true);
                    MainActivity.this.loadTrackingUrl();
                    return true;
                }
                if (!StringsKt.isBlank(urlParams.getFirstPopupParam(url))) {
                    // The popup content comes from Preferences, not from the URL. The URL only
                    // decides whether the popup is shown.
                    MainActivity.this.getPopupController().showFirstPopup(MainActivity.this.getPreferences().getFirstPopupData());
                } else {
                    MainActivity.this.getPopupController().hideFirstPopup();
                }
                if (!StringsKt.isBlank(urlParams.getSecondPopupParam(url))) {
                    MainActivity.this.getPopupController().showSecondPopup(MainActivity.this.getPreferences().getSecondPopupData());
                } else {
                    MainActivity.this.getPopupController().hideSecondPopup();
                }
                if (urlParams.isGamesUrl(url)) {
                    // The redirect state is cleared before leaving, because this page's
                    // onPageFinished will not follow.
                    MainActivity.this.getPreferences().setRedirecting(false);
                    MainActivity.this.openGamesList();
                    return true;
                }
                ((WebView)MainActivity.this.findCachedView(R.id.web_view)).loadUrl(url);
                return true;
            }
        };
    }

    /**
     * The activity finishes after starting the games list, so Back from there does not return to
     * the web page.
     */
    private final void openGamesList() {
        final Intent intent = new Intent(this, GamesListActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * The first call for an id runs findViewById and stores the result, and later calls return the
     * stored view. A null result is stored too, but since get then returns null the lookup simply
     * runs again. Calls must come after setContentView to find anything.
     */
    public View findCachedView(int viewRes) {
        if (this.viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(viewRes);
        if (view == null) {
            view = this.findViewById(viewRes);
            viewCache.put(viewRes, view);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history. Only when there is none does the default
        // behaviour finish the activity.
        if (((WebView)this.findCachedView(R.id.web_view)).canGoBack()) {
            ((WebView)this.findCachedView(R.id.web_view)).goBack();
        } else  {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before setupWebView and setupCookies, because both reach their
        // views through findCachedView.
        this.setContentView(R.layout.activity_web);
        this.setupWebView();
        this.setupCookies();
        ((Button)this.findCachedView(R.id.reload_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ((WebView)findCachedView(R.id.web_view)).reload();
            }
        });
        // A non-null bundle means a restored start. Its pages come back in onRestoreInstanceState,
        // so loading the tracking URL here would replace them.
        if (bundle == null) {
            this.loadTrackingUrl();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Refills the WebView history from what onSaveInstanceState stored. This runs after
        // onCreate, which skipped the initial load for this bundle.
        super.onRestoreInstanceState(bundle);
        ((WebView)this.findCachedView(R.id.web_view)).restoreState(bundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Stores the WebView's back/forward list in the same bundle, for onRestoreInstanceState to
        // read back.
        super.onSaveInstanceState(bundle);
        ((WebView)this.findCachedView(R.id.web_view)).saveState(bundle);
    }
}
