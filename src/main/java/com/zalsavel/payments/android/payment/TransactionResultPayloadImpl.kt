package com.zalsavel.payments.android.payment

import android.os.Parcel
import android.os.Parcelable

/** The approved payment handed back to the merchant app in the result extra. */
class TransactionResultPayloadImpl(
    override val amount: Long,
    override val gratuityAmount: Long?,
    override val cardType: String?,
    override val tsi: String?,
    override val cardPaymentEntryMode: String?,
    override val tvr: String?,
    override val cardIssuingBank: String?,
    override val maskedPan: String?,
    override val applicationName: String?,
    override val applicationIdentifier: String?,
    override val authorizationCode: String?,
    override val installmentAmount: Long?,
    override val nrOfInstallments: Int?,
    override val mxFiid: String?,
    override val mxCardType: String?,
    override val cardHash: String?,
    override val reference: TransactionReference?
) : Transaction.ResultPayload {

    private constructor(p: Parcel) : this(
        p.readLong(), p.readValue(null) as Long?, p.readString(), p.readString(), p.readString(),
        p.readString(), p.readString(), p.readString(), p.readString(), p.readString(), p.readString(),
        p.readValue(null) as Long?, p.readValue(null) as Int?, p.readString(), p.readString(),
        p.readString(), p.readParcelable(TransactionReference::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(amount)
        dest.writeValue(gratuityAmount)
        listOf(cardType, tsi, cardPaymentEntryMode, tvr, cardIssuingBank, maskedPan, applicationName,
            applicationIdentifier, authorizationCode).forEach { dest.writeString(it) }
        dest.writeValue(installmentAmount)
        dest.writeValue(nrOfInstallments)
        listOf(mxFiid, mxCardType, cardHash).forEach { dest.writeString(it) }
        dest.writeParcelable(reference, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TransactionResultPayloadImpl> {
        override fun createFromParcel(parcel: Parcel) = TransactionResultPayloadImpl(parcel)
        override fun newArray(size: Int): Array<TransactionResultPayloadImpl?> = arrayOfNulls(size)
    }
}
