/*
 * Static build and runtime switches queried across the terminal. Most flavor checks test fixed
 * string literals, so their answers are constant for a given build, while others read AppSettings,
 * the selected ServerEndpoints entry or the signed-in account. Kitchen and kiosk answers are
 * computed once and cached in nullable Boolean fields. errorHandler produces an Rx callback that
 * tags PosFail errors with an order id. The remaining methods derive small values such as a file
 * name or a country code.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;

import java.util.Locale;

public class BuildFlags {
  public static boolean enabled;
  /**
   * Null until isKitchen first runs; it then holds that answer for the rest of the process.
   */
  private static Boolean kitchenCache;
  /**
   * Null means not yet read from the account; setKiosk can overwrite it at any time, and that
   * value wins over the stored user data.
   */
  private static Boolean kioskCache;
  private static boolean flagValue;

  public static boolean isKitchen() {
    if (kitchenCache == null) {
      kitchenCache = "prod".contains("Kitchen");
    }
    return kitchenCache;
  }

  public static boolean isUnsetState() {
    // A kitchen UI type of 0 counts as not yet chosen.
    return AppSettings.getKitchenUiType() == 0;
  }

  /**
   * The returned Action1 only decorates the throwable and does not rethrow or consume it, so it
   * suits a doOnError step.
   */
  public static rx.functions.Action1<Throwable> errorHandler(String orderId) {
    return t -> attachOrderId(orderId, t);
  }

  private static void attachOrderId(String orderId, Throwable t) {
    // Throwables that are not PosFailThrowable pass through untouched.
    if (t instanceof PosFailThrowable) {
      // A null id is not attached; instead a separate missing-argument failure is logged so the
      // gap shows up in logs.
      if (orderId == null) {
        AppLogger.logException(
            new PosFailThrowable(PosFail.fromMissingArgument("orderId")));
        return;
      }

      ((PosFailThrowable) t).posFail
          .putUserInfo("EXTRA_ORDER_ID", orderId);
    }
  }

  public static boolean isBetaEnabled() {
    return isBeta();
  }

  public static boolean isBeta() {
    return "prodGp".contains("beta");
  }

  public static boolean isAlphaEnabled() {
    return "prodGp".contains("alpha");
  }

  public static boolean isBleu() {
    return "prodGp".contains("Bleu");
  }

  public static boolean isAqua() {
    return "prodGp".contains("Aqua");
  }

  public static boolean isSpecialDevice() {
    // The selected server's id is read once so both numeric comparisons test the same entry.
    int serverIdSel = ServerEndpoints.getSelected().id;
    return isAquaOrBleu() || serverIdSel == 4 || serverIdSel == 8;
  }

  /**
   * Returns the fileName from a filePath
   * @param filePath filepath eg. a/b/c/d/myfile.zip
   * @return the name of the file eg. myfile.zip
   */
  public static String getFileName(String filePath) {
    // With no '/', lastIndexOf gives -1 and the +1 makes the start 0, so "myfile.zip" comes back
    // whole.
    return filePath.substring(filePath.lastIndexOf('/')+1);
  }

  public static boolean isAquaOrBleu() {
    return isAqua() || isBleu();
  }

  public static boolean isNotTablet() {
    return !DeviceUtils.isTablet();
  }

  public static boolean isAvailable() {
    return true;
  }

  public static boolean isNotAqua() {
    return !isAqua();
  }

  public static boolean isSunmi() {
    return "prod".equals("prodSunmi") || isEpos() || "gp".equals("sunmi_kitchen");
  }

  public static boolean isMyPos() {
    return "gp".equals("mypos");
  }

  public static String getTerminalName() {
    String countryCode = AppSettings.getAddressFilterCountryCode();
    // Prefers the address-filter country code from settings; only when that is null does it fall
    // back to the selected server's country code, e.g. null setting with a server code "DE"
    // returns "DE".
    if (countryCode == null) {
      return ServerEndpoints.getSelected().countryCode;
    }
    return countryCode;
  }

  public static boolean isKiosk() {
    if (kioskCache == null) {
      // Reading user data can throw (for example with no account); the failure is logged and false
      // is cached, so later calls do not retry until setKiosk changes it.
      try {
        kioskCache = "yes".equals(PosAccount.getUserDataOrNull("KIOSK_MODE"));
      } catch (Exception e) {
        AppLogger.logError("isKiosk error " + e);
        kioskCache = false;
      }
    }

    return kioskCache;
  }

  public static void setKiosk(boolean value) {
    kioskCache = value;
  }

  public static void setFlagValue(boolean flagValue) {
    BuildFlags.flagValue = flagValue;
  }

  public static boolean getFlagValue() {
    return flagValue;
  }

  public static boolean isEpos() {
    // Lower-casing with Locale.US keeps the check independent of the device locale.
    return "prod".toLowerCase(Locale.US).contains("epos");
  }

  public static boolean isEnabled() {
    return true;
  }

  /**
   * Money drop opens the full checkout screen instead of the money-drop dialog. This build uses
   * the dialog, which itself hands orders with tender fees on to checkout.
   */
  public static boolean useCheckoutForMoneyDrop() {
    return false;
  }
}
