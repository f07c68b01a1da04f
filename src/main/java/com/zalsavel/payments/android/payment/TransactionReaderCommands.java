/*
 * Defines the commands sent to a card reader during a transaction, as immutable value holders.
 * Start carries the full TransactionInfo. Every other command carries a UUID id plus the data for
 * its step: a failure reason, an approved payload, signature details or a collected signature.
 * Each nested command reaches the private constructor by passing a null DefaultConstructorMarker
 * to the public one.
 */
package com.zalsavel.payments.android.payment;

import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;
import com.zalsavel.payments.android.readers.core.ReaderCommand;

public abstract  class TransactionReaderCommands implements ReaderCommand {

 

   private TransactionReaderCommands() {
   }

   /**
    * The marker is ignored, so passing null is the expected call.
    */
   public TransactionReaderCommands(DefaultConstructorMarker marker) {
      this();
   }

 

   /**
    * Carries the failure reason alongside the id so the receiver knows why the transaction
    * stopped.
    */
   static public final class Cancel extends TransactionReaderCommands {
    private final UUID id;
    private final TransactionFailureReason reason;

    public final UUID getId() {
        return this.id;
    }

    public final TransactionFailureReason getReason() {
        return this.reason;
    }

    public Cancel(UUID id, TransactionFailureReason reason) {
        super((DefaultConstructorMarker) null);
        this.id = id;
        this.reason = reason;
    }
}

   /**
    * Carries only the id, with no payload or reason.
    */
   static public final class Complete extends TransactionReaderCommands {
    private final UUID id;

    public final UUID getId() {
        return this.id;
    }

    public Complete(UUID id) {
        super((DefaultConstructorMarker) null);
        this.id = id;
    }
}

   /**
    * Carries the approved payload that TransactionResultKt.toResult can turn into a result.
    */
   static public final class Approved extends TransactionReaderCommands {
    private final UUID id;
    private final TransactionApprovedPayload payload;

    public final UUID getId() {
        return this.id;
    }

    public final TransactionApprovedPayload getPayload() {
        return this.payload;
    }

    public Approved(UUID id, TransactionApprovedPayload payload) {
        super((DefaultConstructorMarker) null);
        this.id = id;
        this.payload = payload;
    }
}

   /**
    * Bundles a message and merchant info with the approved payload, since signature collection
    * happens after approval data exists.
    */
   static public final class RequireSignature extends TransactionReaderCommands {
    private final UUID id;
    private final String message;
    private final MerchantInfo merchantInfo;
    private final TransactionApprovedPayload payload;

    public final UUID getId() {
        return this.id;
    }

    public final MerchantInfo getMerchantInfo() {
        return this.merchantInfo;
    }

    public final String getMessage() {
        return this.message;
    }

    public final TransactionApprovedPayload getPayload() {
        return this.payload;
    }

    public RequireSignature(UUID id, String message, MerchantInfo merchantInfo, TransactionApprovedPayload payload) {
        super((DefaultConstructorMarker) null);
        this.id = id;
        this.message = message;
        this.merchantInfo = merchantInfo;
        this.payload = payload;
    }
}

   /**
    * Holds the collected signature for the id named in an earlier RequireSignature.
    */
   static public final class SignatureCollected extends TransactionReaderCommands {
    private final UUID id;
    private final Signature signature;

    public final UUID getId() {
        return this.id;
    }

    public final Signature getSignature() {
        return this.signature;
    }

    public SignatureCollected(UUID id, Signature signature) {
        super((DefaultConstructorMarker) null);
        this.id = id;
        this.signature = signature;
    }
}

   /**
    * The only command without a UUID: the id travels inside the TransactionInfo.
    */
   static public final class Start extends TransactionReaderCommands {
    private final TransactionInfo transaction;

    public final TransactionInfo getTransaction() {
        return this.transaction;
    }

    public Start(TransactionInfo transaction) {
        super((DefaultConstructorMarker) null);
        this.transaction = transaction;
    }
}

 

 

}
