/*
 * Lets any Throwable build its error dialog through ErrorHandler; may be null.
 */
package com.ixtavex.ypos.terminal.common.network

import android.app.Dialog

fun Throwable.createErrorDialog(): Dialog? = ErrorHandler.createErrorDialog(this)
