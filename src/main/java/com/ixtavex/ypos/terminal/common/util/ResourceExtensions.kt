/*
 * These top-level functions forward their arguments unchanged to DeviceUtils, Formatter and
 * Utilities, so Kotlin code calls them without a class prefix.
 */
package com.ixtavex.ypos.terminal.common.util

import org.joda.time.DateTime
import java.math.BigDecimal

// Kotlin forms of the app's resource, format and device helpers.

fun Int.getString(): String = DeviceUtils.getString(this)

/**
 * Spreads args into DeviceUtils.getString; Int.getString above covers the case with no format
 * arguments.
 */
fun getString(resId: Int, vararg args: Any): String = DeviceUtils.getString(resId, *args)

fun formatAmount(amount: BigDecimal?): String = Formatter.formatAmount(amount)

fun formatDate(date: DateTime?): String = Formatter.formatDate(date)

fun isEmptyCollection(collection: Collection<*>?): Boolean = Utilities.isEmptyCollection(collection)

fun dpToPixels(dp: Float): Float = DeviceUtils.dpToPxFloat(dp)

fun isTablet(): Boolean = DeviceUtils.isTablet()
