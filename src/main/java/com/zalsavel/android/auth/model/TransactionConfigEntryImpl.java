/*
 * Immutable entry of optional minimum and maximum transaction amounts plus a PAN pattern string,
 * which can be carried in a Parcel. The amounts are boxed Longs written with writeValue, so a null
 * survives the round trip. The Parcel constructor reads them back with readValue and reads the
 * pattern with readString, in the order writeToParcel uses. CREATOR links Android's unparcelling
 * to that constructor, and equals and hashCode cover all three fields.
 */
package com.zalsavel.android.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TransactionConfigEntryImpl implements TransactionConfigEntry {
    private final Long minTransactionAmount;
    private final Long maxTransactionAmount;
    private final String cardHolderEntryPanRegex;

    /**
     * No argument is checked, so any of the three fields may be null.
     */
    public TransactionConfigEntryImpl(Long minTransactionAmount, Long maxTransactionAmount, String cardHolderEntryPanRegex) {
        this.minTransactionAmount = minTransactionAmount;
        this.maxTransactionAmount = maxTransactionAmount;
        this.cardHolderEntryPanRegex = cardHolderEntryPanRegex;
    }

    @Override
    public Long getMinTransactionAmount() {
        return minTransactionAmount;
    }

    @Override
    public Long getMaxTransactionAmount() {
        return maxTransactionAmount;
    }

    @Override
    public String getCardHolderEntryPanRegex() {
        return cardHolderEntryPanRegex;
    }

    public TransactionConfigEntryImpl(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        // Long.TYPE is the primitive long class, whose getClassLoader returns null. Boxed Longs
        // need no custom loader to be read.
        Object value = parcel.readValue(Long.TYPE.getClassLoader());
        // Any value that is not a Long, including a written null, becomes null here instead of
        // failing with a cast error.
        minTransactionAmount = (value instanceof Long) ? (Long) value : null;
        value = parcel.readValue(Long.TYPE.getClassLoader());
        maxTransactionAmount = (value instanceof Long) ? (Long) value : null;
        // The pattern is read last, after both amounts, matching the write order.
        cardHolderEntryPanRegex = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        // writeValue records a type tag before the value, unlike writeLong, so a null amount can
        // be written and recognised on read. The three writes mirror the constructor's read order:
        // min, max, pattern.
        parcel.writeValue(getMinTransactionAmount());
        parcel.writeValue(getMaxTransactionAmount());
        parcel.writeString(getCardHolderEntryPanRegex());
    }

    @Override
    public boolean equals(Object other) {
        // Each field is compared with null-aware areEqual, so missing limits on both sides still
        // compare equal.
        return other instanceof TransactionConfigEntryImpl ?
                Intrinsics.areEqual(((TransactionConfigEntryImpl) other).getMinTransactionAmount(), getMinTransactionAmount()) &&
                        Intrinsics.areEqual(((TransactionConfigEntryImpl) other).getMaxTransactionAmount(), getMaxTransactionAmount()) &&
                        Intrinsics.areEqual(((TransactionConfigEntryImpl) other).getCardHolderEntryPanRegex(), getCardHolderEntryPanRegex())
                        : false;
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates the nullable amounts and pattern.
        return Objects.hash(getMinTransactionAmount(), getMaxTransactionAmount(), getCardHolderEntryPanRegex());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class CREATOR implements Parcelable.Creator<TransactionConfigEntryImpl> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public TransactionConfigEntryImpl createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new TransactionConfigEntryImpl(parcel);
        }

        @Override
        public TransactionConfigEntryImpl[] newArray(int size) {
            return new TransactionConfigEntryImpl[size];
        }
    }

    /**
     * This is the static creator that Android looks up by name to rebuild entries.
     */
    public static final CREATOR CREATOR = new CREATOR(null);
}
