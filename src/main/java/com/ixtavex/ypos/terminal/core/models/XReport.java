/*
 * Holds a shift summary report and turns it into printable strings. toPrint formats amounts,
 * counts and dates into a ReportToPrint and keeps a reference back to this report. getIncome
 * totals the per-tender income list for one payment type. The nested classes hold the driver,
 * tender, payment-system and points breakdowns kept in the list fields.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.DateTime;

public class XReport {

    public String reportId;
    public Created created;
    public String storeName;
    public String userName;
    public String terminalName;
    public BigDecimal initialAmount;
    public int totalOrders;
    public int voidedOrders;
    public int totalCustomers;
    public int totalTransactions;
    public BigDecimal expectedAmount;
    public BigDecimal totalCashIn;
    public BigDecimal totalCashOut;
    public BigDecimal dayIncome;
    public BigDecimal refunded;
    public BigDecimal withdrawed;
    public BigDecimal totalDiscount;
    public BigDecimal totalTaxes;
    public BigDecimal tipsTotal;
    public BigDecimal voidedItemsAmount;
    public BigDecimal surcharge;
    public BigDecimal voidedOrdersAmount;
    public BigDecimal roundingUp;
    public BigDecimal roundingDown;
    public BigDecimal manualDiscount;
    public BigDecimal autoDiscount;
    public BigDecimal totalMarkup;
    public List<ReportTender> incomes;
    public List<ReportDriverDetails> driverDetails;
    public List<ReportPaymentSystems> paymentSystems;
    public DateTime shiftStarted;
    public List<ReportPoints> points;

    // Obsolete: incomes is used instead
    @Deprecated public BigDecimal giftCardIncome;
    @Deprecated public BigDecimal cardIncome;
    @Deprecated public BigDecimal mobileIncome;
    @Deprecated public BigDecimal cashIncome;

    /**
     * Requires created, dayIncome and tipsTotal to be non-null. created.dateTime is read directly,
     * and the tips subtraction throws NullPointerException on a null BigDecimal. Counts go through
     * Integer.toString, so zero prints as 0.
     */
    public ReportToPrint toPrint() {
        ReportToPrint rtp = new ReportToPrint();
        rtp.manualDiscount = Formatter.formatAmount(manualDiscount);
        rtp.autoDiscount = Formatter.formatAmount(autoDiscount);
        rtp.totalMarkup = Formatter.formatAmount(totalMarkup);
        rtp.storeName = storeName;
        rtp.dayIncome = Formatter.formatAmount(dayIncome);
        rtp.dayIncomeWithoutTips = Formatter.formatAmount(getDayIncomeWithoutTips());
        rtp.expectedAmount = Formatter.formatAmount(expectedAmount);
        rtp.giftCardIncome = Formatter.formatAmount(giftCardIncome);
        rtp.initialAmount = Formatter.formatAmount(initialAmount);
        rtp.shiftStarted = Formatter.formatDateTime(shiftStarted, true, false, false);
        rtp.refunded = Formatter.formatAmount(refunded);
        rtp.tipsTotal = Formatter.formatAmount(tipsTotal);
        rtp.totalCashIn = Formatter.formatAmount(totalCashIn);
        rtp.totalCashOut = Formatter.formatAmount(totalCashOut);
        rtp.totalTaxes = Formatter.formatAmount(totalTaxes);
        rtp.withdrawed = Formatter.formatAmount(withdrawed);
        rtp.terminalName = terminalName;
        rtp.date = Formatter.formatDateTime(created.dateTime, true, false, false);
        rtp.totalCustomers = Integer.toString(totalCustomers);
        rtp.totalOrders = Integer.toString(totalOrders);
        rtp.totalTransactions = Integer.toString(totalTransactions);
        rtp.userName = userName;
        // origin lets users of the printable copy reach the unformatted values, such as incomes
        // and driverDetails, which are not copied across.
        rtp.origin = this;
        return rtp;
    }

    /**
     * Returns zero rather than null when incomes is null or nothing matches. Entries with a null
     * amount are skipped; for example, CASH 10, CARD 5, CASH null and CASH 2.50 give 12.50 for
     * CASH.
     */
    public BigDecimal getIncome(PaymentType paymentType) {
        BigDecimal balance = BigDecimal.ZERO;
        if (incomes != null) {
            for (int i = 0; i < incomes.size(); i++) {
                ReportTender t = incomes.get(i);
                if ((t.paymentType != paymentType) || (t.amount == null)) {
                    continue;
                }
                balance = balance.add(t.amount);
            }
        }
        return balance;
    }

    /**
     * Income net of tips; for example, 120.50 minus 10.00 gives 110.50. Both fields must be set.
     */
    public BigDecimal getDayIncomeWithoutTips() {
        return dayIncome.subtract(tipsTotal);
    }

    public static class ReportDriverDetails {
        public String driverId;
        public String firstName;
        public String lastName;
        public int shiftOrders;
        public BigDecimal shiftAmount;
    }

    /**
     * toPrint formats only dateTime and does not read OffsetMinutes.
     */
    public static class Created {
        public DateTime dateTime;
        public int OffsetMinutes;
    }

    /**
     * One tender's share of the report's income.
     */
    public static class ReportTender {
        public BigDecimal amount;
        public PaymentType paymentType;
        public String tenderId;
        public String tenderName;
        /**
         * Custom tenders use their own name, or Nameless when isEmptyText reports it empty. Other
         * types use the localized PaymentType name.
         */
        public String getName() {
            if (paymentType == PaymentType.CUSTOM) {
                return Utilities.isEmptyText(tenderName) ? "Nameless" : tenderName;
            } else {
                return DeviceUtils.getString(paymentType.getNameResId());
            }
        }
        /**
         * True only for a CUSTOM entry whose amount is non-null and numerically non-zero.
         * compareTo treats 0.00 as zero, where equals would not.
         */
        public boolean isCustomToShow() {
            if (paymentType == PaymentType.CUSTOM && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static class ReportPaymentSystems {
        public static final String UNKNOWN_PAYMENT_SYSTEM = "Unknown Payment system";
        public String paymentSystem;
        public BigDecimal amount;
    }

    /**
     * Earned and spent totals for one kind of points.
     */
    public static class ReportPoints {
        public String pointsName;
        public PointsType pointsType;
        public BigDecimal earned;
        public BigDecimal spent;
    }
}
