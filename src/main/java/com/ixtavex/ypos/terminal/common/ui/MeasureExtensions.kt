package com.ixtavex.ypos.terminal.common.ui

import android.view.View

// Extension forms of the measure helpers.

val Int.specSize: Int
    get() = getSpecSize(this)

fun Int.dpToPx(): Int = dpToPx(this)

fun View.colorRes(colorRes: Int): Int = getColorRes(colorRes)

fun View.getTopMargin(): Int = topMargin
