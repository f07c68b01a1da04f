/*
 * Activity opened from the update notification that reads a settings intent and a launch intent
 * from its extras, starts them, and finishes at once. When it is the task root, it starts the
 * launch intent with the settings intent stacked above it, so leaving settings lands on the launch
 * screen. Otherwise it starts only the settings intent.
 */
package com.zalsavel.payments.android.readers.update;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class UpdateNotificationActivity extends Activity {

    public static final Companion Companion = UpdateNotificationActivity.Companion.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SINGLE_TOP together with CLEAR_TOP reuses an existing settings screen and removes any
        // activities opened on top of it.
        Intent settingsIntent = getIntent().getParcelableExtra("EXTRA_SETTINGS_INTENT");
        if (settingsIntent != null) {
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        Intent launchIntent = getIntent().getParcelableExtra("EXTRA_LAUNCH_INTENT");
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        if (isTaskRoot()) {
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            builder.addNextIntent(launchIntent);
            builder.addNextIntent(settingsIntent);
            startActivities(builder.getIntents());
        } else {
            startActivity(settingsIntent);
        }

        finish();
    }

    public static final class Companion {

        public static final Companion INSTANCE = new Companion();


        private Companion() {}

        /**
         * These extra keys must match the ones read in onCreate.
         */
        public final Intent newIntent(Context context, Intent settings, Intent launchIntent) {
            Intent intent = new Intent(context, UpdateNotificationActivity.class);
            intent.putExtra("EXTRA_SETTINGS_INTENT", settings);
            intent.putExtra("EXTRA_LAUNCH_INTENT", launchIntent);
            return intent;
        }
    }
}
