/*
 * Holds an OAuth access token, refresh token, expiry date and granted scopes as a Parcelable
 * value. writeToParcel and the parcel constructor must keep the same field order: two strings, a
 * serialized Date, then a string list.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class OAuthTokens(
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val expirationDate: Date = Date( Date(System.currentTimeMillis()-1000).time),
        val scopes: List<String> = listOf()
) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            Date::class.java.cast(parcel.readSerializable()) ?: Date(),
            parcel.createStringArrayList() ?: listOf()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(refreshToken)
        parcel.writeSerializable(expirationDate)
        parcel.writeStringList(scopes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OAuthTokens> {
        override fun createFromParcel(parcel: Parcel): OAuthTokens {
            return OAuthTokens(parcel)
        }

        override fun newArray(size: Int): Array<OAuthTokens?> {
            return arrayOfNulls(size)
        }


    }
}
