/*
 * Plain-function form of ErrorHandler's error dialog builder; may return null.
 */
package com.ixtavex.ypos.terminal.common.network

import android.app.Dialog

fun createErrorDialog(error: Throwable): Dialog? = ErrorHandler.createErrorDialog(error)
