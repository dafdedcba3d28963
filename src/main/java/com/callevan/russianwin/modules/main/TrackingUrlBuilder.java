/*
 * Builds the start URL from the base URL in Preferences plus two optional query parts. Callers run
 * appendUniqueSuffix and detectTrafficPackages before buildUrl. A part stays empty if its step is
 * skipped, and the traffic part also stays empty when none of the listed packages is installed.
 * For example, a unique user with one listed package installed gets the base URL followed by
 * "&uniq=Unique&traffic=Motive".
 */
package com.callevan.russianwin.modules.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

import com.callevan.russianwin.core.Preferences;

public final class TrackingUrlBuilder {
    private final Context context;
    private final Preferences preferences;
    private String uniqueSuffix;
    private String trafficSuffix;
    private final String[] trafficPackages;

    /**
     * Returns null when the package is not installed, so callers can test for presence. Flags 0
     * asks only for the basic package info.
     */
    private PackageInfo findPackageInfo(final String packageName) {
        try {
            final PackageManager packageManager = this.context.getPackageManager();
            return packageManager.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The value always ends in one of two fixed words, chosen by the isUnique flag read at the
     * time of the call.
     */
    public final void appendUniqueSuffix() {
        this.uniqueSuffix = "&uniq=" + (this.preferences.isUnique() ? "Unique" : "Non-Unique");
    }

    // Marks the traffic as motivated when any of the listed apps is installed.
    public final void detectTrafficPackages() {
        // The loop stops at the first installed package, since one match is enough to set the
        // part.
        for (String packageName : this.trafficPackages) {
            if (this.findPackageInfo(packageName) != null) {
                this.trafficSuffix = "&traffic=Motive";
                return;
            }
        }
    }

    public final String buildUrl() {
        // The parts start with "&", so they extend a query string only if the base URL already
        // contains one.
        return this.preferences.getBaseUrl() + this.uniqueSuffix + this.trafficSuffix;
    }

    public TrackingUrlBuilder(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        this.preferences = new Preferences(this.context);
        // Both parts start empty, so buildUrl never appends "null" for a step that did not run.
        this.uniqueSuffix = "";
        this.trafficSuffix = "";
        this.trafficPackages = new String[] {"ru.tapmoney.app", "com.apppay.android", "big.prostoapp.android", "ru.appbonus.android", "com.newapp.mobileearnings.user", "ru.sometrack", "pro.uptop"};
    }
}
