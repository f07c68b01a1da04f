/*
 * Turns a tag into an Unknown reader state that holds the hardware capabilities parsed from it.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.Unknown
import com.zalsavel.payments.android.readers.vendors.miura.command.toHardwareCapabilities

internal object UnknownStateMapper : (TlvTag) -> Unknown {
    override fun invoke(tag: TlvTag): Unknown = tag.toUnknownState()
}

/**
 * Because this function is private at the top level, only code in this file can call it.
 */
private fun TlvTag.toUnknownState(): Unknown =
    this.toHardwareCapabilities().let(::Unknown)
