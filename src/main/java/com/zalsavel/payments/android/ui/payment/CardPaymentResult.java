/*
 * Models the three outcomes of a card payment as Parcelable subclasses of one abstract type:
 * canceled, failed with a reason, or completed with a payload. Each subclass has its own static
 * CREATOR that rebuilds it from a parcel. Canceled carries no data, while Failed and Completed
 * each write and read exactly one nested Parcelable. Reading a Failed or Completed yields null
 * when the parcel or its nested value is null.
 */
package com.zalsavel.payments.android.ui.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsavel.payments.android.payment.Transaction;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class CardPaymentResult implements Parcelable {

    /**
     * The no-argument constructor is private; the public overload takes a marker argument that it
     * ignores and only delegates here.
     */
    private CardPaymentResult() {
    }

    public CardPaymentResult(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Canceled extends CardPaymentResult {

        /**
         * Android finds a Parcelable's creator through a public static field named CREATOR, so
         * this field name must not change.
         */
        public static final CREATOR CREATOR = new CREATOR(null);

        public static final class CREATOR implements Parcelable.Creator<Canceled> {

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Canceled writes nothing, so the parcel is not read and a fresh instance is returned.
             */
            public Canceled createFromParcel(Parcel parcel) {
                return new Canceled();
            }

            /**
             * Returns an array of the requested size with every slot null, as Parcelable.Creator
             * expects from newArray.
             */
            public Canceled[] newArray(int size) {
                Canceled[] canceledArr = new Canceled[size];
                int length = canceledArr.length;
                for (int i = 0; i < length; i++) {
                    canceledArr[i] = null;
                }
                return canceledArr;
            }
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
        }

        public Canceled() {
            super();
        }
    }

    public static final class Failed extends CardPaymentResult {

        public static final CREATOR CREATOR = new CREATOR(null);
        private final FailureReason reason;

        public static final class CREATOR implements Parcelable.Creator<Failed> {

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }

            public Failed createFromParcel(Parcel in) {
                Failed result = null;
                if (in != null) {
                    // Reads the one value written by writeToParcel, using FailureReason's class
                    // loader; a null read gives a null result rather than a Failed with no reason.
                    FailureReason reason = (FailureReason) in.readParcelable(FailureReason.class.getClassLoader());
                    if (reason != null) {
                        result = new Failed(reason);
                    }
                }
                return result;
            }

            public Failed[] newArray(int size) {
                Failed[] failedArr = new Failed[size];
                int length = failedArr.length;
                for (int i = 0; i < length; i++) {
                    failedArr[i] = null;
                }
                return failedArr;
            }
        }

        public final FailureReason getReason() {
            return this.reason;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            if (parcel != null) {
                // Writes only the reason, which createFromParcel reads back with a single
                // readParcelable, so the two must stay in step if fields are added.
                parcel.writeParcelable(this.reason, flags);
            }
        }

        public Failed(FailureReason reason) {
            super();
            this.reason = reason;
        }
    }

    public static final class Completed extends CardPaymentResult {

        public static final CREATOR CREATOR = new CREATOR(null);
        private final Transaction.ResultPayload payload;

        public final Transaction.ResultPayload getPayload() {
            return this.payload;
        }

        public static final class CREATOR implements Parcelable.Creator<Completed> {

            private CREATOR() {
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }

            public Completed createFromParcel(Parcel in) {
                Completed result = null;
                if (in != null) {
                    // The payload is read with the Transaction class's loader; as with Failed, a
                    // missing payload yields null instead of a Completed.
                    Transaction.ResultPayload payload = (Transaction.ResultPayload) in.readParcelable(Transaction.class.getClassLoader());
                    if (payload != null) {
                        result = new Completed(payload);
                    }
                }
                return result;
            }

            public Completed[] newArray(int size) {
                Completed[] completedArr = new Completed[size];
                int length = completedArr.length;
                for (int i = 0; i < length; i++) {
                    completedArr[i] = null;
                }
                return completedArr;
            }
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            if (parcel != null) {
                // The payload is the only field written, matching the single readParcelable in
                // CREATOR.createFromParcel.
                parcel.writeParcelable(this.payload, flags);
            }
        }

        public Completed(Transaction.ResultPayload payload) {
            super();
            this.payload = payload;
        }
    }
}
