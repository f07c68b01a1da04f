/*
 * Request body that names the report wanted by its type string.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSPostReportRequest(@JvmField val reportType: String)
