/*
 * Provides the date and time formats used in Greenlight requests. It also provides a check that
 * fails a reply whose map contains an ErrorMsg entry.
 */
package com.ixtavex.ypos.terminal.hardware.greenlight

import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable

import org.joda.time.format.DateTimeFormat

import rx.Single

/**
 * Dates are month, day and four-digit year with no separators. Times are 24-hour hours, minutes
 * and seconds.
 */
val dateFormatter = DateTimeFormat.forPattern("MMddyyyy")
val timeFormatter = DateTimeFormat.forPattern("HHmmss")

fun Single<Map<String, String>>.checkErrors() = this.ensureNoErrorMessage()

// Fails the call when the terminal reports an error message in its answer
private fun Single<Map<String, String>>.ensureNoErrorMessage(): Single<Map<String, String>> = this.doOnSuccess {
    val errorMessage = it["ErrorMsg"]
    // Any ErrorMsg key fails the call, even one with an empty value. Its text is passed into the
    // PosFail.
    if (errorMessage != null) {
        throw PosFailThrowable(PosFail.fromGreenLightError(errorMessage))
    }
}
