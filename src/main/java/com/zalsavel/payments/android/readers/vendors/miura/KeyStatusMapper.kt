/*
 * Reads the first nested tag 5889 of a tag and turns its first byte into an InjectedKeyState for
 * the fetching state's info.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.FetchingKeyStatus
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.InjectedKeyState

internal class KeyStatusMapper(
    private val fetching: FetchingKeyStatus
) : (TlvTag) -> MiuraReader.State {
    override fun invoke(tag: TlvTag): MiuraReader.State = tag.toKeyState()

    private fun TlvTag.toKeyState(): MiuraReader.State {
        val reader = this.read()
        // The byte is masked, so 0x80 gives 128 rather than -128; with no matching tag, the result
        // is Invalid.
        return generateSequence { reader.next() }.firstOrNull { it.tag == 5889L }
            ?.get(0)
            ?.toInt()?.and(0xff)
            ?.let { InjectedKeyState(fetching.info, it) }
            ?: MiuraReader.State.Invalid
    }
}
