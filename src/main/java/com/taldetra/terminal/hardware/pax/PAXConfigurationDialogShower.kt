/*
 * Shows a full-screen dialog for editing a PAX pin pad's settings as a list of table cells. show()
 * builds the dialog, and only once it appears creates the adapter and fills it through
 * reloadItems. reloadItems takes one snapshot of pinPad.settings and builds rows whose editors
 * change that snapshot, assign it back through pinPad.settings and usually rebuild the whole list.
 * The list is also rebuilt on every PAX_SETTINGS_CHANGED notification. Dismissing the dialog posts
 * PAX_DIALOG_CLOSED with the pin pad, then drops the observers and subscriptions.
 */
package com.taldetra.terminal.hardware.pax

import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.functions.Action0
import rx.functions.Action1

/**
 * Uses the activity both as the Android context and as the host for nested editor dialogs, and
 * edits the settings of the given pin pad.
 */
class PAXConfigurationDialogShower(val context: BaseActivity, val pinPad: PAXPinPad) {
    private val observersManager = ObserversManager()
    private val subHelper = SubscriptionGuard()
    private val stage = OperationStage()

    /**
     * Assigned only in the dialog's show listener, so calling reloadItems before the dialog is
     * shown throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: TableCellAdapter

    fun show() {
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)

        val builder = DialogHelper.DialogBuilder(context)
                .setTitleResId(R.string.pax_pinpad_settings)

        // The list sits inside a PosAlertFrameLayout, which becomes the dialog's custom view.
        val container = PosAlertFrameLayout(context)
        container.addView(list)

        val dialog = builder.setCustomView(container)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setNegativeButton(R.string.close) { _, _ -> }
                .create()

        // A fresh adapter is created and attached on every show, so no cells carry over from an
        // earlier showing of the dialog.
        dialog.setOnShowListener {
            adapter = TableCellAdapter()
            list.adapter = adapter


            reloadItems()

            // Reload the list on settings changes; stop listening once the dialog is no longer shown
            observersManager.register({ _, _ ->
                if (!dialog.isShowing) observersManager.unregisterAll()
                else reloadItems()
            }, NotificationCenter.PAX_SETTINGS_CHANGED)
        }

        // Dismissal is the single cleanup point: the closed notification carries the pin pad so
        // receivers know which device's dialog closed, and unregistering stops further rebuilds of
        // a list that is gone.
        dialog.setOnDismissListener {
            NotificationCenter.getInstance().postNotification(NotificationCenter.PAX_DIALOG_CLOSED, pinPad)

            observersManager.unregisterAll()
            subHelper.unsubscribe()
        }

        dialog.show()
    }

    /**
     * Every editor below closes over this same snapshot, so each edit changes it and assigns the
     * whole object back. Most editors then call reloadItems again, which takes a new snapshot and
     * replaces all cells.
     */
    private fun reloadItems() {
        val settings = pinPad.settings

        val cells = ArrayList<TableCell>()

        cells.add(TableCell.switchCell(
                DeviceUtils.getString(R.string.ask_tips_through_pax_screen),
                CompoundButton.OnCheckedChangeListener { _, isChecked ->
                    settings.canRequestTips = isChecked
                    // No rebuild follows this toggle, and its checked-state provider reads
                    // pinPad.settings directly rather than the snapshot, so the switch still shows
                    // the current value.
                    pinPad.settings = settings
                },
                { pinPad.settings.canRequestTips }
        ))

        cells.add(TableCell(CellType.SECTION_DIVIDER))

        cells.add(TableCell.simpleSubtitleCell(
                DeviceUtils.getString(R.string.connection_type),
                { pinPad.settings.connectType.alias },
                Action0 {
                    // Builds one option per PaxConnectionType constant, labelled by its alias.
                    // Picking one stores it and rebuilds, which adds or removes the TCP-only rows
                    // below.
                    val allValues = PaxConnectionType.values()
                            .map { type ->
                                DialogOptions(type.alias, Action1 {
                                    settings.connectType = type
                                    pinPad.settings = settings
                                    reloadItems()
                                })
                            }

                    AlertDialogHelper.showListDialog(
                            allValues,
                            context,
                            DeviceUtils.getString(R.string.connection_type),
                            true,
                            Action0 {},
                            false,
                            false
                    )
                }
        ))

        // IP, port and baud rate rows, with their dividers, exist only for TCP. For example,
        // choosing another connection type drops all of them on the next rebuild.
        if (settings.connectType == PaxConnectionType.TCP) {
            cells.add(TableCell(CellType.SECTION_DIVIDER))

            cells.add(TableCell(
                    CellType.SIMPLE_SUBTITLE,
                    DeviceUtils.getString(R.string.ip),
                    { settings.ip },
                    Action0 {
                        EditTextDialogShower(
                                context,
                                context,
                                true,
                                object : EditTextDialogDelegate() {
                                    // The editor opens prefilled with the stored IP.
                                    override fun getInitialText() = settings.ip

                                    override fun onFinish(result: String) {
                                        settings.ip = result
                                        pinPad.settings = settings
                                        reloadItems()
                                    }

                                    override fun getTitle(): String = DeviceUtils.getString(R.string.ip)
                                }
                        ).show()
                    }
            ))

            cells.add(TableCell(CellType.CELL_DIVIDER))

            cells.add(TableCell(
                    CellType.SIMPLE_SUBTITLE,
                    DeviceUtils.getString(R.string.port),
                    { settings.port },
                    Action0 {
                        EditTextDialogShower(
                                context,
                                context,
                                true,
                                object : EditTextDialogDelegate() {
                                    // Port is kept as a string and stored exactly as typed, with
                                    // no numeric parsing here.
                                    override fun getInitialText() = settings.port

                                    override fun onFinish(result: String) {
                                        settings.port = result
                                        pinPad.settings = settings
                                        reloadItems()
                                    }

                                    override fun getTitle(): String = DeviceUtils.getString(R.string.port)
                                }
                        ).show()
                    }
            ))

            cells.add(TableCell(CellType.CELL_DIVIDER))

            // Label and dialog title for this row are literal strings, not string resources.
            cells.add(TableCell(
                    CellType.SIMPLE_SUBTITLE,
                    "Baud Rate",
                    { settings.baudRate },
                    Action0 {
                        EditTextDialogShower(
                                context,
                                context,
                                true,
                                object : EditTextDialogDelegate() {
                                    override fun getInitialText() = settings.baudRate

                                    override fun onFinish(result: String) {
                                        // Baud rate is also stored as the raw entered string.
                                        settings.baudRate = result
                                        pinPad.settings = settings
                                        reloadItems()
                                    }

                                    override fun getTitle(): String = "Baud Rate"
                                }
                        ).show()
                    }
            ))
        }

        cells.add(TableCell(CellType.CELL_DIVIDER))

        // A null or blank device name is displayed as the "not selected" string.
        cells.add(TableCell(
                CellType.SIMPLE_SUBTITLE,
                DeviceUtils.getString(R.string.device_name),
                { if (settings.deviceName.isNullOrBlank()) DeviceUtils.getString(R.string.not_selected) else settings.deviceName },
                Action0 {
                    EditTextDialogShower(
                            context,
                            context,
                            true,
                            object : EditTextDialogDelegate() {
                                // A null device name gives an empty field to edit.
                                override fun getInitialText() = settings.deviceName ?: ""

                                override fun onFinish(result: String) {
                                    // Saving writes the entered text as is, so an empty entry
                                    // stores an empty name, which the row then displays as "not
                                    // selected".
                                    settings.deviceName = result
                                    pinPad.settings = settings
                                    reloadItems()
                                }

                                override fun getTitle(): String = DeviceUtils.getString(R.string.device_name)
                            }
                    ).show()
                }
        ))

        cells.add(TableCell(CellType.CELL_DIVIDER))

        // Unlike the tips switch, toggling this one rebuilds the list. Its checked-state provider
        // reads the snapshot, which is why the rebuild is needed to refresh it.
        cells.add(TableCell.switchCell(
                DeviceUtils.getString(R.string.auto_detect_device_name),
                CompoundButton.OnCheckedChangeListener { _, isChecked ->
                    settings.autoDetectDeviceName = isChecked
                    pinPad.settings = settings
                    reloadItems()
                },
                { settings.autoDetectDeviceName }
        ))

        cells.add(TableCell(CellType.SECTION_DIVIDER))

        cells.add(TableCell(CellType.HEADER, DeviceUtils.getString(R.string.advanced)))

        cells.add(TableCell(
                CellType.SIMPLE_SUBTITLE,
                DeviceUtils.getString(R.string.delay_among_requests),
                { "${settings.delayAmongRequests}ms" },
                Action0 {
                    EditTextDialogShower(
                            context,
                            context,
                            true,
                            object : EditTextDialogDelegate() {
                                // The editor opens with the current delay selected, accepts digits
                                // only and rejects decimals.
                                override fun getInitialText() = settings.delayAmongRequests.toString()

                                override fun selectInitialText() = true

                                override fun numbersOnly() = true

                                override fun allowDecimalNumbers() = false

                                override fun onFinish(result: String) {
                                    try {
                                        // toInt throws on empty text or on a value outside the Int
                                        // range. The catch below logs the exception and shows an
                                        // error dialog, leaving the settings unchanged.
                                        val intVal = result.toInt()

                                        // Accepts 1 through 60000 inclusive. For example, 0 or
                                        // 60001 shows a fail dialog and returns without saving,
                                        // while 60000 is stored.
                                        if (intVal > 60 * 1000 || intVal < 1) {
                                            ErrorHandler.createFailDialog(PosFail.fromString("Delay must be 60000 > x > 1"))
                                            return
                                        }

                                        settings.delayAmongRequests = intVal
                                        pinPad.settings = settings
                                        reloadItems()
                                    } catch (e: Exception) {
                                        AppLogger.logException(e)
                                        ErrorHandler.createErrorDialog(e)
                                    }
                                }

                                override fun getTitle(): String = DeviceUtils.getString(R.string.delay_among_requests)
                            }
                    ).show()
                }
        ))

        // Replaces the adapter's full cell list. The list is rebuilt rather than patched row by
        // row, so the visible rows always match the snapshot just read.
        adapter.setCells(cells)
    }
}
