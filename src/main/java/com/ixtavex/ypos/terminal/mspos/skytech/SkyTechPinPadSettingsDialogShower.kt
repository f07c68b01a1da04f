/*
 * Shows a full-screen settings dialog for the SkyTech pin pad as a list of tappable rows in a
 * RecyclerView. Two rows open a SkyTechDialogShower for the pin pad, each with its own operation
 * token. A third row shows the pin pad's current receipt print mode and opens a picker for it. The
 * list is built only after the dialog appears, and it is rebuilt after every print-mode change so
 * the subtitle shows the saved value.
 */
package com.ixtavex.ypos.terminal.mspos.skytech

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.hardware.PrintMode

class SkyTechPinPadSettingsDialogShower(val pinPad: SkyTechPinPad) {
    private val TAG = "SkyTechSettingsDialogShower"

    // Activity captured once, when the shower is created
    private val cntx: BaseActivity = Application.getInstance().currentActivity
    /**
     * The adapter is assigned only in the dialog's show listener, so calling reloadItems before
     * show() has displayed the dialog throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: TableCellAdapter

    fun show() {
        val recyclerView = RecyclerView(cntx)
        recyclerView.layoutManager = LinearLayoutManager(cntx)

        val builder = DialogHelper.DialogBuilder(cntx)
            .setTitleResId(R.string.settings)

        val frameLayout = PosAlertFrameLayout(cntx)
        frameLayout.addView(recyclerView)

        val dialog = builder.setCustomView(frameLayout)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setNegativeButton(R.string.close) { _, _ -> }
            .create()
        // The adapter is created on every show and attached to this dialog's own RecyclerView, so
        // reloadItems always fills the list that is currently visible.
        dialog.setOnShowListener {

            adapter = TableCellAdapter()
            recyclerView.adapter = adapter

            reloadItems()
        }
        dialog.show()
    }

    /**
     * Builds a new list of cells each time and hands the whole list to the adapter, so rows are
     * never duplicated across reloads.
     */
    fun reloadItems() {

        val cells = ArrayList<TableCell>()


        // A divider row comes first, above the action rows.
        cells.add(TableCell(CellType.CELL_DIVIDER))


        cells.add(
            TableCell.simpleCell(DeviceUtils.getString(R.string.activate)) {
                SkyTechDialogShower(pinPad, true, "sky_tech_activate").show()
            }
        )

        cells.add(
            TableCell.simpleCell(DeviceUtils.getString(R.string.initialize)) {
                SkyTechDialogShower(pinPad, true, "sky_tech_init").show()
            }
        )

        cells.add(
            TableCell.simpleSubtitleCell(DeviceUtils.getString(R.string.receipt_font), { pinPad.settings.printType.name }) {
                onSourceClick()
            }
        )

        adapter.setCells(cells)
    }

    /**
     * Offers one option per PrintMode constant, labelled with its toString(). Picking an option
     * saves it through the pin pad and rebuilds the rows so the subtitle matches.
     */
    private fun onSourceClick() {
        val dialogOptions = PrintMode.values().map { source ->
            DialogOptions(source.toString(), null, 0) {
                // The block runs with the settings as its receiver, which is why printType is
                // assigned without a qualifier.
                pinPad.saveSettings {
                    printType = source
                }
                reloadItems()
            }
        }
        AlertDialogHelper.showListDialog(dialogOptions, cntx, null, true, null, false, false)
    }

}
