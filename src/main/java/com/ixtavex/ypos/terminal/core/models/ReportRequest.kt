/*
 * Request naming a report id, which may be null, and a language code; both fields are read-only.
 */
package com.ixtavex.ypos.terminal.core.models

class ReportRequest(@JvmField val reportId: String?, @JvmField val languageCode: String)
