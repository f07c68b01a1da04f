/*
 * Gives the reason a payment failed as one of six Parcelable cases, so a reason can travel in a
 * Bundle or Intent and be rebuilt on the other side. Five cases carry no data: they write nothing,
 * and their creators return a fresh instance, so a round trip keeps the type but not object
 * identity. TechnicalError carries a description string, the only value it writes. Each case
 * declares its own public static CREATOR, the field name the platform looks up when unparcelling.
 */
package com.zalsavel.payments.android.ui.payment;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class FailureReason implements Parcelable {

    private FailureReason() {
    }

    public FailureReason(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Has no state and no equals override, so two instances are not equal; compare reasons by type
     * instead.
     */
    public static final class IllegalArguments extends FailureReason {

        /**
         * Parcelable needs a public static field named CREATOR; it is built through the marker
         * constructor.
         */
        public static final CREATOR CREATOR = new CREATOR(null);


        /**
         * Zero means no file descriptors are written.
         */
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nothing, because the type itself is the whole value.
         */
        public void writeToParcel(Parcel dest, int flags) {
        }


        public static final class CREATOR implements Parcelable.Creator<IllegalArguments> {

            public IllegalArguments createFromParcel(Parcel parcel) {
                return new IllegalArguments();
            }

            /**
             * Returns an array of the given size filled with nulls.
             */
            public IllegalArguments[] newArray(int size) {
                return new IllegalArguments[size];
            }

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * Same empty-parcel pattern as IllegalArguments: a round trip gives a new instance of this
     * type.
     */
    public static final class NetworkError extends FailureReason {

        public static final  CREATOR CREATOR = new CREATOR(null);


        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }


        public static final class CREATOR implements Parcelable.Creator<NetworkError> {

            public NetworkError createFromParcel(Parcel parcel) {
                return new NetworkError();
            }

            public NetworkError[] newArray(int size) {
                return new NetworkError[size];
            }

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }
    /**
     * Like the other data-free cases, this one writes nothing and is rebuilt as a new instance.
     */
    public static final class NotAuthorized extends FailureReason {
        public static final  CREATOR CREATOR = new CREATOR(null);


        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }


        public static final class CREATOR implements Parcelable.Creator<NotAuthorized> {

            public NotAuthorized createFromParcel(Parcel parcel) {
                return new NotAuthorized();
            }

            public NotAuthorized[] newArray(int size) {
                return new NotAuthorized[size];
            }

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * Another data-free case, rebuilt from an empty parcel by its CREATOR.
     */
    public static final class AboveMaximum extends FailureReason {
        public static final CREATOR CREATOR = new CREATOR(null);


        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }


        public static final class CREATOR implements Parcelable.Creator<AboveMaximum> {

            public AboveMaximum createFromParcel(Parcel parcel) {
                return new AboveMaximum();
            }

            public AboveMaximum[] newArray(int size) {
                return new AboveMaximum[size];
            }

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * The last data-free case, with the same empty parcel and fresh instance on read.
     */
    public static final class BellowMinimum extends FailureReason {

        public static final CREATOR CREATOR = new CREATOR(null);


        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }


        public static final class CREATOR implements Parcelable.Creator<BellowMinimum> {

            public BellowMinimum createFromParcel(Parcel parcel) {
                return new BellowMinimum();
            }

            public BellowMinimum[] newArray(int size) {
                return new BellowMinimum[size];
            }

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    public static final class TechnicalError extends FailureReason {

        /**
         * The only state of this case; toString prints it and writeToParcel writes it.
         */
        private final String description;
        public static final CREATOR CREATOR = new CREATOR(null);

        public TechnicalError(String description) {
            this.description = description;
        }

        /**
         * For example, the description "timeout" gives TechnicalError[timeout], and a null
         * description prints as null.
         */
        public String toString() {
            return "TechnicalError[" + this.description + ']';
        }

        public int describeContents() {
            return 0;
        }

        /**
         * A null parcel gets nothing written. A null description is written as a null string,
         * which createFromParcel then turns into a null result.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            if (parcel != null) {
                parcel.writeString(this.description);
            }
        }

        public static final class CREATOR implements Parcelable.Creator<TechnicalError> {

            /**
             * Returns null when the parcel is null or the string read back is null; otherwise it
             * rebuilds the case with the same description.
             */
            public TechnicalError createFromParcel(Parcel parcel) {
                if (parcel != null) {
                    String description = parcel.readString();
                    if (description != null)
                        return new TechnicalError(description);
                }
                return null;
            }

            public TechnicalError[] newArray(int size) {
                return new TechnicalError[size];
            }

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }
}
