/*
 * Models the ways a refund can fail as a fixed set of nested final subclasses of one abstract
 * Parcelable base, each holding only a display description. Every subclass can be built from a
 * ready string, from a string resource id that Translations resolves in the device locale, or from
 * Translations alone using that subclass's own default resource. Every constructor ends in the
 * string constructor, so the text is fixed once and never changes. Parceling writes only the
 * description string, not the concrete kind, so a parcel must be read back with the CREATOR of the
 * same subclass that wrote it.
 */
package com.zalsavel.payments.android.payment.refunds;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsavel.payments.android.payment.R;
import com.zalsavel.payments.android.readers.core.Translations;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Callers tell failure kinds apart by subclass type, not by text, because two kinds (Failed and
 * NotRefundable) default to the same resource and so carry identical descriptions.
 */
public abstract class RefundFailureReason implements Parcelable {
   private RefundFailureReason() {
   }

   /**
    * The marker argument is ignored and only selects this overload, which delegates to the private
    * constructor, so passing null is fine.
    */
   public RefundFailureReason(DefaultConstructorMarker p) {
      this();
   }

   /**
    * Returns text fixed at construction. Since it is resolved once, it reflects the device locale
    * at the moment the object was built, not any later locale.
    */
   public abstract String getDescription();
   
   /**
    * General refund failure; its default text is R.string.refunds_failure_generic.
    */
   public static final class Failed extends RefundFailureReason {
      /**
       * Final and set only by the string constructor, which the other two constructors reach by
       * chaining. No null check is made, so a null description is stored as is.
       */
      private final String description;
      /**
       * Android finds a Parcelable's creator through a public static field named CREATOR, so this
       * field's name and modifiers must stay as they are.
       */
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public Failed(String description) {
         super();
         this.description = description;
      }

      /**
       * Resolves the text immediately with LocaleSource.Device and an empty argument array, so the
       * resource is used without any format values. A null Translations fails here, before the
       * field is assigned.
       */
      public Failed(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Chains to the resource-id constructor with R.string.refunds_failure_generic, then on to
       * the string constructor.
       */
      public Failed(Translations translations) {
         this(R.string.refunds_failure_generic, translations);
      }

      /**
       * A null destination writes nothing and raises no error. Otherwise exactly one string is
       * written, matching the single readString in createFromParcel.
       */
      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      /**
       * Returns only the kind name and leaves out the description, so logging this object never
       * prints the translated text.
       */
      public String toString() {
         return "Failed";
      }

      public static final class CREATOR implements Parcelable.Creator<Failed> {
         private CREATOR() {
         }

         /**
          * Returns null both for a null source and when the string read back is null. So a Failed
          * built with a null description comes back from a parcel as null, not as an instance.
          */
         public Failed createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new Failed(description) : null;
            }
         }

         /**
          * Parcelable.Creator contract for typed arrays; every slot starts as null.
          */
         public Failed[] newArray(int size) {
            return new Failed[size];
         }

         /**
          * Reached only through the static CREATOR initializer above, which passes null for the
          * ignored marker.
          */
         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text comes from R.string.refunds_failure_not_authorized;
    * construction, parceling and toString follow the same pattern as Failed.
    */
   public static final class NotAuthorized extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public NotAuthorized(String description) {
         super();
         this.description = description;
      }

      public NotAuthorized(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      public NotAuthorized(Translations translations) {
         // Default text for this kind; the resource id is resolved through the device-locale
         // constructor just above.
         this(R.string.refunds_failure_not_authorized, translations);
      }

      /**
       * Writes the description alone, with no type tag. Reading these bytes with another
       * subclass's CREATOR would quietly produce that other kind carrying this text.
       */
      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      /**
       * Only the kind name is returned, so two NotAuthorized values with different texts print the
       * same.
       */
      public String toString() {
         return "NotAuthorized";
      }

      public static final class CREATOR implements Parcelable.Creator<NotAuthorized> {
         private CREATOR() {
         }

         /**
          * Reads one string from the parcel's current position, so the caller must have placed the
          * parcel where writeToParcel started writing.
          */
         public NotAuthorized createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new NotAuthorized(description) : null;
            }
         }

         public NotAuthorized[] newArray(int size) {
            return new NotAuthorized[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text comes from R.string.refunds_failure_not_found.
    */
   public static final class NotFound extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      /**
       * Takes an already resolved message verbatim; the Translations overloads are the only ones
       * that look text up.
       */
      public NotFound(String description) {
         super();
         this.description = description;
      }

      public NotFound(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Default resource for this kind, resolved once at construction.
       */
      public NotFound(Translations translations) {
         this(R.string.refunds_failure_not_found, translations);
      }

      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      public String toString() {
         return "NotFound";
      }

      public static final class CREATOR implements Parcelable.Creator<NotFound> {
         private CREATOR() {
         }

         /**
          * A null string read from the parcel yields null rather than a NotFound with a null
          * description.
          */
         public NotFound createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new NotFound(description) : null;
            }
         }

         public NotFound[] newArray(int size) {
            return new NotFound[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text is the same generic resource Failed uses, so the two differ
    * only in type and in toString output.
    */
   public static final class NotRefundable extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public NotRefundable(String description) {
         super();
         this.description = description;
      }

      public NotRefundable(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Shares R.string.refunds_failure_generic with Failed; changing that resource changes the
       * default text of both kinds.
       */
      public NotRefundable(Translations translations) {
         this(R.string.refunds_failure_generic, translations);
      }

      /**
       * A single string per object; no version or kind marker is written.
       */
      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      public String toString() {
         return "NotRefundable";
      }

      public static final class CREATOR implements Parcelable.Creator<NotRefundable> {
         private CREATOR() {
         }

         public NotRefundable createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new NotRefundable(description) : null;
            }
         }

         public NotRefundable[] newArray(int size) {
            return new NotRefundable[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text comes from R.string.refunds_failure_partial_not_supported.
    */
   public static final class PartialRefundNotSupported extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public PartialRefundNotSupported(String description) {
         super();
         this.description = description;
      }

      /**
       * translate runs while the object is being constructed, so a null Translations throws before
       * the description is stored.
       */
      public PartialRefundNotSupported(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Default resource for this kind.
       */
      public PartialRefundNotSupported(Translations translations) {
         this(R.string.refunds_failure_partial_not_supported, translations);
      }

      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      public String toString() {
         return "PartialRefundNotSupported";
      }

      public static final class CREATOR implements Parcelable.Creator<PartialRefundNotSupported> {
         private CREATOR() {
         }

         /**
          * Same two null exits as the other creators: a null source, or a null string read back.
          */
         public PartialRefundNotSupported createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new PartialRefundNotSupported(description) : null;
            }
         }

         public PartialRefundNotSupported[] newArray(int size) {
            return new PartialRefundNotSupported[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text comes from R.string.refunds_failure_already_refunded.
    */
   public static final class AlreadyRefunded extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public AlreadyRefunded(String description) {
         super();
         this.description = description;
      }

      public AlreadyRefunded(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Default resource for this kind, passed through the device-locale lookup.
       */
      public AlreadyRefunded(Translations translations) {
         this(R.string.refunds_failure_already_refunded, translations);
      }

      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      /**
       * Fixed label independent of the description text.
       */
      public String toString() {
         return "AlreadyRefunded";
      }

      public static final class CREATOR implements Parcelable.Creator<AlreadyRefunded> {
         private CREATOR() {
         }

         public AlreadyRefunded createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new AlreadyRefunded(description) : null;
            }
         }

         public AlreadyRefunded[] newArray(int size) {
            return new AlreadyRefunded[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text comes from R.string.refunds_failure_amount_too_high.
    */
   public static final class AmountTooHigh extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public AmountTooHigh(String description) {
         super();
         this.description = description;
      }

      public AmountTooHigh(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Default resource for this kind.
       */
      public AmountTooHigh(Translations translations) {
         this(R.string.refunds_failure_amount_too_high, translations);
      }

      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      public String toString() {
         return "AmountTooHigh";
      }

      public static final class CREATOR implements Parcelable.Creator<AmountTooHigh> {
         private CREATOR() {
         }

         /**
          * Rebuilds the object through the string constructor, so the stored text is exactly what
          * was written, with no fresh lookup in the current locale.
          */
         public AmountTooHigh createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new AmountTooHigh(description) : null;
            }
         }

         public AmountTooHigh[] newArray(int size) {
            return new AmountTooHigh[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text comes from R.string.refunds_failure_insufficient_funds.
    */
   public static final class InsufficientFunds extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public InsufficientFunds(String description) {
         super();
         this.description = description;
      }

      public InsufficientFunds(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Default resource for this kind.
       */
      public InsufficientFunds(Translations translations) {
         this(R.string.refunds_failure_insufficient_funds, translations);
      }

      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      public String toString() {
         return "InsufficientFunds";
      }

      public static final class CREATOR implements Parcelable.Creator<InsufficientFunds> {
         private CREATOR() {
         }

         public InsufficientFunds createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new InsufficientFunds(description) : null;
            }
         }

         public InsufficientFunds[] newArray(int size) {
            return new InsufficientFunds[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text comes from R.string.refunds_failure_expired.
    */
   public static final class RefundExpired extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public RefundExpired(String description) {
         super();
         this.description = description;
      }

      public RefundExpired(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Default resource for this kind.
       */
      public RefundExpired(Translations translations) {
         this(R.string.refunds_failure_expired, translations);
      }

      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      public String toString() {
         return "RefundExpired";
      }

      public static final class CREATOR implements Parcelable.Creator<RefundExpired> {
         private CREATOR() {
         }

         public RefundExpired createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new RefundExpired(description) : null;
            }
         }

         public RefundExpired[] newArray(int size) {
            return new RefundExpired[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text is R.string.technical_error_abort_title rather than a
    * refunds_failure_ resource.
    */
   public static final class TechnicalError extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public TechnicalError(String description) {
         super();
         this.description = description;
      }

      public TechnicalError(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Uses a resource from outside the refunds_failure_ group, so editing refund texts leaves
       * this default unchanged.
       */
      public TechnicalError(Translations translations) {
         this(R.string.technical_error_abort_title, translations);
      }

      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      public String toString() {
         return "TechnicalError";
      }

      public static final class CREATOR implements Parcelable.Creator<TechnicalError> {
         private CREATOR() {
         }

         public TechnicalError createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new TechnicalError(description) : null;
            }
         }

         public TechnicalError[] newArray(int size) {
            return new TechnicalError[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }

   /**
    * Failure kind whose default text is R.string.no_internet_connection_error.
    */
   public static final class NetworkError extends RefundFailureReason {
      private final String description;
      public static final CREATOR CREATOR = new CREATOR(null);

      public String getDescription() {
         return this.description;
      }

      public NetworkError(String description) {
         super();
         this.description = description;
      }

      public NetworkError(int descriptionResId, Translations translations) {
         this(translations.translate(Translations.LocaleSource.Device, descriptionResId, new Object[0]));
      }

      /**
       * Default resource for this kind, also outside the refunds_failure_ group.
       */
      public NetworkError(Translations translations) {
         this(R.string.no_internet_connection_error, translations);
      }

      public void writeToParcel(Parcel dest, int flags) {
         if (dest != null) {
            dest.writeString(this.getDescription());
         }

      }

      public int describeContents() {
         return 0;
      }

      public String toString() {
         return "NetworkError";
      }

      public static final class CREATOR implements Parcelable.Creator<NetworkError> {
         private CREATOR() {
         }

         /**
          * Same contract as the other creators: null in, or a null string read, gives null out.
          */
         public NetworkError createFromParcel(Parcel source) {
            if (source == null) {
               return null;
            } else {
               String description = source.readString();
               return description != null ? new NetworkError(description) : null;
            }
         }

         public NetworkError[] newArray(int size) {
            return new NetworkError[size];
         }

         public CREATOR(DefaultConstructorMarker p) {
            this();
         }
      }
   }
}
