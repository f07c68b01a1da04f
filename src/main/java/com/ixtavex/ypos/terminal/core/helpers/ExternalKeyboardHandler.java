/*
 * Turns key events from external hardware such as barcode scanners and card readers into app
 * notifications. Key events are routed in from dispatchKeyEvent, and when the scanner/MSR setting
 * is on, events from devices with a positive vendor id are typed into a shared Editable through a
 * TextKeyListener. A newline schedules flushKeyBuffer, which empties the buffer and sorts its text
 * into card track data or a barcode. For card data the current auth state decides whether the read
 * is dropped, locks the session, triggers a logout or is broadcast. Each read is first posted as a
 * "check" notification carrying a Ref flag, and the plain notification follows only when no
 * observer set that flag.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.ixtavex.ypos.terminal.auth.AuthState;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

public class ExternalKeyboardHandler {
  private static View.OnKeyListener keyEventListener;
  private static KeyListener keyListener;
  /**
   * Created together with keyListener on first use and shared by every event until a flush clears
   * it.
   */
  private static Editable keyBuffer;

  public static boolean dispatchKeyEvent(KeyEvent keyEvent) {
    if (!AppSettings.isBarcodeScannerMsrEnabled()) {
      return false;
    }

    if (keyEventListener == null) {
      // Created lazily once and reused; it is called with a null view because only the key code
      // and event matter.
      keyEventListener = (v, k, t) -> handleKeyEvent(v, k, t);
    }
    if (keyEventListener.onKey(null, keyEvent.getKeyCode(), keyEvent)) {
      return true;
    }
    return false;
  }

  private static boolean handleKeyEvent(View view, int keyCode, KeyEvent event) {
    if (keyListener == null) {
      keyListener = new TextKeyListener(TextKeyListener.Capitalize.NONE, false);
      keyBuffer = Editable.Factory.getInstance().newEditable("");
    }

    InputDevice device = event.getDevice();
    // Events with no device or a vendor id of 0 or less return false so normal input handling gets
    // them.
    if (device != null && device.getVendorId() > 0) {
      int uchar = event.getUnicodeChar();
      // The newline itself is not added to the buffer; it only triggers the flush 30 ms later,
      // leaving the buffer holding the characters before it.
      if (uchar == '\n') {
        ThreadUtils.postDelayed(() -> flushKeyBuffer(), 30, keyListener);
        return true;
      }
    } else {
      return false;
    }

    // Feeding down, up and other actions through TextKeyListener lets it handle shift state, so
    // the buffer receives the characters the device meant to type.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      keyListener.onKeyDown(null, keyBuffer, keyCode, event);
    } else if (event.getAction() == KeyEvent.ACTION_UP) {
      keyListener.onKeyUp(null, keyBuffer, keyCode, event);
    } else {
      keyListener.onKeyOther(null, keyBuffer, event);
    }
    return true;
  }

  private static void flushKeyBuffer() {
    // The buffer is cleared before any return below, so a dropped read never leaks into the next
    // scan.
    String string = keyBuffer.toString().trim();
    keyBuffer.clear();
    if (string.isEmpty()) {
      return;
    }

    // card track data is framed by ';' and '?'; anything else is treated as a barcode
    int start = string.indexOf(';');
    int end = 0;
    boolean isTrack = false;
    if (start != -1) {
      // The '?' must come after the ';'. For ";ABC123?" start is 0, end is 7 and the hash is
      // "ABC123"; for "ABC;123" with no '?' the text is treated as a barcode.
      end = string.indexOf('?', start);
      isTrack = end != -1;
    }
    if (isTrack) {
      String hash = string.substring(start + 1, end);
      // updateState refreshes and returns the auth state, so the decision below uses the latest
      // lock status.
      AuthState authState = PosAccount.updateState();
      AppLogger.logInfo("ExternalKeyboardHelper", "read device msr, current state " + authState);
      BaseActivity currentActivity = Application.getInstance().getCurrentActivity();

      // A PIN-locked account is acceptable only while a MainActivity showing the PIN lock is in
      // front; any other foreground activity leads to a single logout and the read is dropped.
      if (authState == AuthState.PIN_LOCK && currentActivity != null) {
        if (!(currentActivity instanceof MainActivity) || ((MainActivity) currentActivity)
            .getAuthState() != AuthState.PIN_LOCK) {
          PosAccount.logoutOnce((PosFail) null);
          return;
        }
      }

      switch (authState) {
        case INITIAL_SETUP:
        case LOGIN:
          return;
        case LOGGED:
          // While logged in, a card whose hash matches makes the account lock and the read stops
          // there; a non-matching card falls through and is broadcast.
          if (PosAccount.lockIfHashMatch(hash)) {
            return;
          }
          break;
        case PIN_LOCK:
          break;
        default:
          return;
      }
      // Observers of the check notification set handledRef.value to true to claim the read, which
      // suppresses the general MSR_READ broadcast.
      Ref<Boolean> handledRef = new Ref<>(false);
      NotificationCenter.getInstance()
          .post(NotificationCenter.MSR_READ_CHECK, new Object[] { hash, handledRef });
      if (!handledRef.value) {
        NotificationCenter.getInstance().post(NotificationCenter.MSR_READ, new Object[] { hash });
      }
    } else {
      Ref<Boolean> handledRef = new Ref<>(false);
      NotificationCenter.getInstance()
          .post(NotificationCenter.BARCODE_READ_CHECK, new Object[] { string, handledRef });

      if (!handledRef.value) {
        NotificationCenter.getInstance().post(NotificationCenter.BARCODE_READ, new Object[] { string });
      }
    }
  }
}
