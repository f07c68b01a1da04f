/*
 * Lazily created singleton that plays the configured new-order sound. Each playback builds its own
 * MediaPlayer from the sound chosen in AppSettings and releases that player once playback
 * completes.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import android.media.MediaPlayer;

import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;

public class OrderSoundPlayer {
  private static OrderSoundPlayer instance;

  public static OrderSoundPlayer getInstance() {
    OrderSoundPlayer value = instance;
    if (value == null) {
      // The second null check inside the lock stops two threads that both saw null from creating
      // two instances.
      synchronized (OrderSoundPlayer.class) {
        value = instance;
        if (value == null) {
          instance = value = new OrderSoundPlayer();
        }
      }
    }

    return value;
  }

  public void playOrderSound() {
    NotificationSound sound = AppSettings.getNewOrderSound();
    AppLogger.logDebug("MediaController", "playOrderNotificationSound");
    // A new player per call lets overlapping orders play together, and each player frees itself
    // when it finishes.
    final MediaPlayer mp = MediaPlayer.create(Application.getInstance(), sound.rawResId);
    mp.setOnCompletionListener(mp1 -> releasePlayer(mp, mp1));
    mp.start();
  }

  private static void releasePlayer(MediaPlayer mp, MediaPlayer mp1) {
    // Releases the player captured at creation; after release it cannot be started again.
    mp.reset();
    mp.release();
  }
}
