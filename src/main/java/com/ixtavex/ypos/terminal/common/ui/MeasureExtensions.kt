/*
 * Receiver-style Kotlin forms of the measure helpers, so code can write 16.dpToPx() or
 * spec.specSize. The JvmName annotations give some Int forms their own JVM names; without them
 * getSpecSize() would clash with the specSize getter, which compiles to the same static signature.
 */
package com.ixtavex.ypos.terminal.common.ui

import android.view.View

// Extension forms of the measure helpers.

val Int.specSize: Int
    get() = getSpecSize(this)

fun Int.dpToPx(): Int = dpToPx(this)

fun View.colorRes(colorRes: Int): Int = getColorRes(colorRes)

fun View.getTopMargin(): Int = topMargin

@JvmName("unspecifiedSpec") fun Int.unspecified(): Int = unspecified(this)
@JvmName("exactlySpec") fun Int.exactly(): Int = exactly(this)
@JvmName("specSizeOf") fun Int.getSpecSize(): Int = getSpecSize(this)
@JvmName("dpToPxFloatOf") fun Int.dpToPxFloat(): Float = dpToPxFloat(this)

fun View.layoutAt(view: View, l: Int, t: Int) = view.layoutAt(l, t)
