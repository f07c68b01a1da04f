/*
 * Moves a looked-up card payment between Android components as a Parcelable. writeToParcel
 * flattens the fields in a fixed order, and the CREATOR companion reads them back in exactly that
 * order. Any field added or moved in one of them must be mirrored in the other, or later values
 * land in the wrong fields.
 */
package com.zalsavel.payments.android.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import java.util.Currency
import java.util.Date

/**
 * A past card payment found by the merchant app's reference (referenceId), as the refund screen
 * shows it; refundable once the back-end said so.
 */
data class CardPaymentPayload(
    val referenceId: String,
    val amount: Long,
    val cardPaymentUUID: String,
    val refundable: Boolean,
    val currency: Currency,
    val date: Date?,
    val cardType: String?,
    val referenceNumber: String?,
    val cardLastDigits: String?,
    val cardPaymentEntryMode: String?,
    val applicationName: String?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(referenceId)
        dest.writeLong(amount)
        dest.writeString(cardPaymentUUID)
        // The Boolean goes out as 1 or 0, and createFromParcel turns it back with readInt() == 1.
        dest.writeInt(if (refundable) 1 else 0)
        // Only the currency code is stored, and Currency.getInstance rebuilds the Currency from it
        // when reading.
        dest.writeString(currency.currencyCode)
        // writeValue boxes the Long, so a null date comes back as null rather than as a Date at
        // epoch 0.
        dest.writeValue(date?.time)
        // These five nullable strings are written in declaration order, matching the five trailing
        // readString calls in createFromParcel.
        listOf(cardType, referenceNumber, cardLastDigits, cardPaymentEntryMode, applicationName)
            .forEach { dest.writeString(it) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CardPaymentPayload> {
        /**
         * The two !! rely on referenceId and cardPaymentUUID having been written from non-null
         * constructor values.
         */
        override fun createFromParcel(p: Parcel) = CardPaymentPayload(
            p.readString()!!, p.readLong(), p.readString()!!, p.readInt() == 1,
            Currency.getInstance(p.readString()), (p.readValue(null) as Long?)?.let { Date(it) },
            p.readString(), p.readString(), p.readString(), p.readString(), p.readString()
        )

        override fun newArray(size: Int): Array<CardPaymentPayload?> = arrayOfNulls(size)
    }
}
