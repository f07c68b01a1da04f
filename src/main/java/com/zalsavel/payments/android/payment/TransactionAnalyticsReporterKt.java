/*
 * Maps payment values (card entry modes, transaction failure reasons, reader update errors, card
 * types and gratuity value errors) to the fixed strings reported as analytics values, and holds
 * the analytics domain, page, key and action names as constants. Each mapper checks its input
 * against a closed set of cases and throws NoWhenBranchMatchedException for anything it does not
 * list, so adding a new enum constant or subtype without extending the matching mapper makes
 * reporting of that value fail at runtime. The mappers return string literals equal to the
 * ENTRY_MODE_ and CARD_TYPE_ constants rather than reading those constants, so editing a constant
 * alone does not change what a mapper returns.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.update.UpdateReaderError;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;

public final class TransactionAnalyticsReporterKt {
  /**
   * Top-level analytics domain under which the page and action names below are grouped.
   */
  private static final String DOMAIN = "Payments";

  /**
   * PAGE_CARD and SUBDOMAIN hold the same value, so they cannot be told apart by value alone.
   */
  private static final String PAGE_CARD = "Card";

  private static final String SUBDOMAIN = "Card";

  private static final String PAGE_READER = "Reader";

  private static final String PAGE_BACKGROUND = "Background";

  /**
   * Key spellings differ from the constant names (this one is sent as "readerType"); analytics
   * consumers see only the string value, so rename constants freely but keep the strings stable.
   */
  private static final String KEY_READER_IDENTIFIER = "readerType";

  private static final String KEY_SDK_VERSION = "sdkVersion";

  private static final String KEY_READER_SOFTWARE_VERSION = "readerVersion";

  private static final String KEY_READER_SERIAL_NUMBER = "serialNumber";

  /**
   * KEY_INSTALLMENTS_ACCOUNT_TYPE below is the bare "type", so an installment event's keys are
   * "installments" and "type".
   */
  private static final String KEY_INSTALLMENTS = "installments";

  private static final String KEY_INSTALLMENTS_ACCOUNT_TYPE = "type";

  private static final String KEY_PAYMENT_REFERENCE = "reference";

  private static final String KEY_PAYMENT_METHOD = "entryMode";

  private static final String KEY_PAYMENT_AMOUNT = "amount";

  /**
   * The local session id and the remote payment UUID are sent under separate keys,
   * "paymentSessionId" and "paymentUuid".
   */
  private static final String KEY_PAYMENT_LOCAL_ID = "paymentSessionId";

  private static final String KEY_PAYMENT_REMOTE_ID = "paymentUuid";

  /**
   * KEY_GRATUITY_ERROR and KEY_UPDATE_ERROR share the key "error"; which kind of error it is has
   * to come from the action name sent with it.
   */
  private static final String KEY_GRATUITY_ERROR = "error";

  private static final String KEY_UPDATE_ERROR = "error";

  private static final String KEY_FAILURE_REASON = "reason";

  /**
   * Card type values; they equal the strings toDescription(CardType) returns.
   */
  private static final String CARD_TYPE_ANY = "any";

  private static final String CARD_TYPE_CREDIT = "credit";

  private static final String CARD_TYPE_DEBIT = "debit";

  /**
   * Entry mode values; they equal the strings toEntryDescription returns, with Chip mapped to
   * "EMV".
   */
  private static final String ENTRY_MODE_MAGSTRIPE = "MAGSTRIPE";

  private static final String ENTRY_MODE_CONTACTLESS = "CONTACTLESS_EMV";

  private static final String ENTRY_MODE_EMV = "EMV";

  /**
   * Action names, grouped by prefix: Viewed/Started for screens or work the flow entered, Clicked
   * for user taps, and the rest for card events and payment outcomes.
   */
  private static final String ACTION_STARTED_WAKING_UP_READER = "StartedWakingUpReader";

  private static final String ACTION_VIEWED_CONNECT_READER = "ViewedConnectReader";

  private static final String ACTION_VIEWED_POWER_ON_READER = "ViewedPowerOnReader";

  private static final String ACTION_VIEWED_CONNECTING_TO_READER = "ViewedConnectingToReader";

  private static final String ACTION_VIEWED_READER_UPDATING = "ViewedReaderUpdating";

  private static final String ACTION_VIEWED_READER_REBOOTING = "ViewedReaderRebooting";

  private static final String ACTION_VIEWED_UPDATE_FAILED = "ViewedReaderUpdateFailed";

  private static final String ACTION_VIEWED_INITIALIZING_PAYMENT = "ViewedInitializingTransaction";

  private static final String ACTION_VIEWED_PAYMENT_STARTING = "ViewedPaymentStarting";

  private static final String ACTION_VIEWED_PRESENT_CARD = "ViewedPresentCard";

  private static final String ACTION_VIEWED_INSTALLMENTS = "ViewedInstallments";

  private static final String ACTION_VIEWED_PIN_ENTRY = "ViewedPinEntry";

  private static final String ACTION_VIEWED_REQUEST_GRATUITY = "ViewedRequestGratuity";

  private static final String ACTION_VIEWED_GRATUITY_ERROR = "ViewedRequestGratuityError";

  /**
   * The value is sent exactly as spelled here; analytics queries match on this string, not on the
   * constant name.
   */
  private static final String ACTION_VIEWED_AUTHORIZING = "ViewedAuthorzing";

  private static final String ACTION_VIEWED_REMOVE_CARD = "ViewedRemoveCard";

  private static final String ACTION_VIEWED_SIGNATURE = "ViewedSignature";

  private static final String ACTION_STARTED_UPLOADING_SIGNATURE = "StartedUploadingSignature";

  /**
   * Outcome actions: user cancel, abort and finalize each get their own action name.
   */
  private static final String ACTION_CANCELLED_BY_USER = "CancelledByUser";

  private static final String ACTION_ABORTED_PAYMENT = "AbortedPayment";

  private static final String ACTION_FINALIZED_PAYMENT = "FinalizedPayment";

  private static final String ACTION_PRESENTED_CARD = "PresentedCard";

  private static final String ACTION_REMOVED_CARD = "RemovedCard";

  private static final String ACTION_CLICKED_CONFIRM_SIGNATURE = "ClickedConfirmSignature";

  private static final String ACTION_CLICKED_PIN_DIGIT = "ClickedPinDigit";

  private static final String ACTION_CLICKED_PIN_CLEAR = "ClickedPinClear";

  private static final String ACTION_CLICKED_PIN_CONFIRM = "ClickedPinConfirm";

  private static final String ACTION_CLICKED_INSTALLMENTS = "ClickedInstallments";

  /**
   * Public entry that forwards to the package-private toDescription(CardType), so callers outside
   * this package get the same lowercase card type string.
   */
  public static final String access$toDescription(CardType type) {
    return toDescription(type);
  }

  /**
   * Public entry that forwards to the package-private toDescription(UpdateReaderError), returning
   * the error's name as a string.
   */
  public static final String access$toDescription(UpdateReaderError error) {
    return toDescription(error);
  }

  /**
   * Returns the analytics entry mode for a card entry mode: Chip gives "EMV", Magstripe
   * "MAGSTRIPE", Contactless "CONTACTLESS_EMV". A null mode makes the enum switch throw
   * NullPointerException before any case runs.
   */
  @NotNull
  static final String toEntryDescription(@NotNull CardEntryMode mode) {
    switch (mode) {
    case Chip: 
        return "EMV";
    case Magstripe: 
        return "MAGSTRIPE";
    case Contactless: 
        return "CONTACTLESS_EMV";
    }
    // Reached only by an enum constant with no case above, such as one added later, so unmapped
    // entry modes fail loudly instead of reporting a blank value.
    throw (new NoWhenBranchMatchedException());
  }

  /**
   * Turns a failure reason into the simple name of its subtype, for example a CanceledByUser
   * reason gives "CanceledByUser", by testing each subtype with instanceof in turn and returning
   * on the first match. This is the only public mapper here and the only one with no accessor in
   * front of it.
   */
  @NotNull
  public static final String toReasonDescription(@NotNull TransactionFailureReason reason) {
    // A null reason fails every instanceof test, so it falls through to the final throw rather
    // than raising NullPointerException.
    if (reason instanceof TransactionFailureReason.InvalidArguments) {
      return "InvalidArguments";
    } else {
      if (reason instanceof TransactionFailureReason.ReaderDisconnected) {
        return "ReaderDisconnected";
      } else {
        if (reason instanceof TransactionFailureReason.CantFetchDescriptors) {
          return "CantFetchDescriptors";
        } else {
          if (reason instanceof TransactionFailureReason.EmptyCardEvent) {
            return "EmptyCardEvent";
          } else {
            if (reason instanceof TransactionFailureReason.NoCaptureGratuityCommand) {
              return "NoCaptureGratuityCommand";
            } else {
              if (reason instanceof TransactionFailureReason.GratuityTimeout) {
                return "GratuityTimeout";
              } else {
                if (reason instanceof TransactionFailureReason.GratuityCanceledByReader) {
                  return "GratuityCanceledByReader";
                } else {
                  if (reason instanceof TransactionFailureReason.NoInitTransactionCommand) {
                    return "NoInitTransactionCommand";
                  } else {
                    if (reason instanceof TransactionFailureReason.InitializationFailed) {
                      return "InitializationFailed";
                    } else {
                      if (reason instanceof TransactionFailureReason.PinEntranceCanceled) {
                        return "PinEntranceCanceled";
                      } else {
                        if (reason instanceof TransactionFailureReason.EmptyResponse) {
                          return "EmptyResponse";
                        } else {
                          if (reason instanceof TransactionFailureReason.BackendError) {
                            return "BackendError";
                          } else {
                            if (reason instanceof TransactionFailureReason.CanceledByBackend) {
                              return "CanceledByBackend";
                            } else {
                              if (reason instanceof TransactionFailureReason.EmptyContext) {
                                return "EmptyContext";
                              } else {
                                if (reason instanceof TransactionFailureReason.EmptyPayload) {
                                  return "EmptyPayload";
                                } else {
                                  if (reason instanceof TransactionFailureReason.UnsupportedConversation) {
                                    return "UnsupportedConversation";
                                  } else {
                                    if (reason instanceof TransactionFailureReason.NetworkError) {
                                      return "NetworkError";
                                    } else {
                                      if (reason instanceof TransactionFailureReason.CanceledByUser) {
                                        return "CanceledByUser";
                                      } else {
                                        if (reason instanceof TransactionFailureReason.CanceledByReader) {
                                          return "CanceledByReader";
                                        } else {
                                          if (reason instanceof TransactionFailureReason.SignatureTimeout) {
                                            return "SignatureTimeout";
                                          } else {
                                            if (reason instanceof TransactionFailureReason.SignatureCanceled) {
                                              return "SignatureCanceled";
                                            } else {
                                              if (reason instanceof TransactionFailureReason.AboveMaximum) {
                                                return "AboveMaximum";
                                              } else {
                                                // Returned exactly as the subtype is spelled,
                                                // "BellowMinimum", so the reported value matches the
                                                // type name.
                                                if (reason instanceof TransactionFailureReason.BellowMinimum) {
                                                  return "BellowMinimum";
                                                } else {
                                                  if (reason instanceof TransactionFailureReason.RequireBankVerification) {
                                                    return "RequireBankVerification";
                                                  } else {
                                                    if (reason instanceof TransactionFailureReason.EmptyConfiguration) {
                                                      return "EmptyConfiguration";
                                                    } else {
                                                      if (reason instanceof TransactionFailureReason.EmptyMinimumAmount) {
                                                        return "EmptyMinimumAmount";
                                                      } else {
                                                        if (reason instanceof TransactionFailureReason.PaymentMethodNotSupported) {
                                                          return "PaymentMethodNotSupported";
                                                        } else {
                                                          if (reason instanceof TransactionFailureReason.CurrencyNotSupported) {
                                                            return "CurrencyNotSupported";
                                                          } else {
                                                            if (reason instanceof TransactionFailureReason.InvalidSwipeData) {
                                                              return "InvalidSwipeData";
                                                            } else {
                                                              if (reason instanceof TransactionFailureReason.AuthRequired) {
                                                                return "AuthRequired";
                                                              } else {
                                                                if (reason instanceof TransactionFailureReason.GratuityError) {
                                                                  return "GratuityError";
                                                                } else {
                                                                  if (reason instanceof TransactionFailureReason.OutdatedSoftware) {
                                                                    return "OutdatedSoftware";
                                                                  } else {
                                                                    // Any reason that is not one of the listed subtypes,
                                                                    // including null, ends here with
                                                                    // NoWhenBranchMatchedException; a new subtype needs
                                                                    // its own branch added above.
                                                                    throw (new NoWhenBranchMatchedException());
                                                                  }
                                                                }
                                                              }
                                                            }
                                                          }
                                                        }
                                                      }
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the update error's enum name as a string, for example EmptyCommands gives
   * "EmptyCommands"; several names overlap with failure reason names (EmptyResponse, BackendError,
   * NetworkError), so the reported action, not the value, tells them apart.
   */
  @NotNull
  static final String toDescription(@NotNull UpdateReaderError error) {
    switch (error) {
    case EmptyDescriptor: {
        return "EmptyDescriptor";
    }
    case EmptyResponse: {
        return "EmptyResponse";
    }
    case BackendError: {
        return "BackendError";
    }
    case EmptyContext: {
        return "EmptyContext";
    }
    case EmptyPayload: {
        return "EmptyPayload";
    }
    case EmptyCommands: {
        return "EmptyCommands";
    }
    case UnsupportedConversation: {
        return "UnsupportedConversation";
    }
    case NetworkError: {
        return "NetworkError";
    }
    case AuthRequired: {
        return "AuthRequired";
    }
    }
    // Thrown for an enum constant not listed above; a null error throws NullPointerException at
    // the switch instead.
    throw (new NoWhenBranchMatchedException());
  }

  /**
   * Maps a card type to the lowercase strings also held in CARD_TYPE_DEBIT, CARD_TYPE_CREDIT and
   * CARD_TYPE_ANY, for example Credit gives "credit".
   */
  @NotNull
  static final String toDescription(@NotNull CardType type) {
    switch (type) {
    case Debit: {
        return "debit";
    }
    case Credit: {
        return "credit";
    }
    case Any: {
        return "any";
    }
    }
    throw (new NoWhenBranchMatchedException());
  }

  /**
   * Maps a gratuity value error to "TooLow" or "TooHigh" with instanceof checks; any other subtype
   * or a null error throws NoWhenBranchMatchedException.
   */
  @NotNull
  static final String toErrorDescription(@NotNull GratuityValueError error) {
    if (error instanceof GratuityValueError.TooLow) {
      return "TooLow";
    } else {
      if (error instanceof GratuityValueError.TooHigh) {
        return "TooHigh";
      } else {
        throw (new NoWhenBranchMatchedException());
      }
    }
  }
}
