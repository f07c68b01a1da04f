/*
 * An autocomplete text field that shows a clear icon in its left or right compound drawable slot
 * while it is focused, enabled and non-empty, and empties the text when that icon is tapped. It
 * installs itself as its own touch and focus listener and keeps listeners set from outside in
 * fields, calling them after its own handling. Text changes arrive through a TextChangeWatcher,
 * and every visibility change goes through setClearIconVisible, which swaps the drawable in the
 * chosen slot.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.ixtavex.ypos.terminal.R;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView implements View.OnFocusChangeListener, View.OnTouchListener, TextChangeWatcher.TextChangeListener {
    /**
     * Which compound drawable slot holds the clear icon; with null the icon is never placed.
     */
    private IconLocation iconLocation = IconLocation.RIGHT;

    private Drawable clearIcon;
    /**
     * Last requested visibility, stored already masked by the enabled state.
     */
    private boolean clearIconVisible;
    private ClearListener clearListener;
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusListener;

    public interface ClearListener {
        public void onClear();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setIconLocation(IconLocation iconLocation) {
        this.iconLocation = iconLocation;
        updateClearIcon();
    }

    /**
     * The listener is stored instead of installed, so onTouch handles touches on the icon first
     * and passes all others on.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // capture the listener of external code, cause we don't want user intercept clearIcon touch event
        touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener f) {

        // capture the listener of external code, cause we need update clearIcon visibility after onFocusChanged()
        focusListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // touches on the clear icon are consumed, the text is cleared on release
        if (getDisplayedDrawable() != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // The hit area spans the icon plus its side padding; RIGHT with width 400, right
            // padding 16 and a 48 px icon covers x from 336 to 400, over the full view height.
            int left = iconLocation == IconLocation.LEFT ? 0 : (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
            int right = iconLocation == IconLocation.LEFT ? (getPaddingLeft() + clearIcon.getIntrinsicWidth()) : getWidth();
            boolean tappedX = x >= left && x <= right && y >= 0 && y <= (getBottom() - getTop());

            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (clearListener != null) {
                        clearListener.onClear();
                    }
                }
                // Every event in the icon area is consumed, not only the release, so the outside
                // listener never sees part of a gesture there.
                return true;
            }
        }

        // Touches outside the icon, or with no icon shown, go to the outside listener; without
        // one, false lets the view's normal text handling proceed.
        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus shows the icon only if there is text; losing focus always hides it, before
        // the outside listener runs.
        if (hasFocus) {
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }

        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Drawables set from outside may replace the icon slot, so the clear icon is picked again
        // from them.
        super.setCompoundDrawables(left, top, right, bottom);
        updateClearIcon();
    }


    private void init() {
        // super is needed because this class's own overrides only store the listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        // update the clear icon visibility whenever the text changes
        addTextChangedListener(new TextChangeWatcher(this, this));

        updateClearIcon();

        // Starts hidden; a drawable declared in the icon slot leaves the view but stays held as
        // clearIcon.
        setClearIconVisible(false);
    }

    /**
     * Picks the clear icon from the compound drawables or falls back to the default one
     */
    private void updateClearIcon() {
        // Reset first so a drawable from an earlier call is never kept.
        clearIcon = null;

        if (iconLocation != null) {
            clearIcon = getCompoundDrawables()[iconLocation.idx];
        }

        if (clearIcon == null) {
            // Default icon when the chosen slot is empty or no location is set.
            clearIcon = getResources().getDrawable(R.drawable.ic_clear_black_24dp);
        }

        // setCompoundDrawables draws a drawable only within bounds set beforehand, here its
        // intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        // Raises the minimum height to fit the icon with vertical padding, e.g. 8 + 24 + 8 = 40
        // px.
        int height = getPaddingTop() + clearIcon.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < height) {
            setMinimumHeight(height);
        }
    }

    private Drawable getDisplayedDrawable() {
        // Reads the slot directly, so it reflects whether an icon is shown right now.
        return iconLocation != null ? getCompoundDrawables()[iconLocation.idx] : null;
    }

    @Override
    public void onTextChanged(EditText view, String text) {
        // Unfocused fields stay without the icon while their text changes, for example when text
        // is set from code.
        if (isFocused()) {
            setClearIconVisible(text != null && text.length() > 0);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-applies the stored state under the new enabled flag; since that state was stored
        // masked, a field re-enabled after being disabled keeps the icon hidden until the next
        // focus or text change.
        setClearIconVisible(clearIconVisible);
    }

    /**
     * Shows or hides the clear icon, updating the compound drawables only when the state changes
     *
     * @param show requested visibility, ignored while the view is disabled
     */
    protected void setClearIconVisible(boolean show) {
        // A disabled view never shows the icon, and the masked value is the one stored.
        show &= isEnabled();
        clearIconVisible = show;

        Drawable[] cd = getCompoundDrawables();
        Drawable displayedDrawable = getDisplayedDrawable();
        boolean showDrawable = (displayedDrawable != null);

        // Only a real change touches the drawables; super.setCompoundDrawables is used so the
        // override does not pick clearIcon again from the slot just written.
        if (show != showDrawable) {
            Drawable drawable = show ? clearIcon : null;
            super.setCompoundDrawables(
                    iconLocation == IconLocation.LEFT ? drawable : cd[0],
                    cd[1],
                    iconLocation == IconLocation.RIGHT ? drawable : cd[2],
                    cd[3]
            );
        }
    }

    public enum IconLocation {
        LEFT(0),
        RIGHT(2)
        ;

        /**
         * Index into getCompoundDrawables, whose slots are ordered left, top, right, bottom.
         */
        final int idx;

        IconLocation(int index) {
            this.idx = index;
        }
    }
}
