/*
 * Shows a fixed screen from the app_deprecated_activity layout that the user cannot leave: outside
 * touches don't finish it, and Back sends the whole task to the background instead of closing it.
 */
package com.ixtavex.ypos.terminal.common.network.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtavex.ypos.terminal.R;

public class AppDeprecatedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.app_deprecated_activity);
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
