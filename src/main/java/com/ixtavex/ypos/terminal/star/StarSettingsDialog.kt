/*
 * Shows a full-screen dialog that lists a Star printer's settings as table cells in a RecyclerView
 * and lets the user edit them. show builds the dialog, and once the dialog is on screen it creates
 * the adapter and fills it through buildItems. Each edit goes through starPrinter.saveSettings and
 * then calls buildItems again, so the list is rebuilt from the current starPrinter.settings.
 * buildItems depends on the show listener having created the adapter first.
 */
package com.ixtavex.ypos.terminal.star

import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.application.Application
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

class StarSettingsDialog(val starPrinter: StarPrinter) {
    private lateinit var adapter: TableCellAdapter
    /**
     * Read once when this object is constructed, so every view, dialog and fragment here belongs
     * to the activity that was current at that moment.
     */
    private val activity: BaseActivity = Application.getInstance().currentActivity

    fun show() {
        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        val builder = DialogHelper.DialogBuilder(activity)
                .setTitleResId(R.string.star_settings)

        val frameLayout = PosAlertFrameLayout(activity).apply {
            addView(recyclerView)
        }

        val dialog = builder
                .setCustomView(frameLayout)
                .setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
                .setHeight(FrameLayout.LayoutParams.MATCH_PARENT)
                .setNegativeButton(R.string.close, NoOpClickListener)
                .create()

        // The adapter exists only after this runs, so calling buildItems earlier would touch the
        // uninitialized lateinit property and throw.
        dialog.setOnShowListener {
            adapter = TableCellAdapter()
            recyclerView.adapter = adapter
            buildItems()
        }

        dialog.show()
    }

    /**
     * Builds the whole cell list from scratch and hands it to the adapter, so callers rebuild
     * after each settings change.
     */
    private fun buildItems() {
        val cells = ArrayList<TableCell>()

        cells.add(TableCell(CellType.SIMPLE,
                DeviceUtils.getString(R.string.apply_preset), Action0(this::onApplyPresetClick)))
        cells.add(TableCell(CellType.SECTION_DIVIDER))
        cells.add(TableCell(CellType.HEADER, DeviceUtils.getString(R.string.advanced)))
        // The subtitle lambda reads the current value, so a length of 48 shows as 48 followed by
        // the characters text.
        cells.add(TableCell.simpleSubtitleCell(DeviceUtils.getString(R.string.line_length),
                { "${starPrinter.settings.lineLength} ${DeviceUtils.getString(R.string.characters)}" }) {
            EditTextDialogShower(activity, activity.currentFragment, true, object : EditTextDialogDelegate() {
                override fun getTitle(): String {
                    return DeviceUtils.getString(R.string.line_length)
                }

                override fun getInitialText(): String {
                    return starPrinter.settings.lineLength.toString()
                }

                override fun onFinish(result: String) {
                    try {
                        // Non-numeric text such as "abc" makes toInt throw, and that reaches the
                        // same catch as an out-of-range value.
                        val lineLength = result.toInt()
                        // The accepted range is 28 to 200 inclusive, so 27 or 201 fails and
                        // nothing is saved.
                        if (lineLength < 28 || lineLength > 200) {
                            throw PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_LINE_LENGTH))
                        }

                        starPrinter.saveSettings {
                            it.lineLength = lineLength
                        }
                        buildItems()
                    } catch (e: Exception) {
                        AppLogger.logException(e)
                        ErrorHandler.createErrorDialog(e)
                    }
                }

            }).show()
        })
        cells.add(TableCell(CellType.SECTION_DIVIDER))
        // The trailing lambda reports the switch's current state from the saved settings.
        cells.add(TableCell.switchCell(DeviceUtils.getString(R.string.cut_paper), { _, isChecked ->
            starPrinter.saveSettings {
                it.cutPaper = isChecked
            }
            buildItems()
        }) { starPrinter.settings.cutPaper })
        adapter.setCells(cells)
    }

    private fun onApplyPresetClick() {
        // Resets the printer's settings to the preset and saves them.
        starPrinter.saveSettings { StarSettings.defaultModifier.apply(it) }

        // Rebuild so that every cell shows the preset values.
        buildItems()
    }
}
