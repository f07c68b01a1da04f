/*
 * Implements CardReaderStats by returning the card presence, battery state and update status
 * references passed at construction.
 */
package com.zalsavel.payments.android.readers;

import com.zalsavel.payments.android.readers.core.CardPresenceState;
import com.zalsavel.payments.android.readers.core.CardReaderStats;
import com.zalsavel.payments.android.readers.core.ReaderBatteryState;
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus;

final class ReaderStatsSnapshot implements CardReaderStats {
   private final CardPresenceState cardPresenceState;
   private final ReaderBatteryState batteryState;
   private final ReaderUpdateStatus updateStatus;

   /**
    * No argument is checked for null, and the fields are final, so each getter always returns the
    * exact reference given here. A snapshot changes only if those objects change themselves.
    */
   public ReaderStatsSnapshot(CardPresenceState cardPresenceState, ReaderBatteryState batteryState, ReaderUpdateStatus updateStatus) {
      this.cardPresenceState = cardPresenceState;
      this.batteryState = batteryState;
      this.updateStatus = updateStatus;
   }

   @Override
   public CardPresenceState getCardPresenceState() {
      return this.cardPresenceState;
   }

   @Override
   public ReaderBatteryState getBatteryState() {
      return this.batteryState;
   }

   @Override
   public ReaderUpdateStatus getUpdateStatus() {
      return this.updateStatus;
   }
}
