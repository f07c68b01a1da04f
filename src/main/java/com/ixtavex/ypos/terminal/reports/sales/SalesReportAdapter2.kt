/*
 * Turns a sales-by-menu-item report into a flat RecyclerView list: a summary block on tablets, a
 * header row, one row per sales entry, and collapsible item rows under category rows. showReport
 * rebuilds the whole list. Tapping a category row calls toggle, which splices its item rows in or
 * out right after that row and animates the chevron of the on-screen category holder. View types
 * are ListItemType ordinals, and each enum constant carries the lambda that builds its view
 * holder. The attached RecyclerView is held only between attach and detach, and only for finding
 * that on-screen holder.
 */
package com.ixtavex.ypos.terminal.reports.sales

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder
import com.ixtavex.ypos.terminal.common.ui.ViewUtils
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.inflateChild
import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.core.models.MenuCategoriesSalesDetails
import com.ixtavex.ypos.terminal.core.models.MenuItemSalesDetails
import com.ixtavex.ypos.terminal.core.models.SalesByMenuItemReport
import com.ixtavex.ypos.terminal.reports.views.ReportRows
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment.ReportSummary

class SalesReportAdapter2(private val reportsFragment: ReportsFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Non-null only while attached. refreshCategoryRow needs it to reach bound view holders; while
     * it is null, chevrons are not animated.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Item rows of an expanded category sit directly after its category row and run up to the next
     * category row or the end of the list, which is the layout toggle relies on.
     */
    private val items = ArrayList<SalesReportAdapter2.ListItem>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createItemViewHolder only builds SalesItemViewHolder subclasses.
        bindItem(holder as SalesItemViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal goes back to RecyclerView and is decoded through cValues in
        // createItemViewHolder, so both sides index the same enum order.
        return items[position].type.ordinal
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): SalesItemViewHolder {
        // viewType is an ordinal from getItemViewType; for example, 3 selects CATEGORY with the
        // current enum order.
        return ListItemType.cValues[viewType].createViewHolder(parent, this)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun bindItem(holder: SalesItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Every row is created anew with expanded false, so any expansion from before is lost.
     */
    fun showReport(salesReport: SalesByMenuItemReport) {
        val newItems = ArrayList<ListItem>()
        if (DeviceUtils.isTablet()) {
            newItems.add(ListItem(ReportSummary(salesReport)))
        }
        newItems.add(ListItem.makeHeader())
        salesReport.sales?.let {
            for (salesDetails in it) {
                newItems.add(ListItem(salesDetails))
            }
        }
        // With a null or empty sales list, the summary and header rows are dropped too, and the
        // empty row is the only row.
        if (salesReport.sales.isNullOrEmpty()) {
            newItems.clear()
            newItems.add(ListItem.makeEmpty())
        }
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * expanded is flipped before the work, so collapse is true when the row was expanded and its
     * children must be removed.
     */
    private fun toggle(listItem: ListItem) {
        val collapse = listItem.expanded
        listItem.expanded = !collapse
        // Only CategoryViewHolder clicks reach here, so the row always carries a category.
        val details = listItem.category!!
        // ListItem does not override equals, so this finds this exact row object.
        val startIndex = items.indexOf(listItem)
        if (collapse) {
            // Remove the rows up to the next category (or the end of the list)
            val endIndex = (startIndex + 1 until items.size).firstOrNull {
                items[it].type === ListItemType.CATEGORY
            } ?: items.size
            // subList is a view of items, so clearing it removes the rows from items; for example,
            // a category at 2 and the next at 6 remove rows 3 to 5, and count is 3.
            val list = items.subList(startIndex + 1, endIndex)
            val count = list.size
            list.clear()
            // The holder already sees the new expanded value, so the chevron animates toward the
            // collapsed angle.
            refreshCategoryRow(details)
            notifyItemRangeRemoved(startIndex + 1, count)
        } else {
            // Each menu item is followed by its related items, which are marked indented.
            val newItems = ArrayList<ListItem>()
            details.menuItemSales?.let {
                for (menuItemSales in it) {
                    newItems.add(ListItem(menuItemSales))
                    menuItemSales.relatedItems?.let {
                        for (relatedItemSales in it) {
                            newItems.add(ListItem(relatedItemSales, true))
                        }
                    }
                }
            }
            // For example, a category at index 2 with four new rows puts them at indices 3 to 6,
            // matching the range that is notified.
            items.addAll(startIndex + 1, newItems)
            refreshCategoryRow(details)
            notifyItemRangeInserted(startIndex + 1, newItems.size)
        }
    }

    /**
     * Only the first on-screen CategoryViewHolder with an equal category is animated. If that row
     * is scrolled away, nothing happens here, and its next bind sets the rotation directly from
     * expanded.
     */
    private fun refreshCategoryRow(details: MenuCategoriesSalesDetails) {
        recyclerView?.let {
            for (i in 0 until it.childCount) {
                val viewHolder = it.getChildViewHolder(it.getChildAt(i))
                if (viewHolder is CategoryViewHolder) {
                    if (viewHolder.listItem.category == details) {
                        viewHolder.animateChevron()
                        return
                    }
                }
            }
        }
    }

    class CategoryViewHolder(itemView: View, adapter: SalesReportAdapter2) : SalesItemViewHolder(itemView, adapter) {

        private val chevronIcon = findView<ImageView>(R.id.chevron)
        private val categoryNameLabel = findView<TextView>(R.id.category_name)

        init {
            // bind sets listItem before the row is shown, so a click always finds it set.
            itemView.setOnClickListener { adapter.toggle(listItem) }
        }

        override fun bind(salesListItem: SalesReportAdapter2.ListItem) {
            super.bind(salesListItem)
            val details = listItem.category!!
            categoryNameLabel.text = details.nameSafe
            // 270 degrees means expanded and 90 means collapsed; the angle is set without
            // animation, so recycled holders show the right state at once.
            chevronIcon.rotation = if (listItem.expanded) 270f else 90f
        }

        fun animateChevron() {
            // Ends at the same angle bind would set, so a later rebind causes no jump.
            chevronIcon.animate().rotation(if (listItem.expanded) 270f else 90f).start()
        }

    }

    class ItemViewHolder(itemView: View, adapter: SalesReportAdapter2) : SalesItemViewHolder(itemView, adapter) {

        private val label = itemView.findViewById<TextView>(R.id.textview_label)!!
        private val value = itemView.findViewById<TextView>(R.id.textview_value)!!

        override fun bind(li: SalesReportAdapter2.ListItem) {
            super.bind(li)
            val details = li.item!!
            // Related items are indented by 24 dp, converted to pixels; other rows reset the
            // padding because holders are reused.
            val paddingStart = if (li.indented) dpToPx(24) else 0
            label.setPadding(paddingStart, 0, 0, 0)
            label.text = details.fancyName
            value.text = details.fancyPrice
        }

    }

    class HeaderViewHolder(itemView: View, adapter: SalesReportAdapter2) : SalesItemViewHolder(itemView, adapter) {

        init {
            itemView.findViewById<TextView>(R.id.textview_label).setText(R.string.name)
            itemView.findViewById<TextView>(R.id.textview_value).setText(R.string.quantity)
        }

    }

    class EmptyViewHolder(itemView: View, adapter: SalesReportAdapter2) : SalesItemViewHolder(itemView, adapter)

    class MetaInfoViewHolder(itemView: View, adapter: SalesReportAdapter2) : SalesItemViewHolder(itemView, adapter) {

        /**
         * Records whether an earlier bind has already added summary rows to this layout.
         */
        private var bound = false

        override fun bind(salesListItem: SalesReportAdapter2.ListItem) {
            super.bind(salesListItem)

            // Summary rows are appended to the layout, so rows from an earlier bind are removed
            // first.
            if (bound) {
                (itemView as LinearLayout).removeAllViews()
            }

            bound = true

            val layoutReportHeaderRows = itemView as LinearLayout
            val reportRows = ReportRows(layoutReportHeaderRows)
            // Only METAINFO rows reach this holder, and they always carry a summary.
            val reportSummary = salesListItem.metaInfo!!
            reportRows.addMetaInfo(reportSummary)
        }

    }

    abstract class SalesItemViewHolder(itemView: View, private val adapter: SalesReportAdapter2) : BaseViewHolder(itemView) {

        /**
         * Reading this before the first bind throws.
         */
        lateinit var listItem: ListItem

        open fun bind(salesListItem: ListItem) {
            listItem = salesListItem
        }

    }

    /**
     * The type decides which payload is set: category for CATEGORY, item for ITEM, metaInfo for
     * METAINFO, and none for HEADER and EMPTY.
     */
    class ListItem private constructor(val type: ListItemType) {
        /**
         * Read and flipped only for CATEGORY rows.
         */
        var expanded = false
        var category: MenuCategoriesSalesDetails? = null
            private set
        var item: MenuItemSalesDetails? = null
            private set
        var indented = false
            private set
        var metaInfo: ReportSummary? = null
            private set

        constructor(cat: MenuCategoriesSalesDetails) : this(ListItemType.CATEGORY) {
            category = cat
        }

        constructor(menuItem: MenuItemSalesDetails, indented: Boolean = false) : this(ListItemType.ITEM) {
            item = menuItem
            this.indented = indented
        }

        constructor(metaInfo: ReportSummary) : this(ListItemType.METAINFO) {
            this.metaInfo = metaInfo
        }

        companion object ListItemFactory {

            fun makeHeader() = ListItem(ListItemType.HEADER)

            fun makeEmpty() = ListItem(ListItemType.EMPTY)

        }
    }

    /**
     * The declaration order fixes the view type numbers, because getItemViewType uses ordinal.
     */
    enum class ListItemType(val createViewHolder: (parent: ViewGroup, adapter: SalesReportAdapter2) -> SalesItemViewHolder) {
        METAINFO({ parent, adapter ->
            MetaInfoViewHolder(LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
            }, adapter)
        }),
        EMPTY({ parent, adapter ->
            EmptyViewHolder(parent.inflateChild(R.layout.report_li_empty), adapter)
        }),
        /**
         * HEADER and ITEM share one layout; the header holder fills its two labels with fixed
         * column titles.
         */
        HEADER({ parent, adapter ->
            HeaderViewHolder(parent.inflateChild(R.layout.report_li_property), adapter)
        }),
        CATEGORY({ parent, adapter ->
            CategoryViewHolder(parent.inflateChild(R.layout.report_li_category), adapter)
        }),
        ITEM({ parent, adapter ->
            ItemViewHolder(parent.inflateChild(R.layout.report_li_property), adapter)
        });

        companion object {
            /**
             * values() returns a new array on each call, so it is cached once for lookups by
             * ordinal.
             */
            val cValues = values()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        ViewUtils.setupRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleared so that later toggles skip chevron animation rather than touch a RecyclerView
        // this adapter no longer serves.
        this.recyclerView = null
    }
}
