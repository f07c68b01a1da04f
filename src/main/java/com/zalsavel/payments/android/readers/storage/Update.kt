package com.zalsavel.payments.android.readers.storage

import com.zalsavel.payments.android.readers.core.ParametrisedCommand

/**
 * A reader software update fetched from the back-end: its conversation context, the commands that
 * apply it and the hash of the session it was fetched for.
 */
data class Update(val context: String, val commands: List<ParametrisedCommand>, val hash: String)
