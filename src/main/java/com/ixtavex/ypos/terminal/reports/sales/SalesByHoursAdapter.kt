/*
 * Turns a SalesByHoursReport into RecyclerView rows: an optional meta-info block, a column header,
 * and one row per hourly sales entry, or a single empty-state row when there are no sales.
 * submitReport rebuilds the whole row list and tells the adapter that everything changed. Each
 * row's ViewType ordinal is its view type, and onCreateViewHolder maps that number back to the
 * enum constant, whose lambda builds the matching holder. onBindViewHolder then hands the row to
 * that holder's bind.
 */
package com.ixtavex.ypos.terminal.reports.sales

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.ViewUtils
import com.ixtavex.ypos.terminal.common.ui.inflateChild
import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.formatDate
import com.ixtavex.ypos.terminal.core.models.SalesByHours
import com.ixtavex.ypos.terminal.core.models.SalesByHoursReport
import com.ixtavex.ypos.terminal.reports.views.ReportRows
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment.ReportSummary

class SalesByHoursAdapter(private val reportsFragment: ReportsFragment) : RecyclerView.Adapter<SalesByHoursAdapter.BaseViewHolder>() {
    /**
     * Only submitReport replaces this list, and always as a whole; positions index into it for
     * both the view type and the bind.
     */
    private val items: MutableList<SalesListItem> = ArrayList()
    private var recyclerView: RecyclerView? = null

    /**
     * The type is fixed at construction. sales is set only for ITEM_BY_HOUR rows and metaInfo only
     * for METAINFO rows, so header and empty rows carry neither.
     */
    class SalesListItem private constructor(val type: ViewType) {
        var sales: SalesByHours? = null
            private set
        var metaInfo: ReportSummary? = null
            private set

        @Suppress("UNUSED_PARAMETER")
        constructor(salesByHours: SalesByHours, highlighted: Boolean = false) : this(ViewType.ITEM_BY_HOUR) {
            sales = salesByHours
        }

        constructor(metaInfo: ReportSummary) : this(ViewType.METAINFO) {
            this.metaInfo = metaInfo
        }

        companion object {
            fun createHeader(): SalesListItem {
                return SalesListItem(ViewType.HEADER)
            }

            fun createEmpty(): SalesListItem {
                return SalesListItem(ViewType.EMPTY)
            }
        }
    }

    /**
     * The ordinal is turned back into a ViewType by indexing ViewType.values() in
     * onCreateViewHolder. Both use the same constant order at runtime, so reordering the enum
     * keeps them in step.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return item.type.ordinal
    }

    /**
     * Each constant carries the factory for its own holder, so a new row kind needs only a new
     * constant and holder class.
     */
    enum class ViewType(val createViewHolder: (ViewGroup, SalesByHoursAdapter) -> BaseViewHolder) {
        METAINFO({ parent, adapter ->
            MetaInfoViewHolder(LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }, adapter)
        }),
        EMPTY({ parent, adapter ->
            EmptyViewHolder(
                inflateChild(parent, R.layout.report_li_empty),
                adapter
            )
        }),
        HEADER({ parent, adapter ->
            HeaderViewHolder(
                inflateChild(parent, R.layout.report_li_by_hour_header),
                adapter
            )
        }),
        ITEM_BY_HOUR({ parent, adapter ->
            HourlyViewHolder(
                inflateChild(parent, R.layout.report_li_by_hour),
                adapter
            )
        })
    }

    /**
     * Rows are built in a fixed order: meta info when DeviceUtils.showReportMetaInfo() allows it,
     * then the header, then one row per sales entry. For example, three entries with meta info on
     * give five rows.
     */
    fun submitReport(salesByHoursReport: SalesByHoursReport) {
        val itemsNew: MutableList<SalesListItem> = ArrayList()
        if (DeviceUtils.showReportMetaInfo()) {
            val reportSummary = ReportSummary(salesByHoursReport)
            itemsNew.add(SalesListItem(reportSummary))
        }
        itemsNew.add(SalesListItem.createHeader())
        if (salesByHoursReport.sales != null) {
            for (i in salesByHoursReport.sales!!.indices) {
                val item = salesByHoursReport.sales!![i]
                itemsNew.add(SalesListItem(item))
            }
        }
        // When isNullOrEmpty holds for the sales list, everything built so far, including meta
        // info and header, is dropped and the EMPTY row is shown alone.
        if (isNullOrEmpty(salesByHoursReport.sales)) {
            itemsNew.clear()
            itemsNew.add(SalesListItem.createEmpty())
        }
        // The list is built apart and swapped in only at the end, then notifyDataSetChanged is
        // called because no per-item diff is computed.
        items.clear()
        items.addAll(itemsNew)
        notifyDataSetChanged()
    }

    abstract class BaseViewHolder(itemView: View, adapter: SalesByHoursAdapter) : com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder(itemView) {
        lateinit var item: SalesListItem
        private val adapter: SalesByHoursAdapter

        init {
            this.adapter = adapter
        }

        /**
         * Subclasses call super first so item is set. Reading the lateinit item before any bind
         * throws.
         */
        open fun bind(salesListItem: SalesListItem) {
            item = salesListItem
        }
    }

    class HourlyViewHolder : BaseViewHolder {
        private val hourText: TextView
        private val ordersText: TextView
        private val gainText: TextView

        /**
         * The !! makes holder creation fail at once if the inflated layout lacks one of these ids.
         */
        constructor(itemView: View, adapter: SalesByHoursAdapter) : super(itemView, adapter) {
            hourText = itemView.findViewById<TextView>(R.id.textview_hour)!!
            ordersText = itemView.findViewById<TextView>(R.id.textview_orders_qty)!!
            gainText = itemView.findViewById<TextView>(R.id.textview_gain)!!
        }

        override fun bind(li: SalesListItem) {
            super.bind(li)

            // Only ITEM_BY_HOUR rows reach this holder, and those always have sales set, so the !!
            // holds for rows from submitReport.
            val salesByHours = li.sales!!
            // Shows the period as the formatted start and end joined by " - ".
            hourText.text = formatDate(salesByHours.dateStart) + " - " + formatDate(salesByHours.dateEnd)
            ordersText.text = salesByHours.orders.toString() + ""
            gainText.text = "" + salesByHours.amount!!.toInt()
        }
    }

    class HeaderViewHolder : BaseViewHolder {
        /**
         * The labels never depend on the row, so they are set once when the holder is created
         * rather than on every bind.
         */
        constructor(itemView: View, adapter: SalesByHoursAdapter) : super(itemView, adapter) {
            (itemView.findViewById<View>(R.id.textview_hour_label) as TextView).setText(R.string.period)
            (itemView.findViewById<View>(R.id.textview_orders_label) as TextView).setText(R.string.orders)
            (itemView.findViewById<View>(R.id.textview_gain_label) as TextView).setText(R.string.income)
        }
    }

    class MetaInfoViewHolder : BaseViewHolder {
        // Set once meta info rows have been added to the layout
        private var metaInfoShown = false

        constructor(itemView: View, adapter: SalesByHoursAdapter) : super(itemView, adapter) {}

        override fun bind(salesListItem: SalesListItem) {
            super.bind(salesListItem)
            // Rows from an earlier bind are cleared first, so a rebind never appends another copy
            // of the rows to the same layout.
            if (metaInfoShown) {
                (itemView as LinearLayout).removeAllViews()
            }
            // Set after any clearing so that the next bind of this holder knows there are rows to
            // remove.
            metaInfoShown = true
            val linearLayout = itemView as LinearLayout
            val reportRows = ReportRows(linearLayout)
            reportRows.addMetaInfo(salesListItem.metaInfo!!)
        }
    }

    class EmptyViewHolder(itemView: View, adapter: SalesByHoursAdapter) : BaseViewHolder(itemView, adapter)

    /**
     * Keeps the attached RecyclerView and applies the shared ViewUtils setup each time the adapter
     * is attached. The reference is cleared on detach.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        ViewUtils.setupRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        ViewType.values()[viewType].createViewHolder(parent, this)

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val salesListItem = items[position]
        holder.bind(salesListItem)
    }
}
