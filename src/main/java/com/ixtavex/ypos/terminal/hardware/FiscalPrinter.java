package com.ixtavex.ypos.terminal.hardware;

import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptData;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptModel;

import java.math.BigDecimal;

import rx.j;

/**
 * Extends ReceiptPrinter, so HardwareRegister.getPrinterOrFiscalPrinter can return it when no
 * plain printer is selected.
 */
public interface FiscalPrinter extends ReceiptPrinter
{
	j<FiscalReceiptData> printFiscalReceipt(FiscalReceiptModel receipt, ThrowableMapper tm);
	j<Object> printFiscalZReport(ThrowableMapper tm);
	j<Object> printFiscalCashIn(BigDecimal amount, ThrowableMapper tm);
	j<Object> printFiscalCashOut(BigDecimal amount, ThrowableMapper tm);
}
