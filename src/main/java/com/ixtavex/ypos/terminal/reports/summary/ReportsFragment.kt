/*
 * Shows one report fetched from the terminal service in a list, and lets the user switch report
 * type or print an X report on a pin pad. onViewCreated reads the report id and an optional cash
 * drawer act from the arguments, wires the two buttons and calls loadReport. loadReport picks an
 * adapter and a service call for the current reportType and passes both to show. show runs the
 * call through the shared OperationStage, defers binding to the main thread and hides the progress
 * view when the result arrives. Changing reportType after the list exists reloads through the same
 * path, and printing runs in the same stage under its own name.
 */
package com.ixtavex.ypos.terminal.reports.summary

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.LanguageManager
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem
import com.ixtavex.ypos.terminal.core.models.DeletedItemsByEmployeeReport
import com.ixtavex.ypos.terminal.core.models.DeletedItemsReport
import com.ixtavex.ypos.terminal.core.models.DriverCostsReport
import com.ixtavex.ypos.terminal.core.models.ReportRequest
import com.ixtavex.ypos.terminal.core.models.ReportType
import com.ixtavex.ypos.terminal.core.models.SalesByCategoryWithModifiersReport
import com.ixtavex.ypos.terminal.core.models.SalesByEmployeeReport
import com.ixtavex.ypos.terminal.core.models.SalesByHoursReport
import com.ixtavex.ypos.terminal.core.models.SalesByMenuItemReport
import com.ixtavex.ypos.terminal.core.models.SalesByOrderCreatorReport
import com.ixtavex.ypos.terminal.core.models.toReportType
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService
import com.ixtavex.ypos.terminal.reports.sales.DriverCostsAdapter
import com.ixtavex.ypos.terminal.reports.sales.ReportAdapter
import com.ixtavex.ypos.terminal.reports.sales.SalesByHoursAdapter
import com.ixtavex.ypos.terminal.reports.sales.SalesReportAdapter
import com.ixtavex.ypos.terminal.reports.sales.SalesReportAdapter2
import org.joda.time.DateTime
import retrofit2.Call
import rx.functions.Action1

/**
 * The reports screen: the chosen report loaded from the terminal service and shown by its adapter,
 * a choice of report type, and the X report printed on a pin pad that can print it.
 */
class ReportsFragment : BaseFragment() {

    /**
     * Shared by report loading and X report printing; each run goes through runAsSingle with its
     * own name and a fresh DelayedRemover, which ProgressDismissAction receives once the stream
     * ends.
     */
    private val stage = OperationStage()
    /**
     * Null when the fragment was created without a report id; it is still sent in every
     * ReportRequest.
     */
    private var reportId: String? = null
    /**
     * Null until onViewCreated; the reportType setter treats it as the sign that the view exists,
     * so setting the type earlier only stores it.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Shown while a report request runs, and hidden when its result reaches the main thread,
     * whether it succeeded or failed.
     */
    private var progress: View? = null

    /** Choosing another type loads that report. */
    var reportType: ReportType = ReportType.SalesByMenuItemsReport
        set(value) {
            field = value
            // Nothing loads before onViewCreated has set recyclerView; onViewCreated calls
            // loadReport itself at its end.
            if (recyclerView != null) loadReport()
        }

    override val logTag: String get() = "ReportsFragment"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The act argument, when present, overrides the default type. This runs before
        // recyclerView is assigned, so the setter only stores the type and the single load happens
        // at the end of this method.
        reportId = arguments?.getString(ARG_REPORT_ID)
        (arguments?.getSerializable(ARG_ACT) as CashDrawerItem.CashDrawerAct?)?.let { reportType = it.toReportType() }
        progress = view.findViewById(R.id.progress)
        view.findViewById<Button>(R.id.report_type_button).setOnClickListener { chooseReportType() }
        view.findViewById<Button>(R.id.print_button).setOnClickListener { choosePrinter() }
        // The list gets a vertical LinearLayoutManager once; each load only swaps the adapter.
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply { layoutManager = LinearLayoutManager(context) }
        loadReport()
    }

    private fun chooseReportType() {
        // One option per ReportType value, in enum order, titled by its locResId; picking one
        // hands the dialog to a ReportTypeConfirmAction built for that type.
        val options = ReportType.values().map { type ->
            val confirm = ReportTypeConfirmAction(type, this)
            DialogOptions(getString(type.locResId), Action1<DialogInterface> { confirm.call(it) })
        }
        AlertDialogHelper.showListDialog(options, context, getString(R.string.type), false, null, false, false)
    }

    private fun choosePrinter() {
        val options = ArrayList<DialogOptions>()
        // Options come only from these two collector calls, for the primary and then the secondary
        // pin pad, both labelled with the X report title; when they add none, a toast replaces the
        // dialog.
        val collector = PrintOptionCollector(this, options)
        collector(HardwareRegister.getPinPad(), ReportType.XReport.locResId)
        collector(HardwareRegister.getPinPadSecondary(), ReportType.XReport.locResId)
        if (options.isEmpty()) {
            Toaster.show(context, R.string.no_available_actions)
        } else {
            AlertDialogHelper.showListDialog(options, context, getString(R.string.print), false, null, false, false)
        }
    }

    /**
     * Prints an X report on the given pin pad. The fetch runs inside the shared stage, success
     * shows a done toast on the main thread, and any error goes to ErrorLogAction.
     */
    fun printPinPadReport(printer: PinPadPaymentService) {
        val remover = OperationStage.DelayedRemover()
        addSub(stage.runAsSingle("printXReport", remover)
                .flatMap { PrintXReportFunc(printer).fetchXReport(it) }
                .observeOnMain()
                .doAfterTerminate(ProgressDismissAction(remover))
                .subscribe({ Toaster.show(context, R.string.done) }, { ErrorLogAction.handleError(it) }))
    }

    private fun loadReport() {
        // The request carries the report id, possibly null, and the code of LanguageManager's
        // default language; every branch below uses the same request.
        val request = ReportRequest(reportId, LanguageManager.getInstance().defaultLanguage.code)
        // Each load builds a fresh adapter, so switching type never reuses the previous report's
        // adapter.
        when (reportType) {
            // An X or Z report from the cash drawer history opens as its sales by menu items.
            ReportType.XReport, ReportType.ZReport, ReportType.SalesByMenuItemsReport -> SalesReportAdapter2(this).let { a ->
                show<SalesByMenuItemReport>(a, { s -> s.coreModule.service.getSalesByMenuItemsReport(request) }) { a.showReport(it) }
            }
            // The three ReportAdapter branches differ only in the service call and in which show
            // method receives the result.
            ReportType.SalesByCategoryReport -> ReportAdapter(this).let { a ->
                show<SalesByCategoryWithModifiersReport>(a, { s -> s.coreModule.service.getSalesByCategoryWithModifiersReport(request) }) { a.showSalesByCategoryReport(it) }
            }
            ReportType.DeletedItemsReport -> ReportAdapter(this).let { a ->
                show<DeletedItemsReport>(a, { s -> s.coreModule.service.getDeletedItemsReport(request) }) { a.showDeletedItemsReport(it) }
            }
            ReportType.DeletedItemsByEmployeeReport -> ReportAdapter(this).let { a ->
                show<DeletedItemsByEmployeeReport>(a, { s -> s.coreModule.service.getDeletedItemsByEmployeeReport(request) }) { a.showDeletedItemsByEmployee(it) }
            }
            // From here on the call is a request helper's function reference taking the
            // PosSession, instead of an inline lambda on coreModule.service.
            ReportType.SalesByHoursReport -> SalesByHoursAdapter(this).let { a ->
                show<SalesByHoursReport>(a, SalesByHoursRequestFunc::getSalesByHoursCall) { a.submitReport(it) }
            }
            ReportType.DriverCostsReport -> DriverCostsAdapter(this).let { a ->
                show<DriverCostsReport>(a, DriverCostsRequestFunc::getDriverCostsCall) { a.setReport(it) }
            }
            ReportType.SalesByEmployeeReport -> SalesReportAdapter(this).let { a ->
                show<SalesByEmployeeReport>(a, SalesByEmployeeRequestFunc::getSalesByEmployeeCall) { a.showEmployeeReport(it) }
            }
            ReportType.SalesByOrderCreatorReport -> SalesReportAdapter(this).let { a ->
                show<SalesByOrderCreatorReport>(a, SalesByOrderCreatorRequestFunc::getSalesByOrderCreatorCall) { a.showCreatorReport(it) }
            }
        }
    }

    /** Loads one report, then hands it to its adapter on the main thread; a failure is logged and shown. */
    private fun <R> show(adapter: RecyclerView.Adapter<*>, call: (PosSession) -> Call<BaseResponse<R>>, bind: (R) -> Unit) {
        // The adapter is installed before the request, so the list holds this report's adapter
        // while loading, even if the request then fails.
        recyclerView?.adapter = adapter
        progress?.visibility = View.VISIBLE
        val remover = OperationStage.DelayedRemover()
        // map only wraps the response: bind sits in a Runnable that subscribe runs after
        // observeOnMain, so adapters change on the main thread. onErrorReturn turns a failure into
        // a result, so the one subscribe handler sees both cases and hides the progress view
        // either way.
        addSub(stage.runAsSingle("report", remover)
                .flatMap { ApiCallback.observeForTerminal<BaseResponse<R>> { s -> call(s) } }
                .map { response -> ResultWrapFunc.wrapResult(Runnable { bind(response.value) }) }
                .onErrorReturn { ErrorResultWrapFunc.wrapError(it) }
                .observeOnMain()
                .doAfterTerminate(ProgressDismissAction(remover))
                .subscribe { result ->
                    progress?.visibility = View.GONE
                    // On success the stored Runnable binds response.value to the adapter; on
                    // failure the error goes to ErrorLogAction.
                    result.onSuccess { it.run() }.onFailure { ErrorLogAction.handleError(it) }
                })
    }

    /** The header of a report: when it was made, by whom, in which store and on which terminal. */
    class ReportSummary(val dateText: String, val userName: String?, val store: String?, val terminal: String?) {
        /**
         * Menu item reports take their time from created; every other report type below uses date.
         */
        constructor(r: SalesByMenuItemReport) : this(dateText(r.created), r.userName, r.storeName, r.terminalName)
        constructor(r: SalesByCategoryWithModifiersReport) : this(dateText(r.date), r.userName, r.storeName, r.terminalName)
        constructor(r: SalesByHoursReport) : this(dateText(r.date), r.userName, r.storeName, r.terminalName)
        constructor(r: SalesByEmployeeReport) : this(dateText(r.date), r.userName, r.storeName, r.terminalName)
        constructor(r: SalesByOrderCreatorReport) : this(dateText(r.date), r.userName, r.storeName, r.terminalName)
        constructor(r: DriverCostsReport) : this(dateText(r.date), r.userName, r.storeName, r.terminalName)
        constructor(r: DeletedItemsReport) : this(dateText(r.date), r.userName, r.storeName, r.terminalName)
        constructor(r: DeletedItemsByEmployeeReport) : this(dateText(r.date), r.userName, r.storeName, r.terminalName)

        companion object {
            // A missing date gives an empty dateText, so the header's date is never null.
            private fun dateText(date: DateTime?): String = if (date != null) Formatter.formatDateTime(date, true, false, false) else ""
        }
    }

    companion object {
        /**
         * These keys must match the ones read in onViewCreated.
         */
        private const val ARG_REPORT_ID = "reportId"
        private const val ARG_ACT = "cashDrawerAct"

        /**
         * Both arguments may be null: with no act the screen opens on the sales by menu items
         * report, and a null reportId is passed on as is in the request.
         */
        fun newInstance(reportId: String?, cashDrawerAct: CashDrawerItem.CashDrawerAct?): BaseFragment {
            val fragment = ReportsFragment()
            fragment.arguments = Bundle().apply {
                // The layout resource travels in the arguments under layoutIdArg instead of being
                // set in this class.
                putInt("layoutIdArg", R.layout.reports_f)
                putString(ARG_REPORT_ID, reportId)
                putSerializable(ARG_ACT, cashDrawerAct)
            }
            return fragment
        }
    }
}
