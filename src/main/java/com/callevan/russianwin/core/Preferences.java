package com.callevan.russianwin.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.callevan.russianwin.R;

/**
 * The app's stored flags in its SharedPreferences, and the texts and address that ship as resources.
 */
public final class Preferences {
    private static final String fileName = "preferences";
    private static final String uniqueAskedKey = "unique_asked";
    private static final String redirectingKey = "redirecting";

    private final Context context;
    private final SharedPreferences preferences;

    public Preferences(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public final String getBaseUrl() {
        return context.getString(R.string.base_url);
    }

    /**
     * True only the first time it is asked on an install; the answer is stored at once.
     */
    public final boolean isUnique() {
        if (preferences.getBoolean(uniqueAskedKey, false)) {
            return false;
        }
        preferences.edit().putBoolean(uniqueAskedKey, true).apply();
        return true;
    }

    public final void setRedirecting(boolean redirecting) {
        preferences.edit().putBoolean(redirectingKey, redirecting).apply();
    }

    public final String getFirstPopupData() {
        return context.getString(R.string.first_popup_text);
    }

    public final String getSecondPopupData() {
        return context.getString(R.string.second_popup_text);
    }
}
