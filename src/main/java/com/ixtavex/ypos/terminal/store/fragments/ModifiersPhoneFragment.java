/*
 * newInstance serializes the menu item, and an optional order item, to JSON in the arguments along
 * with the quantity and the layout. onViewCreated decodes the item, resolves it through the order
 * maker and builds a ModifiersAdapter over its related modifiers and modifier groups.
 * setSelectionComplete and setHasNextStep drive the action button's text and visibility.
 * onActionButtonClick either resets the selection to defaults or calls submitItem. On phones a
 * custom layout manager slows and offsets smooth scrolling to a modifier.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.RecyclerItemAnimator;
import com.ixtavex.ypos.terminal.common.network.json.GsonProvider;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.RelatedModifier;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter;
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem;

import java.util.List;

import rx.Single;

/**
 * Modifier picker for one menu item. It either adds a new selection or sends an existing order
 * item through updateItem. Kiosk builds add a cancel button, and the dialog is dismissed after a
 * response.
 */
public class ModifiersPhoneFragment extends OrderMakerBaseFragment {
    public LinearLayout buttonsLayout;
    public AppCompatButton cancelButton;

    /**
     * Both flags are set through the public setters; hasNextStep takes priority over
     * selectionComplete in the action button's text and click handling.
     */
    private boolean selectionComplete;
    private boolean hasNextStep;
    private boolean actionButtonVisible;

    public AppCompatButton actionButton;

    RecyclerView contentList;
    List<RelatedModifier> relatedModifiers;
    List<ModifierGroupItem> modifierGroups;
    MenuItem menuItem;
    private ModifiersAdapter adapter;

    /**
     * Stays 1 unless the arguments carry a positive quantity; zero or negative values are reset to
     * 1.
     */
    private int itemQuantity = 1;

    /**
     * Kiosk builds get their own layout. The order item is stored only when editing an existing
     * line.
     */
    public static BaseFragment newInstance(MenuItem menuItem, OrderItem orderItem, int itemsQuantity) {
        final ModifiersPhoneFragment fragment = new ModifiersPhoneFragment();
        Bundle args = new Bundle();

        final int layoutId = BuildFlags.isKiosk() ? R.layout.kiosk_restaurant_f_modifiers : R.layout.restaurant_f_modifiers;

        args.putInt("layoutIdArg", layoutId);
        args.putInt("items_quantity", itemsQuantity);
        args.putString("menuItem", JsonUtils.toJson(menuItem));
        if (orderItem != null) {
            // Edit modifiers with passed order item
            args.putString("EXTRA_ORDER_ITEM", JsonUtils.toJson(orderItem));
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The no-title feature is requested here, before the dialog receives its content, as Android
     * requires.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = super.onCreateDialog(savedInstanceState);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitleText(getString(R.string.modifiers_title));

        final Bundle args = getArguments();

        LinearLayoutManager layoutManager;
        if (DeviceUtils.isTablet()) {
            int spanCount = 1;

            if (!BuildFlags.isKiosk()) {
                // Columns are the width left beside the order maker pane divided by 172 dp,
                // truncated. For example, (1920 − 600) / 344 = 3.8 gives 3 columns. Kiosk tablets
                // keep a single column.
                spanCount = (int) ((1f * DeviceUtils.displaySize.x - getResources().getDimensionPixelSize(R.dimen.order_maker_left_pane)) / DeviceUtils.dpToPx(172));
            }

            layoutManager = new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new SmoothScrollLayoutManager(getContext());
        }

        contentList.setLayoutManager(layoutManager);
        contentList.setItemAnimator(new RecyclerItemAnimator());

        ViewUtils.setupRecyclerView(contentList);

        if (args != null) {
            String menuItemJson = args.getString("menuItem");
            itemQuantity = args.getInt("items_quantity");
            if (itemQuantity <= 0) {
                itemQuantity = 1;
            }

            AppLogger.log(menuItemJson);
            if (menuItemJson != null) {
                menuItem = GsonProvider.getGson().fromJson(menuItemJson, MenuItem.class);
                // The decoded item is replaced by the order maker's resolved one; if that is null,
                // no adapter is created and the list stays empty.
                menuItem = getOrderMaker().resolveMenuItem(menuItem);
                if (menuItem != null) {
                    // When canAddItem is true, the title becomes the free-items text instead of
                    // the modifiers title.
                    if (getOrderMaker().canAddItem(menuItem)) {
                        setTitleText(getString(R.string.free_items));
                    }

                    relatedModifiers = menuItem.relatedModifiers;
                    modifierGroups = menuItem.modifierGroups;

                    // No adapter is created without modifier groups. On a grid, the adapter
                    // supplies span sizes computed for the current span count.
                    if (modifierGroups != null) {
                        adapter = new ModifiersAdapter(requireActivity(), relatedModifiers, modifierGroups, this::scrollToModifier, this);

                        if (layoutManager instanceof GridLayoutManager) {
                            ((GridLayoutManager) layoutManager).setSpanSizeLookup(adapter.createSpanSizeLookup(((GridLayoutManager) layoutManager).getSpanCount()));
                        }

                        contentList.setAdapter(adapter);
                    }
                }
            }
        }

        adjustLayoutSize(getResources().getConfiguration().orientation);

        if (BuildFlags.isKiosk()) {
            view.setBackgroundResource(R.color.white);
        }
    }

    /**
     * Used by the adapter as its scroll callback. Only id is used as the adapter position; flags
     * is just logged. The scroll runs 200 ms after the call.
     */
    private void scrollToModifier(Integer id, Integer flags) {
        AppLogger.logDebug("ModifiersPhoneFragment", "Scroller called with position: " + id + " offset:  " + flags);
        ThreadUtils.postDelayed(() -> scrollToPosition(id), 200);
    }

    private void scrollToPosition(Integer id) {
        contentList.smoothScrollToPosition(id);
    }

    public void setTitleText(String text) {
        requireActivity().setTitle(text);
    }

    /**
     * Kiosk only. The list is 70% of the screen height, and the list and buttons share a width of
     * 70% in portrait or 40% in landscape. For example, a 1080×1920 portrait screen gives a 756 px
     * wide, 1344 px tall list.
     */
    private void adjustLayoutSize(int orientation) {
        if (BuildFlags.isKiosk()) {
            int height = DeviceUtils.getScreenSize().y;
            int width = DeviceUtils.getScreenSize().x;
            ViewGroup.LayoutParams modifierLayoutParams = contentList.getLayoutParams();
            ViewGroup.LayoutParams buttonsLayoutParams = buttonsLayout.getLayoutParams();

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                modifierLayoutParams.height = (int) (height * 0.7);
                modifierLayoutParams.width = buttonsLayoutParams.width = (int) (width * 0.7);
            } else {
                modifierLayoutParams.height = (int) (height * 0.7);
                modifierLayoutParams.width = buttonsLayoutParams.width = (int) (width * 0.4);
            }

            contentList.setLayoutParams(modifierLayoutParams);
            buttonsLayout.setLayoutParams(buttonsLayoutParams);
        }
    }

    /**
     * buttonsLayout and cancelButton are bound only on kiosk builds and stay null elsewhere, which
     * is why the methods using them check the kiosk flag first.
     */
    @Override
    protected void onViewBind(View v) {
        contentList = findView(R.id.content_ui);
        actionButton = findView(R.id.action_button);

        if (BuildFlags.isKiosk()) {
            buttonsLayout = findView(R.id.buttons_layout);
            cancelButton = findView(R.id.cancel_button);
        }
    }

    /**
     * With an existing order item, the order id and the adapter's modifier lists are copied onto
     * it and it goes through updateItem. Otherwise a new selection is built and added. The quantity
     * is set only above 1, leaving the selection's own default.
     */
    void submitItem() {
        final OrderMakerContract maker = OrderMakerActivity.presenterOf(this);
        final OrderItem item = adapter.getOrderItem();

        Single<?> observable;

        if (adapter.orderItem != null) {
            // The existing line takes the current order's id and the adapter's freshly built
            // modifier lists, so updateItem sends the edited selection.
            adapter.orderItem.orderId = maker.getOrder().orderId;
            adapter.orderItem.relatedModifiers = item.relatedModifiers;
            adapter.orderItem.commonModifiers = item.commonModifiers;
            observable = maker.updateItem(adapter.orderItem);
        } else {
            MenuItemSelection _menuItem = MenuItemSelection.createWithModifiers(menuItem, item.relatedModifiers, item.commonModifiers);
            if (itemQuantity > 1 /* default is 1 */) {
                _menuItem.quantity = itemQuantity;
            }
            observable = maker.runAfterAction(_menuItem);
        }

        // The subscription is held by the activity. Success goes to dismissIfSubmitted; an error
        // is only logged and the dialog stays open.
        getBaseActivity().addSubscription(observable.subscribe((Object o) -> {
            dismissIfSubmitted(o);
        }, AppLogger::logException));
    }

    /**
     * The response is ignored: only a kiosk dialog that is still showing gets dismissed.
     */
    private void dismissIfSubmitted(Object response) {
        if (BuildFlags.isKiosk() && getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }

    void clearSelection() {
        adapter.selectDefault();
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    /**
     * Both setters refresh the action button first and then the cancel button; on kiosk the cancel
     * step sets the list's final bottom margin.
     */
    public void setSelectionComplete(boolean complete) {
        selectionComplete = complete;
        updateActionButton();
        updateCancelButton();
    }

    public void setHasNextStep(boolean b) {
        hasNextStep = b;
        updateActionButton();
        updateCancelButton();
    }

    /**
     * hasNextStep true resets the selection to defaults even when it is complete. Only a complete
     * selection without a next step submits, and neither flag set also resets.
     */
    @OnClick
    public void onActionButtonClick() {
        if (hasNextStep) {
            clearSelection();
        } else if (selectionComplete) {
            submitItem();
        } else {
            clearSelection();
        }
    }

    /**
     * The button appears when either flag is set, reading "next" over "done". The list's bottom
     * margin reserves the kiosk dimension or the action button height while it is visible.
     */
    private void updateActionButton() {
        boolean visible = selectionComplete || hasNextStep;
        actionButtonVisible = visible;
        actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            actionButton.setText(hasNextStep ? R.string.next : R.string.done);
        }

        int padding = getResources().getDimensionPixelSize(BuildFlags.isKiosk() ? R.dimen.kiosk_modifiers_bottom_margin : R.dimen.action_button_height);
        ViewUtils.setBottomMargin(contentList, actionButtonVisible ? padding : 0);
    }

    /**
     * On kiosk the cancel button is always shown and dismisses the dialog. The margin is reset to
     * the kiosk dimension whatever the action button's visibility. Non-kiosk builds do nothing
     * here.
     */
    public void updateCancelButton() {
        if (BuildFlags.isKiosk()) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(this::onInventoryClick);

            int bottomPadding = getResources().getDimensionPixelSize(BuildFlags.isKiosk() ? R.dimen.kiosk_modifiers_bottom_margin : R.dimen.action_button_height);
            ViewUtils.setBottomMargin(contentList, bottomPadding);
        }
    }

    private void onInventoryClick(View v) {
        dismiss();
    }

    @Override
    public String getLogTag() {
        return "ModifiersPhoneFragment";
    }

    @Override
    protected boolean showCartButton() {
        return false;
    }

    /**
     * Used only on phones. It replaces the default smooth scroll so scrollToPosition moves more
     * slowly and leaves space above the target row.
     */
    class SmoothScrollLayoutManager extends LinearLayoutManager {
        private final Context context;
        LinearSmoothScroller smoothScroller;

        public SmoothScrollLayoutManager(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            smoothScroller = new LinearSmoothScroller(context) {
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Milliseconds per pixel: at 300 dpi this is 0.5 ms, so a 600 px scroll takes
                    // about 300 ms.
                    return 150f / displayMetrics.densityDpi;
                }

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return SmoothScrollLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                public int calculateDyToMakeVisible(View view, int snapPreference) {
                    // Returns 0, meaning no vertical adjustment, when the scroller has no view or
                    // the layout manager cannot scroll vertically.
                    if (!hasView()) {
                        return 0;
                    }

                    RecyclerView.LayoutManager layoutManager = getLayoutManager();
                    if (layoutManager == null || !layoutManager.canScrollVertically()) {
                        return 0;
                    }
                    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Moving the top up by a third of a modifier row makes the fit keep that much
                    // space visible above the target. With a 90 px row that is 30 px.
                    final int top = layoutManager.getDecoratedTop(view) - lp.topMargin - getResources().getDimensionPixelSize(R.dimen.modifier_height) / 3;
                    final int bottom = layoutManager.getDecoratedBottom(view) + lp.bottomMargin;
                    final int start = layoutManager.getPaddingTop();
                    final int end = layoutManager.getHeight() - layoutManager.getPaddingBottom();
                    return calculateDtToFit(top, bottom, start, end, snapPreference);
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }
}
