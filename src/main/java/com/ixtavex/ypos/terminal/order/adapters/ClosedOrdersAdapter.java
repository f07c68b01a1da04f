/*
 * Shows closed orders as a paged list framed by one header row and one footer row, loading further
 * pages as rows near the end are bound. The first request, sent with offset -1, goes through the
 * payment module's order search; its success immediately starts the paged API chain at offset 0,
 * and each later page begins at the previous offset plus the previous page's size. A page shorter
 * than the requested count marks the list complete. The loading flag, last response, last offset
 * and last error are shared between the loader and the footer holder, which reads them to show a
 * spinner, an error or a no-results notice.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.ErrorMessage;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FilteredOrderItems;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.OrdersFilterWrapper;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.fragments.ClosedOrdersListFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Single;

/**
 * Row order is header at index 0, then orders, then footer last; every append removes the footer
 * first and re-adds it afterwards to keep this.
 */
public class ClosedOrdersAdapter extends RecyclerView.Adapter<ClosedOrdersAdapter.BaseViewHolder> {
    private final ClosedOrdersListFragment fragment;
    /**
     * Starts as header plus footer, so its size minus two is the number of order rows.
     */
    private List<Item> items = new ArrayList<>();
    private final PosSession session;
    private OrdersFilterWrapper filterWrapper;
    private PosFail lastError;
    private SwipeRefreshController loadingIndicator;
    private boolean loading;
    private String searchQuery;
    private final Item footerItem = new Item(ViewType.FOOTER);
    private int minItemCount;
    /**
     * Offset of the last successful request; -1 means that response came from the first-page
     * search, and the default 0 applies before any load.
     */
    private int lastOffset;
    private RecyclerView recyclerView;
    /**
     * False until the first loadOrders call, which forces that call to the first-page search
     * whatever its arguments.
     */
    private boolean loadStarted;
    private final int displayMode;
    private BaseResponse<FilteredOrderItems> lastResponse;
    private Item headerItem;
    private ViewType defaultViewType = ViewType.ORDER;

    public ClosedOrdersAdapter(ClosedOrdersListFragment fragment) {
        this.fragment = fragment;
        displayMode = fragment.getListMode();
        filterWrapper = fragment.getFilterWrapper();

        this.session = PosAccount.getSession();

        recyclerView = fragment.getRecyclerView();

        headerItem = new Item(ViewType.HEADER);

        items.add(headerItem);
        items.add(footerItem);

        // Header and footer only; the footer shows the no-results text while the list is no bigger
        // than this.
        minItemCount = 2;

        resetViewType();
    }

    private void resetViewType() {
        defaultViewType = ViewType.ORDER;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewType type = ViewType.findById(viewType);
        assert type != null;

        int layoutId = type.layout;

        if ((type == ViewType.ORDER) && (displayMode == 1)) {
            layoutId = R.layout.closedorders_li_rich_customer;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return type.funcCreate.call(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        Item item = items.get(position);
        holder.bind(item);

        boolean viewTypeMatches = isViewType(item.type);

        // A next page is requested only while idle, for a non-footer row of the default order
        // type, once a response exists, when the fragment's shouldLoadMore agrees and pages
        // remain. The call goes through ThreadUtils.post because loadOrders calls
        // notifyItemChanged, which RecyclerView does not accept during binding.
        if ((!loading && position != (items.size() - 1) && fragment.shouldLoadMore(position, items.size()) && (lastResponse != null) && viewTypeMatches) && (!isAllLoaded())) {
            ThreadUtils.post(() -> loadNextPage());
        }
    }

    private void loadNextPage() {
        loadOrders(true, false, false);
    }

    private boolean isViewType(ViewType viewType) {
        return viewType == defaultViewType;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
        onHolderAttached(holder);
    }

    /**
     * Runs the adapter's default attach handling and then the holder's onAttached hook, which is
     * empty in every holder here.
     */
    public void onHolderAttached(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttached();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BaseViewHolder holder) {
        onHolderDetached(holder);
    }

    public void onHolderDetached(BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetached();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setLoadingIndicator(SwipeRefreshController loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
        // A swipe gesture triggers a forced refresh of both the list and the fragment.
        loadingIndicator.setOnRefreshListener(() -> refresh());
    }

    /**
     * Forced reload from the first page with the swipe indicator shown; it is silently ignored if
     * a load is already running, since loadOrders returns early while loading.
     */
    public void refresh() {
        loadOrders(false, true, true);
        fragment.refresh();
    }

    public void refreshIfEmpty() {
        // True only when no order rows are present, size 2 being header plus footer.
        if (items.size() <= 2) {
            loadOrders(false, false, false);
        }
    }

    /**
     * Mutates the shared filter's offset and count in place, then issues one request. Offset -1
     * selects the first-page search; otherwise the next offset is the last offset plus the last
     * page size, e.g. after a 20-row page at offset 40 the next request uses 60. A load right
     * after the first-page search uses offset 0.
     */
    public void loadOrders(boolean loadMore, boolean forceRefresh, boolean showLoading) {
        if (loading) {
            return;
        }

        OrdersFilter filter = filterWrapper.ordersFilter;

        if (loadMore) {
            filter.offset = (lastOffset == -1) ? 0 : (lastOffset + Utilities.sizeOf(lastResponse.value.results));
        } else {
            filter.offset = -1;
        }

        // A forced refresh or the very first load restarts at the first-page search, overriding
        // the offset computed above.
        if (forceRefresh || !loadStarted) {
            filter.offset = -1;
        }

        loadStarted = true;

        // Page size is set only when the paged chain starts at 0, so later pages reuse it and
        // isAllLoaded compares against it.
        if (filter.offset == 0) {
            filter.count = fragment.getPageSize();
        }

        // Forced refreshes bypass this check because lastOffset and lastResponse still describe
        // the old list.
        if (isAllLoaded() && !forceRefresh) {
            AppLogger.logDebug("TLSAdapter: isAllLoaded: skip request ");

            return;
        }

        AppLogger.logDebug("ClosedOrdersAdapter", " loadMore offset: " + filter.offset + " forceRefresh " + forceRefresh);

        loading = true;

        if (showLoading) {
            loadingIndicator.setRefreshing(true);
        }

        // Rebinds the footer so it shows the spinner for this load.
        notifyItemChanged(getItemCount() - 1);

        // Starting from Single.just defers choosing and building the request until subscription;
        // the subscription is registered with the fragment through addSub.
        fragment.addSub(
                Single.just("").flatMap((Func1<String, Single<BaseResponse<FilteredOrderItems>>>) aVoid -> requestOrders(filter, aVoid))
                        .subscribe(response -> onOrdersLoaded(filter, forceRefresh, response), e -> onLoadFailed(e)));
    }

    private Single requestOrders(OrdersFilter filter, String aVoid) {
        // Offset -1 uses the payment module's order search, mapped into the same response shape as
        // the paged API call used for every other offset.
        if (filter.offset == -1) {
            return session.getPaymentModule().searchOrders(filter).map((Func1<List<Order>, BaseResponse>) FilteredOrderItems::baseResponse);
        } else {
            return ApiCallback.forSubscriber(() -> createCall(filter));
        }
    }

    private Call createCall(OrdersFilter filter) {
        return ((TerminalApi) session.getCoreModule().getApi()).getPagedClosedOrders(filter);
    }

    private void onOrdersLoaded(OrdersFilter filter, boolean forceRefresh, BaseResponse<FilteredOrderItems> response) {
        // Recorded before applyItems, which reads lastOffset through isFirstPageRequest to decide
        // between replacing and appending.
        lastResponse = response;
        lastOffset = filter.offset;

        applyItems(response.value, forceRefresh);

        loading = false;
        loadingIndicator.setRefreshing(false);
        lastError = null;

        notifyItemChanged(getItemCount() - 1);
        notifyItemChanged(0);

        // After a first-page search the list scrolls to the top 100 ms later and the paged chain
        // starts; because lastOffset is -1 here, that call requests offset 0.
        if (isFirstPageRequest()) {
            fragment.onPostLoad();

            recyclerView.postDelayed(
                    () -> scrollToTop(),
                    100L);

            loadOrders(true, false, false);
        }
    }

    private void scrollToTop() {
        // The delayed scroll is skipped if the fragment's view is gone by the time it runs.
        if (fragment.hasView()) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private void onLoadFailed(Throwable e) {
        showError(PosFail.fromThrowable(e));
    }

    private boolean isFirstPageRequest() {
        return lastOffset == -1;
    }

    private void showError(PosFail error) {
        AppLogger.logError("ClosedOrdersAdapter", "onErrorReceived: " + error);

        loading = false;
        loadingIndicator.setRefreshing(false);

        // Kept until the next successful load so the footer can render its title and message.
        lastError = error;
        notifyItemChanged(getItemCount() - 1);
    }

    /**
     * itemsCount is the number of order rows before this change. Append example: with 20 orders
     * the list holds 22 rows; the footer at 21 is removed, 20 orders go to 21 to 40, the footer
     * moves to 41, and notifyItemRangeInserted(21, 20) is sent.
     */
    private void applyItems(FilteredOrderItems items, boolean forceRefresh) {
        boolean hasItems = items.results != null;

        int itemsCount = this.items.size() - 2;

        if (isFirstPageRequest()) {
            // A forced first page replaces all order rows; other first pages append like later
            // pages, and a null result list changes nothing.
            if (forceRefresh) {
                this.items.clear();
                this.items.add(headerItem);

                notifyItemRangeRemoved(1, itemsCount);

                int newItemCount = addOrderItems(items);

                this.items.add(footerItem);

                notifyItemRangeInserted(1, newItemCount);
            } else if (hasItems) {
                this.items.remove(this.items.size() - 1);

                int newItemCount = addOrderItems(items);

                this.items.add(footerItem);

                notifyItemRangeInserted(itemsCount + 1, newItemCount);
            }
        } else {
            if (hasItems) {
                this.items.remove(this.items.size() - 1);

                int newItemCount = addOrderItems(items);

                this.items.add(footerItem);

                notifyItemRangeInserted(itemsCount + 1, newItemCount);
            }
        }
    }

    /**
     * Returns the number of rows added, used by callers as the inserted-range length; a null
     * result adds none.
     */
    private int addOrderItems(FilteredOrderItems items) {
        int countAdded = 0;

        if (items.results != null) {
            for (int i = 0; i < items.results.size(); i++) {
                Order order = items.results.get(i);

                countAdded++;

                this.items.add(new Item(viewTypeFor(order), order));
            }
        }

        return countAdded;
    }

    private ViewType viewTypeFor(Order order) {
        return defaultViewType;
    }

    /**
     * Pages remain until the paged chain returns a page shorter than the requested count, for
     * example 12 results against a count of 20. It is false after a first-page search.
     */
    private boolean isAllLoaded() {
        return (lastOffset != -1) && (lastResponse != null) && (Utilities.sizeOf(lastResponse.value.results) < filterWrapper.ordersFilter.count);
    }

    /**
     * Rows whose order id equals the query show as selected; only attached rows are updated here,
     * and rows bound later pick it up in bind.
     */
    public void setSearchQuery(String query) {
        searchQuery = query;

        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);

                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);

                if (holder instanceof ClosedOrderViewHolder) {
                    ((ClosedOrderViewHolder) holder).updateSelection();
                }
            }
        }
    }

    /**
     * Replaces only the first row with a matching order id, always as an ORDER row; nothing
     * changes if the id is absent.
     */
    public void updateOrder(Order order) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);

            if ((item.order != null) && order.orderId.equals(item.order.orderId)) {
                items.set(i, new Item(ViewType.ORDER, order));

                notifyItemChanged(i);

                break;
            }
        }
    }

    /**
     * The new wrapper's filter is used by every following request, starting with the forced
     * refresh.
     */
    public void setFilter(OrdersFilterWrapper filterWrapper) {
        this.filterWrapper = filterWrapper;

        refresh();
    }

    public static class Item {
        public final ViewType type;
        private final Order order;

        public Item(ViewType type) {
            this.type = type;
            this.order = null;
        }

        public Item(ViewType type, Order order) {
            this.type = type;
            this.order = order;
        }
    }

    /**
     * Ids come from IdCounter in declaration order, giving FOOTER 0, HEADER 1 and ORDER 2; the
     * counter sits in a nested class because an enum constructor cannot read a static field of its
     * own enum.
     */
    public enum ViewType {
        FOOTER(R.layout.li_footer, FooterViewHolder::new),
        HEADER(R.layout.li_header, HeaderViewHolder::new),
        ORDER(R.layout.closedorders_li, ClosedOrderViewHolder::new);

        public final int layout;
        public final Func2<View, ClosedOrdersAdapter, BaseViewHolder> funcCreate;
        public final int id;

        ViewType(int layout, Func2<View, ClosedOrdersAdapter, BaseViewHolder> funcCreate) {
            this.layout = layout;
            this.funcCreate = funcCreate;
            this.id = IdCounter.nextId++;
        }

        public static ViewType findById(int id) {
            for (ViewType type : ViewType.values()) {
                if (type.id == id) {
                    return type;
                }
            }

            return null;
        }

        public BaseViewHolder createViewHolder(View view, ClosedOrdersAdapter adapter) {
            return funcCreate.call(view, adapter);
        }

        private static class IdCounter {
            public static int nextId;
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        protected final ClosedOrdersAdapter adapter;
        protected Item item;

        public BaseViewHolder(View view, ClosedOrdersAdapter adapter) {
            super(view);

            this.adapter = adapter;

            // Binds the annotated view fields of every subclass through ButterKnife.
            ButterKnife.bind(this, view);
        }

        public void bind(Item item) {
            this.item = item;
        }

        public void onDetached() {
        }

        public void onAttached() {
        }
    }

    public static class FooterViewHolder extends BaseViewHolder {
        @BindView(android.R.id.text1)
        TextView label;
        @BindView(R.id.progress_bar)
        ProgressBar progressBar;

        public FooterViewHolder(View view, ClosedOrdersAdapter adapter) {
            super(view, adapter);

            view.setMinimumHeight(DeviceUtils.dpToPx(72.0F));
        }

        @Override
        public void bind(Item item) {
            super.bind(item);

            // Completion takes precedence: once all pages are loaded the spinner is removed and
            // the no-results text shows only when no order rows exist. Otherwise a stored error
            // shows its title and message on two lines, and in the remaining case the spinner is
            // visible only while loading.
            if (adapter.isAllLoaded()) {
                progressBar.setVisibility(View.GONE);

                if (adapter.items.size() <= adapter.minItemCount) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(R.string.no_results);
                } else {
                    label.setVisibility(View.GONE);
                }
            } else if (adapter.lastError != null) {
                progressBar.setVisibility(View.INVISIBLE);
                label.setVisibility(View.VISIBLE);

                ErrorMessage errorDescription = adapter.lastError.getErrorDescription(itemView.getContext());

                label.setText(errorDescription.title + "\n" + errorDescription.message);
            } else {
                progressBar.setVisibility(adapter.loading ? View.VISIBLE : View.INVISIBLE);
                label.setVisibility(View.GONE);
            }
        }
    }

    public static class HeaderViewHolder extends BaseViewHolder {
        public HeaderViewHolder(View view, ClosedOrdersAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void bind(Item item) {
            super.bind(item);
        }
    }

    public static class ClosedOrderViewHolder extends BaseViewHolder {
        @BindView(R.id.order_number_label)
        TextView orderNumberLabel;
        @BindView(R.id.date_label)
        TextView dateLabel;
        @BindView(R.id.customer_label)
        TextView customerLabel;
        @BindView(R.id.amount_label)
        TextView amountLabel;
        @BindView(R.id.transactions_label)
        TextView transactionsLabel;
        @BindView(R.id.points_label)
        TextView pointsLabel;
        @BindView(R.id.order_type_label)
        TextView orderTypeLabel;
        @BindView(R.id.paid_icon)
        ImageView paidIcon;
        @BindView(R.id.common_li_divider)
        View commonLiDivider;

        public ClosedOrderViewHolder(View view, ClosedOrdersAdapter adapter) {
            super(view, adapter);

            // A tap hands the row's currently bound order to the fragment's forwardOrder.
            view.setOnClickListener(unusedView -> onRowClicked(adapter, unusedView));
        }

        private void onRowClicked(ClosedOrdersAdapter adapter, View unusedView) {
            adapter.fragment.forwardOrder(item.order);
        }

        @Override
        public void bind(Item item) {
            super.bind(item);

            Order order = item.order;

            if (order == null) {
                return;
            }

            updateSelection();

            Resources resources = itemView.getResources();

            orderNumberLabel.setText(Formatter.formatOrderNumber(order, true));

            dateLabel.setText(Formatter.formatDateTime(order.created, true, true, false));

            // These views exist only in some row layouts, so each is null-checked.
            if (customerLabel != null) {
                customerLabel.setText(Customer.getFullNameOrPhoneSafe(order.customer));
            }

            if (orderTypeLabel != null) {
                // A null order type falls back to the tire label.
                orderTypeLabel.setText((order.type == null) ? R.string.tire : order.type.nameRes);
            }

            if (paidIcon != null) {
                // Refunded orders get the refund icon, other paid orders the paid icon, and the
                // rest the unpaid icon.
                paidIcon.setImageResource(order.isPaidOrRefunded() ? (order.isRefunded() ? R.drawable.ic_status_refund : R.drawable.ic_status_paid) : R.drawable.ic_status_unpaid);
            }

            if (transactionsLabel != null) {
                int count = Utilities.sizeOf(order.transactions);

                // Exactly one transaction shows its number without an arrow; zero or several show
                // the count with a trailing arrow, e.g. 3 transactions fill the count template
                // with 3.
                if ((count != 0) && (count <= 1)) {
                    transactionsLabel.setText(resources.getString(R.string.transaction_number_short_template, Integer.toString(order.transactions.get(0).transactionNumber)));

                    transactionsLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    transactionsLabel.setText(resources.getString(R.string.transactions_count_short_template, Integer.toString(count)));

                    transactionsLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_small_arrow, 0);
                }
            }

            if (pointsLabel != null) {
                pointsLabel.setText(resources.getString(R.string.plus_x_points_template, Integer.toString(order.pointsEarned)));
            }

            amountLabel.setText(Formatter.formatAmount(order.amount));
        }

        public void updateSelection() {
            // Selection follows whether this row's order id equals the current search query.
            itemView.setSelected(Utilities.equalsSafe((Object) item.order.orderId, (Object) adapter.searchQuery));
        }
    }
}
