/*
 * Carries a completed refund as a Parcelable. writeToParcel and CREATOR must keep the same order:
 * the original and refunded amounts, the payment UUID, then the two nullable card strings.
 */
package com.zalsavel.payments.android.payment.refunds

import android.os.Parcel
import android.os.Parcelable

/** A completed refund as the back-end confirmed it, handed back in the refund result. */
data class RefundPayload(
    val originalAmount: Long,
    val refundedAmount: Long,
    val cardPaymentUUID: String,
    val cardType: String?,
    val cardNumberMasked: String?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(originalAmount)
        dest.writeLong(refundedAmount)
        dest.writeString(cardPaymentUUID)
        dest.writeString(cardType)
        dest.writeString(cardNumberMasked)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RefundPayload> {
        /**
         * The !! relies on cardPaymentUUID having been written from its non-null constructor
         * value.
         */
        override fun createFromParcel(p: Parcel) =
            RefundPayload(p.readLong(), p.readLong(), p.readString()!!, p.readString(), p.readString())

        override fun newArray(size: Int): Array<RefundPayload?> = arrayOfNulls(size)
    }
}
