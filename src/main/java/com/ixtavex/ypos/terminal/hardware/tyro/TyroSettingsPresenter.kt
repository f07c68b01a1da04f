/*
 * Shows a full-screen settings dialog for a Tyro pin pad as a list of table cells. When the dialog
 * is shown, it creates the adapter and fills it. Switch cells write through pinPad.saveSettings
 * and read their state back from pinPad.settings through suppliers. The pairing and log actions
 * first run pinPad.initTyroOperation, and only after it succeeds do they open a TyroDialog with a
 * fixed action object. The API key is saved to account user data. Errors from operations are
 * logged and then shown in a dialog.
 */
package com.ixtavex.ypos.terminal.hardware.tyro

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func0

class TyroSettingsPresenter(val pinPad: TyroPinPad) {

    /**
     * Captured once at construction, so the presenter stays bound to whichever activity was
     * current then. Dialogs, subscriptions and the key editor all use it.
     */
    private val activity: BaseActivity = Application.getInstance().currentActivity
    /**
     * Assigned only in the dialog's show listener. If buildItems runs before the dialog is shown,
     * this lateinit access throws.
     */
    private lateinit var adapter: TableCellAdapter

    fun showSettingsDialog() {
        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        val dialog: AlertDialog = DialogHelper.DialogBuilder(activity)
                .setTitleResId(R.string.tyro_settings)
                .setCustomView(PosAlertFrameLayout(activity).apply {
                    addView(recyclerView)
                })
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setNegativeButton(R.string.close, DialogInterface.OnClickListener { di, i -> })
                .create()
        // Creating the adapter and filling it for the first time both wait until the dialog is
        // shown, which is what lets buildItems reach the adapter.
        dialog.setOnShowListener {
            val ad = TableCellAdapter()
            adapter = ad
            recyclerView.adapter = ad
            buildItems()
        }
        dialog.show()
    }

    /**
     * Rebuilds the whole cell list and replaces the adapter's cells. Calling it again refreshes
     * subtitles such as the client source.
     */
    private fun buildItems() {
        val cells = ArrayList<TableCell>()

        cells.add(TableCell.simpleCell(DeviceUtils.getString(R.string.pair_terminal), Action0 {
            // The dialog opens only after the Tyro operation initialises. If initialisation fails,
            // ErrorLogAction handles the error instead.
            runOperation { _ ->
                TyroDialog(pinPad, true, PairTerminalAction).show()
            }
        }))

        cells.add(TableCell(CellType.CELL_DIVIDER))

        cells.add(TableCell.simpleCell(DeviceUtils.getString(R.string.open_logs), Action0 {
            runOperation { _ ->
                TyroDialog(pinPad, false, OpenLogsAction).show()
            }
        }))

        cells.add(TableCell(CellType.SECTION_DIVIDER))

        // Each switch writes one field through saveSettings' receiver block and reads its checked
        // state from pinPad.settings through the Func0.
        cells.add(TableCell.switchCell(DeviceUtils.getString(R.string.integrated_receipts),
                CompoundButton.OnCheckedChangeListener { _, isChecked ->
                    pinPad.saveSettings { integratedReceipts = isChecked }
                }, Func0 { pinPad.settings.integratedReceipts }))

        cells.add(TableCell(CellType.CELL_DIVIDER))

        cells.add(TableCell.switchCell(DeviceUtils.getString(R.string.print_merchant_copy),
                CompoundButton.OnCheckedChangeListener { _, isChecked ->
                    pinPad.saveSettings { printMerchantCopy = isChecked }
                }, Func0 { pinPad.settings.printMerchantCopy }))

        cells.add(TableCell(CellType.CELL_DIVIDER))

        cells.add(TableCell.switchCell(DeviceUtils.getString(R.string.print_customer_copy),
                CompoundButton.OnCheckedChangeListener { _, isChecked ->
                    pinPad.saveSettings { printCustomerCopy = isChecked }
                }, Func0 { pinPad.settings.printCustomerCopy }))

        cells.add(TableCell(CellType.CELL_DIVIDER))

        cells.add(TableCell.switchCell(DeviceUtils.getString(R.string.print_reports),
                CompoundButton.OnCheckedChangeListener { _, isChecked ->
                    pinPad.saveSettings { printReports = isChecked }
                }, Func0 { pinPad.settings.printReports }))

        cells.add(TableCell(CellType.SECTION_DIVIDER))

        cells.add(TableCell.simpleSubtitleCell(DeviceUtils.getString(R.string.i_client_source),
                Func0 {
                    // The subtitle shows the saved client source by its toString, the same text
                    // the chooser options use.
                    pinPad.settings.iClientSource.toString()
                }, Action0 {
            showClientSourceChooser()
        }))

        cells.add(TableCell(CellType.CELL_DIVIDER))

        // The subtitle comes from a fixed string resource, so the stored key is not shown in the
        // list.
        cells.add(TableCell.simpleSubtitleCell(DeviceUtils.getString(R.string.set_api_key),
                ApiKeyTitleProvider,
                Action0 {
                    EditTextDialogShower(activity, activity.currentFragment, true, object : EditTextDialogDelegate() {
                        override fun getTitle(): String {
                            return DeviceUtils.getString(R.string.set_api_key)
                        }

                        override fun onFinish(result: String) {
                            // Stores the entered text under the account user-data key named by
                            // pinPad.udApiKey.
                            PosAccount.setUserData(pinPad.udApiKey, result)
                            Toaster.showSuccess()
                        }

                        override fun getInitialText(): String {
                            // The editor starts empty rather than pre-filled with the saved key.
                            return ""
                        }

                    }).show()
                }
        ))

        adapter.setCells(cells)
    }

    // Initialises a Tyro operation and runs the action with its result; failures are logged and shown.
    private fun runOperation(action: ((Any) -> Unit)?) {
        // The subscription is handed to the activity. The emitted value goes to action, and any
        // error goes to ErrorLogAction.
        activity.addSubscription(pinPad
                .initTyroOperation().subscribe(if (action != null) {
            ActionSubscriber(action)
        } else {
            null
        }, ErrorLogAction))
    }

    /**
     * Offers one option per TyroClientSource value. Picking one saves it, then rebuilds the cells
     * so the subtitle shows the new choice.
     */
    private fun showClientSourceChooser() {
        val sources = TyroClientSource.values()
        val options = ArrayList<DialogOptions>(sources.size)
        for (source in sources) {
            options.add(DialogOptions(source.toString(), null, 0, Action1<DialogInterface> {
                pinPad.saveSettings { iClientSource = source }
                buildItems()
            }))
        }

        AlertDialogHelper.showListDialog(options, activity, null, true, null, false, false)
    }

    /**
     * The error handler for runOperation logs the throwable first, then shows an error dialog
     * built from it.
     */
    private object ErrorLogAction : Action1<Throwable> {
        override fun call(error: Throwable) {
            logError(error)
        }

        private fun logError(error: Throwable?) {
            AppLogger.logException(error)
            ErrorHandler.createErrorDialog(error)
        }
    }

    /**
     * Passed to TyroDialog as its action. It receives the dialog and starts pairing on the
     * dialog's tyroClient.
     */
    private object PairTerminalAction : (TyroDialog) -> Unit {
        override fun invoke(dialog: TyroDialog) {
            startPairing(dialog)
        }

        fun startPairing(dialog: TyroDialog) {
            dialog.tyroClient.pairTerminal()
        }
    }

    /**
     * Has the same shape as PairTerminalAction, but opens the client's logs instead.
     */
    private object OpenLogsAction : (TyroDialog) -> Unit {
        override fun invoke(dialog: TyroDialog) {
            openLogs(dialog)
        }

        fun openLogs(dialog: TyroDialog) {
            dialog.tyroClient.openLogs()
        }
    }

    /**
     * Supplies the API key cell's subtitle, which is the same resource text on every call.
     */
    private object ApiKeyTitleProvider : Func0<String> {
        override fun call(): String {
            return getApiKeyTitle()
        }

        fun getApiKeyTitle(): String {
            return DeviceUtils.getString(R.string.overrides_key_for_current_iclient)
        }
    }
}
