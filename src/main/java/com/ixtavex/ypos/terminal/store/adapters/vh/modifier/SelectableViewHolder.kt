/*
 * Base holder for modifier group rows that marks the row whose group order equals the adapter's
 * cachedState. bind stores the group and recomputes selection. updateSelection can also be called
 * alone when cachedState changes.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import android.os.Build
import android.view.View
import android.widget.FrameLayout
import butterknife.ButterKnife
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder
import com.ixtavex.ypos.terminal.store.adapters.GroupAdapter

abstract class SelectableViewHolder(itemView: View, @JvmField val adapter: GroupAdapter)
    : BaseViewHolder(itemView) {
    @JvmField var item: ModifierGroupItem? = null
    /**
     * Remembered state; it starts false, so an unselected first bind changes nothing.
     */
    private var selected: Boolean = false

    init {
        ButterKnife.bind(this, itemView)
    }

    open fun bind(item: ModifierGroupItem?) {
        this.item = item
        updateSelection()
    }

    fun updateSelection() {
        // Rows with no item, or whose view is not a FrameLayout, are never marked.
        if (item != null && itemView is FrameLayout) {
            val selected = adapter.cachedState == item!!.modifierGroup.order

            // The foreground changes only on a transition, which avoids repeated drawable lookups
            // on rebinds.
            if (selected != this.selected) {
                this.selected = selected

                val foreground = if (selected) itemView.resources.getDrawable(R.drawable.ordermaker_selector) else null
                // The foreground is applied only on API 23 and above; below that, the stored state
                // still changes but nothing is drawn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.foreground = foreground
                }
            }
        }
    }
}
