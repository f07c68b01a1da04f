/*
 * Turns a ReportToPrint and its XReport into fixed-width text lines at width n. buildReportLines
 * first renders a header block of date, user, store, register and shift start, with each value
 * indented three spaces and wrapped to n. A dash line follows, then a two-column label and value
 * table. Amount rows format BigDecimal values with Formatter.formatAmount, while text rows take
 * ReportToPrint strings unchanged. Custom tenders, surcharge, loyalty points and payment systems
 * add rows only when their data is present or non-zero. formatReport and formatReportCopy give
 * identical output.
 */
package com.ixtavex.ypos.terminal.hardware.receipt;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.ui.ValidationKtKt;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.PaymentType;
import com.ixtavex.ypos.terminal.core.models.XReport;
import com.ixtavex.ypos.terminal.core.models.XReport.ReportPaymentSystems;
import com.ixtavex.ypos.terminal.core.models.XReport.ReportPoints;
import com.ixtavex.ypos.terminal.core.models.XReport.ReportTender;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;
import com.ixtavex.ypos.terminal.hardware.receipt.TableLayout.Alignment;
import com.ixtavex.ypos.terminal.hardware.receipt.TableLayout.Overflow;
import com.ixtavex.ypos.terminal.hardware.receipt.TableLayout.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ReportFormatter {

    /**
     * n is the line width in characters, used for every column and rule.
     */
    public static List<String> formatReport(ReportToPrint reportToPrint, int n) {
        return ReportFormatter.buildReportLines(reportToPrint, n);
    }

    /**
     * Same arguments and result as formatReport.
     */
    public static List<String> formatReportCopy(ReportToPrint reportToPrint, int n) {
        return ReportFormatter.buildReportLines(reportToPrint, n);
    }

    public static List<String> buildReportLines(ReportToPrint reportToPrint, int n) {
        // origin supplies the raw figures: per-payment income, points, voids and rounding.
        XReport xReport = reportToPrint.origin;
        String dashLine = ReceiptFormatter.dashLine(n);
        // Rows added to this layout are built on fullWidthLayout, one column of width n, so header text
        // spans the full line.
        TableLayout layout = new TableLayout.TableSpec(2, n, new int[]{16, n - 16}).build();
        TableLayout fullWidthLayout = new TableLayout.TableSpec(1, n, new int[]{n}).build();
        Row row = new Row(fullWidthLayout);
        row.addCell(reportToPrint.date, Alignment.Left, Overflow.TrimEnd);
        layout.addRow(row);
        // The three-space indent is part of the text handed to the wrapper, so it counts toward
        // the width n.
        ReportFormatter.addWrappedLines("   " + reportToPrint.userName, layout, fullWidthLayout, n);

        row = new Row(fullWidthLayout);
        row.addCell(ReportFormatter.resolveString(R.string.print_store), Alignment.Left, Overflow.TrimEnd);
        layout.addRow(row);
        ReportFormatter.addWrappedLines("   " + reportToPrint.storeName, layout, fullWidthLayout, n);
        row = new Row(fullWidthLayout);
        row.addCell(ReportFormatter.resolveString(R.string.print_register), Alignment.Left, Overflow.TrimEnd);
        layout.addRow(row);
        ReportFormatter.addWrappedLines("   " + reportToPrint.terminalName, layout, fullWidthLayout, n);

        row = new Row(fullWidthLayout);
        row.addCell(ReportFormatter.resolveString(R.string.print_report_shift_started), Alignment.Left, Overflow.TrimEnd);
        layout.addRow(row);
        ReportFormatter.addWrappedLines("   " + reportToPrint.shiftStarted, layout, fullWidthLayout, n);
        // Copied into a list this method owns so the dash line and amount table can be appended.
        List<String> lines = new ArrayList<>(layout.render());
        lines.add(dashLine);

        // The value column is fixed at 13 characters and the label takes the rest; at n = 48 that
        // is 35 + 13.
        TableLayout.TableSpec spec = new TableLayout.TableSpec(2, n, new int[]{n - 13, 13});
        Alignment[] alignments = new Alignment[]{Alignment.Left, Alignment.Right};
        // Both columns wrap, so long labels or values continue on extra lines instead of being
        // cut.
        Overflow[] overflows = new Overflow[]{Overflow.Wrap, Overflow.Wrap};
        TableLayout amountLayout = new TableLayout(spec);
        // Collected first as {label, value} pairs, then turned into rows that share one set of
        // alignments and overflows.
        List<String[]> list = new ArrayList<String[]>();
        ReportFormatter.addTextRow(list, ReportFormatter.resolveString(R.string.print_report_initial_day_amout), reportToPrint.initialAmount);
        ReportFormatter.addTextRow(list, ReportFormatter.resolveString(R.string.print_report_day_income), reportToPrint.dayIncome);
        ReportFormatter.addTextRow(list, ReportFormatter.resolveString(R.string.print_report_day_income_without_tips), reportToPrint.dayIncomeWithoutTips);
        // These four fixed tender rows are added whatever the amount, unlike the points and
        // payment-system rows below.
        ReportFormatter.addAmountRow(list, R.string.print_report_cash, xReport.getIncome(PaymentType.CASH));
        ReportFormatter.addAmountRow(list, R.string.print_report_card, xReport.getIncome(PaymentType.CARD));
        ReportFormatter.addAmountRow(list, R.string.report_online, xReport.getIncome(PaymentType.MOBILE));
        ReportFormatter.addAmountRow(list, R.string.gift_card, xReport.getIncome(PaymentType.GIFT_CARD));
        if (!Utilities.isEmptyCollection(xReport.incomes)) {
            for (ReportTender reportTender : xReport.incomes) {
                // Only tenders flagged isCustomToShow get their own row.
                if (!reportTender.isCustomToShow()) continue;
                ReportFormatter.addAmountRow(list, reportTender.getName(), reportTender.amount);
            }
        }
        ReportFormatter.addTextRow(list, R.string.print_report_refunded, reportToPrint.refunded);
        ReportFormatter.addTextRow(list, R.string.print_report_total_taxes, reportToPrint.totalTaxes);
        ReportFormatter.addTextRow(list, R.string.print_report_manual_discount, reportToPrint.manualDiscount);
        ReportFormatter.addTextRow(list, R.string.print_report_auto_discount, reportToPrint.autoDiscount);
        ReportFormatter.addTextRow(list, R.string.total_markup, reportToPrint.totalMarkup);
        ReportFormatter.addTextRow(list, R.string.print_report_total_tips, reportToPrint.tipsTotal);
        ReportFormatter.addTextRow(list, R.string.print_report_total_cash_in, reportToPrint.totalCashIn);
        ReportFormatter.addTextRow(list, R.string.print_report_total_cash_out, reportToPrint.totalCashOut);
        ReportFormatter.addTextRow(list, R.string.print_report_withdrawn, reportToPrint.withdrawed);
        // Surcharge needs both the build flag and a non-null value.
        if (BuildFlags.isEnabled() && xReport.surcharge != null) {
            ReportFormatter.addAmountRow(list, R.string.surcharge, xReport.surcharge);
        }
        // Rounding rows are added unconditionally.
        ReportFormatter.addAmountRow(list, R.string.rounding_up, xReport.roundingUp);
        ReportFormatter.addAmountRow(list, R.string.rounding_down, xReport.roundingDown);
        ReportFormatter.addTextRow(list, R.string.print_report_expected_amount, reportToPrint.expectedAmount);
        // The report values arrive formatted by XReport. Only the voided order
        // count is printed with Integer.toString.
        ReportFormatter.addTextRow(list, R.string.print_report_total_customers, reportToPrint.totalCustomers);
        ReportFormatter.addTextRow(list, R.string.print_report_total_orders, reportToPrint.totalOrders);
        ReportFormatter.addTextRow(list, R.string.print_report_total_transactions, reportToPrint.totalTransactions);
        ReportFormatter.addTextRow(list, R.string.voided_orders, Integer.toString(xReport.voidedOrders));
        ReportFormatter.addAmountRow(list, R.string.voided_orders_amount, xReport.voidedOrdersAmount);
        ReportFormatter.addAmountRow(list, R.string.voided_items_amount, xReport.voidedItemsAmount);
        // A separator precedes points whenever the list is non-empty, even if every entry has zero
        // earned and spent and adds no rows.
        if (!Utilities.isEmptyCollection(xReport.points)) {
            ReportFormatter.addSeparator(list);
            for (ReportPoints reportPoints : xReport.points) {
                // A missing name becomes an empty string, so the label ends in ": ".
                String pointsName = Utilities.defaultIfEmpty(reportPoints.pointsName, "").toString();
                if (ValidationKtKt.isNonZero(reportPoints.earned)) {
                    ReportFormatter.addAmountRow(list, DeviceUtils.getString(R.string.earned) + ": " + pointsName, reportPoints.earned);
                }
                if (!ValidationKtKt.isNonZero(reportPoints.spent)) continue;
                ReportFormatter.addAmountRow(list, DeviceUtils.getString(R.string.spent) + ": " + pointsName, reportPoints.spent);
            }
        }
        if (!Utilities.isEmptyCollection(xReport.paymentSystems)) {
            ReportFormatter.addSeparator(list);
            for (ReportPaymentSystems reportPaymentSystems : xReport.paymentSystems) {
                // Payment systems with a zero amount are skipped; a missing name gets the fallback
                // label.
                if (!ValidationKtKt.isNonZero(reportPaymentSystems.amount)) continue;
                ReportFormatter.addAmountRow(list, Utilities.defaultIfEmpty(reportPaymentSystems.paymentSystem, "Unknown Payment system").toString(), reportPaymentSystems.amount);
            }
        }
        List<Row> rows = new ArrayList();
        for (String[] cells : list) {
            rows.add(Row.create(amountLayout, cells, alignments, overflows));
        }
        // All rows are added before render, so the table is laid out in one pass.
        amountLayout.addRows(rows);
        lines.addAll(amountLayout.render());
        return lines;
    }

    private static void addSeparator(List<String[]> list) {
        // The label column holds "------" and the value column stays empty.
        ReportFormatter.addTextRow(list, "------", "");
    }

    /**
     * Resource-id overloads resolve the label, then fall through to the String versions, which
     * store every row as a two-element array.
     */
    private static void addAmountRow(List<String[]> list, int labelResId, BigDecimal amount) {
        ReportFormatter.addAmountRow(list, ReportFormatter.resolveString(labelResId), amount);
    }

    private static void addAmountRow(List<String[]> list, String label, BigDecimal amount) {
        ReportFormatter.addTextRow(list, label, Formatter.formatAmount(amount));
    }

    private static void addTextRow(List<String[]> list, int labelResId, String value) {
        ReportFormatter.addTextRow(list, ReportFormatter.resolveString(labelResId), value);
    }

    private static void addTextRow(List<String[]> list, String label, String value) {
        list.add(new String[]{label, value});
    }

    /**
     * Each chunk from TextWrapper becomes its own full-width row built on tableLayout and added to
     * layout.
     */
    private static void addWrappedLines(String text, TableLayout layout, TableLayout tableLayout, int n) {
        for (String chunk : TextWrapper.splitIntoChunks(text, n)) {
            Row row = new Row(tableLayout);
            row.addCell(chunk, Alignment.Left, Overflow.TrimEnd);
            layout.addRow(row);
        }
    }

    /**
     * Reads strings through the Application singleton, so it needs that instance to exist.
     */
    private static String resolveString(int resId) {
        return Application.getInstance().getString(resId);
    }
}
