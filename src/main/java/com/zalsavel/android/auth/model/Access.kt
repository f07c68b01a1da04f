/*
 * Declares the merchant's grants and organization settings as parcelable maps, and the
 * payment-type enum. Each Impl writes its whole map with Parcel.writeMap and reads it back with
 * readHashMap. It then casts the untyped map to its declared value type.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable

/** What the merchant's account may use; the server's grants by name. */
interface Access : Parcelable {
    val grants: Map<String, Boolean>
}

/** The organization's settings by name, as the server sends them. */
interface OrganizationSettings : Parcelable {
    val settings: Map<String, String>
}

/** How a merchant can take payments. */
enum class PaymentType { CARD, CASH, INVOICE, MOBILE, GIFT_CARD, CUSTOM }

data class AccessImpl(override val grants: Map<String, Boolean>) : Access {
    /**
     * Values must be types that Parcel.writeMap can write; Booleans and Strings are.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeMap(grants)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AccessImpl> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) =
            AccessImpl(parcel.readHashMap(AccessImpl::class.java.classLoader) as Map<String, Boolean>)

        /**
         * Gives an array of the asked size filled with nulls, for Parcelable.Creator.
         */
        override fun newArray(size: Int) = arrayOfNulls<AccessImpl>(size)
    }
}

data class OrganizationSettingsImpl(override val settings: Map<String, String>) : OrganizationSettings {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeMap(settings)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OrganizationSettingsImpl> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) =
            OrganizationSettingsImpl(parcel.readHashMap(OrganizationSettingsImpl::class.java.classLoader) as Map<String, String>)

        override fun newArray(size: Int) = arrayOfNulls<OrganizationSettingsImpl>(size)
    }
}
