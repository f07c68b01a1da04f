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

/**
 * Builds the text lines of a report. The header block of labels and indented values comes first,
 * then a dash line, then a label/amount table.
 */
public class ReportFormatter {

    /**
     * formatReport and formatReportCopy produce identical output; both only call buildReportLines.
     */
    public static List<String> formatReport(ReportToPrint reportToPrint, int n) {
        return ReportFormatter.buildReportLines(reportToPrint, n);
    }

    public static List<String> formatReportCopy(ReportToPrint reportToPrint, int n) {
        return ReportFormatter.buildReportLines(reportToPrint, n);
    }

    /**
     * n is the line width. The header needs n > 16 and the amount table needs n > 13. With n = 56
     * the columns are 16/40 and 43/13.
     */
    public static List<String> buildReportLines(ReportToPrint reportToPrint, int n) {
        XReport xReport = reportToPrint.origin;
        String string = ReceiptFormatter.dashLine(n);
        // Rows added to this layout are built on layout2, one column of width n, so header text
        // spans the full line.
        TableLayout layout = new TableLayout.TableSpec(2, n, new int[]{16, n - 16}).build();
        TableLayout layout2 = new TableLayout.TableSpec(1, n, new int[]{n}).build();
        Row row = new Row(layout2);
        row.addCell(reportToPrint.date, Alignment.Left, Overflow.TrimEnd);
        layout.addRow(row);
        // The value is indented three spaces and split by width n, so a long name takes several
        // rows.
        ReportFormatter.addWrappedLines("   " + reportToPrint.userName, layout, layout2, n);

        row = new Row(layout2);
        row.addCell(ReportFormatter.resolveString(R.string.print_store), Alignment.Left, Overflow.TrimEnd);
        layout.addRow(row);
        ReportFormatter.addWrappedLines("   " + reportToPrint.storeName, layout, layout2, n);
        row = new Row(layout2);
        row.addCell(ReportFormatter.resolveString(R.string.print_register), Alignment.Left, Overflow.TrimEnd);
        layout.addRow(row);
        ReportFormatter.addWrappedLines("   " + reportToPrint.terminalName, layout, layout2, n);

        row = new Row(layout2);
        row.addCell(ReportFormatter.resolveString(R.string.print_report_shift_started), Alignment.Left, Overflow.TrimEnd);
        layout.addRow(row);
        ReportFormatter.addWrappedLines("   " + reportToPrint.shiftStarted, layout, layout2, n);
        // The header is rendered first. ReceiptFormatter.dashLine(n) separates it from the amount
        // table.
        List<String> string2 = new ArrayList<>(layout.render());
        string2.add(string);

        // Only two widths are given. Labels get n - 13 and amounts get the last 13 characters,
        // right-aligned, and both cells wrap.
        TableLayout.TableSpec spec = new TableLayout.TableSpec(2, n, new int[]{n - 13, 13});
        Alignment[] arralignment = new Alignment[]{Alignment.Left, Alignment.Right};
        Overflow[] arroverflow = new Overflow[]{Overflow.Wrap, Overflow.Wrap};
        TableLayout layout3 = new TableLayout(spec);
        List<String[]> list = new ArrayList<String[]>();
        ReportFormatter.addTextRow(list, ReportFormatter.resolveString(R.string.print_report_initial_day_amout), reportToPrint.initialAmount);
        ReportFormatter.addTextRow(list, ReportFormatter.resolveString(R.string.print_report_day_income), reportToPrint.dayIncome);
        ReportFormatter.addTextRow(list, ReportFormatter.resolveString(R.string.print_report_day_income_without_tips), reportToPrint.dayIncomeWithoutTips);
        // These rows are always added, whatever the amount. Only the points and payment-system
        // rows skip zero values.
        ReportFormatter.addAmountRow(list, R.string.print_report_cash, xReport.getIncome(PaymentType.CASH));
        ReportFormatter.addAmountRow(list, R.string.print_report_card, xReport.getIncome(PaymentType.CARD));
        ReportFormatter.addAmountRow(list, R.string.report_online, xReport.getIncome(PaymentType.MOBILE));
        ReportFormatter.addAmountRow(list, R.string.gift_card, xReport.getIncome(PaymentType.GIFT_CARD));
        if (!Utilities.isEmptyCollection(xReport.incomes)) {
            for (ReportTender reportTender : xReport.incomes) {
                // Only tenders with isCustomToShow() get their own row, after the four fixed
                // payment types.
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
        // The surcharge row needs both the build flag and a non-null value.
        if (BuildFlags.isEnabled() && xReport.surcharge != null) {
            ReportFormatter.addAmountRow(list, R.string.surcharge, xReport.surcharge);
        }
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
        // A separator is added before the loop. An empty pointsName gives labels ending in ": ",
        // and zero earned or spent values get no row.
        if (!Utilities.isEmptyCollection(xReport.points)) {
            ReportFormatter.addSeparator(list);
            for (ReportPoints reportPoints : xReport.points) {
                String string3 = Utilities.defaultIfEmpty(reportPoints.pointsName, "").toString();
                if (ValidationKtKt.isNonZero(reportPoints.earned)) {
                    ReportFormatter.addAmountRow(list, DeviceUtils.getString(R.string.earned) + ": " + string3, reportPoints.earned);
                }
                if (!ValidationKtKt.isNonZero(reportPoints.spent)) continue;
                ReportFormatter.addAmountRow(list, DeviceUtils.getString(R.string.spent) + ": " + string3, reportPoints.spent);
            }
        }
        // The separator is added even when every amount is zero and no row follows it.
        if (!Utilities.isEmptyCollection(xReport.paymentSystems)) {
            ReportFormatter.addSeparator(list);
            for (ReportPaymentSystems reportPaymentSystems : xReport.paymentSystems) {
                if (!ValidationKtKt.isNonZero(reportPaymentSystems.amount)) continue;
                ReportFormatter.addAmountRow(list, Utilities.defaultIfEmpty(reportPaymentSystems.paymentSystem, "Unknown Payment system").toString(), reportPaymentSystems.amount);
            }
        }
        // Rows are built only after all pairs are collected, and every row shares the same
        // alignment and overflow arrays.
        List<Row> arrrow = new ArrayList();
        for (String[] arrstring : list) {
            arrrow.add(Row.create(layout3, arrstring, arralignment, arroverflow));
        }
        layout3.addRows(arrrow);
        string2.addAll(layout3.render());
        return string2;
    }

    /**
     * Six dashes in the label column and an empty amount cell.
     */
    private static void addSeparator(List<String[]> list) {
        ReportFormatter.addTextRow(list, "------", "");
    }

    private static void addAmountRow(List<String[]> list, int n, BigDecimal bigDecimal) {
        ReportFormatter.addAmountRow(list, ReportFormatter.resolveString(n), bigDecimal);
    }

    private static void addAmountRow(List<String[]> list, String string, BigDecimal bigDecimal) {
        ReportFormatter.addTextRow(list, string, Formatter.formatAmount(bigDecimal));
    }

    private static void addTextRow(List<String[]> list, int n, String string) {
        ReportFormatter.addTextRow(list, ReportFormatter.resolveString(n), string);
    }

    private static void addTextRow(List<String[]> list, String string, String string2) {
        list.add(new String[]{string, string2});
    }

    /**
     * TextWrapper.splitIntoChunks splits the text with width n. Each chunk becomes its own
     * full-width row in layout.
     */
    private static void addWrappedLines(String string, TableLayout layout, TableLayout tableLayout, int n) {
        for (String string2 : TextWrapper.splitIntoChunks(string, n)) {
            Row row = new Row(tableLayout);
            row.addCell(string2, Alignment.Left, Overflow.TrimEnd);
            layout.addRow(row);
        }
    }

    /**
     * Uses Application.getInstance(), so every label lookup goes through the application instance.
     */
    private static String resolveString(int n) {
        return Application.getInstance().getString(n);
    }
}
