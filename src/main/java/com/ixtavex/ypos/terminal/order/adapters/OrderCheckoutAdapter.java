/*
 * Drives an order screen's checkout or receipt list as a RecyclerView adapter. buildRows picks an
 * ordered list of CheckoutRow kinds from the host's DisplayMode, the presenter's flags and the
 * order's paid state and type. The order's items are spliced in as one block right after a header
 * row: ITEMS_HEADER in phone mode, STATUS_HEADER_WITH_ORDER in receipt mode. Each CheckoutRow
 * constant carries its layout and builds its own view holder, and its ordinal doubles as the view
 * type. onOrderChanged supplies order and receipt and rebuilds rows only when the order's kind of
 * state changes, while notifications and the public refresh methods redraw single rows through
 * notifyRowChanged. View holders read the shared adapter fields directly and send their clicks to
 * the OrderScreenController.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.Selectable;
import com.ixtavex.ypos.terminal.common.misc.SelectionHelper;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ItemsGridHelper;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.CheckItemUtilsKt;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone2Store;
import com.ixtavex.ypos.terminal.core.models.DiscountInfo;
import com.ixtavex.ypos.terminal.core.models.DiscountType;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.PromoCode;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.core.models.ReceiptTax;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.order.activeorders.DisplayMode;
import com.ixtavex.ypos.terminal.order.activeorders.OrdersListView;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.order.host.OrderView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Adapter positions run as rows[0..header], then receipt.getOrderItemsCount() item positions, then
 * the rest of rows. getItemViewType, getItemCount, notifyRowChanged, notifyItemsChanged and
 * OrderItemViewHolder.bind all rely on this same mapping, so a change to how the item block is
 * placed must be made in all of them together.
 */
public class OrderCheckoutAdapter extends RecyclerView.Adapter<OrderCheckoutAdapter.OrderRowViewHolder>
        implements NotificationCenter.NotificationObserver {

    /**
     * Lays out each order item's discount and markup lines as extra child views inside the item
     * row, using MyRecycleHelperAdapter to supply the single discount layout and its holder.
     */
    private final ItemsGridHelper recyclerHelper;

    /**
     * Order last passed to onOrderChanged; getItemCount reports 0 while it is null, so no holder
     * is bound before the first order arrives.
     */
    private Order currentOrder;
    /**
     * Receipt paired with currentOrder. Its getOrderItemsCount() sizes the item block and its
     * orderedItems feed OrderItemViewHolder, so it has to be set whenever itemsHeaderPosition is
     * not -1.
     */
    private RestaurantOrderReceipt receipt;
    private final OrderAdapterHost checkoutContext;
    /**
     * Controller taken from the host once. Every holder reads its figures from it and sends its
     * clicks to it, and most notifications are accepted only when their first argument is this
     * same instance.
     */
    private OrderScreenController presenter;
    /**
     * Attached RecyclerView, used for the scroll in onOrderChanged and the holder walk in
     * refreshChooserRows; null while the adapter is detached.
     */
    private RecyclerView recyclerView;

    private Context context;
    /**
     * Row kinds in display order, without the order items. buildRows replaces the whole list, and
     * lookups use indexOf, so only the first copy of a kind can be reached by notifyRowChanged.
     */
    private List<CheckoutRow> rows = new ArrayList<>();
    /**
     * Index in rows of the row the order items follow, or -1 when the layout shows no items; every
     * position calculation branches on this value.
     */
    private int itemsHeaderPosition = -1;
    /**
     * Log tag of the fragment last passed to refreshChooserRows. ChooserViewHolder.isSelectable
     * hands it to each row's isSelectableFor, so it decides which chooser rows count as
     * selectable.
     */
    private String logTag;
    /**
     * View type returned for every item position: ORDER_ITEM normally, ORDER_ITEM_CLOSED for a
     * fully tendered receipt, so the two item layouts never share recycled holders.
     */
    private int orderItemViewType;

    /**
     * Pulls the context, controller and observers manager from the host up front and wires the
     * discount helper before registering for notifications.
     */
    public OrderCheckoutAdapter(OrderAdapterHost context) {
        this.context = context.getContext2();
        this.presenter = context.getOrderRepository();
        checkoutContext = context;
        recyclerHelper = new ItemsGridHelper(new MyRecycleHelperAdapter(this));

        // Eight notification ids are registered, and didReceivedNotification handles each of them.
        // Registration happens before any order is set; while rows is still empty, the row-level
        // handlers do nothing because notifyRowChanged returns when indexOf gives -1.
        context.getObserversManager().register(this, NotificationCenter.DELIVERY_ZONE_CHANGED,
                NotificationCenter.ORDER_UPDATED,
                NotificationCenter.ORDER_TOTALS_CHANGED,
                NotificationCenter.ADD_TO_DELIVERY,
                NotificationCenter.PARTY_SIZE_CHANGED,
                NotificationCenter.ROUNDING_CHANGED,
                NotificationCenter.WANT_PAY_BY_CHANGED,
                NotificationCenter.TAX_CHANGED);
    }

    /**
     * Redraws both payment-type row kinds; whichever kind is absent from rows is simply skipped by
     * notifyRowChanged.
     */
    public void refreshPaymentTypes() {
        notifyRowChanged(CheckoutRow.PAYMENT_TYPE);
        notifyRowChanged(CheckoutRow.PAYMENT_TYPE_GRID);
    }

    public void refreshDeliveryAddress() {
        notifyRowChanged(CheckoutRow.DELIVERY_ADDRESS);
    }

    /**
     * viewType is a CheckoutRow ordinal from getItemViewType, so the constant supplies both the
     * layout to inflate and the holder class to build. attachToRoot is false because RecyclerView
     * adds the view to its parent itself.
     */
    @Override
    public OrderRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final CheckoutRow row = CheckoutRow.rowValues[viewType];

        View v = LayoutInflater.from(context).inflate(row.layoutRes, parent, false);
        return row.getViewHolder(v, this);
    }

    /**
     * Maps a position to a CheckoutRow ordinal. With rows [DUMMY_HEADER, ORDERS, ITEMS_HEADER,
     * TOTAL], itemsHeaderPosition 2 and 3 items, positions 0 to 2 come straight from rows,
     * positions 3 to 5 are items, and position 6 reads rows.get(6 - 3), which is TOTAL.
     */
    @Override
    public int getItemViewType(int position) {
        // A missing receipt counts as zero items, so every position then maps straight onto rows.
        int itemsCount = (receipt == null) ? 0 : receipt.getOrderItemsCount();

        // Order items are shown right after the items header row
        if (itemsHeaderPosition != -1 &&
                position > itemsHeaderPosition &&
                position <= itemsHeaderPosition + itemsCount) {
            return orderItemViewType;
        }

        // Rows at or before the header, or every row when there is no header, index rows directly;
        // rows after the item block are shifted back by the item count.
        if (position <= itemsHeaderPosition || itemsHeaderPosition == -1) {
            return rows.get(position).ordinal();
        }
        else {
            return rows.get(position - itemsCount).ordinal();
        }
    }

    @Override
    public void onBindViewHolder(OrderRowViewHolder holder, int position) {
        // Every holder gets the same current order plus its adapter position; only item holders
        // turn that position into a receipt index.
        holder.bind(currentOrder, position);
    }

    @Override
    public int getItemCount() {
        if (currentOrder == null) {
            return 0;
        }
        // Counts the item block only when a header exists, matching getItemViewType; with a
        // header, the receipt must be set.
        return rows.size() + (itemsHeaderPosition != -1 ? receipt.getOrderItemsCount() : 0);
    }

    /**
     * Branches are tested in order, so a fully tendered delivery order takes the fully tendered
     * layout rather than the delivery one. The position of each row in the list is its display
     * order. itemsHeaderPosition is recomputed from the result in phone and receipt modes only.
     */
    private void buildRows(Order order) {
        rows = new ArrayList<>();
        // Reset on each rebuild; only the fully tendered receipt branch overrides it.
        orderItemViewType = CheckoutRow.ORDER_ITEM.ordinal();

        // Phone layouts open with the header, table orders and status rows. Where ITEMS_HEADER
        // lands then decides where the order items appear: in the final unpaid branch they follow
        // the totals and taxes, and in the delivery branch they come last.
        if (checkoutContext.getOrderSource() == DisplayMode.PHONE) {
            if (presenter.isFullyTendered()) {
                rows.add(CheckoutRow.DUMMY_HEADER);
                rows.add(CheckoutRow.ORDERS);
                rows.add(CheckoutRow.STATUS_HEADER);
                // addOrderDetailRows appends a varying number of rows here, so every later index,
                // including the items header's, depends on the order type and the presenter's
                // flags.
                addOrderDetailRows(order);

                rows.add(CheckoutRow.ORDER_STATUS);
                rows.add(CheckoutRow.TRANSACTIONS);
                rows.add(CheckoutRow.CUSTOMER);
                rows.add(CheckoutRow.ITEMS_HEADER);
                rows.add(CheckoutRow.TOTAL);
                rows.add(CheckoutRow.TOTAL_PAID_AMOUNT);
                rows.add(CheckoutRow.RECEIPT_DISCOUNTS);
                rows.add(CheckoutRow.RECEIPT_MARKUPS);
                rows.add(CheckoutRow.TAXES);
            }
            else if (order.isPaidOrRefunded()) {
                rows.add(CheckoutRow.DUMMY_HEADER);
                rows.add(CheckoutRow.ORDERS);
                rows.add(CheckoutRow.STATUS_HEADER);
                rows.add(CheckoutRow.PAID_ORDER_ACTIONS);
                rows.add(CheckoutRow.ITEMS_HEADER);
                rows.add(CheckoutRow.TOTAL);
                rows.add(CheckoutRow.TOTAL_PAID_AMOUNT);
                rows.add(CheckoutRow.RECEIPT_DISCOUNTS);
                rows.add(CheckoutRow.RECEIPT_MARKUPS);
                rows.add(CheckoutRow.TAXES);
                addOrderDetailRows(order);
                rows.add(CheckoutRow.CUSTOMER);
                rows.add(CheckoutRow.NOTES);
            }
            else if (order.type == OrderType.DELIVERY) {
                rows.add(CheckoutRow.DUMMY_HEADER);
                rows.add(CheckoutRow.ORDERS);
                rows.add(CheckoutRow.STATUS_HEADER);
                rows.add(CheckoutRow.CUSTOMER);
                addOrderDetailRows(order);
                rows.add(CheckoutRow.NOTES);
                addPromoCodeRow();
                rows.add(CheckoutRow.DISCOUNT);

                addTaxAdjustmentRows();
                addPrintModeRow();

                rows.add(CheckoutRow.TOTAL);
                rows.add(CheckoutRow.RECEIPT_DISCOUNTS);
                rows.add(CheckoutRow.RECEIPT_MARKUPS);
                rows.add(CheckoutRow.TAXES);
                rows.add(CheckoutRow.ITEMS_HEADER);
            } else if (presenter.isLoading()) {
                rows.add(CheckoutRow.DUMMY_HEADER);
                rows.add(CheckoutRow.STATUS_HEADER);
                rows.add(CheckoutRow.TOTAL);
                rows.add(CheckoutRow.TOTAL_PAID_AMOUNT);
                rows.add(CheckoutRow.TAXES);
                rows.add(CheckoutRow.CUSTOMER);
            }
            else {
                rows.add(CheckoutRow.DUMMY_HEADER);
                rows.add(CheckoutRow.ORDERS);
                rows.add(CheckoutRow.STATUS_HEADER);
                rows.add(CheckoutRow.TOTAL);
                rows.add(CheckoutRow.RECEIPT_DISCOUNTS);
                rows.add(CheckoutRow.RECEIPT_MARKUPS);
                rows.add(CheckoutRow.TAXES);
                // With partial payment allowed, a paid-amount row is shown next to the totals
                // while the order is still open.
                if (AppSettings.isAllowPartialPayment()) {
                    rows.add(CheckoutRow.TOTAL_PAID_AMOUNT);
                }
                rows.add(CheckoutRow.ITEMS_HEADER);
                addOrderDetailRows(order);
                rows.add(CheckoutRow.NOTES);
                addPromoCodeRow();
                rows.add(CheckoutRow.DISCOUNT);
                rows.add(CheckoutRow.CUSTOMER);
                rows.add(CheckoutRow.TIPS);

                addTaxAdjustmentRows();
                addPrintModeRow();

                rows.add(CheckoutRow.ORDER_POINTS);
            }

            // Becomes -1 when the chosen branch has no items header, which turns off the item
            // block in every position calculation.
            itemsHeaderPosition = rows.indexOf(CheckoutRow.ITEMS_HEADER);
        }
        else if (checkoutContext.getOrderSource() == DisplayMode.RIGHT_PANEL) {
            final boolean fullyTendered = presenter.isFullyTendered();
            if (fullyTendered) {
                rows.add(CheckoutRow.DUMMY_HEADER_NO_PADDING);
                rows.add(CheckoutRow.ORDER_STATUS);
                rows.add(CheckoutRow.TRANSACTIONS);
                rows.add(CheckoutRow.ORDER_TYPE);
                addOrderDetailRows(order);
                rows.add(CheckoutRow.CUSTOMER);
                // Notes appear on a fully tendered panel only for account payments, followed by
                // the store details.
                if (presenter.isAccountPayment()) {
                    rows.add(CheckoutRow.NOTES);
                }
                rows.add(CheckoutRow.STORE_INFO);
            } else if (order.isPaidOrRefunded()) {
                rows.add(CheckoutRow.DUMMY_HEADER_NO_PADDING);
                addOrderDetailRows(order);
                rows.add(CheckoutRow.CUSTOMER);
                rows.add(CheckoutRow.NOTES);
            } else if (order.type == OrderType.DELIVERY) {
                rows.add(CheckoutRow.DUMMY_HEADER_NO_PADDING);
                if (presenter.isDelivery()) {
                    rows.add(CheckoutRow.PAYMENT_TYPE_GRID);
                }
                rows.add(CheckoutRow.CUSTOMER);
                addOrderDetailRows(order);
                rows.add(CheckoutRow.NOTES);
                addPromoCodeRow();
                rows.add(CheckoutRow.DISCOUNT);

                addTaxAdjustmentRows();
                addPrintModeRow();
            } else {
                rows.add(CheckoutRow.DUMMY_HEADER_NO_PADDING);
                rows.add(CheckoutRow.PAYMENT_TYPE_GRID);
                addOrderDetailRows(order);
                rows.add(CheckoutRow.NOTES);
                addPromoCodeRow();
                rows.add(CheckoutRow.DISCOUNT);
                rows.add(CheckoutRow.CUSTOMER);

                addTaxAdjustmentRows();
                addPrintModeRow();
            }
        }
        else if (checkoutContext.getOrderSource() == DisplayMode.RECEIPT) {
            final boolean fullyTendered = presenter.isFullyTendered();
            if (fullyTendered) {
                // A fully tendered receipt swaps every item position to the closed item layout.
                orderItemViewType = CheckoutRow.ORDER_ITEM_CLOSED.ordinal();

                rows.add(CheckoutRow.DUMMY_HEADER);

                rows.add(CheckoutRow.ORDERS);
                rows.add(CheckoutRow.STATUS_HEADER_WITH_ORDER);
                rows.add(CheckoutRow.RECEIPT_DISCOUNTS);
                rows.add(CheckoutRow.RECEIPT_MARKUPS);
                rows.add(CheckoutRow.TAXES);

                if (AppSettings.isAllowPartialPayment()) {
                    rows.add(CheckoutRow.TRANSACTIONS);
                }

                rows.add(CheckoutRow.RECEIPT_TOTAL_CLOSED);

                // SEPARATOR is added twice here. indexOf finds only the first copy, which does not
                // matter because no refresh targets separators.
                rows.add(CheckoutRow.SEPARATOR);
                rows.add(CheckoutRow.TOTAL_PAID_AMOUNT);
                rows.add(CheckoutRow.SEPARATOR);
                rows.add(CheckoutRow.CHANGE);
            } else {
                rows.add(CheckoutRow.DUMMY_HEADER);
                rows.add(CheckoutRow.ORDERS);
                rows.add(CheckoutRow.STATUS_HEADER_WITH_ORDER);
                rows.add(CheckoutRow.RECEIPT_DISCOUNTS);
                rows.add(CheckoutRow.RECEIPT_MARKUPS);
                rows.add(CheckoutRow.TAXES);
                rows.add(CheckoutRow.RECEIPT_TOTAL);

                // A paid-amount line follows the total once anything has been paid, or whenever
                // partial payment is allowed.
                if (presenter.isPaidOrRefunded() ||
                        order.isPartPaidNotRefunded() ||
                        AppSettings.isAllowPartialPayment()) {
                    rows.add(CheckoutRow.SEPARATOR);
                    rows.add(CheckoutRow.TOTAL_PAID_AMOUNT);
                }
            }

            // With the seven unpaid receipt rows and 4 items, the header index is 2, the items
            // take positions 3 to 6, and RECEIPT_DISCOUNTS moves to position 7.
            itemsHeaderPosition = rows.indexOf(CheckoutRow.STATUS_HEADER_WITH_ORDER);
        }
        else if (checkoutContext.getOrderSource() == DisplayMode.AMOUNTS) {
            // amounts mode shows no rows
        }
    }

    /**
     * Adds PROMO_CODE only when presenter.isOverpaid() is true; callers place it just before
     * DISCOUNT.
     */
    private void addPromoCodeRow() {
        if (presenter.isOverpaid()) {
            rows.add(CheckoutRow.PROMO_CODE);
        }
    }

    /**
     * Adds PRINT_MODE only when presenter.isReceiptEmailed() is true; callers place it after the
     * tax adjustment rows.
     */
    private void addPrintModeRow() {
        if (presenter.isReceiptEmailed()) {
            rows.add(CheckoutRow.PRINT_MODE);
        }
    }

    /**
     * Appends up to three optional toggles, each gated by its own presenter flag, always in the
     * order EXEMPT_TAXES, IGNORE_SURCHARGE, IGNORE_ROUNDING.
     */
    private void addTaxAdjustmentRows() {
        if (presenter.isTakeaway()) {
            rows.add(CheckoutRow.EXEMPT_TAXES);
        }
        if (presenter.isDiscounted()) {
            rows.add(CheckoutRow.IGNORE_SURCHARGE);
        }
        if (presenter.isComped()) {
            rows.add(CheckoutRow.IGNORE_ROUNDING);
        }
    }

    /**
     * Adds rows that depend on order type and presenter flags. Example: a locked, split-payment
     * delivery order with multi-store enabled, shown in phone mode, gets DELIVERY_ADDRESS,
     * DELIVERY_ZONE, WANT_PAY_BY, DELIVERY_TIME and STORE, plus PARTY_SIZE if there are table
     * orders.
     */
    private void addOrderDetailRows(Order order) {
        if (order.type == OrderType.DINE_IN) {
            rows.add(CheckoutRow.TABLE);
        } else if (order.type == OrderType.DELIVERY ||
                order.type == OrderType.TAKE_OUT) {

            if (order.type == OrderType.DELIVERY) {
                rows.add(CheckoutRow.DELIVERY_ADDRESS);
                if (presenter.isLocked()) {
                    rows.add(CheckoutRow.DELIVERY_ZONE);
                }
            }
            if (presenter.isSplitPayment()) {
                rows.add(CheckoutRow.WANT_PAY_BY);
            }
        }
        // Delivery and take-out orders always get a time row; other types only when the order
        // carries an expected time interval.
        boolean hasExpectedTime = order.type == OrderType.DELIVERY || order.type == OrderType.TAKE_OUT || order.hasExpectedTimeInterval();
        if (hasExpectedTime) {
            rows.add(CheckoutRow.DELIVERY_TIME);
        }
        if (presenter.hasTableOrders()) {
            rows.add(CheckoutRow.PARTY_SIZE);
        }
        // STORE is left out only for a fully tendered order in the right panel, whose layout shows
        // STORE_INFO instead.
        if (AppSettings.isMultiStoreEnabled() &&
                !(presenter.isFullyTendered() && checkoutContext.getOrderSource() == DisplayMode.RIGHT_PANEL)) {
            rows.add(CheckoutRow.STORE);
        }
    }

    /**
     * Stores the new order and receipt, then decides how much to redraw. The rows are rebuilt on
     * the first order, when the paid-or-refunded state flips, on a type change, or when a basic
     * sale's offline flag changes; otherwise the existing rows are kept and only the data set is
     * redrawn.
     */
    public void onOrderChanged(Order order, RestaurantOrderReceipt receipt) {
        final boolean typeOrPaidChanged = currentOrder == null ||
                currentOrder.isPaidOrRefunded() != order.isPaidOrRefunded()
                || currentOrder.type != order.type
                || (currentOrder.isBasicSale && currentOrder.isOffline != order.isOffline);
        // True when an earlier order existed, that is, on every call after the first.
        final boolean orderChanged = currentOrder != null;

        currentOrder = order;
        this.receipt = receipt;

        // While the presenter reports the exemptOrAttemptTaxes tender, only totals, taxes, the
        // exemption toggle and the item rows are redrawn. The row list is kept as it was, and the
        // method returns before any scroll.
        if (presenter.hasTender("exemptOrAttemptTaxes")) {
            AppLogger.logDebug("OrderCheckoutAdapter", "onOrderChanged called while EXEMPT_OR_ATTEMPT_TAXES is running");
            notifyRowChanged(CheckoutRow.TOTAL);
            notifyRowChanged(CheckoutRow.TAXES);
            notifyRowChanged(CheckoutRow.EXEMPT_TAXES);
            notifyItemsChanged();
            return;
        }
        // Without a rebuild, the list scrolls to the top on every update after the first; with a
        // rebuild, it scrolls only when the order has become paid or refunded. Trace: first order,
        // no scroll; a later update of the same open order, scroll; the order turning paid,
        // rebuild and scroll.
        boolean shouldScroll = orderChanged;
        if (typeOrPaidChanged) {
            buildRows(order);
            shouldScroll = orderChanged && order.isPaidOrRefunded();
        }
        notifyDataChanged();
        // Skipped while detached, when recyclerView is null.
        if (shouldScroll && recyclerView != null) {
            AppLogger.logDebug("OrderCheckoutAdapter", "smoothScrollToPosition to 0");
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Redraws only the item block, which starts one past the header. Nothing happens when there is
     * no header or the receipt has no items.
     */
    private void notifyItemsChanged() {
        if (itemsHeaderPosition != -1) {
            final int itemsCount = receipt.getOrderItemsCount();
            if (itemsCount == 0) {
                return;
            }
            notifyItemRangeChanged(itemsHeaderPosition + 1, itemsCount);
        }
    }

    /**
     * PAYMENT_TYPE is redrawn only for cash, whose row text includes the balance due (see
     * PaymentTypeViewHolder.bind).
     */
    public void refreshPaymentAndTotal() {
        if (presenter.getPaidByStatus() == PaidByStatus.CASH) {
            notifyRowChanged(CheckoutRow.PAYMENT_TYPE);
        }
        notifyRowChanged(CheckoutRow.TOTAL);
    }

    /**
     * Full redraw; the debug log includes the adapter's hash code so entries from different
     * instances can be told apart.
     */
    public void notifyDataChanged() {
        AppLogger.logDebug("OrderCheckoutAdapter", "doNotifyDataSetChanged " + hashCode());
        notifyDataSetChanged();
    }

    public void refreshTable() {
        notifyRowChanged(CheckoutRow.TABLE);
    }

    /**
     * Turns a row kind into its adapter position. Rows after the header are pushed down by the
     * item block: with the header at index 2 and 3 items, a row at index 4 in rows is notified at
     * position 7, matching getItemViewType.
     */
    private void notifyRowChanged(CheckoutRow row) {
        int position = rows.indexOf(row);
        if (position == -1) {
            return;
        }
        if (itemsHeaderPosition != -1 && position > itemsHeaderPosition) {
            position += receipt.getOrderItemsCount();

        }
        notifyItemChanged(position);
    }

    public void refreshPaidActions() {
        notifyRowChanged(CheckoutRow.PAID_ORDER_ACTIONS);
    }

    /**
     * Tips change the total as well, so TOTAL is redrawn together with TIPS.
     */
    public void refreshTips() {
        notifyRowChanged(CheckoutRow.TIPS);
        notifyRowChanged(CheckoutRow.TOTAL);
    }

    public void refreshCustomer() {
        notifyRowChanged(CheckoutRow.CUSTOMER);
    }

    public void refreshNotes() {
        notifyRowChanged(CheckoutRow.NOTES);
    }

    public void refreshDeliveryTime() {
        notifyRowChanged(CheckoutRow.DELIVERY_TIME);
    }

    /**
     * Both header kinds are tried; phone rows use STATUS_HEADER and receipt rows use
     * STATUS_HEADER_WITH_ORDER, so no mode has both.
     */
    public void refreshStatus() {
        notifyRowChanged(CheckoutRow.STATUS_HEADER);
        notifyRowChanged(CheckoutRow.STATUS_HEADER_WITH_ORDER);
    }

    /**
     * Tablet-only. Records the fragment's log tag for ChooserViewHolder.isSelectable, then has
     * each attached chooser holder re-evaluate its selection. A null fragment, or a phone, leaves
     * the stored tag unchanged.
     */
    public void refreshChooserRows(BaseFragment fragment) {
        if (!DeviceUtils.isTablet() || fragment == null) {
            return;
        }
        // Stored before the RecyclerView check, so the tag is kept even when no list is attached
        // at the moment.
        logTag = fragment.getLogTag();
        if (recyclerView == null) {
            return;
        }

        // Visits only the children currently attached to the RecyclerView; holders of other kinds
        // are skipped by the instanceof test.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (viewHolder instanceof ChooserViewHolder) {
                ((ChooserViewHolder) viewHolder).refreshSelection();
            }
        }
    }

    /**
     * Most ids are acted on only when the first argument is this adapter's presenter, which
     * filters out events sent for other controllers. TAX_CHANGED is handled whatever its
     * arguments, and ADD_TO_DELIVERY is matched by the request's orderId against
     * presenter.getOrder().
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        final Order order = presenter.getOrder();
        if (id == NotificationCenter.DELIVERY_ZONE_CHANGED && args[0] == presenter) {
            notifyRowChanged(CheckoutRow.DELIVERY_ZONE);
        } else if (id == NotificationCenter.ORDER_UPDATED && args[0] == presenter) {
            // ORDER_UPDATED is the only notification that rebuilds rows. It uses currentOrder, the
            // order last given to onOrderChanged, rather than presenter.getOrder().
            buildRows(currentOrder);
            notifyDataChanged();
        } else if ((id == NotificationCenter.ORDER_TOTALS_CHANGED && args[0] == presenter)
                || id == NotificationCenter.TAX_CHANGED) {
            // Both total kinds are refreshed; only the one present in the current mode's rows is
            // found.
            notifyRowChanged(CheckoutRow.TOTAL);
            notifyRowChanged(CheckoutRow.RECEIPT_TOTAL);
            notifyRowChanged(CheckoutRow.TAXES);
        } else if (id == NotificationCenter.ADD_TO_DELIVERY
                && ((AddToDeliveryRequest) args[0]).orderId.equals(order.orderId)) {
            // Adding to a delivery affects both the party size and the payment choice rows.
            notifyRowChanged(CheckoutRow.PARTY_SIZE);
            notifyRowChanged(CheckoutRow.WANT_PAY_BY);
        } else if (id == NotificationCenter.PARTY_SIZE_CHANGED && args[0] == presenter) {
            notifyRowChanged(CheckoutRow.PARTY_SIZE);
        } else if (id == NotificationCenter.WANT_PAY_BY_CHANGED && args[0] == presenter) {
            notifyRowChanged(CheckoutRow.WANT_PAY_BY);
        } else if (id == NotificationCenter.ROUNDING_CHANGED && args[0] == presenter) {
            notifyRowChanged(CheckoutRow.IGNORE_ROUNDING);
        }
    }

    /**
     * Every row kind the adapter can show. ordinal() is the RecyclerView view type and rowValues
     * maps it back, so each constant must supply a layout and a holder factory. Constants that
     * share a layout still have distinct ordinals, so their holders are never recycled across
     * kinds.
     */
    enum CheckoutRow {
        TAXES(R.layout.order_li_taxes) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new TaxesViewHolder(view, checkoutAdapter);
            }
        },

        PAID_ORDER_ACTIONS(R.layout.order_li_paid_actions) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new PaidActionsViewHolder(view, checkoutAdapter);
            }
        },

        PAYMENT_TYPE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new PaymentTypeViewHolder(view, checkoutAdapter);
            }
        },

        ORDER_TYPE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new OrderTypeViewHolder(view, checkoutAdapter);
            }
        },

        DELIVERY_TIME(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new DeliveryTimeViewHolder(view, checkoutAdapter);
            }
        },

        DELIVERY_ADDRESS(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new DeliveryAddressViewHolder(view, checkoutAdapter);
            }
        },

        DELIVERY_ZONE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new DeliveryZoneViewHolder(view, checkoutAdapter);
            }
        },

        PARTY_SIZE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new PartySizeViewHolder(view, checkoutAdapter);
            }
        },

        WANT_PAY_BY(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new WantPayByViewHolder(view, checkoutAdapter);
            }
        },

        ORDER_POINTS(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new PointsViewHolder(view, checkoutAdapter);
            }
        },

        /**
         * Full-width totals block; every row whose layout is not order_li_chooser_vertical spans
         * both grid columns in createSpanSizeLookup.
         */
        TOTAL(R.layout.order_li_totals) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new TotalViewHolder(view, checkoutAdapter);
            }
        },

        NOTES(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new NotesViewHolder(view, checkoutAdapter);
            }
        },

        TABLE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new TableViewHolder(view, checkoutAdapter);
            }
        },

        CUSTOMER(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new CustomerViewHolder(view, checkoutAdapter);
            }
        },

        ITEMS_HEADER(R.layout.order_li_items_header) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new ItemsHeaderViewHolder(view, checkoutAdapter);
            }
        },

        /**
         * Both item kinds use OrderItemViewHolder; only orderItemViewType decides which layout the
         * item positions get.
         */
        ORDER_ITEM(R.layout.order_li_item) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new OrderItemViewHolder(view, checkoutAdapter);
            }
        },

        ORDER_ITEM_CLOSED(R.layout.order_li_item_closed) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new OrderItemViewHolder(view, checkoutAdapter);
            }
        },

        TIPS(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new TipsViewHolder(view, checkoutAdapter);
            }
        },

        DISCOUNT(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new DiscountViewHolder(view, checkoutAdapter);
            }
        },

        PROMO_CODE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new PromoCodeViewHolder(view, checkoutAdapter);
            }
        },

        DUMMY_HEADER(R.layout.order_li_dummy_header) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new EmptyViewHolder(view, checkoutAdapter);
            }
        },

        ORDER_STATUS(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new OrderStatusViewHolder(view, checkoutAdapter);
            }
        },

        EXEMPT_TAXES(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new TaxExemptViewHolder(view, checkoutAdapter);
            }
        },

        IGNORE_SURCHARGE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new SurchargeViewHolder(view, checkoutAdapter);
            }
        },

        IGNORE_ROUNDING(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new RoundingViewHolder(view, checkoutAdapter);
            }
        },

        PRINT_MODE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new PrintModeViewHolder(view, checkoutAdapter);
            }
        },

        STATUS_HEADER(R.layout.order_li_status_header) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new StatusHeaderViewHolder(view, checkoutAdapter);
            }
        },

        PAYMENT_TYPE_GRID(R.layout.order_li_payment_type_select_tablet) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new PaymentTypeGridViewHolder(view, checkoutAdapter);
            }
        },

        STATUS_HEADER_WITH_ORDER(R.layout.order_li_status_header_with_order) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new StatusHeaderViewHolder(view, checkoutAdapter);
            }
        },

        TRANSACTIONS(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new TransactionsViewHolder(view, checkoutAdapter);
            }
        },

        STORE(R.layout.order_li_chooser_vertical) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new StoreViewHolder(view, checkoutAdapter);
            }
        },

        STORE_INFO(R.layout.order_li_chooser_vertical_subdetails) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new StoreInfoViewHolder(view, checkoutAdapter);
            }
        },

        /**
         * Discounts and markups share one layout and holder class; the boolean makes the holder
         * keep positive amounts for markups, or zero and negative ones for discounts.
         */
        RECEIPT_DISCOUNTS(R.layout.order_li_receipt_discounts) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new ReceiptDiscountsViewHolder(view, checkoutAdapter, false);
            }
        },

        RECEIPT_MARKUPS(R.layout.order_li_receipt_discounts) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new ReceiptDiscountsViewHolder(view, checkoutAdapter, true);
            }
        },

        RECEIPT_TOTAL(R.layout.order_li_receipt_total_closed) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new ReceiptTotalViewHolder(view, checkoutAdapter);
            }
        },

        RECEIPT_TOTAL_CLOSED(R.layout.order_li_receipt_total_closed) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new ReceiptTotalViewHolder(view, checkoutAdapter);
            }
        },

        /**
         * Plain ruler row; like the dummy headers, its holder binds nothing.
         */
        SEPARATOR(R.layout.base_ruler) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new EmptyViewHolder(view, checkoutAdapter);
            }
        },

        DUMMY_HEADER_NO_PADDING(R.layout.order_li_dummy_header_no_padding) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new EmptyViewHolder(view, checkoutAdapter);
            }
        },

        TOTAL_PAID_AMOUNT(R.layout.order_li_receipt_simple) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new TenderViewHolder(view, checkoutAdapter);
            }
        },

        CHANGE(R.layout.order_li_receipt_simple) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new ChangeViewHolder(view, checkoutAdapter);
            }
        },

        ORDERS(R.layout.order_li_orders_holder) {
            @Override
            OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter) {
                return new OrdersViewHolder(view, checkoutAdapter);
            }
        };

        /**
         * Builds the holder for a view inflated from this constant's layoutRes.
         */
        abstract OrderRowViewHolder getViewHolder(View view, OrderCheckoutAdapter checkoutAdapter);

        private final int layoutRes;
        /**
         * Cached copy of values(), which allocates a new array on each call; read on every view
         * creation and every span lookup.
         */
        public static CheckoutRow[] rowValues = CheckoutRow.values();

        CheckoutRow(int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * Gives chooser rows one span and every other row two. On a grid of two spans, chooser rows
     * sit two per line while totals, headers and items take a full line. The lookup goes through
     * getItemViewType, so item positions are sized by their item layout.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                final CheckoutRow row = CheckoutRow.rowValues[getItemViewType(position)];
                return row.layoutRes == R.layout.order_li_chooser_vertical ? 1 : 2;
            }
        };
    }

    /**
     * Keeps a reference to the list for scrolling and for refreshChooserRows, then applies the
     * shared list setup.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);

        ViewUtils.setupRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Clears the reference only if this is the list being detached, so a detach from another
        // RecyclerView leaves the current one in place.
        if (recyclerView == this.recyclerView) {
            this.recyclerView = null;
        }
    }

    public static abstract class OrderRowViewHolder extends BaseViewHolder {
        protected final OrderCheckoutAdapter adapter;

        public OrderRowViewHolder(View itemView, OrderCheckoutAdapter adapter) {
            super(itemView);

            this.adapter = adapter;

            ButterKnife.bind(this, itemView);
        }

        /**
         * position is the adapter position; only item rows use it to find their receipt line.
         */
        public abstract void bind(Order order, int position);
    }

    /**
     * Common icon, title and details row whose selected look is handled by SelectionHelper. bind()
     * resets the helper, so subclasses call super.bind first and then setSelected;
     * PointsViewHolder and StoreViewHolder skip super.bind and so never reset it.
     */
    public static abstract class ChooserViewHolder extends OrderRowViewHolder implements Selectable {
        public ImageView icon;
        public TextView title;
        public TextView details;
        public ViewStub selectionStub;
        public View rowView;

        /**
         * Holds this row's selection state; the helper is given this holder as its Selectable, so
         * it can ask isSelectable().
         */
        private final SelectionHelper selectionHelper = new SelectionHelper(this);

        public ChooserViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
        }

        /**
         * Looks up the shared views by id rather than through ButterKnife. Subclass constructors
         * set icon and title right after super(...), so they depend on these lookups having run by
         * then.
         */
        @Override
        protected void onInit() {
            icon = (ImageView) findView(R.id.icon);
            title = (TextView) findView(R.id.title);
            details = (TextView) findView(R.id.details);
            selectionStub = (ViewStub) findView(R.id.selection_decorator_stub);
            rowView = itemView;
        }

        @Override
        public void bind(Order order, int position) {
            selectionHelper.reset();
        }

        protected void setSelected(boolean selected) {
            selectionHelper.setSelected(selected);
        }

        protected boolean isSelectionPending() {
            return selectionHelper.isSelectionPending();
        }

        /**
         * Answers whether the row is selectable while the fragment with the given log tag is
         * shown. Only CustomerViewHolder and DeliveryAddressViewHolder return true for any tag;
         * every other subclass returns false.
         */
        protected abstract boolean isSelectableFor(String logTag);

        @Override
        public boolean isSelectable() {
            // adapter.logTag stays null until refreshChooserRows has run on a tablet, and every
            // override returns false for null.
            return isSelectableFor(adapter.logTag);
        }

        public void refreshSelection() {
            selectionHelper.refreshSelection();
        }
    }

    /**
     * Hosts the list of the table's other orders, inflated from a ViewStub the first time table
     * orders exist and then shown, hidden or refreshed on each bind.
     */
    public static class OrdersViewHolder extends OrderRowViewHolder {

        private OrdersListView ordersList;
        ViewStub ordersStub;

        public OrdersViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
        }

        @Override
        public void bind(Order order, int position) {
            refreshOrdersList();
        }

        @Override
        protected void onInit() {
            super.onInit();

            ordersStub = (ViewStub) findView(R.id.orders_stub);
        }

        /**
         * Four cases: no table orders and no list yet does nothing; orders with a hidden list
         * shows it; no orders with a visible list hides it; orders with a visible list refreshes
         * it in place.
         */
        private void refreshOrdersList() {
            final boolean hasTableOrders = !adapter.presenter.getTableOrders().isEmpty();
            if (!hasTableOrders && ordersList == null) {
                return;
            }
            if (ordersList == null) {
                // A ViewStub inflates only once, so the result is kept in ordersList and later
                // binds reuse it.
                ordersList = new OrdersListView(ordersStub.inflate(), new OrdersContext());
            }

            final boolean show = hasTableOrders && ordersList.getVisibility() == View.GONE;
            final boolean hide = !hasTableOrders && ordersList.getVisibility() != View.GONE;
            if (show || hide) {
                if (hide) {
                    ordersList.hide();
                } else {
                    ordersList.show();
                }
            } else if (hasTableOrders) {
                ordersList.refresh();
            }
        }

        /**
         * Adapts the adapter's controller, context and observers manager to the OrderView
         * interface that OrdersListView is built with.
         */
        private class OrdersContext implements OrderView {
            @Override
            public OrderScreenController getPresenter() {
                return adapter.presenter;
            }

            @Override
            public Context getContext() {
                return adapter.context;
            }

            @Override
            public ObserversManager getObserversManager() {
                return adapter.checkoutContext.getObserversManager();
            }
        }
    }

    public static class ReceiptTotalViewHolder extends OrderRowViewHolder {
        @BindView(R.id.subtotalAmount)
        TextView subtotalAmount;
        @BindView(R.id.surcharge)
        TextView surchargeLabel;
        @BindView(R.id.surchargeAmount)
        TextView surchargeAmount;
        @BindView(R.id.roundingLabel)
        TextView roundingLabel;
        @BindView(R.id.rounding)
        TextView roundingAmount;
        @BindView(R.id.totalAmount)
        TextView totalAmount;
        @BindView(R.id.remainingLabel)
        TextView remainingLabel;
        @BindView(R.id.remainingAmount)
        TextView remainingAmount;
        @BindView(R.id.tipsAmount)
        TextView tipsAmount;
        @BindView(R.id.serviceFee)
        TextView feeLabel;
        @BindView(R.id.serviceFeeAmount)
        TextView feeAmount;
        @BindView(R.id.pointsEarnedLabel)
        TextView pointsEarnedLabel;
        @BindView(R.id.pointsEarned)
        TextView pointsEarnedAmount;
        @BindView(R.id.pointsSpentLabel)
        TextView pointsSpentLabel;
        @BindView(R.id.pointsSpent)
        TextView pointsSpentAmount;

        public ReceiptTotalViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
        }

        @Override
        public void bind(Order order, int position) {
            // Amounts come from the presenter, except the surcharge, which is read from the
            // adapter's receipt.
            OrderScreenController presenter = adapter.presenter;

            subtotalAmount.setText(Formatter.formatAmount(presenter.getTipTotal()));
            totalAmount.setText(Formatter.formatAmount(presenter.getAmountPaid()));

            // Remaining is the balance due, what is left to pay. It is shown only when positive
            // and different from the total, that is, once a part is paid. Total 50 and paid 30
            // shows 20; nothing paid gives 50, equal to the total, so it stays hidden.
            final BigDecimal remaining = presenter.getBalanceDue();
            if (remaining.compareTo(BigDecimal.ZERO) > 0 && presenter.getAmountPaid().compareTo(remaining) != 0) {
                ViewUtils.show(remainingLabel);
                ViewUtils.show(remainingAmount);
                remainingAmount.setText(Formatter.formatAmount(remaining));
            } else {
                ViewUtils.hide(remainingLabel);
                ViewUtils.hide(remainingAmount);
            }

            // Tips are written only when the layout provides the tips view.
            if (tipsAmount != null) {
                tipsAmount.setText(Formatter.formatAmount(presenter.getGratuityAmount()));
            }

            if (pointsSpentLabel != null && pointsSpentAmount != null) {
                // Seat count and course count drive the points-spent and points-earned pairs; each
                // pair hides at zero, though its text is written either way.
                final int seatCount = presenter.getSeatCount();
                final boolean pointsSpentVisible = seatCount != 0;
                pointsSpentLabel.setVisibility(pointsSpentVisible ? View.VISIBLE : View.GONE);
                pointsSpentAmount.setVisibility(pointsSpentVisible ? View.VISIBLE : View.GONE);
                pointsSpentAmount.setText(Integer.toString(seatCount));
            }
            if (pointsEarnedLabel != null && pointsEarnedAmount != null) {
                final int courseCount = presenter.getCourseCount();
                final boolean pointsEarnedVisible = courseCount != 0;
                pointsEarnedLabel.setVisibility(pointsEarnedVisible ? View.VISIBLE : View.GONE);
                pointsEarnedAmount.setVisibility(pointsEarnedVisible ? View.VISIBLE : View.GONE);
                pointsEarnedAmount.setText(Integer.toString(courseCount));
            }

            // With no receipt the surcharge counts as zero, so its row hides.
            final BigDecimal surcharge = adapter.receipt == null ? BigDecimal.ZERO : adapter.receipt.getSurcharge();
            setAmountRow(surchargeLabel, surchargeAmount, surcharge, CheckItemUtilsKt.isNonZeroAmount(surcharge));

            final BigDecimal fee = presenter.getGrossTotal();
            setAmountRow(feeLabel, feeAmount, fee, CheckItemUtilsKt.isNonZeroAmount(fee));

            final BigDecimal roundingAdjustment = presenter.getRoundingAdjustment();
            // Rounding uses the strict non-zero check, unlike the surcharge and fee rows above.
            setAmountRow(roundingLabel, roundingAmount, roundingAdjustment, CheckItemUtilsKt.isNonZeroAmountStrict(roundingAdjustment));
        }

        /**
         * Shows the label and value together only when BuildFlags.isEnabled() and visible are both
         * true. Otherwise both hide, and the old amount text is left as it was.
         */
        private static void setAmountRow(TextView label, TextView textView, BigDecimal amount, boolean visible) {
            final int visibility;
            if (BuildFlags.isEnabled() && visible) {
                visibility = View.VISIBLE;
                textView.setText(Formatter.formatAmount(amount));
            } else {
                visibility = View.GONE;
            }
            textView.setVisibility(visibility);
            label.setVisibility(visibility);
        }
    }

    public static class ReceiptDiscountsViewHolder extends OrderRowViewHolder {
        @BindView(R.id.discount_name)
        TextView discountName;
        @BindView(R.id.discount_amount)
        TextView discountAmount;
        @BindView(R.id.section_name)
        TextView sectionName;
        private final boolean isMarkup;

        /**
         * Markup rows recolour both text views and retitle the section once, at construction;
         * discount rows keep the layout's own colours and section title.
         */
        public ReceiptDiscountsViewHolder(View inflate, OrderCheckoutAdapter adapter, boolean isMarkup) {
            super(inflate, adapter);
            this.isMarkup = isMarkup;

            if (isMarkup) {
                int color = discountAmount.getResources().getColor(R.color.markup_fill);
                discountName.setTextColor(color);
                discountAmount.setTextColor(color);
                sectionName.setText(R.string.markups);
            }
        }

        /**
         * Builds two parallel columns from presenter.getTenderTotals(), names on the left and
         * amounts on the right, one line per kept entry so line n of each belongs to the same
         * entry. Example: entries Staff -5 and Service 3 give the discount row STAFF with the
         * formatted -5, and the markup row SERVICE with a + before the formatted 3.
         */
        @Override
        public void bind(Order order, int position) {
            final Map<String, BigDecimal> tenderTotals = adapter.presenter.getTenderTotals();
            String names = "";
            String sums = "";
            boolean visible = false;
            for (Map.Entry<String, BigDecimal> entry : tenderTotals.entrySet()) {
                final BigDecimal amount = entry.getValue();
                final int compare = amount.compareTo(BigDecimal.ZERO);
                // Markup rows keep strictly positive amounts and discount rows keep zero and
                // negative ones, so an entry of exactly zero is listed as a discount.
                if (isMarkup && (compare < 0 || compare == 0)) {
                    continue;
                }
                if (!isMarkup && compare > 0) {
                    continue;
                }
                // names and sums only differ after the first entry
                if (names != sums) {
                    names += "\n";
                    sums += "\n";
                }
                names += entry.getKey();
                String sum = Formatter.formatAmount(amount);
                // Markup amounts get an explicit +; discount amounts keep whatever sign Formatter
                // gives them.
                if (isMarkup) {
                    sum = "+" + sum;
                }
                sums += sum;
                visible = true;
            }

            // Promo codes are collected only when presenter.isSurchargeApplied() is true, and
            // entries with empty codes are dropped.
            List<String> promoCodes = new ArrayList<>(0);
            if (adapter.presenter.isSurchargeApplied()) {
                for (final PromoCode promoCode : adapter.receipt.promoCodes) {
                    if (!TextUtils.isEmpty(promoCode.promoCode)) {
                        promoCodes.add(promoCode.promoCode);
                    }
                }
            }

            // Uppercasing happens after the loop, so it covers every entry name but not the promo
            // code text added below.
            names = names.toUpperCase();
            // Promo codes appear only on the discount row and make it visible even when no
            // discount entry matched. They go on their own line after any names, in a plain
            // sans-serif black span.
            final boolean showPromoCodes = !promoCodes.isEmpty() && !isMarkup;
            if (showPromoCodes) {
                final String promoCodesStr = TextUtils.join(", ", promoCodes);
                SpannableTextBuilder ssb = new SpannableTextBuilder()
                        .appendText(!names.isEmpty() ? names + "\n" : "")
                        .pushSpan(TypefaceCache.getTypefaceSpan(adapter.context, "sans-serif", Typeface.NORMAL, R.color.black))
                        .appendText(adapter.context.getString(R.string.promo_codes_in_receipt))
                        .appendText(" " + promoCodesStr);

                discountName.setText(ssb.build());
                visible = true;
            } else {
                discountName.setText(names);
            }

            discountAmount.setText(sums);

            // A row with no kept entries and no promo codes hides itself entirely.
            ViewUtils.setVisible(itemView, visible);
        }
    }

    public static class OrderItemViewHolder extends OrderRowViewHolder {
        TextView itemName;
        TextView itemDescription;
        TextView quantity;
        TextView itemTotalPrice;
        TextView priceWithQty;

        private OrderCheckoutAdapter checkoutAdapter;
        private int lastChildIndex;

        public OrderItemViewHolder(View inflate, OrderCheckoutAdapter checkoutAdapter) {
            super(inflate, checkoutAdapter);
            this.checkoutAdapter = checkoutAdapter;
            // Child count of the inflated item layout, taken before any discount views are added;
            // the helper places discount views from lastChildIndex + 1 on, leaving the layout's
            // own children alone.
            this.lastChildIndex = ((ViewGroup) inflate).getChildCount() - 1;
        }

        @Override
        protected void onInit() {
            itemName = (TextView) findView(R.id.itemName);
            itemDescription = (TextView) findView(R.id.item_description);
            quantity = (TextView) findView(R.id.quantity);
            itemTotalPrice = (TextView) findView(R.id.itemTotalPrice);
            priceWithQty = (TextView) findView(R.id.price_with_qty);
        }

        @Override
        public void bind(Order order, int position) {
            // Turns the adapter position into an index in receipt.orderedItems: with the header at
            // position 2, position 3 is item 0 and position 5 is item 2.
            final int realPosition = position - checkoutAdapter.itemsHeaderPosition - 1;
            final RestaurantOrderReceipt.ReceiptOrderedItem item = checkoutAdapter.receipt.orderedItems.get(realPosition);
            List<DiscountInfo> discounts = Collections.emptyList();
            List<DiscountInfo> markups = Collections.emptyList();

            // Per-item discounts and markups are listed only once the order is fully tendered;
            // before that, both lists stay empty.
            if (checkoutAdapter.presenter.isFullyTendered()) {
                discounts = item.discounts;
                markups = item.markups;
            }
            List<DiscountInfo.MarkupAwareWrap> items = new ArrayList<>();
            for (final DiscountInfo discount : discounts) {
                items.add(new DiscountInfo.MarkupAwareWrap(discount, false));
            }
            for (final DiscountInfo markup : markups) {
                items.add(new DiscountInfo.MarkupAwareWrap(markup, true));
            }

            // The matching OrderItem, found by id and index, is needed only for its kitchen status
            // icon.
            final OrderItem orderItem = checkoutAdapter.currentOrder != null ?
                    checkoutAdapter.currentOrder.getOrderItem(item.orderItemId, realPosition) :
                    null;

            final Context context = this.itemView.getContext();
            final String description = item.getModifiers();
            final int visibility = Utilities.isEmptyText(description) ? View.GONE : View.VISIBLE;
            if (visibility == View.VISIBLE) {
                itemDescription.setText(description);
            }
            // Visibility is changed only when it differs, and text is written only when the
            // description is shown.
            if (itemDescription.getVisibility() != visibility) {
                itemDescription.setVisibility(visibility);
            }
            quantity.setText(Formatter.formatQuantity(item.quantity));
            // The line's total with tax, whatever the tender (priceTotalWithDiscount is its net
            // total, as ReceiptBuilder sets it).
            itemTotalPrice.setText(Formatter.formatAmount(item.priceTotalWithTax));

            // The bracketed unit price falls back from priceOriginal to the menu item's price,
            // then to zero.
            final BigDecimal menuItemPrice = item.priceOriginal != null ? item.priceOriginal :
                    item.menuItem != null ? item.menuItem.price : BigDecimal.ZERO;
            final String priceText = " (" + Formatter.formatAmount(menuItemPrice) + ")";
            SpannableTextBuilder ssb = new SpannableTextBuilder();
            if (orderItem != null) {
                // Items sent to the kitchen, in progress or done get a leading icon: the sent icon
                // when DONE, the cook hat otherwise. The three spaces are the text the image span
                // replaces.
                if (orderItem.isSentToKitchenOrDoneOrInProgress()) {
                    final boolean isDone = orderItem.orderItemStatus == ReadyStatus.DONE;
                    ssb.pushSpan(ViewResources.getImageSpan(context, isDone ? R.drawable.ic_sent_16 : R.drawable.ic_cookhat_16))
                            .appendText("   ")
                            .popSpan()
                            .appendText(" ");
                }
            }
            ssb.pushSpan(TypefaceCache.getTypefaceSpan(context,
                    "sans-serif-medium", Typeface.NORMAL, R.color.text_black))
                    .appendText(item.getNameSafe())
                    .popSpan()
                    .pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-light",
                            Typeface.NORMAL, R.color.text_black))
                    .appendText(priceText)
                    .popSpan();
            itemName.setText(ssb.build());

            // Written only when the layout has a price_with_qty view, as the unit price with tax,
            // then x, then the quantity.
            if (priceWithQty != null) {
                priceWithQty.setText(Formatter.formatAmount(item.priceWithTax) + " x " + item.quantity);
            }

            // Discount views go after the layout's own children; a wrap list with no entries is
            // handed to bindEmpty instead of bindItems.
            final int itemsCount = Utilities.sizeOf(items);
            final ViewGroup viewGroup = (ViewGroup) this.itemView;
            if (itemsCount == 0) {
                checkoutAdapter.recyclerHelper.bindEmpty(viewGroup, lastChildIndex + 1);
            } else {
                checkoutAdapter.recyclerHelper.bindItems(viewGroup, lastChildIndex + 1, items);
            }
        }
    }

    public static class PaymentTypeGridViewHolder extends OrderRowViewHolder {
        @BindView(R.id.payment_cash)
        TextView cash;
        @BindView(R.id.payment_card)
        TextView card;
        @BindView(R.id.custom_payment_label)
        TextView custom;
        @BindView(R.id.multiple_payment)
        TextView multiple;
        @BindView(R.id.payment_mobile)
        TextView mobile;
        @BindView(R.id.payment_points)
        TextView points;

        public PaymentTypeGridViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
        }

        /**
         * Hides the whole grid once the order is paid or refunded. Otherwise at most one payment
         * button is marked selected.
         */
        @Override
        public void bind(Order order, int position) {
            final boolean paidOrRefunded = adapter.presenter.isPaidOrRefunded();
            ViewUtils.setVisible(itemView, !paidOrRefunded);
            if (paidOrRefunded) {
                return;
            }

            final boolean printed = adapter.presenter.isPrinted();
            PaidByStatus status = adapter.presenter.getPaidByStatus();

            // Mobile payment is disabled only for a part-paid, not refunded payment status; a null
            // status leaves it enabled.
            mobile.setEnabled(adapter.presenter.getPaymentStatus() == null
                    || adapter.presenter.getPaymentStatus() !=
                    PaymentStatus.PART_PAID_NOT_REFUNDED);

            ViewUtils.setSelected(cash, !printed && status == PaidByStatus.CASH);
            ViewUtils.setSelected(card, !printed && status == PaidByStatus.CREDIT_CARD);
            ViewUtils.setSelected(mobile, !printed && status == PaidByStatus.MOBILE);
            // When presenter.isPrinted() is true, only the points button is selected and every
            // status-based button is cleared.
            ViewUtils.setSelected(points, printed);
            // Gift card and custom statuses share the custom button.
            ViewUtils.setSelected(custom, !printed && (status == PaidByStatus.CUSTOM || status == PaidByStatus.GIFT_CARD));
            ViewUtils.setSelected(multiple, !printed && status == PaidByStatus.MULTIPLE);
        }

        /**
         * One handler for all six buttons, told apart by view id; clicks are ignored once the
         * order is paid or refunded. Only the mobile button passes true as the second argument of
         * setPaidByStatus.
         */
        @OnClick
        public void onClick(View view) {
            if (adapter.presenter.isPaidOrRefunded()) {
                return;
            }

            switch (view.getId()) {
                case R.id.payment_cash:
                    adapter.presenter.setPaidByStatus(PaidByStatus.CASH, false);
                    break;
                case R.id.custom_payment_label:
                    adapter.presenter.setPaidByStatus(PaidByStatus.CUSTOM, false);
                    break;
                case R.id.payment_card:
                    adapter.presenter.setPaidByStatus(PaidByStatus.CREDIT_CARD, false);
                    break;
                case R.id.payment_mobile:
                    adapter.presenter.setPaidByStatus(PaidByStatus.MOBILE, true);
                    break;
                case R.id.payment_points:
                    adapter.presenter.unlockOrder();
                    break;
                case R.id.multiple_payment:
                    adapter.presenter.setPaidByStatus(PaidByStatus.MULTIPLE, false);
                    break;
                default:
                    // An unexpected id is logged as an exception rather than thrown.
                    AppLogger.logException(new PosFailThrowable("Unknown view id in PaymentTypeGridViewHolder.onClick"));
                    break;
            }
        }
    }

    public static class ItemsHeaderViewHolder extends OrderRowViewHolder {
        @BindView(R.id.order_items)
        TextView orderItemsLabel;
        @BindView(R.id.notes)
        TextView notesLabel;
        private final OrderCheckoutAdapter checkoutAdapter;

        public ItemsHeaderViewHolder(View inflate, OrderCheckoutAdapter checkoutAdapter) {
            super(inflate, checkoutAdapter);
            this.checkoutAdapter = checkoutAdapter;
        }

        @Override
        public void bind(Order order, int position) {
            final OrderScreenController presenter = checkoutAdapter.presenter;
            // The order notes appear in the header only when the presenter has notes and
            // isAccountPayment() is true.
            if (presenter.hasNotes() && presenter.isAccountPayment()) {
                notesLabel.setVisibility(View.VISIBLE);
                notesLabel.setText(order.notes);
            } else {
                notesLabel.setVisibility(View.GONE);
            }
            // Locale.US keeps the item count's digits the same whatever the device locale; the
            // items_header string holds the format pattern.
            orderItemsLabel.setText(String.format(Locale.US,
                    checkoutAdapter.context.getString(R.string.items_header),
                    checkoutAdapter.receipt.getOrderItemsCount()));
        }
    }

    public static class TaxesViewHolder extends OrderRowViewHolder {
        @BindView(R.id.taxes_content)
        LinearLayout taxesContent;
        @BindView(R.id.totalAmount)
        TextView totalAmount;
        private final OrderCheckoutAdapter checkoutAdapter;

        public TaxesViewHolder(View inflate, OrderCheckoutAdapter checkoutAdapter) {
            super(inflate, checkoutAdapter);
            this.checkoutAdapter = checkoutAdapter;
        }

        @Override
        public void bind(Order order, int position) {
            // Works on a copy of the grouped taxes, so the list walked below cannot change while
            // the views are being filled.
            final List<ReceiptTax> taxes = new ArrayList<>(checkoutAdapter.receipt.getGroupTaxes());
            if (Utilities.isEmptyCollection(taxes)) {
                this.taxesContent.setVisibility(View.GONE);
            } else {
                this.taxesContent.setVisibility(View.VISIBLE);

                // the first two children are header views, the rest are tax rows
                int headerChildCount = 2;
                // Reuses existing tax views and only inflates or removes the difference. Example:
                // two header children plus one tax view with 3 taxes gives 3 - 2 - 3 = -2, so two
                // views are inflated; two headers plus four tax views with 1 tax gives 6 - 2 - 1 =
                // 3, so three are removed.
                int childDelta = this.taxesContent.getChildCount() - headerChildCount - taxes.size();
                if (childDelta < 0) {
                    final LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                    final int delta = Math.abs(childDelta);
                    for (int i = delta; i > 0; --i) {
                        inflater.inflate(R.layout.order_li_tax, this.taxesContent, true);
                    }
                } else if (childDelta > 0) {
                    for (int i = 0; i != childDelta; i++) {
                        // Removing at index 2 each time strips tax views from the front of the tax
                        // section and leaves the two header views in place.
                        this.taxesContent.removeViewAt(2);
                    }
                }

                // Sum of the listed tax amounts, shown only when the layout has a totalAmount
                // view.
                BigDecimal sum = new BigDecimal(0);
                for (int i = 0; i < taxes.size(); i++) {
                    final ReceiptTax tax = taxes.get(i);
                    final ViewGroup taxLayout = (ViewGroup) this.taxesContent.getChildAt(i + 2);
                    ((TextView) taxLayout.findViewById(R.id.tax_name)).setText(tax.taxName);
                    ((TextView) taxLayout.findViewById(R.id.tax_amount)).setText(Formatter.formatAmount(tax.totalAmount));

                    sum = sum.add(tax.totalAmount);
                }
                if (totalAmount != null) {
                    totalAmount.setText(Formatter.formatAmount(sum));
                }
            }
        }
    }

    public static class CustomerViewHolder extends ChooserViewHolder {

        public CustomerViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_customer_24 : R.drawable.ic_customer_18);
            this.title.setText(R.string.customer);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.setPrintable(false);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            // Selectable while either the customer search or the customer fragment is shown.
            return "FindCustomerFragment".equals(logTag) || "CustomerFragment".equals(logTag);
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            final boolean hasAddress = adapter.presenter.hasAddress();
            final boolean hasCustomer = order.customer != null;
            // Marked selected when a customer is set or the presenter reports an address.
            setSelected(hasAddress || hasCustomer);

            if (hasCustomer) {
                this.details.setText(order.customer.getFullNameOrPhoneSafe());
            } else {
                // Without a customer, a pending selection prompts to pick one; otherwise the row
                // reads as having no customer.
                this.details.setText(isSelectionPending() ? R.string.select_customer : R.string.no_customer);
            }
        }
    }

    public static class PrintModeViewHolder extends ChooserViewHolder {

        public PrintModeViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_print_24 : R.drawable.ic_print_18);
            this.title.setText(R.string.print_mode);
            // Selected once at construction; bind starts with super.bind, which resets the helper,
            // and does not select again.
            setSelected(true);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private void onRowClick(OrderCheckoutAdapter adapter, View view) {
            adapter.presenter.reprintReceipt();
            // Rebinds right away with a null order; this bind reads only the presenter, so the
            // null order is never used.
            bind(null, 0);
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            // Fiscal when presenter.isReceiptPrinted() is true, test otherwise.
            details.setText(adapter.presenter.isReceiptPrinted() ? R.string.fiscal : R.string.test);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class RoundingViewHolder extends ChooserViewHolder {

        public RoundingViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_tax_24 : R.drawable.ic_taxes_18);
            this.title.setText(R.string.rounding);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View view) {
            adapter.presenter.clearDiscounts();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(true);

            // Shows Off when presenter.isGratuityApplied() is true and On otherwise.
            details.setText(adapter.presenter.isGratuityApplied() ? R.string.common_off : R.string.common_on);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class SurchargeViewHolder extends ChooserViewHolder {

        public SurchargeViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_tax_24 : R.drawable.ic_taxes_18);
            this.title.setText(R.string.surcharge);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View view) {
            adapter.presenter.roundTotal();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(true);

            // Shows Off when presenter.isRoundingEnabled() is true and On otherwise.
            details.setText(adapter.presenter.isRoundingEnabled() ? R.string.common_off : R.string.common_on);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class TaxExemptViewHolder extends ChooserViewHolder {

        public TaxExemptViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_tax_24 : R.drawable.ic_taxes_18);
            this.title.setText(R.string.taxes);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.refreshTotals();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            // Selection follows presenter.isRefundable().
            setSelected(adapter.presenter.isRefundable());

            // The text offers the opposite action to the receipt's current state: apply tax when
            // exempt, exempt tax when not.
            details.setText(adapter.receipt.isTaxExempt ? R.string.apply_tax : R.string.exempt_tax);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class PromoCodeViewHolder extends ChooserViewHolder {
        public PromoCodeViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_discount_24 : R.drawable.ic_discount_18);
            this.title.setText(R.string.promo_code);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View view) {
            adapter.presenter.clearGratuity();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            // Selection follows presenter.isPartialPayment(); the text is a fixed prompt.
            setSelected(adapter.presenter.isPartialPayment());

            details.setText(R.string.enter_promo_code);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class DiscountViewHolder extends ChooserViewHolder {

        public DiscountViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_discount_24 : R.drawable.ic_discount_18);
            this.title.setText(R.string.discount_and_markup);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.onRefresh();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(adapter.presenter.isDineIn());

            // Details read the total_discount_prefix text, a space, then presenter.getTipBase() as
            // a signed amount.
            BigDecimal tipBase = adapter.presenter.getTipBase();
            String total = details.getResources().getString(R.string.total_discount_prefix) + " ";

            SpannableStringBuilder ssb = new SpannableTextBuilder()
                    .appendCharSequence(total)
                    .appendCharSequence(Formatter.formatSignedAmount(adapter.context, tipBase))
                    .build();
            details.setText(ssb);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class TipsViewHolder extends ChooserViewHolder {

        public TipsViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(R.drawable.ic_tips);
            this.title.setText(R.string.tips);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.onDestroy();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            // Selectable look only while the order is still open.
            setSelected(!order.isPaidOrRefunded());

            final BigDecimal tips = adapter.presenter.getGratuityAmount();
            // A non-zero amount is shown through the tips template; exactly zero shows the select
            // or no-tips text.
            if (tips.compareTo(BigDecimal.ZERO) != 0) {
                details.setText(itemView.getContext().getString(R.string.tips_template, Formatter.formatAmount(tips)));
            } else {
                details.setText(isSelectionPending() ? R.string.select_tips : R.string.no_tips);
            }
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class TableViewHolder extends ChooserViewHolder {

        public TableViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_table_24 : R.drawable.ic_table_18);
            this.title.setText(R.string.table);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.selectTable((rx.functions.Action0) null);
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);

            // Non-dine-in orders hide the whole row and skip the rest of bind.
            if (order.type != OrderType.DINE_IN) {
                this.itemView.setVisibility(View.GONE);
                return;
            }

            // Open dine-in orders are marked selected; paid or refunded ones are not.
            setSelected(!order.isPaidOrRefunded());
            if (order.table != null) {
                details.setText(Formatter.describeOrderTable(order, itemView.getResources()));
            } else {
                details.setText(isSelectionPending() ? R.string.select_table : R.string.no_table);
            }
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class NotesViewHolder extends ChooserViewHolder {

        public NotesViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_comment_24 : R.drawable.ic_notes_18);
            this.title.setText(R.string.notes);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.onResume();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(true);

            // Notes count as present when either the visible notes or the hidden note is
            // non-empty.
            boolean hasNotes = !TextUtils.isEmpty(order.notes) || !TextUtils.isEmpty(order.hiddenNote);
            if (hasNotes) {
                // Two lines when both kinds of note exist, one otherwise.
                int maxLines = !TextUtils.isEmpty(order.notes) && !TextUtils.isEmpty(order.hiddenNote) ? 2 : 1;
                details.setMaxLines(maxLines);
                SpannableTextBuilder ssb = new SpannableTextBuilder();

                // Visible notes come first in black medium type and end with a newline; the hidden
                // note follows in the markup colour.
                if (!Utilities.isEmptyText(order.notes)) {
                    ssb.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium",
                            Typeface.NORMAL, R.color.text_black))
                            .appendText(order.getCutNotes())
                            .popSpan()
                            .appendText("\n");
                }
                if (!Utilities.isEmptyText(order.hiddenNote)) {
                    ssb.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium",
                            Typeface.NORMAL, R.color.markup_fill))
                            .appendText(order.getCutHiddenNotes())
                            .popSpan();
                }

                details.setText(ssb.build());
            } else {
                details.setText(isSelectionPending() ? R.string.notes_hint : R.string.no_notes);
            }

            // On tablets the icon turns red when there are notes.
            if (DeviceUtils.isTablet()) {
                this.icon.setImageResource(hasNotes ? R.drawable.ic_comment_red_24 : R.drawable.ic_comment_24);
            }
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    /**
     * Shows the large total, an optional remaining-balance row, and a grid of up to twelve label
     * and amount pairs with separators, filled from a list of DialogOptions built on each bind.
     */
    public static class TotalViewHolder extends OrderRowViewHolder {

        @BindViews({R.id.order_amount_1, R.id.order_amount_2, R.id.order_amount_3, R.id.order_amount_4, R.id.order_amount_5, R.id.order_amount_6, R.id.order_amount_7, R.id.order_amount_8, R.id.order_amount_9, R.id.order_amount_10, R.id.order_amount_11, R.id.order_amount_12})
        List<TextView> amounts;
        @BindViews({R.id.order_label_1, R.id.order_label_2, R.id.order_label_3, R.id.order_label_4, R.id.order_label_5, R.id.order_label_6, R.id.order_label_7, R.id.order_label_8, R.id.order_label_9, R.id.order_label_10, R.id.order_label_11, R.id.order_label_12})
        List<TextView> labels;
        @BindView(R.id.totals_second_row)
        View secondRow;
        @BindView(R.id.totals_third_row)
        View thirdRow;
        @BindView(R.id.totals_forth_row)
        View forthRow;

        @BindView(R.id.forth_separator)
        View forthSeparator;
        @BindView(R.id.third_separator)
        View thirdSeparator;

        @BindViews({R.id.order_separator_1, R.id.order_separator_2, R.id.order_separator_3, R.id.order_separator_4, R.id.order_separator_5, R.id.order_separator_6, R.id.order_separator_7, R.id.order_separator_8})
        List<View> separators;

        @BindView(R.id.remainingRow)
        View remainingRow;

        TextView totalAmountLabel;

        TextView totalAmount;

        TextView remainingAmount;

        public TotalViewHolder(View inflate, OrderCheckoutAdapter checkoutAdapter) {
            super(inflate, checkoutAdapter);
        }

        /**
         * These three views are found by id instead of through ButterKnife.
         */
        @Override
        protected void onInit() {
            this.totalAmountLabel = (TextView) this.findView(R.id.totalAmountLabel);
            this.totalAmount = (TextView) this.findView(R.id.totalAmount);
            this.remainingAmount = (TextView) this.findView(R.id.remainingAmount);
        }

        @Override
        public void bind(Order order, int position) {
            OrderScreenController presenter = this.adapter.presenter;

            this.totalAmount.setText(Formatter.formatAmount(presenter.getAmountDiscount()));
            // The remaining row appears only when getTotalAmount() is positive, differs from the
            // amount shown as total, and the presenter reports a remaining balance. The total text
            // then shrinks from size 30 to 14 so both fit.
            if (presenter.getTotalAmount().compareTo(BigDecimal.ZERO) > 0 &&
                    presenter.getAmountDiscount().compareTo(presenter.getTotalAmount()) != 0 &&
                    presenter.hasRemainingBalance()) {

                ViewUtils.show(this.remainingRow);

                this.remainingAmount.setText(Formatter.formatAmount(presenter.getTotalAmount()));

                this.totalAmountLabel.setTextSize(14);
                this.totalAmount.setTextSize(14);
            } else {
                ViewUtils.hide(this.remainingRow);

                this.totalAmountLabel.setTextSize(30);
                this.totalAmount.setTextSize(30);
            }

            final Context context = itemView.getContext();
            // Entries are added in display order; an entry's onClick decides whether its cell can
            // become editable.
            List<DialogOptions> items = new ArrayList<>();
            items.add(new DialogOptions(
                    context.getString(R.string.subtotal),
                    Formatter.formatAmount(presenter.getTipTotal()),
                    0, null));

            PaidByStatus paidByStatus = presenter.getPaidByStatus();
            // Received and change entries appear only for cash and not while loading; received,
            // which carries an edit callback, is left out once the order is paid or refunded.
            if (paidByStatus == PaidByStatus.CASH && !presenter.isLoading()) {
                if (!presenter.isPaidOrRefunded()) {
                    items.add(new DialogOptions(
                            context.getString(R.string.received),
                            Formatter.formatAmount(presenter.getAmountTendered()),
                            0, di -> releaseHold(presenter, di)));
                }
                items.add(new DialogOptions(
                        context.getString(R.string.change),
                        Formatter.formatAmount(presenter.getChangeDue()),
                        0, null));
            }
            // A split bill adds a taxes entry with presenter.getRefundAmount() as its amount.
            if (presenter.isSplitBill()) {
                items.add(new DialogOptions(
                        context.getString(R.string.taxes),
                        Formatter.formatAmount(presenter.getRefundAmount()),
                        0, null));
            }

            // While loading, the tips and discount entries are all left out.
            if (!presenter.isLoading()) {
                if (!order.isPaidOrRefunded()) {
                    items.add(new DialogOptions(context.getString(R.string.add_tips),
                            Formatter.formatAmount(presenter.getTipAmount()),
                            0, di -> this.addTips(di)));
                }
                items.add(new DialogOptions(context.getString(R.string.total_tips),
                        Formatter.formatAmount(presenter.getGratuityAmount()),
                        0, null));
                CharSequence discount = Formatter.formatSignedAmount(context, this.adapter.presenter.getTipBase());
                items.add(new DialogOptions(context.getString(R.string.discount_and_markup), discount, 0, di -> showDiscounts(di)));
            }

            // rows around which the points entries get no bottom padding
            int pointsSeparator = -1;
            int pointsSeparator2 = -1;
            // The two indices are recorded only when the default language code is ru. They point
            // at the slots right after the entries so far, whether or not points entries follow;
            // with 6 entries already listed, they are 6 and 7.
            if (presenter.isPaid()) {
                // In that locale every label later gets a bottom padding of 8dp, except the labels
                // at those two indices, which get 0.
                if (Locale.getDefault().getLanguage().equals("ru")) {
                    pointsSeparator = items.size();
                    pointsSeparator2 = pointsSeparator + 1;
                }
                if (this.adapter.receipt.customerPointsSpent != 0) {
                    items.add(new DialogOptions(context.getString(R.string.points_spent),
                            Integer.toString(this.adapter.receipt.customerPointsSpent),
                            0, presenter.isSent() ? (dialog -> unlockOrderFromDialog(presenter, dialog)) : null));
                }
                if (this.adapter.receipt.customerPointsEarned != 0) {
                    items.add(new DialogOptions(context.getString(R.string.points_earned),
                            Integer.toString(this.adapter.receipt.customerPointsEarned),
                            0, null));
                }
            }

            // Surcharge, service fee and rounding entries exist only when BuildFlags.isEnabled()
            // is true, and each needs a non-zero amount; rounding uses the strict test.
            if (BuildFlags.isEnabled()) {
                final BigDecimal netTotal = presenter.getNetTotal();
                if (CheckItemUtilsKt.isNonZeroAmount(netTotal)) {
                    items.add(new DialogOptions(context.getString(R.string.surcharge), Formatter.formatAmount(netTotal),
                            0, null));
                }
                final BigDecimal grossTotal = presenter.getGrossTotal();
                if (CheckItemUtilsKt.isNonZeroAmount(grossTotal)) {
                    items.add(new DialogOptions(context.getString(R.string.service_fee), Formatter.formatAmount(grossTotal),
                            0, null));
                }
                final BigDecimal roundingAdjustment = presenter.getRoundingAdjustment();
                if (CheckItemUtilsKt.isNonZeroAmountStrict(roundingAdjustment)) {
                    items.add(new DialogOptions(context.getString(R.string.rounding), Formatter.formatAmount(roundingAdjustment),
                            0, null));
                }
            }

            // Once the order is paid or refunded every entry stays read-only, even those with
            // callbacks.
            final boolean canEdit = !adapter.presenter.isPaidOrRefunded();
            final int itemsSize = items.size();
            // Walks all twelve label slots: slot i shows entry i when there is one and hides
            // otherwise, so entries past the twelfth are not shown.
            for (int i = 0; i < labels.size(); i++) {
                TextView label = labels.get(i);
                TextView amount = amounts.get(i);

                final ViewGroup parent = (ViewGroup) label.getParent();
                // Click state is cleared first because a recycled holder may still carry a
                // listener from an earlier bind.
                parent.setOnClickListener(null);
                parent.setClickable(false);

                if (itemsSize - 1 >= i) {
                    label.setVisibility(View.VISIBLE);
                    amount.setVisibility(View.VISIBLE);

                    final DialogOptions opts = items.get(i);
                    label.setText(opts.getText());
                    amount.setText(opts.getMessage());

                    final boolean hasCallback = opts.onClick != null;
                    final boolean allowEdit = hasCallback && canEdit;
                    if (allowEdit) {
                        parent.setOnClickListener(v -> onOptionClick(opts, v));
                        parent.setClickable(true);
                    }
                    // An edit icon is drawn at the end of the amount only for editable entries;
                    // passing 0 removes it.
                    amount.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                            allowEdit ? R.drawable.ic_edit : 0, 0);

                    // Padding is touched only in the ru case; otherwise each label keeps its
                    // layout padding.
                    if (pointsSeparator != -1) {
                        final int pr = label.getTotalPaddingRight();
                        final int pl = label.getPaddingLeft();
                        final int pb = i == pointsSeparator || i == pointsSeparator2 ? 0 : DeviceUtils.dpToPx(8);
                        label.setPadding(pl, label.getCompoundPaddingTop(), pr, pb);
                    }
                }
                else {
                    label.setVisibility(View.GONE);
                    amount.setVisibility(View.GONE);
                }
            }

            // number of visible separators for the given number of entries
            final int separatorBounds;
            // Counts 1, 2 to 3, 4, 5 to 6, 7, 8 to 9, 10 and 11 or more give 1 to 8 separators in
            // turn; for example 9 entries give 6, and 12 entries give all 8.
            if (itemsSize >= 11) {
                separatorBounds = 8;
            } else if (itemsSize >= 10) {
                separatorBounds = 7;
            } else if (itemsSize >= 8) {
                separatorBounds = 6;
            } else if (itemsSize >= 7) {
                separatorBounds = 5;
            } else if (itemsSize >= 5) {
                separatorBounds = 4;
            } else if (itemsSize >= 4) {
                separatorBounds = 3;
            } else if (itemsSize >= 2) {
                separatorBounds = 2;
            } else if (itemsSize >= 1) {
                separatorBounds = 1;
            } else {
                separatorBounds = 0;
            }

            // Separators with an index below the bound are shown; the rest are hidden.
            for (int separatorIdx = 0; separatorIdx < separators.size(); separatorIdx++) {
                View separator = separators.get(separatorIdx);
                int visibility = separatorIdx < separatorBounds ? View.VISIBLE: View.GONE;
                separator.setVisibility(visibility);
            }

            // Extra grid rows appear in steps of three entries: the second row above 3, the third
            // above 6 and the fourth above 9. With 7 entries rows two and three show and row four
            // stays hidden.
            this.secondRow.setVisibility(itemsSize > 3 ? View.VISIBLE : View.GONE);
            int visibility = itemsSize > 6 ? View.VISIBLE : View.GONE;
            this.thirdRow.setVisibility(visibility);
            this.thirdSeparator.setVisibility(visibility);
            visibility = itemsSize > 9 ? View.VISIBLE : View.GONE;
            this.forthRow.setVisibility(visibility);
            this.forthSeparator.setVisibility(visibility);
        }

        private static void releaseHold(OrderScreenController presenter, DialogInterface di) {
            presenter.setHeld(false);
        }

        private void addTips(DialogInterface di) {
            this.adapter.presenter.onDestroy();
        }

        private void showDiscounts(DialogInterface di) {
            this.adapter.presenter.onRefresh();
        }

        private static void unlockOrderFromDialog(OrderScreenController presenter, DialogInterface di) {
            presenter.unlockOrder();
        }

        /**
         * Calls the entry's callback with a null DialogInterface; every callback built in bind
         * ignores that argument.
         */
        private static void onOptionClick(DialogOptions options, View view) {
            options.onClick.call(null);
        }
    }

    public static class WantPayByViewHolder extends ChooserViewHolder {

        public WantPayByViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_payment_onsite_24 : R.drawable.ic_payment_onsite_18);
            this.title.setText(R.string.payment);

            inflate.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.resetSplit();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);

            OrderScreenController presenter = adapter.presenter;

            // Selection follows presenter.isCardPayment().
            setSelected(presenter.isCardPayment());

            // Reads the order from the presenter rather than the bound order parameter.
            Order currentOrder = presenter.getOrder();
            if (currentOrder != null && currentOrder.wantPayBy != null) {
                details.setText(Formatter.describePayment(currentOrder, itemView.getContext().getResources(), false, false));
            } else {
                details.setText(isSelectionPending() ? R.string.select_payment : R.string.not_selected);
            }

            // Ends with refreshSelection, as the party size and delivery zone rows do.
            refreshSelection();
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class PartySizeViewHolder extends ChooserViewHolder {

        public PartySizeViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_party_size_24 : R.drawable.ic_party_size_18);
            this.title.setText(R.string.guest_count);

            inflate.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.clearTables();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);

            OrderScreenController presenter = adapter.presenter;

            setSelected(presenter.isTableAssigned());

            // A table count of 0 counts as nothing chosen; any other count is shown as a plain
            // number.
            if (presenter.getTableCount() == 0) {
                details.setText(isSelectionPending() ? R.string.select_guest_count : R.string.not_selected);
            } else {
                details.setText("" + presenter.getTableCount());
            }

            refreshSelection();
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class DeliveryZoneViewHolder extends ChooserViewHolder {

        public DeliveryZoneViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_delivery_zone_24 : R.drawable.ic_delivery_zone_18);
            this.title.setText(R.string.delivery_zone);

            this.itemView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.setSent(false);
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            OrderScreenController presenter = this.adapter.presenter;

            setSelected(presenter.isStoreDelivery());

            // A null zone from the presenter means none chosen yet.
            DeliveryZone2Store zone = presenter.getDeliveryZoneStore();
            if (zone == null) {
                details.setText(isSelectionPending() ? R.string.select_zone : R.string.not_selected);
            } else {
                // The third argument is !isTablet(), so phones and tablets get different summary
                // forms.
                details.setText(Formatter.buildStoreZoneSummary(details.getContext(), zone, !DeviceUtils.isTablet(), false));
            }

            refreshSelection();
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class DeliveryAddressViewHolder extends ChooserViewHolder {

        public DeliveryAddressViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_location_24 : R.drawable.ic_location);
            this.title.setText(R.string.address_title);

            inflate.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.setSplitPayment(false);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return "FindCustomerAddressFragment".equals(logTag);
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);

            final OrderScreenController presenter = this.adapter.presenter;
            // Selected when the presenter reports over-tendering or a voucher payment.
            setSelected(presenter.isOverTendered() || presenter.isVoucherPayment());

            // Row text is the delivery address; null means nothing has been chosen yet.
            String status = presenter.getOrderStatusText();
            if (status == null) {
                details.setText(isSelectionPending() ? R.string.select_address : R.string.not_selected);
            } else {
                details.setText(status);
            }
        }
    }

    public static class PointsViewHolder extends ChooserViewHolder {

        public PointsViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
            // Selection is set once here; bind does not call super.bind, so the helper is never
            // reset afterwards.
            setSelected(true);

            this.icon.setImageResource(R.drawable.ic_points_18);
            this.title.setText(R.string.use_points);

            inflate.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.unlockOrder();
        }

        @Override
        public void bind(Order order, int position) {
            // Without a customer the row prompts to pick one. Otherwise it shows points applied
            // when getSeatCount() is non-zero, or else the usable amount from getGuestCount().
            if (this.adapter.presenter.getOrder().customer == null) {
                this.details.setText(R.string.select_customer);
                return;
            }

            if (this.adapter.presenter.getSeatCount() != 0) {
                this.details.setText(itemView.getResources().getString(
                        R.string.points_applied,
                        Integer.toString(this.adapter.presenter.getSeatCount())));

            } else {
                this.details.setText(itemView.getResources().getString(R.string.can_be_used_template,
                        Integer.toString(this.adapter.presenter.getGuestCount())));
            }
        }

        @Override
        protected boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class DeliveryTimeViewHolder extends ChooserViewHolder {

        public DeliveryTimeViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_time_24 : R.drawable.ic_time);
            this.title.setText(R.string.delivery_time);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.onPause();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(adapter.presenter.isPickup());
            DateTime deliveryTime = adapter.presenter.getDeliveryTime();
            // An order-based time range wins; only when it is null does the row fall back to
            // getDeliveryTime(), showing ASAP when that is null too.
            String description = order != null ? Formatter.formatTimeRange(order.created, order.expectedTime, order.expectedIntervalInMinutes) : null;
            if (description != null) {
                details.setText(description);
            } else {
                if (deliveryTime == null) {
                    details.setText(R.string.delivery_asap);
                } else {
                    details.setText(Formatter.formatDateTime(deliveryTime, true, true, false));
                }
            }
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class OrderStatusViewHolder extends ChooserViewHolder {
        private final boolean isPhone;

        public OrderStatusViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            // The display mode is read once, at construction, and fixes both the icon and the text
            // layout for this holder.
            this.isPhone = adapter.checkoutContext.getOrderSource() == DisplayMode.PHONE;
            this.icon.setImageResource(isPhone ? R.drawable.ic_status_18 : R.drawable.ic_closed_order_24);

            inflate.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.showCustomerDialog();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(true);

            Resources resources = itemView.getResources();
            // Phone shows the status name and icon in the title and only the change time as
            // details; other modes show the order number in medium type, followed by the change
            // time.
            if (isPhone) {
                this.title.setText(resources.getString(R.string.status) + ": " + resources.getString(order.status.getNameRes()));
                this.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, order.status.getIcon18Res(), 0);
            } else {
                this.title.setText(R.string.order);
            }
            // Stays empty when the order has no last status change, so the details or their
            // trailing part stay blank.
            String statusChangeTime = "";
            if (order.lastStatusChangeDto != null) {
                statusChangeTime = Formatter.formatDateTime(order.lastStatusChangeDto.createdUtc, true, false, false);
            }

            if (!isPhone) {
                SpannableTextBuilder ssb = new SpannableTextBuilder()
                        .pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.text_black));
                Formatter.appendOrderNumber(ssb, order, true)
                        .popSpan()
                        .pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif", Typeface.NORMAL, R.color.text_black))
                        .appendText(" " + statusChangeTime);

                this.details.setText(ssb.build());
            } else {
                this.details.setText(statusChangeTime);
            }
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class StoreInfoViewHolder extends ChooserViewHolder {

        @BindView(R.id.subdetails)
        TextView subdetails;

        public StoreInfoViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_store_24 : R.drawable.ic_store_18);
            this.title.setText(R.string.store_info);

            setSelected(false);
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);

            final Resources res = itemView.getResources();
            // Reads the receipt from the presenter, not the adapter's receipt field.
            final RestaurantOrderReceipt receipt = this.adapter.presenter.getReceipt();

            final String storeName = receipt.storeName;
            details.setText(storeName == null ? "" : storeName);

            // The address block is optional and followed by a blank line; the terminal, cashier
            // and employee lines always appear.
            StringBuilder info = new StringBuilder();
            if (receipt.receiptSettings != null && !Utilities.isEmptyText(receipt.receiptSettings.address)) {
                info.append(receipt.receiptSettings.address).append("\n\n");
            }

            // Empty names are passed as empty template arguments, so each label line still shows.
            final String terminalName = Utilities.isEmptyText(receipt.terminalName) ? "" : receipt.terminalName;
            info.append(res.getString(R.string.terminal_template, terminalName)).append("\n");

            final String cashierName = Utilities.isEmptyText(receipt.cashierName) ? "" : receipt.cashierName;
            info.append(res.getString(R.string.cashier_template, cashierName)).append("\n");

            final String waiterName = Utilities.isEmptyText(receipt.waiterName) ? "" : receipt.waiterName;
            info.append(res.getString(R.string.employee_template, waiterName));

            subdetails.setText(info.toString());
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class StoreViewHolder extends ChooserViewHolder {

        public StoreViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.icon.setImageResource(R.drawable.ic_store_18);
            this.title.setText(R.string.store);

            inflate.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.refreshStore();
        }

        /**
         * Does not call super.bind, so the selection helper is not reset before setSelected.
         */
        @Override
        public void bind(Order order, int position) {
            final OrderScreenController presenter = this.adapter.presenter;
            final Store store = presenter.getStore();
            setSelected(presenter.isStoreOpen());

            if (store != null) {
                details.setText(store.getNameSafe());
            } else {
                details.setText(R.string.select_store);
            }
        }

        @Override
        protected boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class TransactionsViewHolder extends ChooserViewHolder {

        public TransactionsViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            inflate.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.showSplitDialog();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(true);

            // Icon and title are set on every bind rather than once in the constructor.
            this.icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_transactions_24 : R.drawable.ic_transactions);
            this.title.setText(R.string.transactions);

            final List<RestaurantOrderReceipt> receipts = this.adapter.checkoutContext
                    .getOrderRepository().getReceipts();
            if (Utilities.isEmptyCollection(receipts)) {
                details.setText("");
                return;
            }

            final Resources res = itemView.getResources();
            // Formatting number_template with an empty argument yields the prefix that each
            // transaction number is appended to.
            final String templateTransaction = res.getString(R.string.number_template, "");

            StringBuilder builder = new StringBuilder();
            // Receipts numbered 12 and 13 build a comma and space, the prefix and 12, then a comma
            // and space, the prefix and 13; cutting the first two characters leaves the two
            // numbers joined by a comma.
            for (int i = 0; i < receipts.size(); i++) {
                final RestaurantOrderReceipt receipt = receipts.get(i);
                String template = ", " + templateTransaction;
                builder.append(template).append(Integer.toString(receipt.transactionNumber));
            }

            // drop the leading ", "
            details.setText(builder.substring(2));
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class OrderTypeViewHolder extends ChooserViewHolder {

        public OrderTypeViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            inflate.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.submitOrder();
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(false);

            // Phone mode uses the order type's 18-size icon, every other mode the 24-size one.
            this.icon.setImageResource(this.adapter.checkoutContext.getOrderSource() == DisplayMode.PHONE ?
                    order.type.iconRes18 :
                    order.type.iconRes24);
            this.title.setText(R.string.order_type);
            this.details.setText(order.type.nameRes);
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    public static class StatusHeaderViewHolder extends OrderRowViewHolder {
        @BindView(R.id.order_paid_status)
        TextView orderPaidStatus;
        @BindView(R.id.order_type)
        TextView orderType;
        @BindView(R.id.order_status)
        TextView orderStatus;
        @BindView(R.id.order_number_label)
        TextView orderNumberLabel;

        public StatusHeaderViewHolder(View inflate, OrderCheckoutAdapter checkoutAdapter) {
            super(inflate, checkoutAdapter);
        }

        @Override
        public void bind(Order order, int position) {
            OrderScreenController presenter = adapter.presenter;
            Resources res = itemView.getResources();
            // Shared by STATUS_HEADER and STATUS_HEADER_WITH_ORDER; the order number label is
            // filled only when the layout has one.
            if (orderNumberLabel != null) {
                // number_template is used before full tender and order_number_template after it.
                int resId = !presenter.isFullyTendered() ? R.string.number_template : R.string.order_number_template;
                SpannableTextBuilder ssb = Formatter.formatOrderTitleTemplate(resId, order);
                orderNumberLabel.setText(ssb.build());
            }
            // A null type or status falls back to unknown text, and a null status also gets the
            // void icon.
            if (order.type == null) {
                orderType.setText(R.string.unknown_type);
            } else {
                orderType.setText(order.type.nameRes);
            }
            if (order.status == null) {
                orderStatus.setText(res.getString(R.string.unknown_status));
                orderStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_status_void, 0);
            } else {
                orderStatus.setText(res.getString(order.status.getNameRes()));
                orderStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, order.status.getIcon18Res(), 0);
            }
            // Three outcomes: paid or refunded, worded as refund when presenter.isTaxExempt() is
            // true and paid otherwise; partial refund; or unpaid.
            if (presenter.isPaidOrRefunded()) {
                if (presenter.isTaxExempt()) {
                    orderPaidStatus.setText(res.getString(R.string.refund));
                    orderPaidStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_status_refund_small, 0);
                } else {
                    orderPaidStatus.setText(res.getString(R.string.paid));
                    orderPaidStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_status_paid_small, 0);
                }
            } else if (presenter.isPartialRefund()) {
                orderPaidStatus.setText(res.getString(R.string.partial_refund));
                orderPaidStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_status_refund_small, 0);
            } else {
                orderPaidStatus.setText(res.getString(R.string.payment_status_unpaid));
                orderPaidStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_status_unpaid_small, 0);
            }
        }
    }

    /**
     * Action buttons for a paid order. Can also be built without an adapter by passing the
     * controller directly.
     */
    public static class PaidActionsViewHolder extends OrderRowViewHolder {

        @BindView(R.id.paid_info_label)
        TextView paidInfoLabel;

        @BindView(R.id.order_checkout_start_done)
        Button startDoneButton;

        @BindView(R.id.view_container)
        View viewContainer;

        private OrderScreenController presenter;

        public PaidActionsViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
        }

        /**
         * Adapter-less constructor: presenter is given here, and onStartDoneClick then reads the
         * order from it.
         */
        public PaidActionsViewHolder(View inflate, OrderScreenController presenter) {
            super(inflate, null);
            this.presenter = presenter;
        }

        @Override
        public void bind(Order order, int position) {
            // With the adapter constructor, presenter starts null and is taken from the adapter on
            // the first bind, so the click handlers depend on a bind having run.
            if (presenter == null) {
                presenter = this.adapter.presenter;
            }

            final boolean paidOrRefunded = presenter.isPaidOrRefunded();
            if (paidOrRefunded) {
                // Enabled only for statuses ordered before PREPARED, where IN_PROGRESS shows done
                // and the others show start; PREPARED and every later status disable the button
                // and show done.
                if (order.status != OrderStatus.PREPARED && order.status.ordinal() <= OrderStatus.PREPARED.ordinal()) {
                    final int btnText = order.status == OrderStatus.IN_PROGRESS ? R.string.done : R.string.start;
                    startDoneButton.setEnabled(true);
                    startDoneButton.setText(btnText);
                } else {
                    startDoneButton.setEnabled(false);
                    startDoneButton.setText(R.string.done);
                }

                // The action container is shown for a paid or refunded order and hidden otherwise.
                if (this.viewContainer != null && this.viewContainer.getVisibility() == View.GONE) {
                    this.viewContainer.setVisibility(View.VISIBLE);
                }
            } else if (this.viewContainer != null) {
                this.viewContainer.setVisibility(View.GONE);
            }

            // The change text is shown only for a paid order that is not fully tendered.
            boolean paidNotFullyTendered = paidOrRefunded && !presenter.isFullyTendered();
            paidInfoLabel.setVisibility(paidNotFullyTendered ? View.VISIBLE : View.GONE);
            if (paidNotFullyTendered) {
                String payment = itemView.getResources().getString(R.string.change).toUpperCase();
                String message = payment + " " + Formatter.formatAmount(presenter.getServiceChargeAmount());

                SpannableString ssb = new SpannableString(message);
                // The light span covers the uppercase label and the following space, the medium
                // span the amount. With CHANGE, six characters, the first span is [0, 7) and the
                // second runs from 7 to the end of the message.
                ssb.setSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-light", Typeface.NORMAL, R.color.text_black),
                        0,
                        payment.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ssb.setSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.text_black),
                        payment.length() + 1,
                        payment.length() + 1 + message.substring(payment.length() + 1).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                paidInfoLabel.setText(ssb);
            }
        }

        @OnClick
        public void onStartDoneClick() {
            // Without an adapter the order comes from the presenter; otherwise the adapter's
            // current order is used.
            Order currentOrder = (this.adapter == null) ? this.presenter.getOrder() : adapter.currentOrder;
            // Any status other than IN_PROGRESS calls clearPayments; IN_PROGRESS calls resetOrder.
            if (currentOrder.status != OrderStatus.IN_PROGRESS) {
                presenter.clearPayments();
            } else {
                presenter.resetOrder();
            }
        }

        @OnClick
        public void onCloseClick() {
            presenter.refreshTotals();
        }

        @OnClick
        public void onCloseAndNewOrderClick() {
            presenter.closeAndStartNewOrder();
        }

        @OnClick
        public void onNewOrderClick() {
            presenter.printReceipt();
        }

        @OnClick
        public void onActiveOrdersClick() {
            presenter.showActiveOrders();
        }

        @OnClick
        public void onAssembleClick() {
            presenter.showDiscountDialog();
        }

    }

    public static class ChangeViewHolder extends SimpleRowViewHolder {
        public ChangeViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);

            this.titleLabel.setText(R.string.change);
        }

        @Override
        public void bind(Order order, int position) {
            final OrderScreenController presenter = adapter.presenter;
            // Same amount source as the change text in PaidActionsViewHolder.
            this.amountLabel.setText(Formatter.formatAmount(presenter.getServiceChargeAmount()));
        }
    }

    public static class TenderViewHolder extends SimpleRowViewHolder {

        public TenderViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
        }

        @Override
        public void bind(Order order, int position) {
            final OrderScreenController presenter = adapter.presenter;
            final RestaurantOrderReceipt receipt = presenter.getReceipt();

            // Three cases: the receipt's tenders listed one per line; while loading, the chosen
            // payment type and amount paid; otherwise the receipt's payment type with the receipt
            // total.
            if (receipt != null && !Utilities.isEmptyCollection(receipt.tenders)) {
                StringBuilder titles = new StringBuilder();
                StringBuilder amounts = new StringBuilder();

                final List<RestaurantOrderReceipt.ReceiptTender> tenders = receipt.tenders;
                final int tenderCount = tenders.size();
                // One line per tender in both columns so names and amounts line up; a newline goes
                // before every tender after the first.
                for (int i = 0; i < tenderCount; i++) {
                    final RestaurantOrderReceipt.ReceiptTender tender = tenders.get(i);
                    if (titles.length() > 0) {
                        titles.append("\n");
                        amounts.append("\n");
                    }

                    titles.append(tender.getNameSafe(itemView.getContext()));
                    amounts.append(Formatter.formatAmount(tender.tenderAmount));
                }

                this.titleLabel.setText(titles);
                this.amountLabel.setText(amounts);
            }
            else if (presenter.isLoading()) {
                this.titleLabel.setText(presenter.getPaidByStatus().getNameResId());
                this.amountLabel.setText(Formatter.formatAmount(presenter.getAmountPaid()));
            } else {
                // A null receipt leaves the title unchanged; a receipt without a payment type
                // shows unknown.
                if (receipt != null) {
                    this.titleLabel.setText(receipt.paymentType != null ?
                            receipt.paymentType.getNameResId() :
                            R.string.unknown);
                }
                this.amountLabel.setText(Formatter.formatAmount(presenter.getReceiptTotal()));
            }
        }
    }

    /**
     * Two-label row, a title and an amount, used for the paid amount and the change rows.
     */
    public abstract static class SimpleRowViewHolder extends OrderRowViewHolder {

        @BindView(R.id.title_label)
        TextView titleLabel;

        @BindView(R.id.amount_label)
        TextView amountLabel;

        public SimpleRowViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
        }
    }

    /**
     * Holder for dummy headers and separators, whose layouts carry no data.
     */
    public static class EmptyViewHolder extends OrderRowViewHolder {

        public EmptyViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
        }

        @Override
        public void bind(Order order, int position) {
            // static rows have nothing to bind
        }
    }

    public static class PaymentTypeViewHolder extends ChooserViewHolder {

        public PaymentTypeViewHolder(View inflate, OrderCheckoutAdapter adapter) {
            super(inflate, adapter);
            this.icon.setImageResource(R.drawable.ic_bill);
            this.title.setText(R.string.payment_type);

            this.rowView.setOnClickListener(v -> onRowClick(adapter, v));
        }

        private static void onRowClick(OrderCheckoutAdapter adapter, View v) {
            adapter.presenter.setTaxExempt(false);
        }

        @Override
        public void bind(Order order, int position) {
            super.bind(order, position);
            setSelected(adapter.presenter.isCancelable());
            // Starts from not selected and then refines it by status; a null status keeps that
            // text and the current icon.
            details.setText(R.string.not_selected);
            final PaidByStatus status = adapter.presenter.getPaidByStatus();
            if (status != null) {
                // The icon switches only when the status has one of its own; 0 keeps the current
                // icon.
                if (status.iconResId != 0) {
                    this.icon.setImageResource(status.iconResId);
                }
                // NOT_SELECTED with a pending selection falls through to the name branch below.
                if (status == PaidByStatus.NOT_SELECTED && !isSelectionPending()) {
                    details.setText(R.string.not_selected);
                } else {
                    if (status.getNameResId() != 0) {
                        // Open cash orders show the status name, a comma and the balance due;
                        // custom shows the last tender's name when there is one; other statuses
                        // show their name.
                        if (status == PaidByStatus.CASH && !adapter.presenter.isPaidOrRefunded()) {
                            this.details.setText(itemView.getContext().getString(status.getNameResId()) + ", " + Formatter.formatAmount(adapter.presenter.getBalanceDue()));
                        } else if (status == PaidByStatus.CUSTOM && adapter.presenter.getLastTender() != null) {
                            this.details.setText(adapter.presenter.getLastTender().getNameSafe());
                        } else {
                            this.details.setText(status.getNameResId());
                        }
                    }
                }
            }
        }

        @Override
        public boolean isSelectableFor(String logTag) {
            return false;
        }
    }

    /**
     * Supplies ItemsGridHelper with one view type, 0, whose layout is order_li_item_discount;
     * every bound object gets that type and full-width, wrap-content frame layout params.
     */
    public static class MyRecycleHelperAdapter implements ItemsGridHelper.Adapter {

        private final OrderCheckoutAdapter adapter;

        public MyRecycleHelperAdapter(OrderCheckoutAdapter checkoutAdapter) {
            this.adapter = checkoutAdapter;
        }

        @Override
        public Context getContext() {
            return adapter.context;
        }

        /**
         * Only type 0 gets a holder; any other value returns null.
         */
        @Override
        public ItemsGridHelper.ViewHolder createViewHolder(View view, int layoutRes) {
            switch (layoutRes) {
                case 0:
                    return new MyRecycleHelperAdapter.InnerDiscountViewHolder(view, layoutRes);
                default:
                    return null;
            }
        }

        @Override
        public int getLayoutId(int type) {
            switch (type) {
                case 0:
                    return R.layout.order_li_item_discount;
                default:
                    return 0;
            }
        }

        /**
         * Every object is given type 0, the discount line.
         */
        @Override
        public int getViewType(Object o) {
            return 0;
        }

        @Override
        public void onViewRecycled(ItemsGridHelper.ViewHolder holder) {

        }

        @Override
        public FrameLayout.LayoutParams createLayoutParams(ItemsGridHelper.ViewHolder holder) {
            return LayoutParamsFactory.frameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * One discount or markup line under an order item: its name and its signed amount.
         */
        public static class InnerDiscountViewHolder extends ItemsGridHelper.ViewHolder {
            @BindView(R.id.title_label)
            TextView titleLabel;
            @BindView(R.id.value_label)
            TextView valueLabel;

            public InnerDiscountViewHolder(View view, int type) {
                super(view, type);
            }

            @Override
            public void bind(Object o) {
                super.bind(o);

                // Objects bound here must be MarkupAwareWrap, as built in
                // OrderItemViewHolder.bind; the cast fails for anything else.
                DiscountInfo.MarkupAwareWrap wrap = (DiscountInfo.MarkupAwareWrap) o;
                DiscountInfo discount = wrap.discount;
                // Markups are prefixed with + and discounts with -.
                String sign = wrap.isMarkup ? "+" : "-";

                // Open discounts show a generic localised name instead of their own.
                String name = discount.discountType != DiscountType.OpenDiscount ? discount.name :
                        this.titleLabel.getContext().getString(R.string.open_discount);

                this.titleLabel.setText(name);
                this.valueLabel.setText(sign + Formatter.formatAmount(discount.totalAmount));
            }
        }
    }
}
