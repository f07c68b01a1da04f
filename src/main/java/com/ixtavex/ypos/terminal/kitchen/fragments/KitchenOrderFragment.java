/*
 * Shows one kitchen order: its number, ready status, notes, item list and a clock of time since
 * creation that ticks about once a second. setOrder is the central path: null shows a "select
 * order" placeholder and stops the clock, while an order fills the header, restarts the clock and
 * hands the items to the adapter. NotificationCenter events for order-list changes, removals and
 * refreshes feed back into setOrder. Print and done clicks are delegated to the parent, which must
 * be a KitchenFragment. Phones start with the parent's pending order and leave with back
 * navigation; tablets start empty and clear the order in place.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.animation.LayoutTransition;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.kitchen.KitchenColors;
import com.ixtavex.ypos.terminal.kitchen.adapters.KitchenOrderItemsAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Order details fragment.
 */

public class KitchenOrderFragment extends BaseFragment implements NotificationCenter.NotificationObserver {
    @BindView(R.id.back_button)
    AppCompatImageView backButton;
    @BindView(R.id.center_message)
    TextView centerMessage;
    @BindView(R.id.done_button)
    Button doneButton;
    @BindView(R.id.header_container)
    FrameLayout headerContainer;
    @BindView(R.id.hide_button)
    ImageButton hideOrderButton;
    @BindView(R.id.notes)
    TextView notes;
    @BindView(R.id.options)
    AppCompatImageView optionsButton;
    @BindView(R.id.print_button)
    ImageButton printButton;
    @BindView(R.id.ready_status)
    TextView readyStatus;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.title)
    TextView titleView;
    @BindView(R.id.toolbar_view)
    FrameLayout toolbarView;
    @BindView(R.id.ts_since_create)
    TextView tsSinceCreateLabel;
    @BindView(R.id.order_number_label)
    TextView orderNumberLabel;
    @BindView(R.id.order_updated_label)
    TextView orderUpdatedLabel;
    @BindView(R.id.order_updated)
    View orderUpdatedLayout;
    private KitchenOrderItemsAdapter adapter;
    private ViewGroup notesContainer;
    /**
     * Set only by onDoneClick; onPrintClick ignores taps within 800 ms of it.
     */
    private long lastActionTime;
    private OperationStage clickThrottle = new OperationStage();
    /**
     * Monotonic time when the current order was shown; 0 means no order and makes
     * updateElapsedLabel do nothing.
     */
    private long orderStartTime;
    /**
     * Age of the order, taken from the wall clock, at the moment orderStartTime was taken; the two
     * are combined to get the running age.
     */
    private long accumulatedElapsed;
    private KitchenOrder currentOrder;
    /**
     * Compared by identity in applyOrderList so that one matching list update is skipped.
     */
    private KitchenOrder pendingOrder;

    public static KitchenOrderFragment newInstance() {
        KitchenOrderFragment fragment = new KitchenOrderFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.kitchen_f_order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        KitchenColors.tintBackground(toolbarView);
        KitchenColors.tintIcon(optionsButton);

        // The parent of notes is kept so that the whole notes block can be hidden when an order
        // has no note.
        notesContainer = (ViewGroup) notes.getParent();

        final ViewGroup parent = (ViewGroup) notesContainer.getParent();
        // On tablets, CHANGING transitions are enabled so size changes in the parent animate, and
        // the title and back button are hidden; on phones transitions are removed, and the title
        // gets a 66dp left margin next to the tinted back button.
        if (DeviceUtils.isTablet()) {
            final LayoutTransition layoutTransition = parent.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            titleView.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        } else {
            parent.setLayoutTransition(null);
            KitchenColors.tintText(titleView);
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams.leftMargin = DeviceUtils.dp(66.0F);
            titleView.setLayoutParams(layoutParams);
            KitchenColors.tintIcon(backButton);
            backButton.setOnClickListener(this::onBackButtonClick);
        }

        optionsButton.setOnClickListener(this::onOptionsClick);

        adapter = new KitchenOrderItemsAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // A tablet starts with nothing selected; a phone takes the order the parent handed over
        // before this fragment was shown.
        if (DeviceUtils.isTablet()) {
            setOrder(null);
        } else {
            setOrder(getKitchenFragment().takePendingOrder());
        }

        observe(this, NotificationCenter.ORDERS_CHANGED, NotificationCenter.ORDERS_LOADED,
                NotificationCenter.kitchenOrderRemoved, NotificationCenter.kitchenOrderRefresh);

        // Starts the self-rescheduling clock loop; it ends by itself once the view is gone.
        scheduleTick();
    }

    private void onBackButtonClick(final View view) {
        getActivity().onBackPressed();
    }

    private void onOptionsClick(View v) {
        getKitchenFragment().showMoreDialog(v);
    }

    // Refreshes the elapsed time label about once a second while the view exists.
    private void scheduleTick() {
        // No view means the loop stops here and is not posted again.
        if (!hasView()) {
            return;
        }
        // While paused the label is not updated, but the loop keeps rescheduling so it resumes on
        // its own.
        if (isResumed()) {
            updateElapsedLabel();
        }
        ThreadUtils.postDelayed(this::scheduleTick, 1005);
    }

    public KitchenFragment getKitchenFragment() {
        return (KitchenFragment) getParentFragment();
    }

    public void setOrder(final KitchenOrder order) {
        // Computed before currentOrder is overwritten; it is true when the same orderId is shown
        // again, for example on a refresh, and is passed to the adapter.
        final boolean sameOrder = this.currentOrder != null && order != null && order.orderId.equals(this.currentOrder.orderId);
        this.currentOrder = order;
        if (order == null) {
            // Zeroing orderStartTime stops the elapsed label. The recycler is left visible, but it
            // is given an empty list.
            orderStartTime = accumulatedElapsed = 0;
            adapter.setItems(Collections.emptyList(), true, false, order);
            showUpdatedBanner(false);
            headerContainer.setVisibility(View.GONE);
            centerMessage.setVisibility(View.VISIBLE);
            centerMessage.setText(R.string.select_order);
        } else {
            // An order flagged as changed gets the banner "ORDER #n WAS UPDATED", with the number
            // part in bold black.
            if (currentOrder.shouldHighlight) {
                showUpdatedBanner(true);
                final SpannableTextBuilder title = new SpannableTextBuilder() //
                        .pushSpan(TypefaceCache.getTypefaceSpan(getActivity(), "sans-serif", Typeface.BOLD, R.color.black)) //
                        .appendText(getString(R.string.order_number_template, Integer.toString(currentOrder.number)).toUpperCase()).popSpan() //
                        .appendText(" " + getString(R.string.was_updated).toUpperCase());
                orderUpdatedLabel.setText(title.build());
            } else {
                showUpdatedBanner(false);
            }
            recyclerView.setVisibility(View.VISIBLE);
            centerMessage.setVisibility(View.GONE);
            headerContainer.setVisibility(View.VISIBLE);
            // This label is bound as optional, so it can be null in layouts that lack it.
            if (orderNumberLabel != null) {
                orderNumberLabel.setText(getString(R.string.order_number_template, Integer.toString(order.number)));
            }
            updateReadyStatus(order);
            orderStartTime = SystemClock.elapsedRealtime();
            // Clamped at 0, so an order created in the future shows 00:00:00. For example, an
            // order created 90 s ago gives 90000, and the label reads 00:01:30 right away.
            accumulatedElapsed = Math.max(0, Clock.nowMillis() - order.created.getMillis());
            updateElapsedLabel();
            if (Utilities.isEmptyText((CharSequence) currentOrder.note)) {
                notesContainer.setVisibility(View.GONE);
            } else {
                notesContainer.setVisibility(View.VISIBLE);
                notes.setText(currentOrder.note);
            }
            // Items are loaded last, after the header and notes are set.
            refreshItems(order, sameOrder);
        }
        updateTitle(order);
    }

    private void refreshItems(final KitchenOrder order, final boolean sameOrder) {
        final List<KitchenOrderItem> items = order.getOrderItemsToDisplay();
        // True only if no item is filtered out; for example, 3 of 5 items to display makes the
        // adapter's third flag true.
        final boolean allItemsShown = items.size() == order.orderItems.size();
        adapter.setItems(items, sameOrder, !allItemsShown, order);
    }

    private void showUpdatedBanner(final boolean show) {
        // Does nothing when asked to hide a banner that is already GONE.
        if (show || orderUpdatedLayout.getVisibility() != View.GONE) {
            if (!show) {
                // Hiding fades alpha to 0 over 200 ms and only then sets GONE, so the fade stays
                // visible.
                orderUpdatedLayout.animate() //
                        .alpha(0) //
                        .setDuration(200) //
                        .setInterpolator(DeviceUtils.interpolator) //
                        .withEndAction(() -> hideUpdatedBanner()) //
                        .start();
            } else if ((orderUpdatedLayout.getAlpha() != 1) || (orderUpdatedLayout.getVisibility() == View.GONE)) {
                orderUpdatedLayout.setVisibility(View.VISIBLE);
                orderUpdatedLayout.setAlpha(0f);
                orderUpdatedLayout.animate() //
                        .alpha(1) //
                        .setDuration(200) //
                        .setInterpolator(DeviceUtils.interpolator) //
                        .start();
            }
        }
    }

    private void hideUpdatedBanner() {
        orderUpdatedLayout.setVisibility(View.GONE);
    }

    private void updateTitle(final KitchenOrder order) {
        // Only phones show a title: the order number, or "-" with no order, and on a second line
        // either the ready-by time or the short ASAP text.
        if (!DeviceUtils.isTablet()) {
            final String orderNumber = order != null ? Integer.toString(order.number) : "-";
            if (order != null && order.expected != null) {
                final String timeStr = Formatter.formatDateTime(order.expected, true, false, true);
                titleView.setText(getString(R.string.order_number_template, orderNumber) //
                        + "\n" + getString(R.string.ready_by) + " " + timeStr);
            } else {
                titleView.setText(getString(R.string.order_number_template, orderNumber) + "\n" + getString(R.string.asap_short));
            }
        }
    }

    private void updateElapsedLabel() {
        if ((tsSinceCreateLabel == null) || (orderStartTime == 0)) {
            return;
        }
        // Age at display time plus the monotonic time since then, so later wall-clock changes do
        // not affect the count.
        final long elapsed = (accumulatedElapsed + SystemClock.elapsedRealtime()) - orderStartTime;

        final int s = (int) ((elapsed / 1000) % 60);
        final int m = (int) ((elapsed / (1000 * 60)) % 60);
        // Hours wrap modulo 100 to keep two digits; for example, 3725000 ms gives h=1, m=2, s=5,
        // which is shown as "01:02:05".
        final int h = (int) ((elapsed / (1000 * 60 * 60)) % 100);

        final StringBuilder sb = new StringBuilder();

        if (h < 10) {
            sb.append('0');
        }
        sb.append(h).append(':');

        if (m < 10) {
            sb.append('0');
        }
        sb.append(m).append(':');

        if (s < 10) {
            sb.append('0');
        }
        sb.append(s);

        tsSinceCreateLabel.setText(sb.toString());
    }

    @OnClick
    public void onPrintClick() {
        // Guards against a print tap that lands right after a done tap.
        if (SystemClock.elapsedRealtime() - lastActionTime < 800) {
            return;
        }
        getKitchenFragment().printOrder(currentOrder);
    }

    @OnClick
    public void onDoneClick() {
        // setOrder is passed as the callback, so the result of marking done is shown through the
        // usual setOrder path.
        getKitchenFragment().markOrderDone(currentOrder, this::setOrder);
        lastActionTime = SystemClock.elapsedRealtime();
    }

    @OnClick
    public void onHideOrderClick() {
        // Hiding without an order is logged as a missing-argument failure, and its description is
        // shown as a toast.
        if (currentOrder == null) {
            final PosFail fail = PosFail.fromMissingArgument("order");
            AppLogger.logException(new PosFailThrowable(fail));
            Toaster.show(getContext(), fail.getErrorDescription(getContext()).getDisplayText());
            return;
        }
        currentOrder.setHidden();
        // After hiding, a tablet clears the panel and a phone leaves the screen.
        if (DeviceUtils.isTablet()) {
            setOrder(null);
        } else {
            getActivity().onBackPressed();
        }
    }

    @OnClick
    public void onUpdatedButtonClick() {
        // The banner fades out even when there is no order.
        showUpdatedBanner(false);
        if (currentOrder == null) {
            Toaster.show(getActivity(), R.string.select_order);
            return;
        }
        // Clearing the flag keeps the next setOrder for this order from showing the banner again.
        currentOrder.shouldHighlight = false;
    }

    private void updateReadyStatus(final KitchenOrder order) {
        readyStatus.setText(order.readyStatus.locResId);
        readyStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, order.readyStatus.icon30ResId, 0);
        // Only DONE counts: it shows print and hide and hides done. Any other status shows only
        // done. The margins move so the labels make room for the buttons that are visible.
        final boolean isDone = order.readyStatus == ReadyStatus.DONE;
        printButton.setVisibility(isDone ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(isDone ? View.GONE : View.VISIBLE);
        ViewUtils.setRightMargin(readyStatus, DeviceUtils.dp(isDone ? (DeviceUtils.isTablet() ? 75.0F : 67.0F) : (DeviceUtils.isTablet() ? 127.0F : 117.0F)));
        hideOrderButton.setVisibility(isDone ? View.VISIBLE : View.GONE);
        if (DeviceUtils.isTablet()) {
            ViewUtils.setLeftMargin(orderNumberLabel, DeviceUtils.dp(isDone ? 75.0F : 14.0F));
        } else {
            ViewUtils.setLeftMargin(tsSinceCreateLabel, DeviceUtils.dp(isDone ? 67.0F : 18.0F));
        }
        if (DeviceUtils.isTablet()) {
            ViewUtils.setRightMargin(tsSinceCreateLabel, DeviceUtils.dp(isDone ? 0.0F : 30.0F));
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public KitchenOrder getOrder() {
        return currentOrder;
    }

    public void onOrderUpdated(final KitchenOrder order) {
        // Compared by identity, and only the status row is refreshed; items and the clock stay as
        // they are.
        if (order == currentOrder) {
            updateReadyStatus(order);
        }
    }

    public void setPendingOrder(final KitchenOrder kitchenOrder) {
        this.pendingOrder = kitchenOrder;
    }

    @Override
    public void didReceivedNotification(final int notificationId, final Object... args) {
        if ((notificationId == NotificationCenter.ORDERS_CHANGED) || (notificationId == NotificationCenter.ORDERS_LOADED)) {
            // args[0] is expected to be the full order list; only ORDERS_LOADED clears an order
            // that is missing from it.
            applyOrderList((List<KitchenOrder>) args[0], notificationId == NotificationCenter.ORDERS_LOADED);
        } else if (notificationId == NotificationCenter.kitchenOrderRemoved) {
            // Removal clears the panel only if the removed object is the same instance that is
            // being shown.
            if (currentOrder == args[0]) {
                setOrder(null);
            }
        } else if (notificationId == NotificationCenter.kitchenOrderRefresh) {
            if (currentOrder != null) {
                // Re-showing the same order makes sameOrder true inside setOrder.
                setOrder(currentOrder);
            }
        }
    }

    private void applyOrderList(final List<KitchenOrder> allOrders, final boolean removeMissingRemotely) {
        // With nothing shown, list updates are ignored.
        if (currentOrder == null) {
            return;
        }
        for (int i = 0; i < allOrders.size(); i++) {
            final KitchenOrder order = allOrders.get(i);
            // Matches by orderId, not identity, so a fresh instance from the list replaces the one
            // being shown.
            if (currentOrder.orderId.equals(order.orderId)) {
                // The pending order is skipped once and then cleared.
                if (pendingOrder == order) {
                    pendingOrder = null;
                    return;
                }
                pendingOrder = null;
                // A closed order empties the panel instead of being shown.
                if (order.isClosed) {
                    setOrder(null);
                } else {
                    setOrder(order);
                }
                return;
            }
        }
        // After a change event, a missing order is kept; after a full load, it is treated as gone.
        if (removeMissingRemotely) {
            setOrder(null);
        }
    }

    public void showHiddenItems() {
        if (currentOrder != null) {
            currentOrder.showHiddenItems();
            // sameOrder is false here, so the adapter gets the newly revealed items as a fresh
            // set.
            refreshItems(currentOrder, false);
        }
    }

    public void removeItem(final KitchenOrderItem item) {
        if (currentOrder != null) {
            // Only the model list changes; the adapter is not refreshed here.
            currentOrder.orderItems.remove(item);
        }
    }

    @Override
    public String getLogTag() {
        return "KitchenOrderFragment";
    }

}
