/*
 * Combines a user's info, a transaction config and a hash string for each, and carries them
 * through a Parcel. All four values are required: the main constructor rejects null arguments, and
 * the Parcel constructor throws NullPointerException if any read comes back null. writeToParcel
 * writes user info, the user info hash, the transaction config hash and then the transaction
 * config. The Parcel constructor reads them in that order, rebuilding the two nested objects with
 * their own classes' loaders. equals and hashCode compare all four fields.
 */
package com.zalsavel.android.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UserConfigImpl implements UserConfig {
    private final UserInfoImpl userInfo;
    private final String userInfoHash;
    private final String transactionConfigHash;
    private final TransactionConfigImpl transactionConfig;

    public UserConfigImpl(UserInfoImpl userInfo, String userInfoHash, String transactionConfigHash, TransactionConfigImpl transactionConfig) {
        // Each check throws on a null argument, naming the parameter, so no instance is built with
        // a missing part.
        Intrinsics.checkParameterIsNotNull(userInfo, "userInfo");
        Intrinsics.checkParameterIsNotNull(userInfoHash, "userInfoHash");
        Intrinsics.checkParameterIsNotNull(transactionConfigHash, "transactionConfigHash");
        Intrinsics.checkParameterIsNotNull(transactionConfig, "transactionConfig");
        this.userInfo = userInfo;
        this.userInfoHash = userInfoHash;
        this.transactionConfigHash = transactionConfigHash;
        this.transactionConfig = transactionConfig;
    }

    @Override
    public UserInfoImpl getUserInfo() {
        return userInfo;
    }

    @Override
    public String getUserInfoHash() {
        return userInfoHash;
    }

    @Override
    public String getTransactionConfigHash() {
        return transactionConfigHash;
    }

    @Override
    public TransactionConfigImpl getTransactionConfig() {
        return transactionConfig;
    }

    public UserConfigImpl(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        // The UserInfoImpl class loader lets the Parcel resolve that class. A null result throws
        // NullPointerException, and a parcelable of another type fails the cast.
        Parcelable parcelable = parcel.readParcelable(UserInfoImpl.class.getClassLoader());
        if (parcelable == null) {
            Intrinsics.throwNpe();
        }
        UserInfoImpl userInfo = (UserInfoImpl) parcelable;
        // The hashes are read between the two nested objects, user info hash first, mirroring
        // writeToParcel.
        String userInfoHash = parcel.readString();
        if (userInfoHash == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(userInfoHash, "parcel.readString()!!");
        String transactionConfigHash = parcel.readString();
        if (transactionConfigHash == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(transactionConfigHash, "parcel.readString()!!");
        // The transaction config is read last. Passing its class's loader lets its own nested
        // entries be resolved.
        Parcelable parcelable2 = parcel.readParcelable(TransactionConfigImpl.class.getClassLoader());
        if (parcelable2 == null) {
            Intrinsics.throwNpe();
        }
        // Fields are assigned only after every read and check has passed, so a failed read throws
        // before any field is set.
        this.userInfo = userInfo;
        this.userInfoHash = userInfoHash;
        this.transactionConfigHash = transactionConfigHash;
        this.transactionConfig = (TransactionConfigImpl) parcelable2;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        // flags are passed unchanged to the nested writes, and the write order here fixes the read
        // order in the Parcel constructor.
        parcel.writeParcelable((Parcelable) getUserInfo(), flags);
        parcel.writeString(getUserInfoHash());
        parcel.writeString(getTransactionConfigHash());
        parcel.writeParcelable((Parcelable) getTransactionConfig(), flags);
    }

    @Override
    public boolean equals(Object other) {
        // The nested objects are compared through their own equals, which cover all their fields.
        return other instanceof UserConfigImpl ?
                Intrinsics.areEqual(((UserConfigImpl) other).getUserInfo(), getUserInfo()) &&
                        Intrinsics.areEqual(((UserConfigImpl) other).getUserInfoHash(), getUserInfoHash()) &&
                        Intrinsics.areEqual(((UserConfigImpl) other).getTransactionConfigHash(), getTransactionConfigHash()) &&
                        Intrinsics.areEqual(((UserConfigImpl) other).getTransactionConfig(), getTransactionConfig())
                        : false;
    }

    @Override
    public int hashCode() {
        // Hashing delegates to the nested objects' hashCode together with the two hash strings.
        return Objects.hash(getUserInfo(), getUserInfoHash(), getTransactionConfigHash(), getTransactionConfig());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class CREATOR implements Parcelable.Creator<UserConfigImpl> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public UserConfigImpl createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new UserConfigImpl(parcel);
        }

        @Override
        public UserConfigImpl[] newArray(int size) {
            return new UserConfigImpl[size];
        }
    }

    /**
     * Android looks up this static field by name to rebuild UserConfigImpl instances.
     */
    public static final CREATOR CREATOR = new CREATOR(null);
}
