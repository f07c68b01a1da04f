/*
 * Base holder for modifier rows of a ModifiersAdapter. bind stores the ListItem, which the
 * long-press handler and updateStarred both read, so bind must run before either. Subclasses that
 * enable long press toggle the item's stop flag through the order maker's authorization. They can
 * also change a group's selection count in the adapter model, load a 120-pixel cropped image and
 * update a stop label.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder
import com.ixtavex.ypos.terminal.common.util.ImageLoader
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter
import com.ixtavex.ypos.terminal.store.cart.ListItem
import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey
import rx.functions.Action1

abstract class ModifierBaseViewHolder(itemView: View, @JvmField val adapter: ModifiersAdapter)
    : BaseViewHolder(itemView) {

    lateinit var listItem : ListItem

    init {
        // This open method runs during construction, before a subclass's own properties are set,
        // so an override must not depend on them.
        if (shouldHandleLongClick()) {
            itemView.setOnLongClickListener {
                // The flag is captured at press time, and the callback sets its opposite only
                // after authorization succeeds.
                val stopped = listItem.isStopped
                val modifierId = listItem.getModifierId()

                val callback = Action1<BaseResponse<Any>> {
                    listItem.setStopped(!stopped)

                    adapter.notifyDataSetChanged()

                    val fragment = adapter.fragment
                    val orderMaker = fragment.orderMaker

                    // Reloads the store's menu after every row has been redrawn.
                    orderMaker.menuRepository.refreshMenu(orderMaker.store.id)
                }

                adapter.fragment.orderMaker.requestAuthorization(stopped, modifierId, callback)
                true
            }
        }
    }

    /**
     * Off by default; a subclass returns true to enable stop toggling.
     */
    open fun shouldHandleLongClick(): Boolean {
        return false
    }

    open fun bind(listItem: ListItem) {
        this.listItem = listItem
    }

    /**
     * Writes visibility only when it differs from the current value.
     */
    fun updateStopLabel(li: ListItem, stopLabel: View) {
        val isStopped = li.isStopped
        val visibility = if (isStopped) View.VISIBLE else View.GONE

        if (visibility != stopLabel.visibility) {
            stopLabel.visibility = visibility
        }
    }

    protected fun getItemHeight(itemView: View): Int {
        // The cast requires the view to be laid out inside a RecyclerView. The result adds both
        // vertical margins, e.g. 100 + 8 + 8 = 116.
        val params = itemView.layoutParams as RecyclerView.LayoutParams

        return itemView.height + params.bottomMargin + params.topMargin
    }

    protected fun loadImage(view: ImageView, imageId: String?) {
        if (imageId != null) {
            // Loading a transparent colour when there is no id clears an image left from a
            // previously bound item.
            ImageLoader.getCroppedImage(imageId, 120, true)
                    .placeholder(R.color.transparent)
                    .error(R.color.transparent)
                    .into(view)
        } else {
            ImageLoader.getPicasso()
                    .load(R.color.transparent)
                    .placeholder(R.color.transparent)
                    .into(view)
        }
    }

    // Adjusts the selection count of this item's group and optionally refreshes the adapter
    protected fun updateStarred(isSelected: Boolean, notifyChanged: Boolean) {
        // Counts are keyed by modifiers id together with view number, so the same group under
        // another view number has its own count.
        val model = adapter.model

        if (isSelected) {
            model.incrementCount(MVGroupKey.create(listItem.modifiersId, listItem.viewNumber))
        } else {
            model.decrementCount(MVGroupKey.create(listItem.modifiersId, listItem.viewNumber))
        }

        // Callers that change several items can pass false and refresh the adapter once at the
        // end.
        if (notifyChanged) {
            adapter.refresh()
        }
    }
}
