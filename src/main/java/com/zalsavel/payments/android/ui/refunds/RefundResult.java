/*
 * Models the outcome of a refund flow as one of three Parcelable subclasses, so the outcome can
 * travel through Android bundles. Completed carries a RefundPayload, Failed carries a
 * RefundFailureReason, and Canceled carries nothing. Each subclass writes its single value as a
 * nested Parcelable, and its CREATOR reads that value back with the value type's class loader.
 */
package com.zalsavel.payments.android.ui.refunds;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsavel.payments.android.payment.refunds.RefundFailureReason;
import com.zalsavel.payments.android.payment.refunds.RefundPayload;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RefundResult implements Parcelable {

    public static final class Completed extends RefundResult {

        private final RefundPayload payload;

        public Completed(RefundPayload payload) {
            this.payload = payload;
        }

        public final RefundPayload getPayload() {
            return payload;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // A null parcel writes nothing instead of throwing.
            if (parcel != null) {
                // The cast requires the payload's runtime class to implement Parcelable, otherwise
                // this throws ClassCastException.
                parcel.writeParcelable((Parcelable) payload, flags);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android finds the unmarshalling factory through this static field, which must be named
         * CREATOR.
         */
        public static final CREATOR CREATOR = new CREATOR(null);

        public static final class CREATOR implements Parcelable.Creator<RefundResult.Completed> {

            private CREATOR() {
            }

            @Override
            public RefundResult.Completed createFromParcel(Parcel parcel) {
                if (parcel != null) {
                    // The payload is read with RefundPayload's class loader so its class can be
                    // resolved, which relies on writeToParcel having written exactly this one
                    // Parcelable.
                    RefundPayload payload = parcel.readParcelable(RefundPayload.class.getClassLoader());
                    if (payload != null) {
                        return new RefundResult.Completed(payload);
                    }
                }
                // A null parcel or a missing payload yields null rather than a Completed, so
                // readers of this result must handle null.
                return null;
            }

            @Override
            public RefundResult.Completed[] newArray(int size) {
                return new RefundResult.Completed[size];
            }

            /**
             * The static CREATOR field is built through this constructor, and the marker argument
             * is ignored.
             */
            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    public static final class Failed extends RefundResult {

        private final RefundFailureReason reason;

        public Failed(RefundFailureReason reason) {
            this.reason = reason;
        }

        public final RefundFailureReason getReason() {
            return reason;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            if (parcel != null) {
                parcel.writeParcelable((Parcelable) reason, flags);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final CREATOR CREATOR = new CREATOR(null);

        public static final class CREATOR implements Parcelable.Creator<RefundResult.Failed> {

            private CREATOR() {
            }

            @Override
            public RefundResult.Failed createFromParcel(Parcel parcel) {
                if (parcel != null) {
                    // Mirrors Completed: the reason is read with its own class loader, and a
                    // missing reason gives null.
                    RefundFailureReason reason = parcel.readParcelable(RefundFailureReason.class.getClassLoader());
                    if (reason != null) {
                        return new RefundResult.Failed(reason);
                    }
                }
                return null;
            }

            @Override
            public RefundResult.Failed[] newArray(int size) {
                return new RefundResult.Failed[size];
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    public static final class Canceled extends RefundResult {

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Nothing is written because Canceled holds no state, and createFromParcel below reads
         * nothing back; the two must stay in step.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
        }

        public static final CREATOR CREATOR = new CREATOR(null);

        public static final class CREATOR implements Parcelable.Creator<Canceled> {
            private CREATOR() {
            }

            @Override
            public Canceled createFromParcel(Parcel parcel) {
                // Each read builds a fresh instance, and equals is not overridden, so two
                // unparceled Canceled values compare unequal.
                return new Canceled();
            }

            @Override
            public Canceled[] newArray(int size) {
                return new Canceled[size];
            }

            public CREATOR(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * Each nested subclass's implicit constructor chains to this private one.
     */
    private RefundResult() {
    }

    /**
     * Delegates to the private constructor and ignores its marker.
     */
    public RefundResult(DefaultConstructorMarker marker) {
        this();
    }
}
