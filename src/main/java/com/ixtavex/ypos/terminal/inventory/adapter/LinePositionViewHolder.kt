/*
 * Shows one position of a non-audit act as a line: name with price and unit, quantity, SKU and
 * UPC, and the line total. setItem fills every label from the position each time the row is bound.
 * Tapping the row, when the presenter reports the act is not open, opens a list dialog. Its
 * options either remove the position after a confirmation or pass it to the presenter's
 * addPosition for editing.
 */
package com.ixtavex.ypos.terminal.inventory.adapter

import android.content.DialogInterface
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo
import rx.functions.Action0
import rx.functions.Action1
import java.math.BigDecimal

class LinePositionViewHolder(itemView: View, adapter: InventoryPositionAdapter) : ItemViewHolder(itemView, adapter) {

    val nameLabel: TextView = itemView.findViewById(R.id.name)

    private val countLabel: TextView = itemView.findViewById(R.id.item_count)

    val priceLabel: TextView = itemView.findViewById(R.id.item_price)

    private val descriptionLabel: TextView = itemView.findViewById(R.id.description)

    private val selectionStub: ViewStub = itemView.findViewById(R.id.selection_decorator_stub)

    private lateinit var position: InventoryActPositionInfo

    override fun setItem(item: InventoryListItem) {
        super.setItem(item)
        position = item.position
        // Name reads title, then the formatted base price in parentheses, then a comma and the
        // unit name when a unit is present.
        nameLabel.text = with(StringBuilder()) {
            append(position.getTitleSafe() + " (")
            append(Formatter.formatAmount(position.basePrice) + ')')
            append(if (position.uom == null) "" else ", " + position.uom.name)
        }.toString()
        // Short quantities get an "x" prefix: a formatted "3" shows as "x3", while a string of six
        // or more characters is shown unchanged.
        countLabel.text = with(Formatter.formatAmountCompact(position.getQtySafe())) {
            if (length < 6) {
                "x$this"
            } else {
                this
            }
        }
        // A missing or empty SKU or UPC is shown as "-" after its localized label.
        val description = StringBuilder().run {
            append(DeviceUtils.getString(R.string.sku) + ' ')
            append((if (position.sku == null || position.sku.isEmpty()) "-" else position.sku) + ' ')
            append(DeviceUtils.getString(R.string.upc) + ' ')
            append(if (position.upc == null || position.upc.isEmpty()) "-" else position.upc)
        }

        descriptionLabel.text = description.toString()
        // Line total is basePrice × qty, with a null qty counted as zero; e.g. price 2.50 and qty
        // 4 give 10.00. With no basePrice the null total goes to formatAmount.
        val total: BigDecimal? = if (position.basePrice != null) {
            position.basePrice.multiply(position.qty ?: BigDecimal.ZERO)
        } else {
            null
        }
        priceLabel.text = Formatter.formatAmount(total)
    }

    init {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val context = itemView.context

                // While isActOpen is true the tap does nothing, so neither the remove nor the edit
                // option is offered.
                if (adapter.presenter.isActOpen) return

                val opts = listOf(
                        DialogOptions(context.getString(R.string.remove),
                                object : Action1<DialogInterface> {
                                    fun handleRemove(di: DialogInterface) {
                                        // Removal goes through a confirm dialog, and
                                        // removePosition runs only from the action handed to that
                                        // dialog.
                                        AlertDialogHelper.showConfirmDialogById(context, R.string.remove,
                                                Action0 { adapter.presenter.removePosition(position) }, null)
                                    }

                                    override fun call(any: DialogInterface) {
                                        handleRemove(any)
                                    }
                                }),
                        DialogOptions(context.getString(R.string.edit_full),
                                object : Action1<DialogInterface> {
                                    fun handleEdit(di: DialogInterface) {
                                        // Editing reuses the presenter's addPosition with the
                                        // existing position.
                                        adapter.presenter.addPosition(position)
                                    }

                                    override fun call(any: DialogInterface) {
                                        handleEdit(any)
                                    }
                                })
                )

                // Dialog title repeats the row's name and total labels as already rendered, joined
                // by a comma and three spaces.
                AlertDialogHelper.showListDialog(opts, context, StringBuilder().append(
                        nameLabel.text).append(",   ").append(priceLabel.text)
                        .toString(), true, null, false, false)
            }
        })
    }
}
