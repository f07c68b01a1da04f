/*
 * Shows an editable list of card-terminal settings inside an AlertDialog and returns the edited
 * settings to the host activity. newInstance stores a layout id and the settings as JSON in the
 * arguments; onCreateDialog decodes them into a working copy, builds the view itself and wraps it
 * in a dialog whose Apply button serializes that copy back into an activity result. buildItems
 * rebuilds the whole cell list from the copy every time a value changes, so cells that depend on
 * other values appear or disappear at once. Terminal loading, end of shift and stored-report
 * deletion go through the PaymentsensePinPad singleton, with OperationStage keys keeping the async
 * runs apart.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.RequestCodes
import com.ixtavex.ypos.terminal.common.adapters.CellType.CELL_DIVIDER
import com.ixtavex.ypos.terminal.common.adapters.CellType.HEADER
import com.ixtavex.ypos.terminal.common.adapters.CellType.SECTION_DIVIDER
import com.ixtavex.ypos.terminal.common.adapters.CellType.SIMPLE
import com.ixtavex.ypos.terminal.common.adapters.CellType.SIMPLE_SUBTITLE
import com.ixtavex.ypos.terminal.common.adapters.CellType.SWITCH
import com.ixtavex.ypos.terminal.common.adapters.CellType.SWITCH_SUBTITLE
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.network.createErrorDialog
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSTerminalsResponse
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PaymentsenseSettings
import com.ixtavex.ypos.terminal.ui.base.BaseFragment

class PaymentsenseSettingsDialog : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var dialog: AlertDialog
    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: TableCellAdapter? = null

    /**
     * Working copy that every cell callback edits; it only leaves the dialog through the Apply
     * button, so Cancel discards these edits but not actions sent straight to the pin pad.
     */
    private var settings: PaymentsenseSettings? = null
    /**
     * Captured once when the dialog is created; picking another terminal later changes
     * settings.terminalId but not this field, so the end-shift cell keeps showing the originally
     * loaded id.
     */
    private var terminalId: String? = null

    override val logTag: String get() = "LogcatAlertSettingsFragment"

    /**
     * Tracks running async operations by string key; the keys used here are "loadTerminals" and
     * endShiftKey.
     */
    val stage: OperationStage = OperationStage()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The argument key has to match the one written in newInstance and the one put in the
        // result intent; the !! throws if the fragment was created without arguments.
        settings = JsonUtils.fromJson(getArguments()!!.getString("EXTRA_PAYMENTSENSE_SETTIGNS"), PaymentsenseSettings::class.java)
        terminalId = settings?.terminalId
        // The view is built here instead of by the normal fragment lifecycle so it can be handed
        // to the dialog builder, and onViewCreated is called by hand so the list is filled before
        // the dialog shows; it dereferences toolbar and recyclerView with !!, so both must be
        // bound by then.
        rootView = super.onCreateView(LayoutInflater.from(activity), null, null)!!
        onViewCreated(rootView, null)

        dialog = DialogHelper.DialogBuilder(activity)
                .setCustomView(rootView)
                .setPositiveButton(R.string.apply) { _, _ ->
                    val intent = Intent()
                    // Apply serializes the current working copy under the same key and dispatches
                    // it with the PAYMENTSENSE_SETTINGS request code before dismissing.
                    intent.putExtra("EXTRA_PAYMENTSENSE_SETTIGNS", JsonUtils.toJson(settings))
                    getBaseActivity().dispatchActivityResult(RequestCodes.PAYMENTSENSE_SETTINGS, Activity.RESULT_OK, intent)
                    dismiss()
                }
                .setNegativeButton(R.string.cancel_button_text) { _, _ -> dismiss() }
                .setOnCancelListener { dismiss() }
                .create()
        return dialog
    }

    override fun onViewBind(view: View) {
        super.onViewBind(view)
        toolbar = view.findViewById(R.id.app_toolbar)
        recyclerView = view.findViewById(R.id.settings_recycler_view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is non-null only after a first build and is cleared in onDestroyView, so a
        // recreated view rebuilds the list while a repeated call on the same view does nothing.
        if (adapter != null) {
            // Check if list has been already constructed (only once).
            return
        }
        view.setPadding(0, 0, 0, 0)

        toolbar!!.setTitle(R.string.paymentsense_settings)

        // Use this setting to improve performance if you know that changes in content do not change the layout size
        // of the RecyclerView
        recyclerView!!.setHasFixedSize(true)
        // Use a linear layout manager
        recyclerView!!.layoutManager = LinearLayoutManager(getBaseNavActivity(), LinearLayoutManager.VERTICAL, false)

        adapter = TableCellAdapter()
        buildItems(adapter!!)
        recyclerView!!.adapter = adapter
    }

    /**
     * Rebuilds every cell from the current settings and replaces the adapter's contents; edits
     * that change which cells exist (override credentials) or what a subtitle shows call it again.
     */
    private fun buildItems(adapter: TableCellAdapter) {
        val cells = ArrayList<TableCell>()

        cells.add(TableCell(SIMPLE_SUBTITLE,
                getString(R.string.terminal_id),
                {
                    settings?.terminalId ?: getString(R.string.not_selected)
                },
                {
                    // Pipeline: claim the "loadTerminals" key, get the API client, request the
                    // terminal list with unsuccessful responses turned into errors, switch to the
                    // main thread, then show a picker or an error dialog.
                    val delayedRemover = OperationStage.DelayedRemover()
                    val subscription = stage.runAsSingle("loadTerminals", delayedRemover)
                            .flatMap {
                                PaymentsensePinPad.getInstance().getApiClient()
                            }
                            .flatMap {
                                it.getTerminals().mapUnsuccessfulResponse()
                            }
                            .observeOnMain()
                            .doOnEach {
                                // doOnEach sees success and error alike, so the stage key is
                                // released whichever way the request ends.
                                delayedRemover.scheduleRemoval(0)
                            }
                            .subscribe(
                                    { response: PSTerminalsResponse ->
                                        val terminals = ArrayList<DialogOptions>()
                                        // If the response has no terminal list the picker still
                                        // opens, just with no options.
                                        response.terminals?.let {
                                            for (terminal in it) {
                                                // Each option shows the tpi on the first line, then
                                                // status and currency and then the comma-joined
                                                // capabilities at 0.75 relative size, with a dim
                                                // sans-serif typeface pushed before the status line.
                                                terminals.add(
                                                        DialogOptions(
                                                                SpannableTextBuilder()
                                                                        .appendText(terminal.tpi + "\n")
                                                                        .pushSpan(RelativeSizeSpan(0.75f))
                                                                        .pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif", Typeface.NORMAL, R.color.text_black_dim))
                                                                        .appendText("status: " + terminal.status + ", currency: " + terminal.currency + "\n")
                                                                        .pushSpan(RelativeSizeSpan(0.75f))
                                                                        .appendText("capabilities: " + terminal.capabilities.joinToString { it })
                                                                        .build(),
                                                                null,
                                                                0,
                                                                { _ ->
                                                                    settings?.terminalId = terminal.tpi
                                                                    // Choosing a terminal stores both its tpi and
                                                                    // currency, then rebuilds so the Terminal ID
                                                                    // subtitle shows the new value.
                                                                    settings?.terminalCurrency = terminal.currency
                                                                    buildItems(adapter)
                                                                }
                                                        )
                                                )
                                            }
                                        }
                                        AlertDialogHelper.showListDialog(
                                                terminals,
                                                context,
                                                null,
                                                true,
                                                null,
                                                true,
                                                true
                                        )
                                    },
                                    { error ->
                                        AppLogger.logException(error)
                                        error.createErrorDialog()
                                    }
                            )
                    addSub(subscription)
                }))
        cells.add(TableCell(CELL_DIVIDER))

        // Writes the flag straight into settings without a rebuild, since no other cell depends on
        // it.
        cells.add(TableCell(SWITCH,
                getString(R.string.print_payment_receipts),
                CompoundButton.OnCheckedChangeListener { _, b ->
                    settings?.printPaymentReceipts = b
                },
                { settings?.printPaymentReceipts }
        ))

        cells.add(TableCell(CELL_DIVIDER))

        // "Reset API settings"
        cells.add(TableCell(SIMPLE,
                getString(R.string.reset_api_settings),
                {
                    // After confirmation this acts on the pin pad singleton at once, independent
                    // of whether the dialog is later applied or cancelled.
                    AlertDialogHelper.showConfirmDialogById(null, R.string.reset_api_settings, {
                        PaymentsensePinPad.getInstance().resetApiSettings()
                    }, null)
                }))

        cells.add(TableCell(SECTION_DIVIDER))

        cells.add(TableCell(HEADER, getString(R.string.danger_zone)))

        cells.add(
                TableCell.simpleSubtitleCell(
                        getString(R.string.manage_stored_reports),
                        {
                            // Sums stored request ids across every terminal record on each
                            // evaluation; for example two terminals holding 3 and 2 requests give
                            // the subtitle with count 5.
                            var count = 0
                            for (terminalRequests in PaymentsensePinPad.getInstance().dao.getAllTerminalRequests()) {
                                count += terminalRequests.requestIds.size
                            }
                            getString(R.string.reports_count) + ' ' + count
                        },
                        { showStoredReportsList() }
                )
        )

        // The end-shift cell exists only when the dialog opened with a terminal id already set.
        if (terminalId != null) {
            cells.add(TableCell(CELL_DIVIDER))

            cells.add(
                    TableCell.simpleSubtitleCell(
                            getString(R.string.end_shift),
                            { terminalId },
                            {
                                AlertDialogHelper.showConfirmDialogById(context, R.string.end_shift, {
                                    val delayedRemover = OperationStage.DelayedRemover()

                                    // Uses the same key that showStoredReportsList checks, so the
                                    // reports list refuses to open while an end shift is running.
                                    stage.runAsSingle(endShiftKey, delayedRemover)
                                            .flatMap {
                                                PaymentsensePinPad.getInstance().onEndShift()
                                            }
                                            .doOnEach {
                                                delayedRemover.scheduleRemoval(0)
                                            }
                                            .subscribe(
                                                    {
                                                        Toaster.show(context, R.string.done)
                                                        // The list is rebuilt after success and after
                                                        // failure alike so the stored-report count reflects
                                                        // whatever the end shift left behind.
                                                        refreshItems()
                                                    },
                                                    { error ->
                                                        AppLogger.logException(error)
                                                        error.createErrorDialog()
                                                        refreshItems()
                                                    }
                                            )
                                }, null)
                            }))
        }

        cells.add(TableCell(SECTION_DIVIDER))

        cells.add(TableCell(SWITCH_SUBTITLE, getString(R.string.allow_override_creds), getString(R.string.not_secure_for_testing_purposes_only),
                CompoundButton.OnCheckedChangeListener { _, b ->
                    settings?.overrideCredentials = b
                    // Rebuild first so the host URL and API key cells appear or vanish, then offer
                    // to reset the API settings for the changed credentials mode.
                    buildItems(adapter)
                    AlertDialogHelper.showConfirmDialogById(null, R.string.reset_api_settings, {
                        PaymentsensePinPad.getInstance().resetApiSettings()
                    }, null)
                },
                { settings?.overrideCredentials }
        ))

        // Host URL and API key cells are only offered while overriding credentials is switched on.
        if (settings?.overrideCredentials == true) {
            cells.add(TableCell(CELL_DIVIDER))
            cells.add(TableCell(SIMPLE_SUBTITLE,
                    getString(R.string.host_url),
                    {
                        settings?.overrideHostUrl
                    },
                    {
                        // The delegate seeds the editor with the stored host URL or an empty
                        // string; onFinish stores the typed text and rebuilds so the subtitle
                        // shows it.
                        EditTextDialogShower(activity, this@PaymentsenseSettingsDialog, true, object : EditTextDialogDelegate() {

                            override fun getInitialText() = settings?.overrideHostUrl ?: ""

                            override fun onFinish(result: String) {
                                settings?.overrideHostUrl = result
                                buildItems(adapter)
                            }

                            override fun getTitle() = getString(R.string.host_url)
                        }).show()
                    }))
            cells.add(TableCell(CELL_DIVIDER))
            cells.add(TableCell(SIMPLE_SUBTITLE,
                    getString(R.string.api_key),
                    {
                        settings?.overrideApiKey
                    },
                    {
                        // Same editor flow as the host URL cell, reading and writing
                        // overrideApiKey instead.
                        EditTextDialogShower(activity, this@PaymentsenseSettingsDialog, true, object : EditTextDialogDelegate() {

                            override fun getInitialText() = settings?.overrideApiKey ?: ""

                            override fun onFinish(result: String) {
                                settings?.overrideApiKey = result
                                buildItems(adapter)
                            }

                            override fun getTitle() = getString(R.string.api_key)
                        }).show()
                    }))
        }

        cells.add(TableCell.dividerCell())

        cells.add(TableCell.switchCell(
                getString(R.string.auto_report_terminal_fails),
                CompoundButton.OnCheckedChangeListener { _, b ->
                    settings?.terminalCastleReports = b
                    // Rebuilds after setting the flag even though no cell depends on it here.
                    buildItems(adapter)
                },
                { settings?.terminalCastleReports }
        ))

        adapter.setCells(cells)
    }

    private fun showStoredReportsList() {
        // tryStart on the shared end-shift key makes this a no-op while that key is taken;
        // markDone follows at once, so opening the list does not itself keep the key.
        if (!stage.tryStart(endShiftKey)) {
            return
        }
        stage.markDone(endShiftKey)
        val allPendingReports = PaymentsensePinPad.getInstance().dao.getAllTerminalRequests()
        // With no stored terminal records only a toast is shown, no empty dialog.
        if (allPendingReports.isEmpty()) {
            Toaster.show(context, R.string.no_results)
            return
        }
        // One option per terminal reading "<terminalId>\n reports count is N"; tapping it opens
        // that terminal's reports.
        AlertDialogHelper.showListDialog(
                allPendingReports
                        .map { terminalRequests ->
                            DialogOptions(
                                    terminalRequests.terminalId + "\n reports count is " + terminalRequests.requestIds.size,
                                    null,
                                    0,
                                    { showReportsForTerminal(terminalRequests) }
                            )
                        },
                context,
                getString(R.string.manage_stored_reports),
                true,
                {},
                true,
                true
        )
    }

    private fun showReportsForTerminal(terminalRequests: TerminalRequests) {
        // A terminal record can exist with no request ids, in which case only a toast is shown.
        if (terminalRequests.requestIds.isEmpty()) {
            Toaster.show(context, R.string.no_results)
            return
        }
        // Sorts by reportTime string in descending order (o2 compared before o1); a missing report
        // or time compares as "_", and because '_' sorts above digits and upper-case letters,
        // entries without a time come before ones whose time starts with a digit.
        val sorted: List<PsRequestResult> = terminalRequests.requestIds
                .sortedWith(Comparator { o1, o2 ->
                    return@Comparator compareValues(o2.report?.reportTime ?: "_", o1.report?.reportTime ?: "_")
                })
        AlertDialogHelper.showListDialog(
                sorted
                        .map { result ->
                            val notes = result.report?.notifications?.joinToString { it } ?: "-"
                            // Option text is the request id, date and type, joined notifications
                            // and result, with "-" for any missing part.
                            DialogOptions(
                                    result.requestId
                                            .toString() + "\n date: " + (result.report?.reportTime ?: "-") + " " + (result.report?.reportType ?: "-") + "\n" + "notifications: " + notes + "\n" + "reportResult: " + (result.report?.reportResult ?: "-"),
                                    null,
                                    0,
                                    {
                                        AlertDialogHelper.showConfirmDialog(context, getString(R.string.delete_report) + result.requestId, {
                                            // Deletion runs on the pin pad handler's thread; the
                                            // error dialog and the refresh are posted back with
                                            // runOnUiThread, and the refresh happens whether
                                            // removal succeeded or threw.
                                            PaymentsensePinPad.getInstance().handler.post {
                                                try {
                                                    PaymentsensePinPad.getInstance().dao.removeRequestId(result.requestId, terminalRequests.terminalId)
                                                    Toaster.show(context, R.string.done)
                                                } catch (e: Exception) {
                                                    AppLogger.logException(e)
                                                    ThreadUtils.runOnUiThread { e.createErrorDialog() }
                                                }
                                                ThreadUtils.runOnUiThread { refreshItems() }
                                            }
                                        }, null)
                                    }
                            )
                        },
                context,
                getString(R.string.reports_for_terminal_template, terminalRequests.terminalId),
                true,
                {},
                true,
                true
        )
    }

    private fun refreshItems() {
        // Async callbacks can arrive after the view is gone and the adapter nulled, so the rebuild
        // is skipped in that case.
        if (hasView() && adapter != null) {
            buildItems(adapter!!)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter lets onViewCreated rebuild the list if the view is created again.
        adapter = null
    }

    companion object {

        /**
         * Puts the layout id under "layoutIdArg" and the settings JSON under the key
         * onCreateDialog reads back.
         */
        fun newInstance(settings: PaymentsenseSettings): BaseFragment {
            val fragment = PaymentsenseSettingsDialog()
            val b = Bundle()
            b.putInt("layoutIdArg", R.layout.settings_f_dialog)
            b.putString("EXTRA_PAYMENTSENSE_SETTIGNS", JsonUtils.toJson(settings))
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Shared by the end-shift operation and the stored-reports list so that the list cannot be
     * opened while an end shift is in progress.
     */
    private val endShiftKey = "endShift"
}
