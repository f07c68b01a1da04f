/*
 * Immutable code and label pair that can cross Android Parcel boundaries. writeToParcel writes the
 * two strings, and the Parcel constructor, reached through the static CREATOR, reads them back in
 * the same order, so both sides must change together. equals and hashCode both cover code and
 * label.
 */
package com.zalsavel.android.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TaxCodeImpl implements TaxCode {
    private final String code;
    private final String label;

    /**
     * Neither argument is checked, so code and label may be null.
     */
    public TaxCodeImpl(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public TaxCodeImpl(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        // The reads must follow writeToParcel's order, code then label, because a Parcel is
        // positional. A null written on one side comes back as null here.
        code = parcel.readString();
        label = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        parcel.writeString(getCode());
        parcel.writeString(getLabel());
    }

    @Override
    public boolean equals(Object other) {
        // Comparison uses null-aware areEqual, so two instances whose fields are both null still
        // count as equal.
        return other instanceof TaxCodeImpl ?
                Intrinsics.areEqual(((TaxCodeImpl) other).getCode(), getCode()) &&
                        Intrinsics.areEqual(((TaxCodeImpl) other).getLabel(), getLabel())
                        : false;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, which keeps hashCode consistent with the null-tolerant
        // equals.
        return Objects.hash(getCode(), getLabel());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class CREATOR implements Parcelable.Creator<TaxCodeImpl> {
        private CREATOR() {
        }

        /**
         * The marker argument is ignored; this constructor only makes the private one reachable
         * for the static field below.
         */
        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public TaxCodeImpl createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new TaxCodeImpl(parcel);
        }

        @Override
        public TaxCodeImpl[] newArray(int size) {
            return new TaxCodeImpl[size];
        }
    }

    /**
     * Android finds this public static field named CREATOR when it rebuilds a TaxCodeImpl from a
     * Parcel.
     */
    public static final CREATOR CREATOR = new CREATOR(null);
}
