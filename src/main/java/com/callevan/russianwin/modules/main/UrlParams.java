package com.callevan.russianwin.modules.main;

import android.content.Context;
import android.net.Uri;

/**
 * Reads the query parameters by which the tracking page steers the app. A missing parameter, or a
 * URL that carries no query, reads as "".
 */
public final class UrlParams {
    private static final String gamesHost = "arcade-hub.example";

    public UrlParams(Context context) {
    }

    public final String getReloadParam(String url) {
        return getParam(url, "reload");
    }

    public final String getFirstPopupParam(String url) {
        return getParam(url, "first_popup");
    }

    public final String getSecondPopupParam(String url) {
        return getParam(url, "second_popup");
    }

    public final boolean isGamesUrl(String url) {
        return gamesHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    private String getParam(String url, String name) {
        Uri uri = Uri.parse(url);
        String value = uri.isHierarchical() ? uri.getQueryParameter(name) : null;
        return value != null ? value : "";
    }
}
