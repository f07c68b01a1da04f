/*
 * Lets Kotlin callers get PrintManager's dialog retry handler, with canIgnore passed through
 * unchanged.
 */
package com.ixtavex.ypos.terminal.core

import com.ixtavex.ypos.terminal.common.misc.DialogHost
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper

fun createDialogErrorHandler(host: DialogHost?, isFiscal: Boolean, canIgnore: Boolean, title: String?): ThrowableMapper =
    PrintManager.createDialogErrorHandler(host, isFiscal, canIgnore, title)
