/*
 * Helpers for eConduit responses: two-digit number padding, shortening terminal receipt lines for
 * printing, pulling the tip amount out of receipt text, and attaching format validation to a
 * response Single.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECTransactionResponse
import rx.Single
import java.math.BigDecimal

/**
 * Pads single-digit values only: 7 becomes "07" and 12 stays "12".
 */
internal fun Int.formatTwoDigits(): String {
    var res = this.toString()
    if (res.length == 1) {
        res = "0$res"
    }
    return res
}

// Lines longer than 42 characters are trimmed; if one character repeats more than 40 times the line is cut to 32 characters.
internal fun ECTransactionResponse.getReceiptLines(): List<String> {
    return this.receiptTerminal!!.split("\n").map { line ->
        val shortened = if (line.length > 42) {
            val trimmed = line.trim()
            var cut: String? = null
            // Counts each character of the trimmed line. For example, a line of 45 dashes exceeds
            // both limits, so only its first 32 dashes are kept.
            if (line.length > 42 && trimmed.toCharArray().groupBy { it }.any { it.value.size > 40 }) {
                cut = trimmed.substring(0, 32)
            }
            cut ?: trimmed
        } else {
            null
        }
        shortened ?: line
    }
}

/**
 * Uses the first line that contains "Tip:" and keeps only its digits and dots, so "Tip: $1.50"
 * becomes "1.50". It returns null when no such line exists or when parsing throws.
 */
internal fun String.parseTipAmount(): BigDecimal? {
    return try {
        this.split("\n")
                .find { it.contains("Tip:") }
                ?.asSequence()
                ?.filter(DigitOrDotFilter)
                ?.fold(StringBuilder()) { acc, c -> acc.append(c) }
                ?.toString()
                ?.let { Formatter.parseAmount(it) }
    } catch (ignored: Throwable) {
        AppLogger.logException(ignored)
        null
    }
}

internal fun Single<ECTransactionResponse>.throwOnInvalidFormat() = this.doOnSuccess(ThrowIfInvalidAction)
