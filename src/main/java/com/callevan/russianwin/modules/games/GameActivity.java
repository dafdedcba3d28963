/*
 * Shows one web game in a WebView, loading the URL passed in the launching intent under the extra
 * key that Companion exposes. onCreate inflates the layout, applies the WebView settings and
 * client, clears cookies and wires the reload button. It loads the intent URL only on a fresh
 * start; after recreation, onRestoreInstanceState restores the WebView state saved in
 * onSaveInstanceState instead. The client callbacks share the isLoading and hasError flags to
 * switch between the progress bar, the page and the error message with its reload button.
 * Navigating to the site root closes the activity, and Back walks the WebView history before
 * leaving.
 */
package com.callevan.russianwin.modules.games;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.callevan.russianwin.R;

import java.util.HashMap;

public final class GameActivity extends AppCompatActivity {

    /**
     * Intent extra name under which callers store the game URL; onCreate reads it back through
     * Companion.getExtraUrlKey().
     */
    private static final String extraUrlKey = "EXTRA_URL";

    public static final Companion Companion = new Companion();

    /**
     * Set in onPageStarted and cleared in onPageFinished; onPageFinished reveals the page only
     * while this is true.
     */
    private boolean isLoading;

    /**
     * Set by onReceivedError so that the onPageFinished which follows keeps the error screen up
     * instead of showing the WebView; it is reset at the end of every onPageFinished.
     */
    private boolean hasError;

    /**
     * Created lazily by findCachedView, mapping a view id to the view found for it.
     */
    private HashMap viewCache;

    /**
     * Must run after setContentView, because every step looks up the WebView through
     * findCachedView. The client from createWebViewClient carries all URL routing and the loading
     * and error UI logic. Clearing the cache and history means each start has no earlier pages for
     * Back to return to.
     */
    private final void setupWebView() {
        configureWebSettings();
        ((WebView) findCachedView(R.id.web_view)).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        ((WebView) findCachedView(R.id.web_view)).setWebViewClient(createWebViewClient());

        ((WebView) findCachedView(R.id.web_view)).setWebChromeClient(new WebChromeClient() {});

        ((WebView) findCachedView(R.id.web_view)).clearCache(true);
        ((WebView) findCachedView(R.id.web_view)).clearHistory();
    }

    /**
     * Each step does a fresh findCachedView lookup, but after the first call that lookup returns
     * the same cached WebView, so every setting lands on one view. Settings take effect in order,
     * so app cache, disabled near the top and enabled near the end, ends up enabled.
     */
    private final void configureWebSettings() {
        WebView webView = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);

        WebView webView2 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings2 = webView2.getSettings();
        webSettings2.setAllowFileAccess(true);

        WebView webView3 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings3 = webView3.getSettings();
        // File access itself is allowed above, but pages loaded from file URLs may not read other
        // files or other origins.
        webSettings3.setAllowFileAccessFromFileURLs(false);

        WebView webView4 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings4 = webView4.getSettings();
        webSettings4.setAllowUniversalAccessFromFileURLs(false);

        WebView webView5 = (WebView) findCachedView(R.id.web_view);
        webView5.getSettings().setAppCacheEnabled(false);

        WebView webView6 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings5 = webView6.getSettings();
        webSettings5.setBlockNetworkImage(false);

        WebView webView7 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings6 = webView7.getSettings();
        webSettings6.setBlockNetworkLoads(false);

        WebView webView8 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings7 = webView8.getSettings();
        // Uses a cached response while its HTTP cache headers allow it and otherwise goes to the
        // network.
        webSettings7.setCacheMode(WebSettings.LOAD_DEFAULT);

        WebView webView9 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings8 = webView9.getSettings();
        webSettings8.setDatabaseEnabled(false);

        WebView webView10 = (WebView) findCachedView(R.id.web_view);
        webView10.getSettings().setGeolocationEnabled(true);

        WebView webView11 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings9 = webView11.getSettings();
        webSettings9.setJavaScriptCanOpenWindowsAutomatically(true);

        WebView webView12 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings10 = webView12.getSettings();
        webSettings10.setLoadsImagesAutomatically(true);

        WebView webView13 = (WebView) findCachedView(R.id.web_view);
        webView13.getSettings().setNeedInitialFocus(false);

        WebView webView14 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings11 = webView14.getSettings();
        webSettings11.setSaveFormData(true);

        WebView webView15 = (WebView) findCachedView(R.id.web_view);
        // Script may ask to open windows, but with multiple windows unsupported, window.open
        // navigates this same WebView.
        webView15.getSettings().setSupportMultipleWindows(false);

        WebView webView16 = (WebView) findCachedView(R.id.web_view);
        webView16.getSettings().setSupportZoom(true);

        WebView webView17 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings12 = webView17.getSettings();
        webSettings12.setDomStorageEnabled(true);

        WebView webView18 = (WebView) findCachedView(R.id.web_view);
        webView18.getSettings().setAppCacheEnabled(true);

        WebView webView19 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings13 = webView19.getSettings();
        webSettings13.setJavaScriptEnabled(true);

        WebView webView20 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings14 = webView20.getSettings();
        // Pinch zoom stays available through the built-in controls below, while the on-screen zoom
        // buttons stay hidden.
        webSettings14.setDisplayZoomControls(false);

        WebView webView21 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings15 = webView21.getSettings();
        // Together with the wide viewport below, a page with a viewport meta tag gets that width,
        // and any other page is zoomed out to fit the screen width.
        webSettings15.setLoadWithOverviewMode(true);

        WebView webView22 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings16 = webView22.getSettings();
        webSettings16.setUseWideViewPort(true);

        WebView webView23 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings17 = webView23.getSettings();
        webSettings17.setBuiltInZoomControls(true);

        WebView webView24 = (WebView) findCachedView(R.id.web_view);
        WebSettings webSettings18 = webView24.getSettings();
        // Lets game audio and video start without a tap.
        webSettings18.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Called from onCreate after setupWebView, so the WebView it passes here already exists.
     */
    private final void configureCookies() {
        CookieManager cookieManager = CookieManager.getInstance();

        // The third-party cookie switch is set per WebView and exists only from Lollipop on; older
        // releases fall back to the global accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow third party cookies
            cookieManager.setAcceptThirdPartyCookies(
                    (WebView) findCachedView(R.id.web_view), true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        // Starts each session with no stored cookies, and flush writes the emptied store to disk.
        // The null callback means completion is not awaited. Before Lollipop, stored cookies are
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Every navigation passes through handleUrl and returns true, so the WebView never follows a
     * link by itself. handleUrl either finishes the activity or calls loadUrl itself, which begins
     * a new load through onPageStarted.
     */
    private final WebViewClient createWebViewClient() {
        return new WebViewClient() {

            // Compatible with Android 7+ (N)
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL becomes an empty string, which matches none of the root
                // forms, so handleUrl loads it.
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
                return handleUrl(url);
            }

            // Older Android versions
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            // The site's home page closes the game; any other page is loaded in place
            private final boolean handleUrl(String url) {
                // Only these four exact strings match: the root over http or https, with or
                // without a trailing slash. A game path such as /fruit-cocktail, or a root URL
                // with a query, falls through to loadUrl.
                if (Intrinsics.areEqual(url, "https://arcade-hub.example/") ||
                        Intrinsics.areEqual(url, "http://arcade-hub.example/") ||
                        Intrinsics.areEqual(url, "https://arcade-hub.example") ||
                        Intrinsics.areEqual(url, "http://arcade-hub.example")) {
                    GameActivity.this.finish();
                } else {
                    ((WebView) GameActivity.this.findCachedView(R.id.web_view)).loadUrl(url);
                }
                // True tells the WebView the URL was handled here, so it does not load it a second
                // time.
                return true;
            }

            // Trace: onPageStarted sets isLoading true. On success this callback sees isLoading
            // true and hasError false and shows the page. After onReceivedError, hasError is true,
            // so the error views stay. Both flags are then reset so the next load starts clean.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                ProgressBar progressBar = (ProgressBar) GameActivity.this.findCachedView(R.id.progressBar);
                progressBar.setVisibility(View.INVISIBLE);

                if (GameActivity.this.isLoading && !GameActivity.this.hasError) {
                    WebView webView = (WebView) GameActivity.this.findCachedView(R.id.web_view);
                    webView.setVisibility(View.VISIBLE);
                    Button reloadButton = (Button) GameActivity.this.findCachedView(R.id.reload_button);
                    reloadButton.setVisibility(View.INVISIBLE);
                    TextView errorView = (TextView) GameActivity.this.findCachedView(R.id.error_message_view);
                    errorView.setVisibility(View.INVISIBLE);
                }

                GameActivity.this.hasError = false;
                GameActivity.this.isLoading = false;
            }

            // Hides any earlier error. The progress bar appears only while the WebView itself is
            // hidden, as on the first load or after an error; navigation from an already visible
            // page shows no spinner.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Button reloadButton = (Button) GameActivity.this.findCachedView(R.id.reload_button);
                reloadButton.setVisibility(View.INVISIBLE);
                TextView errorView = (TextView) GameActivity.this.findCachedView(R.id.error_message_view);
                errorView.setVisibility(View.INVISIBLE);
                WebView webView = (WebView) GameActivity.this.findCachedView(R.id.web_view);
                if (webView.getVisibility() != View.VISIBLE) {
                    ProgressBar progressBar = (ProgressBar) GameActivity.this.findCachedView(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                }
                GameActivity.this.isLoading = true;
            }

            // Replaces the page with the error message and reload button, and sets hasError so the
            // onPageFinished that follows does not show the page again.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                ProgressBar progressBar = (ProgressBar) GameActivity.this.findCachedView(R.id.progressBar);
                progressBar.setVisibility(View.INVISIBLE);
                WebView webView = (WebView) GameActivity.this.findCachedView(R.id.web_view);
                webView.setVisibility(View.INVISIBLE);
                Button reloadButton = (Button) GameActivity.this.findCachedView(R.id.reload_button);
                reloadButton.setVisibility(View.VISIBLE);
                TextView errorView = (TextView) GameActivity.this.findCachedView(R.id.error_message_view);
                errorView.setVisibility(View.VISIBLE);
                GameActivity.this.hasError = true;
            }
        };
    }

    /**
     * Each id is looked up with findViewById once and then served from viewCache. A null result is
     * stored too, but it reads back as null, so that lookup is simply repeated next time.
     */
    public View findCachedView(int viewRes) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(viewRes);
        if (view == null) {
            view = findViewById(viewRes);
            viewCache.put(viewRes, view);
        }
        return view;
    }

    /**
     * Back steps through the WebView history first, and only when there is no earlier page does
     * the activity close. Since setupWebView clears the history, the first loaded page has nothing
     * behind it.
     */
    @Override
    public void onBackPressed() {
        if (((WebView) findCachedView(R.id.web_view)).canGoBack()) {
            ((WebView) findCachedView(R.id.web_view)).goBack();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. The layout must be set before setupWebView and configureCookies look up
     * views, and the intent URL is loaded only when savedInstanceState is null. Otherwise
     * onRestoreInstanceState later gives the WebView its saved pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        setupWebView();
        configureCookies();

        ((Button) findCachedView(R.id.reload_button)).setOnClickListener(new View.OnClickListener() {
            // Reloads the current page. onPageStarted then hides the error views and shows the
            // progress bar, because the WebView is still hidden.
            @Override
            public final void onClick(View view) {
                ((WebView) GameActivity.this.findCachedView(R.id.web_view)).reload();
            }
        });

        if (savedInstanceState == null) {
            WebView webView = (WebView) findCachedView(R.id.web_view);
            Intent intent = getIntent();
            // A missing intent or extra yields null, and that null is passed straight to loadUrl.
            String url = intent != null ? intent.getStringExtra(Companion.getExtraUrlKey()) : null;
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((WebView) findCachedView(R.id.web_view)).restoreState(savedInstanceState);
    }

    /**
     * Stores the WebView back-forward list in the same bundle as the activity state, so
     * onRestoreInstanceState can rebuild it after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((WebView) findCachedView(R.id.web_view)).saveState(outState);
    }

    /**
     * Static holder for the extra key, so callers such as GamesListActivity write the URL under
     * the same name this activity reads. Its private constructor is reachable only from
     * GameActivity, which creates the single shared instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final String getExtraUrlKey() {
            return GameActivity.extraUrlKey;
        }
    }
}
