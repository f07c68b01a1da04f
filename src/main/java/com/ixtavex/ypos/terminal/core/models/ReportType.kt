/*
 * Defines the report kinds, each with a display string resource and the numeric code Gson uses for
 * it in JSON, and maps a cash drawer act onto one of three of them.
 */
package com.ixtavex.ypos.terminal.core.models

import com.google.gson.annotations.SerializedName
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem.CashDrawerAct

enum class ReportType(val locResId: Int) {
    /**
     * Gson reads and writes each constant as its quoted number, so JSON "1" becomes XReport;
     * renumbering a constant changes what is sent and accepted.
     */
    @SerializedName("1")
    XReport(R.string.x_report),

    @SerializedName("2")
    ZReport(R.string.z_report),

    @SerializedName("3")
    SalesByMenuItemsReport(R.string.sales),

    @SerializedName("4")
    SalesByCategoryReport(R.string.sales_by_categories),

    @SerializedName("5")
    SalesByHoursReport(R.string.sales_by_hours),

    @SerializedName("6")
    DriverCostsReport(R.string.drivers_report),

    @SerializedName("7")
    SalesByEmployeeReport(R.string.sales_by_employee_report),

    @SerializedName("8")
    SalesByOrderCreatorReport(R.string.sales_by_order_creator_report),

    @SerializedName("9")
    DeletedItemsReport(R.string.deleted_items_report),

    @SerializedName("10")
    DeletedItemsByEmployeeReport(R.string.deleted_items_by_employee_report)
}

fun CashDrawerAct.toReportType(): ReportType {
    // Only the two named acts get their own report; every other act falls through to ZReport.
    return when (this) {
        CashDrawerAct.SalesByMenuItemsReport -> ReportType.SalesByMenuItemsReport
        CashDrawerAct.XReport -> ReportType.XReport
        else -> ReportType.ZReport
    }
}
