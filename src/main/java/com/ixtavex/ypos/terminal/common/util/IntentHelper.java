/*
 * Starts the terminal's screens by building explicit intents and filling them with extras. Each
 * start method goes through createIntent, which applies the animation setting, and then adds
 * string-keyed extras. Model objects such as orders, order types, tables and inventory acts are
 * turned into snake-case JSON by JsonUtils.toJson, so the receiving activities must read the same
 * keys. Several screens share SimpleFragmentActivity and are told apart only by the
 * EXTRA_SHOW_FRAGMENT number.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.cashdrawer.activities.CashDrawerActivity;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.address.NavDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.InventoryAct;
import com.ixtavex.ypos.terminal.core.models.InventoryActType;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.helpers.FeatureFlags;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity;
import com.ixtavex.ypos.terminal.reports.activities.ReportsActivity;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

public class IntentHelper {

  public static void startMainActivity(Context context, int intentAction) {
    // With no context, the current activity from Application is used, and that must itself be
    // non-null for startActivity to work.
    if (context == null) context = Application.getInstance().getCurrentActivity();

    Intent intent = createIntent(MainActivity.class, context);
    intent.putExtra("EXTRA_MAIN_ACTIVITY_ACTION", intentAction);
    // setFlags replaces the whole flag set, including a no-animation flag added by createIntent.
    // NEW_TASK with CLEAR_TASK clears the existing task, so MainActivity starts as its only
    // activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  /**
   * When UI animations are off, the intent gets FLAG_ACTIVITY_NO_ANIMATION, and an Activity
   * context has its pending transition set to none; otherwise the intent is returned as created.
   */
  public static Intent createIntent(Class cls, Context context) {
    Intent intent = new Intent(context, cls);
    if (!AppSettings.isUiAnimations()) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      if (context instanceof Activity) {
        ((Activity) context).overridePendingTransition(0, 0);
      }
    }
    return intent;
  }

  public static void startMainActivityWithProfile(Context context, NavDrawerItem profile) {
    Intent intent = createIntent(MainActivity.class, context);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("extra_show_profile", profile.navDrawerId);
    context.startActivity(intent);
  }

  public static void startCashDrawerActivity(FragmentActivity context) {
    Intent intent = createIntent(CashDrawerActivity.class, context);
    intent.putExtra("EXTRA_CASH_DRAWER_START_MODE", 2);
    context.startActivity(intent);
  }
  public static void startOrderCheckout(
      Activity context,
      Order order,
      boolean isForceClose,
      boolean allowPaymentForIncompleteDelivery,
      boolean allowPaymentForIncompleteDeliveryWithoutCustomer,
      PaidByStatus preselectPaidBy) {
    Intent intent = createIntent(OrderCheckoutActivity.class, context);
    // The order travels as a JSON string, so the checkout screen works on its own deserialized
    // copy, not on this object.
    intent.putExtra("EXTRA_ORDER", JsonUtils.toJson(order));
    intent.putExtra("EXTRA_FORCE_CLOSED", isForceClose);
    intent.putExtra(
        "EXTRA_ALLOW_DELIVERY_PAYMENT",
        allowPaymentForIncompleteDelivery);

    intent.putExtra(
        "EXTRA_ALLOW_DELIVERY_PAYMENT_WITHOUT_CUSTOMER",
        allowPaymentForIncompleteDeliveryWithoutCustomer);
    intent.putExtra("EXTRA_PRESELECT_PAID_BY", preselectPaidBy);
    AppLogger.logWarn("IntentHelper", "Checkout intent is " + intent.getExtras());
    // Started for a result under RequestCodes.CHECKOUT, so the calling activity's onActivityResult
    // sees the outcome; the other start methods here use plain startActivity.
    context.startActivityForResult(intent, RequestCodes.CHECKOUT);
  }

  public static void startOrderMaker(
      Context context,
      Order order,
      OrderType orderType,
      FloorTable table,
      boolean allowChangeSeat,
      boolean isRetail,
      boolean openAction) {
    Intent intent;
    // Basic sales with no existing order and no retail flag open SimpleFragmentActivity in mode 2;
    // all other cases open OrderMakerActivity. The isRetail used here is the value passed in,
    // before the recalculation below.
    if (AppSettings.isBasicSalesAllowed() && order == null && !isRetail) {
      intent = IntentHelper.createIntent(SimpleFragmentActivity.class, context);
      intent.putExtra("EXTRA_SHOW_FRAGMENT", 2);
    } else {
      intent = createIntent(OrderMakerActivity.class, context);
    }
    if (order != null) {
      intent.putExtra("EXTRA_ORDER", JsonUtils.toJson(order));
    }
    if (orderType != null) {
      intent.putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(orderType));
    }
    // && binds tighter than ||, so a true flag stays true. Otherwise a take-out order, by new type
    // or by the existing order, becomes retail when retail is allowed, take-out is not, and the
    // device is a tablet. Example: false, TAKE_OUT, allowed, not allowed, tablet gives true.
    isRetail = isRetail
        || (orderType == OrderType.TAKE_OUT
                || (order != null && order.type == OrderType.TAKE_OUT))
            && AppSettings.isAllowRetail()
            && !AppSettings.isTakeOutAllowed()
            && DeviceUtils.isTablet();
    // Flags are only put when true, so the receiver must read a missing extra as false.
    if (isRetail) intent.putExtra("EXTRA_IS_RETAIL", isRetail);

    if (openAction) intent.putExtra("EXTRA_IS_OPEN_MENU_ITEMS", openAction);

    if (table != null) {
      intent.putExtra("EXTRA_TABLE_FOR_DINE_IN", JsonUtils.toJson(table));
      table.floorplan.lightCopy();
      intent.putExtra(
          "EXTRA_FLOORPLAN", JsonUtils.toJson(table.floorplan));
    }
    // This process-wide static is set just before the start, so the next screen reads it from
    // there rather than from the intent, and any later call overwrites it.
    FeatureFlags.enabled = allowChangeSeat;
    context.startActivity(intent);
  }

  public static void startKioskOrderMaker(Context context, OrderType orderType) {
    Intent intent = createIntent(KioskOrderMakerActivity.class, context);
    if (orderType != null) {
      intent.putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(orderType));
    }
    context.startActivity(intent);
  }

  public static void startReports(FragmentActivity context, CashDrawerItem act) {
    Intent intent = createIntent(ReportsActivity.class, context);
    intent.putExtra("EXTRA_REPORT_ID", act.id);
    intent.putExtra("EXTRA_CASH_DRAWER_ACT", act.activity);
    context.startActivity(intent);
  }

  public static void startSimpleFragment(BaseActivity context) {
    startSimpleFragmentAt(context, 0);
  }

  /**
   * Mode numbers used in this file: 0, 1 and 3 through these wrappers, 2 for basic sales in
   * startOrderMaker, and 4 in startInventoryAct.
   */
  private static void startSimpleFragmentAt(BaseActivity context, int fragmentMode) {
    Intent intent = createIntent(SimpleFragmentActivity.class, context);
    intent.putExtra("EXTRA_SHOW_FRAGMENT", fragmentMode);
    context.startActivity(intent);
  }

  public static void startSimpleFragmentOne(BaseActivity context) {
    startSimpleFragmentAt(context, 1);
  }

  public static void startSimpleFragmentThree(BaseActivity context) {
    startSimpleFragmentAt(context, 3);
  }

  public static void startInventoryAct(BaseActivity context, InventoryAct act, InventoryActType newActivityType) {
    Intent intent = createIntent(SimpleFragmentActivity.class, context);
    intent.putExtra(
        "EXTRA_SHOW_FRAGMENT", 4);
    // Both extras are optional and left out when null, so the receiver must handle either one
    // being absent.
    if (act != null) intent.putExtra("EXTRA_ACT", JsonUtils.toJson(act));
    if (newActivityType != null)
      intent.putExtra("EXTRA_TYPE_FOR_NEW_ACT", newActivityType);
    context.startActivity(intent);
  }
}
