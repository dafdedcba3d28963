/*
 * Starts MainActivity and finishes itself at once, so it never stays on the back stack and Back
 * from the main screen leaves the app.
 */
package com.callevan.russianwin.modules.launch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.callevan.russianwin.modules.main.MainActivity;

public final class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }
}
