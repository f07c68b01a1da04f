/*
 * Builds the request objects the terminal sends for payments and refunds. Each RequestTransaction
 * factory gives the request a fresh random transaction id, a TransactionPaymentInfo holding the
 * order id, and PaymentTransactionParams holding the transaction type and usually a list of
 * TenderParams. cashOrCardPayment reads amounts and tender choices from OrderPresenterState and,
 * through its Ref argument, also returns one ReceiptTender for each tender it adds, in the same
 * order. Once a request is built, haveTender, getTenderAmount and getTender scan its tender list
 * by type code. TenderParams.from turns paid receipt tenders back into tender params, taking ids
 * and names from the menu cache.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt.ReceiptTender;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TenderSettings;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

import rx.functions.Action2;

/**
 * This is the model for creating transaction on payment, refund etc.
 */
public class RequestTransaction {

    /**
     * A new random UUID string per built request, so two requests for the same order never share
     * an id.
     */
    public String transactionId;

    public TransactionPaymentInfo paymentInfo;
    public PaymentTransactionParams transaction;

    public String employeeId;
    public DateTime created;

    /**
     * Picks one of three paths. MULTIPLE reuses the prepared orderState.multipleTenders, a partial
     * payment reuses and updates orderState.currentPartialTender, and any other case builds a new
     * single tender from the state's amounts.
     */
    public static RequestTransaction cashOrCardPayment(Order order, OrderPresenterState orderState,
                                                       PaidByStatus paidBy,
                                                       Ref<List<ReceiptTender>> receiptReference,
                                                       boolean partial)
    {
        // Replaces whatever list the caller passed in. The capacity of 1 is only a sizing hint,
        // since the MULTIPLE path can add several entries.
        receiptReference.value = new ArrayList<ReceiptTender>(1);

        RequestTransaction transReq = new RequestTransaction();
        transReq.transactionId = UUID.randomUUID().toString();

        transReq.paymentInfo = new TransactionPaymentInfo();
        transReq.paymentInfo.orderId = order.orderId;

        transReq.transaction = new PaymentTransactionParams();
        transReq.transaction.transType = partial ? PaymentTransactionType.PARTIAL_PAYMENT
                                                 : PaymentTransactionType.PAYMENT;
        transReq.transaction.tenders = new ArrayList<TenderParams>();

        transReq.transaction.ignoreRounding = orderState.ignoreRounding;
        transReq.transaction.ignoreSurcharge = orderState.ignoreSurcharge;
        transReq.transaction.surchargeTaxExempt = orderState.isSurchargeTaxExempt;

        // Mirrors one tender into a receipt entry, with change always zero here. When paidBy is
        // CUSTOM, the name comes from orderState.customTender. Otherwise a CUSTOM receipt type, as
        // can occur inside a MULTIPLE payment, uses the tender's own name. Any other type leaves
        // tenderName unset.
        Action2<TenderParams, TenderType> addReceiptTender = (tender, receiptTenderType) -> {
            ReceiptTender rt = new ReceiptTender();
            rt.change = BigDecimal.ZERO;
            rt.tenderAmount = tender.amount;
            rt.type = receiptTenderType;
            rt.tipAmount = tender.tipAmount;
            if (paidBy == PaidByStatus.CUSTOM) {
                rt.tenderName = orderState.customTender.name;
            } else if (receiptTenderType == TenderType.CUSTOM) {
                rt.tenderName = (tender).tenderName;
            }
            rt.roundedDelta = tender.roundedDelta;

            receiptReference.value.add(rt);
        };

        // These tenders are added by reference as they are. Each receipt type is derived from the
        // tender's own int code, not from paidBy.
        if (paidBy == PaidByStatus.MULTIPLE) {
            for (TenderParams tp : orderState.multipleTenders) {
                addReceiptTender.call(tp, TenderType.from(tp.tenderType));
                transReq.transaction.tenders.add(tp);
            }
        }
        else // Not multiple payment.
        {
            if (partial) {
                TenderType tenderType = TenderType.from(paidBy);
                // This writes into the shared state object, which is then added to the request
                // itself. Later changes to orderState.currentPartialTender therefore also show up
                // in this request.
                orderState.currentPartialTender.tenderType = tenderType.toWcfEnum();

                if (paidBy == PaidByStatus.CUSTOM) {
                    orderState.currentPartialTender.tenderId = orderState.customTender.tenderId;
                    orderState.currentPartialTender.tenderName = orderState.customTender.name;
                }

                String cardNo = null;
                if (paidBy == PaidByStatus.GIFT_CARD) {
                    cardNo = orderState.giftCardNumber;
                }
                // Assigned on every call, so a non-gift-card tender gets null here and drops any
                // card number left over from an earlier tender.
                orderState.currentPartialTender.ccnum = cardNo;

                addReceiptTender.call(orderState.currentPartialTender, tenderType);
                transReq.transaction.tenders.add(orderState.currentPartialTender);
            } else {
                TenderParams singleTenderTransaction = new TenderParams();

                TenderType tenderType = TenderType.from(paidBy);
                singleTenderTransaction.tenderType = tenderType.toWcfEnum();

                BigDecimal amount;
                // For example, with roundedTenderAmount 17.35 and receivedAmount 20.00, a full
                // card payment sends 17.35. A full cash payment, or any payment that is not full,
                // sends 20.00.
                if (orderState.fullPayment && paidBy != PaidByStatus.CASH) {
                    amount = orderState.roundedTenderAmount;
                } else {
                    amount = orderState.receivedAmount;
                }
                singleTenderTransaction.amount = amount;
                singleTenderTransaction.tipAmount = orderState.tipsAmount;

                // Null state values become zero, so later arithmetic on this tender, such as
                // getAmountWithoutFees, has real numbers to subtract.
                singleTenderTransaction.surchargeAmount = Utilities.firstNonNull(
                        orderState.surchargeAmount,
                        BigDecimal.ZERO);
                singleTenderTransaction.serviceFeeAmount = Utilities.firstNonNull(
                        orderState.serviceFeeAmount,
                        BigDecimal.ZERO);
                // At most one surcharge tax entry is added. The list already exists because
                // TenderParams initialises it at declaration.
                if (orderState.surchargeTax != null) {
                    singleTenderTransaction.surchargeTaxes.add(
                            new SurchargeTax(orderState.surchargeTax));
                }
                singleTenderTransaction.roundedDelta = Utilities.firstNonNull(orderState.roundedDelta,
                        BigDecimal.ZERO);

                if (paidBy == PaidByStatus.CUSTOM) {
                    singleTenderTransaction.tenderId = orderState.customTender.tenderId;
                    singleTenderTransaction.tenderName = orderState.customTender.name;
                }

                String cardNo = null;
                if (paidBy == PaidByStatus.GIFT_CARD) {
                    cardNo = orderState.giftCardNumber;
                }

                singleTenderTransaction.ccnum = cardNo;

                addReceiptTender.call(singleTenderTransaction, tenderType);
                transReq.transaction.tenders.add(singleTenderTransaction);
            }
        }

        return transReq;
    }

    /**
     * Refunds the order without naming any tenders, so tenders stays null. haveTender,
     * getTenderAmount and getTender all treat a null list as empty. The reason is stored on the
     * transaction, not on paymentInfo.refundReason.
     */
    public static RequestTransaction refund(Order order, String refundReason) {
        RequestTransaction refundRequest = new RequestTransaction();
        refundRequest.transactionId = UUID.randomUUID().toString();

        refundRequest.paymentInfo = new TransactionPaymentInfo();
        refundRequest.paymentInfo.orderId = order.orderId;

        refundRequest.paymentInfo.isRefund = true;

        refundRequest.transaction = new PaymentTransactionParams();
        refundRequest.transaction.transType = PaymentTransactionType.REFUND;
        refundRequest.transaction.refundReason = refundReason;
        return refundRequest;
    }

    /**
     * Obsolete pay method.
     */
    @Deprecated
    public static RequestTransaction paymentByTender(Order order, RestaurantOrderReceipt receipt,
                                                     OrderPresenterState ops, int tenderType,
                                                     String paymentProcessorAdditionalInfo)
    {
        // Takes a raw int tender code and copies only the received and tip amounts. The rounding
        // and surcharge flags keep their false defaults.
        RequestTransaction transReq = new RequestTransaction();
        transReq.transactionId = UUID.randomUUID().toString();

        TransactionPaymentInfo tpInfo = new TransactionPaymentInfo();
        tpInfo.orderId = order.orderId;
        tpInfo.paymentProcessorAdditionalInfo = paymentProcessorAdditionalInfo;

        tpInfo.isRefund = false;

        transReq.paymentInfo = tpInfo;

        transReq.transaction = new PaymentTransactionParams();
        transReq.transaction.transType = PaymentTransactionType.PAYMENT;

        transReq.transaction.tenders = new ArrayList<>();
        TenderParams singlePayment = new TenderParams();

        singlePayment.tenderType = tenderType;
        singlePayment.amount = ops.receivedAmount;
        singlePayment.tipAmount = ops.tipsAmount;

        transReq.transaction.tenders.add(singlePayment);

        return transReq;
    }

    /**
     * Obsolete refund method.
     */
    @Deprecated
    public static RequestTransaction refundByTender(Order order, RestaurantOrderReceipt receipt,
                                                    OrderPresenterState ops, int tenderType,
                                                    String paymentProcessorAdditionalInfo,
                                                    String refundReason)
    {
        // The single tender carries only its type code, so its amount and tip stay null.
        RequestTransaction transReq = new RequestTransaction();
        transReq.transactionId = UUID.randomUUID().toString();

        TransactionPaymentInfo tpInfo = new TransactionPaymentInfo();
        tpInfo.orderId = order.orderId;
        tpInfo.paymentProcessorAdditionalInfo = paymentProcessorAdditionalInfo;

        tpInfo.isRefund = true;

        transReq.paymentInfo = tpInfo;

        transReq.transaction = new PaymentTransactionParams();
        transReq.transaction.refundReason = refundReason;
        transReq.transaction.transType = PaymentTransactionType.REFUND;
        transReq.transaction.tenders = new ArrayList<>();
        TenderParams tenderParams = new TenderParams();
        tenderParams.tenderType = tenderType;
        transReq.transaction.tenders.add(tenderParams);

        return transReq;
    }

    /**
     * Refunds exactly one tender taken from a receipt, identified by its type code and tender id.
     */
    public static RequestTransaction refundSelectedTender(Order order, ReceiptTender selectedTender,
                                                          String refundReason)
    {
        RequestTransaction refundRequest = new RequestTransaction();
        refundRequest.transactionId = UUID.randomUUID().toString();

        refundRequest.paymentInfo = new TransactionPaymentInfo();
        refundRequest.paymentInfo.orderId = order.orderId;

        refundRequest.paymentInfo.isRefund = true;

        refundRequest.transaction = new PaymentTransactionParams();
        refundRequest.transaction.transType = PaymentTransactionType.REFUND;
        refundRequest.transaction.refundReason = refundReason;

        TenderParams tenderParams = new TenderParams();
        // The refund is net of change. For example, 20.00 tendered with 2.65 change refunds 17.35.
        // Change must be non-null; receipt tenders built by cashOrCardPayment set it to zero.
        tenderParams.amount = selectedTender.tenderAmount.subtract(selectedTender.change);
        tenderParams.tenderType = selectedTender.type.code;
        tenderParams.tenderId = selectedTender.tenderId;
        // This list is immutable, so trying to add another tender to this request throws
        // UnsupportedOperationException.
        refundRequest.transaction.tenders = Collections.singletonList(tenderParams);

        return refundRequest;
    }

    /**
     * Returns true if the request contains a tender of the given payment type.
     */
    public boolean haveTender(PaidByStatus status) {
        // The match is done on the int code of the mapped TenderType, so two different statuses
        // that map to the same code are treated as equal here.
        int tenderCode = TenderType.from(status).code;
        if (transaction.tenders == null) return false;
        for (TenderParams tenderParams : transaction.tenders) {
            if (tenderParams.tenderType == tenderCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contains data related to the payment transaction.
     */
    public static class TransactionPaymentInfo {
        public List<PinPadData> pinPadData;

        public String orderId;

        public FiscalReceiptData fiscalData;

        /**
         * Any additional data delivered by payment processor.
         */
        public String paymentProcessorAdditionalInfo;

        /**
         * Set to true by the refund factories and false by paymentByTender; cashOrCardPayment
         * leaves the false default.
         */
        public boolean isRefund;

        /**
         * Refund reason.
         */
        public String refundReason;
    }

    /**
     * Describes the payment transaction.
     */
    public static class PaymentTransactionParams {
        public PaymentTransactionType transType;

        /**
         * Refund reason.
         */
        public String refundReason;

        public boolean ignoreRounding;

        public boolean ignoreSurcharge;

        public boolean surchargeTaxExempt;

        /**
         * Null for a request built by refund(); the other factories fill it.
         */
        public List<TenderParams> tenders;

        /**
         * Adds up the amounts of all tenders whose code matches. For example, cash tenders of
         * 10.00 and 5.50 give 15.50. With no match, or a null list, the result is zero.
         */
        public BigDecimal getTenderAmount(TenderType tenderType) {
            BigDecimal result = BigDecimal.ZERO;
            if (tenders == null) return result;
            for (TenderParams tenderParams : tenders) {
                if (tenderParams.tenderType == tenderType.code) {
                    result = result.add(tenderParams.amount);
                }
            }
            return result;
        }

        /**
         * Returns the given occurrence of a tender type in the request, or null.
         */
        public TenderParams getTender(TenderType tenderType, int occurrence) {
            // Compares with toWcfEnum(), whereas getTenderAmount compares with code.
            int tenderCode = tenderType.toWcfEnum();
            int seen = 0;
            if (tenders == null) return null;
            for (TenderParams tenderParams : tenders) {
                if (tenderParams.tenderType == tenderCode) {
                    // The occurrence count starts at zero, so occurrence 1 returns the second
                    // matching tender. A negative or too-large occurrence runs off the end and
                    // returns null.
                    if (seen == occurrence) return tenderParams;
                    ++seen;
                }
            }
            return null;
        }
    }

    /**
     * One tender line of a request. Amounts are BigDecimal and may be null unless the tender is
     * created through newInstance.
     */
    public static class TenderParams {
        public String tenderId;

        public String tenderName;

        public int tenderType;

        public BigDecimal amount;

        public BigDecimal tipAmount;

        public BigDecimal surchargeAmount;

        public BigDecimal serviceFeeAmount;

        public BigDecimal roundedDelta;

        public String additionalInformation;

        /**
         * Initialised at declaration so that callers can add to it without a null check.
         */
        public List<SurchargeTax> surchargeTaxes = new ArrayList<>();

        public String ccnum;

        /**
         * Unlike the plain constructor, which leaves the money fields null, this sets all five to
         * zero.
         */
        public static TenderParams newInstance() {
            TenderParams tenderParams = new TenderParams();
            tenderParams.serviceFeeAmount = BigDecimal.ZERO;
            tenderParams.surchargeAmount = BigDecimal.ZERO;
            tenderParams.roundedDelta = BigDecimal.ZERO;
            tenderParams.amount = BigDecimal.ZERO;
            tenderParams.tipAmount = BigDecimal.ZERO;
            return tenderParams;
        }

        /**
         * A null list gives an empty result. Each tender's id and name come from the first cached
         * TenderSettings with the same type code. Settings with a null type are skipped, and when
         * nothing matches, id and name stay null. Apart from the amount, the money fields keep the
         * zeros from newInstance.
         */
        public static List<TenderParams> from(List<ReceiptTender> paidTenders, MenuCacheTree mct) {
            List<TenderParams> result = new ArrayList<>();
            if (paidTenders != null) {
                for (ReceiptTender tender : paidTenders) {
                    TenderParams param = TenderParams.newInstance();
                    param.amount = tender.tenderAmount;
                    param.tenderType = tender.getTenderTypeSafe().code;

                    // Assumes mct and its menu cache tender list are present; it is not checked
                    // for null.
                    for (TenderSettings ts : mct.menuCache.tenders) {
                        if (ts.tenderType != null) {
                            if (param.tenderType == ts.tenderType.code) {
                                param.tenderId = ts.tenderId;
                                param.tenderName = ts.name;
                                break;
                            }
                        }
                    }

                    result.add(param);
                }
            }
            return result;
        }

        /**
         * When either fee is null, the amount comes back unchanged. For example, amount 21.00 with
         * service fee 1.00 and surcharge 0.50 gives 19.50.
         */
        public BigDecimal getAmountWithoutFees() {
            return (serviceFeeAmount == null) || (surchargeAmount == null)
                    ? this.amount
                    : this.amount.subtract(serviceFeeAmount).subtract(surchargeAmount);
        }

        /**
         * Copies the pin pad figures only when both are present, so amount and tip always change
         * together. Otherwise the tender is left as it was.
         */
        public void syncWith(PinPadData data) {
            if (data.amount != null && data.tipAmount != null) {
                amount = data.amount;
                tipAmount = data.tipAmount;
            }
        }
    }
}
