/*
 * Describes, as read-only interfaces, the states a reader reports while a transaction runs. Each
 * nested state extends TransactionReaderStates and so exposes the transaction and reader
 * configuration. ReadyForTransaction extends ReaderState directly and offers neither. States on
 * the approval path (Completing, RemoveCard, Approved, SignatureRequired) carry a
 * TransactionConfig and an approved payload. Failing and Declined carry a failure reason, and
 * Declined also carries a config. Validating and Authorizing carry only a config.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.CardReaderStats;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration;

import java.util.List;

public  interface TransactionReaderStates
        extends ReaderState.InTransaction
{

   public  TransactionInfo getTransaction();

   public  ReaderConfiguration getConfiguration();

   public interface Completed
           extends TransactionReaderStates
   {
   }

   /**
    * Unlike Declined, this state exposes a reason but no TransactionConfig.
    */
   public interface Failing
           extends TransactionReaderStates
   {

      public TransactionFailureReason getReason();
   }

   public interface Completing
           extends TransactionReaderStates
   {

      public TransactionConfig getTransactionConfig();

      public TransactionApprovedPayload getPayload();
   }

   public interface RemoveCard
           extends TransactionReaderStates
   {

      public TransactionConfig getTransactionConfig();

      public TransactionApprovedPayload getPayload();
   }

   public interface Declined
           extends TransactionReaderStates
   {

      public TransactionConfig getTransactionConfig();

      public TransactionFailureReason getReason();
   }

   /**
    * Shares its getters with Completing and RemoveCard, so code handling approval data can read
    * any of the three alike.
    */
   public interface Approved
           extends TransactionReaderStates
   {

      public TransactionConfig getTransactionConfig();

      public TransactionApprovedPayload getPayload();
   }

   public interface SignatureRequired
           extends TransactionReaderStates
   {

      public TransactionConfig getTransactionConfig();

      public MerchantInfo getMerchantInfo();

      public TransactionApprovedPayload getPayload();
   }

   public interface Validating
           extends TransactionReaderStates
   {

      public TransactionConfig getTransactionConfig();
   }

   public interface Authorizing
           extends TransactionReaderStates
   {

      public TransactionConfig getTransactionConfig();
   }

   public interface WrongPin
           extends TransactionReaderStates
   {

      /**
       * True when the entry just rejected was the final one allowed.
       */
      public boolean getLastAttempt();
   }

   public interface PinEntrance
           extends TransactionReaderStates
   {

      /**
       * The number of PIN digits reported for this entry step.
       */
      public int getDigits();
   }

   public interface Preparing
           extends TransactionReaderStates
   {
   }

   public interface HasDescriptors
           extends TransactionReaderStates
   {

      /**
       * Each descriptor is a raw byte array, kept in a list.
       */
      public List<byte[]> getDescriptors();
   }

   public interface FetchingDescriptors
           extends TransactionReaderStates
   {
   }

   public interface HasFinalAmount
           extends TransactionReaderStates
   {
   }

   public interface SelectingInstallment
           extends TransactionReaderStates
   {

      /**
       * The instalment choices offered in this state.
       */
      public List<InstallmentOption> getOptions();
   }

   public interface RequestingGratuity
           extends TransactionReaderStates
   {

      public GratuityRequestType getRequestType();

   /**
    * Although nested in RequestingGratuity, this type extends TransactionReaderStates, not
    * RequestingGratuity, so it redeclares getRequestType itself and adds the error.
    */
   public interface GratuityValueInvalid extends TransactionReaderStates
{
   public GratuityRequestType getRequestType();

   public GratuityValueError getError();
}
   }

   public interface TransactionStarted
           extends TransactionReaderStates
   {
   }

   /**
    * This is not an in-transaction state, so it offers reader info and stats instead of
    * transaction data.
    */
   public interface ReadyForTransaction
           extends ReaderState
   {

      public CardReaderInfo getInfo();

      public CardReaderStats getStats();
   }



}
