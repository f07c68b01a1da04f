/*
 * Defines the two reader commands used at the end of an approved transaction, both keyed by
 * transaction id: one asks the reader to show an approved message with given text, the other
 * records that the message has been shown. Both subclasses are nested in the base and reach it
 * through the marker constructor by passing null, so the private no-argument constructor stays
 * closed to other code.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderCommand;

import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

public abstract class TransactionApprovedMessageCommand implements ReaderCommand {
  /**
   * Private, so new subclasses cannot call this directly and go through the marker overload
   * instead.
   */
  private TransactionApprovedMessageCommand() {}

  /**
   * The marker is ignored; it only gives nested subclasses a reachable constructor that delegates
   * to the private one.
   */
  public TransactionApprovedMessageCommand(DefaultConstructorMarker marker) {
    this();
  }

  public static final class ShowApprovedMessage extends TransactionApprovedMessageCommand {
    private final UUID transactionId;

    @NotNull
    private final String message;

    @NotNull
    public final String getMessage() {
      return message;
    }

    @NotNull
    public final UUID getTransactionId() {
      return transactionId;
    }

    /**
     * Both arguments are stored as given; message is the already translated text the reader is
     * meant to display.
     */
    public ShowApprovedMessage(@NotNull UUID transactionId, @NotNull String message) {
      super(null);
      this.transactionId = transactionId;
      this.message = message;
    }
  }

  public static final class SetApprovedMessageShown extends TransactionApprovedMessageCommand {
    private final UUID transactionId;

    @NotNull
    public final UUID getTransactionId() {
      return transactionId;
    }

    public SetApprovedMessageShown(@NotNull UUID transactionId) {
      super(null);
      this.transactionId = transactionId;
    }
  }
}
