/*
 * Pairs a request id with its Paymentsense report, which may be null.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSReport

class PsRequestResult(val requestId: String, val report: PSReport?)
