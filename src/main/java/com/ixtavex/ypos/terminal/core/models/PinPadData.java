/*
 * Pin pad result attached to a tender: reference number, auth code, extra info, payment system,
 * amount and tip. It is built from PinPadLocalData plus a tender, or copied field by field from
 * another PinPadData. The print lines of PinPadLocalData are not carried over. BigDecimal is
 * immutable, so the shared amounts cannot change under a copy.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

public class PinPadData
{
  public String referenceNumber;
  public String authCode;
  public String additionalInfo;
  public String paymentSystem;
  public BigDecimal amount;
  public BigDecimal tipAmount;
  public TenderType tender;

  public PinPadData(PinPadLocalData pinPadLocalData, TenderType tender)
  {
    this.referenceNumber = pinPadLocalData.referenceNumber;
    this.authCode = pinPadLocalData.authCode;
    this.additionalInfo = pinPadLocalData.additionalInfo;
    this.paymentSystem = pinPadLocalData.paymentSystem;
    this.amount = pinPadLocalData.amount;
    this.tipAmount = pinPadLocalData.tipAmount;
    this.tender = tender;
  }

  public PinPadData(PinPadData origin)
  {
    this.referenceNumber = origin.referenceNumber;
    this.authCode = origin.authCode;
    this.additionalInfo = origin.additionalInfo;
    this.paymentSystem = origin.paymentSystem;
    this.amount = origin.amount;
    this.tipAmount = origin.tipAmount;
    this.tender = origin.tender;
  }
}
