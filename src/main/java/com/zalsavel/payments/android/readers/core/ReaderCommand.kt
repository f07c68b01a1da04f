package com.zalsavel.payments.android.readers.core

/**
 * What a Reader is asked to do; each state manager and vendor defines its own commands.
 */
interface ReaderCommand {
    /** Wakes a sleeping reader up. */
    object WakeUp : ReaderCommand {
        override fun toString() = "WakeUp"
    }
}
