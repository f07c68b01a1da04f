package com.ixtavex.ypos.terminal.common.ui

import java.math.BigDecimal

fun <E> isNullOrEmpty(list: List<E>?): Boolean {
    return (list == null) || list.isEmpty()
}

infix fun BigDecimal.isNumericallyEqual(other: BigDecimal) : Boolean{
    // compareTo() compares values regardless of scale, unlike equals()
    return this.compareTo(other) == 0
}


fun isNonZero(decimal: BigDecimal?): Boolean {
    // Null counts as zero. Because scale is ignored, 0.00 is also zero.
    return (decimal != null) && (!(decimal isNumericallyEqual BigDecimal.ZERO))
}

fun isNull(value: Any?): Boolean = value == null

@JvmName("isNullValue") fun Any?.isNull(): Boolean = this == null

/** A setting such as a port that is missing or zero counts as not set. */
fun Int?.isNotSet(): Boolean = this == null || this == 0
