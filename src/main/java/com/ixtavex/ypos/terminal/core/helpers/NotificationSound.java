/*
 * Selectable new-order sounds, each tied to a raw audio resource, with lookup by ordinal.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import com.ixtavex.ypos.terminal.R;

public enum NotificationSound {
  ARPEGGIO(R.raw.notifications_arpeggio),
  COINS(R.raw.notifications_coins),
  FILLING_YOUR_INBOX(R.raw.notifications_filling_your_inbox),
  THE_CALLING(R.raw.notifications_the_calling);

  public final int rawResId;

  NotificationSound(int rawResId) {
    this.rawResId = rawResId;
  }

  public static NotificationSound getByOrdinal(int ordinal) {
    NotificationSound[] ordinals = values();
    // Out-of-range ordinals fall back to the first constant: 2 gives FILLING_YOUR_INBOX, while 4
    // or -1 give ARPEGGIO.
    NotificationSound ret = ordinals[(ordinals.length <= ordinal || ordinal < 0) ? 0 : ordinal];

    return ret;
  }
}
