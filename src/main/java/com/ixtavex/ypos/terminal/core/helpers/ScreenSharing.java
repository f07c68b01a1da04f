/*
 * Singleton that starts a remote screen-sharing support session through a screen-sharing SDK.
 * start builds a session name from the current store, terminal and kitchen employee, sets the
 * starting flag and asks the SDK factory for a session. The creation callback then starts the
 * session with that configuration and marks it active, or reports the failure through PosFail
 * dialogs. The session callback clears the active state when the session ends. The starting and
 * active flags together stop a second start while a session is being created or running, and
 * setActive forwards changes to an optional SessionStateListener.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import android.app.Activity;
import android.util.Log;

import com.teamviewer.sdk.screensharing.api.TVConfigurationID;
import com.teamviewer.sdk.screensharing.api.TVCreationError;
import com.teamviewer.sdk.screensharing.api.TVSession;
import com.teamviewer.sdk.screensharing.api.TVSessionCallback;
import com.teamviewer.sdk.screensharing.api.TVSessionConfiguration;
import com.teamviewer.sdk.screensharing.api.TVSessionCreationCallback;
import com.teamviewer.sdk.screensharing.api.TVSessionError;
import com.teamviewer.sdk.screensharing.api.TVSessionFactory;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;

public final class ScreenSharing {
  private static final ScreenSharing INSTANCE = new ScreenSharing();
  private SessionStateListener listener;
  private boolean active;
  /**
   * True from the factory call until creation succeeds, fails or throws; it covers the gap before
   * active becomes true.
   */
  private boolean starting;

  public static ScreenSharing getInstance() {
    return INSTANCE;
  }

  private ScreenSharing() {
  }

  public void start(Activity activity) {
    // While a session is being created or is active, another start only shows a toast.
    if (isActive() || starting) {
      Toaster.show(activity, R.string.operation_in_progress);
      return;
    }
    // Parts are appended only when present, giving for example "Android Terminal, <store>,
    // <terminal>, <employee>"; without a session the name stays "Android Terminal".
    String sessionName = "Android Terminal";
    PosSession posSession = PosAccount.getSession();
    if (posSession != null) {
      Credentials c = posSession.getCredentials();
      Store store = c.storeInfo;
      if (store != null) {
        sessionName += ", " + store.getNameSafe();
      }
      Terminal term = c.terminalInfo;
      if (term != null) {
        sessionName += ", " + term.getNameSafe();
      }
      Employee employee = posSession.getKitchenModule().getEmployee();
      if (employee != null) {
        sessionName += ", " + employee.getFullNameSafe();
      }
    }
    // Set before the factory call so a second start during creation only shows the toast; the
    // catch below resets it if the call throws.
    starting = true;
    try {
      TVSessionFactory.createTVSession(activity,
          "YOUR_TEAMVIEWER_TOKEN",
          creationCallback(this, createConfiguration(sessionName, sessionName)));
    } catch (Exception e) {
      starting = false;
      AppLogger.logException(e);
      ErrorHandler.createErrorDialog(e);
    }
  }

  public boolean isActive() {
    return active;
  }

  /**
   * Listeners are notified on every call, even when the value does not change.
   */
  private void setActive(boolean active) {
    this.active = active;
    if (listener != null) {
      listener.onActiveChanged(active);
    }
  }

  private static TVSessionConfiguration createConfiguration(String sessionName,
      String sessionDescription) throws IllegalArgumentException {
    TVConfigurationID conf = new TVConfigurationID("YOUR_TEAMVIEWER_CONFIG_ID");
    return new TVSessionConfiguration.Builder(conf).setServiceCaseName(sessionName)
        .setServiceCaseDescription(sessionDescription).build();
  }

  private static TVSessionCreationCallback creationCallback(ScreenSharing screenSharing,
      final TVSessionConfiguration conf) {
    return new TVSessionCreationCallback() {
      @Override
      public void onTVSessionCreationSuccess(TVSession tvSession) {
        // Cleared before starting the session, so at no point are both starting and active true.
        screenSharing.starting = false;
        tvSession.setTVSessionCallback(sessionCallback(screenSharing));
        // Starts the session with the configuration built in start, then marks it active.
        tvSession.start(conf);
        screenSharing.setActive(true);
      }

      @Override
      public void onTVSessionCreationFailed(TVCreationError error) {
        Log.e("TVScreenSharingWrapper", "onTVSessionCreationFailed " + error);
        // Failed creation leaves active false and clears starting, so the user can try start
        // again.
        screenSharing.starting = false;
        PosFail pf = PosFail.fromTvError(error);
        AppLogger.logException(new PosFailThrowable(pf));
        ErrorHandler.createFailDialog(pf);
      }
    };
  }

  private static TVSessionCallback sessionCallback(ScreenSharing screenSharing) {
    return new TVSessionCallback() {
      @Override
      public void onTVSessionEnd() {
        // Ending the session is the only path shown that sets active back to false.
        screenSharing.setActive(false);
      }

      @Override
      public void onTVSessionError(TVSessionError error) {
        Log.e("TVScreenSharingWrapper", "onTVSessionError " + error);
        PosFail pf = PosFail.fromTvError(error);
        AppLogger.logException(new PosFailThrowable(pf));
        ErrorHandler.createFailDialog(pf);
      }
    };
  }

  public interface SessionStateListener {
    void onActiveChanged(boolean active);
  }
}
