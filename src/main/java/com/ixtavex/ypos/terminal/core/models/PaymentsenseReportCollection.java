/*
 * Wraps PSReport objects as entries that each hold the report's requestId and the whole report as
 * a JSON string. single and multiple both build a new list. multiple keeps the input order and
 * returns an empty list for an empty input.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSReport;

import java.util.ArrayList;
import java.util.List;

public class PaymentsenseReportCollection
{
  public List<PaymentsenseReport> paymentsenseReports;

  public static PaymentsenseReportCollection single(PSReport psReport)
  {
    PaymentsenseReportCollection paymentsenseReportCollection = new PaymentsenseReportCollection();
    paymentsenseReportCollection.paymentsenseReports = new ArrayList<>();
    paymentsenseReportCollection.paymentsenseReports.add(new PaymentsenseReport(psReport));
    return paymentsenseReportCollection;
  }

  /**
   * psReports must not be null, since it is iterated directly.
   */
  public static PaymentsenseReportCollection multiple(List<PSReport> psReports)
  {
    PaymentsenseReportCollection paymentsenseReportCollection = new PaymentsenseReportCollection();
    paymentsenseReportCollection.paymentsenseReports = new ArrayList<>();
    for (PSReport psReport : psReports)
    {
      paymentsenseReportCollection.paymentsenseReports.add(new PaymentsenseReport(psReport));
    }
    return paymentsenseReportCollection;
  }

  public static class PaymentsenseReport
  {
    public String paymentsenseRequestId;
    public String paymentsenseData;

    public PaymentsenseReport(PSReport psReport)
    {
      paymentsenseRequestId = psReport.requestId;
      // The full report is kept as text built by JsonUtils.getIdentityGsonNulls() rather than as
      // an object.
      paymentsenseData = JsonUtils.getIdentityGsonNulls().toJson(psReport);
    }
  }
}
