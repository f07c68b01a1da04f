package com.ixtavex.ypos.terminal.castle

import com.ixtavex.ypos.terminal.core.errors.PosFailType

/**
 * Sent as the JSON body of reportPsFail; token holds the Base64 device id.
 */
class ReportPsFailRequest(
        val token: String,
        val failMessage: String,
        val failType: PosFailType?,
        val terminalName: String?,
        val storeName: String?
)
