/*
 * Hosts the kitchen screen. It places the order list as a child fragment, and on large tablet
 * layouts also the order detail, then handles the operations those children call into: showing,
 * printing, changing an item's status and completing an order. Status changes are applied to the
 * model first and broadcast as ORDERS_CHANGED, then rolled back if the server call fails. A shared
 * OperationStage, keyed by order or item id plus a suffix, only lets a request proceed when
 * tryStart accepts its key, and every finishing path calls markDone with that key. The fragment
 * also runs a timer that requests old-order checks while the alert setting is on, and a "more"
 * popup with the current employee, the store, logout and settings.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseParentFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.PrintManager;
import com.ixtavex.ypos.terminal.core.api.KitchenApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.CheckItemUtilsKt;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.kitchen.KitchenColors;
import com.ixtavex.ypos.terminal.kitchen.callbacks.OrderDoneListener;
import com.ixtavex.ypos.terminal.kitchen.callbacks.OrderItemStatusListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class KitchenFragment extends BaseParentFragment implements NotificationCenter.NotificationObserver {
  /**
   * When this is set before the view is created, onViewCreated clears it and opens settings once.
   */
  public static boolean settingsPending;

  /**
   * On large screens the layout depends on BuildFlags.isUnsetState(): true gives kitchen_f_tablet
   * and false gives the grid variant. Other screens always get parent_f.
   */
  public static BaseFragment newInstance() {
    final BaseFragment fragment = new KitchenFragment();
    final Bundle args = new Bundle();
    if (DeviceUtils.isLargeScreen()) {
      args.putInt("layoutIdArg", BuildFlags.isUnsetState() ? R.layout.kitchen_f_tablet : R.layout.kitchen_f_tablet_grid);
    } else {
      args.putInt("layoutIdArg", R.layout.parent_f);
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Filled by the first successful load in MoreViewHolder, so later dialogs reuse it without a
   * network call.
   */
  private EmployeeStore employeeStore;
  /**
   * Non-null and live only while polling runs; setPollingEnabled checks it so a second timer is
   * never started.
   */
  private Subscription pollingSubscription;
  /**
   * Keys in use are "<orderId>_print", "<orderItemId>_change" and "<orderId>_change", so printing
   * and completing the same order do not block each other.
   */
  private OperationStage pendingRequests = new OperationStage();

  /**
   * Holds the order between showOrder and takePendingOrder on layouts that push a separate detail
   * fragment.
   */
  private KitchenOrder pendingOrder;
  @BindView(R.id.status_bar_placeholder) View statusBarPlaceholder;
  @BindView(R.id.toolbar_separator) View toolbarSeparator;
  private KitchenOrderListFragment orderListFragment;
  private KitchenOrderFragment orderFragment;

  private boolean isTablet;

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The top padding is read as the status bar height before it is zeroed. On large tablets it
    // becomes the separator's top margin, so padding 24 px yields padding 0 and topMargin 24 px.
    final int statusBarHeight = view.getPaddingTop();
    view.setPadding(0, 0, 0, 0);

    orderListFragment = KitchenOrderListFragment.newInstance();
    isTablet = BuildFlags.isUnsetState();
    getActivity().getWindow().getDecorView().setBackgroundColor(isTablet ? Color.WHITE : getResources().getColor(R.color.bg_secondary));

    // Three cases. With the tablet flag on a large screen, list and detail go into center_pane and
    // right_pane in one transaction. With the flag on a smaller screen, only the list goes into
    // fragmentContainer. Without the flag, only the list is shown, and the placeholder is tinted
    // on large screens.
    if (isTablet) {
      if (DeviceUtils.isLargeScreen()) {
        orderFragment = KitchenOrderFragment.newInstance();
        getChildFragmentManager().beginTransaction()
            .replace(R.id.center_pane, orderListFragment, orderListFragment.getLogTag())
            .replace(R.id.right_pane, orderFragment, "KitchenOrderFragment")
            .commitAllowingStateLoss();

        KitchenColors.tintBackground(statusBarPlaceholder);
        KitchenColors.tintBackground(toolbarSeparator);

        // The cast requires the separator's layout params to be FrameLayout params; any other
        // parent type throws ClassCastException.
        FrameLayout.LayoutParams separatorLayoutParams = (FrameLayout.LayoutParams) toolbarSeparator.getLayoutParams();
        separatorLayoutParams.topMargin = statusBarHeight;
        toolbarSeparator.setLayoutParams(separatorLayoutParams);
      } else {
        replaceFragment(null, orderListFragment, R.id.fragmentContainer, false, false);
      }
    } else {
      if (DeviceUtils.isLargeScreen()) {
        KitchenColors.tintBackground(statusBarPlaceholder);
      }
      replaceFragment(null, orderListFragment, R.id.fragmentContainer, false, false);
    }
    // Both ids are dispatched in didReceivedNotification.
    observe(this, NotificationCenter.showErrorDialog, Notifications.ALERT_OLD_ORDERS_ENABLED_CHANGED);

    PosAccount.getSession();

    // The flag is cleared before showSettings, so a later view creation does not open settings
    // again.
    if (settingsPending) {
      settingsPending = false;
      showSettings();
    }
  }

  @Override public void onResume() {
    super.onResume();
    // The setting is read on every resume, so polling restarts or stays off to match it.
    setPollingEnabled(AppSettings.isAlertOldOrdersEnabled());
  }

  public void showMoreDialog(View view) {
    // Starts true and is set false only by cancel, so a load that finishes after a cancel leaves
    // the dialog's views alone.
    final Ref<Boolean> dialogShowing = new Ref<>(true);
    final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.more_v_dialog, null, false);
    final Dialog dialog = new AlertDialog.Builder(getContext())
        .setView(contentView)
        .setOnCancelListener(dialogInterface -> onMoreDialogCancel(dialogShowing, dialogInterface))
        .create();
    dialog.show();

    final Window window = dialog.getWindow();
    final WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.width = DeviceUtils.dp(250f);
    layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
    // Clearing only the dim bit keeps every other window flag, so the screen behind the 250 dp
    // top-right popup is not darkened.
    layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    window.setAttributes(layoutParams);

    // The holder is not kept. Its constructor binds views, wires the buttons and starts the load,
    // and the subscription is held through addSub.
    new MoreViewHolder(contentView, dialog, dialogShowing);
  }

  private static void onMoreDialogCancel(Ref<Boolean> dialogShowing, DialogInterface dialogInterface) {
    dialogShowing.value = false;
  }

  @Override public void didReceivedNotification(int notificationId, Object... args) {
    if (notificationId == NotificationCenter.showErrorDialog) {
      // For showErrorDialog, args[0] must be a Throwable. For ALERT_OLD_ORDERS_ENABLED_CHANGED, it must be a
      // Boolean.
      processDialog(ErrorHandler.createErrorDialog((Throwable) args[0]));
    } else {
      // args[0] is unboxed in setPollingEnabled, so it must be a non-null Boolean.
      if (notificationId == Notifications.ALERT_OLD_ORDERS_ENABLED_CHANGED) {
        setPollingEnabled((Boolean) args[0]);
      }
    }
  }

  private void setPollingEnabled(Boolean enabled) {
    if (enabled) {
      // Enabling does nothing while compositeSubscriptionResumed is null or a timer is already
      // live, so repeated enables never stack timers.
      if (compositeSubscriptionResumed == null) return;
      if (pollingSubscription != null && !pollingSubscription.isUnsubscribed()) return;

      // The first tick comes after 200 ms, then one every 10 s. Each tick posts OLD_ORDERS_CHECK_REQUESTED
      // on the main thread.
      pollingSubscription = Observable.interval(200, 10000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(
          tick -> KitchenFragment.notifyOrdersRefresh(tick),
          AppLogger::logException
      );
      // Adding the timer to the resumed composite ties its lifetime to that composite as well as
      // to the disable path below.
      compositeSubscriptionResumed.add(pollingSubscription);
    } else {
      // Disabling unsubscribes and drops the reference, so the next enable starts a fresh timer
      // with a new 200 ms first tick.
      if (pollingSubscription != null) {
        if (!pollingSubscription.isUnsubscribed()) {
          pollingSubscription.unsubscribe();
        }
        pollingSubscription = null;
      }
    }
  }

  /**
   * The tick count is ignored; each tick only posts the request, and the check is done by whatever
   * observes OLD_ORDERS_CHECK_REQUESTED.
   */
  private static void notifyOrdersRefresh(Long tick) {
    NotificationCenter.getInstance().postNotificationName(NotificationCenter.OLD_ORDERS_CHECK_REQUESTED);
  }

  /**
   * On large tablet layouts the panes update in place. Otherwise a new detail fragment is pushed, and the
   * order waits in pendingOrder until takePendingOrder is called.
   */
  public void showOrder(KitchenOrder order) {
    if (isTablet && DeviceUtils.isLargeScreen()) {
      orderFragment.setOrder(order);
      orderListFragment.setSelectedOrder(order);
    } else {
      final BaseFragment orderFragment = KitchenOrderFragment.newInstance();
      pushFragment(orderFragment);
      pendingOrder = order;
    }
  }

  /**
   * Hands the stored order out once; a second call returns null until showOrder stores another.
   */
  public KitchenOrder takePendingOrder() {
    final KitchenOrder order = pendingOrder;
    pendingOrder = null;
    return order;
  }

  /**
   * A null order shows a toast, a missing printer creates a fail dialog, and a print already
   * running for the same order returns silently.
   */
  public void printOrder(KitchenOrder selectedOrder) {
    if (selectedOrder == null) {
      Toaster.show(getActivity(), R.string.select_order);
      return;
    }
    ReceiptPrinter printer = HardwareRegister.getPrinter();
    if (printer == null) {
      ErrorHandler.createFailDialog(PosFail.fromType(PosFailType.NO_ACTIVE_PRINTER));
      return;
    }

    // For order 42 the key is "42_print", so a second tap while order 42 prints is ignored.
    final String requestId = selectedOrder.orderId + "_print";
    if (!pendingRequests.tryStart(requestId)) return;

    final OrderToPrint orderToPrint = new OrderToPrint(selectedOrder);
    orderToPrint.printKitchenSeats = selectedOrder.seatsAreSet();

    if (AppSettings.isGroupKitchenOrderItems()) {
      // When grouping is enabled, duplicate items are merged only in the print copy's item list.
      orderToPrint.orderedItems = CheckItemUtilsKt.mergeDuplicateItems(orderToPrint.orderedItems);
    }

    // doAfterTerminate releases the key after both success and error, so the order can be printed
    // again either way.
    addSub(printer.printKitchenReceipt(orderToPrint, PrintManager.createPrintCallback(getBaseActivity(), false, false, false, null)).doAfterTerminate(() -> {
          releaseRequest(requestId);
        }).subscribe((Object result) -> {
          onPrintSuccess(result);
        }, (Throwable error) -> {
          KitchenFragment.onPrintError(error);
        })
    );
  }

  private void releaseRequest(String requestId) {
    pendingRequests.markDone(requestId);
  }

  private void onPrintSuccess(Object result) {
    Toaster.show(getActivity(), R.string.done);
  }

  private static void onPrintError(Throwable error) {
    AppLogger.logException(error);
    ErrorHandler.createErrorDialog(error);
  }

  /**
   * Applies the new status locally before the server answers. If the status is unchanged or the
   * item's "<itemId>_change" key is busy, nothing happens.
   */
  public void changeItemStatus(
      KitchenOrder order,
      KitchenOrderItem orderItem,
      ReadyStatus newStatus,
      OrderItemStatusListener callback
  ) {
    final ReadyStatus oldStatus = orderItem.orderItemStatus;
    if (newStatus == oldStatus) return;

    final String requestId = orderItem.orderItemId + "_change";
    if (!pendingRequests.tryStart(requestId)) return;

    orderItem.orderItemStatus = newStatus;
    orderItem.statusRequestInProgress = true;
    order.shouldHighlight = false;
    order.recalcReadyStatus();
    // The listener runs now with the local change and again on success, so it sees the new status
    // twice when the call works and never hears about a rollback.
    callback.onStatusChanged(order, orderItem, newStatus);
    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ORDERS_CHANGED, Collections.singletonList(order));

    PosSession session = PosAccount.getSession();
    session.getInvoiceModule().updateItemStatus(orderItem, newStatus).subscribe((Object result) -> {
          onItemStatusSuccess(orderItem, requestId, callback, order, newStatus, result);
        }, (Action1<Throwable>) (Throwable error) -> {
          onItemStatusError(orderItem, requestId, oldStatus, order, error);
        });
  }

  private void onItemStatusSuccess(
      KitchenOrderItem orderItem,
      String requestId,
      OrderItemStatusListener callback,
      KitchenOrder order,
      ReadyStatus newStatus,
      Object result
  ) {
    orderItem.statusRequestInProgress = false;
    pendingRequests.markDone(requestId);
    callback.onStatusChanged(order, orderItem, newStatus);
  }

  private void onItemStatusError(
      KitchenOrderItem orderItem,
      String requestId,
      ReadyStatus oldStatus,
      KitchenOrder order,
      Throwable error
  ) {
    orderItem.statusRequestInProgress = false;
    pendingRequests.markDone(requestId);

    orderItem.orderItemStatus = oldStatus;
    order.recalcReadyStatus();
    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ORDERS_CHANGED, Collections.singletonList(order));
    AppLogger.logException(error);
    ErrorHandler.createErrorDialog(error);
  }

  /**
   * Refuses orders that are already DONE or have no items, with a toast and a logged failure.
   * Otherwise it marks every unfinished item DONE right away and asks the server to complete the
   * order.
   */
  public void markOrderDone(KitchenOrder order, OrderDoneListener callback) {
    if (order.readyStatus == ReadyStatus.DONE) {
      Toaster.show(getActivity(), R.string.order_already_done);
      AppLogger.logException(new PosFailThrowable(PosFail.fromString("Order already done")));
      return;
    }
    if (Utilities.isEmptyCollection(order.orderItems)) {
      Toaster.show(getActivity(), R.string.order_cannot_be_empty);
      AppLogger.logException(new PosFailThrowable(PosFail.fromString("Order cannot be empty")));
      return;
    }

    final String requestId = order.orderId + "_change";
    if (!pendingRequests.tryStart(requestId)) return;

    // Every item's prior status is saved, including items already DONE. For items a (not done) and
    // b (DONE) the map is {a: old, b: DONE}. Only a is switched to DONE and flagged in progress.
    Map oldStatuses = new HashMap<>();
    List<KitchenOrderItem> orderItems = order.orderItems;
    for (int i = 0; i < orderItems.size(); i++) {
      KitchenOrderItem item = orderItems.get(i);
      oldStatuses.put(item.orderItemId, item.orderItemStatus);
      if (item.orderItemStatus != ReadyStatus.DONE) {
        item.statusRequestInProgress = true;
        item.orderItemStatus = ReadyStatus.DONE;
      }
    }
    order.shouldHighlight = false;
    order.recalcReadyStatus();
    callback.onStartOrderDoneOperation(order);
    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ORDERS_CHANGED, Collections.singletonList(order));

    // Printing happens after the items are set to DONE and uses its own "_print" key, so it does
    // not collide with this request's "_change" key.
    if (AppSettings.isKitchenPrintAfterDone()) {
      printOrder(order);
    }

    PosSession session = PosAccount.getSession();
    session.getInvoiceModule().completeOrder(order)
        .subscribe((Object result) -> {
          onOrderDoneSuccess(order, requestId, result);
        }, (Throwable error) -> {
          onOrderDoneError(requestId, order, oldStatuses, error);
        });
  }

  private void onOrderDoneSuccess(KitchenOrder order, String requestId, Object result) {
    if (order.orderItems != null) {
      for (KitchenOrderItem item : order.orderItems) {
        item.statusRequestInProgress = false;
      }
    }
    pendingRequests.markDone(requestId);
  }

  /**
   * Items whose ids are in oldStatuses get their saved status back. For the example above, a
   * returns to its old status, b stays DONE, and both lose the in-progress flag.
   */
  private void onOrderDoneError(String requestId, KitchenOrder order, Map oldStatuses, Throwable error) {
    pendingRequests.markDone(requestId);

    if (order.orderItems != null) {
      for (KitchenOrderItem item : order.orderItems) {
        ReadyStatus oldStatus = (ReadyStatus) oldStatuses.get(item.orderItemId);
        if (oldStatus != null) {
          item.orderItemStatus = oldStatus;
        }
        item.statusRequestInProgress = false;
      }
    }
    order.recalcReadyStatus();
    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ORDERS_CHANGED, Collections.singletonList(order));
    AppLogger.logException(error);
    ErrorHandler.createErrorDialog(error);
  }

  /**
   * The request code 78787 ties the settings fragment's result back to this fragment through
   * setTargetFragment.
   */
  void showSettings() {
    final BaseFragment fragment = KitchenSettingsFragment.newInstance();
    fragment.setTargetFragment(this, 78787);
    FragmentManager fm = getFragmentManager();
    // With no fragment manager the settings cannot be shown, so an error toast and a log entry
    // replace them.
    if (fm == null) {
      Toaster.show(getActivity(), R.string.error);
      AppLogger.logException(new PosFailThrowable("Unexpected null fragment manager"));
      return;
    }
    fragment.show(fm, fragment.getLogTag());
  }

  @Override public String getLogTag() {
    return "KitchenFragment";
  }

  /**
   * Pairs the current employee with the store for the more dialog and serves as the cached value
   * in employeeStore.
   */
  private static class EmployeeStore {
    private final Employee employee;
    private final Store store;

    public EmployeeStore(Employee employee, Store store) {

      this.employee = employee;
      this.store = store;
    }
  }

  /**
   * An inner class, so it uses the fragment's employeeStore cache, addSub and showSettings.
   */
  public class MoreViewHolder {
    @BindView(R.id.employee_avatar) ImageView employeeAvatar;
    @BindView(R.id.employee_name) TextView employeeName;
    @BindView(R.id.store_name) TextView storeName;

    public MoreViewHolder(View rootView, Dialog dialog, Ref<Boolean> dialogShowing) {
      ButterKnife.bind(this, rootView);
      // A cached pair is emitted directly. Without one, the current employee is fetched and
      // combined with the store from the stored credentials.
      Single<EmployeeStore> single = (employeeStore == null)
          ? ApiCallback.forSubscriber((PosSession session) -> {
        return createUserCall(session);
      }).map(response -> {
        return toEmployeeStore(response);
      })
          : Single.just(employeeStore);

      rootView.findViewById(R.id.logout_button).setOnClickListener(
          view -> onLogoutClicked(dialog, view)
      );
      rootView.findViewById(R.id.settings_button).setOnClickListener(
          view -> onSettingsClicked(dialog, view)
      );

      addSub(single.subscribe((EmployeeStore employeeStore) -> {
            bindEmployee(employeeStore);
          }, (Throwable e) -> {
            showLoadError(dialogShowing, e);
          })
      );
    }

    private EmployeeStore toEmployeeStore(BaseResponse<Employee> response) {
      return new EmployeeStore(response.value, PosAccount.getCredentials().storeInfo);
    }

    private Call<BaseResponse<Employee>> createUserCall(PosSession session) {
      // The cast requires the invoice module's api to be a KitchenApi; any other type throws
      // ClassCastException.
      KitchenApi api = (KitchenApi) session.getInvoiceModule().getApi();
      return api.getCurrentEmployee();
    }

    private void onLogoutClicked(Dialog dialog, View view) {
      dialog.dismiss();
      getMainActivity().logout();
    }

    private void onSettingsClicked(Dialog dialog, View view) {
      dialog.dismiss();
      showSettings();
    }

    /**
     * Writes the result to the fragment's cache first, so reopening the dialog skips the request.
     */
    private void bindEmployee(EmployeeStore employeeStore) {
      KitchenFragment.this.employeeStore = employeeStore;
      employeeName.setText(employeeStore.employee.getFullNameSafe());
      storeName.setText(employeeStore.store.getNameSafe());
      // Without an imageId the avatar keeps the layout's default image. Otherwise a cropped
      // size-50 image loads, with the no-avatar drawable shown while loading and on error.
      if (employeeStore.employee.imageId != null) {
        ImageLoader.getCroppedImage(employeeStore.employee.imageId, 50, true)
            .placeholder(R.drawable.ic_no_avatar_50)
            .error(R.drawable.ic_no_avatar_50)
            .into(employeeAvatar);
      }
    }

    /**
     * Views and the toast change only if the dialog was not cancelled, but the error is logged in
     * every case.
     */
    private void showLoadError(Ref<Boolean> dialogShowing, Throwable e) {
      if (dialogShowing.value) {
        employeeName.setText(R.string.error);
        storeName.setText(R.string.error);
        Toaster.showText(getActivity(), PosFail.fromThrowable(e).getErrorDescription(getActivity()).message);
      }
      AppLogger.logException(e);
    }
  }
}
