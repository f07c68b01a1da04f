/*
 * Shows a full-size dialog for editing an IMinPrinter's settings as a list of table cells in a
 * RecyclerView. show() builds the dialog and creates the adapter only once the dialog is showing,
 * then fills it. populateItems() rebuilds every cell from printer.settings. Each edit writes
 * through printer.saveSettings with a block run on the settings and then calls populateItems()
 * again, so subtitles and switches reflect the stored values. Numeric entries are parsed and
 * range-checked, and bad input is logged and shown in an error dialog instead of being saved.
 */
package com.ixtavex.ypos.terminal.imin

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.getString
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower

class IMinSettingsDialog(iMinPrinter: IMinPrinter) {

    val printer: IMinPrinter = iMinPrinter
    /**
     * Read once when the object is built, so this dialog and the edit dialogs it opens all use
     * that activity even if another one becomes current later.
     */
    private val activity = Application.getInstance().currentActivity
    /**
     * Assigned only in the show listener, so populateItems() must not run before the dialog is
     * shown or this access throws.
     */
    private lateinit var adapter: TableCellAdapter

    fun show() {
        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val b = DialogHelper.DialogBuilder(activity).setTitleResId(R.string.imin_settings)
        val fl = PosAlertFrameLayout(activity)
        fl.addView(recyclerView)
        // The close button's listener is empty and adds no work of its own when the dialog closes.
        val alertDialog = b.setCustomView(fl)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setNegativeButton(R.string.close, { dialogInterface, i ->

                })
                .create()
        // The adapter is created and filled here, after showing, rather than before the dialog is
        // on screen.
        alertDialog.setOnShowListener {
            adapter = TableCellAdapter()
            recyclerView.adapter = adapter
            populateItems()
        }
        alertDialog.show()
    }

    private fun populateItems() {

        // The list is built from scratch on every call and handed over whole, so a refresh after
        // any edit replaces every cell.
        val cells = ArrayList<TableCell>()
        cells.add(TableCell(CellType.SIMPLE, getString(R.string.apply_preset), this::onApplyPresetClick))

        cells.add(TableCell(CellType.SECTION_DIVIDER))
        cells.add(TableCell(CellType.HEADER, getString(R.string.advanced)))
        // The subtitle is passed as a lambda, so it reads printer.settings rather than a copied
        // value.
        cells.add(TableCell.simpleSubtitleCell(getString(R.string.line_length), {
            "${printer.settings.lineLength} ${getString(R.string.characters)}"
        }, {
            EditTextDialogShower(activity, activity.currentFragment, true, object : EditTextDialogDelegate() {

                override fun getTitle(): String {
                    return getString(R.string.line_length)
                }

                override fun getInitialText(): String {
                    return printer.settings.lineLength.toString()
                }

                override fun onFinish(result: String) {
                    try {
                        // Empty or non-numeric text makes toInt() throw, which lands in the same
                        // catch as the range check.
                        val lineLength = result.toInt()
                        // Accepts 28 to 200 inclusive: "27" and "201" are rejected, while "28" and
                        // "200" are saved.
                        if (lineLength < 28 || lineLength > 200) {
                            throw PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_LINE_LENGTH))
                        }

                        // The block runs with the settings as its receiver, then the list is
                        // rebuilt so the new length appears in the subtitle.
                        printer.saveSettings { this.lineLength = lineLength }
                        populateItems()
                    } catch (e: Exception) {
                        AppLogger.logException(e)
                        ErrorHandler.createErrorDialog(e)
                    }
                }
            }).show()
        }))

        cells.add(TableCell(CellType.CELL_DIVIDER))

        // The subtitle shows the number followed by the font size label again, for example "12"
        // plus that label.
        cells.add(TableCell.simpleSubtitleCell(getString(R.string.font_size), {
            "${printer.settings.fontSize} ${getString(R.string.font_size)}"
        }, {
            EditTextDialogShower(activity, activity.currentFragment, true, object : EditTextDialogDelegate() {

                override fun getTitle(): String {
                    return getString(R.string.font_size)
                }

                override fun getInitialText(): String {
                    return printer.settings.fontSize.toString()
                }

                override fun onFinish(result: String) {
                    try {
                        val fontSize = result.toInt()
                        // Accepts 1 to 200 inclusive, so 0 and negative sizes are refused.
                        if (fontSize > 200 || fontSize < 1) {
                            throw PosFailThrowable(PosFail.fromType(PosFailType.INVALID_FONT_SIZE))
                        }

                        printer.saveSettings { this.fontSize = fontSize }
                        populateItems()
                    } catch (e: Exception) {
                        AppLogger.logException(e)
                        ErrorHandler.createErrorDialog(e)
                    }
                }
            }).show()
        }))
        cells.add(TableCell(CellType.CELL_DIVIDER))

        // Unlike the other two numbers, this subtitle shows the bare value with no unit text.
        cells.add(TableCell.simpleSubtitleCell(getString(R.string.empty_space_at_bottom), {
            printer.settings.emptySpaceAtEnd.toString()
        }, {
            EditTextDialogShower(activity, activity.currentFragment, true, object : EditTextDialogDelegate() {
                override fun getTitle(): String {
                    return getString(R.string.empty_space_at_bottom)
                }

                override fun getInitialText(): String {
                    return printer.settings.emptySpaceAtEnd.toString()
                }

                override fun onFinish(result: String) {
                    try {
                        val spaceAtEnd = result.toInt()
                        // Accepts 0 to 1000 inclusive, so zero extra space at the end is allowed.
                        if (spaceAtEnd > 1000 || spaceAtEnd < 0) {
                            throw PosFailThrowable(PosFail.fromType(PosFailType.INVALID_EMPTY_LINES_AT_END))
                        }

                        printer.saveSettings { emptySpaceAtEnd = spaceAtEnd }
                        populateItems()
                    } catch (e: Exception) {
                        AppLogger.logException(e)
                        ErrorHandler.createErrorDialog(e)
                    }
                }
            }).show()
        }))

        cells.add(TableCell(CellType.SECTION_DIVIDER))

        // The first lambda gets the new checked state and saves it, and the second supplies the
        // current value for drawing the switch.
        cells.add(TableCell.switchCell(getString(R.string.cut_paper), { _, isChecked ->
            printer.saveSettings { cutPaper = isChecked }
            populateItems()
        }, {
            printer.settings.cutPaper
        }))

        cells.add(TableCell(CellType.CELL_DIVIDER))

        // Uses the same save-then-rebuild pattern as the cut paper switch, storing the flag in
        // deepDebug.
        cells.add(TableCell.switchCell(getString(R.string.deep_debug), { _, isChecked ->
            printer.saveSettings { deepDebug = isChecked }
            populateItems()
        }, {
            printer.settings.deepDebug
        }))

        // Replaces the adapter's contents with the newly built list.
        adapter.setCells(cells)
    }

    private fun onApplyPresetClick() {
        // This applies the default preset to the printer's settings and saves them, then redraws
        // the list.
        printer.saveSettings { IMinSettings.getDefaultPreset().applyTo(this) }
        populateItems()
    }
}
