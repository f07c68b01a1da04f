/*
 * Shared base for the order-maker screens. It takes the order-maker presenter from the host
 * activity, hides the toolbar on tablets and sets it up on phones, and refreshes the toolbar each
 * time the presenter's order stream emits. On phones the first emission inflates the search, cart,
 * print and actions buttons into the toolbar area, and later emissions only refresh the cart
 * count. onDestroyView drops the button references so a recreated view builds them again.
 * Subclasses change the set of buttons through showCartButton and through their own type.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class OrderMakerBaseFragment extends BaseFragment {

  @BindView(R.id.app_toolbar)
  protected Toolbar toolbar;
  @BindView(R.id.content_ui)
  protected ViewGroup contentUi;

  protected OrderMakerContract orderMaker;

  private TextView cartButton;
  private View actionsButton;
  private ImageView searchButton;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The presenter must be set before the subscription below, because onOrderUpdated and
    // updateToolbar read it.
    orderMaker = OrderMakerActivity.presenterOf(this);
    if (DeviceUtils.isTablet()) {
      hideToolbar(view, toolbar, contentUi);
    } else {
      // On phones the host activity must be a DrawerActivity, or this cast throws.
      DrawerActivity activity = (DrawerActivity) getActivity();
      activity.setupToolbar(toolbar, false, this);
    }

    // Errors from the order stream are only logged.
    addSub(orderMaker.getOrderObservable().subscribe(this::onOrderUpdated, AppLogger::logException));
  }

  private void onOrderUpdated(Order order) {
    // Exceptions are caught here so they never reach the subscriber's error path.
    try {
      updateToolbar(order);
    } catch (Exception e) {
      AppLogger.logException(e);
    }
  }

  protected String formatTotal(Order order) {
    if (order == null) {
      return Formatter.formatAmount(BigDecimal.ZERO);
    } else {
      return Formatter.formatAmount(order.getCalculatedSum());
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The buttons are cleared so that updateToolbar builds them again for the new view.
    cartButton = null;
    actionsButton = null;
    searchButton = null;
  }

  protected void updateToolbar(Order order) {
    if (DeviceUtils.isTablet()) {
      return;
    }
    // The toolbar buttons are built only once; later calls just update the cart count
    if (cartButton == null && actionsButton == null) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      if (showCartButton()) {
        // Inflated without a parent and attached to the toolbar area further down, after the
        // search button.
        cartButton = (TextView)inflater.inflate(R.layout.restaurants_toolbar_cart_button, null);
      }
      LinearLayout toolbarArea = (LinearLayout)toolbar.findViewById(R.id.toolbarArea);
      // Clearing first keeps buttons from a previous build out of the area.
      toolbarArea.removeAllViews();
      toolbarArea.setLayoutParams(
          new Toolbar.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
              Gravity.TOP | Gravity.RIGHT
          )
      );
      // Only the menu item and category screens get the search button, and it is placed first.
      if (this instanceof MenuItemsFragment || this instanceof MenuCategoriesFragment) {
        searchButton = (ImageView) inflater.inflate(R.layout.toolbar_button_modern, toolbarArea, false);
        searchButton.setImageResource(R.drawable.ic_search_black_24dp);
        searchButton.setOnClickListener(this::onSearchClick);
        toolbarArea.addView(searchButton);
      }
      if (cartButton != null) {
        toolbarArea.addView(cartButton);
        cartButton.setOnClickListener(this::onCartClick);
      }
      // The print button is added only on the cart screen, and only when the presenter reports
      // that printing is enabled. No field keeps a reference to it.
      if (orderMaker.isPrintEnabled() && this instanceof ShoppingCartFragment) {
        ImageView printButton = (ImageView) inflater.inflate(R.layout.toolbar_button_modern, toolbarArea, false);
        printButton.setImageResource(R.drawable.ic_inventory_24);
        toolbarArea.addView(printButton);
        printButton.setOnClickListener(this::onInventoryClick);
      }
      // The actions button always goes last.
      actionsButton = inflater.inflate(R.layout.toolbar_button_modern, toolbarArea, false);
      toolbarArea.addView(actionsButton);
      actionsButton.setOnClickListener(this::onActionsClick);
    }
    String total = " (0)";
    // The badge counts item lines, not total quantity. An order with two lines totalling five
    // units shows " (2)", and a null order or a zero total count shows " (0)".
    if (order == null || order.getTotalCount() == 0) {
      total = " (0)";
    } else {
      total = " (" + order.orderItems.size() + ")";
    }
    // Null when showCartButton returned false, so the count is skipped.
    if (cartButton != null) {
      cartButton.setText(total);
    }
  }

  private void onSearchClick(View view) {
    getOrderMakerActivity().handleBack(true);
  }

  private void onCartClick(View view) {
    orderMaker.refreshTotals();
  }

  private void onInventoryClick(View view) {
    orderMaker.openNotesDialog();
  }

  /**
   * The popup receives only the filtered list of available actions.
   */
  private void onActionsClick(View view) {
    // Options come from the activity's getImageLoader list, and only entries with cancelable set
    // are offered. If none qualify, a toast is shown instead of the popup.
    OrderMakerActivity activity = getOrderMakerActivity();
    List<DialogOptions> options = new ArrayList<>();
    List<DialogOptions> all = activity.getImageLoader();
    for (DialogOptions ui: all) {
      if (ui.cancelable) {
        options.add(ui);
      }
    }
    if (options.isEmpty()) {
      Toaster.showToast(activity, R.string.no_available_actions);
      return;
    }
    AlertDialogHelper.showPopupMenu(options, view, activity);
  }

  /**
   * The cast assumes the fragment is hosted by an OrderMakerActivity.
   */
  protected OrderMakerActivity getOrderMakerActivity() {
    return (OrderMakerActivity)getActivity();
  }

  public OrderMakerContract getOrderMaker() {
    return orderMaker;
  }

  /**
   * Subclasses override this to return false and leave the cart button out of the toolbar.
   */
  protected boolean showCartButton() {
    return true;
  }
}
