/*
 * Feeds a RecyclerView with a paged list of inventory acts that always sits between a fixed header
 * row and a fixed footer row. loadPage asks InventoryApi for up to 50 acts at an offset. Its
 * result is spliced into items by applyResponseToItems, and the footer is rebound to show
 * progress, an error or "no results". Binding a row near the end starts the next page. Act update
 * notifications from the fragment either replace a matching row in place or insert the act just
 * below the header. The offset, loading flag and request counter are shared state and are only
 * changed through loadPage, showError and setFilter.
 */
package com.ixtavex.ypos.terminal.inventory.adapter

import android.graphics.Typeface
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController
import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.api.InventoryApi
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.models.GetFilteredActsResponse
import com.ixtavex.ypos.terminal.core.models.InventoryAct
import com.ixtavex.ypos.terminal.core.models.InventoryActFilterWrapper
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.core.models.getLocName
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import com.ixtavex.ypos.terminal.inventory.fragments.InventoryActListFragment
import rx.Observable
import rx.functions.Func2

/**
 * Rows are shown as the header at index 0, then act rows, then the footer at the last index; every
 * insert and removal below keeps this layout.
 */
class InventoryActAdapter(private val fragment: InventoryActListFragment)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The filter's own pager is reused for each request, so loadPage writes its offset and count
     * on every call.
     */
    private var filterWrapper: InventoryActFilterWrapper
    private var response: BaseResponse<GetFilteredActsResponse>? = null
    /**
     * Offset of the page held in response, copied from the pager only once that page has arrived.
     */
    private var offset = 0
    private var selectedActId: String? = null
    private var error: PosFail? = null
    private var loading = false
    /**
     * Incremented by each request that is sent; a callback whose captured number no longer matches
     * is ignored, so only the newest request can change the list.
     */
    private var requestId = 0
    /**
     * Starts as the fragment's view and is then replaced or cleared by the attach and detach
     * callbacks below.
     */
    private var recyclerView: RecyclerView? = fragment.recyclerView
    /**
     * Equals the count of the header and footer rows, so the footer compares items.size against it
     * to spot a list with no acts.
     */
    private val pageSize = 2

    private val items = mutableListOf<ListItem>()

    private val session: PosSession = PosAccount.getSession()

    private val headerItem = ListItem(ItemType.HEADER, null)
    private val footerItem = ListItem(ItemType.FOOTER, null)

    private var swipeRefreshLayout: SwipeRefreshController? = null
    val filter: InventoryActFilterWrapper
        get() = filterWrapper

    private val isOnFirstPage: Boolean
        get() = offset == 0

    /**
     * The last page is complete when it returned fewer acts than were asked for. For example, with
     * count 50 and 23 returned, this is true; with exactly 50 returned, it stays false until a
     * later page comes back short or empty.
     */
    private val hasReachedEnd: Boolean
        get() = response != null && Utilities.sizeOf(response!!.value.acts) < filterWrapper.filter!!.count

    init {
        filterWrapper = fragment.loadFilter()

        // The header and footer are added once here and then kept at the two ends by
        // applyResponseToItems and the observer.
        items.add(headerItem)
        items.add(footerItem)

        // Stable ids come from getItemId, which hashes the act id for act rows and the row type
        // for the header and footer.
        setHasStableIds(true)

        // Notifications
        fragment.observe({ i, os ->
            val newAct = os[0] as InventoryAct
            // Acts are matched by actId, so an act that is already listed is replaced rather than
            // shown twice.
            val index = items.indexOfFirst { it.act?.actId == newAct.actId }
            val oldItem = if (index >= 0) items[index] else null

            if (oldItem != null) {
                oldItem.act = newAct
                notifyItemChanged(index)

            } else {
                // A new act goes to index 1, directly under the header, and is not placed by the
                // filter's order.
                items.add(1, ListItem(ItemType.ACT, newAct))
                notifyItemInserted(1)
                // The footer is rebound, so that an empty list's "no results" goes with its first act.
                notifyItemChanged(items.size - 1)
            }
        }, NotificationCenter.inventoryActUpdated)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val type = ItemType.fromOrdinal(viewType)

        val inflater = LayoutInflater.from(parent.context)
        // viewType is an ItemType ordinal from getItemViewType, so the lookup finds a value for
        // any type this adapter reports.
        val row = inflater.inflate(type!!.layout, parent, false)

        return type.funcCreate.call(row, this)
    }

    fun bindHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)

        val isActItem = item.type == ItemType.ACT

        // Infinite scroll: an act row bound within 10 rows of the end starts the next page. The
        // footer position is excluded, and nothing starts while a request is in flight, before any
        // page has arrived, or after the last page.
        if (loading.not() && position != items.size - 1 && isNearEnd(position, items.size)) {
            if (isActItem && hasReachedEnd.not() && response != null) {
                // The load is handed to ThreadUtils.runOnUiThread rather than being run inside the
                // bind call.
                ThreadUtils.runOnUiThread({
                    loadPage(true, false, false)
                })
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as ItemViewHolder, position)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as ItemViewHolder).onAttach()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        (holder as ItemViewHolder).onDetach()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The scroll to the top after a first page uses this reference, so it has to follow the
        // adapter's current RecyclerView.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemViewType(position: Int) = items[position].type.ordinal

    override fun getItemCount() = items.size

    fun setSwipeRefresh(controller: SwipeRefreshController) {
        swipeRefreshLayout = controller
        // setRefreshing is later called through a non-null assertion in loadPage and showError, so
        // this must run before the first load.
        swipeRefreshLayout!!.setOnRefreshListener { refresh() }
    }

    fun refresh() {
        loadPage(false, true, true)
    }

    fun loadMoreIfNeeded() {
        // A size of 2 means only the header and footer are present, so a load starts only while no
        // act has been shown yet.
        if (items.size <= 2) {
            loadPage(false, false, false)
        }
    }

    fun loadPage(loadMore: Boolean, refreshing: Boolean, showLoader: Boolean) {
        // At most one request runs at a time; setFilter clears this flag so that a new filter can
        // start a request at once.
        if (loading) {
            return
        }

        val pager = filterWrapper.filter!!
        // For example, if the held page came from offset 0 with 50 acts, a load-more asks for
        // offset 50; any other load restarts at 0.
        pager.offset = if (loadMore) {
            offset + Utilities.sizeOf(response?.value?.acts)
        } else {
            0
        }
        pager.count = 50

        // When the last page is already in and this is not a pull-to-refresh, nothing is sent and
        // the loading flag stays false.
        if (hasReachedEnd && refreshing.not()) {
            AppLogger.logDebug(TAG, ": isAllLoaded: skip request ")
            return
        }

        AppLogger.logDebug(TAG, " loadMore offset: ${pager.offset} forceRefresh $refreshing")

        loading = true
        // The number is captured before the call so that the callbacks can check it against
        // requestId.
        val request = ++requestId
        if (showLoader) swipeRefreshLayout!!.setRefreshing(true)

        // Rebinding the footer makes it show the progress bar now that loading is true.
        notifyItemChanged(itemCount - 1)

        fragment.addSub(Observable.just("")
                .flatMap() {
                    ApiCallback.observe {
                        val inventoryApi = session.serviceModule!!.getService() as InventoryApi
                        inventoryApi.getPagedActs(pager)
                    }.toObservable()
                }
                .subscribe({ res ->
                    if (request != requestId) return@subscribe
                    // response and offset are set before the items are updated, so hasReachedEnd
                    // and isOnFirstPage describe the new page from here on.
                    response = res
                    offset = pager.offset

                    applyResponseToItems(res.value, refreshing)

                    loading = false
                    swipeRefreshLayout!!.setRefreshing(false)
                    error = null

                    // The footer is rebound to show the end or no-results state; the header at
                    // position 0 is rebound as well.
                    notifyItemChanged(itemCount - 1)
                    notifyItemChanged(0)

                    // After a first page, the list scrolls to the top after 100 ms if the fragment
                    // still has a view, and the second page is requested right away, with its
                    // offset being the size of the first page.
                    if (isOnFirstPage) {
                        // smooth scroll to top
                        recyclerView!!.postDelayed({
                            if (fragment.hasView()) {
                                recyclerView!!.smoothScrollToPosition(0)
                            }
                        }, 100)

                        // preload next page
                        loadPage(true, false, false)
                    }
                }) { throwable ->
                    if (request == requestId) showError(PosFail.fromThrowable(throwable))
                })
    }

    /**
     * Clears the loading state and stores the failure; the footer then shows the error's title and
     * message until the next success sets error back to null.
     */
    private fun showError(fail: PosFail) {
        AppLogger.logError(TAG, "onErrorReceived: $fail")
        loading = false
        swipeRefreshLayout!!.setRefreshing(false)
        error = fail;

        notifyItemChanged(itemCount - 1)
    }

    private fun applyResponseToItems(data: GetFilteredActsResponse, reset: Boolean) {
        val hasActs = data.acts != null
        // Number of act rows now shown, which is the whole list minus the header and footer.
        val dataSize = items.size - 2;

        if (isOnFirstPage) {
            // A refresh removes every act row and inserts the new ones, and this branch runs even
            // when the response holds no acts, which leaves an empty list.
            if (reset) {
                items.clear()
                items.add(headerItem)

                notifyItemRangeRemoved(1, dataSize);

                var count = addActs(data)
                items.add(footerItem)

                notifyItemRangeInserted(1, count);

            } else if (hasActs) {
                // The footer is taken off, the acts are appended, and the footer is put back, so
                // the new rows land just before it at position dataSize + 1.
                items.removeAt(items.size - 1)
                var count = addActs(data)
                items.add(footerItem)

                notifyItemRangeInserted(dataSize + 1, count);
            }
        } else if (hasActs) {
            items.removeAt(items.size - 1)

            var count = addActs(data)
            items.add(footerItem)

            notifyItemRangeInserted(dataSize + 1, count);
        }
    }

    private fun addActs(data: GetFilteredActsResponse): Int {
        // A null act list adds nothing and returns 0, so the insert notices above then cover an
        // empty range.
        val acts = data.acts ?: return 0
        acts.map { act -> ListItem(ItemType.ACT, act) }.toCollection(items)
        return acts.size
    }

    fun setFilter(params: InventoryActFilterWrapper) {
        filterWrapper = params
        // The flag is cleared so that refresh is not skipped while an older request is still in
        // flight; that older reply is then dropped by the requestId check.
        loading = false
        refresh()
    }

    override fun getItemId(position: Int): Long {
        val item = items[position]

        return if (item.type == ItemType.ACT) {
            val act = item.act!!
            // Two rows with the same actId would get the same id; the observer's actId match keeps
            // updates to a listed act from adding a second row.
            act.actId!!.hashCode().toLong()
        } else {
            item.type.hashCode().toLong()
        }
    }

    /**
     * For example, with 30 rows, position 21 gives 9 and counts as near the end, while position 20
     * gives 10 and does not.
     */
    private fun isNearEnd(position: Int, count: Int) = (count - position) < 10

    open class ItemViewHolder(itemView: View, protected val adapter: InventoryActAdapter)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * Set by bind; click handlers read it, so a row must be bound before it can be clicked.
         */
        protected lateinit var listItem: ListItem

        open fun bind(listItem: ListItem) {
            this.listItem = listItem
        }

        fun <T : View> findView(@IdRes resId: Int): T? {
            return itemView.findViewById(resId)
        }

        fun onDetach() {}

        fun onAttach() {}
    }

    /**
     * Each row type pairs its layout with a factory for its holder; the ordinal is used as the
     * RecyclerView view type.
     */
    enum class ItemType(
            @get:LayoutRes val layout: Int,
            val funcCreate: Func2<View, InventoryActAdapter, ItemViewHolder>
    ) {
        FOOTER(R.layout.li_footer, Func2 { view, adapter -> FooterViewHolder(view, adapter) }),
        HEADER(R.layout.li_header, Func2 { view, adapter -> HeaderViewHolder(view, adapter) }),
        ACT(R.layout.inventory_li_act, Func2 { view, adapter -> ActViewHolder(view, adapter) });

        companion object {
            private val cValues = values()

            fun fromOrdinal(ordinal: Int): ItemType? {
                return cValues.find { it.ordinal == ordinal }
            }
        }
    }

    class FooterViewHolder(itemView: View, adapter: InventoryActAdapter)
        : ItemViewHolder(itemView, adapter) {

        private val label: TextView = itemView.findViewById(android.R.id.text1)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)

        init {
            itemView.minimumHeight = DeviceUtils.dpToPx(72f)
        }

        override fun bind(listItem: ListItem) {
            super.bind(listItem)

            // The end state wins over an error, and an error wins over the plain loading or idle
            // state.
            val isAllLoaded = adapter.hasReachedEnd

            when {
                isAllLoaded -> {
                    progressBar.visibility = View.GONE
                    // With only the header and footer left, the footer shows "no results";
                    // otherwise it stays hidden at the end of the list.
                    if (adapter.items.size <= adapter.pageSize) {
                        label.visibility = View.VISIBLE
                        label.setText(R.string.no_results)
                    } else {
                        label.visibility = View.GONE
                    }
                }

                adapter.error != null -> {
                    // INVISIBLE keeps the progress bar's space, so the footer keeps its height
                    // while the error text is shown.
                    progressBar.visibility = View.INVISIBLE

                    label.apply {
                        visibility = View.VISIBLE

                        val error = adapter.error!!
                        val errorDescription = error.getErrorDescription(itemView.context)
                        text = "${errorDescription.title}\n${errorDescription.message}"
                    }
                }

                else -> {
                    // When no error and no end state hold, the footer shows only the progress bar
                    // while a request runs and is otherwise blank.
                    progressBar.visibility = if (adapter.loading) View.VISIBLE else View.INVISIBLE
                    label.visibility = View.GONE
                }
            }
        }
    }

    class HeaderViewHolder(itemView: View, adapter: InventoryActAdapter)
        : ItemViewHolder(itemView, adapter) {

        override fun bind(listItem: ListItem) {
            super.bind(listItem)
        }
    }

    class ActViewHolder(itemView: View, adapter: InventoryActAdapter)
        : ItemViewHolder(itemView, adapter) {

        /**
         * Each view is looked up as nullable, and bind skips any view that the layout does not
         * have.
         */
        private val actNumberLabel = findView<TextView>(R.id.act_number_label)
        private val actInfoLabel = findView<TextView>(R.id.act_info_label)

        private val createdView = findView<TextView>(R.id.created)
        private val executedView = findView<TextView>(R.id.executed)
        private val typeView = findView<TextView>(R.id.type)
        private val amountView = findView<TextView>(R.id.amount)
        private val vendorView = findView<TextView>(R.id.vendor)
        private val employeeView = findView<TextView>(R.id.employee)

        init {
            itemView.setOnClickListener {
                // Clicking opens the act of the row as it was last bound.
                val act = listItem.act!!
                adapter.fragment.openAct(act)
            }
        }

        override fun bind(listItem: ListItem) {
            super.bind(listItem)

            listItem.act?.let { act ->

                updateSelection()

                actNumberLabel?.text = act.numberSafe
                // The info line is the created date, then the applied date if the act was
                // executed, then a new line with the vendor name, then " / " and the creator's
                // name. It ends as one span, with the type and a bold amount first and this text
                // after it in a dim 14 dp style.
                actInfoLabel?.text = Formatter.formatDateTime(act.created, true, false, false).let { createString ->
                    val executeString = if (act.executed != null) {
                        val date = Formatter.formatDateTime(act.executed, true, true, false)
                        createString + " " + DeviceUtils.getString(R.string.inventory_list_applied_template, date)
                    } else {
                        createString
                    }

                    executeString.let { s ->
                        var s = s + "\n"

                        if (act.vendorName != null) {
                            s = s + act.vendorName!!
                        }

                        if (act.createdBy != null) {
                            if (act.vendorName != null) {
                                s += " / "
                            }

                            s += act.createdBy!!.getFullNameSafe()
                        }
                        SpannableTextBuilder()
                                .appendText(act.type.getLocName())
                                .pushSpan(TypefaceCache.getTypefaceSpan(itemView.context, "sans-serif-medium", Typeface.BOLD, R.color.text_black))
                                .appendText(" " + Formatter.formatAmount(act.amount) + "\n")
                                .popSpan()
                                .pushSpan(TypefaceCache.getTypefaceSpan(itemView.context, "sans-serif", Typeface.NORMAL, R.color.text_black_dim))
                                .pushSpan(AbsoluteSizeSpan(14, true))
                                .appendText(s)
                                .build()
                    }
                }

                // possible ui elements
                createdView?.text = Formatter.formatDateTime(act.created, true, false, false)
                executedView?.text = Formatter.formatDateTime(act.executed, true, false, false)

                typeView?.text = act.type.getLocName()

                // Transfer and Audit acts hide the amount; INVISIBLE rather than GONE keeps the
                // layout's space for it.
                if (act.type == InventoryActType.Transfer || act.type == InventoryActType.Audit) {
                    amountView?.visibility = View.INVISIBLE
                } else {
                    amountView?.visibility = View.VISIBLE
                    amountView?.text = Formatter.formatAmount(act.amount)
                }

                vendorView?.text = act.vendorName ?: ""

                employeeView?.let { text ->
                    val createdBy = act.createdBy
                    val executedBy = act.executedBy

                    // Both names are shown, on two lines, only when the act has an executor whose
                    // userId differs from the creator's; otherwise only the creator is shown.
                    val createdName = when {
                        createdBy == null -> ""
                        executedBy != null && createdBy.userId != executedBy.userId ->  createdBy.getFullNameSafe() + ",\n" + executedBy.getFullNameSafe()
                        else -> createdBy.getFullNameSafe() ?: ""
                    }

                    text.text = createdName
                }
            }
        }

        fun updateSelection() {
            val act = listItem.act!!
            // A row is marked selected when its act id matches selectedActId.
            itemView.isSelected = act.actId == adapter.selectedActId
        }
    }

    /**
     * act is var so that the update notification can swap in a newer copy of the same act without
     * making a new row.
     */
    class ListItem(val type: ItemType, var act: InventoryAct?)

    companion object {
        private var TAG = "InventoryActAdapter"
    }
}
