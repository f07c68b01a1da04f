/*
 * Receipt printer contract with fiscal operations added: a fiscal receipt that yields
 * FiscalReceiptData, a Z report, and cash-in and cash-out of a BigDecimal amount, each returned as
 * an rx Single and each taking a ThrowableMapper.
 */
package com.ixtavex.ypos.terminal.hardware;

import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptData;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptModel;

import java.math.BigDecimal;

import rx.Single;

public interface FiscalPrinter extends ReceiptPrinter
{
	Single<FiscalReceiptData> printFiscalReceipt(FiscalReceiptModel receipt, ThrowableMapper tm);
	Single<Object> printFiscalZReport(ThrowableMapper tm);
	Single<Object> printFiscalCashIn(BigDecimal amount, ThrowableMapper tm);
	Single<Object> printFiscalCashOut(BigDecimal amount, ThrowableMapper tm);
}
