/*
 * Contract for a text printer. It prints raw lines in a PrintMode, along with structured receipts,
 * kitchen orders, delivery receipts and X and Z reports, and each call yields an rx.Single
 * carrying the outcome. getLineLength gives the characters per line for a mode, so content can be
 * laid out to that width before printing.
 */
package com.ixtavex.ypos.terminal.hardware;

import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;

import java.util.List;

/**
 * Every print method takes a ThrowableMapper alongside its content and returns an rx.Single.
 */
public interface ReceiptPrinter
extends HardwareDevice {
    public rx.Single<Object> printLines(List<String> lines, ThrowableMapper throwableMapper, PrintMode printMode);

    public rx.Single<Object> printDeliveryReceipt(DeliveryReceiptToPrint deliveryReceiptToPrint, ThrowableMapper throwableMapper);

    public rx.Single<Object> printKitchenReceipt(OrderToPrint orderToPrint, ThrowableMapper throwableMapper);

    public rx.Single<Object> printReceipt(ReceiptToPrint receiptToPrint, ThrowableMapper throwableMapper);

    public rx.Single<Object> printXReport(ReportToPrint reportToPrint, ThrowableMapper throwableMapper);

    public rx.Single<Object> printZReport(ReportToPrint reportToPrint, ThrowableMapper throwableMapper);

    /**
     * Width in characters for the given mode; implementations may return the same value for every
     * mode.
     */
    public int getLineLength(PrintMode printMode);
}
