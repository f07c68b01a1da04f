/*
 * Checks the outdated-client screen. Its message text is found in the window, and Back does not
 * finish the activity but moves its task to the background.
 */
package com.ixtavex.ypos.terminal.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.ArrayList;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.network.activities.AppDeprecatedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDeprecatedTest {
    /** The screen tells the client is outdated, and Back does not leave it (the task goes to the background). */
    @Test
    public void deprecatedScreenStaysOnBack() {
        AppDeprecatedActivity activity = Robolectric.buildActivity(AppDeprecatedActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole decor view for the outdated-client string. A non-empty list means the
        // message is on screen.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.seems_like_your_client_is_outdated), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Back is handled by moving the task to the background, which the shadow records.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
