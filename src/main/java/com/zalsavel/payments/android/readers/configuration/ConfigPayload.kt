package com.zalsavel.payments.android.readers.configuration

import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate

/**
 * One answer of the configuration conversation: the protocol state, the commands to run with
 * their context, and once finished the named command blocks, the software-update verdict and the
 * PIN bypass support.
 */
class ConfigPayload(
    val commands: List<ParametrisedCommand>,
    val namedCommands: Map<String, NamedCommand>,
    val state: String,
    val context: String?,
    val softwareUpdate: ReaderSoftwareUpdate,
    val pinByPassSupport: PinByPassSupported
)
