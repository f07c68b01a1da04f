/*
 * Builds the row lists for three reports in a RecyclerView: deleted items, deleted items grouped
 * by employee, and sales by category with modifiers. Each show method turns a report model into a
 * flat list of ListItem rows and replaces the adapter's whole list. Every row carries an ItemType
 * whose ordinal serves as the view type and whose lambda creates the matching view holder.
 * Expandable holders register click listeners that call the adapter's toggle methods, which splice
 * child rows into or out of the flat list directly below the clicked row and then animate that
 * row's chevron. Nesting exists only as each row's indent value, which the category, item and
 * sales collapse scans use to find where a row's children end.
 */
package com.ixtavex.ypos.terminal.reports.sales

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.configure
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.inflateChild
import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.ui.setIndent
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.getString
import com.ixtavex.ypos.terminal.common.util.isTablet
import com.ixtavex.ypos.terminal.core.models.DeletedCategory
import com.ixtavex.ypos.terminal.core.models.DeletedCategoryItem
import com.ixtavex.ypos.terminal.core.models.DeletedItemsByEmployeeReport
import com.ixtavex.ypos.terminal.core.models.DeletedItemsReport
import com.ixtavex.ypos.terminal.core.models.DeletedReportEmployeeInfo
import com.ixtavex.ypos.terminal.core.models.SalesByCategoryWithModifiersDetails
import com.ixtavex.ypos.terminal.core.models.SalesByCategoryWithModifiersReport
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment
import com.ixtavex.ypos.terminal.reports.views.ReportRows
import java.math.BigDecimal

/**
 * The items list is the single source of truth for the rows; the show methods replace it
 * wholesale, while the toggle methods edit it in place and send range notifications, so expand and
 * collapse animate instead of redrawing everything.
 */
class ReportAdapter(private val reportsFragment: ReportsFragment)
    : RecyclerView.Adapter<ReportAdapter.BaseViewHolder>()
{
    //
    // Inner Types
    //

    class ListItem private constructor(val type: ItemType)
    {
        //
        // Constructors
        //

        constructor(metaInfo: ReportsFragment.ReportSummary)
            : this(ItemType.METAINFO)
        {
            // metaInfo has a private setter, so this constructor is the only way to fill it, and
            // MetaInfoViewHolder later reads it with !!.
            this.metaInfo = metaInfo
        }

        /**
         * Plain two-column LIST_ITEM row; PropertyRowViewHolder shows itemName and itemValue
         * exactly as given, with no formatting.
         */
        constructor(itemName: String, itemValue: String)
            : this(ItemType.LIST_ITEM)
        {
            this.itemName = itemName
            this.itemValue = itemValue
        }

        /**
         * Same LIST_ITEM row, but the amount is formatted once here with Formatter.formatAmount,
         * so binding only copies strings. Used for the total lines and for categories that have no
         * items.
         */
        constructor(itemName: String, itemValue: BigDecimal)
            : this(ItemType.LIST_ITEM)
        {
            this.itemName = itemName
            this.itemValue = Formatter.formatAmount(itemValue)
        }

        //
        // Inner Types
        //

        class ListItemFactory
        {
            // Row that replaces a report's whole content when there is nothing to list; its holder
            // only stores the item.
            fun emptyItem() : ListItem
            {
                return ListItem(ItemType.EMPTY)
            }

            // The column captions are set once in ItemHeaderViewHolder's init, so this row carries
            // no data.
            fun headerItem(): ListItem
            {
                return ListItem(ItemType.HEADER)
            }

            // Starts collapsed, since expanded defaults to false; toggleEmployee builds the
            // employee's sections only when the row is clicked. indent stays 0 because the
            // employee collapse scan looks for the next EMPLOYEE row, not at indent.
            fun employeeItem(deletedByEmployeeInfo: DeletedReportEmployeeInfo): ListItem
            {
                return ListItem(ItemType.EMPLOYEE).apply {
                    employee = deletedByEmployeeInfo
                }
            }

            // indent stays 0 and indented stays false, so the name gets no padding, and
            // toggleDeletedCategory's collapse stops at the first following row whose indent is 0
            // or less.
            fun deletedCategoryItem(deletedCategory: DeletedCategory): ListItem
            {
                return ListItem(ItemType.DELETED_CATEGORY).apply {
                    this.deletedCategory = deletedCategory
                }
            }

            // Expandable row for an item that has related items; indent scales both the chevron
            // offset and the name padding by 24 dp per level.
            fun deletedItemItem(deletedCategoryItem: DeletedCategoryItem, indent: Int): ListItem
            {
                return ListItem(ItemType.DELETED_CATEGORY_ITEM).apply {
                    this.deletedItem = deletedCategoryItem
                    this.indent = indent
                    this.indented = true
                }
            }

            // Non-expandable DELETED_ITEM row that ItemRowViewHolder shows as name, quantity,
            // price and amount; it takes the same model type as the expandable row above.
            fun deletedItemRelatedItem(deletedCategoryItem: DeletedCategoryItem, indent: Int): ListItem
            {
                return ListItem(ItemType.DELETED_ITEM).apply {
                    this.deletedItem = deletedCategoryItem
                    this.indent = indent
                    this.indented = true
                }
            }

            // Leaf sales row. The category name and formatted total are copied into the generic
            // itemName and itemValue fields, so PropertyViewHolder can show the row like any other
            // two-column property.
            fun salesItem(salesByCategoryItem: SalesByCategoryWithModifiersDetails,
                          indentation: Int)
                : ListItem
            {
                return ListItem(ItemType.ITEM).apply {
                    this.itemName = salesByCategoryItem.categoryName
                    this.itemValue = Formatter.formatAmount(
                        salesByCategoryItem.totalSales)
                    this.indent = indentation
                    this.indented = true
                }
            }

            // Keeps the whole model rather than strings, because toggleSalesDetails needs its
            // categories to build the child rows.
            fun salesDetailsItem(salesByCategoryItem: SalesByCategoryWithModifiersDetails,
                                 indentation: Int): ListItem
            {
                return ListItem(ItemType.CATEGORY_ITEM).apply {
                    this.salesDetails = salesByCategoryItem
                    this.indent = indentation
                    this.indented = true
                }
            }

            // The buildListItems methods pass paid = false for the not printed section and true
            // for the printed one, which selects the before or after precheck-print text.
            fun checkTypeItem(amount: BigDecimal, paid: Boolean) : ListItem
            {
                return ListItem(ItemType.CHECK_TYPE).apply {
                    itemValue = Formatter.formatAmount(amount)

                    extraValue = if (paid)
                    {
                        R.string.after_precheck_print.getString()
                    }
                    else
                    {
                        R.string.before_precheck_print.getString()
                    }
                }
            }
        }

        //
        // Properties
        //

        var employee: DeletedReportEmployeeInfo? = null
        /**
         * Set only on DELETED_CATEGORY rows; CategoryViewHolder and toggleDeletedCategory read it
         * with !!.
         */
        var deletedCategory: DeletedCategory? = null
        /**
         * Set on both DELETED_CATEGORY_ITEM and DELETED_ITEM rows, whose holders read it with !!.
         */
        var deletedItem: DeletedCategoryItem? = null
        /**
         * Set only on CATEGORY_ITEM rows; SalesDetailsViewHolder and toggleSalesDetails read it
         * with !!.
         */
        var salesDetails: SalesByCategoryWithModifiersDetails? = null
        var itemName: String? = null
        var itemValue: String? = null
        var extraValue: String? = null
        /**
         * Nesting depth. Padding is indent * 24 dp, and a row at indent 1 owns every following row
         * up to the first one with indent 1 or less.
         */
        var indent = 0
        /**
         * The toggle methods flip this before changing the list; holders read it to choose a
         * chevron angle of 270 when expanded and 90 when collapsed.
         */
        var expanded = false
        /**
         * Gates the name padding: when false the padding is 0 whatever indent holds.
         */
        var indented = false
        var metaInfo: ReportsFragment.ReportSummary? = null
            private set

        //
        // Companion Object
        //

        companion object
        {
            // One shared factory instance; it holds no state of its own.
            val factory = ListItemFactory()
        }
    }

    /**
     * Each entry pairs a row kind with the lambda that builds its holder. getItemViewType returns
     * the ordinal and onCreateViewHolder indexes values() with it, so the two always agree
     * whatever order the entries are in.
     */
    enum class ItemType(val createViewHolder: (ViewGroup, ReportAdapter) -> BaseViewHolder)
    {
        /**
         * Built in code instead of inflated: a bare vertical LinearLayout that MetaInfoViewHolder
         * fills with ReportRows on each bind.
         */
        METAINFO ({parent, adapter ->
            val linearLayout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
            }
            val holderView: View = linearLayout
            MetaInfoViewHolder(holderView, adapter)
        }),
        EMPTY ({parent, adapter ->
            EmptyViewHolder(inflateChild(
                    parent, R.layout.report_li_empty), adapter)
        }),
        HEADER ({parent, adapter ->
            ItemHeaderViewHolder(inflateChild(
                    parent, R.layout.report_li_deleted_header), adapter)
        }),
        CATEGORIES_HEADER({parent, adapter ->
            PropertyHeaderViewHolder(inflateChild(
                    parent, R.layout.report_li_property), adapter)
        }),
        CHECK_TYPE ({parent, adapter ->
            CheckTypeHeaderViewHolder(inflateChild(
                    parent, R.layout.report_li_check_type_header), adapter)
        }),
        EMPLOYEE ({parent, adapter ->
            EmployeeViewHolder(inflateChild(
                    parent, R.layout.report_li_employee_sales), adapter)
        }),
        /**
         * DELETED_CATEGORY, DELETED_CATEGORY_ITEM and CATEGORY_ITEM all inflate the same layout
         * with a chevron; they differ only in holder class, in the model field that holder reads
         * and in the toggle method it calls.
         */
        DELETED_CATEGORY ({parent, adapter ->
            CategoryViewHolder(inflateChild(
                    parent, R.layout.report_li_category_item), adapter)
        }),
        DELETED_CATEGORY_ITEM ({parent, adapter ->
            DeletedItemViewHolder(inflateChild(
                    parent, R.layout.report_li_category_item), adapter)
        }),
        CATEGORY_ITEM ({parent, adapter ->
            SalesDetailsViewHolder(inflateChild(
                    parent, R.layout.report_li_category_item), adapter)
        }),
        DELETED_ITEM ({parent, adapter ->
            ItemRowViewHolder(inflateChild(
                    parent, R.layout.report_li_deleted_item), adapter)
        }),
        /**
         * ITEM and LIST_ITEM inflate the same property layout and show the same two fields; only
         * the holder class differs.
         */
        ITEM ({parent, adapter ->
            PropertyViewHolder(inflateChild(
                    parent, R.layout.report_li_property), adapter)
        }),
        LIST_ITEM ({parent, adapter ->
            PropertyRowViewHolder(inflateChild(
                    parent, R.layout.report_li_property), adapter)
        });

        //
        // Companion Object
        //

        companion object {

            /**
             * values() returns a new array on each call, so the array is cached once and handed to
             * every onCreateViewHolder call.
             */
            private val cValues = values()

            fun getValues(): Array<ItemType>
            {
                return cValues
            }
        }
    }

    /**
     * listItem is lateinit and set only in bind, so the click listeners that read it depend on the
     * holder having been bound before it is clicked.
     */
    abstract class BaseViewHolder(itemView: View,
                                  private val adapter: ReportAdapter)
        : com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder(itemView)
    {
        //
        // Properties
        //

        lateinit var listItem: ListItem

        //
        // Methods
        //

        open fun bind(salesListItem: ListItem)
        {
            // Subclasses call super.bind first because they read listItem immediately afterwards.
            this.listItem = salesListItem
        }
    }

    /**
     * Holder for an expandable deleted category; a click passes the currently bound row to
     * toggleDeletedCategory.
     */
    class CategoryViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        private val chevron = findView<ImageView>(
                R.id.chevron)
        private val nameLabel = itemView.findViewById<TextView>(
                R.id.category_name)!!
        private val totalLabel = itemView.findViewById<TextView>(
                R.id.category_value)!!

        init
        {
            // listItem is read when the click happens, so a recycled holder toggles whichever row
            // it is bound to at that moment.
            itemView.setOnClickListener {
                adapter.toggleDeletedCategory(listItem)
            }
        }

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)

            // A flat 24 dp when indented, whatever the indent level.
            nameLabel.setPadding(if (listItem.indented) dpToPx(24) else 0, 0, 0, 0)

            val category = listItem.deletedCategory!!

            nameLabel.text = category.name
            totalLabel.text = Formatter.formatAmount(category.totalAmount)
            // Rotation is set directly from expanded, without animation, so a holder bound after
            // scrolling shows the current state even when refreshCategoryHolder could not find it
            // on screen.
            chevron.rotation = if (listItem.expanded) 270f else 90f
        }

        /**
         * Called by refreshCategoryHolder after expanded has been flipped, so the animation runs
         * toward the new state, e.g. from 90 to 270 when opening.
         */
        fun rotateChevron()
        {
            chevron.animate()
                .rotation(if (listItem.expanded) 270f else 90f)
                .start()
        }
    }

    /**
     * Section header for the printed or not printed block: a fixed amount caption plus the
     * section's total and its check-type text.
     */
    class CheckTypeHeaderViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        //
        // Properties
        //

        private var amountLabel: TextView? = null
        private var checkTypeView: TextView? = null

        //
        // Construction
        //

        init
        {
            // The caption never changes, so it is set once at creation rather than on every bind.
            itemView.findViewById<TextView>(R.id.textview_name_label).setText(
                    R.string.ypos_amount)
            amountLabel = itemView.findViewById<TextView>(
                    R.id.textview_amount_label)
            checkTypeView = itemView.findViewById<TextView>(
                    R.id.check_type)
        }

        //
        // Methods
        //

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)
            amountLabel!!.text = salesListItem.itemValue
            checkTypeView!!.text = salesListItem.extraValue
        }
    }

    /**
     * Holder for a deleted item that has related items; a click calls toggleDeletedItem with the
     * bound row.
     */
    class DeletedItemViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        private val chevron = findView<ImageView>(
                R.id.chevron)
        private val nameLabel = itemView.findViewById<TextView>(
                R.id.category_name)!!
        private val amountLabel = itemView.findViewById<TextView>(
                R.id.category_value)!!

        init
        {
            itemView.setOnClickListener {
                adapter.toggleDeletedItem(listItem)
            }
        }

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)

            val deletedItem = listItem.deletedItem

            // Chevron and name both shift by 24 dp per level; at indent 2 that is dpToPx(48).
            chevron.setIndent(dpToPx(listItem.indent * 24))
            nameLabel.setPadding(if (listItem.indented)
                dpToPx(listItem.indent * 24) else 0, 0, 0, 0)
            nameLabel.text = listItem.deletedItem!!.name
            amountLabel.text = Formatter.formatAmount(deletedItem!!.amount)
            chevron.rotation = if (listItem.expanded) 270f else 90f
        }

        fun rotateChevron()
        {
            chevron.animate()
                .rotation(if (listItem.expanded) 270f else 90f)
                .start()
        }
    }

    /**
     * Holder for an employee row; a click calls toggleEmployee, which inserts or removes that
     * employee's sections.
     */
    class EmployeeViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        private val chevron = findView<ImageView>(
                R.id.chevron)
        private val employeeNameLabel = findView<TextView>(
                R.id.category_name)

        init
        {
            itemView.setOnClickListener {
                adapter.toggleEmployee(listItem)
            }
        }

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)

            val info = listItem.employee!!
            // Both the info and its employee must be non-null, or bind throws.
            val employee = info.employee!!

            employeeNameLabel.text = employee.firstName + " " + employee.lastName
            chevron.rotation = if (listItem.expanded) 270f else 90f
        }

        fun rotateChevron()
        {
            chevron.animate()
                .rotation(if (listItem.expanded) 270f else 90f)
                .start()
        }
    }

    /**
     * Nothing to bind: the inflated layout is shown as is, and the base bind only stores the item.
     */
    class EmptyViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {

    }

    /**
     * All four captions are static, so they are set once at creation; the columns line up with
     * ItemRowViewHolder.
     */
    class ItemHeaderViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        //
        // Construction
        //

        init
        {
            itemView.findViewById<TextView>(R.id.textview_name_label).setText(
                    R.string.name)
            itemView.findViewById<TextView>(R.id.textview_qty_label).setText(
                    R.string.quantity)
            itemView.findViewById<TextView>(R.id.textview_price_label).setText(
                    R.string.price)
            itemView.findViewById<TextView>(R.id.textview_amount_label).setText(
                    R.string.ypos_amount)
        }
    }

    /**
     * Four-column row under ItemHeaderViewHolder's name, quantity, price and amount captions.
     */
    class ItemRowViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        private var nameView: TextView = itemView.findViewById<TextView>(
                R.id.textview_name_label)
        private var quantityView: TextView = itemView.findViewById<TextView>(
                R.id.textview_qty_label)
        private var priceView: TextView = itemView.findViewById<TextView>(
                R.id.textview_price_label)
        private var amountView: TextView = itemView.findViewById<TextView>(
                R.id.textview_amount_label)

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)

            val deletedItem = listItem.deletedItem!!

            nameView.text = deletedItem.name
            amountView.text = Formatter.formatAmount(deletedItem.amount)
            priceView.text = Formatter.formatAmount(deletedItem.price)
            // Quantity also goes through formatAmount, so it uses the same number format as the
            // money columns.
            quantityView.text = Formatter.formatAmount(deletedItem.quantity)
        }
    }

    /**
     * Holder for the tablet summary row, drawn into the bare LinearLayout that ItemType.METAINFO
     * creates.
     */
    class MetaInfoViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        // Set once the meta info rows have been added, so that binding the
        // holder again does not add them a second time.
        private var rendered = false

        //
        // Methods
        //

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)

            if (rendered)
            {
                // Drop the rows of the previously bound summary
                (itemView as LinearLayout).removeAllViews()
            }

            rendered = true
            val layout = itemView as LinearLayout
            // A new ReportRows appends the summary rows to the layout on every bind, which is why
            // the old children have to be removed first.
            val rows = ReportRows(layout)
            rows.addMetaInfo(salesListItem.metaInfo!!)
        }
    }

    /**
     * Static name and quantity captions over the property layout, set once at creation.
     */
    class PropertyHeaderViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        //
        // Construction
        //

        init
        {
            itemView.findViewById<TextView>(R.id.textview_label).setText(
                    R.string.name)
            itemView.findViewById<TextView>(R.id.textview_value).setText(
                    R.string.quantity)
        }
    }

    /**
     * Shows the LIST_ITEM strings as stored; null values leave the text empty.
     */
    class PropertyRowViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        private val labelView = itemView.findViewById<TextView>(
                R.id.textview_label)!!
        private val valueView = itemView.findViewById<TextView>(
                R.id.textview_value)!!

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)

            labelView.text = listItem.itemName
            valueView.text = listItem.itemValue
        }
    }

    /**
     * Shows the name and the preformatted total that salesItem copied into the ITEM row.
     */
    class PropertyViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        //
        // Properties
        //

        private val labelView = itemView.findViewById<TextView>(
            R.id.textview_label)!!
        private val valueView = itemView.findViewById<TextView>(
            R.id.textview_value)!!

        //
        // Methods
        //

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)

            labelView.text = salesListItem.itemName
            valueView.text = salesListItem.itemValue
        }
    }

    /**
     * Holder for a sales category that has sub-categories; a click calls toggleSalesDetails.
     */
    class SalesDetailsViewHolder(itemView: View, adapter: ReportAdapter)
        : BaseViewHolder(itemView, adapter)
    {
        private val chevron = findView<ImageView>(
                R.id.chevron)
        private val nameLabel = itemView.findViewById<TextView>(
                R.id.category_name)!!
        private val totalLabel = itemView.findViewById<TextView>(
                R.id.category_value)!!

        init
        {
            itemView.setOnClickListener {
                adapter.toggleSalesDetails(listItem)
            }
        }

        override fun bind(salesListItem: ListItem)
        {
            super.bind(salesListItem)

            val salesDetails = listItem.salesDetails

            chevron.setIndent(dpToPx(listItem.indent * 24))
            nameLabel.setPadding(if (listItem.indented)
                dpToPx(listItem.indent * 24) else 0, 0, 0, 0)
            // The !! here smart-casts salesDetails, so the next line can read totalSales without
            // another check.
            nameLabel.text = salesDetails!!.categoryName
            totalLabel.text = Formatter.formatAmount(
                    salesDetails.totalSales)
            chevron.rotation = if (listItem.expanded) 270f else 90f
        }

        fun rotateChevron()
        {
            chevron.animate()
                .rotation(if (listItem.expanded) 270f else 90f)
                .start()
        }
    }

    //
    // Properties
    //

    private val items: ArrayList<ListItem> = arrayListOf()
    /**
     * Held only between attach and detach; while it is null the refresh helpers return at once and
     * no chevron animates.
     */
    private var recyclerView: RecyclerView? = null

    //
    // Methods
    //

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView)
    {
        this.recyclerView = recyclerView
        recyclerView.configure()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int)
    {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder
    {
        // viewType is the ordinal returned by getItemViewType, so this index maps back to the same
        // entry.
        return ItemType.getValues()[viewType].createViewHolder(
                parent, this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    override fun getItemViewType(position: Int): Int
    {
        return items[position].type.ordinal
    }

    /**
     * Shows the deleted items report: an optional summary, then both check-type sections and the
     * total, or only the empty row when there is nothing to list.
     */
    fun showDeletedItemsReport(deletedItemsReport: DeletedItemsReport)
    {
        val listItems = arrayListOf<ListItem>()
        // On tablets the report summary is the first row; phones skip it.
        if (isTablet())
        {
            listItems.add(ListItem(ReportsFragment.ReportSummary(deletedItemsReport)))
        }
        listItems.addAll(deletedItemsReport.buildListItems())

        val notPrintedCategories = deletedItemsReport.notPrintedItemCategories
        val printedCategories = deletedItemsReport.printedItemCategories

        // When the list of printed and not printed items is empty, we show an empty list view
        if (notPrintedCategories?.categories.isNullOrEmpty() &&
            printedCategories?.categories.isNullOrEmpty())
        {
            // This discards everything built above, including the tablet summary and the total
            // line, so an empty report shows the empty row alone.
            listItems.clear()
            listItems.add(ListItem.factory.emptyItem())
        }

        items.clear()
        items.addAll(listItems)
        // A full refresh, because the whole list is replaced and any expanded rows from the
        // previous report are gone.
        notifyDataSetChanged()
    }

    /**
     * Shows one collapsed row per employee under a header; the sections of each employee are built
     * only when that row is toggled.
     */
    fun showDeletedItemsByEmployee(deletedItemsByEmployee: DeletedItemsByEmployeeReport)
    {
        val listItems = arrayListOf<ListItem>()
        if (isTablet())
        {
            listItems.add(ListItem(ReportsFragment.ReportSummary(deletedItemsByEmployee)))
        }
        listItems.add(ListItem.factory.headerItem())
        deletedItemsByEmployee.employees?.forEach { deletedByEmployeeInfo ->
            listItems.add(ListItem.factory.employeeItem(deletedByEmployeeInfo))
        }

        // Checked after the loop, so a null or empty employee list drops the summary and header
        // and leaves only the empty row.
        if (deletedItemsByEmployee.employees.isNullOrEmpty())
        {
            listItems.clear()
            listItems.add(ListItem.factory.emptyItem())
        }

        items.clear()
        items.addAll(listItems)
        notifyDataSetChanged()
    }

    /**
     * Shows the business day start, a header and the top-level sales categories, each collapsed
     * until clicked.
     */
    fun showSalesByCategoryReport(salesByCategoryReport: SalesByCategoryWithModifiersReport)
    {
        val listItems = arrayListOf<ListItem>()
        if (isTablet())
        {
            listItems.add(ListItem(ReportsFragment.ReportSummary(salesByCategoryReport)))
        }
        listItems.add(ListItem(R.string.business_day_start.getString(),
            Formatter.formatDateTime(salesByCategoryReport.businessDayStart, true, false, false)))
        listItems.add(ListItem.factory.headerItem())

        // Top-level rows are created with indent 0, which createSalesDetailsListItem raises to 1,
        // so their first children end up at 2.
        salesByCategoryReport.sales?.forEach { salesByCategoryWithModifiersDetails ->
            listItems.add(createSalesDetailsListItem(salesByCategoryWithModifiersDetails, 0))
        }

        if (salesByCategoryReport.sales.isNullOrEmpty())
        {
            listItems.clear()
            listItems.add(ListItem.factory.emptyItem())
        }

        items.clear()
        items.addAll(listItems)
        notifyDataSetChanged()
    }

    // Helpers

    private fun toggleEmployee(item: ListItem)
    {
        // expanded holds the state before the flip, so true here means the employee's rows are now
        // being removed.
        val expanded = item.expanded
        item.expanded = !expanded

        val deletedItemsByEmployeeInfo = item.employee!!
        // ListItem does not override equals, so indexOf finds this exact row by identity.
        var startPos = items.indexOf(item)

        if (expanded)
        {
            var categoriesToDelete = 0
            var currentPos = startPos + 1
            var endPos = items.size
            // An employee's rows run up to the next EMPLOYEE row or the end of the list; e.g. with
            // employees at positions 2 and 7, collapsing the one at 2 gives currentPos 3 and
            // endPos 7 and removes four rows.
            for (i in currentPos until items.size)
            {
                if (items[i].type == ItemType.EMPLOYEE)
                {
                    endPos = i
                    break
                }
            }

            // Clearing the subList view removes the range from items itself; its size is saved
            // first for the notification.
            items.subList(currentPos, endPos).apply {
                categoriesToDelete = size
                clear()
            }

            refreshEmployeeHolder(deletedItemsByEmployeeInfo)
            notifyItemRangeRemoved(currentPos, categoriesToDelete)
        }
        else
        {
            // The same not printed and printed sections as the main report, built fresh on every
            // expand, so earlier expand state inside them is not kept.
            val insertedItems = deletedItemsByEmployeeInfo.buildListItems()

            // We add the total line in order to be consistent with the main report
            insertedItems.add(ListItem(
                    R.string.print_receipt_total.getString(),
                    deletedItemsByEmployeeInfo.totalSafe))

            // Inserted directly after the employee row, so the new rows sit between it and the
            // next employee, where the collapse scan looks for them.
            items.addAll(startPos + 1, insertedItems)

            refreshEmployeeHolder(deletedItemsByEmployeeInfo)
            notifyItemRangeInserted(startPos + 1, insertedItems.size)
        }
    }

    private fun toggleDeletedCategory(item: ListItem)
    {
        val expanded = item.expanded
        // Flipped before the list changes so that refreshCategoryHolder animates toward the new
        // state.
        item.expanded = !expanded

        val deletedCategory = item.deletedCategory!!
        var pos = items.indexOf(item)

        if (expanded)
        {
            var categoriesToDelete = 0
            var currentPos = pos + 1
            var endPos = items.size
            // The first clause is contained in the second, so the scan stops at the first row
            // whose indent is not greater than this row's. A category row has indent 0 and its
            // children 2, so collapsing removes every deeper row, expanded grandchildren included,
            // and stops at the next category, header, check-type or total row.
            for (i in currentPos until items.size)
            {
                if ((items[i].type == ItemType.DELETED_CATEGORY
                            && item.indent == items[i].indent)
                    || item.indent >= items[i].indent)
                {
                    endPos = i
                    break
                }
            }

            items.subList(currentPos, endPos).apply {
                categoriesToDelete = size
                clear()
            }

            refreshCategoryHolder(deletedCategory)
            notifyItemRangeRemoved(currentPos, categoriesToDelete)
        }
        else
        {
            val insertedItems = arrayListOf<ListItem>()

            // Each child is created with indent 1, which createDeletedItemListItem raises to 2.
            deletedCategory.items?.forEach { deletedCategoryItem ->
                insertedItems.add(createDeletedItemListItem(deletedCategoryItem, 1))
            }

            items.addAll(pos + 1, insertedItems)

            refreshCategoryHolder(deletedCategory)
            notifyItemRangeInserted(pos + 1, insertedItems.size)
        }
    }

    private fun toggleSalesDetails(item: ListItem)
    {
        val expanded = item.expanded
        // As in the other toggles, expanded is captured before the flip and chooses between
        // collapse and expand.
        item.expanded = !expanded

        val salesDetails = item.salesDetails!!
        var pos = items.indexOf(item)

        if (expanded)
        {
            var categoriesToDelete = 0
            var currentPos = pos + 1
            var endPos = items.size
            // Same stop rule as the deleted categories: for a row at indent 1 with an expanded
            // child at 2 and grandchildren at 3, all deeper rows are removed up to the next row at
            // indent 1 or less.
            for (i in currentPos until items.size)
            {
                if ((items[i].type == ItemType.CATEGORY_ITEM
                            && item.indent == items[i].indent)
                    || item.indent >= items[i].indent)
                {
                    endPos = i
                    break
                }
            }

            items.subList(currentPos, endPos).apply {
                categoriesToDelete = size
                clear()
            }

            refreshSalesDetailsHolder(salesDetails)
            notifyItemRangeRemoved(currentPos, categoriesToDelete)
        }
        else
        {
            val insertedItems = ArrayList<ListItem>()

            // Children get item.indent + 1, one level deeper than this row, so they fall inside
            // its collapse range.
            salesDetails.categories?.forEach { salesDetail ->
                insertedItems.add(createSalesDetailsListItem(salesDetail, item.indent))
            }

            items.addAll(pos + 1, insertedItems)

            refreshSalesDetailsHolder(salesDetails)
            notifyItemRangeInserted(pos + 1, insertedItems.size)
        }
    }

    private fun toggleDeletedItem(item: ListItem)
    {
        val expanded = item.expanded
        item.expanded = !expanded

        val deletedItem = item.deletedItem!!
        var pos = items.indexOf(item)

        if (expanded)
        {
            var categoriesToDelete = 0
            var currentPos = pos + 1
            var endPos = items.size
            // Stops at the first row whose indent is not greater than this item's; e.g. an item at
            // indent 2 loses its related rows at 3 and keeps the next sibling at 2.
            for (i in currentPos until items.size)
            {
                if ((items[i].type == ItemType.CATEGORY_ITEM
                            && item.indent == items[i].indent)
                    || item.indent >= items[i].indent)
                {
                    endPos = i
                    break
                }
            }

            items.subList(currentPos, endPos).apply {
                categoriesToDelete = size
                clear()
            }

            refreshDeletedItemHolder(deletedItem)
            notifyItemRangeRemoved(currentPos, categoriesToDelete)
        }
        else
        {
            val insertedItems = arrayListOf<ListItem>()

            // With no related items the item itself is inserted as a detail row at the same
            // indent; otherwise each related item becomes a child one level deeper.
            if (deletedItem.relatedItems.isNullOrEmpty())
            {
                insertedItems.add(
                        ListItem.factory.deletedItemRelatedItem(deletedItem, item.indent))
            }
            else
            {
                deletedItem.relatedItems?.forEach { relatedItem ->
                    insertedItems.add(createDeletedItemListItem(relatedItem, item.indent))
                }
            }

            items.addAll(pos + 1, insertedItems)

            refreshDeletedItemHolder(deletedItem)
            notifyItemRangeInserted(pos + 1, insertedItems.size)
        }
    }

    /**
     * Scans only the views currently attached to the RecyclerView and animates the first employee
     * holder whose info matches by ==. If the row is off screen nothing happens here, and bind
     * sets the rotation once it appears.
     */
    private fun refreshEmployeeHolder(info: DeletedReportEmployeeInfo)
    {
        val rv = recyclerView ?: return
        for (i in 0 until rv.childCount)
        {
            val vh = rv.getChildViewHolder(rv.getChildAt(i))
            if (vh is EmployeeViewHolder)
            {
                if (vh.listItem.employee == info)
                {
                    vh.rotateChevron()
                    break
                }
            }
        }
    }

    /**
     * Same scan as refreshEmployeeHolder, matching category holders by their deletedCategory.
     */
    private fun refreshCategoryHolder(category: DeletedCategory)
    {
        val rv = recyclerView ?: return
        for (i in 0 until rv.childCount)
        {
            val vh = rv.getChildViewHolder(rv.getChildAt(i))
            if (vh is CategoryViewHolder)
            {
                if (vh.listItem.deletedCategory == category)
                {
                    vh.rotateChevron()
                    break
                }
            }
        }
    }

    /**
     * Same scan, matching deleted-item holders by their deletedItem; DELETED_ITEM rows use a
     * different holder and are skipped.
     */
    private fun refreshDeletedItemHolder(item: DeletedCategoryItem)
    {
        val rv = recyclerView ?: return
        for (i in 0 until rv.childCount)
        {
            val vh = rv.getChildViewHolder(rv.getChildAt(i))
            if (vh is DeletedItemViewHolder)
            {
                if (vh.listItem.deletedItem == item)
                {
                    vh.rotateChevron()
                    break
                }
            }
        }
    }

    /**
     * Same scan, matching sales holders by their salesDetails model.
     */
    private fun refreshSalesDetailsHolder(salesByCategoryDetails: SalesByCategoryWithModifiersDetails)
    {
        val rv = recyclerView ?: return
        for (i in 0 until rv.childCount)
        {
            val vh = rv.getChildViewHolder(rv.getChildAt(i))
            if (vh is SalesDetailsViewHolder)
            {
                if (vh.listItem.salesDetails == salesByCategoryDetails)
                {
                    vh.rotateChevron()
                    break
                }
            }
        }
    }

    /**
     * Builds an employee's expanded block: the not printed section first, then the printed one,
     * each made of a check-type row with the total, a header only when there are categories, and
     * one row per category. Both sections, their totals and their category lists must be non-null,
     * or !! throws.
     */
    private fun DeletedReportEmployeeInfo.buildListItems(): ArrayList<ListItem>
    {
        val items = arrayListOf<ListItem>()

        // NOTE: we add the not printed category section first
        notPrintedItemCategories!!.apply {
            items.add(ListItem.factory.checkTypeItem(totalAmount!!, false))
            if (categories!!.isNotEmpty())
            {
                // We add the header only if a category is available
                items.add(ListItem.factory.headerItem())
            }
            categories?.forEach { salesCategory ->
                items.add(createCategoryListItem(salesCategory, 1))
            }
        }

        printedItemCategories!!.apply {
            items.add(ListItem.factory.checkTypeItem(totalAmount!!, true))
            if (categories!!.isNotEmpty())
            {
                // We add the header only if a category is available
                items.add(ListItem.factory.headerItem())
            }
            categories?.forEach { salesCategory ->
                items.add(createCategoryListItem(salesCategory, 1))
            }
        }

        return items
    }

    /**
     * Builds the two sections in the same way as the employee version, then appends the report
     * total. Sections, totals and category lists must be non-null here too.
     */
    private fun DeletedItemsReport.buildListItems(): ArrayList<ListItem>
    {
        val items = arrayListOf<ListItem>()

        // NOTE: we add the not printed category section first
        notPrintedItemCategories!!.apply {
            items.add(ListItem.factory.checkTypeItem(totalAmount!!, false))
            if (categories!!.isEmpty().not())
            {
                // We add the header only if a category is available
                items.add(ListItem.factory.headerItem())
            }
            categories?.forEach { salesCategory ->
                items.add(createCategoryListItem(salesCategory, 1))
            }
        }

        printedItemCategories!!.apply {
            items.add(ListItem.factory.checkTypeItem(totalAmount!!, true))
            if (categories!!.isNotEmpty())
            {
                // We add the header only if a category is available
                items.add(ListItem.factory.headerItem())
            }
            categories?.forEach { salesCategory ->
                items.add(createCategoryListItem(salesCategory, 1))
            }
        }

        // When the list of printed and not printed items is empty, we show an empty list view
        if (printedItemCategories?.categories.isNullOrEmpty() &&
            notPrintedItemCategories?.categories.isNullOrEmpty())
        {
            // When both category lists are empty, both sections are replaced by the empty row, but
            // the total line below is still appended after it.
            items.clear()
            items.add(ListItem.factory.emptyItem())
        }

        // Finally, the total
        items.add(ListItem(R.string.print_receipt_total.getString(),
                totalSafe))

        return items
    }

    /**
     * A category with no items becomes a static name and amount row that cannot be expanded; one
     * with items becomes an expandable DELETED_CATEGORY row.
     */
    fun createCategoryListItem(category: DeletedCategory, indent: Int): ListItem
    {
        return if (category.items.isNullOrEmpty())
        {
            ListItem(category.name!!,
                category.totalAmount!!)
        }
        else
        {
            ListItem.factory.deletedCategoryItem(category)
        }
    }

    /**
     * An item without related items becomes a static detail row, one with related items an
     * expandable row; both sit one level below the given indent, e.g. 1 becomes 2.
     */
    fun createDeletedItemListItem(item: DeletedCategoryItem, indent: Int): ListItem
    {
        return if (item.relatedItems.isNullOrEmpty())
        {
            ListItem.factory.deletedItemRelatedItem(item, indent + 1)
        }
        else
        {
            ListItem.factory.deletedItemItem(item, indent + 1)
        }
    }

    /**
     * Categories without sub-categories become static ITEM rows, the others expandable
     * CATEGORY_ITEM rows, both one level below the given indent.
     */
    fun createSalesDetailsListItem(details: SalesByCategoryWithModifiersDetails, indent: Int): ListItem
    {
        return if (details.categories.isNullOrEmpty())
        {
            ListItem.factory.salesItem(details, indent + 1)
        }
        else
        {
            ListItem.factory.salesDetailsItem(details, indent + 1)
        }
    }
}
