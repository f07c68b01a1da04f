/*
 * Builds and refreshes a bottom panel: a menu or back button at index 0 of the root, a row of
 * sized buttons that setButtons places after the root's first three children, and two scrollable
 * rows filled by setScrollButtons. Each button is a PanelButton wrapping an inflated frame whose
 * tag points back to it. Removed buttons go to a recycle list, and addButton reuses one of the
 * same style before inflating a new frame. Calls made before the view exists are queued in
 * pendingActions and replayed at the end of onViewCreated. onDestroyView drops the root and resets
 * both lists, so later calls queue again.
 */
package com.ixtavex.ypos.terminal.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

public class BottomPanelFragment extends BaseFragment {

    @BindView(R.id.left_scroll_view_container)
    LinearLayout leftScrollViewContainer;

    @BindView(R.id.right_scroll_view_container)
    LinearLayout rightScrollViewContainer;

    @BindView(R.id.left_scroll_view)
    HorizontalScrollView scrollView;

    /**
     * Width and height passed to LayoutParamsFactory.create for the menu button.
     */
    private final int defaultButtonSize = 100;

    /**
     * Holds the views of one inflated button frame and the style it was inflated for. The style
     * picks the layout, decides how bind shows a non-cancelable item, and is what
     * findRecycledButton matches on.
     */
    public static class PanelButton {
        private final TextView badge;
        private final int style;
        private final Button button;
        private final FrameLayout frame;

        public PanelButton(int style, FrameLayout frame) {
            button = (Button)frame.findViewById(R.id.button);
            // badge stays null when the inflated layout has no view with that id, which is why
            // bind checks it.
            badge = (TextView)frame.findViewById(R.id.badge);
            // The tag lets code that only has the frame, such as removeButtonsFrom and
            // fillScrollRow, get this PanelButton back.
            frame.setTag(this);
            this.style = style;
            this.frame = frame;
        }

        /**
         * Styles 1 and 2 pick the accent layouts. Every other value, including 0 for scroll rows
         * and 3 for the menu button, gets the plain layout.
         */
        public static int layoutForStyle(int style) {
            switch (style) {
                case 1:
                    return R.layout.bottompanel_button_accent;
                case 2:
                    return R.layout.bottompanel_button_accent_inverted;
                default:
                    return R.layout.bottompanel_button;
            }
        }

        /**
         * Without an icon, the text is larger and the padding even. The badge is hidden when the
         * item has no icon, and otherwise it shows only for a positive count.
         */
        public void bind(final DialogOptions item) {
            button.setText(item.getText());
            int px16 = DeviceUtils.dpToPx(16f);
            if (item.getButtonRes() == 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                button.setPadding(px16, px16, px16, px16);
                button.setTextSize(20f);
                if (badge != null) {
                    badge.setVisibility(View.GONE);
                }
            } else {
                button.setCompoundDrawablesWithIntrinsicBounds(0, item.getButtonRes(), 0, 0);
                button.setPadding(px16, DeviceUtils.dpToPx(24f), px16, DeviceUtils.dpToPx(2f));
                button.setTextSize(16f);
                if (badge != null) {
                    badge.setVisibility((item.badgeCount != null && item.badgeCount > 0) ?
                            View.VISIBLE : View.GONE
                    );
                    if (item.badgeCount != null && item.badgeCount > 0) {
                        badge.setText(item.badgeCount.toString());
                    }
                }
            }
            // Each bind replaces the listener, so a recycled or rebound frame runs only the newest
            // item's action.
            button.setOnClickListener((view) -> invokeItemAction(item, view));

            // Accent buttons are disabled, the others only dimmed and made unclickable
            if (style == 1) {
                button.setEnabled(item.cancelable);
            } else {
                if (item.cancelable) {
                    button.setClickable(true);
                    button.setAlpha(1f);
                } else {
                    button.setClickable(false);
                    button.setAlpha(0.5f);
                }
            }
        }

        /**
         * The action receives null as its DialogInterface because no dialog is involved; the menu
         * button's handler ignores that argument.
         */
        private static void invokeItemAction(final DialogOptions item, final View view) {
            item.onClick.call(null);
        }

        /**
         * Called when the button is recycled, so the frame no longer runs the action of the item
         * it last showed.
         */
        public void removeClickListener() {
            button.setOnClickListener(null);
        }
    }


    private ViewGroup rootView;

    /**
     * Holds calls to setButtons or setScrollButtons made while rootView is null; onViewCreated
     * runs them in order and then clears the list.
     */
    private final List<Action0> pendingActions = new ArrayList<>();
    /**
     * Buttons currently placed in a container, and those removed and waiting for reuse. Both lists
     * are rebuilt empty in onViewCreated and onDestroyView.
     */
    private List<PanelButton> activeButtons;
    private List<PanelButton> recycledButtons;

    public static BaseFragment newInstance() {

        BottomPanelFragment instance = new BottomPanelFragment();
        Bundle args = new Bundle();
        // The layout id travels as a fragment argument under the key "layoutIdArg".
        args.putInt("layoutIdArg", R.layout.bottompanel_f);
        instance.setArguments(args);
        return instance;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = (ViewGroup)view;
        rootView.setPadding(0, 0, 0, 0);

        // Set buttons
        activeButtons = new ArrayList<>();
        recycledButtons = new ArrayList<>();

        // Inside MainActivity the first button opens the drawer; in any other activity it acts as
        // back.
        final boolean isMain = getActivity() instanceof MainActivity;
        final View menuButton = addButton(
                new DialogOptions(
                        getString(isMain ? R.string.menu : R.string.back),
                        null,
                        isMain ? R.drawable.ic_menu_bp : R.drawable.ic_back_bp,
                        di -> onMenuClicked(isMain, di)),
                3).frame;
        // Index 0 puts the menu button before the layout's own children. It and the next two
        // children are the three that setButtons leaves in place.
        rootView.addView(menuButton, 0, LayoutParamsFactory.create(defaultButtonSize, defaultButtonSize, Gravity.TOP | Gravity.LEFT));
        menuButton.setBackgroundResource(R.drawable.bottom_panel_dark_button);

        // Replayed only after the menu button is added, so a queued setButtons counts the menu
        // button among the three children it keeps.
        for (Action0 action : pendingActions) {
            action.call();
        }
        pendingActions.clear();
    }

    /**
     * di is not used; the branch depends only on the activity type captured in onViewCreated.
     */
    private void onMenuClicked(boolean isMain, DialogInterface di) {
        if (isMain) {
            ((DrawerActivity) getActivity()).openDrawerUnlocked();
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With rootView null, later setButtons and setScrollButtons calls are queued instead of
        // touching views that no longer exist.
        rootView = null;
        activeButtons = new ArrayList<>();
        recycledButtons = new ArrayList<>();
    }

    /**
     * Returns a bound button that is recorded as active but not yet attached; the caller adds its
     * frame to a container. The frame is inflated with no parent, so the layout params the caller
     * passes are the ones that apply.
     */
    private PanelButton addButton(final DialogOptions item, int style) {
        PanelButton button = findRecycledButton(style);
        if (button == null) {
            final FrameLayout layout = (FrameLayout)LayoutInflater.from(getActivity())
                    .inflate(PanelButton.layoutForStyle(style), null, false);
            button = new PanelButton(style, layout);
        }
        button.bind(item);
        activeButtons.add(button);
        return button;
    }

    /**
     * Takes the first recycled button whose style matches and removes it from the list. A null
     * result means the caller must inflate a new one.
     */
    private PanelButton findRecycledButton(int style) {
        for (int i = 0; i < recycledButtons.size(); i++) {
            PanelButton button = recycledButtons.get(i);
            if (button.style == style) {
                recycledButtons.remove(button);
                return button;
            }
        }
        return null;
    }


    /**
     * Replaces every child of the root from index 3 on with one button per item. buttonWidths
     * needs at least one value: with an empty array and any item, i % 0 throws
     * ArithmeticException.
     */
    public void setButtons(final List<DialogOptions> items, final int buttonSpacing, final int... buttonWidths) {

        if (rootView == null) {
            pendingActions.add(() -> setButtonsWhenReady(items, buttonSpacing, buttonWidths));
            return;
        }

        removeButtonsFrom(rootView, 3);
        for (int i = 0; i < items.size(); i++) {
            // Items without a buttonStyle get style 1, the accent layout.
            final int style = items.get(i).buttonStyle != null ? items.get(i).buttonStyle.type : 1;
            final PanelButton button = addButton(items.get(i), style);

            final boolean lastItem = i == (items.size() - 1);
            // A single width applies to every button, otherwise the widths repeat in order
            final int buttonWidth = buttonWidths.length == 1 ? buttonWidths[0] : buttonWidths[i % buttonWidths.length];
            // Positive widths are divided by DeviceUtils.density, so 300 at density 2 becomes 150.
            // Zero and negative values, such as the MATCH_PARENT and WRAP_CONTENT constants, pass
            // unchanged. Only the last button gets buttonSpacing / density in place of 1f in its
            // weighted params.
            rootView.addView(
                    button.frame,
                    LayoutParamsFactory.createWeighted(
                            buttonWidth <= 0 ? buttonWidth : (int)(buttonWidth / DeviceUtils.density),
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            0f, 0f,
                            lastItem ? (buttonSpacing / DeviceUtils.density) : 1f,
                            0
                    )
            );
        }
    }

    /**
     * Target of queued calls. It re-enters setButtons, which then finds rootView set.
     */
    private void setButtonsWhenReady(List<DialogOptions> items, int buttonSpacing, int[] buttonWidths) {
        setButtons(items, buttonSpacing, buttonWidths);
    }

    /**
     * Removes the children from index on and returns each tagged PanelButton to the recycle list
     * with its listener cleared. Untagged children are removed but not kept. removeViewInLayout
     * itself does not request a new layout.
     */
    private void removeButtonsFrom(final ViewGroup parent, int index) {
        if (parent == null) {
            return;
        }
        // Always reads position index, because each removal shifts the remaining children down.
        while (parent.getChildCount() > index) {
            View child = parent.getChildAt(index);
            PanelButton childButton = (PanelButton)child.getTag();
            if(childButton != null) {
                activeButtons.remove(childButton);
                recycledButtons.add(childButton);
                childButton.removeClickListener();
            }
            parent.removeViewInLayout(child);
        }
    }

    /**
     * leftSide picks the left or the right scroll container, and an empty list empties that
     * container.
     */
    public void setScrollButtons(final List<DialogOptions> items, boolean leftSide) {

        if (rootView == null) {
            pendingActions.add(() -> setScrollButtonsWhenReady(items, leftSide));

            return;
        }
        // Buttons added during a layout pass (from a screen's layout listener, before the panel's
        // first layout) would be laid out by that pass at no size: they are added after it.
        if (rootView.isInLayout()) {
            rootView.post(() -> setScrollButtonsWhenReady(items, leftSide));
            return;
        }

        if (leftSide) {

            fillScrollRow(items, leftScrollViewContainer, -1);

        } else {

            fillScrollRow(items, rightScrollViewContainer, -1);
        }

    }

    /**
     * Target of queued and posted calls. It re-enters setScrollButtons, which checks rootView and
     * the layout state again.
     */
    private void setScrollButtonsWhenReady(List<DialogOptions> items, boolean leftSide) {
        setScrollButtons(items, leftSide);
    }

    /**
     * Children before position leftSpacerLength + 1 are left alone; the -1 passed here keeps none,
     * so items map to positions 0, 1, 2 and on. Existing children are rebound in place and only
     * missing ones are added. For example, five children and three items rebind positions 0 to 2
     * and remove 3 and 4.
     */
    private void fillScrollRow(List<DialogOptions> buttons, LinearLayout scrollContainer, int leftSpacerLength) {

        if (Utilities.isEmptyCollection(buttons)) {
            removeButtonsFrom(scrollContainer, leftSpacerLength + 1);
            return;
        }

        for (int i = 0; i < buttons.size(); i++) {
            final DialogOptions item = buttons.get(i);
            View button = null;
            int position = leftSpacerLength + i + 1;
            if (scrollContainer.getChildCount() > position) {
                // Rebinding reuses the frame already at this position, reading its PanelButton
                // from the tag.
                PanelButton panelButton = (PanelButton)scrollContainer.getChildAt(position).getTag();
                panelButton.bind(item);
                button = panelButton.frame;
            }
            if (button == null) {
                // New scroll buttons always use style 0, the plain layout.
                final PanelButton panelButton = addButton(item, 0);
                scrollContainer.addView(panelButton.frame, LayoutParamsFactory.create(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            }

        }

        // Everything after the last item is surplus left over from a longer earlier list.
        int badButtonIndex = leftSpacerLength + buttons.size() + 1;
        removeButtonsFrom(scrollContainer, badButtonIndex);
    }


    /**
     * Empties both scroll rows and removes the buttons from index 3 on. The single width of 0
     * meets setButtons' need for at least one width.
     */
    public void clearButtons() {

        setScrollButtons(new ArrayList<>(0), true);
        setScrollButtons(new ArrayList<>(0), false);
        setButtons(new ArrayList<>(0), 0, 0);
    }


    @Override
    public String getLogTag() {
        return "BottomPanelFragment";
    }

    /**
     * Only requests a redraw; it does not ask for a new layout.
     */
    public void invalidateLayout() {
        if (rootView != null) {
            rootView.invalidate();
        }
    }
}
