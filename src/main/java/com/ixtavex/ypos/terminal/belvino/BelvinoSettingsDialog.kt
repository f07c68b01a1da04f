/*
 * Shows a full-screen dialog listing the printer's settings as table rows in a RecyclerView. The
 * adapter is created when the dialog appears, and buildItems then rebuilds the whole row list from
 * printer.settings. Tapping an editable row opens a text-entry dialog. Its onFinish parses the
 * input, checks the range, saves through printer.saveSettings and rebuilds the rows. Any parse or
 * range failure is logged and shown in an error dialog, and the setting is left unchanged.
 */
package com.ixtavex.ypos.terminal.belvino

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
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.ui.base.BaseActivity

class BelvinoSettingsDialog(
    val printer: BelvinoPrinter
) {
    /**
     * Taken once at construction from the application's current activity. It is used for every
     * view and nested dialog, so the class depends on that activity staying current while it is
     * open.
     */
    private val activity: BaseActivity
    /**
     * Assigned only inside the show listener, so calling buildItems before the dialog is shown
     * would throw because this lateinit is still unset.
     */
    private lateinit var adapter: TableCellAdapter

    init {
        this.activity = Application.getInstance().currentActivity
    }

    fun show() {
        val recyclerView = RecyclerView(activity)

        recyclerView.layoutManager = LinearLayoutManager(activity)

        // The close button gets a listener that does nothing extra.
        val dialog = DialogHelper.DialogBuilder(activity)
            .setTitleResId(R.string.belvino_settings)
            .setCustomView(PosAlertFrameLayout(activity).apply { addView(recyclerView) })
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setNegativeButton(R.string.close, NoOpClickListener)
            .create()

        // Creating the adapter and building the first rows are delayed until the dialog is
        // actually shown, which gives the lateinit adapter a value before buildItems reads it.
        dialog.setOnShowListener {
            adapter = TableCellAdapter()
            recyclerView.adapter = adapter

            buildItems()
        }

        dialog.show()
    }

    /**
     * Builds a fresh list on each call and replaces every row through setCells. This lets every
     * edit and the preset refresh all subtitles from current settings, not just the row that
     * changed.
     */
    private fun buildItems() {
        val cells = mutableListOf<TableCell>()

        // The top row has no subtitle. Tapping it runs onApplyPresetClick through ActionAdapter.
        cells.add(
            TableCell(
                CellType.SIMPLE,
                DeviceUtils.getString(R.string.apply_preset),
                ActionAdapter(this::onApplyPresetClick))
        )

        cells.add(TableCell(CellType.SECTION_DIVIDER))

        cells.add(TableCell(CellType.HEADER, DeviceUtils.getString(R.string.advanced)))

        // Each subtitle is a lambda that reads printer.settings rather than a fixed string. This
        // row shows the value followed by the font-size label text.
        cells.add(
            TableCell.simpleSubtitleCell(
                DeviceUtils.getString(R.string.font_size),
                { "${printer.settings.fontSize} ${DeviceUtils.getString(R.string.font_size)}" },
                {
                    EditTextDialogShower(
                        activity,
                        activity.getCurrentFragment(),
                        true,
                        object : EditTextDialogDelegate() {
                            @Override
                            override fun getInitialText(): String {
                                return printer.settings.fontSize.toString()
                            }

                            @Override
                            override fun getTitle(): String {
                                return DeviceUtils.getString(R.string.font_size)
                            }

                            @Override
                            override fun onFinish(result: String) {
                                // Non-numeric or empty input makes parseInt throw
                                // NumberFormatException. That lands in the same catch as the range
                                // check, so nothing is saved and an error dialog appears.
                                try {
                                    val value = Integer.parseInt(result)
                                    // Accepts 1 to 200 inclusive. For example, 200 is saved, while
                                    // 0 or 201 throws INVALID_FONT_SIZE.
                                    if (value > 200 || value < 1) {
                                        throw PosFailThrowable(PosFail.fromType(PosFailType.INVALID_FONT_SIZE))
                                    }

                                    // The new value is assigned inside the block passed to
                                    // saveSettings, which runs only after validation has passed.
                                    printer.saveSettings {
                                        fontSize = value
                                    }

                                    // Rebuilding here makes the font-size subtitle show the value
                                    // just saved.
                                    buildItems()
                                } catch (t: Exception) {
                                    AppLogger.logException(t)
                                    ErrorHandler.createErrorDialog(t)
                                }
                            }
                        }).show()
                }
            )
        )

        cells.add(TableCell(CellType.CELL_DIVIDER))

        cells.add(
            TableCell.simpleSubtitleCell(
                DeviceUtils.getString(R.string.empty_lines_at_bottom),
                { "${printer.settings.emptyLines}" },
                {
                    EditTextDialogShower(
                        activity,
                        activity.getCurrentFragment(),
                        true,
                        object : EditTextDialogDelegate() {
                            @Override
                            override fun getInitialText(): String {
                                return "${printer.settings.emptyLines}"
                            }

                            @Override
                            override fun getTitle(): String {
                                return DeviceUtils.getString(R.string.empty_space_at_bottom)
                            }

                            @Override
                            override fun onFinish(result: String) {
                                try {
                                    val value = Integer.parseInt(result)
                                    // Accepts 0 to 1000 inclusive. Unlike font size, 0 is allowed,
                                    // so a setting of no empty lines at the bottom is valid.
                                    if (value > 1000 || value < 0) {
                                        throw PosFailThrowable(PosFail.fromType(PosFailType.INVALID_EMPTY_LINES_AT_END))
                                    }

                                    printer.saveSettings {
                                        emptyLines = value
                                    }

                                    // Refreshes the rows so the empty-lines subtitle matches the
                                    // saved value.
                                    buildItems()
                                } catch (t: Exception) {
                                    AppLogger.logException(t)
                                    ErrorHandler.createErrorDialog(t)
                                }
                            }
                        }).show()
                }
            )
        )

        cells.add(TableCell(CellType.CELL_DIVIDER))

        cells.add(
            TableCell.simpleSubtitleCell(
                DeviceUtils.getString(R.string.line_length),
                { "${printer.settings.lineLength}" },
                {
                    EditTextDialogShower(
                        activity,
                        activity.getCurrentFragment(),
                        true,
                        object : EditTextDialogDelegate() {
                            @Override
                            override fun getInitialText(): String {
                                return "${printer.settings.lineLength}"
                            }

                            @Override
                            override fun getTitle(): String {
                                return DeviceUtils.getString(R.string.line_length)
                            }

                            @Override
                            override fun onFinish(result: String) {
                                try {
                                    val value = Integer.parseInt(result)
                                    // Uses the same 0 to 1000 range as empty lines, so 0 passes
                                    // this check. A value of 1001 or -1 throws
                                    // INCORRECT_LINE_LENGTH.
                                    if (value > 1000 || value < 0) {
                                        throw PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_LINE_LENGTH))
                                    }

                                    printer.saveSettings {
                                        lineLength = value
                                    }

                                    buildItems()
                                } catch (t: Exception) {
                                    AppLogger.logException(t)
                                    ErrorHandler.createErrorDialog(t)
                                }
                            }
                        }).show()
                }
            )
        )

        // Hands the finished list to the adapter, replacing whatever rows it showed before.
        adapter.setCells(cells)
    }

    // Resets the current printer settings to the defaults and refreshes the list.
    private fun onApplyPresetClick() {
        // Writes the defaults straight into printer.settings rather than through saveSettings, as
        // the edit rows do. Paper width and auto feed are reset as well, even though they have no
        // row in this list.
        BelvinoPrinterSettings.defaultUpdater.apply(printer.settings)
        buildItems()
    }
}
