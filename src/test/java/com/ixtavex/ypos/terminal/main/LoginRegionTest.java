/*
 * Drives the login screen under Robolectric to check the server-region choice. A fresh backend
 * selection and logout bring the main activity to its login fragment, and then the region label's
 * popup menu is used to pick two regions in turn. After each pick the test checks the selected
 * endpoint's id, the label's text, which legal link is hidden, and the URL that each visible
 * link's page dialog loads. Picking a region means finding the popup row by its text across every
 * window root, and each link is checked by reading the WebView of the dialog it opens.
 */
package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.core.AgreementUrls;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The login screen's server-region choice, and the legal pages of the chosen region. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegionTest {
    @Test
    public void chosenRegionIsSelectedAndItsLegalPagesOpen() throws Exception {
        // Select and logout come before open, so the activity starts signed out and lands on the
        // login fragment; waitFor polls for up to 20 s until that fragment shows.
        PosBackend.select();
        PosAccount.logout(null);
        MainActivity activity = PosBackend.open(null).get();
        MainActivityTest.waitFor(activity, "LoginFragment");
        TextView region = activity.findViewById(R.id.endpoint_label);
        View license = activity.findViewById(R.id.software_license);
        View agreement = activity.findViewById(R.id.user_agreement);

        // Russia maps to endpoint id 0 and hides the software-license link, so only the agreement
        // link is opened; Europe below maps to id 2 and hides the agreement link instead.
        choose(region, activity.getString(R.string.russia));
        assertEquals(0, ServerEndpoints.getSelected().id);
        assertEquals(activity.getString(R.string.russia), region.getText().toString());
        assertEquals(View.GONE, license.getVisibility());
        assertEquals(AgreementUrls.vendorRu.termsOfUseUrl, openedPage(agreement));

        choose(region, activity.getString(R.string.europa));
        assertEquals(2, ServerEndpoints.getSelected().id);
        assertEquals(activity.getString(R.string.europa), region.getText().toString());
        assertEquals(View.GONE, agreement.getVisibility());
        assertEquals(AgreementUrls.vendor.termsUrl, openedPage(license));
        assertEquals(AgreementUrls.vendor.privacyUrl, openedPage(activity.findViewById(R.id.privacy_and_security)));
    }

    /** Taps the label, then the row of its popup menu that shows the text. */
    private static void choose(View label, String text) {
        label.performClick();
        // The popup is shown through posted work, so the looper must run before its window can be
        // searched.
        ShadowLooper.idleMainLooper();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The popup menu has its own window rather than sitting in the activity's view tree, so
        // every registered root is searched.
        for (String name : windows.getViewRootNames()) {
            ArrayList<View> found = new ArrayList<>();
            windows.getRootView(name).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // Climbs from the first view showing the text until its parent is a ListView; that
            // ancestor is the row, which the list can then click by its position and id.
            for (View row = found.isEmpty() ? null : found.get(0); row != null; row = (View) row.getParent()) {
                if (row.getParent() instanceof ListView) {
                    ListView list = (ListView) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no popup row " + text);
    }

    /**
     * Taps the link and gives the URL that the page dialog's WebView loads (the newest showing
     * dialog with a WebView: the latest dialog may be another one).
     */
    private static String openedPage(View link) throws InterruptedException {
        link.performClick();
        Dialog dialog = Screen.dialogHolding(R.id.webview);
        WebView page = dialog.findViewById(R.id.webview);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // the page loads 300 ms after it shows
        // The dialog is dismissed once its page has loaded, so the page dialogs of later taps do
        // not pile up on screen.
        dialog.dismiss();
        return Shadows.shadowOf(page).getLastLoadedUrl();
    }
}
