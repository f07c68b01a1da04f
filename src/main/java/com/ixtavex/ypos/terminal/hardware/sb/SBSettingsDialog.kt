/*
 * Shows a full-screen dialog listing pin pad settings in a RecyclerView, and keeps it current
 * while it is open. When the dialog appears, the show listener creates the adapter, fills the rows
 * and subscribes to pinPadSettingsChanged so that each change reloads the list. Dismissing the
 * dialog drops that observer and unsubscribes the data guard. The receipt-count row opens a
 * chooser, and a pick writes the new count into the pin pad settings and reloads the rows.
 */
package com.ixtavex.ypos.terminal.hardware.sb

import android.content.DialogInterface
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.misc.MiscTools
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func0

private object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}

class SBSettingsDialog(
        val pinPad: SBPinPad,
        val context: BaseActivity
) {
    /**
     * The dialog is built on the current activity, while the chooser in PrintCountChooser uses the
     * context passed in.
     */
    private val activity = Application.getInstance().currentActivity

    /**
     * Only assigned in the show listener, so calling reloadItems before the dialog is shown throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: TableCellAdapter
    private val settingsHolder = ObserversManager()
    private val dataHolder = SubscriptionGuard()
    private val miscTools = MiscTools()

    fun show() {
        val whichRecyclerView = RecyclerView(activity)
                .apply {
                    layoutManager = LinearLayoutManager(activity)
                }

        val dialog = DialogHelper.DialogBuilder(activity)
                .setTitleResId(R.string.sb_settings)
                .setCustomView(PosAlertFrameLayout(activity).apply {
                    addView(whichRecyclerView)
                })
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setNegativeButton(R.string.close, NoOpClickListener)
                .create()
        // The adapter is set up, loaded and subscribed inside the show listener, so none of it
        // happens until show() is called.
        dialog.apply {
            setOnShowListener {
                adapter = TableCellAdapter()
                whichRecyclerView.adapter = adapter
                reloadItems()
                // An event that arrives after the dialog has stopped showing does not reload; it
                // unregisters every observer instead.
                settingsHolder.register(NotificationCenter.NotificationObserver { id, args ->
                    if (!isShowing) {
                        settingsHolder.unregisterAll()
                    } else {
                        reloadItems()
                    }
                }, NotificationCenter.pinPadSettingsChanged)
            }
            // Both holders are released on dismiss, so no notification reaches a closed dialog.
            setOnDismissListener {
                settingsHolder.unregisterAll()
                dataHolder.unsubscribe()
            }
            show()
        }
    }

    /**
     * Rebuilds the whole cell list on every call, so repeated reloads replace rows rather than
     * adding to them.
     */
    private fun reloadItems() {
        val newCells = mutableListOf<TableCell>()
        // Two divider cells come before the receipt-count row.
        newCells.add(TableCell(CellType.CELL_DIVIDER))
        newCells.add(TableCell(CellType.CELL_DIVIDER))
        newCells.add(
                TableCell.simpleSubtitleCell(
                        DeviceUtils.getString(R.string.print_receipt_count),
                        Func0 {
                            pinPad.settings.printReceiptCount.toString()
                        },
                        PrintCountChooser(this)))
        adapter.setCells(newCells)
    }

    class PrintCountChooser(private val dialog: SBSettingsDialog) : Action0 {
        override fun call() {
            val dialogData = mutableListOf<DialogOptions>()
            // The range is inclusive, giving six options labelled "0" through "5".
            for (i in 0..5) {
                dialogData.add(DialogOptions(i.toString(), PrintCountSelection(i, this)))
            }
            AlertDialogHelper.showListDialog(
                    dialogData,
                    dialog.context,
                    DeviceUtils.getString(R.string.print_receipt_count), true, null, true, false)
        }

        class PrintCountSelection(val printCount: Int, val chooser: PrintCountChooser) : Action1<DialogInterface> {
            override fun call(arg: DialogInterface) {
                applyPrintCount(arg)
            }

            private fun applyPrintCount(dialog: DialogInterface) {
                // Mutates the settings object in place, then assigns it back so the value goes
                // through pinPad's settings setter.
                chooser.dialog.pinPad.apply {
                    settings = settings.apply {
                        this.printReceiptCount = printCount
                    }
                }
                // Refreshes the parent list so the row shows the chosen count; the chooser's
                // DialogInterface argument is not used here.
                chooser.dialog.reloadItems()
            }
        }
    }
}
