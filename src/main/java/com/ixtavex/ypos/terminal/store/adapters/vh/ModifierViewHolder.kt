/*
 * Binds one selectable modifier row and handles the taps that add it to or remove it from the
 * current item. A tap on a selected row calls adapter.onSelect with a group key built from
 * modifiersId and viewNumber. A tap on an unselected row first checks the stop flag and whether
 * the item can be selected. It then prompts for a price for open-price modifiers that have none,
 * prompts for an amount in the modifier's unit for measurable modifiers that have none, and
 * otherwise selects directly. The first row to finish layout stores its height in the shared
 * adapter.itemHeight, which MinHeightViewHolder uses as a minimum.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.core.models.CommonModifier
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RecipeItemCache
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierBaseViewHolder
import com.ixtavex.ypos.terminal.store.cart.ListItem
import com.ixtavex.ypos.terminal.store.groupkey.AmountPrompt
import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey
import rx.functions.Action1
import java.math.BigDecimal

class ModifierViewHolder(v: View, adapter: ModifiersAdapter) : ModifierBaseViewHolder(v, adapter) {
    private var placeholderView: TextView? = null
    private var iconView: ImageView? = null
    private var labelView: TextView? = null
    private var priceView: TextView? = null
    private var selectedIndicator: View? = null
    private var stopLabel: View? = null

    init {
        itemView.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed on the first call so the height is read only once per holder.
                        itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // Only the first height measured is kept; rows laid out later do not
                        // overwrite it.
                        if (adapter.itemHeight == 0) {
                            adapter.itemHeight = getItemHeight(itemView)
                        }
                    }
                })
    }

    override fun shouldHandleLongClick(): Boolean {
        return true
    }

    override fun onInit() {
        super.onInit()
        iconView = findView(R.id.modifier_icon) as ImageView?
        priceView = findView(R.id.modifier_price) as TextView?
        placeholderView = findView(R.id.modifier_placeholder) as TextView?
        labelView = findView(R.id.modifier_label) as TextView?
        selectedIndicator = findView(R.id.modifier_selectedIndicator) as View?
        stopLabel = findView(R.id.stop_label)

        val onClickListener = View.OnClickListener {
            // A stopped item is rejected before any selection logic runs, whether the row is
            // selected or not.
            if (listItem.isStopped) {
                Toaster.showMessage(itemView.context, R.string.this_item_is_stopped)
                return@OnClickListener
            }
            val modifier: CommonModifier = listItem.commonModifier!!
            if (getSelectedIndicator()?.isSelected == true) {
                // The indicator is selected but the quantity is already zero, so there is nothing
                // to remove and the tap is ignored.
                if (modifier.quantity == 0) {
                    return@OnClickListener
                }
                val groupKey = MVGroupKey.create(listItem.modifiersId, listItem.viewNumber)
                adapter.onSelect(listItem, groupKey)
                updateStarred(false, false)
                // For example, quantity 1 drops to 0 here, so the price and amount are cleared and
                // the next selection prompts for them again.
                if (modifier.quantity == 0) {
                    modifier.setUserSpecifiedPrice(null)
                    modifier.measuredAmount = null
                }
                adapter.refresh()
            } else {
                if (listItem.isSelectable()) {
                    // In both prompt branches the callback stores the value and marks the
                    // indicator selected but does not call adapter.onSelect.
                    if (modifier.isOpenPrice && modifier.userSpecifiedPrice == null) {
                        AmountPrompt.showAmountPrompt(false, null, object : Action1<BigDecimal> {
                            override fun call(decimal: BigDecimal?) {
                                setPrice(decimal)
                            }

                            private fun setPrice(decimal: BigDecimal?) {
                                modifier.setUserSpecifiedPrice(decimal)
                                bindPrice()
                                getSelectedIndicator()?.setSelected(true)
                            }
                        }, adapter.fragment.getBaseActivity())
                    } else if (modifier.measurable && modifier.measuredAmount == null) {
                        // The unit is passed to the prompt along with true, in contrast to the
                        // price prompt's false and null.
                        val uom = modifier.getUomSafe()
                        val `in` = object : Action1<BigDecimal> {
                            override fun call(decimal: BigDecimal?) {
                                setMeasuredAmount(decimal)
                            }

                            private fun setMeasuredAmount(measuredAmount: BigDecimal?) {
                                modifier.measuredAmount = measuredAmount
                                bindFullName()
                                getSelectedIndicator()?.setSelected(true)
                            }

                        }
                        AmountPrompt.showAmountPrompt(true, uom, `in`, adapter.fragment.getBaseActivity())
                    } else {
                        val groupKey = MVGroupKey.create(listItem.modifiersId, listItem.viewNumber)
                        adapter.onSelect(listItem, groupKey)
                    }
                    adapter.refresh()
                } else {
                    // isSelectable returned false, so the user is told the selection limit is
                    // reached and nothing changes.
                    Toaster.showMessage(itemView.context, R.string.max_number_of_selection_is_exceed)
                }
            }
        }
        (if (selectedIndicator != null) selectedIndicator else itemView)!!.setOnClickListener(onClickListener)
    }

    override fun bind(item: ListItem) {
        super.bind(item)
        // The indicator starts from whether the item already has a quantity; the listener below
        // updates it later.
        getSelectedIndicator()?.setSelected(item.hasCommonQuantity())
        // Clears the earlier listener before the new one is set, so this holder's indicator is the
        // one it updates.
        item.clearSelectionListener()
        item.setSelectionListener(object : Action1<Boolean> {
            override fun call(value: Boolean?) {
                onSelectedChanged(value)
            }

            private fun onSelectedChanged(flag: Boolean?) {
                val view = getSelectedIndicator()
                if (view != null) {
                    view.isSelected = flag!!
                }
            }
        })
        bindFullName()
        placeholderView?.text = item.commonModifier?.name ?: ""
        loadImage(iconView!!, item.commonModifier?.imageId)
        // On bind the price is formatted from the modifier's plain price; after a price prompt,
        // bindPrice reformats it with formatItemPrice instead.
        priceView?.text = Formatter.formatAmount(item.commonModifier?.price)
        updateStopLabel(item, stopLabel!!)
    }

    private fun bindPrice() {
        // The cast makes the modifier a RecipeItemCache, as formatItemPrice takes one.
        priceView?.text = Formatter.formatItemPrice(listItem.commonModifier as RecipeItemCache?, itemView.resources)
    }

    fun getSelectedIndicator(): View? {
        return selectedIndicator
    }

    private fun bindFullName() {
        // Empty text when the modifier or its fullName is null.
        labelView?.text = if (listItem.commonModifier?.fullName != null) listItem.commonModifier?.fullName else ""
    }
}
