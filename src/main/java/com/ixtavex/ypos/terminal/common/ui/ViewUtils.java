/*
 * Static helpers for views: resetting transforms, visibility, selection and enabled state, sizes
 * and margins, parsing an amount from an EditText, and setting up RecyclerView animations and a
 * cart button. Some helpers ignore a null view, and others skip work when the state already
 * matches. Several size and margin setters call setLayoutParams only when a value changes, because
 * that call requests a new layout. A few methods are aliases that forward to another helper.
 */
package com.ixtavex.ypos.terminal.common.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.ThemeUtils;

import java.math.BigDecimal;
import java.util.List;

final public class ViewUtils {
    
    /**
     * Returns a view to its untransformed state and puts the pivot at its center, taken from the
     * measured size, so an unmeasured view gets pivot 0,0. The last call clears the interpolator
     * and start delay on the view's property animator, so a later animation does not inherit them.
     */
    public static void resetTransform(View view) {
        
        view.setAlpha(1);
        view.setScaleY(1);
        view.setScaleX(1);
        view.setTranslationY(0);
        view.setTranslationX(0);
        view.setRotation(0);
        view.setRotationY(0);
        view.setRotationX(0);
        view.setPivotY(view.getMeasuredHeight() / 2);
        view.setPivotX(view.getMeasuredWidth() / 2);
        ViewCompat.animate(view).setInterpolator((Interpolator) null).setStartDelay(0);
    }
    
    /**
     * Removing and re-adding the view makes it the parent's last child, so it is drawn above its
     * siblings with its existing layout params. A view with no parent is left alone.
     */
    public static void bringToFront(View view) {
        
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
            parent.addView(view);
        }
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Enabled views get full opacity; disabled ones get alphaDisabled, for example 0.5.
     */
    public static void setEnabledWithAlpha(View view, boolean enabled, float alphaDisabled) {
        if (view != null) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1 : alphaDisabled);            
        }
    }

    public static void show(View view) {
        setVisibility(view, View.VISIBLE);
    }

    public static void hide(View view) {
        setVisibility(view, View.GONE);
    }
    
    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Only the first child's visibility is checked. If it already matches, no child is changed, so
     * a group whose children differ can stay mixed. Non-groups and empty groups are ignored.
     */
    public static void setChildrenVisible(View parent, boolean visible) {

        if ( (parent == null) || !(parent instanceof ViewGroup) )   return;

        ViewGroup viewGroup = ((ViewGroup) parent);
        final int childCount = viewGroup.getChildCount();
        if (childCount == 0)    return;

        final int visibility = visible ? View.VISIBLE : View.GONE;
        if (viewGroup.getChildAt(0).getVisibility() == visibility)
            return;

        for (int i = 0; i < childCount; i++) {
            viewGroup.getChildAt(i).setVisibility(visibility);
        }
    }

    public static void setSelectedState(View view, boolean selected) {

        if (view == null)   return;
        // Returns early when the view already has that state.
        if (view.isSelected() == selected)    return;
        view.setSelected(selected);
    }

    public static void setHintAnimationEnabled(EditText editText, boolean enabled) {

        if (editText == null)   return;

        // Only applies when the EditText's grandparent is a TextInputLayout

        ViewParent editTextParent = editText.getParent();
        if (editTextParent == null)   return;

        ViewParent textInputLayout = editTextParent.getParent();
        if (!(textInputLayout instanceof TextInputLayout))    return;

        ((TextInputLayout) textInputLayout).setHintAnimationEnabled(enabled);
    }


    /**
     * Empty text gives 0.00, and non-numeric text throws NumberFormatException. The text is
     * parsed as an exact decimal, so "1.005" becomes 1.01.
     */
    public static BigDecimal getAmount(EditText editText) throws Exception {
        String text = editText.getText().toString();
        BigDecimal val = TextUtils.isEmpty(text) ? BigDecimal.ZERO : new BigDecimal(text.trim());
        return val.setScale(2, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * setLayoutParams requests a new layout, so it is skipped when the height, in pixels, is
     * already set.
     */
    public static void setHeight(View view, int height) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height == height)    return;

        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * widthDp is converted to pixels through ThemeUtils.toPixels before the comparison, so the
     * check works on pixel values.
     */
    public static void setWidthDp(View view, int widthDp) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int width = ThemeUtils.toPixels(view.getContext(), widthDp);

        if (params.width == width)    return;

        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * The view's layout params must be FrameLayout.LayoutParams, or the cast throws
     * ClassCastException. The same holds for the other top, bottom, left and right margin setters
     * here.
     */
    public static void setTopMargin(View view, int height) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params.topMargin == height) return;

        params.topMargin = height;
        view.setLayoutParams(params);
    }

    public static void setBottomMargin(View view, int height) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        if (params.bottomMargin == height)    return;

        params.bottomMargin = height;
        view.setLayoutParams(params);
    }

    public static void setLeftMargin(View view, int width) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        if (params.leftMargin == width)    return;

        params.leftMargin = width;
        view.setLayoutParams(params);
    }


    /**
     * Accepts any MarginLayoutParams and always calls setLayoutParams, with no equality check.
     */
    public static void setStartMargin(View view, int width) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMarginStart(width);
        view.setLayoutParams(params);
    }

    /**
     * Unlike hide, this has no null check.
     */
    public static void setGone(View view) {
        view.setVisibility(View.GONE);
    }

    public static void setInvisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /** VISIBLE or GONE. */
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The same as setSelectedState. */
    public static void setSelected(View view, boolean selected) {
        setSelectedState(view, selected);
    }

    /** The same as setEnabledWithAlpha. */
    public static void setEnabledAlpha(View view, boolean enabled, float alphaDisabled) {
        setEnabledWithAlpha(view, enabled, alphaDisabled);
    }

    /** The same as getAmount. */
    public static java.math.BigDecimal parseAmount(android.widget.EditText editText) throws Exception {
        return getAmount(editText);
    }

    /**
     * Same effect as hideButtons, but for a list of any View type.
     */
    public static void hideAll(List<? extends View> views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the width in pixels, without the equality check that setWidthDp makes.
     */
    public static void setLayoutWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /** Whether focusing the field opens the soft keyboard. */
    public static void setSoftInputEnabled(android.widget.EditText editText, boolean enabled) {
        editText.setShowSoftInputOnFocus(enabled);
    }

    /** The same as setSoftInputEnabled. */
    public static void setSoftKeyboardEnabled(android.widget.EditText editText, boolean enabled) {
        setSoftInputEnabled(editText, enabled);
    }

    public static void setRightMargin(View view, int width) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        if (params.rightMargin == width)    return;

        params.rightMargin = width;
        view.setLayoutParams(params);
    }

    /**
     * Skips only when both end and bottom already match. Copying leftMargin into the start margin
     * keeps the left side where it was, because a set start margin replaces leftMargin when the
     * params resolve their layout direction.
     */
    public static void setBottomAndEndMargin(View view, int bottom, int end) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        if ( (params.getMarginEnd() == end) && (params.bottomMargin == bottom) )   return;

        params.bottomMargin = bottom;
        params.setMarginEnd(end);
        params.setMarginStart(params.leftMargin);
        view.setLayoutParams(params);
    }


    public static void hideButtons(List<Button> buttons) {
        for (Button button : buttons) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Each margin goes through its own setter, so either one can skip when it already matches.
     */
    public static void setMargins(View view, int top, int right) {
        setTopMargin(view, top);
        setRightMargin(view, right);
    }

    /**
     * Setup consists only of disableItemAnimations.
     */
    public static void setupRecyclerView(RecyclerView recyclerView) {
        disableItemAnimations(recyclerView);
    }

    /**
     * Does nothing when the UI animations setting is on. Otherwise the four durations become 0, so
     * item changes appear at once. The cast throws if the animator is not a SimpleItemAnimator,
     * and a RecyclerView with no animator is left alone.
     */
    public static void disableItemAnimations(RecyclerView recyclerView) {

        if (AppSettings.isUiAnimations())
            return;

        final SimpleItemAnimator animator = (SimpleItemAnimator)recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setRemoveDuration(0);
            animator.setMoveDuration(0);
            animator.setChangeDuration(0);
            animator.setAddDuration(0);
        }
    }



    /** A cart button that a layout may leave out (bound as optional): shown on a phone, where no cart pane stands beside. */
    public static void setupButton(Button button) {
        if (button != null && !DeviceUtils.isTablet()) {
            button.setVisibility(View.VISIBLE);
        }
    }
}
