/*
 * Fills a RecyclerView with cash drawer log entries fetched page by page from the terminal API,
 * with one header row before them and one footer row after. The rows list keeps the header first
 * and the footer last after every rebuild, so its size minus two is the number of loaded entries
 * and becomes the next page offset. The loading flag lets loadItems run only one request at a
 * time, and the success or error callback then redraws the footer. That footer shows progress, the
 * error text or a no-results message. Binding a row near the end requests the next page, and a
 * page with no results stops further paging.
 */
package com.ixtavex.ypos.terminal.cashdrawer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerPerformanceFragment;
import com.ixtavex.ypos.terminal.common.misc.ErrorMessage;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilter;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilterWrapper;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FilteredCashDrawerItems;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class PerformanceAdapter extends RecyclerView.Adapter<PerformanceAdapter.BaseViewHolder> {

    /**
     * Provides the filter, the recycler view and the isSmallRange check, and receives the item
     * option callbacks.
     */
    private final CashDrawerPerformanceFragment fragment;
    private final PosSession session;
    /**
     * Its cashDrawerFilter is the object sent with each request; loadItems rewrites its offset in
     * place before every call.
     */
    private final CashDrawerItemsFilterWrapper filter;
    /**
     * Set to null on detach, so the delayed scroll and setSelectedId check it before use.
     */
    private RecyclerView recyclerView;
    private RowItem headerItem;
    /**
     * The same footer instance is appended again after every rebuild, so it always stays the last
     * row.
     */
    private final RowItem footerItem = new RowItem(RowType.FOOTER);
    private List<RowItem> rows = new ArrayList<>();
    private SwipeRefreshController swipeRefreshController;
    /**
     * True from the moment a request is sent until its success or error callback runs; it blocks
     * overlapping loads and makes the footer show the progress bar.
     */
    private boolean loading;
    private PosFail lastError;
    /**
     * Stays null until the first successful response; hasAllLoaded and the prefetch check in
     * bindHolder both depend on it.
     */
    private BaseResponse<FilteredCashDrawerItems> lastResponse;
    /**
     * Offset of the last successful request; zero means the first page was loaded most recently.
     */
    private int lastOffset;
    /**
     * With 2 rows (only header and footer) there are no entries, and the footer may show the
     * no-results text.
     */
    private int emptyThreshold;
    private String selectedId;
    /**
     * Every loaded entry is given this type, and the prefetch in bindHolder only fires on rows of
     * this type.
     */
    private PerformanceAdapter.RowType currentRowType = RowType.LOG;

    public PerformanceAdapter(CashDrawerPerformanceFragment fragment) {
        this.fragment  =fragment;
        this.filter  =fragment.getFilter();
        this.session = PosAccount.getSession();
        this.recyclerView = fragment.getRecyclerView();
        headerItem = new RowItem(RowType.HEADER);
        rows.add(headerItem);
        rows.add(footerItem);
        emptyThreshold = 2;
        resetRowType();
    }

    private void resetRowType() {
        currentRowType = RowType.LOG;
    }

    /**
     * viewType is a RowType id produced by getItemViewType. An unknown id gives null, which the
     * assert only catches when assertions are enabled.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        RowType rowType = RowType.findById(viewType);
        assert rowType!=null;
        View v = LayoutInflater.from(parent.getContext()).inflate(rowType.layout, parent, false);
        return rowType.createViewHolder(v, this);
    }

    /**
     * Requests the next page when all of these hold: no load is running; the row is not the
     * footer; isSmallRange accepts the position; a response exists; the row has the current type;
     * and the last page was not empty. The request is posted so that its notifyItemChanged runs
     * after the bind pass, since RecyclerView rejects change notifications during layout.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        RowItem rowItem = rows.get(position);
        holder.bind(rowItem);

        boolean isCurrentRowType = isCurrentRowType(rowItem.type);
        if (!loading && position != rows.size() - 1 && fragment.isSmallRange(position, rows.size()) && lastResponse != null && isCurrentRowType && !hasAllLoaded()) {
            ThreadUtils.post(() -> loadNextPage());
        }
    }

    private void loadNextPage() {
        loadItems(true, false, false);
    }

    private boolean isCurrentRowType(RowType rowType) {
        return rowType == currentRowType;
    }

    /**
     * Both hooks run the base implementation and then the holder's own hook; BaseViewHolder's
     * hooks do nothing.
     */
    public void attachHolder(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttached();
    }

    public void detachHolder(BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetached();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        attachHolder(holder);
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        detachHolder(holder);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type.id;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Must be called before any load starts, because loadItems with fromManual, and both
     * completion callbacks, call setRefreshing on this controller without a null check.
     */
    public void setSwipeRefreshController(SwipeRefreshController swipeRefreshController) {
        this.swipeRefreshController = swipeRefreshController;
        swipeRefreshController.setOnRefreshListener(this::refresh);
    }

    /**
     * A pull to refresh reloads from offset 0 and replaces all existing entries, even after an
     * empty page.
     */
    public void refresh() {
        loadItems(false, true, true);
        fragment.showDefaultItemOptions();
    }

    public void reloadIfEmpty() {
        if (rows.size() <= 2) {
            loadItems(false, false, false);
        }
    }

    /**
     * forMore continues from the loaded count; forceRefresh ignores the all-loaded state and
     * rebuilds the rows; fromManual also shows the swipe spinner.
     */
    public void loadItems(boolean forMore, boolean forceRefresh, boolean fromManual) {
        if (loading) return;

        CashDrawerItemsFilter filter = this.filter.cashDrawerFilter;
        // Example: with 25 entries, rows holds 27, so a forMore call asks for offset 25; every
        // other call asks for 0.
        filter.offset = Math.max(forMore ? rows.size() - 2 : 0, 0);
        int currentOffset = filter.offset;

        // The offset has already been written to the shared filter before this skip.
        if (hasAllLoaded() && !forceRefresh) {
            AppLogger.logDebug("PerformanceAdapter: isAllLoaded: skip request ");
            return;
        }
        AppLogger.logDebug("PerformanceAdapter", " loadMore offset: " + filter.offset  + " forceRefresh " + forceRefresh);
        // Set before the request, so both repeat calls and prefetches from binding return early
        // until a callback clears it.
        loading = true;
        if (fromManual) {
            swipeRefreshController.setRefreshing(true);
        }
        // Redraws the footer so it switches to the progress bar.
        notifyItemChanged(getItemCount() - 1);
        ApiCallback.call(() -> this.requestItems(filter))
                .subscribe(response -> this.onItemsLoaded(filter, forceRefresh, response), e -> this.onRequestError(e));

    }

    private Call<BaseResponse<FilteredCashDrawerItems>> requestItems(CashDrawerItemsFilter filter) {
        return ((TerminalApi)session.getCoreModule().getTerminalApi()).getPagedCashDrawerItems(filter);
    }

    /**
     * lastOffset must be stored before appendItems runs, because appendItems and the footer both
     * decide first-page behaviour through isFirstPage. After a first page, the fragment is reset
     * and the list scrolls to the top after 100 ms.
     */
    private void onItemsLoaded(CashDrawerItemsFilter filter, boolean forceRefresh, BaseResponse<FilteredCashDrawerItems> response) {
        lastResponse = response;
        lastOffset = filter.offset;
        appendItems(response.value, forceRefresh);
        loading = false;
        swipeRefreshController.setRefreshing(false);
        lastError = null;
        notifyItemChanged(getItemCount() - 1);
        if (isFirstPage()) {
            fragment.onReset();
            if (recyclerView != null) recyclerView.postDelayed(() -> scrollToTop(), 100);
        }
    }

    private void scrollToTop() {
        // The scroll is delayed, so by the time it runs the fragment view or the recycler may
        // already be gone.
        if (this.fragment.hasView() && recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }


    private void onRequestError(Throwable e) {
        onErrorReceived(PosFail.fromThrowable(e));
    }

    private boolean isFirstPage() {
        return lastOffset == 0;
    }

    /**
     * Keeps the existing rows and lastResponse; only the footer changes, now showing the error
     * title and message.
     */
    private void onErrorReceived(PosFail error) {
        AppLogger.logError("PerformanceAdapter", "onErrorReceived: " + error);
        loading = false;
        swipeRefreshController.setRefreshing(false);
        lastError = error;
        notifyItemChanged(getItemCount() - 1);
    }

    private void appendItems(FilteredCashDrawerItems filteredItems, boolean forceRefresh) {
        // Any non-null results list counts, including an empty one, which then adds no rows.
        boolean hasMoreItems = filteredItems.results != null;
        int prevSize  = rows.size() - 2;
        if (isFirstPage()) {
            //First page: the list is empty or a refresh was forced
            if (!forceRefresh && rows.size() > 2) return;
            if (forceRefresh) {
                // Example: 10 entries with the footer at 11. Removing range 1 to 10 leaves the
                // footer at 1, and inserting n new rows at 1 moves it to n + 1.
                rows.clear();
                rows.add(headerItem);
                notifyItemRangeRemoved(1, prevSize);
                int added = addRows(filteredItems);
                rows.add(footerItem);
                notifyItemRangeInserted(1, added);
            } else if (hasMoreItems) {
                // Takes off the footer, appends the new entries and puts the footer back. The
                // entries are inserted at the old footer position, so the footer simply shifts.
                // For example, with 20 entries, 20 more go in at 21 to 40 and the footer moves to
                // 41.
                rows.remove(rows.size() - 1);
                int added = addRows(filteredItems);
                rows.add(footerItem);
                notifyItemRangeInserted(prevSize + 1, added);
            }
        } else if (hasMoreItems) {
            rows.remove(rows.size() - 1);
            int added = addRows(filteredItems);
            rows.add(footerItem);
            notifyItemRangeInserted(prevSize + 1, added);
        }
    }

    /**
     * Returns the number of rows added, which is zero when results is null.
     */
    private int addRows(FilteredCashDrawerItems filteredItems) {
        int added = 0;
        if (filteredItems.results != null) {
            for (int i=0;i<filteredItems.results.size();i++) {
                added++;
                CashDrawerItem item = filteredItems.results.get(i);
                rows.add(new RowItem(rowTypeFor(item), item));
            }
        }
        return added;
    }

    /**
     * The item is not consulted; every entry gets currentRowType.
     */
    private RowType rowTypeFor(CashDrawerItem item) {
        return currentRowType;
    }

    // An empty page means there is nothing more to load
    private boolean hasAllLoaded() {
        // False before the first response. After that it requires a non-null value, and it stays
        // true after an empty page until a forced refresh brings entries again.
        return lastResponse != null && (Utilities.isEmptyCollection(lastResponse.value.results));
    }


    /**
     * Updates only the rows on screen now; rows bound later read selectedId in bind through
     * updateSelection.
     */
    public void setSelectedId(String id) {
        this.selectedId = id;
        if (this.recyclerView != null) {
            int count = this.recyclerView.getChildCount();
            for (int i=0; i<count;i++) {
                View child = this.recyclerView.getChildAt(i);
                RecyclerView.ViewHolder vh =  this.recyclerView.getChildViewHolder(child);
                // Header and footer holders have no item and are skipped.
                if (vh instanceof CashDrawerItemViewHolder) {
                    ((CashDrawerItemViewHolder) vh).updateSelection();
                }
            }
        }
    }

    public enum RowType {

        FOOTER(R.layout.li_footer, (v, a) -> new FooterViewHolder(v, a)),
        HEADER(R.layout.li_header, (v, a) -> new HeaderViewHolder(v, a)),
        LOG(R.layout.performance_li, (v, a) -> new CashDrawerItemViewHolder(v, a));

        public final rx.functions.Func2<View, PerformanceAdapter, BaseViewHolder> funcCreate;
        public final int layout;
        public final int id;

        RowType(int layout,  rx.functions.Func2<View, PerformanceAdapter, BaseViewHolder> funcCreate) {
            this.layout = layout;
            this.funcCreate = funcCreate;
            // Enum constructors cannot read the enum's own non-constant static fields, so the
            // counter lives in a nested class. The ids come out as 0, 1 and 2 in declaration
            // order: FOOTER, HEADER, LOG.
            this.id = IdCounter.nextId++;
        }

        // Hands out sequential view type ids to the row types
        private static class IdCounter {
            public static int nextId;
        }

        /**
         * Linear search over the three constants; returns null for an id none of them has.
         */
        public static RowType findById(int id) {
            for (RowType type : RowType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }


        public BaseViewHolder createViewHolder(View itemView, PerformanceAdapter adapter) {
            return funcCreate.call(itemView, adapter);
        }
    }

    /**
     * Header and footer rows carry a null item; log rows carry the entry they show.
     */
    public static class RowItem {
        private final CashDrawerItem item;
        public final RowType type;
        public RowItem(RowType rowType) {
            this.type = rowType;
            item = null;
        }

        public RowItem(RowType rowType, CashDrawerItem item) {
            this.type = rowType;
            this.item = item;
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        protected final PerformanceAdapter adapter;
        protected RowItem rowItem;

        public BaseViewHolder(View itemView, PerformanceAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            ButterKnife.bind(this, itemView);
        }

        public void bind(RowItem rowItem) {
            this.rowItem = rowItem;
        }

        public void onDetached() {

        }

        public void onAttached() {

        }
    }
    public static class CashDrawerItemViewHolder extends BaseViewHolder {

        @BindView(R.id.date_label)
        TextView dateLabel;

        @BindView(R.id.action_label)
        TextView actionLabel;

        @BindView(R.id.employee_label)
        TextView employeeLabel;

        /**
         * A row layout may leave these views out; bind then changes how it shows the action and
         * the amount.
         */
        @Nullable
        @BindView(R.id.employee_icon)
        ImageView employeeIcon;

        @Nullable
        @BindView(R.id.amount_label)
        TextView amountLabel;

        public CashDrawerItemViewHolder(View itemView, PerformanceAdapter adapter) {
            super(itemView, adapter);
            itemView.setOnClickListener(v->onItemClick(adapter, v));
        }

        private void onItemClick(PerformanceAdapter adapter, View v) {
            // Uses the item from the latest bind, because holders are reused for different rows.
            adapter.fragment.showItemOptions(rowItem.item);
        }

        @Override
        public void bind(RowItem rowItem) {
            super.bind(rowItem);
            CashDrawerItem item = rowItem.item;
            // A row without an item keeps its old text and is not checked for selection.
            if (item == null) return;

            dateLabel.setText(Formatter.formatDateTime(item.date, true, true, false));
            // With an amount view, the amount is shown separately and the action comes from the
            // activity's string resource, or the unknown text. Without it, the action label holds
            // both the action and the amount together.
            if (amountLabel != null) {
                amountLabel.setText(Formatter.formatAmount(item.amount));
                actionLabel.setText(item.activity != null ? item.activity.nameResId : R.string.unknown);
            } else {
                actionLabel.setText(item.getActionPlusAmount(itemView.getContext()));
            }

            bindEmployee(item);

            updateSelection();
        }

        /**
         * An employee with an image id loads that image at 50, with the no-avatar drawable as
         * placeholder and error image. An employee without one shows the no-avatar drawable. No
         * employee at all blanks the label and shows a transparent image, which clears whatever a
         * reused holder showed before.
         */
        private void bindEmployee(CashDrawerItem item) {
            Employee employee = item.employee;
            employeeLabel.setText(employee ==null?"":employee.getFullNameSafe());

            if (employeeIcon!=null) {
                if (employee != null) {
                    if (!Utilities.isEmptyText(employee.imageId)) {
                        ImageLoader.getScaledImage(employee.imageId, 50, false)
                                .placeholder(R.drawable.ic_no_avatar_50)
                                .error(R.drawable.ic_no_avatar_50)
                                .into(employeeIcon);
                    } else {
                        ImageLoader.getPicasso()
                                .load(R.drawable.ic_no_avatar_50)
                                .into(employeeIcon);
                    }
                } else {
                    ImageLoader.getPicasso()
                            .load(R.drawable.transparent)
                            .into(employeeIcon);
                }
            }
        }


        /**
         * The row is marked selected when its item's id matches selectedId; this relies on rowItem
         * holding a non-null item.
         */
        public void updateSelection() {
            itemView.setSelected(Utilities.equalsSafe(adapter.selectedId, rowItem.item.id));
        }
    }

    public static class HeaderViewHolder extends BaseViewHolder {

        public HeaderViewHolder(View itemView, PerformanceAdapter adapter) {
            super(itemView, adapter);
        }
    }

    public static class FooterViewHolder extends BaseViewHolder {

        @BindView(android.R.id.text1)
        TextView label;

        @BindView(R.id.progress_bar)
        ProgressBar progressBar;

        public FooterViewHolder(View itemView, PerformanceAdapter adapter) {
            super(itemView, adapter);
            // Keeps the footer at least 2 dp tall, even when both its label and progress bar are
            // hidden.
            itemView.setMinimumHeight(DeviceUtils.dpToPx(2.0F));
        }

        @Override
        public void bind(RowItem rowItem) {
            super.bind(rowItem);
            if (adapter.hasAllLoaded()) {
                progressBar.setVisibility(View.GONE);
                // no_results appears only when the most recent load was the first page and rows
                // holds just the header and footer (2 ≤ emptyThreshold).
                if (adapter.isFirstPage() && adapter.rows.size() <= adapter.emptyThreshold) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(R.string.no_results);
                } else {
                    label.setVisibility(View.GONE);
                }
            } else if (adapter.lastError != null) {
                // INVISIBLE keeps the progress bar's space while the error text is shown, unlike
                // GONE used above.
                progressBar.setVisibility(View.INVISIBLE);
                label.setVisibility(View.VISIBLE);
                ErrorMessage errorMessage = adapter.lastError.getErrorDescription(itemView.getContext());
                label.setText(errorMessage.title + "\n" + errorMessage.message);
            } else {
                progressBar.setVisibility(adapter.loading ? View.VISIBLE: View.INVISIBLE);
                label.setVisibility(View.GONE);
            }
        }
    }
}
