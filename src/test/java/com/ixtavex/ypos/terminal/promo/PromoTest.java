/*
 * Starts the promo screen with a promo passed as a JSON string under the key extra_promo, then
 * checks that the promo's name becomes both the window title and the promo_title text, and its
 * description the promo_details text.
 */
package com.ixtavex.ypos.terminal.promo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.promo.activities.PromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    @Test
    public void promoPageShowsThePromoOfItsIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromoActivity.class)
                .putExtra("extra_promo", "{\"name\":\"Summer deal\",\"description\":\"Two coffees for one\"}");
        // setup() takes the activity through create, start and resume, so its views are inflated
        // before they are looked up.
        PromoActivity activity = Robolectric.buildActivity(PromoActivity.class, intent).setup().get();
        // Runs whatever is posted to the main looper, so a title or text set in a posted step is
        // in place before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals("Summer deal", activity.getTitle().toString());
        assertEquals("Summer deal", ((TextView) activity.findViewById(R.id.promo_title)).getText().toString());
        assertEquals("Two coffees for one", ((TextView) activity.findViewById(R.id.promo_details)).getText().toString());
    }
}
