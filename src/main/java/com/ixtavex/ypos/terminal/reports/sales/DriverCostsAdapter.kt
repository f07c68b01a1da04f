/*
 * Turns a driver-costs report into a flat, expandable list for a RecyclerView. setReport builds
 * the top-level rows: a summary row on tablets, a header, then one row per driver. Tapping a
 * driver or zone row inserts its child rows in place, or removes them. Each row is a ListItem
 * whose ItemType ordinal serves as the view type, and that enum constant's lambda builds the
 * matching holder. Holders call back into toggle, which edits the shared items list and sends
 * range notifications, while the attached RecyclerView reference is used to animate chevrons on
 * visible rows.
 */
package com.ixtavex.ypos.terminal.reports.sales

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder
import com.ixtavex.ypos.terminal.common.ui.ViewUtils
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.inflateChild
import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.getString
import com.ixtavex.ypos.terminal.common.util.isTablet
import com.ixtavex.ypos.terminal.core.models.DriverCosts
import com.ixtavex.ypos.terminal.core.models.DriverCostsReport
import com.ixtavex.ypos.terminal.core.models.ZoneDetails
import com.ixtavex.ypos.terminal.reports.views.ReportRows
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment.ReportSummary
import java.math.BigDecimal

class DriverCostsAdapter(private val reportsFragment: ReportsFragment): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set only while attached; the chevron scans in refreshDriverRow and refreshZoneRow do nothing
     * while it is null.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Backs every adapter position; expanded children sit directly after their parent row, which
     * toggle relies on when it inserts and removes them.
     */
    private val items = mutableListOf<ListItem>()

    /**
     * Rebuilds the whole list, so any expanded state is dropped, and issues a full data-set
     * change.
     */
    fun setReport(driverCostsReport: DriverCostsReport) {
        val list = mutableListOf<ListItem>()
        if (isTablet()) {
            list.add(ListItem(ReportSummary(driverCostsReport)))
        }
        list.add(ListItem.headerItem())
        driverCostsReport.driverCosts?.forEach {
            list.add(ListItem.driverItem(it))
        }
        // Checked after the rows are added, so a null or empty driver list replaces the summary
        // and header too; for example, zero drivers on a tablet gives one empty row, not two rows.
        if (driverCostsReport.driverCosts.isNullOrEmpty()) {
            list.clear()
            list.add(ListItem.emptyItem())
        }
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal goes out as the view type and createHolder indexes allValues with it, so the
        // two lookups stay consistent only because both use enum order.
        return items[position].type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createHolder only produces ListItemViewHolder subclasses.
        bindHolder(holder as ListItemViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    fun bindHolder(holder: ListItemViewHolder, position: Int) {
        val li = items[position]
        holder.bind(li)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        // viewType is an ordinal from getItemViewType, so it indexes the cached values array
        // directly.
        return ItemType.allValues()[viewType].createViewHolder(parent, this)
    }

    /**
     * Each constant carries the factory for its holder; METAINFO builds a vertical LinearLayout in
     * code, and the others inflate a layout into the parent.
     */
    enum class ItemType(val createViewHolder: (parent: ViewGroup, adapter: DriverCostsAdapter) -> ListItemViewHolder) {
        METAINFO(
            { parent, adapter ->
                val layout = LinearLayout(parent.context).apply {
                    orientation = LinearLayout.VERTICAL
                }
                MetaInfoViewHolder(layout, adapter)
            }),

        EMPTY({ parent, adapter ->   EmptyViewHolder(inflateChild(parent, R.layout.report_li_empty), adapter) }),
        HEADER({ parent, adapter ->   HeaderViewHolder(inflateChild(parent, R.layout.report_li_property), adapter) }),
        DRIVER({ parent, adapter ->  CategoryViewHolder(inflateChild(parent, R.layout.report_li_category), adapter) }),
        ZONE({ parent, adapter ->  ZoneViewHolder(inflateChild(parent, R.layout.report_li_category), adapter) }),
        ITEM({ parent, adapter -> PropertyViewHolder(inflateChild(parent, R.layout.report_li_property), adapter) });

        companion object {
            // cached so that view type lookups do not copy the array each time
            private val cValues = values()

            fun allValues(): Array<ItemType> {
                return cValues
            }
        }
    }

    /**
     * Which fields are set depends on type: driverCosts for DRIVER, zoneDetails for ZONE, label
     * and value for ITEM, metaInfo for METAINFO.
     */
    class ListItem private constructor(val type: ItemType) {
        var driverCosts: DriverCosts? = null
        var zoneDetails: ZoneDetails? = null
        /**
         * Expansion state lives on the item rather than the holder, so it survives holder
         * recycling and is read both by toggle and by chevron binding.
         */
        var expanded = false
        val indented = false
        var label: String? = null
            private set
        var value: BigDecimal? = null
            private set
        var metaInfo: ReportSummary? = null
            private set

        /**
         * Secondary constructors fix the type, so ITEM and METAINFO rows are always built together
         * with the data they need.
         */
        constructor(itemName: String, itemValue: BigDecimal) : this(ItemType.ITEM) {
            label = itemName
            value = itemValue
        }

        constructor(metaInfo: ReportSummary) : this(ItemType.METAINFO) {
            this.metaInfo = metaInfo
        }

        companion object Factory {
            fun headerItem(): ListItem {
                return ListItem(ItemType.HEADER)
            }

            fun driverItem(driverCost: DriverCosts): ListItem {
                val li = ListItem(ItemType.DRIVER)
                li.driverCosts = driverCost
                return li
            }

            fun zoneItem(zoneDetails: ZoneDetails): ListItem {
                val li = ListItem(ItemType.ZONE)
                li.zoneDetails = zoneDetails
                return li
            }

            fun emptyItem(): ListItem {
                return ListItem(ItemType.EMPTY)
            }
        }
    }

    abstract class ListItemViewHolder(itemView: View, private val owner: DriverCostsAdapter) : BaseViewHolder(itemView) {
        /**
         * Assigned in bind before any click can reach toggle through it.
         */
        lateinit var item: ListItem

        /**
         * Overrides must call this so item is set before they read it.
         */
        @CallSuper
        open fun bind(li: ListItem) {
            item = li
        }
    }

    class MetaInfoViewHolder(itemView: View, adapter: DriverCostsAdapter) : ListItemViewHolder(itemView, adapter) {
        /**
         * Records whether the layout already holds rows from an earlier bind.
         */
        private var bound = false
        override fun bind(salesListItem: ListItem) {
            super.bind(salesListItem)

            // Rows from an earlier bind are removed first, so a rebind shows only its own summary.
            if (bound) {
                (itemView as LinearLayout).removeAllViews()
            }
            bound = true
            val layout = itemView as LinearLayout
            // metaInfo is non-null here because METAINFO rows are only created through the
            // ReportSummary constructor.
            ReportRows(layout).addMetaInfo(salesListItem.metaInfo!!)
        }
    }

    class PropertyViewHolder(itemView: View, adapter: DriverCostsAdapter) : ListItemViewHolder(itemView, adapter) {
        private val labelView: TextView = itemView.findViewById(R.id.textview_label)
        private val valueView: TextView = itemView.findViewById(R.id.textview_value)

        override fun bind(li: ListItem) {
            super.bind(li)
            // Indents the label 24dp when indented is set, otherwise no padding.
            labelView.setPadding(if (li.indented) dpToPx(24) else 0, 0, 0, 0)
            labelView.text = li.label
            valueView.text = Formatter.formatAmount(li.value)
        }
    }

    class HeaderViewHolder(itemView: View, adapter: DriverCostsAdapter) : ListItemViewHolder(itemView, adapter) {
        /**
         * Header texts are set once when the holder is created; bind only stores the item.
         */
        init {
            itemView.findViewById<TextView>(R.id.textview_label).setText(R.string.name)
            itemView.findViewById<TextView>(R.id.textview_value).setText(R.string.quantity)
        }
    }

    class CategoryViewHolder(itemView: View, adapter: DriverCostsAdapter) : ListItemViewHolder(itemView, adapter) {
        private val chevron = findView<ImageView>(R.id.chevron)
        private val categoryName = findView<TextView>(R.id.category_name)

        init {
            // The listener reads item at click time, so it toggles whichever row is currently
            // bound to this holder.
            itemView.setOnClickListener {
                adapter.toggle(item)
            }
        }

        override fun bind(li: ListItem) {
            super.bind(li)
            categoryName.text = item.driverCosts!!.driverName
            // Set without animation, 270 degrees expanded and 90 collapsed, so a recycled holder
            // shows the right state at once.
            chevron.rotation = if (item.expanded) 270F else 90F
        }

        fun animateChevron() {
            // Runs after toggle has flipped expanded, so the chevron rotates toward the new state.
            chevron.animate().rotation(if (item.expanded) 270F else null ?: 90F).start()
        }
    }

    class ZoneViewHolder(itemView: View, adapter: DriverCostsAdapter) : ListItemViewHolder(itemView, adapter) {
        private val chevron = findView<ImageView>(R.id.chevron)
        private val categoryName = findView<TextView>(R.id.category_name)

        init {
            itemView.setOnClickListener {
                adapter.toggle(item)
            }
        }

        override fun bind(li: ListItem) {
            super.bind(li)
            categoryName.text = item.zoneDetails!!.zoneName
            chevron.rotation = if (item.expanded) 270F else 90F
        }

        fun animateChevron() {
            chevron.animate().rotation(if (item.expanded) 270F else null ?: 90F).start()
        }
    }

    class EmptyViewHolder(itemView: View, adapter: DriverCostsAdapter) : ListItemViewHolder(itemView, adapter)

    /**
     * Scans only attached children, so an off-screen driver row gets no animation; its rotation is
     * set on its next bind instead.
     */
    private fun refreshDriverRow(driver: DriverCosts) {
        recyclerView?.run {
            for (i in 0 until childCount) {
                getChildViewHolder(getChildAt(i)).run {
                    if (this is CategoryViewHolder) {
                        // Matches with ==, so which row animates depends on DriverCosts equality.
                        if (driver == item.driverCosts) {
                            this.animateChevron()
                        }
                    }
                }
            }
        }
    }

    private fun refreshZoneRow(zone: ZoneDetails) {
        recyclerView?.run {
            for (i in 0 until childCount) {
                getChildViewHolder(getChildAt(i)).run {
                    if (this is ZoneViewHolder) {
                        if (zone == item.zoneDetails) {
                            this.animateChevron()
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips expanded first, then either inserts children right after the row or removes them,
     * keeping items and the RecyclerView notifications in step.
     */
    private fun toggle(listItem: ListItem) {
        val expanding = !listItem.expanded
        listItem.expanded = expanding
        val type = listItem.type
        val driver = listItem.driverCosts
        val zone = listItem.zoneDetails
        // ListItem does not override equals, so indexOf finds this exact instance.
        val itemIndex = items.indexOf(listItem)
        if (expanding) {
            val newItems = mutableListOf<ListItem>()
            // Any other type reaching here is ZONE, since only the driver and zone holders call
            // toggle.
            if (listItem.type == ItemType.DRIVER) {
                newItems.addAll(zoneItems(driver!!.zoneDetails))
                refreshDriverRow(driver)
            } else {
                newItems.addAll(amountItems(zone!!))
                refreshZoneRow(zone)
            }
            // For example, a driver at index 1 with three zones fills indices 2 to 4 and notifies
            // an insert of 3 items starting at 2.
            items.addAll(itemIndex + 1, newItems)
            notifyItemRangeInserted(itemIndex + 1, newItems.size)
        } else {
            // children end at the next row of the same level or at the next driver
            val sub = items.subList(itemIndex + 1, items.size.let {
                // The end is the first later row of the toggled row's type or any DRIVER row, else
                // the list size; for example, collapsing a driver at 1 before ZONE(2), ITEM(3),
                // ZONE(4), DRIVER(5) removes indices 2 to 4, which includes the zone's expanded
                // amount row.
                for (index in itemIndex+1 until items.size) {
                    if (items[index].type == type || items[index].type == ItemType.DRIVER) {
                        return@let index
                    }
                }
                return@let it
            })
            // The size is read before clearing, because the subList view is empty afterwards.
            val size = sub.size
            // subList is a view of items, so clearing it removes those rows from items itself.
            sub.clear()
            notifyItemRangeRemoved(itemIndex + 1, size)
        }
    }

    /**
     * A null zone list yields no children, so expanding such a driver inserts nothing but still
     * flips its chevron.
     */
    private fun zoneItems(driverCosts: List<ZoneDetails>?): List<ListItem> {
        val list = mutableListOf<ListItem>()
        driverCosts?.forEach {
            list.add(ListItem.zoneItem(it))
        }
        return list
    }

    private fun amountItems(driverCosts: ZoneDetails): List<ListItem> {
        val list = mutableListOf<ListItem>()
        // Each zone expands to a single amount row, and amountForFixed must be non-null when the
        // zone is expanded.
        list.add(ListItem(R.string.ypos_amount.getString(), driverCosts.amountForFixed!!))
        return list
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Keeps the reference for the chevron scans and applies the shared RecyclerView setup.
        this.recyclerView = recyclerView
        ViewUtils.setupRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleared so the chevron scans stop reaching a RecyclerView this adapter no longer belongs
        // to.
        this.recyclerView = null
    }
}
