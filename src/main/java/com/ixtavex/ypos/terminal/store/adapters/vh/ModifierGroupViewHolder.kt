/*
 * Binds a modifier group row from the item's orderItemModifier, showing its name, quantity and
 * price text, an icon only when the group is selected and a label when the group is required.
 * Tapping the row passes the item and its modifier's snapshot to adapter.select. A selection
 * listener on the ListItem later switches the icon's selected state without a rebind.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierBaseViewHolder
import com.ixtavex.ypos.terminal.store.cart.ListItem
import rx.functions.Action1

class ModifierGroupViewHolder(v: View, adapter: ModifiersAdapter) : ModifierBaseViewHolder(v, adapter) {

    var iconView: ImageView? = null
        private set
    private var nameView: TextView? = null
    private var quantityView: TextView? = null
    private var priceView: TextView? = null
    private var selectedLabel: TextView? = null

    override fun onInit() {
        iconView = findView(R.id.modifierGroupIcon) as ImageView?
        nameView = findView(R.id.modifierName) as TextView?
        quantityView = findView(R.id.modifierQuantity) as TextView?
        priceView = findView(R.id.modifierPrice) as TextView?
        selectedLabel = findView(R.id.selectedLabel) as TextView?
    }

    override fun bind(item: ListItem) {
        super.bind(item)
        val finalItem = item
        // The listener checks whether the group's modifier is selected each time it is called, not
        // at bind time; flag must be non-null because of the !!.
        item.setSelectionListener(object: Action1<Boolean> {
            override fun call(flag: Boolean?) {
                onSelectedChanged(flag)
            }

            private fun onSelectedChanged(flag: Boolean?) {
                val view = finalItem.orderItemModifier
                if (view != null && view.selected) {
                    val icon = iconView
                    if (icon != null) {
                        icon.isSelected = flag!!
                    }
                }
            }
        })
        val view = item.orderItemModifier
        // INVISIBLE keeps the icon's space, so names stay aligned whether or not the icon shows.
        iconView?.visibility = if (view != null && view.selected) View.VISIBLE else View.INVISIBLE
        selectedLabel?.visibility = if (view != null && view.required) View.VISIBLE else View.GONE
        // For a required group, quantity and price are hidden here and the label is shown in their
        // place.
        quantityView?.visibility = if (view != null && view.required) View.GONE else View.VISIBLE
        priceView?.visibility = if (view != null && view.required) View.GONE else View.VISIBLE
        // The snapshot is read when the row is tapped, so it reflects any change made to the
        // modifier after binding.
        itemView.setOnClickListener { adapter.select(item, item.orderItemModifier?.snapshot) }
        nameView?.visibility = if (view?.name != null) View.VISIBLE else View.GONE
        nameView?.text = if (view?.name != null) view.name else ""
        // This overrides the visibility set above: a required group with a non-null quantity ends
        // with its quantity VISIBLE, and the same applies to price below.
        quantityView?.visibility = if (view?.quantity != null) View.VISIBLE else View.GONE
        quantityView?.text = if (view?.quantity != null) Formatter.formatQuantity(view.quantity) else ""
        priceView?.visibility = if (view?.price != null) View.VISIBLE else View.GONE
        priceView?.text = if (view?.price != null) Formatter.formatAmount(view.price) else ""
    }
}
