/*
 * Builds a PIN pad in code: a masked passcode field that holds up to four characters, four rows of
 * keys (digits plus backspace), and optionally a row of action buttons. Digit keys append to the
 * field through onClick, backspace trims it, and the inner PasscodeWatcher reacts to every change
 * of the field's text. With actions shown, four digits enable the action row, and each action
 * button calls the Action0 given to its setter. Without actions, the four digits go to the
 * code-entered listener instead. The windowed flag, fixed at construction, picks a 360dp-tall
 * variant with no logo or background and with windowed key drawables.
 */
package com.ixtavex.ypos.terminal.pin.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.ThemeUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.views.BaseTextView;
import com.ixtavex.ypos.terminal.common.views.CenteredTextView;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.common.views.SpacerView;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.theme.ThemeResources;

import java.util.Locale;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * The view is only built through the four-argument constructor, and the lint suppression covers
 * the missing standard View constructors, so it cannot be inflated from layout XML.
 */
@SuppressLint("ViewConstructor")
public class PinPadView extends LinearLayout implements View.OnClickListener {

    private final Boolean windowed;
    private LinearLayout actionRow;
    private EditText passcodeField;
    private ImageView logoImage;
    /**
     * Read by PasscodeWatcher to choose between enabling actionRow and calling its listener, so it
     * must match whether buildLayout created actionRow.
     */
    private boolean showActions;
    private Action0 loginListener;
    private Action0 breakListener;
    private Action0 clockInListener;
    private Action0 clockOutListener;
    private Action0 logoutListener;
    /**
     * One watcher is created in buildLayout, and both setOnCodeEnteredListener and
     * setPasscodeListener write into its single listener slot, so the later call wins.
     */
    private PasscodeWatcher passcodeWatcher;
    private boolean noBackground;

    /**
     * All children are built here and the flags are not read again to rebuild them, so the variant
     * cannot change afterwards; noBackground and showActions must be assigned before buildLayout
     * because it reads them from the fields.
     */
    public PinPadView(final Context context, boolean windowed, boolean noBg, boolean showActions) {
        super(context);
        this.windowed = windowed;
        this.noBackground = noBg;
        this.showActions = showActions;
        buildLayout(context, windowed);
    }

    private void buildLayout(Context context, boolean windowed) {
        final int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The windowed variant gets a fixed 360dp height, and the full-screen variant fills its
        // parent.
        final int height = windowed ? DeviceUtils.dpToPx(360) : ViewGroup.LayoutParams.MATCH_PARENT;

        setLayoutParams(new LinearLayout.LayoutParams(width, height));
        setOrientation(VERTICAL);

        // Only the full-screen variant gets the terminal background, and only when noBg was false.
        if (!windowed && !noBackground)
            setBackgroundResource(R.drawable.app_bg_terminal);

        setGravity(Gravity.CENTER);

        if (!windowed) {
            logoImage = new ImageView(context);
            LinearLayout.LayoutParams logoImagelayoutParams = new LinearLayout.LayoutParams(
                    DeviceUtils.dpToPx(220),
                    DeviceUtils.dpToPx(92));
            logoImagelayoutParams.bottomMargin = DeviceUtils.dpToPx(4);
            logoImage.setLayoutParams(logoImagelayoutParams);
            logoImage.setImageResource(ThemeResources.getLogo(ThemeResources.PHONE_PIN_LOCK));
            addView(logoImage);
        }

        passcodeField = new EditText(context);
        passcodeField.setSingleLine();

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.pin_text_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.bottomMargin = DeviceUtils.dpToPx(16);

        passcodeField.setLayoutParams(textLayoutParams);
        passcodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passcodeField.setGravity(Gravity.CENTER);
        // Disabled so the field cannot take focus or typed input and its text only changes through
        // the on-screen keys; append and setText still work on a disabled EditText.
        passcodeField.setEnabled(false);
        passcodeField.setTextAppearance(context, ThemeUtils.getThemeResId(context, R.attr.yp_auth_edit_text_style));
        passcodeField.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.pin_text_size));
        Drawable background = passcodeField.getBackground();
        // mutate() gives this field its own drawable state, so the white tint does not spread to
        // other views that share the same background drawable.
        background.mutate().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        passcodeField.setHint(R.string.passcode_hint);

        // The watcher starts with no listener; afterTextChanged checks for null before calling it.
        passcodeWatcher = new PasscodeWatcher(null);

        // Registered before any key exists, so every change made in code (appends, backspace and
        // reset) passes through the watcher.
        passcodeField.addTextChangedListener(passcodeWatcher);

        addView(passcodeField);

        LinearLayout keyRow1 = new LinearLayout(context);
        // Key rows are 210dp wide when windowed and 230dp otherwise.
        int rowWidth = windowed ? DeviceUtils.dpToPx(210) : DeviceUtils.dpToPx(230);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(rowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        keyRow1.setLayoutParams(rowLayoutParams);
        keyRow1.setOrientation(HORIZONTAL);
        keyRow1.setGravity(Gravity.CENTER);
        keyRow1.addView(createKeyButton(context, "1", windowed));
        keyRow1.addView(createKeyButton(context, "2", windowed));
        keyRow1.addView(createKeyButton(context, "3", windowed));

        LinearLayout keyRow2 = new LinearLayout(context);
        keyRow2.setOrientation(HORIZONTAL);
        // All four key rows share one params object, so changing it changes the width of every
        // row.
        keyRow2.setLayoutParams(rowLayoutParams);
        keyRow2.addView(createKeyButton(context, "4", windowed));
        keyRow2.addView(createKeyButton(context, "5", windowed));
        keyRow2.addView(createKeyButton(context, "6", windowed));

        LinearLayout keyRow3 = new LinearLayout(context);
        keyRow3.setOrientation(HORIZONTAL);
        keyRow3.setLayoutParams(rowLayoutParams);
        keyRow3.addView(createKeyButton(context, "7", windowed));
        keyRow3.addView(createKeyButton(context, "8", windowed));
        keyRow3.addView(createKeyButton(context, "9", windowed));


        LinearLayout keyRow4 = new LinearLayout(context);
        keyRow4.setOrientation(HORIZONTAL);
        keyRow4.setLayoutParams(rowLayoutParams);
        keyRow4.setGravity(Gravity.CENTER_VERTICAL);

        SpacerView spacer = new SpacerView(context);
        // A spacer with weight 1 fills the third cell, so 0 stays in the middle column under 8, as
        // in the rows above.
        LinearLayout.LayoutParams spacerlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
        spacer.setLayoutParams(spacerlp);
        // Margins set after setLayoutParams still apply, because the view keeps the same params
        // object and is not laid out until it is added.
        spacerlp.bottomMargin = DeviceUtils.dpToPx(4);
        spacerlp.topMargin = DeviceUtils.dpToPx(4);
        spacerlp.leftMargin = DeviceUtils.dpToPx(4);
        spacerlp.rightMargin = DeviceUtils.dpToPx(4);

        Button zeroButton = createKeyButton(context, "0", windowed);

        CenteredTextView backButton = new CenteredTextView(context);
        LinearLayout.LayoutParams backButtonlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
        backButton.setLayoutParams(backButtonlp);
        backButtonlp.bottomMargin = DeviceUtils.dpToPx(4);
        backButtonlp.topMargin = DeviceUtils.dpToPx(4);
        backButtonlp.leftMargin = DeviceUtils.dpToPx(4);
        backButtonlp.rightMargin = DeviceUtils.dpToPx(4);

        if (!windowed) {
            backButton.setBackgroundResource(R.drawable.pin_button);
            backButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_arrow_white_24, 0, 0, 0);
        } else {
            backButton.setBackgroundResource(R.drawable.pin_button_windowed);
            backButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_arrow_back, 0, 0, 0);
        }

        // Backspace has its own handler and does not go through the shared onClick.
        backButton.setOnClickListener(this::onBackspaceClicked);

        // The order (back, 0, spacer) puts backspace in the left column.
        keyRow4.addView(backButton);
        keyRow4.addView(zeroButton);
        keyRow4.addView(spacer);

        addView(keyRow1);
        addView(keyRow2);
        addView(keyRow3);
        addView(keyRow4);

        if (showActions) {
            actionRow = new LinearLayout(context);
            // The weight sum is 5, while the row holds four buttons, or one in kitchen builds.
            actionRow.setWeightSum(5);
            actionRow.setOrientation(HORIZONTAL);
            actionRow.setGravity(Gravity.CENTER);

            // Kitchen builds get only the login button.
            if (!BuildFlags.isKitchen()) {
                actionRow.addView(createActionButton(context, R.string.str_break, windowed, this::onBreakClicked));
                Button clockOutButton = createActionButton(context, R.string.clock_out, windowed, this::onClockOutClicked);
                // In a Russian locale the clock-out label is set to 12sp; setTextSize(float) reads
                // the value as sp.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
                    clockOutButton.setTextSize(12f);
                actionRow.addView(clockOutButton);
                actionRow.addView(createActionButton(context, R.string.clock_in, windowed, this::onClockInClicked));
            }
            actionRow.addView(createActionButton(context, R.string.login, windowed, this::onLoginClicked));

            addView(actionRow, LayoutParamsFactory.create(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0.f, 16.f, 0.f, 0.f));
            // Actions start disabled; PasscodeWatcher enables them once the field holds four
            // characters.
            setEnabledRecursive(actionRow, false);
        }
    }

    /**
     * Drops the last character, so "123" becomes "12"; an empty field is left alone. setText fires
     * the watcher, so going below four characters disables the action row again.
     */
    private void onBackspaceClicked(View view) {
        final Editable oldValue = passcodeField.getText();
        if (oldValue.length() > 0) {
            final CharSequence newValue = oldValue.subSequence(0, oldValue.length() - 1);
            passcodeField.setText(newValue);
        }
    }

    /**
     * Calls the Action0 stored by setOnBreakPressedListener, which has no default, so the setter
     * must be called before the button can be pressed; the same holds for the three handlers
     * below.
     */
    private void onBreakClicked(View view) {
        breakListener.call();
    }

    private void onClockOutClicked(View view) {
        clockOutListener.call();
    }

    private void onClockInClicked(View view) {
        clockInListener.call();
    }

    private void onLoginClicked(View view) {
        loginListener.call();
    }

    /**
     * Starts from a digit key and then replaces its params, background, text appearance and click
     * listener. Replacing the listener means pressing an action never appends its label to the
     * passcode.
     */
    private Button createActionButton(Context context, int text, boolean windowed, OnClickListener onClick) {
        final Button button = createKeyButton(context, context.getString(text), windowed);

        //put extra margin for buttons separation

        button.setLayoutParams(LayoutParamsFactory.create(75, 75,
                0, 4, 4, 4, 4));

        button.setOnClickListener(onClick);
        button.setBackgroundResource(R.drawable.pin_button_accent_round);
        button.setTextAppearance(context, R.style.PinActionButtonTextAppearence);
        return button;
    }

    /**
     * Returns early when the view already has the requested state, and its children are then not
     * visited. Otherwise it sets the state and recurses into each child of a ViewGroup.
     */
    private static void setEnabledRecursive(View view, boolean enabled) {
        if (view == null || view.isEnabled() == enabled)
            return;

        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = group.getChildAt(i);
                setEnabledRecursive(child, enabled);
            }
        }
    }



    /**
     * Zero width with weight 1 splits a row equally among its three cells; the listener routes
     * presses to onClick.
     */
    private Button createKeyButton(Context context, String text, boolean windowed) {
        final Button button = new Button(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
        lp.bottomMargin = DeviceUtils.dpToPx(4);
        lp.topMargin = DeviceUtils.dpToPx(4);
        lp.leftMargin = DeviceUtils.dpToPx(4);
        lp.rightMargin = DeviceUtils.dpToPx(4);
        button.setLayoutParams(lp);
        button.setText(text);

        if (!windowed) {
            button.setBackgroundResource(R.drawable.pin_button);
            button.setTextAppearance(context, R.style.PinButtonTextAppearence);
        } else {
            button.setBackgroundResource(R.drawable.pin_button_windowed);
            button.setTextAppearance(context, R.style.PinButtonTextAppearenceWindowed);
        }

        button.setOnClickListener(this);
        return button;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Ignores the pressed state
    }

    /**
     * Only Button views append their label, and the four-character cap makes a press on a full
     * field do nothing: with "1234" shown, pressing 5 is ignored. Since the field is disabled,
     * this is the only path by which it grows.
     */
    @Override
    public void onClick(final View v) {
        if (v instanceof Button) {
            if (passcodeField.getText().length() < 4) {
                passcodeField.append(((Button) v).getText());
            }
        }
    }

    /**
     * Fills the same watcher slot as setPasscodeListener; the handler is only called when
     * showActions is false.
     */
    public void setOnCodeEnteredListener(Action1<CharSequence> handler) {
        passcodeWatcher.setListener(handler::call);
    }

    /**
     * Clearing runs 200 ms later through ThreadUtils, not at once.
     */
    public void scheduleReset(boolean noError) {
        ThreadUtils.runDelayed(() -> reset(noError), 200);
    }

    /**
     * setText("") passes through the watcher, so with actions shown the length of 0 disables the
     * action row.
     */
    private void reset(boolean noError) {
        // clear out old data
        passcodeField.setText("");

        // The extra text style is applied only on the error path.
        if (!noError) {
            DeviceUtils.applyTextStyle(passcodeField, 2f, 0);
        }
    }

    public void setOnLogoutPressedListener(Action0 handler) {
        logoutListener = handler;
    }

    public void setOnClockInPressedListener(Action0 handler) {
        clockInListener = handler;
    }

    public void setOnClockOutPressedListener(Action0 handler) {
        clockOutListener = handler;
    }

    public void setOnBreakPressedListener(Action0 handler) {
        breakListener = handler;
    }

    public void setOnLoginPressedListener(Action0 handler) {
        loginListener = handler;
    }

    /**
     * Returns the characters entered so far, at most four of them.
     */
    public String getText() {
        return passcodeField.getText().toString();
    }

    public void setPasscodeListener(Action1<CharSequence> listener) {
        passcodeWatcher.setListener(listener);
    }

    /**
     * An inner (non-static) class, so it can read showActions and actionRow from the enclosing
     * view.
     */
    public class PasscodeWatcher implements TextWatcher {

        Action1<CharSequence> listener;

        public PasscodeWatcher(Action1<CharSequence> listener) {
            this.listener = listener;
        }

        public void setListener(Action1<CharSequence> listener) {
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, the third digit gives len 3 and keeps the actions disabled, and the
            // fourth gives len 4 and enables them or calls the listener.
            int len = s.length();
            boolean enbaleButtons = len >= 4;

            if (showActions) {
                setEnabledRecursive(actionRow, enbaleButtons);
            } else {
                if (enbaleButtons && listener != null) {
                    // Passes exactly the first four characters of the field.
                    listener.call(s.subSequence(0, 4));
                }
            }
        }
    }
}
