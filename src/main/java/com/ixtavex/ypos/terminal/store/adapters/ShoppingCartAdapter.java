/*
 * Feeds the order screen's cart list by building a flat list of rows from the current order and
 * binding each row to a holder class chosen by RowType. On tablets the rows are the seats,
 * customer, store, notes and table selectors, then one row per order item with optional course
 * headings, then a total footer; phones get only item and course rows. On tablets the adapter also
 * listens for order notifications and re-binds single rows or rebuilds the whole list. Quantity
 * edits in an item holder update its views at once, are debounced per item, then committed through
 * the order maker, after which visible rows (and on tablets the total) are refreshed at a
 * throttled pace.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.misc.DelayedHandler;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.ListItemViews;
import com.ixtavex.ypos.terminal.common.misc.SelectionHelper;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.misc.SeatsViewHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shopping cart adapter.
 */
public class ShoppingCartAdapter extends RecyclerView.Adapter implements NotificationCenter.NotificationObserver {
    /**
     * Minimum spacing between throttled refreshes of visible rows; passed to throttleRefresh as
     * its interval.
     */
    private static final long REFRESH_INTERVAL_MS = 300;

    /**
     * Optional listener called on every scheduleRefresh, before the delayed row refresh is posted.
     */
    private rx.functions.Action0 callback;
    /**
     * Time base used by throttleRefresh to space refreshes; 0 means none has been scheduled yet.
     */
    private long lastRefreshTime;
    /**
     * Set while attached to a list; while null, visible-row refreshes, selection updates and
     * auto-scroll are skipped.
     */
    private RecyclerView recyclerView;
    /**
     * Id of the order item last reported as selected; item holders compare their item id with it
     * to decide whether to show their phone quantity controls.
     */
    private String lastTitle;

    /**
     * Tag shared by the delayed refresh callbacks, so scheduleQuantityUpdate can cancel any
     * pending refresh in one call.
     */
    private Object token = new Object();

    private final Context context;
    private final StoreView storeView;
    private final OrderMakerContract orderMaker;
    /**
     * Read once at construction; when true, item rows also show SKU and UPC, and item names come
     * from getFullName(true).
     */
    private final boolean printEnabled;
    /**
     * True on tablets only, where the last row is always the TOTAL footer that refreshVisibleRows
     * re-binds.
     */
    private boolean refreshTotalRow;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder from createHolder extends CartViewHolder, so this cast holds.
        bindHolder((CartViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onHolderAttached((CartViewHolder) holder);
    }

    /**
     * Each constant maps a view type to its layout and holder class. getItemViewType hands out the
     * ordinal and createHolder turns it back into the constant, so the two stay in step whatever
     * order the constants are in.
     */
    enum RowType {
        /**
         * Passes 0 as the layout because getLayoutResId is overridden to pick the kiosk or
         * standard layout when called.
         */
        ORDER_ITEM(0) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new OrderItemViewHolder(view, adapter);
            }

            @Override
            public int getLayoutResId() {
                if (BuildFlags.isKiosk()) {
                    return R.layout.ordermaker_li_order_item_kiosk;
                }
                return R.layout.ordermaker_li_order_item;
            }
        },
        /**
         * Used for item rows while the store view is on the kiosk main screen; same holder class,
         * different layout.
         */
        KIOSK_MAIN_SCREEN_CART_ITEM(R.layout.ordermaker_li_order_item_kiosk_mainscreen) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new OrderItemViewHolder(view, adapter);
            }
        },
        TOTAL(R.layout.store_li_order_amount) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new TotalViewHolder(view, adapter);
            }
        },
        /**
         * CUSTOMER, STORE, NOTES and TABLE share one chooser layout and differ only in their
         * holder class.
         */
        CUSTOMER(R.layout.order_li_chooser_vertical) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new CustomerViewHolder(view, adapter);
            }
        },
        STORE(R.layout.order_li_chooser_vertical) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new StoreViewHolder(view, adapter);
            }
        },
        NOTES(R.layout.order_li_chooser_vertical) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new NotesViewHolder(view, adapter);
            }
        },
        TABLE(R.layout.order_li_chooser_vertical) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new TableViewHolder(view, adapter);
            }
        },
        SEATS(R.layout.ordermaker_li_seats_holder) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new SeatsRowViewHolder(view, adapter);
            }
        },
        COURSE(R.layout.ordermaker_li_course) {
            @Override
            CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter) {
                return new CourseViewHolder(view, adapter);
            }
        };

        /**
         * The layout resource (can be 0).
         */
        private final int layoutRes;

        /**
         * Constructor for a RowType enum value.
         *
         * @param layoutRes The layout resource.
         */
        RowType(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        /**
         * Cached because values() builds a new array on each call; the index is the ordinal, so an
         * id outside 0..8 throws ArrayIndexOutOfBoundsException.
         */
        private static RowType[] cValues = values();

        public static RowType getById(int i) {
            return cValues[i];
        }

        public int getLayoutResId() {
            return layoutRes;
        }

        abstract CartViewHolder getViewHolder(View view, ShoppingCartAdapter adapter);
    }

    /**
     * Rows currently shown; refresh rebuilds them as baseRows, then course and item rows, then
     * footerRows.
     */
    private List<CartRow> rows = new ArrayList<>();
    /**
     * Fixed rows shown above the items; filled only on tablets, in the constructor.
     */
    private List<CartRow> baseRows = new ArrayList<>();
    /**
     * Rows shown after the items; on tablets this holds only the TOTAL row.
     */
    private List<CartRow> footerRows = new ArrayList<>();
    /**
     * Per order item id, the quantity held before the first change of a burst of edits that is not
     * yet committed; commitQuantity reads the entry and removes it.
     */
    private Map<String, Integer> pendingQuantities = new HashMap<>();

    /**
     * Constructor.
     *
     * @param context   The context.
     * @param storeView The StoreView API
     */
    public ShoppingCartAdapter(Context context, StoreView storeView) {
        // Stable ids let RecyclerView keep holders matched to rows across notifyDataSetChanged;
        // see getItemId.
        setHasStableIds(true);
        this.context = context;
        this.storeView = storeView;
        this.orderMaker = storeView.getOrderMaker();
        this.printEnabled = orderMaker.isPrintEnabled();
        // Phones show no total row, so visible-row refreshes must not re-bind the last row there.
        refreshTotalRow = !DeviceUtils.isPhone();

        // Base rows are added before the refresh call below, because refresh copies them into
        // rows. SEATS always comes first, and the STORE, NOTES and TABLE rows depend on settings
        // that are read only here.
        if (!DeviceUtils.isPhone()) {
            // add all base rows
            baseRows.add(new CartRow(RowType.SEATS));
            baseRows.add(new CartRow(RowType.CUSTOMER));
            if (AppSettings.isMultiStoreEnabled()) {
                baseRows.add(new CartRow(RowType.STORE));
            }

            if (orderMaker.isNotesEnabled()) {
                baseRows.add(new CartRow(RowType.NOTES));
            }

            if (orderMaker.isTableEnabled()) {
                baseRows.add(new CartRow(RowType.TABLE));
            }

            footerRows.add(new CartRow(RowType.TOTAL));
        }
        if (!DeviceUtils.isPhone()) {
            // Only tablets show the selector rows that these notifications update;
            // didReceivedNotification dispatches them.
            storeView.observe(this, NotificationCenter.orderCustomerChanged,
                              NotificationCenter.orderNotesChanged, NotificationCenter.orderStoreChanged,
                              NotificationCenter.orderItemsChanged, NotificationCenter.orderTableChanged);
        }

        // generate rows
        refresh();
    }

    @Override
    public long getItemId(int position) {
        // Item rows use the hash of their item id, course rows the course number itself
        // (Integer.hashCode returns the value, so course 2 gets id 2), and other rows the hash of
        // their RowType constant, which stays the same for the life of the process.
        CartRow cartRow = rows.get(position);
        if (cartRow.orderItem != null) {
            return cartRow.orderItem.orderItemId.hashCode();
        }

        if (cartRow.course != null) {
            return cartRow.course.hashCode();
        }
        return cartRow.type.hashCode(); // stable id for rows
    }

    /**
     * Sets the callback.
     *
     * @param callback the callback.
     */
    public void setCallback(rx.functions.Action0 callback) {
        this.callback = callback;
    }

    /**
     * Creates the view holder.
     *
     * @param parent   the parent.
     * @param viewType the view type.
     * @return the CartViewHolder.
     */
    public CartViewHolder createHolder(ViewGroup parent, int viewType) {
        // viewType is the ordinal from getItemViewType; the layout is inflated without attaching,
        // since RecyclerView attaches it.
        RowType rowType = RowType.getById(viewType);
        View view = LayoutInflater.from(context).inflate(rowType.getLayoutResId(), parent, false);
        return rowType.getViewHolder(view, this);
    }

    /**
     * Binds the view holder.
     *
     * @param holder   the view holder.
     * @param position the row position.
     */
    public void bindHolder(CartViewHolder holder, int position) {
        holder.bind(rows.get(position));
    }

    /**
     * Gets the current order.
     *
     * @return The current order.
     */
    private Order getCurrentOrder() {
        // Falls back to a new empty Order so callers such as the total row and refreshFromOrder
        // never get null; that fallback is not stored anywhere.
        Order order = orderMaker.getOrder();
        return order == null ? new Order() : order;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type.ordinal();
    }

    /**
     * On holder attached.
     *
     * @param holder the view holder.
     */
    public void onHolderAttached(CartViewHolder holder) {
        // Re-checks the phone quantity controls each time an item holder comes back on screen,
        // since the selected item may have changed while it was off screen.
        if (holder instanceof OrderItemViewHolder) {
            ((OrderItemViewHolder) holder).updateSelectionControls();
        }
    }

    /**
     * Gets the item count.
     *
     * @return The item count.
     */
    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Schedules a quantity update.
     *
     * @param orderItem The order item.
     * @param qty       The quantity before the change.
     */
    private void scheduleQuantityUpdate(OrderItem orderItem, int qty) {
        // Debounces quantity edits per item. Each call cancels the item's pending commit and any
        // pending refresh, remembers the quantity from before the first edit of the burst, and
        // posts a new commit 300 ms later. Example: quantity 2 and plus tapped three times quickly
        // gives three calls with qty 2, 3 and 4; the map keeps 2, and one commit runs 300 ms after
        // the last tap, with item.quantity at 5 and 2 as the recorded quantity.
        Order order = getCurrentOrder();
        boolean remove = false;

        // find row
        int rowIndex = -1;
        for (int i = 0; i < rows.size(); i++) {
            CartRow row = rows.get(i);
            if (row.orderItem != null && orderItem.orderItemId.equals(row.orderItem.orderItemId)) {
                rowIndex = i;
                break;
            }
        }

        // update order id
        orderItem.orderId = order.orderId;

        // A quantity of 0 or less skips the delay: the commit runs at once and the row is removed
        // right away.
        if (orderItem.quantity < 1) {
            remove = true;
        }

        // remove existing
        DelayedHandler delayedHandler = ThreadUtils.getHandler();
        // Cancels the item's pending commit and any refresh tagged with token, so only the latest
        // edit in a burst gets committed.
        delayedHandler.removeCallbacksAndMessages(orderItem.orderItemId);
        delayedHandler.removeCallbacksAndMessages(token);

        // Only the first call of a burst records the quantity; later calls within the 300 ms
        // window keep it.
        if (!pendingQuantities.containsKey(orderItem.orderItemId)) {
            pendingQuantities.put(orderItem.orderItemId, qty);
        }

        // add updated
        Runnable runnable = () -> commitQuantity(orderItem, qty);

        if (remove) {
            runnable.run();
            if (rowIndex != -1) {
                // The row is dropped and animated out with notifyItemRemoved while the commit's
                // result may still be pending, so the other rows keep their positions without a
                // full rebind.
                rows.remove(rowIndex);
                notifyItemRemoved(rowIndex);
            }
            scheduleRefresh();
        } else {
            // Tagged with the item id so the next edit of the same item can cancel it.
            delayedHandler.postDelayedSafely(runnable, 300, orderItem.orderItemId);
        }
    }

    /**
     * Commits a quantity change.
     *
     * @param orderItem The order item being updated.
     * @param qty       The quantity before the change.
     */
    private void commitQuantity(OrderItem orderItem, int qty) {
        // Prefers the quantity stored for this item and falls back to qty when the entry is gone;
        // removing the entry lets the next burst record afresh.
        Integer quantity = Utilities.firstNonNull(pendingQuantities.get(orderItem.orderItemId), Integer.valueOf(qty));
        pendingQuantities.remove(orderItem.orderItemId);

        // The subscription is handed to the store view; success schedules a refresh, and failure
        // restores the quantity and re-saves.
        storeView.addSub(orderMaker.updateItemQuantity(orderItem, quantity.intValue())
                                 .subscribe(o -> onCommitSuccess(o), e -> onCommitError(orderItem, quantity, e)));
    }

    /**
     * Called when the commit succeeds.
     *
     * @param o the object.
     */
    private void onCommitSuccess(Object o) {
        scheduleRefresh();
    }

    /**
     * Called when the commit fails.
     *
     * @param orderItem The order item being updated.
     * @param qty       The quantity to restore.
     * @param e         The error.
     */
    private void onCommitError(OrderItem orderItem, Integer qty, Throwable e) {
        // Puts the recorded quantity back on the item and reports the error, then saves the order
        // and, on success, rebuilds all rows from it.
        orderItem.quantity = qty;
        AppLogger.logException(e);
        ErrorHandler.handleError(e, storeView.getDialogHost(), true);

        storeView.addSub(orderMaker.saveOrder(false, null)
                                 .subscribe(o -> onSaveSuccess(o), e1 -> onSaveError(e1)));
    }

    /**
     * Save success.
     *
     * @param o the object.
     */
    private void onSaveSuccess(Object o) {
        refresh();
    }

    /**
     * Save error.
     *
     * @param e the throwable.
     */
    private void onSaveError(Throwable e) {
        AppLogger.logException(e);
        ErrorHandler.handleError(e, storeView.getDialogHost(), true);
    }

    /**
     * Schedules a refresh.
     */
    private void scheduleRefresh() {
        // Tells the store view and the optional callback at once, but defers the row refresh by
        // 380 ms under token, so a following quantity edit can cancel it.
        storeView.notifyCartChanged();
        if (callback != null) {
            callback.call();
        }

        ThreadUtils.getHandler().postDelayedSafely(() -> throttleRefresh((int) REFRESH_INTERVAL_MS), 380, token);
    }

    /**
     * Throttles the refresh.
     *
     * @param intervalMs the interval.
     */
    private void throttleRefresh(int intervalMs) {
        // Advances lastRefreshTime by one interval per call and waits until that time, at least 1
        // ms. Example with interval 300: a first call at 10000 ms sets the base to 9700, then to
        // 10000, delay 0, so it runs after 1 ms; a call at 10100 gives 10300 and waits 200 ms; a
        // call at 20000 gives 10600, a negative delay, so it runs after 1 ms.
        long lastUpdated = lastRefreshTime;
        long updateTime = SystemClock.elapsedRealtime();
        // With no refresh yet, the base is set one interval in the past so the first refresh runs
        // almost at once.
        if (lastUpdated == 0) {
            lastUpdated = updateTime - intervalMs;
        }

        lastUpdated += intervalMs;
        lastRefreshTime = lastUpdated;
        long delay = lastUpdated - updateTime;

        ThreadUtils.postDelayed(() -> refreshVisibleRows(), (int) Math.max(delay, 1), token);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept for visible-row refreshes, scrolling and selection updates; cleared again on
        // detach.
        this.recyclerView = recyclerView;
        ViewUtils.setupRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /**
     * Refreshes only the visible rows.
     */
    private void refreshVisibleRows() {
        // Walks only the attached child views; item rows that are off screen pick up new prices
        // when they are next bound.
        RecyclerView listView = this.recyclerView;

        if (listView != null) {
            for (int i = 0, childCount = listView.getChildCount(); i < childCount; i++) {
                View view = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder instanceof OrderItemViewHolder) {
                    ((OrderItemViewHolder) holder).refreshFromOrder();
                }
            }
        }

        if (refreshTotalRow) {
            // On tablets the last row is always the TOTAL footer, so re-binding it updates the
            // item count and the sum.
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * Rebuilds all rows.
     */
    public void refresh() {
        // Rebuilds every row from the order maker and redraws the whole list. Item rows get new
        // CartRow objects on each rebuild, so a holder keeps a row that is no longer in rows until
        // it is bound again.
        rows.clear();
        rows.addAll(baseRows);
        OrderMakerContract orderMaker = this.orderMaker;

        List<OrderItem> items = orderMaker.getOrderItems();

        applyItems(items);

        int focusIndex = -1;
        // On phones an empty order shows the empty state and adds no item rows; tablets still get
        // their base and footer rows.
        if (DeviceUtils.isPhone() && Utilities.isNullOrEmpty(items)) {
            storeView.showEmptyState();
        } else {
            storeView.hideEmptyState();
            // Course headings are used only for dine-in orders with courses enabled. The items are
            // sorted by course in place, and a COURSE row is inserted before each new course
            // value: items in courses 1, 1 and 2 give COURSE 1, item, item, COURSE 2, item.
            if (AppSettings.isCoursesEnabled() && orderMaker.getOrderType() == OrderType.DINE_IN && !items.isEmpty()) {
                String selectedItemId = orderMaker.getFocusedOrderItemId();

                Collections.sort(items, OrderItem.COURSE_COMPARATOR);
                int currentCourse = items.get(0).getCourseSafe();
                rows.add(CartRow.ofCourse(currentCourse));

                for (int i = 0; i < items.size(); i++) {
                    OrderItem item = items.get(i);
                    int course = item.getCourseSafe();
                    if (course != currentCourse) {
                        currentCourse = course;
                        rows.add(CartRow.ofCourse(course));
                    }

                    if (selectedItemId != null && selectedItemId.equals(item.orderItemId)) {
                        focusIndex = rows.size(); // position the item row is about to take
                    }

                    // The kiosk main screen uses its own row type, with its own layout, for the
                    // same item.
                    if (storeView.isKioskMainScreen()) {
                        rows.add(CartRow.ofItem(item));
                    } else {
                        rows.add(new CartRow(item));
                    }
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    OrderItem item = items.get(i);
                    if (storeView.isKioskMainScreen()) {
                        rows.add(CartRow.ofItem(item));
                    } else {
                        rows.add(new CartRow(item));
                    }
                }
            }
        }

        rows.addAll(footerRows);

        // A full redraw; stable ids let RecyclerView match holders to rows that stayed the same.
        notifyDataSetChanged();

        // Auto-scroll runs only while attached, with more than two rows, and when the order maker
        // asks for it; it targets the focused item if one was found, or else the last row.
        if (this.recyclerView != null && rows.size() > 2) {
            if (orderMaker.shouldAutoScroll()) {
                if (focusIndex != -1) {
                    recyclerView.smoothScrollToPosition(focusIndex);
                } else {
                    recyclerView.smoothScrollToPosition(rows.size() - 1);
                }
            }
        }
    }

    /**
     * Called when the selected order item may have changed.
     */
    public void onTitleChanged() {
        // Acts only when the selected id differs from the last one seen; the new id is stored
        // first, because the visible item holders read it while they update their controls.
        String title = storeView.getSelectedOrderItemId();
        if (!title.equals(lastTitle)) {
            lastTitle = title;

            if (recyclerView != null) {
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View view = recyclerView.getChildAt(i);
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                    if (holder instanceof OrderItemViewHolder) {
                        ((OrderItemViewHolder) holder).updateSelectionControls();
                    }
                }
            }
        }
    }

    /**
     * Called when a notification has been received.
     *
     * @param id   The notification id.
     * @param args Optional notification arguments.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Customer, notes and store changes count only when sent by this adapter's own order
        // maker, compared by reference; item and table changes are handled whatever the arguments
        // are. Item changes rebuild all rows, and the others re-bind a single row.
        if (id == NotificationCenter.orderCustomerChanged && args[0] == orderMaker) {
            refreshRow(RowType.CUSTOMER);
        } else if (id == NotificationCenter.orderNotesChanged && args[0] == orderMaker) {
            refreshRow(RowType.NOTES);
        } else if (id == NotificationCenter.orderStoreChanged && args[0] == orderMaker) {
            refreshRow(RowType.STORE);
        } else if (id == NotificationCenter.orderItemsChanged) {
            refresh();
        } else if (id == NotificationCenter.orderTableChanged) {
            refreshRow(RowType.TABLE);
        }
    }

    /**
     * Refreshes the first row of the given type.
     *
     * @param rowType the row type to refresh.
     */
    private void refreshRow(RowType rowType) {
        // Re-binds only the first row of that type and does nothing when no such row exists, as on
        // phones.
        for (int i = 0; i < rows.size(); i++) {
            CartRow row = rows.get(i);
            if (row.type == rowType) {
                notifyRowChanged(i);
                break;
            }
        }
    }

    /**
     * Notifies the row has changed.
     *
     * @param rowIndex the row index.
     */
    private void notifyRowChanged(int rowIndex) {
        notifyItemChanged(rowIndex);
    }

    /**
     * Hook for adjusting the items; does nothing here.
     *
     * @param items the items.
     */
    private void applyItems(List<OrderItem> items) {
    }

    /**
     * One list entry: type picks the holder, orderItem is set for item rows and course for COURSE
     * rows, and the other fields stay null.
     */
    public static class CartRow {
        public RowType type;
        public OrderItem orderItem;
        public Integer course;

        public CartRow(RowType type) {
            this.type = type;
        }

        /**
         * Standard item row; ofItem gives the kiosk main screen variant for the same item.
         */
        public CartRow(OrderItem orderItem) {
            this.type = RowType.ORDER_ITEM;
            this.orderItem = orderItem;
        }

        public static CartRow ofItem(OrderItem orderItem) {
            CartRow cartRow = new CartRow(RowType.KIOSK_MAIN_SCREEN_CART_ITEM);
            cartRow.orderItem = orderItem;
            return cartRow;
        }

        public static CartRow ofCourse(int course) {
            CartRow cartRow = new CartRow(RowType.COURSE);
            cartRow.course = course;
            return cartRow;
        }
    }


    /**
     * Base for all cart holders; keeps the adapter so holders can reach its order maker, store
     * view, context and selection state.
     */
    static abstract class CartViewHolder extends BaseViewHolder {
        /**
         * the shopping cart adapter.
         */
        protected final ShoppingCartAdapter adapter;

        protected CartRow row;

        /**
         * Constructor.
         */
        CartViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view);
            this.adapter = adapter;
            // Fills the @BindView fields, such as the order item holder's two stubs, from the item
            // view.
            ButterKnife.bind(this, view);
        }

        public void bind(CartRow row) {
            // Stores the row; subclasses that override bind without calling super leave row
            // unchanged.
            this.row = row;
        }
    }

    /**
     * Shows the order's customer and opens the customer chooser on tap; the row is always
     * selectable.
     */
    public static class CustomerViewHolder extends SelectorViewHolder {
        public CustomerViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);

            icon.setImageResource(DeviceUtils.isPhone() ? R.drawable.ic_customer_24 : R.drawable.ic_customer_18);
            title.setText(R.string.customer);
            itemView.setOnClickListener(view1 -> onCustomerClick(adapter, view1));
            setSelectedState(true);
        }

        private static void onCustomerClick(ShoppingCartAdapter adapter, View view) {
            adapter.orderMaker.chooseCustomer();
        }

        @Override
        public void bind(CartRow row) {
            // Reads from the order maker rather than the row; with no customer, the hint text
            // depends on whether the row is selectable.
            Customer customer = adapter.orderMaker.getCustomer();
            if (customer != null) {
                details.setText(customer.getFullNameOrPhoneSafe());
            } else {
                details.setText(isSelectionActive() ? R.string.select_customer : R.string.no_customer);
            }
        }
    }

    /**
     * Store selector; whether it is selectable follows the order maker's canSelectStore, checked
     * again on each bind.
     */
    public static class StoreViewHolder extends SelectorViewHolder {
        public StoreViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);

            icon.setImageResource(R.drawable.ic_store_18);
            title.setText(R.string.store);
            itemView.setOnClickListener(view1 -> onStoreClick(adapter, view1));
        }

        private static void onStoreClick(ShoppingCartAdapter adapter, View view) {
            adapter.orderMaker.selectStore();
        }

        @Override
        public void bind(CartRow row) {
            OrderMakerContract orderMaker = adapter.orderMaker;
            Store store = orderMaker.getStore();
            setSelectedState(orderMaker.canSelectStore());

            if (store != null) {
                details.setText(store.getNameSafe());
            } else {
                details.setText(R.string.select_store);
            }
        }
    }

    /**
     * Notes selector showing the order-level private note and note; a tap edits the order note,
     * passing no item.
     */
    public static class NotesViewHolder extends SelectorViewHolder {
        public NotesViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);

            icon.setImageResource(DeviceUtils.isPhone() ? R.drawable.ic_comment_24 : R.drawable.ic_notes_18);
            title.setText(R.string.notes);
            itemView.setOnClickListener(view1 -> onNotesClick(adapter, view1));
            setSelectedState(true);
        }

        private static void onNotesClick(ShoppingCartAdapter adapter, View view) {
            adapter.orderMaker.editNote(null);
        }

        @Override
        public void bind(CartRow row) {
            String notesPrivate = adapter.orderMaker.getPrivateNote((OrderItem) null);
            String note = adapter.orderMaker.getNote((OrderItem) null);
            boolean notesReadOnly = adapter.orderMaker.isNotesReadOnly();
            // The only case that is not selectable is read-only notes with both notes empty.
            setSelectedState(!notesReadOnly || !Utilities.isEmptyText(notesPrivate) || !Utilities.isEmptyText(note));

            if (!TextUtils.isEmpty(notesPrivate) || !TextUtils.isEmpty(note)) {
                // Two lines only when both notes are present. The private note is drawn in black
                // and followed by a line break, and the order note is drawn in the markup fill
                // color.
                details.setMaxLines(!TextUtils.isEmpty(notesPrivate) && !TextUtils.isEmpty(note) ? 2 : 1);

                SpannableTextBuilder builder = new SpannableTextBuilder();
                if (!Utilities.isEmptyText(notesPrivate)) {
                    builder = builder
                            .pushSpan(TypefaceCache
                                              .getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.text_black))
                            .appendText(notesPrivate)
                            .popSpan()
                            .appendText("\n");
                }
                if (!Utilities.isEmptyText(note)) {
                    builder = builder
                            .pushSpan(TypefaceCache
                                              .getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.markup_fill))
                            .appendText(note)
                            .popSpan();
                }
                details.setText(builder.build());
            } else {
                details.setText(isSelectionActive() ? R.string.notes_hint : R.string.no_notes);
            }

            // Phones switch to a red comment icon when either note exists.
            if (DeviceUtils.isPhone()) {
                icon.setImageResource((!TextUtils.isEmpty(notesPrivate) || !TextUtils.isEmpty(note)) ? R.drawable.ic_comment_red_24 : R.drawable.ic_comment_24);
            }
        }
    }

    /**
     * Table selector; a tap opens table selection.
     */
    public static class TableViewHolder extends SelectorViewHolder {
        public TableViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);

            icon.setImageResource(DeviceUtils.isPhone() ? R.drawable.ic_table_24 : R.drawable.ic_table_18);
            title.setText(R.string.table);
            view.setOnClickListener(view1 -> onTableClick(adapter, view1));
        }

        private static void onTableClick(ShoppingCartAdapter adapter, View view) {
            adapter.orderMaker.selectTable();
        }

        @Override
        public void bind(CartRow row) {
            super.bind(row);
            // Hidden rather than removed when tables are disabled, because the TABLE row is only
            // added at construction.
            if (!adapter.orderMaker.isTableEnabled()) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                setSelectedState(true);

                FloorTable selectedTable = adapter.orderMaker.getFloorTable();
                if (selectedTable != null) {
                    details.setText(Formatter.describeTable(selectedTable, itemView.getResources()));
                } else {
                    details.setText(isSelectionActive() ? R.string.select_table : R.string.no_table);
                }
            }
        }
    }

    /**
     * Footer with item count and order sum read through getCurrentOrder, so a missing order is
     * drawn from an empty Order.
     */
    private static class TotalViewHolder extends CartViewHolder {
        TextView totalItems;
        TextView totalPrice;

        /**
         * Constructor.
         *
         * @param view    the view.
         * @param adapter the Shopping Cart adapter.
         */
        TotalViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);
        }

        @Override
        protected void onInit() {
            totalItems = (TextView) findView(R.id.totalItems);
            totalPrice = (TextView) findView(R.id.totalPrice);
        }

        @Override
        public void bind(CartRow row) {
            Order order = adapter.getCurrentOrder();

            // getQuantityString picks the plural form that fits the count and also formats the
            // count into it.
            String text = adapter.context.getResources().getQuantityString(R.plurals.item, order.getTotalCount(), order.getTotalCount());

            totalItems.setText(text);
            totalPrice.setText(Formatter.formatPrice(order.getCalculatedSum()));
        }
    }

    /**
     * Hosts the seats panel: it is inflated from its stub the first time it is needed, then shown,
     * hidden or refreshed on each bind; the holder also serves as the panel's host, giving it the
     * order maker and the observers manager.
     */
    public static class SeatsRowViewHolder extends CartViewHolder implements SeatsViewHolder.SeatsHost {
        ViewStub seatsStub;

        private SeatsViewHolder seatsHolder;

        public SeatsRowViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);
        }

        @Override
        protected void onInit() {
            super.onInit();
            seatsStub = (ViewStub) findView(R.id.seats_stub);
        }

        @Override
        public void bind(CartRow row) {
            super.bind(row);
            refreshSeats();
        }

        private void refreshSeats() {
            // With the flag false and nothing inflated yet, the stub is left uninflated.
            boolean isTakeAway = adapter.orderMaker.isSeatsEnabled();
            if (!isTakeAway && seatsHolder == null) {
                return;
            }

            // A ViewStub can inflate only once, so the created holder is kept for later binds.
            if (seatsHolder == null) {
                seatsHolder = new SeatsViewHolder(seatsStub.inflate(), this);
                seatsHolder.scheduleRefresh();
            }

            // Flag true with the panel gone shows it; flag false with the panel visible hides it;
            // flag true with the panel already visible only refreshes it; flag false with it gone
            // changes nothing.
            boolean expandTakeaway = isTakeAway && seatsHolder.getVisibility() == View.GONE;
            boolean expandSeats = !isTakeAway && seatsHolder.getVisibility() != View.GONE;

            if (expandTakeaway || expandSeats) {
                if (expandSeats) {
                    seatsHolder.hide();
                } else {
                    seatsHolder.show();
                }
            } else if (isTakeAway) {
                seatsHolder.scheduleRefresh();
            }
        }

        @Override
        public OrderMakerContract getOrderMaker() {
            return adapter.orderMaker;
        }

        @Override
        public ObserversManager getObserversManager() {
            return adapter.storeView.getObserversManager();
        }
    }

    /**
     * Shared base for the chooser rows: looks up icon, title, details and stub, and exposes them
     * through ListItemViews to the SelectionHelper built with this holder.
     */
    public static class SelectorViewHolder extends CartViewHolder implements ListItemViews {
        public ImageView icon;

        public TextView title;

        public TextView details;

        public ViewStub stub;

        /**
         * Holds the selectable state that bind reads back through isSelectionActive to choose hint
         * texts.
         */
        private final SelectionHelper selectionHelper = new SelectionHelper(this);

        /**
         * Constructor.
         *
         * @param view    the view.
         * @param adapter the Shopping Cart adapter.
         */
        public SelectorViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);
        }

        @Override
        protected void onInit() {
            icon = (ImageView) findView(R.id.icon);
            title = (TextView) findView(R.id.title);
            details = (TextView) findView(R.id.details);
            stub = (ViewStub) findView(R.id.selection_decorator_stub);
        }

        protected void setSelectedState(boolean enabled) {
            selectionHelper.setSelected(enabled);
        }

        protected boolean isSelectionActive() {
            return selectionHelper.isSelected();
        }

        @Override
        public ImageView getIcon() {
            return icon;
        }

        @Override
        public TextView getTitleView() {
            return title;
        }

        @Override
        public TextView getSubtitleView() {
            return details;
        }

        @Override
        public ViewStub getStub() {
            return stub;
        }

        @Override
        public View getContentView() {
            return itemView;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }
    }

    /**
     * Row for one order item, showing name, unit and total price, modifiers, note, image, quantity
     * and status. On phones the selected item also gets inline quantity controls, inflated on
     * demand. Quantity taps change the item at once and leave the commit to the adapter.
     */
    public static class OrderItemViewHolder extends CartViewHolder {
        /**
         * These colors are static, so they are shared by every holder of this class.
         */
        private static int whiteColor;
        private static int sentTextColor;
        private static int normalTextColor;

        /**
         * Transparent background color.
         */
        private static int transparentColor = -1;

        /**
         * Divider color.
         */
        private static int dividerColor;
        /**
         * Bound by ButterKnife and set to null once inflated, which marks the controls as created.
         */
        @BindView(R.id.controls_stub)
        ViewStub controlsStub;

        /**
         * Icon.
         */
        ImageView icon;
        /**
         * Overlay showing sent-to-kitchen or done status; it may be absent from the layout.
         */
        ImageView sentToKitchenIcon;

        /**
         * Name.
         */
        TextView name;

        /**
         * Icon placeholder.
         */
        TextView iconPlaceholder;

        /**
         * Description.
         */
        TextView description;

        /**
         * Price.
         */
        TextView itemPrice;

        /**
         * Remove button.
         */
        View removeButton;

        /**
         * Add Button.
         */
        View addButton;

        /**
         * Count view.
         */
        TextView countView;

        /**
         * Secondary Quantity.
         */
        TextView secondaryQtyView;

        /**
         * Inflated together with the controls the first time the item becomes active.
         */
        @BindView(R.id.selection_decorator_stub)
        ViewStub selectionDecoratorStub;

        /**
         * Options.
         */
        View optionsView;
        /**
         * Phone text color last applied, so the colors are set again only when they change.
         */
        private int currentTextColor;
        /**
         * Unit price worked out at bind and reused to reprice locally after quantity taps.
         */
        private BigDecimal unitPrice;
        /**
         * Note icon span built once per holder and reused on later binds.
         */
        private ImageSpan noteIcon;

        /**
         * The order item shown by this holder.
         */
        private OrderItem item;

        /**
         * Background last applied; updateBackground compares against it to skip redundant sets.
         */
        private int lastBackground;
        private View selectionDecorator;
        /**
         * Total price last drawn; refreshFromOrder compares the order's price against it.
         */
        private BigDecimal lastPrice;
        /**
         * Inflated controls; null until the item first becomes active.
         */
        private View controls;
        private View clearView;
        private View discountView;
        private View bottomBorder;

        /**
         * Constructor.
         *
         * @param view    the view.
         * @param adapter the Shopping Cart adapter.
         */
        OrderItemViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);
            // -1 marks the shared colors as not loaded yet; the first holder built loads them.
            if (transparentColor == -1) {
                transparentColor = view.getResources().getColor(R.color.transparent);
                lastBackground = transparentColor;
                dividerColor = view.getResources().getColor(R.color.grey_divider);
                whiteColor = view.getResources().getColor(R.color.white);
            }

            // A tap selects the item only on phones outside kiosk builds, while the long-press
            // listener below is set in all cases.
            if (DeviceUtils.isPhone()) {
                if (!BuildFlags.isKiosk()) {
                    view.setOnClickListener(view1 -> onItemClick(view1));
                }

                // 0 marks the phone text colors as not loaded yet.
                if (sentTextColor == 0) {
                    sentTextColor = view.getContext().getResources().getColor(R.color.bg_black_t50);
                    normalTextColor = view.getContext().getResources().getColor(R.color.text_black);
                }
                currentTextColor = normalTextColor;
            }

            view.setOnLongClickListener((v) -> onItemLongClick(adapter, v));
        }

        private void onItemClick(View view) {
            showItemMessage();
        }

        /**
         * Called when an item is LONG clicked.
         *
         * @param adapter the shopping cart adapter.
         * @param view    the view.
         * @return true if handled.
         */
        private boolean onItemLongClick(ShoppingCartAdapter adapter, View view) {
            // Always consumes the long press.
            adapter.orderMaker.onOrderItemLongClick(item);
            return true;
        }

        private void showItemMessage() {
            // Selects this item by id in the store view.
            adapter.storeView.selectOrderItem(item.orderItemId, true);
        }

        private void confirmRemove() {
            // Asks before clearing; only a confirmed remove sets the quantity to 0.
            AlertDialogHelper.confirm(itemView.getContext(),
                                        R.string.remove,
                                        () -> removeAfterConfirm(),
                                        null);
        }

        private void removeAfterConfirm() {
            changeQuantity(true);
        }

        @Override
        protected void onInit() {
            icon = (ImageView) findView(R.id.icon);
            sentToKitchenIcon = (ImageView) findView(R.id.icon_sent_to_kitchen_overlap);
            name = (TextView) findView(R.id.name);
            iconPlaceholder = (TextView) findView(R.id.cart_iconPlaceholder);
            description = (TextView) findView(R.id.description);

            itemPrice = (TextView) findView(R.id.item_price);
            removeButton = findView(R.id.menuItemRemove);
            addButton = findView(R.id.menuItemAdd);
            countView = (TextView) findView(R.id.menuItemCount);

            // These views are optional per layout, so each listener is set only if the view is
            // found; inline count editing also needs DeviceUtils to allow it.
            if (countView != null) {
                if (DeviceUtils.canEditQuantityInline()) {
                    countView.setOnClickListener(view -> onQuantityClick(view));
                }
            }
            if (addButton != null) {
                addButton.setOnClickListener(view -> onPlusClick(view));
            }
            if (removeButton != null) {
                removeButton.setOnClickListener(view -> onMinusClick(view));
            }

            optionsView = findViewAndSetClick(R.id.ordermaker_item_options, view -> onOptionsClick(view));
            bottomBorder = findView(R.id.bottom_border);
        }

        /**
         * On quantity clicked.
         *
         * @param view the view.
         */
        private void onQuantityClick(View view) {
            showQuantityEditor();
        }

        /**
         * On plus clicked.
         *
         * @param view the view.
         */
        private void onPlusClick(View view) {
            incrementQuantity();
        }

        /**
         * On minus clicked.
         *
         * @param view the view.
         */
        private void onMinusClick(View view) {
            changeQuantity(false);
        }

        /**
         * On Options clicked.
         *
         * @param view the view.
         */
        private void onOptionsClick(View view) {
            showItemMenu();
        }

        /**
         * Show the quantity editor.
         */
        private void showQuantityEditor() {
            // Gift items and kiosk builds never get the quantity editor.
            if (isGiftItem()) {
                return;
            }

            if (BuildFlags.isKiosk()) {
                return;
            }

            new EditTextDialogShower(adapter.context, adapter.storeView.getDialogHost(), true, new EditTextDialogDelegate() {
                @Override
                public String getInitialText() {
                    return Integer.toString(item.quantity);
                }

                @Override
                public void onFinish(String resultText) {
                    try {
                        // Non-numeric text, such as an empty entry, makes parseInt throw; the
                        // catch logs and shows the error, and the quantity stays as it was.
                        int qty = Integer.parseInt(resultText);
                        int previousQuantity = item.quantity;

                        // Values above 100 are capped with a notice, so 250 becomes 100; a value
                        // equal to the current quantity then does nothing.
                        if (qty > 100) {
                            ErrorHandler.showFail(PosFail.fromType(PosFailType.QTY_ROUNDED_DOWN_TO_100));
                            qty = 100;
                        }

                        if (qty == previousQuantity) {
                            return;
                        }

                        // Applies the value locally and updates the buttons, then schedules the
                        // commit with the old value as the previous quantity; a value of 0 or less
                        // removes the row at once.
                        item.quantity = qty;
                        updateButtonsEnabled();

                        afterQuantityChange(item, previousQuantity);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        ErrorHandler.showError(e);
                    }
                }

                @Override
                public String getTitle() {
                    return adapter.context.getString(R.string.edit_quantity);
                }

                @Override
                public boolean allowDecimalNumbers() {
                    return false;
                }

                @Override
                public boolean numbersOnly() {
                    return true;
                }

                @Override
                public boolean selectInitialText() {
                    return true;
                }
            }).show();
        }

        /**
         * Show the item menu.
         */
        private void showItemMenu() {
            adapter.orderMaker.getItemAdjustments(item);

            Resources resources = itemView.getContext().getResources();
            // The list is modified below, so getItemAdjustments must return a mutable list.
            List<DialogData> dataList = adapter.orderMaker.getItemAdjustments(item);

            if (!BuildFlags.isKiosk()) {
                // The comment entry is inserted first, outside kiosk builds.
                dataList.add(0, new DialogData(resources.getString(R.string.comment), di -> editNote(di)));
            }

            // Discount appears on tablets outside kiosk builds, and remove on tablets and kiosk
            // builds; neither appears for gift items. Remove asks for confirmation before
            // clearing.
            if ((!DeviceUtils.isPhone() || BuildFlags.isKiosk()) && !isGiftItem()) {
                if (!BuildFlags.isKiosk()) {
                    dataList.add(new DialogData(resources.getString(R.string.discount), di -> onDiscountSelected(di)));
                }
                dataList.add(new DialogData(resources.getString(R.string.remove), di -> onRemoveSelected(di)));
            }

            // Change course is offered only for dine-in orders with courses enabled, outside kiosk
            // builds.
            if (AppSettings.isCoursesEnabled() && adapter.orderMaker.getOrderType() == OrderType.DINE_IN && !BuildFlags.isKiosk()) {
                dataList.add(new DialogData(resources.getString(R.string.change_course), di -> onChangeCourseSelected(di)));
            }

            adapter.orderMaker.applyAdjustments(dataList);
        }

        /**
         * Called when the edit note menu item has been tapped.
         *
         * @param dialog the dialog interface.
         */
        private void editNote(DialogInterface dialog) {
            adapter.orderMaker.editNote(item);
        }

        /**
         * Called when the menu's discount item is tapped.
         *
         * @param dialog the dialog interface.
         */
        private void onDiscountSelected(DialogInterface dialog) {
            adapter.orderMaker.showItemDiscount(item);
        }

        /**
         * Called when the menu's remove item is tapped.
         *
         * @param dialog the dialog interface.
         */
        private void onRemoveSelected(DialogInterface dialog) {
            AlertDialogHelper.confirm(itemView.getContext(),
                                        R.string.remove,
                                        () -> removeAfterConfirmMenu(),
                                        null);
        }

        private void removeAfterConfirmMenu() {
            changeQuantity(true);
        }

        /**
         * Called when the menu's change course item is tapped.
         *
         * @param dialog the dialog interface.
         */
        private void onChangeCourseSelected(DialogInterface dialog) {
            adapter.orderMaker.changeCourse(item);
        }

        /**
         * Changes the quantity.
         *
         * @param clear true to set to 0 and remove/clear.
         */
        private void changeQuantity(boolean clear) {
            // The quantity never goes below 0: at 0 nothing changes, yet the update is still
            // scheduled, and since the quantity is below 1 the row is removed. Example: quantity 1
            // and minus gives 0, the buttons refresh so minus is disabled, and the row is removed
            // at once.
            int previousQty = item.quantity;
            if (previousQty > 0) {
                if (clear) {
                    item.quantity = 0;
                } else {
                    item.quantity--;
                }
            }

            // The buttons only need a refresh when the count reaches 0, as minus is enabled only
            // above 0.
            if (item.quantity == 0) {
                updateButtonsEnabled();
            }

            afterQuantityChange(item, previousQty);
        }

        /**
         * Updates the +/- Buttons enabled state.
         */
        private void updateButtonsEnabled() {
            // Items sent to the kitchen, in progress or done lock all quantity controls; minus
            // also needs a quantity above 0.
            boolean sent = item.isSentToKitchenOrDoneOrInProgress();

            if (removeButton != null) {
                removeButton.setEnabled(!sent && item.quantity > 0);
            }

            if (addButton != null) {
                addButton.setEnabled(!sent);
            }

            if (countView != null) {
                countView.setEnabled(!sent);
            }
        }

        /**
         * Increments the quantity.
         */
        private void incrementQuantity() {
            // No upper cap here, unlike the editor's limit of 100.
            int previousQty = item.quantity;
            item.quantity++;

            updateButtonsEnabled();

            afterQuantityChange(item, previousQty);
        }

        @Override
        public void bind(CartRow row) {
            super.bind(row);
            // Keeps the row's item so click handlers and later refreshes act on it.
            this.item = row.orderItem;

            updateNameAndPrice();

            // The description is the modifiers, then SKU and UPC when printing is enabled, each
            // joined with ", " when text is already there, then the note on its own line after a
            // red note icon.
            String modifiers = item.getModifiersAsString();
            SpannableTextBuilder builder = new SpannableTextBuilder().appendText(modifiers);

            if (adapter.printEnabled) {
                if (!Utilities.isEmptyText(item.sku)) {
                    builder.appendText((builder.isEmpty() ? "" : ", ") + DeviceUtils.getString(R.string.sku) + " " + item.sku);
                }
                if (!Utilities.isEmptyText(item.upc)) {
                    builder.appendText((builder.isEmpty() ? "" : ", ") + DeviceUtils.getString(R.string.upc) + " " + item.upc);
                }
            }

            if (!Utilities.isEmptyText(item.note)) {
                if (!modifiers.isEmpty()) {
                    // put the note on its own line after the modifiers
                    builder.appendText("\n");
                }

                // The span is drawn in place of the "i" character appended below; the drawable
                // needs its bounds set before it can be drawn.
                if (noteIcon == null) {
                    Drawable noteDrawable = itemView.getContext().getDrawable(R.drawable.ic_comment_red_16);
                    noteDrawable.setBounds(0, 0, noteDrawable.getIntrinsicWidth(), noteDrawable.getIntrinsicHeight());
                    noteIcon = new ImageSpan(noteDrawable, ImageSpan.ALIGN_BOTTOM);
                }

                // add the note icon
                builder.pushSpan(noteIcon)
                        .appendText("i")
                        .popSpan()
                        .appendText("  ")
                        .pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-light", Typeface.NORMAL, R.color.text_comment))
                        .appendText(item.note);
            }

            SpannableStringBuilder description = builder.build();

            // An empty description hides the view so the row takes less space.
            if (TextUtils.isEmpty(description)) {
                this.description.setVisibility(View.GONE);
            } else {
                this.description.setText(description);
                this.description.setVisibility(View.VISIBLE);
            }

            if (icon != null) {
                // Loads a cropped image at size 70 when the item has one; otherwise loads a
                // transparent color, replacing whatever an earlier bind of this recycled view
                // showed.
                if (item.image != null && item.image.imageId != null) {
                    ImageLoader
                            .getCroppedImage(item.image.imageId, 70, true)
                            .placeholder(R.color.transparent)
                            .into(icon);
                } else {
                    ImageLoader
                            .getPicasso()
                            .load(R.color.transparent)
                            .placeholder(R.color.transparent)
                            .into(icon);
                }
            }

            setQuantityText(item.quantity);
            updateButtonsEnabled();

            // Re-checks on phones whether this item is the selected one.
            updateSelectionControls();

            if (sentToKitchenIcon != null) {
                // Done items show a checkmark, and other sent or in-progress items show a cook
                // hat.
                boolean sentToKitchen = item.isSentToKitchenOrDoneOrInProgress();
                sentToKitchenIcon.setVisibility(sentToKitchen ? View.VISIBLE : View.GONE);

                if (sentToKitchen) {
                    if (item.orderItemStatus == ReadyStatus.DONE) {
                        sentToKitchenIcon.setImageResource(R.drawable.ic_checkmark_white);
                    } else {
                        sentToKitchenIcon.setImageResource(R.drawable.ic_cookhat_white_30);
                    }
                }
            }

            updateBackground();
            updateActionVisibility();
        }

        /**
         * Updates the action visibility.
         */
        public void updateActionVisibility() {
            // Add and remove show only when the count can be altered; clear and discount are
            // dimmed to half opacity for gift items.
            boolean allowDiscount = !isGiftItem();
            boolean canBeAltered = item.countCanBeAltered();

            // visibility
            ViewUtils.setVisible(addButton, canBeAltered);
            ViewUtils.setVisible(removeButton, canBeAltered);

            // enabled
            ViewUtils.setEnabledAlpha(clearView, allowDiscount, 0.5f);
            ViewUtils.setEnabledAlpha(discountView, allowDiscount, 0.5f);
        }

        /**
         * Updates the background of the itemview.
         */
        private void updateBackground() {
            // Defaults to transparent with a grey divider; with seats and seat coloring both on,
            // the item's seat color fills the row and the divider turns white.
            int newBackground = transparentColor;
            int newBorder = dividerColor;

            OrderMakerContract orderMaker = adapter.orderMaker;

            if (orderMaker.isSeatsEnabled() && orderMaker.isSeatColoringEnabled()) {
                newBackground = orderMaker.getSeatByNumber(item.getSeat()).color;
                newBorder = whiteColor;
            }

            // Nothing is set when the color is the same as last time.
            if (newBackground != lastBackground) {
                itemView.setBackgroundColor(newBackground);
                lastBackground = newBackground;

                if (bottomBorder != null) {
                    bottomBorder.setBackgroundColor(newBorder);
                }
                AppLogger.debug("ShoppingCartAdapter", "set bottomBorder color to " + newBorder);
            }
        }

        /**
         * Sets the item quantity.
         *
         * @param qty the quantity.
         */
        private void setQuantityText(int qty) {
            // The secondary view shows the plain count; the main count gets an "x" prefix on
            // phones, so 3 becomes "x3".
            String text = Integer.toString(qty);

            if (secondaryQtyView != null) {
                secondaryQtyView.setText(text);
            }

            if (DeviceUtils.isPhone()) {
                text = "x" + text;
            }
            countView.setText(text);
        }

        private CharSequence buildName(String nameWithPrice) {
            // On phones, sent items get a status icon (sent mark for done, cook hat otherwise)
            // drawn over three spaces, followed by the name in grey.
            if (DeviceUtils.isPhone() && item.isSentToKitchenOrDoneOrInProgress()) {
                return new SpannableTextBuilder()
                        .pushSpan(ViewResources.getImageSpan(itemView.getContext(), item.orderItemStatus == ReadyStatus.DONE ? R.drawable.ic_sent_16 : R.drawable.ic_cookhat_16))
                        .appendText("   ")
                        .popSpan()
                        .appendText(" ")
                        .pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.bg_black_t50))
                        .appendText(nameWithPrice)
                        .popSpan()
                        .build();
            }

            return nameWithPrice;
        }

        /**
         * Sets up the name (includes quantity and price) and item price.
         */
        private void updateNameAndPrice() {
            // Builds the name and works out unitPrice from the item's total; with quantity above 1
            // the unit price is appended. Example: a total of 7.50 at quantity 3 gives a unit
            // price of 2.5, so the name reads as the item name, a comma and the formatted 2.50.
            String itemName = item.getFullName(adapter.printEnabled);
            String nameWithPrice = itemName;

            if (item.quantity > 1) {
                unitPrice = new BigDecimal(item.calculatedPrice.doubleValue() / item.quantity);
                nameWithPrice = nameWithPrice + ", " + Formatter.formatPrice(unitPrice);
            } else {
                unitPrice = item.calculatedPrice;
            }

            name.setText(buildName(nameWithPrice));

            if (iconPlaceholder != null) {
                // The placeholder shows the first character of the name text.
                iconPlaceholder.setText(nameWithPrice.substring(0, 1));
            }
            // Remembers the drawn total for refreshFromOrder.
            lastPrice = item.calculatedPrice;

            // Gift promo items show a gift label and icon instead of a price.
            if (item.isGiftPromo()) {
                Context context = itemPrice.getContext();
                itemPrice.setText(new SpannableTextBuilder()
                                          .appendText(context.getString(R.string.gift) + " ")
                                          .pushSpan(ViewResources.getImageSpan(context, R.drawable.ic_gift_cart))
                                          .appendText("i")
                                          .build());
            } else {
                itemPrice.setText(Formatter.formatPrice(item.calculatedPrice));
            }

            // On phones, items sent to the kitchen printer get the dimmed text color; the colors
            // are set only when they change.
            if (DeviceUtils.isPhone()) {
                int newColor = item.sentToKitchenPrinter ? sentTextColor : normalTextColor;
                if (newColor != currentTextColor) {
                    currentTextColor = newColor;
                    itemPrice.setTextColor(currentTextColor);
                    description.setTextColor(currentTextColor);
                    countView.setTextColor(currentTextColor);
                }
            }
        }

        /**
         * Called after the item quantity has been changed locally.
         *
         * @param item             The item.
         * @param previousQuantity the previous quantity.
         */
        private void afterQuantityChange(OrderItem item, int previousQuantity) {

            // Updates the views at once from the cached unit price, then leaves the commit to the
            // adapter's debounce.
            setQuantityText(item.quantity);
            refreshPriceAfterQuantityChange();

            adapter.scheduleQuantityUpdate(item, previousQuantity);
        }

        /**
         * Refreshes the price after qty has changed.
         */
        private void refreshPriceAfterQuantityChange() {
            // Reprices locally without waiting for the order: the total is unitPrice times the new
            // quantity, so 2.50 at quantity 4 gives 10.00. lastPrice takes that value, so
            // refreshFromOrder redraws only if the order's price turns out different.
            String nameWithPrice = item.getFullName(adapter.printEnabled);
            if (item.quantity > 1) {
                nameWithPrice += ", " + Formatter.formatPrice(unitPrice);
            }

            name.setText(buildName(nameWithPrice));
            if (iconPlaceholder != null) {
                iconPlaceholder.setText(nameWithPrice.substring(0, 1));
            }

            lastPrice = unitPrice.multiply(new BigDecimal(item.quantity));
            itemPrice.setText(Formatter.formatPrice(lastPrice));
        }

        /**
         * Refreshes prices from order.
         */
        public void refreshFromOrder() {
            // Swaps in the item object from the current order, found by id; if it is gone, the
            // miss is logged and the old object is kept.
            OrderItem freshRef = adapter.getCurrentOrder().getOrderItem(item.orderItemId);
            if (freshRef == null) {
                AppLogger.logException(new PosFailThrowable(PosFail.fromString("ShoppingCartAdapter unable to find fresh OrderItem in updateNameAndPriceIfNeeded " + item.orderItemId)));
                return;
            }

            item = freshRef;

            // Redraws only when the order's price is set and differs from the last one drawn.
            if (item.calculatedPrice != null && !item.calculatedPrice.equals(lastPrice)) {
                updateNameAndPrice();
            }
        }

        /**
         * Updates the selection controls.
         */
        public void updateSelectionControls() {
            // Inline controls are shown on phones only.
            if (!DeviceUtils.isPhone()) {
                return;
            }

            // determine if this item is actively selected for quantities.
            boolean isActive = item != null && item.orderItemId.equals(adapter.lastTitle);
            // The item is active when its id equals the adapter's last selected id.
            if (isActive) {
                // inflate quantity controls
                if (controlsStub != null) {
                    // First activation: inflates the stub, which works only once, wires clear,
                    // discount, modify, secondary quantity, add and remove, and replaces the add
                    // and remove buttons found at init with the ones in the controls. controlsStub
                    // is then set to null, so later activations only show the views already
                    // inflated.
                    controls = controlsStub.inflate();

                    clearView = findViewAndSetClick(R.id.ordermaker_clear, view -> onClearClick(view));
                    discountView = findViewAndSetClick(R.id.ordermaker_item_discount, v -> onDiscountClick(v));
                    findViewAndSetClick(R.id.ordermaker_modify, v -> onModifyClick(v));

                    secondaryQtyView = (TextView) controls.findViewById(R.id.ordermaker_secondary_qty);
                    if (secondaryQtyView != null) {
                        secondaryQtyView.setOnClickListener(v -> onSecondaryQtyClick(v));
                    }

                    addButton = controls.findViewById(R.id.menuItemAdd);
                    addButton.setOnClickListener(v -> onAddClick(v));

                    removeButton = controls.findViewById(R.id.menuItemRemove);
                    removeButton.setOnClickListener(v -> onRemoveClick(v));

                    selectionDecorator = selectionDecoratorStub.inflate();

                    controlsStub = null;

                    // Fills the new views from the item, since they were just created.
                    setQuantityText(item.quantity);
                    updateButtonsEnabled();
                    updateActionVisibility();
                } else {
                    selectionDecorator.setVisibility(View.VISIBLE);
                    controls.setVisibility(View.VISIBLE);
                }
                // Scrolls this row into view after a 16 ms delay.
                ThreadUtils.runDelayed(() -> scrollIntoView(), 16);
            } else if (controls != null) {
                // When inactive, the controls are hidden; nothing happens if they were never
                // inflated.
                controls.setVisibility(View.GONE);
                selectionDecoratorStub.setVisibility(View.GONE);
            }
        }

        /**
         * On clear clicked.
         *
         * @param v the view.
         */
        private void onClearClick(View v) {
            confirmRemove();
        }

        /**
         * On discount clicked.
         *
         * @param v the view.
         */
        private void onDiscountClick(View v) {
            adapter.orderMaker.showItemDiscount(item);
        }

        /**
         * On modify clicked.
         *
         * @param v the view.
         */
        private void onModifyClick(View v) {
            showItemMenu();
        }

        private void onSecondaryQtyClick(View view) {
            showQuantityEditor();
        }

        /**
         * On add clicked.
         *
         * @param v the view.
         */
        private void onAddClick(View v) {
            incrementQuantity();
        }

        /**
         * On remove clicked.
         *
         * @param v the view.
         */
        private void onRemoveClick(View v) {
            changeQuantity(false);
        }

        private void scrollIntoView() {
            // indexOf compares CartRow objects by reference, so after refresh has rebuilt rows and
            // before this holder is bound again, the row is not found and no scroll happens.
            int position = adapter.rows.indexOf(row);
            if (adapter.recyclerView != null && position != -1) {
                adapter.recyclerView.smoothScrollToPosition(position);
            }
        }

        public boolean isGiftItem() {
            return item.isGiftPromo();
        }
    }

    /**
     * Heading placed before each course's items in dine-in orders.
     */
    private static class CourseViewHolder extends CartViewHolder {
        private TextView label;

        /**
         * Constructor.
         *
         * @param view    the view.
         * @param adapter the shopping cart adapter.
         */
        CourseViewHolder(View view, ShoppingCartAdapter adapter) {
            super(view, adapter);
        }

        @Override
        protected void onInit() {
            // The whole item view is the label TextView.
            label = (TextView) itemView;
        }

        @Override
        public void bind(CartRow row) {
            // Fills the course template with the course number as text, so course 2 is passed as
            // "2".
            label.setText(adapter.context.getString(R.string.course_template, Integer.toString(row.course)));
        }
    }
}
