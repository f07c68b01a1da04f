/*
 * Draws one menu item or modifier tile from its ListPickerItem and forwards taps to the adapter's
 * fragment. After onInit looks up the child views, bind fills the label, price, first-letter
 * placeholder, image and stop label from the item's related modifier, or from its common modifier
 * through hide and show. A tap on a stopped item only shows a toast. A long press asks the order
 * maker for authorization to flip the stop flag, and on success it refreshes the adapter and the
 * store's menu.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.ImageLoader
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.core.models.Image
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RecipeItemCache
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import com.ixtavex.ypos.terminal.store.adapters.ModifierListAdapter
import com.ixtavex.ypos.terminal.store.adapters.SeatsView
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.BaseListViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ListPickerItem
import rx.functions.Action1

class StoreItemViewHolder(
        itemView: View, adapter: ModifierListAdapter)
    : BaseListViewHolder(itemView, adapter), SeatsView {
    /**
     * Child views are assigned in onInit; until then each is null and the safe calls in bind, show
     * and hide skip them.
     */
    private var imageView: ImageView? = null
    private var priceView: TextView? = null
    private var placeholderView: TextView? = null
    private var labelView: TextView? = null
    private var stopLabel: TextView? = null

    init {
        // Returning true consumes the long press, so the plain click listener does not also fire.
        itemView.setOnLongClickListener {
            toggleStopped()
            true
        }

        itemView.setOnClickListener {
            // A stopped item is blocked here; otherwise the fragment receives this holder and the
            // item, which may be null.
            val li = item.phoneLi
            if (li != null && li.isStopped) {
                Toaster.showToast(itemView.context, R.string.this_item_is_stopped)
                return@setOnClickListener
            }

            adapter.fragment.onItemClick(this@StoreItemViewHolder, item.phoneLi)
        }
    }

    override fun onInit() {
        super.onInit()

        imageView = itemView.findViewById(R.id.item_image)
        priceView = itemView.findViewById(R.id.item_price)
        placeholderView = itemView.findViewById(R.id.item_placeholder)
        labelView = itemView.findViewById(R.id.item_label)
        stopLabel = itemView.findViewById(R.id.stop_label)
    }

    override fun bind(listItem: ListPickerItem) {
        super.bind(listItem)

        val image: Image?
        val li = listItem.phoneLi
        val relatedModifier = li?.relatedModifier

        // A related modifier supplies name, price, image and placeholder directly; the placeholder
        // is the first character of its name.
        if (relatedModifier != null) {
            image = relatedModifier.image

            labelView?.text = relatedModifier.name
            priceView?.text = Formatter.formatAmount(relatedModifier.price)
            placeholderView?.text = relatedModifier.name.substring(0, 1)
        } else {
            // Without a related modifier, hide fills label and placeholder from the common
            // modifier's full name and show fills the price; the Image is built even when the id
            // is null.
            val commonModifier = item.phoneLi?.commonModifier
            image = Image(commonModifier?.imageId)

            hide()
            show()
        }

        val imageId: String? = image?.imageId
        if (imageId != null) {
            // The crop size shrinks with the column count, e.g. 3 columns give 390 / 3 = 130.
            ImageLoader.getCroppedImage(
                    imageId,
                    390 / adapter.columnCount,
                    true)
                    .placeholder(R.color.transparent)
                    .error(R.color.transparent)
                    .into(imageView)
        } else {
            // Loading a transparent colour replaces any image left in this recycled view from an
            // earlier item.
            ImageLoader.getPicasso()
                    .load(R.color.transparent)
                    .placeholder(R.color.transparent)
                    .into(imageView)
        }

        // The label is shown only for a stopped item, and visibility is written only when it
        // changes.
        val visibility = if (item.phoneLi?.isStopped == true) View.VISIBLE else View.GONE
        if (visibility != stopLabel?.getVisibility()) {
            stopLabel?.setVisibility(visibility)
        }
    }

    override fun show() {
        val priceView = priceView ?: return
        // commonModifier must be null or a RecipeItemCache, otherwise this cast throws.
        val cache = item.phoneLi?.commonModifier as RecipeItemCache?
        priceView.text = Formatter.formatItemPrice(cache, itemView.resources)
    }

    override fun hide() {
        // A missing item or name gives an empty label and an empty placeholder.
        val text = item.phoneLi?.commonModifier?.getFullName() ?: ""

        labelView?.text = text
        placeholderView?.text = text.take(1)
    }

    /**
     * The current flag is read once here and sent with the modifiers id, which is empty when there
     * is no item.
     */
    private fun toggleStopped() {
        val li = item.phoneLi
        val stopped = li?.isStopped ?: false
        val modifiersId = li?.modifiersId ?: ""

        // Runs only when authorization succeeds; it sets the opposite of the flag read at press
        // time, then redraws every row and reloads the menu for the store.
        val callback = Action1<BaseResponse<Any>> {
            li?.setStopped(!stopped)

            adapter.notifyDataSetChanged()

            val menuItemVMFragment = adapter.fragment
            val orderMaker = menuItemVMFragment.orderMaker
            orderMaker.menuRepository.refreshMenu(orderMaker.store.id)
        }

        adapter.fragment.orderMaker.requestAuthorization(stopped, modifiersId, callback)
    }
}
