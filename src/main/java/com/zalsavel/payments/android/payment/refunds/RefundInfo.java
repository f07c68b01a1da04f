/*
 * Holds one refund request: a random id, an amount, the card payment being refunded and a
 * transaction reference, all final. Builder is the usual way to make one: it fixes the card
 * payment up front, takes the amount unless it is left unset, requires a reference, and gives each
 * built value a new UUID. writeToParcel and the Parcel constructor must stay in step, both using
 * the order id, amount, card payment, reference. Any missing piece on the way back in raises
 * IllegalArgumentException.
 */
package com.zalsavel.payments.android.payment.refunds;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsavel.payments.android.payment.TransactionReference;

import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RefundInfo implements Parcelable {
   /**
    * Assigned by build from UUID.randomUUID, so every build call gives a distinct id.
    */
   private final UUID id;
   /**
    * Uses the same unit as CardPaymentPayload.getAmount, since build copies that value when no
    * amount is given.
    */
   private final long amount;
   private final CardPaymentPayload cardPayment;
   private final TransactionReference reference;
   public static final CREATOR CREATOR = new CREATOR(null);

   public final UUID getId() {
      return this.id;
   }

   public final long getAmount() {
      return this.amount;
   }

   public final CardPaymentPayload getCardPayment() {
      return this.cardPayment;
   }

   public final TransactionReference getReference() {
      return this.reference;
   }

   /**
    * Stores its arguments without null checks; a null id would only surface in writeToParcel, at
    * id.toString().
    */
   public RefundInfo(UUID id, long amount, CardPaymentPayload cardPayment, TransactionReference reference) {
      super();
      this.id = id;
      this.amount = amount;
      this.cardPayment = cardPayment;
      this.reference = reference;
   }

   /**
    * Unlike the failure reasons, a null destination throws here instead of being skipped.
    */
   public void writeToParcel(Parcel dest, int flags) {
      if (dest == null) {
         throw new IllegalArgumentException();
      } else {
         dest.writeString(this.id.toString());
         dest.writeLong(this.amount);
         // The cast needs the runtime card payment object to implement Parcelable, or this line
         // throws ClassCastException.
         dest.writeParcelable((Parcelable)this.cardPayment, flags);
         dest.writeParcelable((Parcelable)this.reference, flags);
      }
   }

   public int describeContents() {
      return 0;
   }

   public RefundInfo(Parcel parcel) {
      super();
      String idString = parcel.readString();
      if (idString == null) {
         throw new IllegalArgumentException("Broken parcel");
      } else {
         // UUID.fromString throws IllegalArgumentException on a malformed string, the same
         // exception type as the broken-parcel checks.
         UUID id = UUID.fromString(idString);
         long amount = parcel.readLong();
         // Uses CardPaymentPayload's own class loader so the nested Parcelable can be recreated.
         CardPaymentPayload cardPayment = (CardPaymentPayload)parcel.readParcelable(CardPaymentPayload.class.getClassLoader());
         if (cardPayment == null) {
            throw new IllegalArgumentException("Broken parcel");
         } else {
            TransactionReference reference = (TransactionReference)parcel.readParcelable(TransactionReference.class.getClassLoader());
            if (reference == null) {
               throw new IllegalArgumentException("Broken parcel");
            } else {
               this.id = id;
               this.amount = amount;
               this.cardPayment = cardPayment;
               this.reference = reference;
            }
         }
      }
   }

   public static final class CREATOR implements Parcelable.Creator<RefundInfo> {
      private CREATOR() {
      }

      public RefundInfo createFromParcel(Parcel source) {
         if (source == null) {
            return null;
         } else {
            // Any broken-parcel exception from the constructor propagates to the caller, not
            // converted to null.
            return new RefundInfo(source);
         }
      }

      public RefundInfo[] newArray(int size) {
         return new RefundInfo[size];
      }

      public CREATOR(DefaultConstructorMarker p) {
         this();
      }
   }

   public static final class Builder {
      /**
       * Boxed so that null can mean "not set"; a set amount of 0 is still used as 0.
       */
      private Long amount;
      private TransactionReference reference;
      private final CardPaymentPayload cardPayment;

      public final Builder amount(long amount) {
         Builder builder = this;
         builder.amount = amount;
         return builder;
      }

      public final Builder reference(TransactionReference reference) {
         Builder builder = this;
         builder.reference = reference;
         return builder;
      }

      // Falls back to the full card payment amount when no amount was set
      public final RefundInfo build() {
         // Example: a card payment of 1500 with no amount call gives 1500; after amount(500) the
         // result is 500.
         long amount = this.amount != null ? this.amount.longValue() : this.cardPayment.getAmount();
         if (this.reference == null) {
            throw new IllegalArgumentException("Transaction reference must be specified");
         } else {
            // A new UUID on every call, so two builds from one Builder give two requests with
            // different ids.
            return new RefundInfo(UUID.randomUUID(), amount, this.cardPayment, this.reference);
         }
      }

      /**
       * The card payment is fixed here and has no setter; build reads its amount only when no
       * amount was set.
       */
      public Builder(CardPaymentPayload cardPayment) {
         super();
         this.cardPayment = cardPayment;
      }
   }
}
