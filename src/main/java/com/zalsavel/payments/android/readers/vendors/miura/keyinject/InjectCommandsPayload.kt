package com.zalsavel.payments.android.readers.vendors.miura.keyinject

import com.zalsavel.payments.android.readers.core.ParametrisedCommand

/**
 * One answer of the key-injection conversation: the protocol state, the commands to run on the
 * reader and the context to send back with their results.
 */
class InjectCommandsPayload(val state: String, val commands: List<ParametrisedCommand>?, val context: String?)
