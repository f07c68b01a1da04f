/*
 * Turns taps on a keypad layout into edits of an amount EditText. The constructor wires each
 * Button and ImageButton child to onClick, which maps the ImageButton to the backspace key "-x"
 * and each Button to its label, and pressKey applies the key to the current display. In editable
 * mode the text keeps a dot: whole-unit digits go in just before it, and a decimal digit
 * overwrites the digit just left of the caret. Otherwise keys only append or delete at the end.
 * Each key or quick amount first goes through ensureDisplayFocus to pick the target field, and
 * setDisplayText reports every change to the optional amount and text callbacks.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;

import java.math.BigDecimal;

import rx.functions.Action2;
import rx.functions.Func0;

/**
 * Feeds keypad button presses into an amount edit text, keeping the caret placed around the decimal dot.
 */
public class AmountKeypad implements View.OnClickListener, QuickAmountButtons.AmountSelectListener
{
    /****************************************************************************************************/
    /* FIELDS                                                                                           */
    /****************************************************************************************************/

    private int decimalPlaces = 2;
    /**
     * Field the keys currently edit; it is replaced by touches, the pending display or the display
     * provider.
     */
    private EditText display;
    /**
     * Fallback target used whenever the display is null or has lost focus; it is not cleared after
     * use, so it keeps winning over the provider.
     */
    private EditText pendingDisplay;
    /**
     * Receives the display and its text parsed to a BigDecimal at this keypad's scale after each
     * change.
     */
    private Action2<EditText, BigDecimal> amountCallback;
    /**
     * True selects the dot-and-caret editing rules; false makes the keypad a plain append/delete
     * entry.
     */
    private boolean editable = true;
    /**
     * The Button labelled "." found by the constructor; setEditable needs it to be non-null.
     */
    private Button dotButton;
    /**
     * Asked for a target field only when there is no pending display; a null result makes the
     * press be ignored.
     */
    private Func0<EditText> displayProvider;
    /**
     * Receives the display and its raw text after each change, after the amount callback.
     */
    private Action2<EditText, String> textCallback;

    /****************************************************************************************************/
    /* CONSTRUCTORS                                                                                     */
    /****************************************************************************************************/

    public AmountKeypad(ViewGroup keypadLayout)
    {
        // Each keypad starts at two places (the inventory's three-place keypad left every later
        // money keypad at three).
        decimalPlaces = 2;
        // Only direct children are scanned, so buttons nested in inner layouts get no listener.
        int childCount = keypadLayout.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            View v = keypadLayout.getChildAt(i);
            // ImageButtons are wired as well, and onClick treats them as backspace.
            if (v instanceof Button || v instanceof ImageButton)
            {
                if (v instanceof Button)
                {
                    Button button = ((Button) v);
                    String buttonName = button.getText().toString();

                    if (buttonName.equals("."))
                    {
                        // Kept so setEditable can hide and disable the dot key.
                        dotButton = button;
                    }
                }

                v.setOnClickListener(this);
            }

            else
            {
                // Non-button children are made unclickable and unfocusable, so tapping them does
                // not take focus or react.
                v.setClickable(false);
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
            }
        }
    }

    /*--------------------------------------------------------------------------------*/

    public AmountKeypad(ViewGroup keypadLayout, int decimalPlaces)
    {
        // Runs the wiring first and only then overrides the default scale, so the scale given here
        // wins.
        this(keypadLayout);
        // decimalPlaces belongs to this keypad only.
        this.decimalPlaces = decimalPlaces;
    }

    /****************************************************************************************************/
    /* OVERRIDDEN METHODS                                                                               */
    /****************************************************************************************************/

    @Override
    public void onClick(View view)
    {
        String keyViewTag;
        if (view instanceof ImageButton)
        {
            // The image button carries no label, so it is mapped to the internal backspace key
            // "-x".
            keyViewTag = "-x";
        }

        else
        {
            keyViewTag = ((Button) view).getText().toString();
        }

        pressKey(keyViewTag);
    }

    /****************************************************************************************************/
    /* METHODS                                                                                          */
    /****************************************************************************************************/

    private void pressKey(String key)
    {
        // A true result means no target field could be found, so the key is dropped.
        if (ensureDisplayFocus()) return;

        String textValue = display.getText().toString();

        // Plain mode works on the end of the text, e.g. "12" plus "5" gives "125" and backspace on
        // "125" gives "12"; backspace on empty text leaves it empty.
        if (!editable)
        {
            if (key.equals("-x"))
            {
                if (!textValue.isEmpty())
                {
                    textValue = textValue.substring(0, textValue.length() - 1);
                }
            }

            else
            {
                // The dot key's label is cleared by setEditable(false), so a press on it appends
                // nothing.
                textValue += key;
            }

            setDisplayText(textValue);
            moveCaretToEnd(display);
        }

        else
        {
            int dotPos = textValue.indexOf('.');
            int caretPos = display.getSelectionStart();

            // Text without a dot is replaced by the zero text, and the caret is treated as sitting
            // on its dot. This new text is written to the field only by the setDisplayText call of
            // the branch that follows.
            if (dotPos == -1)
            {
                textValue = zeroText();
                dotPos = caretPos = textValue.indexOf('.');
            }

            // A caret at the start is moved to just before the dot, so a digit or backspace acts
            // on the end of the whole-unit part.
            if (caretPos == 0)
            {
                moveCaretAfterDot(display, 0);
                caretPos = textValue.indexOf('.');
            }

            if (key.equals("-x"))
            {
                // Backspace with the caret before the dot drops the last whole-unit digit, e.g.
                // "125.34" gives "12.34" and "5.34" gives "0.34". A text starting with "0." is
                // reset to the zero text, which also clears its decimals.
                if (caretPos == dotPos)
                {
                    if (textValue.startsWith("0."))
                    {
                        textValue = zeroText();
                    }

                    else if (dotPos == 1)
                    {
                        textValue = "0" + textValue.substring(1);
                    }

                    else
                    {
                        textValue = textValue.substring(0, dotPos - 1) + textValue.substring(dotPos);
                    }

                    setDisplayText(textValue);
                    moveCaretAfterDot(display, 0);
                }

                else if (caretPos == dotPos + 2)
                {
                    // Caret after the first decimal: backspace zeroes that digit, e.g. "12.34"
                    // gives "12.04", and the caret goes back before the dot.
                    textValue = textValue.substring(0, dotPos + 1) + "0" + textValue.substring(dotPos + 2);
                    setDisplayText(textValue);
                    moveCaretAfterDot(display, 0);
                }

                else if (caretPos == dotPos + 3)
                {
                    // Caret after the second decimal: backspace zeroes it, e.g. "12.34" gives
                    // "12.30", and the caret moves back one digit. With three places the third
                    // digit is kept, e.g. "12.345" gives "12.305".
                    String three = "0";
                    if (decimalPlaces == 3)
                    {
                        three = "0" + textValue.substring(dotPos + 3);
                    }

                    textValue = textValue.substring(0, dotPos + 2) + three;
                    setDisplayText(textValue);
                    moveCaretAfterDot(display, 2);
                }

                else if (decimalPlaces == 3)
                {
                    // Three places with the caret after the third decimal: "12.345" gives
                    // "12.340", and the caret moves back to after the second decimal.
                    textValue = textValue.substring(0, dotPos + 3) + "0";
                    setDisplayText(textValue);
                    moveCaretAfterDot(display, 3);
                }

                else
                {
                    // Any other caret position is logged and the text is left unchanged.
                    AppLogger.logException(new PosFailThrowable("Strange dot\\caret position " + dotPos + " - " + caretPos));
                }
            }

            else if (key.equals("."))
            {
                // The dot key changes no digits; it only puts the caret after the first decimal,
                // so the next digit overwrites that one.
                setDisplayText(textValue);
                moveCaretAfterDot(display, 2);
            }

            else if (caretPos == dotPos)
            {
                // Once the text is longer than 10 characters, new whole-unit digits are ignored;
                // decimals can still be overwritten.
                if (textValue.length() > 10)
                {
                    return;
                }

                if (textValue.startsWith("0."))
                {
                    // A leading lone zero is replaced rather than kept, e.g. "0.00" plus "5" gives
                    // "5.00", while "12.34" plus "5" gives "125.34". The caret stays before the
                    // dot for the next digit.
                    textValue = key + textValue.substring(1);
                }

                else
                {
                    textValue = textValue.substring(0, dotPos) + key + textValue.substring(dotPos);
                }

                setDisplayText(textValue);
                moveCaretAfterDot(display, 0);
            }

            else
            {
                // The digit just left of the caret is overwritten. For example, with "12.34" and
                // the caret after "3", a "7" gives "12.74" and the caret moves after the "4";
                // another "8" then gives "12.78" with the caret staying at the end.
                textValue = textValue.substring(0, caretPos - 1) + key + textValue.substring(caretPos);
                setDisplayText(textValue);

                if (decimalPlaces == 3 && caretPos >= dotPos + 3) // if there are three digits after the dot
                {
                    try
                    {
                        // With three places this asks for a caret one past the last decimal when
                        // only two digits follow the dot; Selection.setSelection then throws an
                        // out-of-range exception, which is what the catch below handles.
                        moveCaretAfterDot(display, 4);
                    }

                    catch (Exception e)
                    {
                        // Only two digits after the dot, so fall back to the last possible caret position.
                        moveCaretAfterDot(display, 3);
                        AppLogger.logError("KeyboardViewHolder", "tried move caret to the 3 digits but its only 2 " +
                            "digits after dot here");
                        AppLogger.logException(e);
                    }
                }

                else
                {
                    // After the first decimal is overwritten, the caret goes after the second;
                    // after the second, it stays there.
                    moveCaretAfterDot(display, 3);
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------*/

    private boolean ensureDisplayFocus()
    {
        boolean popupLayoutWasClicked = false;

        // A field that still has focus is kept. Otherwise the pending display is tried first, then
        // the provider, and the new target is given focus so the next press keeps it.
        if (display == null || !display.hasFocus())
        {
            if (pendingDisplay != null)
            {
                setDisplay(pendingDisplay);
                display.requestFocus();
            }

            else if (displayProvider != null)
            {
                EditText newDisplay = displayProvider.call();

                if (newDisplay != null)
                {
                    setDisplay(newDisplay);
                    display.requestFocus();
                }

                else
                {
                    popupLayoutWasClicked = true;
                }
            }

            else
            {
                popupLayoutWasClicked = true;
            }

            if (popupLayoutWasClicked)
            {
                AppLogger.logWarn("KeyboardViewHolder", "Ignore click");
                return true;
            }
        }

        return false;
    }

    /*--------------------------------------------------------------------------------*/

    private void setDisplayText(String value)
    {
        // The text is written before the callbacks run, so they observe the new field state.
        display.setText(value);

        if (amountCallback != null)
        {
            try
            {
                if (Utilities.isEmptyText(value))
                {
                    amountCallback.call(display, BigDecimal.ZERO);
                }

                else
                {
                    // The text goes through a double before it is scaled. For example, "12.34"
                    // becomes a binary value slightly below 12.34, and setScale(2,
                    // ROUND_HALF_DOWN) brings it back to 12.34.
                    Double amount = Double.valueOf(value);
                    BigDecimal bigDecimal = new BigDecimal(amount.doubleValue());
                    bigDecimal = bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_DOWN);
                    amountCallback.call(display, bigDecimal);
                }
            }

            catch (Exception ex)
            {
                // A parse failure or callback error is only logged, so the text callback below
                // still runs.
                AppLogger.logException(ex);
            }
        }

        if (textCallback != null)
        {
            try
            {
                // Reads the text back from the field instead of using the value passed in.
                textCallback.call(display, display.getText().toString());
            }

            catch (Exception ex)
            {
                AppLogger.logException(ex);
            }
        }
    }

    /*--------------------------------------------------------------------------------*/

    private String zeroText()
    {
        // Only a scale of 3 selects the three-decimal zero; any other scale uses the normal amount
        // format.
        if (decimalPlaces == 3)
        {
            return Formatter.formatThreeDecimals(BigDecimal.ZERO);
        }

        return Formatter.formatAmount(BigDecimal.ZERO);
    }

    /*--------------------------------------------------------------------------------*/

    public void setDisplay(EditText newDisplay)
    {
        this.display = newDisplay;
    }

    /*--------------------------------------------------------------------------------*/

    public EditText getDisplay()
    {
        return this.display;
    }

    /*--------------------------------------------------------------------------------*/

    @SuppressLint("ClickableViewAccessibility")
    public void attachTo(EditText editText)
    {
        // The same listener is also stored as the view tag so simulateTouch can fire it later;
        // attachTo must therefore run before simulateTouch.
        View.OnTouchListener touchListener = (view, motionEvent) -> onDisplayTouch(editText, view, motionEvent);
        editText.setOnTouchListener(touchListener);
        editText.setTag(touchListener);
        // Returning true consumes every key event except Back, so hardware keys cannot edit the
        // field and only Back passes through.
        editText.setOnKeyListener((view, i, keyEvent) -> isNotBackKey(view, i, keyEvent));
    }

    /*--------------------------------------------------------------------------------*/

    private static boolean isNotBackKey(View view, int i, KeyEvent keyEvent)
    {
        // True for every key code except Back, which tells the framework the event is handled.
        return i != KeyEvent.KEYCODE_BACK;
    }

    /*--------------------------------------------------------------------------------*/

    private boolean onDisplayTouch(EditText numberDisplay, View view, MotionEvent motionEvent)
    {
        // Focus is requested first so that ensureDisplayFocus keeps this field on the next key
        // press.
        numberDisplay.requestFocus();

        if (editable)
        {
            moveCaretAfterDot(numberDisplay, 0);
        }

        else
        {
            moveCaretToEnd(numberDisplay);
        }

        // Returning true consumes the touch, so the keypad's caret placement stands in for the
        // field's own. The motion event is never read, which lets simulateTouch pass null.
        setDisplay((EditText) view);

        return true;
    }

    /*--------------------------------------------------------------------------------*/

    public void moveCaretToEnd(EditText numberDisplay)
    {
        Editable text = numberDisplay.getText();
        Selection.setSelection(text, text.length());
    }

    /*--------------------------------------------------------------------------------*/

    public void moveCaretAfterDot(EditText numberDisplay, int offset)
    {
        String amount = numberDisplay.getText().toString();
        int dotIndex = amount.indexOf('.');

        // A dot-less field is reset to the zero text and logged. This setText bypasses
        // setDisplayText, so no callback sees the reset.
        if (dotIndex == -1)
        {
            numberDisplay.setText(zeroText());
            AppLogger.logException(new PosFailThrowable("No dot in amount edit text in tablet checkout!"));
            dotIndex = numberDisplay.getText().toString().indexOf('.');
        }

        // An offset past the end of the text makes setSelection throw, e.g. offset 4 on "12.34".
        Selection.setSelection(numberDisplay.getText(), dotIndex + offset);
    }

    /*--------------------------------------------------------------------------------*/

    public void setAmountCallback(Action2<EditText, BigDecimal> amountCallback)
    {
        this.amountCallback = amountCallback;
    }

    /*--------------------------------------------------------------------------------*/

    public void setEditable(boolean editable)
    {
        // The dot key is disabled and its label cleared in plain mode, so a stray press appends an
        // empty key. A keypad built without a "." button fails here.
        this.editable = editable;

        if (editable)
        {
            dotButton.setClickable(true);
            dotButton.setFocusable(true);
            dotButton.setText(".");
        }

        else
        {
            dotButton.setClickable(false);
            dotButton.setFocusable(false);
            dotButton.setText("");
        }
    }

    /*--------------------------------------------------------------------------------*/

    public void setPendingDisplay(EditText pendingDisplay)
    {
        this.pendingDisplay = pendingDisplay;
    }

    /*--------------------------------------------------------------------------------*/

    public void setDisplayProvider(Func0<EditText> provider)
    {
        this.displayProvider = provider;
    }

    /*--------------------------------------------------------------------------------*/

    public void setTextCallback(Action2<EditText, String> textCallback)
    {
        this.textCallback = textCallback;
    }

    /*--------------------------------------------------------------------------------*/

    public void simulateTouch(EditText edit)
    {
        ((View.OnTouchListener) edit.getTag()).onTouch(edit, null);
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public void addAmount(int value)
    {
        // Uses the same target selection as the keypad keys, so a quick amount is dropped when no
        // field is found.
        if (ensureDisplayFocus()) return;

        BigDecimal amount = BigDecimal.ZERO;

        try
        {
            // If reading the current amount fails, it starts from zero.
            amount = ViewUtils.getAmount(display);
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        amount = amount.add(new BigDecimal(value));
        // Example: "12.50" plus 20 gives 32.50, which is scaled and formatted and leaves the caret
        // before the dot. The result always uses formatAmount, even when the keypad has three
        // places.
        amount = amount.setScale(decimalPlaces, BigDecimal.ROUND_HALF_DOWN);
        setDisplayText(Formatter.formatAmount(amount));
        moveCaretAfterDot(display, 0);
    }

    /*--------------------------------------------------------------------------------*/

    public Func0<EditText> getDisplayProvider()
    {
        return displayProvider;
    }
}
