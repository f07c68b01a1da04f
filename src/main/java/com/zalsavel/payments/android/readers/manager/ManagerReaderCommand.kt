package com.zalsavel.payments.android.readers.manager

import com.zalsavel.payments.android.readers.core.ReaderCommand

/**
 * The commands the readers manager sends to each reader: connection, info, and the idle texts it
 * shows when ready, waiting for an amount or updating.
 */
sealed class ManagerReaderCommand : ReaderCommand {
    object Connect : ManagerReaderCommand() {
        override fun toString() = "Connect"
    }

    object Disconnect : ManagerReaderCommand() {
        override fun toString() = "Disconnect"
    }

    object GetInfo : ManagerReaderCommand() {
        override fun toString() = "GetInfo"
    }

    object StopTransaction : ManagerReaderCommand() {
        override fun toString() = "StopTransaction"
    }

    class SetReadyState(val message: String) : ManagerReaderCommand() {
        override fun toString() = "SetReadyState($message)"
    }

    class SetWaitingAmount(val message: String) : ManagerReaderCommand() {
        override fun toString() = "SetWaitingAmount($message)"
    }

    class SetUpdating(val message: String) : ManagerReaderCommand() {
        override fun toString() = "SetUpdating($message)"
    }
}
