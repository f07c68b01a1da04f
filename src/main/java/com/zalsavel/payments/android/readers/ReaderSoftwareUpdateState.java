/*
 * Models a card reader's software update state as a fixed family of nested subtypes. Unknown,
 * UpToDate and Rebooting carry no data and are shared as single instances, while InProgress
 * carries a progress number and Failed carries an UpdateReaderError. Callers tell states apart by
 * type and read the payload from the two data-carrying kinds.
 */
package com.zalsavel.payments.android.readers;

import com.zalsavel.payments.android.readers.core.update.UpdateReaderError;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ReaderSoftwareUpdateState {
   private ReaderSoftwareUpdateState() {
   }

   // Constructor used by the nested subclasses.
   public ReaderSoftwareUpdateState(DefaultConstructorMarker marker) {
      // Delegates to the private constructor and ignores the marker; every nested subclass passes
      // null here.
      this();
   }

   public static final class Unknown extends ReaderSoftwareUpdateState {
      /**
       * The private constructor leaves this instance as the only one, so an Unknown state can be
       * compared by identity.
       */
      public static final ReaderSoftwareUpdateState.Unknown INSTANCE = new ReaderSoftwareUpdateState.Unknown();

      private Unknown() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class UpToDate extends ReaderSoftwareUpdateState {
      public static final ReaderSoftwareUpdateState.UpToDate INSTANCE = new ReaderSoftwareUpdateState.UpToDate();

      private UpToDate() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class InProgress extends ReaderSoftwareUpdateState {
      private final int progress;

      /**
       * The progress value is stored as given, with no range check.
       */
      public InProgress(int progress) {
         super((DefaultConstructorMarker)null);
         this.progress = progress;
      }

      public final int getProgress() {
         return this.progress;
      }
   }

   public static final class Failed extends ReaderSoftwareUpdateState {
      private final UpdateReaderError error;

      /**
       * The error is stored as given, with no null check.
       */
      public Failed(UpdateReaderError error) {
         super((DefaultConstructorMarker)null);
         this.error = error;
      }

      public final UpdateReaderError getError() {
         return this.error;
      }
   }

   public static final class Rebooting extends ReaderSoftwareUpdateState {
      public static final ReaderSoftwareUpdateState.Rebooting INSTANCE = new ReaderSoftwareUpdateState.Rebooting();

      private Rebooting() {
         super((DefaultConstructorMarker)null);
      }
   }
}
