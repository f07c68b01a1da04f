/*
 * Shortcuts over View.MeasureSpec that pack a size with a mode in one call or read the size back,
 * plus helpers that measure a view to fixed dp sizes through DeviceUtils and place it at its
 * measured size.
 */
package com.ixtavex.ypos.terminal.common.ui

import android.view.View
import com.ixtavex.ypos.terminal.common.util.DeviceUtils

fun measureSpec(size: Int, mode: Int): Int = View.MeasureSpec.makeMeasureSpec(size, mode)

fun exactly(size: Int): Int = measureSpec(size, View.MeasureSpec.EXACTLY)
fun atMost(size: Int): Int = measureSpec(size, View.MeasureSpec.AT_MOST)
fun unspecified(size: Int): Int = measureSpec(size, View.MeasureSpec.UNSPECIFIED)

fun zeroMeasureSpec() = measureSpec(0, View.MeasureSpec.UNSPECIFIED)
fun View.getColorRes(colorRes: Int) = context.resources.getColor(colorRes)

fun dpToPx(value: Int): Int = DeviceUtils.dpToPx(value.toFloat())
fun dpToPxFloat(value: Int): Float = DeviceUtils.dpToPxFloat(value.toFloat())
fun getSpecSize(measureSpec: Int): Int = View.MeasureSpec.getSize(measureSpec)

/**
 * Measure must run first, since right and bottom come from the measured size.
 */
fun View.layoutAt(l: Int, t: Int) = layout(l, t, l + measuredWidth, t + measuredHeight)
fun View.measureDp(width: Int, height: Int) = measure(exactly(dpToPx(width)), exactly(dpToPx(height)))
