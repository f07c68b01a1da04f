/*
 * Unit tests of PinPadView placed in a bare activity, with keys found by their text and clicked.
 * One test checks that the code listener fires once, when the fourth digit is entered, and ignores
 * a fifth digit; the back key then removes the last digit. The other checks that the Login action
 * is enabled only once four digits are in, and that clicking it reports the entered text.
 */
package com.ixtavex.ypos.terminal.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.pin.views.PinPadView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinPadViewTest {

    private static View key(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // EditText is skipped because it is a TextView whose content could equal a key's text.
            if (child instanceof TextView && !(child instanceof EditText) && text.equals(((TextView) child).getText().toString())) return child;
            if (child instanceof ViewGroup) {
                View found = key((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static PinPadView pad(boolean showActions) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PinPadView pad = new PinPadView(activity, false, true, showActions);
        activity.setContentView(pad);
        return pad;
    }

    @Test
    public void fourKeysGiveTheCodeAndBackRemovesOne() {
        PinPadView pad = pad(false);
        List<String> codes = new ArrayList<>();
        pad.setOnCodeEnteredListener(code -> codes.add(code.toString()));
        // Five keys but one code: it is reported after the fourth key as 2292, and the fifth 2
        // leaves the text at four digits, so back then gives 229.
        for (String k : new String[] {"2", "2", "9", "2", "2"}) key(pad, k).performClick();
        assertEquals(List.of("2292"), codes);
        ((ViewGroup) pad.getChildAt(pad.getChildCount() - 1)).getChildAt(0).performClick();
        assertEquals("229", pad.getText());
    }

    @Test
    public void actionsStayDisabledUntilFourDigits() {
        PinPadView pad = pad(true);
        List<String> logins = new ArrayList<>();
        pad.setOnLoginPressedListener(() -> logins.add(pad.getText()));
        Button login = (Button) key(pad, "Login");
        for (String k : new String[] {"1", "1", "1"}) key(pad, k).performClick();
        // Three digits are still one short, so Login stays disabled.
        assertFalse(login.isEnabled());
        key(pad, "1").performClick();
        assertTrue(login.isEnabled());
        login.performClick();
        assertEquals(List.of("1111"), logins);
    }
}
