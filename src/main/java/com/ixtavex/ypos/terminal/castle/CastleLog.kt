/*
 * Log tag that ReportSuccessLogger uses for Castle report messages.
 */
package com.ixtavex.ypos.terminal.castle

val TAG = "CastleClient"
