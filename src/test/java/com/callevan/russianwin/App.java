package com.callevan.russianwin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.callevan.russianwin.modules.launch.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Does the host's part for tests and the start: starts the app and each activity it starts. */
public final class App {
    private App() {
    }

    /** Starts LaunchActivity as the launcher would, and follows the activities it starts. */
    public static ActivityController<? extends Activity> start() {
        // The host plays whatever data source the app hands its media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return follow();
    }

    /** Creates and shows each activity that was started since, in turn; returns the last one. */
    public static ActivityController<? extends Activity> follow() {
        ActivityController<? extends Activity> controller = null;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            controller = Robolectric.buildActivity(activityClass(next), next).setup();
        }
        return controller;
    }

    /** Follows a link in the activity's WebView as a tap on it would. */
    public static ActivityController<? extends Activity> tap(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.web_view);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        return follow();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
