/*
 * Pairs a tag with its numeric id, so a sequence of tags can be keyed by id, for example through
 * toMap.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag

internal object TagPairMapper : (TlvTag) -> Pair<Long, TlvTag> {
    override fun invoke(tag: TlvTag): Pair<Long, TlvTag> = tag.toTagPair()

    private fun TlvTag.toTagPair(): Pair<Long, TlvTag> = this.tag to this
}
