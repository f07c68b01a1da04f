/*
 * Backs the act's position list with a RecyclerView, wrapping each presenter position in an
 * InventoryListItem. The list is rebuilt from presenter.actInfo on construction and whenever an
 * inventoryActChanged notification for this presenter arrives through the fragment's observer
 * manager. The presenter's act type decides the row kind: audits get catalog rows with add and
 * remove buttons, other acts get line rows. Holders reach the presenter through the adapter
 * reference they receive.
 */
package com.ixtavex.ypos.terminal.inventory.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.inflate2
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.inventory.InventoryDataSource
import com.ixtavex.ypos.terminal.inventory.fragments.ActCartFragment

class InventoryPositionAdapter constructor(
        @Suppress("unused")
        private val fragment: ActCartFragment,
        val presenter: InventoryDataSource) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the current positions and is changed only by refreshItems, which rebuilds it
     * wholesale.
     */
    private val items = ArrayList<InventoryListItem>()

    init {
        fragment.observersManager.register(object : NotificationCenter.NotificationObserver {
            override fun didReceivedNotification(nid: Int, vararg args: Any?) {
                // Reload only when the notification concerns this adapter's presenter
                if (nid == NotificationCenter.inventoryActChanged && args[0] == presenter) {
                    refreshItems()
                }
            }
        }, NotificationCenter.inventoryActChanged)

        refreshItems()
    }

    fun refreshItems() {
        // Clearing first means a missing act or position list leaves the adapter empty rather than
        // showing old rows; notifyDataSetChanged then redraws every row.
        items.clear()
        presenter.actInfo?.positions?.let { otters ->
            for (otter in otters) {
                items.add(InventoryListItem(otter))
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // viewType is not consulted; the row kind comes from actType at the moment each holder is
        // created.
        return if (presenter.actType != InventoryActType.Audit) {
            val listItemView = parent.inflate2(R.layout.inventory_li_act_position, parent, false)
            LinePositionViewHolder(listItemView, this)
        } else {
            val listItemView = parent.inflate2(R.layout.inventory_catalog_item, parent, false)
            CatalogItemViewHolder(listItemView, this)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createItemViewHolder returns only ItemViewHolder subclasses.
        bindItemViewHolder(holder as ItemViewHolder, position)
    }

    fun bindItemViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        holder.setItem(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
