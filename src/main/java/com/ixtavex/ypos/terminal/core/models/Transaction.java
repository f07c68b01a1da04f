/*
 * Holds a completed payment or refund for display, built from a request transaction and its order.
 * The constructor copies the ids and date and labels the type as refund or payment. It derives a
 * readable payment name from the first tender only; the other fields keep their defaults.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.math.BigDecimal;

import org.joda.time.DateTime;

public class Transaction {
    public static final String PAID_TYPE_PAYMENT = "paid";
    public static final String PAID_TYPE_REFUND = "refund";

    public String id;
    public int index;
    public DateTime transactionDate;
    public String transactionType;
    public String orderId;
    public int pointsSpent;
    public int pointsEarned;
    public Customer customer;
    public Employee employee;
    public int employeeId;
    public short syncState;
    public int transactionNumber;
    public String terminalId;
    public int businessDayNumber;
    public double timeOn;
    public double ringsPerMin;
    public double ringsPerTotal;
    public int totalItemsScanned;
    public TransactionTender tenders;

    public Transaction(RequestTransaction t, Order order) {
        this.id = t.transactionId;
        this.transactionDate = t.created;
        this.orderId = order.orderId;
        this.tenders = new TransactionTender();

        // Only REFUND maps to refund; every other transaction type counts as a payment.
        transactionType = t.transaction.transType == PaymentTransactionType.REFUND
                ? PAID_TYPE_REFUND
                : PAID_TYPE_PAYMENT;

        tenders = new TransactionTender();
        // With no tenders, the name falls back to the localized unknown string.
        if (!Utilities.isEmptyCollection(t.transaction.tenders)) {
            RequestTransaction.TenderParams tenderParams = t.transaction.tenders.get(0);
            TenderType tenderType = TenderType.from(tenderParams.tenderType);

            // Custom tenders show their own tenderName. All others show the localized name of the
            // PaymentType their code folds into; for example, code 3 gives the CARD name.
            if (tenderType == TenderType.CUSTOM) {
                tenders.paymentTypeName = tenderParams.tenderName;
            } else {
                tenders.paymentTypeName = DeviceUtils.getString(TenderType.from(tenderParams.tenderType).toPaymentType().getNameResId());
            }
        } else {
            tenders.paymentTypeName = DeviceUtils.getString(R.string.unknown);
        }
    }

    public Transaction() {
    }

    public static class TransactionTender {
        public String paymentTypeName;
        public String paymentCode;
        public BigDecimal transactionAmount;
    }
}
