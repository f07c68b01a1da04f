/*
 * JSON body of a fail report, serialized by Gson; the fail type, terminal name and store name may
 * be null.
 */
package com.ixtavex.ypos.terminal.castle

import com.ixtavex.ypos.terminal.core.errors.PosFailType

class ReportPsFailRequest(
        @JvmField val token: String,
        @JvmField val failMessage: String,
        @JvmField val failType: PosFailType?,
        @JvmField val terminalName: String?,
        @JvmField val storeName: String?
)
