/*
 * Bundles an OAuthTokens and a UserConfig into one Parcelable value so both travel together
 * through Android parcels. CREATOR rebuilds the value through the parcel constructor.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable

data class AuthData(
        val tokens: OAuthTokens,
        val userConfig: UserConfig
) : Parcelable {
    /**
     * Reads the two nested objects in the order writeToParcel wrote them. The config is loaded
     * with UserConfigImpl's class loader and cast to UserConfig. A null entry makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable<Parcelable>(OAuthTokens::class.java.classLoader)!! as OAuthTokens,
            parcel.readParcelable<Parcelable>(UserConfigImpl::class.java.classLoader)!! as UserConfig) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(tokens, flags)
        parcel.writeParcelable(userConfig, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuthData> {
        override fun createFromParcel(parcel: Parcel): AuthData {
            return AuthData(parcel)
        }

        override fun newArray(size: Int): Array<AuthData?> {
            return arrayOfNulls(size)
        }
    }
}
