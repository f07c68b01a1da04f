/*
 * Turns a sales report, grouped either by order creator or by employee, into one flat list of
 * SalesListItem rows and shows that list in a RecyclerView. Each row's ItemType ordinal is its
 * view type, and the lambda on that ItemType constant builds the matching holder.
 * showCreatorReport and showEmployeeReport replace the whole list. Tapping a creator or employee
 * row expands it, which inserts detail rows right after it, or collapses it, which removes the
 * rows up to the next row of the same type. The chevron animation works only while the adapter is
 * attached, because it looks up visible holders through the stored recyclerView.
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
import com.ixtavex.ypos.terminal.common.ui.inflateChild
import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.ui.setupRecyclerView
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.core.models.SalesByEmployee
import com.ixtavex.ypos.terminal.core.models.SalesByEmployeeReport
import com.ixtavex.ypos.terminal.core.models.SalesByOrderCreator
import com.ixtavex.ypos.terminal.core.models.SalesByOrderCreatorReport
import com.ixtavex.ypos.terminal.reports.views.ReportRows
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment

class SalesReportAdapter(private val reportsFragment: ReportsFragment)
	: RecyclerView.Adapter<SalesReportAdapter.SalesViewHolder>()
{
	/**
	 * getItemViewType returns the ordinal and createItemViewHolder indexes cValues with it. The
	 * two stay in step even if the constants are reordered, since both use the same declaration
	 * order.
	 */
	enum class ItemType(val createViewHolder: (ViewGroup, SalesReportAdapter) -> SalesViewHolder)
	{
		/**
		 * Builds the container in code, not from a layout. It starts empty and is filled with
		 * ReportRows only when it is bound.
		 */
		METAINFO({ parent, adapter -> SalesViewHolder.MetaInfoViewHolder(LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }, adapter) }),
		EMPTY({ parent, adapter -> SalesViewHolder.EmptyViewHolder(parent.inflateChild(R.layout.report_li_empty), adapter) }),
		/**
		 * HEADER and ITEM share one layout. HEADER writes its fixed captions once, when the holder
		 * is created, and ITEM fills both fields on every bind.
		 */
		HEADER({ parent, adapter -> SalesViewHolder.HeaderViewHolder(parent.inflateChild(R.layout.report_li_property), adapter) }),
		ITEM({ parent, adapter -> SalesViewHolder.LabelValueViewHolder(parent.inflateChild(R.layout.report_li_property), adapter) }),
		EMPLOYEE({ parent, adapter -> SalesViewHolder.EmployeeViewHolder(parent.inflateChild(R.layout.report_li_category_item), adapter) }),
		CREATOR({ parent, adapter -> SalesViewHolder.CreatorViewHolder(parent.inflateChild(R.layout.report_li_category_item), adapter) });

		companion object
		{
			// Cached copy of values(), indexed by view type
			val cValues = values()
		}
	}

	/**
	 * li is lateinit and is assigned only in bind. Click listeners and rotateChevron read it, so
	 * they depend on the holder having been bound first.
	 */
	abstract class SalesViewHolder(itemView: View, private val adapter: SalesReportAdapter) : BaseViewHolder(itemView)
	{
		lateinit var li: SalesListItem

		open fun bind(li: SalesListItem)
		{
			this.li = li
		}

		class MetaInfoViewHolder(itemView: View, adapter: SalesReportAdapter) : SalesViewHolder(itemView, adapter)
		{
			/**
			 * Stays false until the first bind. After that, each rebind has to clear the
			 * previously added rows.
			 */
			private var bound = false

			/**
			 * Rows are appended to the LinearLayout, so binding again would duplicate them. A
			 * rebind therefore removes the rows of the earlier summary before adding the new
			 * ones.
			 */
			override fun bind(li: SalesListItem)
			{
				super.bind(li)
				if (bound)
				{
					(itemView as LinearLayout).removeAllViews()
				}
				bound = true
				ReportRows(itemView as LinearLayout).run {
					// Only items built with the ReportSummary constructor carry metaInfo, and only
					// those get the METAINFO type. This makes the non-null assertion hold for this
					// view type.
					addMetaInfo(li.metaInfo!!)
				}
			}
		}

		class EmptyViewHolder(itemView: View, adapter: SalesReportAdapter) : SalesViewHolder(itemView, adapter)

		class HeaderViewHolder(itemView: View, adapter: SalesReportAdapter) : SalesViewHolder(itemView, adapter)
		{
			init
			{
				// The base bind only stores li, so these captions set at construction are never
				// overwritten.
				itemView.findViewById<TextView>(R.id.textview_label).setText(R.string.name)
				itemView.findViewById<TextView>(R.id.textview_value).setText(R.string.quantity)
			}
		}

		class LabelValueViewHolder(itemView: View, adapter: SalesReportAdapter) : SalesViewHolder(itemView, adapter)
		{
			/**
			 * The non-null assertions make holder creation fail at once if the inflated layout
			 * lacks either id.
			 */
			private val labelView = itemView.findViewById<TextView>(R.id.textview_label)!!
			private val valueView = itemView.findViewById<TextView>(R.id.textview_value)!!

			override fun bind(li: SalesListItem)
			{
				super.bind(li)
				labelView.text = li.itemName
				valueView.text = li.itemValue
			}
		}

		class EmployeeViewHolder(itemView: View, adapter: SalesReportAdapter) : SalesViewHolder(itemView, adapter)
		{
			private val nameLabel = findView(R.id.category_name) as TextView
			private val valueLabel = findView(R.id.category_value) as TextView
			private val chevron = findView(R.id.chevron) as ImageView

			init
			{
				// The listener is attached once per holder but reads li at click time. A recycled
				// holder therefore toggles whichever item it currently shows.
				itemView.setOnClickListener { adapter.toggleEmployee(li) }
			}

			override fun bind(li: SalesListItem)
			{
				super.bind(li)
				nameLabel.text = li.employee!!.employeeName
				valueLabel.text = Formatter.formatAmount(li.employee!!.totalSales)
				// Sets the angle directly, with no animation: 270 when expanded, 90 when
				// collapsed. A recycled holder thus shows the item's current state. rotateChevron
				// animates toward the same two angles.
				chevron.rotation = if (li.expanded) 270f else 90f
			}

			fun rotateChevron()
			{
				// Called only after toggleEmployee has flipped expanded, so the animation target
				// is the new state.
				chevron.animate().rotation(if (li.expanded) 270f else 90f).start()
			}
		}

		class CreatorViewHolder(itemView: View, adapter: SalesReportAdapter) : SalesViewHolder(itemView, adapter)
		{
			private val nameLabel = findView(R.id.category_name) as TextView
			private val valueLabel = findView(R.id.category_value) as TextView
			private val chevron = findView(R.id.chevron) as ImageView

			init
			{
				// Same pattern as EmployeeViewHolder: the item is read at click time and
				// toggleCreator flips its state.
				itemView.setOnClickListener { adapter.toggleCreator(li) }
			}

			override fun bind(li: SalesListItem)
			{
				super.bind(li)
				nameLabel.text = li.creator!!.employeeName
				valueLabel.text = Formatter.formatAmount(li.creator!!.totalSales)
				chevron.rotation = if (li.expanded) 270f else 90f
			}

			fun rotateChevron()
			{
				// Reached from rotateCreatorChevron after expanded has already been inverted.
				chevron.animate().rotation(if (li.expanded) 270f else 90f).start()
			}
		}
	}

	/**
	 * One row of the list. type is fixed at construction and selects both the holder class and the
	 * fields that are filled. Equality is by identity, since equals is not overridden, which lets
	 * items.indexOf find the exact row that was tapped.
	 */
	class SalesListItem
	{
		val type: ItemType
		var creator: SalesByOrderCreator? = null
			private set
		var employee: SalesByEmployee? = null
		// Changed only by toggleEmployee and toggleCreator. Fresh items start collapsed, so
		// rebuilding the report collapses every group.
		var expanded: Boolean = false
		var metaInfo: ReportsFragment.ReportSummary? = null
			private set
		var itemName: String? = null
			private set
		var itemValue: String? = null
			private set

		constructor(type: ItemType)
		{
			this.type = type
		}

		constructor(metaInfo: ReportsFragment.ReportSummary)
		{
			this.type = ItemType.METAINFO
			this.metaInfo = metaInfo
		}

		// Every detail row and the business-day-start row use this constructor. Their ITEM type is
		// what lets a collapse scan pass over them.
		constructor(name: String, value: String)
		{
			this.type = ItemType.ITEM
			this.itemName = name
			this.itemValue = value
		}

		// Creates a CREATOR row. The second parameter is not read.
		constructor(creator: SalesByOrderCreator, dummy: Boolean = false)
		{
			this.type = ItemType.CREATOR
			this.creator = creator
		}

		companion object
		{
			fun createHeader(): SalesListItem = SalesListItem(ItemType.HEADER)
			// There is no dedicated employee constructor, so the row is built from its type and
			// employee is set through its public setter.
			fun createEmployee(employee: SalesByEmployee): SalesListItem = SalesListItem(ItemType.EMPLOYEE).apply { this.employee = employee }
			fun createEmpty(): SalesListItem = SalesListItem(ItemType.EMPTY)
		}
	}

	/**
	 * A flat list in display order. The detail rows of an expanded creator or employee sit
	 * directly after that entry and before the next entry of the same type.
	 */
	private val items = ArrayList<SalesListItem>()
	/**
	 * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView. While it is
	 * null, chevron rotation is skipped.
	 */
	private var recyclerView: RecyclerView? = null

	//region === Overrides ===

	override fun getItemCount() = items.size

	override fun getItemViewType(position: Int) = items[position].type.ordinal

	override fun onBindViewHolder(holder: SalesViewHolder, position: Int)
	{
		bindItem(holder, position)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createItemViewHolder(parent, viewType)

	//endregion === Overrides ===

	//region Public

	fun createItemViewHolder(parent: ViewGroup, itemType: Int) = ItemType.cValues[itemType].createViewHolder.invoke(parent, this)

	/**
	 * Passes the row at this position to the holder's bind. Each holder subclass reads only the
	 * fields that its ItemType fills.
	 */
	fun bindItem(holder: SalesViewHolder, position: Int)
	{
		holder.bind(items[position])
	}

	/**
	 * Builds the rows in this order: optional meta info, business day start, header, then one
	 * collapsed CREATOR row per entry in report.sales.
	 */
	fun showCreatorReport(report: SalesByOrderCreatorReport)
	{
		val reportItems = ArrayList<SalesListItem>()

		if (DeviceUtils.isMetaInfoEnabled())
		{
			val metaInfo = SalesListItem(ReportsFragment.ReportSummary(report))
			reportItems.add(metaInfo)
		}

		val businessStartTime = SalesListItem(
			DeviceUtils.getString(R.string.business_day_start),
			Formatter.formatDateTime(report.businessDayStart, true, false, false))
		reportItems.add(businessStartTime)

		//region === Sales section ===

		val header = SalesListItem.createHeader()
		reportItems.add(header)

		if (report.sales != null)
		{
			for (creator in report.sales!!)
			{
				val li = SalesListItem(creator)
				reportItems.add(li)
			}
		}
		// When this check on sales holds, every row built so far, meta info and business day start
		// included, is dropped and only a single EMPTY row remains. For example, an empty sales
		// list gives the list [EMPTY].
		if (report.sales.isNullOrEmpty())
		{
			reportItems.clear()
			reportItems.add(SalesListItem.createEmpty())
		}

		//endregion === Sales section ===

		items.clear()
		items.addAll(reportItems)
		// A full reset is reported because every row is replaced, and any open groups are gone.
		notifyDataSetChanged()
	}

	/**
	 * Mirrors showCreatorReport, but builds EMPLOYEE rows from a SalesByEmployeeReport.
	 */
	fun showEmployeeReport(report: SalesByEmployeeReport)
	{
		val reportItems = ArrayList<SalesListItem>()

		if (DeviceUtils.isMetaInfoEnabled())
		{
			val metaInfo = SalesListItem(ReportsFragment.ReportSummary(report))
			reportItems.add(metaInfo)
		}

		val businessStartTime = SalesListItem(
			DeviceUtils.getString(R.string.business_day_start),
			Formatter.formatDateTime(report.businessDayStart, true, false, false))
		reportItems.add(businessStartTime)

		//region === Sales section ===

		val header = SalesListItem.createHeader()
		reportItems.add(header)

		if (report.sales != null)
		{
			for (employee in report.sales!!)
			{
				val li = SalesListItem.createEmployee(employee)
				reportItems.add(li)
			}
		}
		// Same rule as the creator report: when the check holds, the list becomes a single EMPTY
		// row.
		if (report.sales.isNullOrEmpty())
		{
			reportItems.clear()
			reportItems.add(SalesListItem.createEmpty())
		}

		//endregion === Sales section ===

		items.clear()
		items.addAll(reportItems)
		notifyDataSetChanged()
	}

	//endregion Public

	//region Private

	private fun toggleEmployee(li: SalesListItem)
	{
		// The state is flipped before the chevron is rotated, so rotateChevron reads the new
		// value. itsOpen keeps the old value to choose between collapse and expand.
		val itsOpen = li.expanded
		li.expanded = !itsOpen

		val employee = li.employee!!
		val itemIndex = items.indexOf(li)
		if (itsOpen)
		{
			// Collapse: drop the detail rows up to the next employee row
			val startIndex = itemIndex + 1
			// If no later EMPLOYEE row exists, the removal runs to the end of the list, which is
			// the case for the last employee.
			var endIndex = items.size
			var index = startIndex
			// Example: employee at index 3 with 15 detail rows at 4 to 18, and the next employee
			// at 19. Then startIndex is 4, endIndex is 19, and 15 rows are removed.
			while (index < items.size)
			{
				if (items[index].type == ItemType.EMPLOYEE)
				{
					endIndex = index
					break
				}
				index++
			}
			// subList is a view of items, so clearing it removes the rows from items itself. cnt
			// is taken first because the view's size drops to 0 after the clear.
			val subList = items.subList(startIndex, endIndex)
			val cnt = subList.size
			subList.clear()
			rotateEmployeeChevron(employee)
			// Notified after the backing list has shrunk, so RecyclerView's item count agrees with
			// getItemCount.
			notifyItemRangeRemoved(startIndex, cnt)
		}
		else
		{
			val subList = buildEmployeeRows(employee)
			// Inserts the detail rows directly under the tapped row. buildEmployeeRows always
			// returns 15 rows, so the notified range is itemIndex + 1 for 15 items.
			items.addAll(itemIndex + 1, subList)
			rotateEmployeeChevron(employee)
			notifyItemRangeInserted(itemIndex + 1, subList.size)
		}
	}

	private fun toggleCreator(li: SalesListItem)
	{
		val itsOpen = li.expanded
		li.expanded = !itsOpen

		val creator = li.creator!!

		val itemIndex = items.indexOf(li)
		if (itsOpen)
		{
			// Collapse: drop the detail rows up to the next creator row
			val startIndex = itemIndex + 1
			var endIndex = items.size
			var index = startIndex
			while (index < items.size)
			{
				// Stops at the next CREATOR row. Detail rows are ITEM type, so they never end the
				// scan early.
				if (items[index].type == ItemType.CREATOR)
				{
					endIndex = index
					break
				}
				index++
			}
			val subList = items.subList(startIndex, endIndex)
			val cnt = subList.size
			subList.clear()
			rotateCreatorChevron(creator)
			notifyItemRangeRemoved(startIndex, cnt)
		}
		else
		{
			// Builds the 15 detail rows for this creator and places them right after the tapped
			// row.
			val subList = buildCreatorRows(creator)
			items.addAll(itemIndex + 1, subList)
			rotateCreatorChevron(creator)
			notifyItemRangeInserted(itemIndex + 1, subList.size)
		}
	}

	//region holder methods

	private fun rotateCreatorChevron(creator: SalesByOrderCreator)
	{
		// Searches only the child views currently laid out. If the tapped row is off screen,
		// nothing is rotated, and its next bind sets the angle from expanded.
		val rv = recyclerView ?: return
		for (i in 0 until rv.childCount)
		{
			val child = rv.getChildAt(i)
			val holder = rv.getChildViewHolder(child)
			// Matches holders by comparing the model with ==, so the first visible holder whose
			// creator equals this one is animated.
			if (holder is SalesViewHolder.CreatorViewHolder && holder.li.creator == creator)
			{
				holder.rotateChevron()
				break
			}
		}
	}

	private fun rotateEmployeeChevron(employee: SalesByEmployee)
	{
		val rv = recyclerView ?: return
		for (i in 0 until rv.childCount)
		{
			val child = rv.getChildAt(i)
			val holder = rv.getChildViewHolder(child)
			// Same lookup as rotateCreatorChevron, but for employee rows.
			if (holder is SalesViewHolder.EmployeeViewHolder && holder.li.employee == employee)
			{
				holder.rotateChevron()
				break
			}
		}
	}

	//endregion holder methods

	//region Sales reports

	private fun buildCreatorRows(creator: SalesByOrderCreator): List<SalesListItem>
	{
		// Produces 15 ITEM rows in a fixed order. The count and order decide what is inserted on
		// expand and what the collapse scan later removes.
		val result = ArrayList<SalesListItem>()
		result.add(SalesListItem(DeviceUtils.getString(R.string.cash), Formatter.formatAmountOrUnknown(creator.cash).toString()))
		result.add(SalesListItem(DeviceUtils.getString(R.string.card), Formatter.formatAmountOrUnknown(creator.card)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.online), Formatter.formatAmountOrUnknown(creator.netSales)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.other), Formatter.formatAmountOrUnknown(creator.grossSales)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.gift_card), Formatter.formatAmountOrUnknown(creator.giftCard)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.total_sales), Formatter.formatAmountOrUnknown(creator.totalSales)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.auto_discount), Formatter.formatAmountOrUnknown(creator.autoDiscounts)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.manual_discount), Formatter.formatAmountOrUnknown(creator.manualDiscounts)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.points_spent), Formatter.formatAmountOrUnknown(creator.pointsSpent)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.tips), Formatter.formatAmountOrUnknown(creator.tips)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.total_taxes), Formatter.formatAmountOrUnknown(creator.taxes)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.exempt_tax), Formatter.formatAmountOrUnknown(creator.taxExempt)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.refund), Formatter.formatAmountOrUnknown(creator.refund)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.orders), Formatter.formatAmountOrUnknown(creator.ordersQty)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.income), Formatter.formatAmountOrUnknown(creator.averageOrder)))
		return result
	}

	private fun buildEmployeeRows(employee: SalesByEmployee): List<SalesListItem>
	{
		// Same 15 rows in the same order as buildCreatorRows, read from the employee's fields.
		val result = ArrayList<SalesListItem>()
		result.add(SalesListItem(DeviceUtils.getString(R.string.cash), Formatter.formatAmountOrUnknown(employee.cash).toString()))
		result.add(SalesListItem(DeviceUtils.getString(R.string.card), Formatter.formatAmountOrUnknown(employee.card)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.online), Formatter.formatAmountOrUnknown(employee.netSales)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.other), Formatter.formatAmountOrUnknown(employee.grossSales)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.gift_card), Formatter.formatAmountOrUnknown(employee.giftCard)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.total_sales), Formatter.formatAmountOrUnknown(employee.totalSales)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.auto_discount), Formatter.formatAmountOrUnknown(employee.autoDiscounts)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.manual_discount), Formatter.formatAmountOrUnknown(employee.manualDiscounts)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.points_spent), Formatter.formatAmountOrUnknown(employee.pointsSpent)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.tips), Formatter.formatAmountOrUnknown(employee.tips)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.total_taxes), Formatter.formatAmountOrUnknown(employee.taxes)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.exempt_tax), Formatter.formatAmountOrUnknown(employee.taxExempt)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.refund), Formatter.formatAmountOrUnknown(employee.refund)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.orders), Formatter.formatAmountOrUnknown(employee.ordersQty)))
		result.add(SalesListItem(DeviceUtils.getString(R.string.income), Formatter.formatAmountOrUnknown(employee.averageOrder)))
		return result
	}

	//endregion Sales reports

	//endregion Private

	//region RecyclerView callbacks

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView)
	{
		// Keeps the view so the chevron methods can find visible holders. Without it, rotation is
		// silently skipped.
		this.recyclerView = recyclerView
		recyclerView.setupRecyclerView()
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView)
	{
		super.onDetachedFromRecyclerView(recyclerView)
		// Dropped on detach, so the adapter keeps no reference to a view it is no longer attached
		// to.
		this.recyclerView = null
	}

	//endregion RecyclerView callbacks
}
