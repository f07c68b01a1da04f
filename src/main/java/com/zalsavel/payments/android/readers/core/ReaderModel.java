/*
 * Lists the supported reader models, each with an int code used for serialization and parceling,
 * and maps each model to a string identifier. identifier picks the string, consulting capabilities
 * only for DatecsV1, and hasIdentifier is the reverse check, accepting every string identifier can
 * return for that model. toString gives each constant's name, and deserialize, shared with the
 * Parcelable CREATOR, finds a model by its code.
 */
package com.zalsavel.payments.android.readers.core;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public enum ReaderModel implements Parcelable {
    DatecsV1(1),
    DatecsV2(2),
    Miura(3),
    MiuraContactless(4),
    DatecsTouchV1(5);

    public static final CREATOR CREATOR = new CREATOR();
    private final int model;

    private ReaderModel(int model) {
        this.model = model;
    }

    public final String identifier(ReaderCapabilities capabilities) {
        String result;
        switch (this) {
            case DatecsV1:
                // DatecsV1 is the only model whose identifier depends on capabilities: without
                // contactless it gets the no_ctls variant, while the other models ignore the
                // argument.
                result = capabilities.getHasContactless() ? "com.zalsavel.reader.datecs.1" : "com.zalsavel.reader.datecs.1.no_ctls";
                break;
            case DatecsV2:
                result = "com.zalsavel.reader.datecs.2";
                break;
            case Miura:
                result = "com.zalsavel.reader.miura.a.a";
                break;
            case MiuraContactless:
                result = "com.zalsavel.reader.miura.a.b";
                break;
            case DatecsTouchV1:
                result = "com.zalsavel.reader.datecs.touch.1";
                break;
            default:
                // Every current constant has its own case, so this branch is not taken.
                throw new NoWhenBranchMatchedException();
        }

        return result;
    }

    public final boolean hasIdentifier(String identifier) {
        boolean result;
        switch (this) {
            case DatecsV1:
                // Both DatecsV1 strings match, so the identifier produced for either capability
                // set maps back to DatecsV1; a null identifier matches no model because areEqual
                // compares null-safely.
                result = Intrinsics.areEqual("com.zalsavel.reader.datecs.1", identifier) || Intrinsics.areEqual("com.zalsavel.reader.datecs.1.no_ctls", identifier);
                break;
            case DatecsV2:
                result = Intrinsics.areEqual("com.zalsavel.reader.datecs.2", identifier);
                break;
            case Miura:
                result = Intrinsics.areEqual("com.zalsavel.reader.miura.a.a", identifier);
                break;
            case MiuraContactless:
                result = Intrinsics.areEqual("com.zalsavel.reader.miura.a.b", identifier);
                break;
            case DatecsTouchV1:
                result = Intrinsics.areEqual("com.zalsavel.reader.datecs.touch.1", identifier);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return result;
    }

    /**
     * Codes run from 1 to 5 and are set explicitly rather than taken from the ordinal, so
     * reordering the constants does not change stored codes.
     */
    public final int serialize() {
        return this.model;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same code that serialize returns, which createFromParcel reads back through
     * deserialize; a null parcel is skipped.
     */
    public void writeToParcel(Parcel dest, int flags) {
        if (dest != null) {
            (dest).writeInt(this.model);
        }

    }

    /**
     * Each case returns text equal to the constant's name.
     */
    public String toString() {
        String result;
        switch (this) {
            case DatecsV1:
                result = "DatecsV1";
                break;
            case DatecsV2:
                result = "DatecsV2";
                break;
            case Miura:
                result = "Miura";
                break;
            case MiuraContactless:
                result = "MiuraContactless";
                break;
            case DatecsTouchV1:
                result = "DatecsTouchV1";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return result;
    }

    public static final ReaderModel deserialize(int value) {
        return CREATOR.deserialize(value);
    }

    public static final class CREATOR implements Parcelable.Creator<ReaderModel> {
        public final ReaderModel deserialize(int value) {
            ReaderModel[] models = ReaderModel.values();
            int index = 0;

            ReaderModel element;
            for(int length = models.length; index < length; ++index) {
                element = models[index];
                if (element.model == value) {
                    return element;
                }
            }

            // A code outside 1 to 5, such as 0, throws a RuntimeException rather than returning
            // null.
            throw new RuntimeException("Unknown ordinal " + value);
        }

        public ReaderModel createFromParcel(Parcel parcel) {
            return this.deserialize(parcel.readInt());
        }

        public ReaderModel[] newArray(int size) {
            return new ReaderModel[size];
        }

        private CREATOR() {
        }
    }
}
