/*
 * Groups a list of request results under one terminal id.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

class TerminalRequests(val terminalId: String, val requestIds: List<PsRequestResult>)
