package com.ixtavex.ypos.terminal.hardware.paymentsense

import rx.j

/**
 * Mapping scheme to Convert Paymentsense's error reports to a sensible Throwable
 */
internal fun <T> j<T>.mapUnsuccessfulResponse() = d(UnsuccessfulResponseMapper)
