/*
 * Local form of a pin pad result that also carries receipt print lines. Built from a PinPadData,
 * it leaves the print lines null and drops the tender. Built from a receipt tender, it empties the
 * reference and auth code, puts the tender name in additionalInfo and leaves paymentSystem null.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;
import java.util.List;

public class PinPadLocalData
{
  public String referenceNumber;
  public String authCode;
  public String additionalInfo;
  public String paymentSystem;
  public BigDecimal amount;
  public BigDecimal tipAmount;
  public List<String> linesForPrint;
  public List<String> linesForPrint2;
  public List<List<String>> linesForPrintN;

  public PinPadLocalData(PinPadData pinPadData)
  {
    this.referenceNumber = pinPadData.referenceNumber;
    this.authCode = pinPadData.authCode;
    this.additionalInfo = pinPadData.additionalInfo;
    this.paymentSystem = pinPadData.paymentSystem;
    this.amount = pinPadData.amount;
    this.tipAmount = pinPadData.tipAmount;
  }

  public PinPadLocalData()
  {
  }

  public PinPadLocalData(RestaurantOrderReceipt.ReceiptTender tender)
  {
    this.referenceNumber = "";
    this.authCode = "";
    this.additionalInfo = tender.tenderName;
    this.amount = tender.tenderAmount;
    this.tipAmount = tender.tipAmount;
  }
}
