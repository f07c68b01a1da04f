/*
 * Drives a RecyclerView list of active orders framed by a header row and a footer row, loading
 * orders in pages and keeping the list current as single orders change. A load writes its request
 * into the shared OrdersFilter, fetches the first page from the session's payment module and later
 * pages from the terminal API by offset, optionally swaps in full floor-table data, and merges the
 * result through replaceItems. Live changes arrive through onOrderChanged and addOrders, which
 * update, remove or insert rows in place. The footer holder reads the loading, error and
 * all-loaded state to show progress, an error or a no-results message, and the header holder
 * colors itself from the first order row.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.ErrorMessage;
import com.ixtavex.ypos.terminal.common.misc.ObservationRegistry;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosLogicException;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.DriverDetails;
import com.ixtavex.ypos.terminal.core.models.FilteredOrderItems;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Keeps items ordered as the header at index 0, order rows in between and the footer last; every
 * insert and notify position below assumes that shape.
 */
public class ActiveOrdersAdapter extends RecyclerView.Adapter implements NotificationCenter.NotificationObserver {

    /**
     * Source of order fetches and floor tables, taken from PosAccount when the adapter is built.
     */
    public final PosSession session;
    private final AdapterHost host;
    /**
     * One filter object from the host, reused for every request: loadOrders writes its offset and
     * count before each fetch, and onOrdersLoaded reads the offset back.
     */
    private final OrdersFilter filter;
    /**
     * The same footer item is taken off and re-added at the end on each page merge, so the footer
     * row keeps its identity.
     */
    private final AdapterItem footerItem = new AdapterItem(ItemType.FOOTER);

    private AdapterItem headerItem;
    /**
     * Set through setSwipeRefreshController. Result and error handling call it without a null
     * check, so it must be set before the first load finishes.
     */
    private SwipeRefreshController loadingView;
    /**
     * The last page received. Its result count sets the next offset, and an empty result tells
     * isAllLoaded that paging has ended.
     */
    private BaseResponse<FilteredOrderItems> lastResponse;
    /**
     * Id of the highlighted order. updateSelection compares each row against it, and updateOrder
     * clears it when that order leaves the list.
     */
    private String selectedOrderId;
    private RecyclerView recyclerView;
    /**
     * Failure of the latest load, cleared on success. The footer shows it, and a RETRY_LOADING
     * notification retries only while it is set.
     */
    private PosFail lastError;

    private List<AdapterItem> items = new ArrayList<>();
    private ItemType rowType = ItemType.ACTIVE_ORDER;
    /**
     * Set when a request starts and cleared when its result or error is handled; loadOrders
     * returns early while it is set, so only one request runs at a time.
     */
    private boolean isLoading;
    /**
     * Offset of the last loaded page. -1 means the first page from the payment module; later
     * server pages start at 0.
     */
    private int lastOffset;
    /**
     * Number of rows that are not orders, which is 2 after construction. A list of exactly this
     * size makes the footer show its no-results text.
     */
    private int baseItemCount;
    private boolean deliveryMode;
    private boolean tableMode;
    /**
     * False until the first loadOrders call, which then always requests the first page whatever
     * its arguments.
     */
    private boolean hasLoaded;

    /**
     * readSettings must run before updateRowType, because the row type is chosen from the table
     * and delivery flags that it reads.
     */
    public ActiveOrdersAdapter(AdapterHost host) {
        this.host = host;
        filter = host.getOrdersFilter();
        readSettings();
        session = PosAccount.getSession();

        recyclerView = host.getRecyclerView();

        headerItem = new AdapterItem(ItemType.HEADER);

        items.add(headerItem);
        items.add(footerItem);
        baseItemCount = items.size();
        // The row type is computed only here, so a later readSettings call changes the mode flags
        // but not the layout used for new rows.
        updateRowType();

        // Subscribes to RETRY_LOADING through the host's ObservationRegistry;
        // didReceivedNotification handles it.
        host.observe(this, NotificationCenter.RETRY_LOADING);
    }

    private void updateRowType() {
        // Table mode wins when both flags are set: table and delivery both true gives
        // ACTIVE_ORDER_TABLE.
        rowType = tableMode ? ItemType.ACTIVE_ORDER_TABLE
                : deliveryMode ? ItemType.ACTIVE_ORDER_DELIVERY
                : ItemType.ACTIVE_ORDER;
    }

    /**
     * The view type id is an ItemType ordinal, which selects the layout to inflate and the holder
     * constructor, called with this adapter.
     */
    public BaseViewHolder createHolder(ViewGroup p, int i) {
        ItemType type = ItemType.findById(i);
        assert type != null;
        View v = LayoutInflater.from(p.getContext()).inflate(type.layout, p, false);
        return type.funcCreate.call(v, this);
    }

    /**
     * Binds the row, then uses the bind as the trigger for fetching the next page as the list
     * scrolls toward its end.
     */
    public void bindHolder(BaseViewHolder holder, int i) {
        AdapterItem item = items.get(i);
        holder.bind(item);
        boolean match = matchesType(item.type);

        // A page load starts only when all of these hold: the row is an order row of the current
        // type (not the footer), no request is running, a page has already arrived, the host's
        // canLoadMore accepts this position, and isAllLoaded is false.
        if (!isLoading && i != items.size() - 1 && host.canLoadMore(i, items.size()) && lastResponse != null && match && !isAllLoaded()) {
            // The load is handed to ThreadUtils.runOnUiThread rather than run inside the bind
            // call.
            ThreadUtils.runOnUiThread(this::loadNextPage);
        }
    }

    private void loadNextPage() {
        // Requests the next server page, without forcing and without the swipe spinner.
        loadOrders(true, false, false);
    }

    /**
     * Header and footer rows never match, so binding them cannot start a page load.
     */
    private boolean matchesType(ItemType type) {
        return type == rowType;
    }

    /* -- Hooks -------------------------------------------------------------- */

    @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
        BaseViewHolder holder = (BaseViewHolder) h;

        bindHolder(holder, i);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int i) {
        return createHolder(p, i);
    }

    @Override public void onViewAttachedToWindow(RecyclerView.ViewHolder h) {
        attachHolder((BaseViewHolder) h);
    }

    @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        ViewUtils.setupRecyclerView(recyclerView);
    }

    public void attachHolder(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttached();
    }

    @Override public void onViewDetachedFromWindow(RecyclerView.ViewHolder h) {
        detachHolder((BaseViewHolder) h);
    }

    @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public void detachHolder(BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetached();
    }

    /* -- Collection --------------------------------------------------------- */

    @Override public int getItemViewType(int position) {
        // The enum ordinal is the view type, and ItemType.findById maps it back, so the order of
        // the constants defines the ids.
        return items.get(position).type.ordinal();
    }

    @Override public int getItemCount() {
        return items.size();
    }

    /* -- Methods ------------------------------------------------------------ */

    public void setSwipeRefreshController(SwipeRefreshController v) {
        // Pulling the swipe control triggers refresh; see loadingView for when this must be
        // called.
        loadingView = v;
        loadingView.setOnRefreshListener(this::refresh);
    }

    public void refresh() {
        // Forced reload from the first page with the spinner shown. The force flag both resets the
        // offset to -1 and makes replaceItems drop every current row.
        loadOrders(false, true, true);
        host.onRefreshRequested();
    }

    public void loadIfShort() {
        // Two rows means only the header and footer are present, so a first, non-forced load is
        // started.
        if (items.size() <= 2)
            loadOrders(false, false, false);
    }

    public void loadOrders(boolean loadMore, boolean force, boolean showSwipe) {
        // A running request blocks any new one, forced refreshes included.
        if (isLoading || host == null)
            return;

        // The offset is -1 for a non-paging load. When paging, it is 0 right after the first page,
        // and otherwise the last offset plus the number of last results: a last offset of 40 with
        // 20 results gives 60.
        filter.offset = !loadMore ? -1 : lastOffset == -1 ? 0 : lastOffset + Utilities.sizeOf(lastResponse.value.results);
        // Forced loads and the very first load always restart at the first page.
        if (force || !hasLoaded)
            filter.offset = -1;
        hasLoaded = true;
        boolean firstPage = filter.offset == -1;
        // Only the first page takes the host's page size as its count; later pages keep the count
        // already in the filter.
        if (firstPage)
            filter.count = host.getPageSize();

        if (deliveryMode)
            filter.count = 10000;

        // The skip applies only to non-forced loads, so a refresh still runs after paging has
        // ended.
        if (isAllLoaded() && !force) {
            AppLogger.logDebug("ActiveOrdersAdapter", ": isAllLoaded: skip request ");
            return;
        }
        AppLogger.logDebug("ActiveOrdersAdapter", " loadMore offset: " + filter.offset + " forceRefresh " + force);

        isLoading = true;
        if (showSwipe) loadingView.setRefreshing(true);
        // Rebinds the footer so it shows the progress bar now that isLoading is true.
        notifyItemChanged(getItemCount() - 1);

        if (firstPage) {
            // Calls the host's paging controller with false and no time before the first page;
            // onOrdersLoaded repeats the call with true and the server's time.
            host.getOrderPaging().startPolling(false, null);
        }

        // Fetch, optional table mapping and merge run as one Single chain whose subscription goes
        // to host.addSub. Starting from Single.just delays fetchPage until subscription, and an
        // error from any step goes to onLoadError.
        host.addSub(Single.just("")
                .flatMap(s -> fetchPage(filter, s))
                .flatMap(r -> mapTables(r))
                .subscribe(r -> onOrdersLoaded(filter, force, r), this::onLoadError));
    }

    private Single<BaseResponse<FilteredOrderItems>> fetchPage(OrdersFilter filt, String v) {
        // Offset -1 comes from the payment module's getOrders, wrapped into a BaseResponse. Any
        // other offset is a Retrofit call for the terminal API's paged active orders, turned into
        // a Single by ApiCallback.
        return filt.offset == -1 ? session.getPaymentModule().getOrders(filt).map(FilteredOrderItems::baseResponse)
                : ApiCallback.toSingle(() -> requestOrders(filt));
    }

    private retrofit2.Call<BaseResponse<FilteredOrderItems>> requestOrders(OrdersFilter filt) {
        // Casts the service module to TerminalApi; the filter carries the offset and count.
        return ((TerminalApi) session.getCoreModule().getServiceModule()).getPagedActiveOrders(filt);
    }

    private void onOrdersLoaded(OrdersFilter filt, boolean force, BaseResponse<FilteredOrderItems> r) {
        // Reads the offset back from the shared filter; no other load could change it while
        // isLoading was set.
        lastOffset = filt.offset;
        if (deliveryMode) {
            // In delivery mode, the whole result and its offset go to the host's cache before the
            // list changes.
            host.cacheItems(r.value, lastOffset);
        }
        lastResponse = r;
        // replaceItems reads lastOffset through isFirstPage, so lastOffset must be set first.
        replaceItems(r.value, force);
        isLoading = false;
        loadingView.setRefreshing(false);
        lastError = null;
        // The footer is rebound to drop its spinner or error, and the header recolors from the new
        // first row.
        notifyItemChanged(getItemCount() - 1);
        notifyItemChanged(0);

        // After the first page, the server page at offset 0 is requested at once: lastOffset is
        // -1, so loadMore maps to offset 0.
        if (lastOffset == -1) {
            host.getOrderPaging().startPolling(true, r.serverInfo.utcTime);
            host.onFirstPageLoaded();

            // scrollToTop checks again that the host still has a view when the delayed call runs.
            recyclerView.postDelayed(this::scrollToTop, 100);
            loadOrders(true, false, false);
        }
    }

    private void scrollToTop() {
        if (host.hasView()) recyclerView.smoothScrollToPosition(0);
    }

    private void onLoadError(Throwable e) {
        // Converts any throwable into a PosFail that the footer can describe.
        showError(PosFail.fromThrowable(e));
    }

    /* -- Methods ------------------------------------------------------------ */

    private Single<BaseResponse<FilteredOrderItems>> mapTables(BaseResponse<FilteredOrderItems> response) {
        // Table mode fetches the floor tables and merges them on the computation scheduler, then
        // returns to the main thread for onOrdersLoaded. Other modes pass the response through
        // unchanged.
        if (tableMode) {
            return session.getKitchenModule().floorTables()
                    .observeOn(Schedulers.computation())
                    .map(tables -> attachTables(response, tables))
                    .observeOn(AndroidSchedulers.mainThread());
        }

        return Single.just(response);
    }

    /**
     * Replaces each order's table reference with the full FloorTable that has the same tableId.
     * Orders without a table, and tables with no match, keep what they had.
     */
    private static BaseResponse<FilteredOrderItems> attachTables(BaseResponse<FilteredOrderItems> r, List<FloorTable> f) {
        try {
            if (r.value != null && !Utilities.isEmptyCollection(r.value.results)) {
                for (Order o : r.value.results) {
                    if (o.table != null) {
                        for (FloorTable t : f) {
                            if (Utilities.equalsSafe(o.table.tableId, t.tableId)) {
                                o.table = t;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        return r;
    }

    /**
     * Merges a batch of orders. Orders already listed are updated in place; the rest are inserted
     * under the header if the host's filter accepts them, keeping their input order, so new orders
     * A and B land at positions 1 and 2.
     */
    public void addOrders(List<Order> orders) {
        if (Utilities.isEmptyCollection(orders))
            return;

        List<Order> filtered = new ArrayList<>();

        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.get(i);

            // updateOrder may also remove a listed order that no longer passes the filter.
            if (!updateOrder(order)) {
                if (shouldShow(order))
                    filtered.add(order);
            }
        }

        if (!filtered.isEmpty()) {
            for (int i = 0; i < filtered.size(); i++) {
                Order order = filtered.get(i);
                items.add(i + 1, new AdapterItem(rowTypeFor(order), order));
            }

            notifyItemRangeInserted(1, filtered.size());
            // Position 1 changed, so the header recolors from the new first row.
            refreshHeaderAt(1);
            // When only the new rows are listed, the list was just empty, so the footer's "no
            // results" text must be rebound.
            if (items.size() == baseItemCount + filtered.size()) {
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    private void insertOrder(Order order) {
        // Unlike addOrders, this checks the order's own canShowInActiveOrders rather than the host
        // filter.
        if (!order.canShowInActiveOrders())
            return;
        // A new order goes directly under the header.
        items.add(1, new AdapterItem(rowTypeFor(order), order));
        notifyItemInserted(1);
        refreshHeaderAt(1);
        if (items.size() == baseItemCount + 1) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * Finds the row with the same orderId and either replaces it with the new copy, if it still
     * passes the filter, or removes it. Returns false and leaves the list untouched when no row
     * has that id.
     */
    public boolean updateOrder(Order o) {
        for (int i = 0; i < items.size(); i++) {
            AdapterItem item = items.get(i);
            // Header and footer rows have no order and are skipped.
            if (item.order != null && item.order.orderId.equals(o.orderId)) {
                if (shouldShow(o)) {
                    // The incoming copy can lack store and delivery data, so those are carried
                    // over from the listed copy and the row keeps showing them.
                    if (o.storeName == null) {
                        o.storeId = item.order.storeId;
                        o.storeName = item.order.storeName;
                    }
                    if (o.deliveryDetails == null) o.deliveryDetails = item.order.deliveryDetails;
                    AdapterItem newItem = new AdapterItem(rowTypeFor(o), o);
                    items.set(i, newItem);
                    notifyItemChanged(i);
                    // The host is told when the highlighted order changes.
                    if (Utilities.equalsSafe(o.orderId, selectedOrderId))
                        host.notifySelectedOrder(o);
                } else {
                    // Removing the selected order also clears the selection, both here and in the
                    // host.
                    if (Utilities.equalsSafe(o.orderId, selectedOrderId)) {
                        selectedOrderId = null;
                        host.clearSelection();
                    }
                    items.remove(i);
                    notifyItemRemoved(i);
                    // When only the header and footer remain, the footer is rebound to show its
                    // no-results text.
                    if (baseItemCount == getItemCount()) {
                        notifyItemChanged(baseItemCount - 1);
                    }
                }

                // Index 1 is the first order row, whose status the header's background follows.
                refreshHeaderAt(i);
                return true;
            }
        }
        return false;
    }

    private boolean shouldShow(Order o) {
        // Passes the adapter's own filter to the host's matching rule.
        return host.matchesFilter(o, filter);
    }

    private void refreshHeaderAt(int position) {
        // Only a change at the first order row can alter the header, so other positions are
        // ignored.
        if (position == 1) {
            notifyItemChanged(0);
        }
    }

    private boolean isFirstPage() {
        return lastOffset == -1;
    }

    private void showError(PosFail e) {
        // Nothing changes when the host has no view. Otherwise loading ends, the error is stored
        // and the footer rebinds to show it.
        if (!host.hasView()) return;

        AppLogger.logError("ActiveOrdersAdapter", "onErrorReceived: " + e);

        isLoading = false;
        loadingView.setRefreshing(false);
        lastError = e;
        notifyItemChanged(getItemCount() - 1);
    }

    private void replaceItems(FilteredOrderItems result, boolean makeFullRefresh) {
        // Null results leave the list unchanged, except on a full refresh, which still empties it.
        boolean hasNewItems = result.results != null;
        // Counts the order rows currently listed, excluding the header and footer.
        int oldSize = items.size() - 2;
        if (isFirstPage()) {
            // A forced first page replaces every order row: old rows 1 to oldSize are reported
            // removed, then the new rows are reported inserted at 1.
            if (makeFullRefresh) {
                items.clear();
                items.add(headerItem);
                notifyItemRangeRemoved(1, oldSize);
                int newSize = appendItems(result);
                items.add(footerItem);
                notifyItemRangeInserted(1, newSize);
            } else if (hasNewItems) {
                items.remove(items.size() - 1);
                int newSize = appendItems(result);
                items.add(footerItem);
                notifyItemRangeInserted(oldSize + 1, newSize);
            }
        } else if (hasNewItems) {
            items.remove(items.size() - 1);
            int newSize = appendItems(result);
            items.add(footerItem);
            notifyItemRangeInserted(oldSize + 1, newSize);
        }
    }

    /**
     * Returns how many rows were actually added, which can be fewer than the results because
     * delivery mode skips orders the host rejects, and an order already listed (the local
     * service's first page, the server's next) is not listed again. The insert notification uses
     * this count.
     */
    private int appendItems(FilteredOrderItems result) {
        int newSize = 0;
        if (result.results != null)
            for (int j = 0; j < result.results.size(); j++) {
                Order o = result.results.get(j);
                boolean listed = false;
                for (AdapterItem item : items) {
                    listed |= item.order != null && Utilities.equalsSafe(item.order.orderId, o.orderId);
                }
                if ((!deliveryMode || host.isVisibleFor(o)) && !listed) {
                    newSize++;
                    items.add(new AdapterItem(rowTypeFor(o), o));
                }
            }
        return newSize;
    }

    private ItemType rowTypeFor(Order o) {
        return rowType;
    }

    private boolean isAllLoaded() {
        // Paging ends once a server page (offset other than -1) has arrived and either returned no
        // results or delivery mode is on. The first page alone never counts as all loaded.
        return lastOffset != -1 && lastResponse != null && (Utilities.isEmptyCollection(lastResponse.value.results) || deliveryMode);
    }

    public void onOrderChanged(Order order) {
        // Handles a single live change: update or remove an existing row, otherwise try inserting
        // it at the top.
        if (!updateOrder(order)) {
            insertOrder(order);
        }
    }

    public void setSelectedOrder(String orderId) {
        selectedOrderId = orderId;
        // Only on-screen order rows are refreshed here; rows bound later read selectedOrderId in
        // bind.
        if (recyclerView != null) {
            for(int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);

                if (viewHolder instanceof ActiveOrderViewHolder) {
                    ActiveOrderViewHolder aoViewHolder = (ActiveOrderViewHolder) viewHolder;
                    aoViewHolder.updateSelection();
                }
            }
        }
    }

    public String getSelectedOrderId() {
        return selectedOrderId;
    }

    public void readSettings() {
        // Reads the mode flags from the host; see the constructor for how they affect rowType.
        tableMode = host.isTableMode();
        deliveryMode = host.isDeliveryMode();
    }

    public OrdersFilter getFilter() {
        return filter;
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Retries only after a failed load; a retry notification after a successful load is
        // ignored.
        if (id == NotificationCenter.RETRY_LOADING) {
            if (lastError != null) {
                if (loadingView != null) loadingView.setRefreshing(true);
                refresh();
            }
        }
    }

    /**
     * One list entry: a row type plus, for order rows, the order. Header and footer items carry no
     * order.
     */
    public static class AdapterItem {
        public final ActiveOrdersAdapter.ItemType type;
        private final Order order;

        public AdapterItem(ActiveOrdersAdapter.ItemType type) {
            this.type = type;
            this.order = null;
        }

        public AdapterItem(ActiveOrdersAdapter.ItemType type, Order order) {
            this.type = type;
            this.order = order;
        }
    }

    // Model stuff

    public enum ItemType {

        /**
         * The order of the constants matters because each ordinal is used as the RecyclerView view
         * type. The three order-row types all use ActiveOrderViewHolder, each with its own layout.
         */
        FOOTER(R.layout.li_footer, FooterViewHolder::new),
        HEADER(R.layout.li_header, HeaderViewHolder::new),
        ACTIVE_ORDER(R.layout.activeorders_li, ActiveOrderViewHolder::new),
        ACTIVE_ORDER_TABLE(R.layout.activeorders_li_table, ActiveOrderViewHolder::new),
        ACTIVE_ORDER_DELIVERY(R.layout.delivery_li, ActiveOrderViewHolder::new);

        /**
         * values() returns a new array on each call, so the array is cached once for findById.
         */
        private static ItemType[] cValues = values();

        public final int layout;
        public final Func2<View, ActiveOrdersAdapter, BaseViewHolder> funcCreate;

        ItemType(int layout, Func2<View, ActiveOrdersAdapter, BaseViewHolder> funcCreate) {
            this.layout = layout;
            this.funcCreate = funcCreate;
        }

        /**
         * Expects an ordinal produced by getItemViewType; any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static ItemType findById(int i) {
            return cValues[i];
        }
    }

    /**
     * Keeps the adapter and the last bound item; subclasses read item in bind and in their click
     * handlers.
     */
    static public class BaseViewHolder extends RecyclerView.ViewHolder {

        protected final ActiveOrdersAdapter adapter;
        protected AdapterItem item;

        public BaseViewHolder(View v, ActiveOrdersAdapter adapter) {
            super(v);

            this.adapter = adapter;

            // Fills the subclass's @BindView fields from the row view through ButterKnife.
            ButterKnife.bind(this, v);
        }

        public void bind(AdapterItem item) {
            this.item = item;
        }

        public void onDetached() {
        }

        public void onAttached() {
        }

    }

    static public class ActiveOrderViewHolder extends BaseViewHolder {

        /**
         * Loaded from the first holder's resources and shared by all holders; 0 means the colors
         * are not loaded yet.
         */
        private static int deliveryBgColor;
        private static int textBlackColor;
        private static int textBlackDimColor;

        /**
         * One shared span that shrinks text to 75 percent, reused in every customer label.
         */
        public static final RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(0.75f);

        /**
         * Top padding and store-name hiding are applied on the first bind only, because a holder
         * is created per view type and keeps the same row type.
         */
        private boolean paddingApplied;

        /**
         * The status background chosen in bind, which updateSelection restores when the row is not
         * selected.
         */
        private int defaultBackgroundRes;
        private int backgroundRes;

        /**
         * A per-holder 16 dp text size used for phone numbers.
         */
        public final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(DeviceUtils.dpToPx(16));

        @BindView(R.id.order_number_label) TextView orderNumberLabel;
        @Deprecated
        TextView paymentStatusLabel;
        @BindView(R.id.payment_status_icon) ImageView paymentStatusIcon;
        @BindView(R.id.store_name) TextView storeNameLabel;
        @BindView(R.id.type_label) TextView typeLabel;
        @BindView(R.id.client_type) TextView clientType;
        @BindView(R.id.items_done) TextView itemsDoneLabel;
        @BindView(R.id.employee_name) TextView employeeNameLabel;
        @BindView(R.id.delivery_address) TextView deliveryAddressLabel;
        @BindView(R.id.customer_and_details) TextView customerAndDetails;
        @BindView(R.id.date_label) TextView dateLabel;
        @BindView(R.id.sub_date_label) TextView subDateLabel;
        @BindView(R.id.employee_label) TextView employeeLabel;
        @BindView(R.id.amount_label) TextView amountLabel;
        @BindView(R.id.status_label) TextView orderStatusLabel;
        @BindView(R.id.customer_label) TextView customerLabel;
        @BindView(R.id.customer_icon) ImageView customerIcon;
        @BindView(R.id.driver_label) TextView driverLabel;
        @BindView(R.id.driver_icon) ImageView driverIcon;
        @BindView(R.id.common_li_divider) View commonLiDivider;
        @BindView(R.id.chevron_button) ImageView chevronButton;

        private int cachedDateColor;

        public ActiveOrderViewHolder(View v, ActiveOrdersAdapter adapter) {
            super(v, adapter);

            v.setOnClickListener(view -> onItemClick(adapter, view));

            // The color lookup runs only while deliveryBgColor is still 0.
            if (deliveryBgColor == 0) {
                deliveryBgColor = v.getResources().getColor(R.color.delivery_time_bg);
                textBlackColor  = v.getResources().getColor(R.color.text_black);
                // Large screens use plain black for dimmed text as well.
                textBlackDimColor = DeviceUtils.isLargeScreen() ?
                        textBlackColor : v.getResources().getColor(R.color.text_black_dim);
            }

            // Only layouts that have a chevron get the second click target.
            if (chevronButton != null)
                chevronButton.setOnClickListener(view -> onChevronClick(adapter, view));
        }

        private void onItemClick(ActiveOrdersAdapter adapter, View view) {
            // Forwards the order from the last bind to the host.
            adapter.host.onOrderClicked(item.order);
        }

        private void onChevronClick(ActiveOrdersAdapter adapter, View view) {
            adapter.host.onChevronClicked(item.order);
        }

        @Override
        public void bind(AdapterItem item) {
            super.bind(item);

            if (!paddingApplied) {
                if (isPlainLayout()) {
                    // A plain layout gets 15 dp of top padding and hides the store name.
                    itemView.setPadding(itemView.getPaddingLeft(), DeviceUtils.dpToPx(15), itemView.getPaddingRight(), itemView.getPaddingBottom());
                    ViewUtils.hide(storeNameLabel);
                }
                paddingApplied = true;
            }

            Order order = item.order;

            // A null order is logged, and the row keeps whatever its recycled views last showed.
            if (order == null) {
                AppLogger.logException(new PosLogicException("ActiveOrdersAdapter onBind order is null"));
                return;
            }

            boolean isLarge = DeviceUtils.isLargeScreen();
            Resources res = itemView.getResources();

            if (chevronButton != null) {
                // For orders that are not editable, the chevron is hidden but keeps its space.
                chevronButton.setVisibility(adapter.host.isEditable(order) ? View.VISIBLE : View.INVISIBLE);
            }

            int bgRes;
            boolean isOther = false;

            // Status chooses the background: NEW always, PREPARED only in waiter mode, CONFIRMED
            // only when confirmed-order notifications are on. The first matching case wins, and
            // any other status is transparent.
            if (order.status == OrderStatus.NEW) {
                bgRes = R.drawable.new_order_background;
                isOther = true;
            } else if (order.status == OrderStatus.PREPARED && AppSettings.isWaiterMode()) {
                bgRes = R.drawable.done_order_background;
                isOther = true;
            } else if (order.status == OrderStatus.CONFIRMED && AppSettings.isConfirmedOrderNotifications()) {
                bgRes = R.drawable.confirmed_order_background;
                isOther = true;
            } else {
                bgRes = R.drawable.transparent;
            }

            // Stored before updateSelection, which applies it unless this order is selected.
            defaultBackgroundRes = bgRes;

            updateSelection();

            // Rows with a colored status background get the darker divider.
            commonLiDivider.setBackgroundResource(isOther ? R.drawable.common_li_divider_blacker : R.drawable.common_li_divider);

            // 3. Ikona platby pred cislo objednavky
            if (!isLarge && item.type == ItemType.ACTIVE_ORDER_TABLE) {
                orderNumberLabel.setCompoundDrawablesWithIntrinsicBounds(order.getPaymentStatusSmallIconResId(), 0, 0, 0);
            }

            // 4. Cislo objednavky
            orderNumberLabel.setText(Formatter.formatOrderNumber(order, !isLarge));

            // 5. Ikona typu platby
            if (paymentStatusIcon != null) {
                paymentStatusIcon.setImageResource(order.getPaymentStatusIconResId());
            } else if (paymentStatusLabel != null) {
                paymentStatusLabel.setText(order.getPaymentStatusLabelResId());
                paymentStatusLabel.setCompoundDrawablesWithIntrinsicBounds(order.getPaymentStatusIconResId(), 0, 0, 0);
            }

            // 6. Datum vytvorenia

            updateDate(order);

            // 7. Customer and Driver
            bindCustomerAndDriver(order);

            // Client Type
            if (clientType != null)
                clientType.setText(order.getCreatedFromSafe());

            // 8. Type label

            if (typeLabel != null)
                typeLabel.setText(Formatter.describeOrderLocation(order, res, adapter.tableMode));

            // 9. Done Items

            if (itemsDoneLabel != null) {
                boolean isDone;
                // Item progress shows only in waiter mode or in table rows, for an order that has
                // items, in status NEW, CONFIRMED, IN_PROGRESS or PREPARED. For example, 3 of 5
                // done shows 3 / 5 on grey, and 5 of 5 turns green.
                if ((AppSettings.isWaiterMode() || item.type == ItemType.ACTIVE_ORDER_TABLE)
                        && order.totalOrderItems != 0
                        && (order.status == OrderStatus.CONFIRMED
                        || order.status == OrderStatus.IN_PROGRESS
                        || order.status == OrderStatus.PREPARED
                        || order.status == OrderStatus.NEW)) {
                    itemsDoneLabel.setText(order.doneOrderItems + " / " + order.totalOrderItems);
                    itemsDoneLabel.setBackgroundResource(order.doneOrderItems == order.totalOrderItems
                            ? R.color.green_7 : R.color.color_4_grey);
                    isDone = true;
                } else {
                    isDone = false;
                }
                // Hidden progress keeps its space in table rows (INVISIBLE) but collapses
                // elsewhere (GONE).
                itemsDoneLabel.setVisibility(isDone ? View.VISIBLE : (item.type == ItemType.ACTIVE_ORDER_TABLE ? View.INVISIBLE : View.GONE));
            }

            // 10. Employee

            if (employeeNameLabel != null) {
                if (order.employee != null) {
                    String fn = order.employee.getFullNameSafe();
                    // Large screens show the bare name; other screens format it with the
                    // by_template string.
                    if (isLarge) {
                        employeeNameLabel.setText(fn);
                    } else {
                        employeeNameLabel.setText(res.getString(R.string.by_template, fn));
                    }
                } else {
                    employeeNameLabel.setText("");
                }
            }


            // 11. Store Name
            if (storeNameLabel != null && !isPlainLayout()) {
                // Delivery rows always set a store-name text; other rows hide the label when the
                // name is empty.
                if (item.type == ItemType.ACTIVE_ORDER_DELIVERY) {
                    storeNameLabel.setText(order.getStoreNameSafe());
                } else {
                    String storeName = order.storeName;
                    boolean empty = Utilities.isEmptyText(storeName);
                    storeNameLabel.setVisibility(empty ? View.GONE : View.VISIBLE);
                    if (!empty) storeNameLabel.setText(storeName);
                }
            }

            // 12. Delivery Address

            if (deliveryAddressLabel != null) {
                int vis = deliveryAddressLabel.getVisibility();
                CharSequence text = "";
                int textVisibility = View.GONE;
                // With a customer address, the label shows that address, plus the payment
                // description on compact screens.
                if (order.deliveryDetails != null
                        && order.deliveryDetails.customerAddress != null) {
                    text = order.deliveryDetails.customerAddress.getFullOrFancy();
                    if (DeviceUtils.isCompactScreen())
                        text = text + Formatter.describePayment(order, res, true, true);
                    textVisibility = View.VISIBLE;
                } else {
                    String additionInfo = "";

                    // Without a separate customer-and-details view, the payment description minus
                    // its first character goes here instead.
                    if (customerAndDetails == null) {
                        additionInfo = Utilities.removeFirstChar(Formatter.describePayment(order, res, true, true));
                    }

                    // Outside delivery mode, the label is hidden on large screens, and on compact
                    // screens when there is no payment text. In every other case it shows that
                    // text, which may be empty.
                    if (!adapter.deliveryMode && DeviceUtils.isLargeScreen()
                            || !adapter.deliveryMode && DeviceUtils.isCompactScreen()
                            && additionInfo.isEmpty()) {
                        textVisibility = View.GONE;
                    } else {
                        textVisibility = View.VISIBLE;
                        text = additionInfo;
                    }
                }


                // anyNotes stays true unless notes are added to a label that was already visible;
                // it gates the customer prefix below.
                boolean anyNotes = true;
                // Either note makes the label visible, even if the checks above hid it.
                if (!Utilities.isEmptyText(order.notes) || !Utilities.isEmptyText(order.hiddenNote)) {
                    text = appendNotes(order, text);
                    if (textVisibility == View.GONE) {
                        textVisibility = View.VISIBLE;
                    } else {
                        anyNotes = false;
                    }
                }

                deliveryAddressLabel.setVisibility(textVisibility);

                if (textVisibility == View.VISIBLE) {
                    SpannableTextBuilder builder;
                    // On compact screens a customer line goes in front: the name or phone in
                    // medium black, then the phone at 16 dp when there is a name. It is left out
                    // when notes were added to an already visible label, so an address together
                    // with notes gets no prefix.
                    if (DeviceUtils.isCompactScreen() && order.customer != null && anyNotes) {
                        builder = new SpannableTextBuilder()
                                .pushSpan(TypefaceCache.getTypefaceSpan(deliveryAddressLabel.getContext(), "sans-serif-medium", 0, R.color.black))
                                .appendText(order.customer.getFullNameOrPhoneSafe() + " ").popSpan();
                        if (order.customer.hasName()) {
                            builder.pushSpan(getAbsoluteSpan())
                                    .appendText(order.customer.getPhoneNumber(itemView.getContext()) + "\n").popSpan();
                        }
                        text = builder.appendCharSequence(text).build();

                    }
                    deliveryAddressLabel.setText(text);
                }
            }

            // Layouts with this view show the customer name, phone and payment description
            // together; without a customer, only the payment description.
            if (customerAndDetails != null) {
                CharSequence text = Formatter.describePayment(order, res, true, true);
                if (order.customer != null) {
                    SpannableTextBuilder builder = new SpannableTextBuilder()
                            .pushSpan(TypefaceCache.getTypefaceSpan(deliveryAddressLabel.getContext(),
                                    "sans-serif-medium", 0, R.color.black))
                            .appendText(order.customer.getFullNameOrPhoneSafe()).popSpan();
                    if (order.customer.hasName()) {
                        builder.pushSpan(getAbsoluteSpan())
                                .appendText("\n" + order.customer.getPhoneNumber(itemView.getContext())).popSpan();
                    }
                    text = builder.appendCharSequence(text).build();
                }
                customerAndDetails.setText(text);
            }

            // 13. Amount

            if (amountLabel != null) {
                amountLabel.setText(Formatter.formatAmount(order.amount));
            }

            // 14. Employee

            if (employeeLabel != null) {
                if (order.employee != null) {
                    employeeLabel.setText(order.employee.getFullNameSafe());
                    employeeLabel.setTextColor(res.getColor(R.color.text_black));
                } else {
                    employeeLabel.setText(R.string.not_selected);
                    employeeLabel.setTextColor(res.getColor(R.color.text_black_dim));
                }
            }

            // 15. Status

            int statusTextId = R.string.unknown;
            int statusIconId = 0;

            if (order.status != null) {
                statusTextId = order.status.getNameRes();
                // Icon size follows the screen: 24 on large screens, 18 otherwise.
                statusIconId = isLarge ? order.status.getIcon24Res() : order.status.getIcon18Res();
            }

            String statusText = res.getString(statusTextId);
            int iconStart = 0, iconTop = 0, iconEnd = 0;

            // Large table rows put the icon before the text, other large rows put it above, and
            // small screens put it after.
            if (isLarge) {
                if (adapter.tableMode)
                    iconStart = statusIconId;
                else
                    iconTop = statusIconId;
            } else {
                iconEnd = statusIconId;
            }

            if (orderStatusLabel != null) {
                orderStatusLabel.setCompoundDrawablesWithIntrinsicBounds(iconStart, iconTop, iconEnd, 0);
                orderStatusLabel.setText(statusText);
            }

            // On compact screens the visible address label gets a fixed height: 78 + 16 = 94 dp
            // when the sub date line shows, 72 dp otherwise. This must follow updateDate, which
            // sets the sub date visibility.
            if (DeviceUtils.isCompactScreen() && deliveryAddressLabel != null && subDateLabel != null && deliveryAddressLabel.getVisibility() == View.VISIBLE) {
                float height;
                if (subDateLabel.getVisibility() == View.VISIBLE) {
                    height = 78f + 16f;
                } else {
                    height = 72f;
                }
                ViewUtils.setHeight(deliveryAddressLabel, DeviceUtils.dpToPx(height));
            }
        }

        /**
         * Appends to the existing text, after a newline: a red comment icon, the visible note cut
         * and in medium black, then the hidden note cut and in the markup color.
         */
        private CharSequence appendNotes(Order order, CharSequence text) {
            SpannableTextBuilder builder = new SpannableTextBuilder();
            if (!TextUtils.isEmpty(text)) {
                builder.appendText(text + "\n");
            }

            // The image span covers the single character appended under it, so the icon shows in
            // place of that character.
            builder = builder.pushSpan(ViewResources.getImageSpan(itemView.getContext(), R.drawable.ic_comment_red_16))
                    .appendText("i").popSpan();

            if (!Utilities.isEmptyText(order.notes)) {
                builder = builder.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", 0, R.color.text_black))
                        .appendText("  " + order.getCutNotes()).popSpan()
                        .appendText("\n");
            }
            if (!Utilities.isEmptyText(order.hiddenNote)) {
                builder = builder.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", 0, R.color.markup_fill))
                        .appendText(order.getCutHiddenNotes()).popSpan();
            }

            return builder.build();
        }

        /**
         * True for regular and delivery rows when multi-store is off and the screen is not large;
         * these rows hide the store name.
         */
        private boolean isPlainLayout() {
            return (item.type == ItemType.ACTIVE_ORDER_DELIVERY
                    || item.type == ItemType.ACTIVE_ORDER)
                    && !AppSettings.isMultiStoreEnabled()
                    && !DeviceUtils.isLargeScreen();
        }

        private void bindCustomerAndDriver(Order order) {
            if (customerLabel != null) {
                Resources res = itemView.getResources();
                Customer c = order.customer;

                String value = c == null ? res.getString(R.string.not_selected) : c.getFullNameOrPhoneSafe();
                boolean black = c != null;

                // Rich text is built only when there is a customer, a wantPayBy or changeFrom
                // value, or a party larger than 1. Otherwise the label shows the plain name or the
                // not-selected text.
                if (c != null || order.wantPayBy != null || order.changeFrom != null || order.partySize > 1) {
                    SpannableTextBuilder builder = new SpannableTextBuilder();

                    // Only the not-selected placeholder gets the dimmed span.
                    if (!black) builder.pushSpan(TypefaceCache.getTypefaceSpan(customerLabel.getContext(),
                            "sans-serif", 0, R.color.text_black_dim));

                    builder.appendText(value);

                    if (!black) builder.popSpan();

                    builder.pushSpan(TypefaceCache.getTypefaceSpan(customerLabel.getContext(),
                            "sans-serif-light", 0, R.color.black));

                    if (c != null && c.hasName())
                        builder.pushSpan(getAbsoluteSpan())
                                .appendText("\n" + c.getPhoneNumber(itemView.getContext())).popSpan();

                    // The payment details that follow are shown at 75 percent size.
                    builder.pushSpan(smallSizeSpan);

                    if (order.wantPayBy != null || order.changeFrom != null || order.partySize > 1)
                        builder.appendText(Formatter.describePayment(order, res, true, true));
                    customerLabel.setTextColor(res.getColor(R.color.text_black));
                    customerLabel.setText(builder.build());
                } else {
                    customerLabel.setTextColor(res.getColor(black ? R.color.text_black : R.color.text_black_dim));
                    customerLabel.setText(value);
                }

                // The avatar is the customer image scaled to 50, with the default avatar as
                // placeholder and on error. With no image id it is the default avatar, and with no
                // customer a transparent drawable replaces any image left from a recycled row.
                if (c != null) {
                    if (!Utilities.isEmptyText(c.imageId))
                        ImageLoader.getScaledImage(c.imageId, 50, false).placeholder(R.drawable.ic_no_avatar_50).error(R.drawable.ic_no_avatar_50).into(customerIcon);
                    else
                        ImageLoader.getPicasso().load(R.drawable.ic_no_avatar_50).into(customerIcon);
                } else {
                    ImageLoader.getPicasso().load(R.drawable.transparent).into(customerIcon);
                }
            }

            if (driverLabel != null) {
                Resources res = itemView.getResources();
                // Driver data is read from deliveryDetails whenever the layout has a driver label.
                DriverDetails d = order.deliveryDetails.driver;

                if (d != null) {
                    driverLabel.setText(d.getFullNameSafe(false));
                    driverLabel.setTextColor(res.getColor(R.color.text_black));
                    if (driverIcon != null) {
                        if (!Utilities.isEmptyText(d.getImageId()))
                            ImageLoader.getScaledImage(d.getImageId(), 50, false).placeholder(R.drawable.ic_no_avatar_50).error(R.drawable.ic_no_avatar_50).into(driverIcon);
                        else
                            ImageLoader.getPicasso().load(R.drawable.ic_no_avatar_50).into(driverIcon);
                    }
                } else {
                    // With no driver, the no-driver text is shown dimmed and the icon is cleared
                    // to transparent.
                    driverLabel.setText(R.string.no_driver);
                    driverLabel.setTextColor(res.getColor(R.color.text_black_dim));
                    if (driverIcon != null) {
                        ImageLoader.getPicasso().load(R.drawable.transparent).into(driverIcon);
                    }
                }
            }
        }

        private AbsoluteSizeSpan getAbsoluteSpan() {
            return absoluteSizeSpan;
        }

        private void updateDate(Order order) {
            if (dateLabel == null) return;

            // True when the order has no expected date, expected time or interval.
            boolean updateDate = order.expected == null
                    && order.expectedTime == null
                    && order.expectedIntervalInMinutes == null;

            // Such orders, unless they are delivery or take-out, show only their creation time,
            // with the sub date line hidden.
            if (updateDate && order.type != OrderType.DELIVERY && order.type != OrderType.TAKE_OUT) {
                ViewUtils.hide(subDateLabel);
                dateLabel.setText(Formatter.formatDateTime(order.created, true, true, false));
                // Without a sub date view, the date label itself may still carry the countdown
                // color from an earlier bind, so it is reset.
                if (subDateLabel == null) dateLabel.setBackgroundColor(Color.TRANSPARENT);
                cachedDateColor = 0;
            } else {
                // Reference time for the countdown: expectedTime, else expected, else the creation
                // time.
                long expected = order.expectedTime != null ? order.expectedTime.getMillis() :
                        order.expected != null ? order.expected.getMillis() : order.created.getMillis();

                TextView subView = dateLabel;

                // With a sub date view, the date label shows the creation time and the sub view
                // the expected time; without one, the date label shows the expected time.
                if (subDateLabel != null) {
                    subDateLabel.setVisibility(View.VISIBLE);
                    dateLabel.setText(Formatter.formatDateTime(order.created, true, true, false));
                    subView = subDateLabel;
                }

                String text = Formatter.formatTimeRange(order.created, order.expectedTime, order.expectedIntervalInMinutes);

                // Range text comes first. With no range and no expected date the row shows the
                // short ASAP text; otherwise the expected millis are formatted.
                if (text != null) {
                    subView.setText(text);
                } else if (order.expected == null) {
                    subView.setText(R.string.asap_short);
                } else {
                    subView.setText(Formatter.formatDateTimeMillis(expected, true, true, false));
                }

                long diff = expected - Clock.nowMillis();

                int color = deliveryBgColor;

                // Fade the background in during the last 30 minutes before the expected time
                if (diff < 30 * 60 * 1000f) {
                    int a = color >> 24 & 0xff;
                    int r = color >> 16 & 0xff;
                    int g = color >> 8 & 0xff;
                    int b = color & 0xff;
                    // Within the last 30 minutes, alpha rises linearly from the color's own alpha
                    // to 255 at the expected time. For example, alpha 64 with 15 minutes left
                    // gives 255 - 191 * 0.5 = 159; an overdue order is fully opaque.
                    a = (int) (255 - (255 - a) * (Math.max(diff, 0L) / (30 * 60 * 1000f)));
                    color = Color.argb(a, r, g, b);
                }

                if (cachedDateColor != color) {
                    subView.setBackgroundColor(color);
                }
            }
        }

        /**
         * Applies the selected background when this row's order is the adapter's selected one,
         * otherwise the status background from the last bind. bind and setSelectedOrder both call
         * it.
         */
        public void updateSelection() {
            // 1. Selected item
            boolean isSelected = Utilities.equalsSafe(item.order.orderId, adapter.selectedOrderId);

            if (isSelected) {
                backgroundRes = R.drawable.selected_li;
            } else {
                backgroundRes = defaultBackgroundRes;
            }

            itemView.setBackgroundResource(backgroundRes);
        }
    }

    /**
     * Header row whose background shows whether the first order row is a NEW order.
     */
    static public class HeaderViewHolder extends BaseViewHolder {
        public HeaderViewHolder(View v, ActiveOrdersAdapter adapter) {
            super(v, adapter);
        }

        @Override
        public void bind(AdapterItem item) {
            super.bind(item);

            // Index 1 is the footer when no orders are listed; its null order gives a transparent
            // background.
            AdapterItem first = adapter.items.get(1);

            Order o = first.order;
            boolean isNewOrder = o != null && o.status == OrderStatus.NEW;

            itemView.setBackgroundResource(isNewOrder ? R.drawable.new_order_background : R.drawable.transparent);
        }

    }


    /**
     * Footer row that reports the load state from the adapter's fields on each bind.
     */
    public static class FooterViewHolder extends BaseViewHolder {

        @BindView(android.R.id.text1) TextView label;
        @BindView(R.id.progress_bar) ProgressBar progressBar;

        public FooterViewHolder(View v, ActiveOrdersAdapter adapter) {
            super(v, adapter);
            // Keeps 72 dp of height even when both the label and the progress bar are hidden.
            v.setMinimumHeight(DeviceUtils.dpToPx(72));
        }

        @Override
        public void bind(AdapterItem item) {
            super.bind(item);

            boolean isAllLoaded = adapter.isAllLoaded();

            // All-loaded takes precedence over an error; the no-results text shows only when no
            // order rows are listed.
            if (isAllLoaded) {
                progressBar.setVisibility(View.GONE);
                if (adapter.items.size() <= adapter.baseItemCount) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(R.string.no_results);
                } else {
                    label.setVisibility(View.GONE);
                }
            } else if (adapter.lastError != null) {
                progressBar.setVisibility(View.INVISIBLE);
                label.setVisibility(View.VISIBLE);
                ErrorMessage err = adapter.lastError.getErrorDescription(itemView.getContext());
                label.setText(err.title + "\n" + err.message);
            } else {
                // Otherwise the spinner shows while a request runs.
                progressBar.setVisibility(adapter.isLoading ? View.VISIBLE : View.INVISIBLE);
                label.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Everything the adapter needs from its screen: filter and page size, mode flags, selection
     * and click handling, and subscription and polling control.
     */
    public interface AdapterHost extends ObservationRegistry {

        boolean matchesFilter(Order o, OrdersFilter filter);

        OrdersFilter getOrdersFilter();

        RecyclerView getRecyclerView();

        void onFirstPageLoaded();

        void clearSelection();

        int getPageSize();

        ActiveOrdersController getOrderPaging();

        /**
         * Decides, from the bound position and the current item count, whether binding that row
         * should fetch the next page.
         */
        boolean canLoadMore(int i, int sieOf);

        boolean hasView();

        void onRefreshRequested();

        boolean isEditable(Order order);

        boolean isTableMode();

        boolean isDeliveryMode();

        void onOrderClicked(Order order);

        void onChevronClicked(Order order);

        /**
         * Called only in delivery mode, with each loaded result and its offset.
         */
        void cacheItems(FilteredOrderItems result, int offset);

        /**
         * Consulted only in delivery mode, to drop orders before they are listed.
         */
        boolean isVisibleFor(Order o);

        /**
         * Receives the subscription of each load.
         */
        rx.Subscription addSub(rx.Subscription subscribeOn);

        void notifySelectedOrder(Order o);

    }


}
