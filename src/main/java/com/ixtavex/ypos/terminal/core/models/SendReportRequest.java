/*
 * Carries the report id, destination email and report type needed to request that a report be
 * sent.
 */
package com.ixtavex.ypos.terminal.core.models;

public class SendReportRequest {
    public String reportId;
    public String email;
    public ReportType reportType;

    public SendReportRequest(String reportId, String email, ReportType reportType) {
        this.reportId = reportId;
        this.email = email;
        this.reportType = reportType;
    }
}
