/*
 * Shows a full-screen dialog listing PAX printer settings, currently a single line-length row, and
 * lets the user edit that value. The list adapter is created only once the dialog is shown, and
 * reloadItems rebuilds every cell from paxPrinter.settings, so it runs again after each successful
 * edit to refresh the displayed value.
 */
package com.taldetra.terminal.hardware.pax

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.functions.Action0
import rx.functions.Func0

class PAXPrinterConfigurationDialogShower(
    val cntx: BaseActivity,
    val paxPrinter: PAXPrinter
) {
    /**
     * Assigned in the dialog's show listener; calling reloadItems before that throws because the
     * property is still uninitialized.
     */
    private lateinit var adapter: TableCellAdapter

    fun show() {
        val rv = RecyclerView(cntx).apply {
            layoutManager = LinearLayoutManager(cntx)
        }
        val dialog = DialogHelper.DialogBuilder(cntx)
            .setTitleResId(R.string.pax_printer_settings)
            .setCustomView(PosAlertFrameLayout(cntx).apply { addView(rv) })
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setNegativeButton(R.string.close) { _, _ ->
            }
            .create()
        dialog.setOnShowListener {
            adapter = TableCellAdapter()
            rv.adapter = adapter
            reloadItems()
        }
        dialog.setOnDismissListener {
        }
        dialog.show()
    }

    /**
     * Builds a fresh cell list and hands it to the adapter; the Func0 computes the subtitle from
     * current settings and the Action0 opens a numeric editor when the row is tapped.
     */
    private fun reloadItems(): Unit = with(mutableListOf<TableCell>()) {
        add(TableCell(CellType.SIMPLE_SUBTITLE, DeviceUtils.getString(R.string.line_length), Func0 {
            "${paxPrinter.settings.lineLength} ${DeviceUtils.getString(R.string.characters)}"
        }, Action0 {
            EditTextDialogShower(cntx, cntx.activeFragment, true, object : EditTextDialogDelegate() {
                override fun getInitialText() = paxPrinter.settings.lineLength.toString()

                override fun getTitle(): String = DeviceUtils.getString(R.string.line_length)

                override fun allowDecimalNumbers() = false

                override fun numbersOnly() = true

                override fun selectInitialText() = true

                override fun onFinish(result: String) {
                    try {
                        // Empty or non-numeric input makes valueOf throw NumberFormatException,
                        // which lands in the catch below just like the range error.
                        val res = Integer.valueOf(result)
                        // Accepts 28 to 200 inclusive: 28 and 200 pass, while 27 or 201 raise
                        // INCORRECT_LINE_LENGTH and leave the settings unchanged.
                        if (res < 28 || res > 200) {
                            throw PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_LINE_LENGTH))
                        }
                        paxPrinter.settings.lineLength = res
                        // Saved before reloading so the refreshed row and later loads agree on the
                        // new length.
                        paxPrinter.settings.save()
                        reloadItems()
                    } catch (t: Exception) {
                        AppLogger.logException(t)
                        ErrorHandler.createErrorDialog(t)
                    }
                }
            }).show()
        }))
        adapter.setCells(this)
    }
}
