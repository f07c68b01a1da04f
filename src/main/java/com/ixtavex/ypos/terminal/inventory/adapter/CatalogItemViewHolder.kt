/*
 * Binds one inventory position to a catalog-style row, used for audit acts, and lets the user step
 * its quantity up or down by one. setItem stores the position and fills the labels. The add and
 * remove buttons first change qty in place, then ask the presenter for item parameters at the new
 * quantity. On success they write the returned price back, refresh the quantity label and push the
 * change into the presenter's act through savePositionChanges. A failed fetch reverts the one-unit
 * change and logs the error, while tapping the quantity label passes the position to the
 * presenter's addPosition.
 */
package com.ixtavex.ypos.terminal.inventory.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo
import com.ixtavex.ypos.terminal.core.models.InventoryItemParams
import rx.functions.Action1
import java.math.BigDecimal

class CatalogItemViewHolder(itemView: View, adapter: InventoryPositionAdapter) : ItemViewHolder(itemView, adapter) {

    /**
     * Every view lookup is nullable, so a label or button absent from the inflated layout is
     * skipped through the safe calls below.
     */
    private val numberLabel: TextView? = itemView.findViewById(R.id.number_text_view)

    private val nameLabel: TextView? = itemView.findViewById(R.id.name_text_view)

    private val unitLabel: TextView? = itemView.findViewById(R.id.unit_text_view)

    internal val qtyLabel: TextView? = itemView.findViewById(R.id.qty_text_view)

    private val addButton: ImageButton? = itemView.findViewById(R.id.add_button)

    private val removeButton: ImageButton? = itemView.findViewById(R.id.remove_button)

    /**
     * Set by setItem and read by all click listeners, so a click before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var position: InventoryActPositionInfo

    // Copies this position's quantity and price into the act and hands the act back to the presenter
    private fun savePositionChanges() {
        // Both non-null assertions throw if the presenter has no act or the act has no position
        // list. Every entry with the same inventoryId gets the values, not just the first match,
        // and the whole act is then passed to updateAct.
        val actInfo = adapter.presenter.actInfo!!
        val positions = actInfo.positions!!
        for (pos in positions) {
            if (position.inventoryId == pos.inventoryId) {
                pos.qty = position.qty
                pos.basePrice = position.basePrice
            }
        }
        adapter.presenter.updateAct(actInfo)
    }

    override fun setItem(item: InventoryListItem) {
        position = item.position
        refreshViews()
    }

    private fun refreshViews() {
        qtyLabel?.text = Formatter.formatThreeDecimals(position.qty)
        // Row numbers are one-based: the position at list index 0 shows "1". With no act or no
        // position list the label is set to an empty string.
        numberLabel?.text = adapter.presenter.actInfo?.positions.let { positions ->
            if (positions == null) {
                null
            } else {
                positions.indexOf(position).plus(1)
            }
        }?.toString() ?: ""
        nameLabel?.text = position.title
        unitLabel?.text = position.uom.name
    }

    init {
        qtyLabel?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping the quantity does not change qty here; the position goes to the
                // presenter's addPosition instead.
                adapter.presenter.addPosition(position)
            }
        })

        removeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Remove acts only while qty is above zero; at qty 1 it drops to 0 and the fetch
                // asks for parameters at quantity 0.
                if (position.qty.compareTo(BigDecimal.ZERO) > 0) {
                    // qty changes before the fetch. On a fetch error the change is undone, and
                    // savePositionChanges is skipped.
                    position.run { qty -= BigDecimal.ONE }

                    adapter.presenter.fetchItemParams(position.qty, position.inventoryId).subscribe(
                            object : Action1<InventoryItemParams> {
                                fun handleParams(params: InventoryItemParams) {
                                    // basePrice is replaced by the price the fetch returned for
                                    // the new quantity, not kept from before the tap.
                                    position.basePrice = params.price
                                    qtyLabel?.text = Formatter.formatThreeDecimals(position.getQtySafe())

                                    savePositionChanges()
                                }

                                override fun call(any: InventoryItemParams) {
                                    handleParams(any)
                                }
                            }, object : Action1<Throwable> {
                        fun onError(throwable: Throwable) {
                            // Undoes the earlier decrement; the label is only written on success,
                            // so nothing else needs reverting.
                            position.run { qty += BigDecimal.ONE }
                            AppLogger.logException(throwable)
                        }

                        override fun call(any: Throwable) {
                            onError(any)
                        }
                    }
                    )
                }
            }
        })

        addButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Increments have no upper bound. As with remove, a failed fetch undoes the change and
                // the act is not updated.
                position.run { qty += BigDecimal.ONE }
                // The fetch receives the already incremented quantity, e.g. qty 2 becomes 3 and
                // parameters are requested for 3.
                adapter.presenter.fetchItemParams(
                        position.qty,
                        position.inventoryId
                ).subscribe(
                        object : Action1<InventoryItemParams> {
                            fun handleParams(params: InventoryItemParams) {
                                position.basePrice = params.price
                                qtyLabel?.text = Formatter.formatThreeDecimals(position.getQtySafe())
                                savePositionChanges()
                            }

                            override fun call(any: InventoryItemParams) {
                                handleParams(any)
                            }
                        },
                        object : Action1<Throwable> {
                            fun onError(throwable: Throwable) {
                                // Reverts the increment so qty matches what the label still shows.
                                position.run { qty -= BigDecimal.ONE }
                                AppLogger.logException(throwable)
                            }

                            override fun call(any: Throwable) {
                                onError(any)
                            }
                        }
                )
            }
        })
    }
}
