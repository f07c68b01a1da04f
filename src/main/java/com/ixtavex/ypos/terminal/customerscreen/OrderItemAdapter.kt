/*
 * Shows a receipt's ordered items as a list on the customer screen. Callers pass items through
 * either updateItems overload. Each overload wraps every receipt item in an ItemWrapper, replaces
 * the whole list and triggers a full refresh. getItemViewType returns the wrapper type's ordinal.
 * onCreateViewHolder maps that number back through ItemType.values to inflate the type's layout
 * and build its holder. onBindViewHolder then passes each wrapper to that holder's bind. Stable
 * ids are enabled, so getItemId is what RecyclerView uses to match rows from one refresh to the
 * next.
 */
package com.ixtavex.ypos.terminal.customerscreen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.OrderItem
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt

import java.math.BigDecimal

class OrderItemAdapter(private val presentation: CustomerScreenPresentation) : RecyclerView.Adapter<OrderItemAdapter.ItemViewHolder>() {

    /**
     * Each constant carries its layout and creates its own holder, and its ordinal serves as the
     * view type number. A new constant must override getViewHolder.
     */
    enum class ItemType(val layoutRes: Int) {
        ORDER_ITEM(R.layout.order_li_item) {
            override fun getViewHolder(itemView: View, adapter: OrderItemAdapter): ItemViewHolder {
                return OrderItemViewHolder(itemView, adapter)
            }
        };
        internal abstract fun getViewHolder(itemView: View, adapter: OrderItemAdapter): ItemViewHolder

        companion object {
            /**
             * values() returns a new array on every call, so it is read once here and
             * onCreateViewHolder indexes this cached array instead.
             */
            private var cValues: Array<ItemType> = values()
            val values: Array<ItemType> get() = cValues
        }
    }

    class ItemWrapper(val type: ItemType) {

        /**
         * Receipt items always map to ORDER_ITEM. This is the only constructor that sets
         * receiptItem, and OrderItemViewHolder depends on that field.
         */
        constructor(item: RestaurantOrderReceipt.ReceiptOrderedItem) : this(ItemType.ORDER_ITEM) {
            this.receiptItem = item
        }

        var orderItem: OrderItem? = null
            private set
        var receiptItem: RestaurantOrderReceipt.ReceiptOrderedItem? = null
            private set

    }

    abstract class ItemViewHolder(itemView: View, private val adapter: OrderItemAdapter) : BaseViewHolder(itemView) {

        abstract fun bind(item: ItemWrapper)

    }

    class OrderItemViewHolder(itemView: View, adapter: OrderItemAdapter) : ItemViewHolder(itemView, adapter) {

        private val itemNameView = findView(R.id.itemName) as TextView
        private val descriptionView = findView(R.id.item_description) as TextView
        private val quantityView = findView(R.id.quantity) as TextView
        private val totalPriceView = findView(R.id.itemTotalPrice) as TextView
        // Not every layout variant has this view
        private val priceWithQtyView = findView(R.id.price_with_qty) as TextView?

        override fun bind(li: ItemWrapper) {
            val context = itemView.context
            // The !! throws if a wrapper made with the primary constructor reaches this holder,
            // because only the receipt constructor fills receiptItem.
            val item: RestaurantOrderReceipt.ReceiptOrderedItem = li.receiptItem!!
            val descriptionViewVisibility: Int
            if (Utilities.isEmptyText(item.modifiers)) {
                descriptionViewVisibility = View.GONE
            } else {
                descriptionViewVisibility = View.VISIBLE
                descriptionView.text = item.modifiers
            }
            // Recycled rows reuse views, so a row whose item has no modifiers must be set back to
            // GONE. The old text stays in the view but is hidden.
            if (descriptionView.visibility != descriptionViewVisibility) {
                descriptionView.visibility = descriptionViewVisibility
            }
            quantityView.text = Formatter.formatQuantity(item.quantity)
            totalPriceView.text = Formatter.formatAmount(item.priceTotalWithTax)
            val sb = StringBuilder(" (")
            // The unit price falls back from priceOriginal to the menu item's price, then to zero.
            // For example, name Soup, a null priceOriginal and a menu price of 4.50 give Soup
            // followed by a space and the formatted 4.50 in parentheses.
            sb.append(Formatter.formatAmount(item.priceOriginal ?: item.menuItem?.price ?: BigDecimal.ZERO)).append(")")
            // The name is drawn in medium weight and the bracketed price in light weight, both
            // black. Each pushSpan is closed by popSpan so the two styles don't overlap.
            val ssb = SpannableTextBuilder()
                    .pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-medium", 0, R.color.text_black))
                    .appendText(item.nameSafe)
                    .popSpan()
                    .pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-light", 0, R.color.text_black))
                    .appendText(sb.toString())
                    .popSpan()
                    .build()
            itemNameView.text = ssb
            // The safe call skips layouts without this view. The text is the formatted price with
            // tax, then " x ", then the unformatted quantity. A price of 2.50 with quantity 3 ends
            // in " x 3".
            priceWithQtyView?.text = "${Formatter.formatAmount(item.priceWithTax)} x ${item.quantity}"
        }

    }

    init {
        setHasStableIds(true)
    }

    private var items: ArrayList<ItemWrapper> = arrayListOf()

    override fun getItemId(position: Int): Long {
        val item: ItemWrapper = items[position]
        // The id is the hash of orderItemId; a wrapper without an order item uses its position.
        return (item.orderItem?.orderItemId?.hashCode())?.toLong() ?: position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // viewType is the ordinal returned by getItemViewType, so it indexes directly into the
        // cached values array.
        val itemType = ItemType.values[viewType]
        val view = LayoutInflater.from(parent.context).inflate(itemType.layoutRes, parent, false)
        return itemType.getViewHolder(view, this)
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateItems(receiptItems: List<RestaurantOrderReceipt.ReceiptOrderedItem>?) {
        // A null list gives an empty adapter rather than an error. The list is replaced, not
        // changed in place, and every row is redrawn.
        items = ArrayList(receiptItems?.map { ItemWrapper(it) } ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item: ItemWrapper = items[position]
        holder.bind(item)
    }

    fun updateItems(order: Order, receipt: RestaurantOrderReceipt) {
        val list = arrayListOf<ItemWrapper>()
        // A receipt with null orderedItems leaves the list empty. Otherwise items are wrapped in
        // receipt order.
        receipt.orderedItems?.let { items ->
            for (i: Int in items.indices) {
                val item: RestaurantOrderReceipt.ReceiptOrderedItem = items[i]
                list.add(ItemWrapper(item))
            }
        }
        items = list
        notifyDataSetChanged()
    }

}
