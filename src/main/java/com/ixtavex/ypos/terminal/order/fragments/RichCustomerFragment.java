/*
 * Shows one customer's details, addresses and closed orders, either as three side-by-side child
 * panels on a tablet or as three tabs in a ViewPager on a phone. Selecting a closed order overlays
 * an OrderReceiptFragment: on a tablet the info and address panels are hidden, and on a phone the
 * tabs and pager animate away while the action and back buttons slide in. hideReceiptFragment
 * reverses this. A local OrderCheckoutPresenter, wired to the fragment through BaseHost, holds the
 * order shown in the receipt, and repeating that order passes it to the host screen's presenter. A
 * customerUpdated notification replaces the customer and refreshes the title, and child fragments
 * are found by their log tag.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.material.tabs.TabLayout;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment2;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.order.EditCustomerDialogShower;
import com.ixtavex.ypos.terminal.order.activeorders.NoOpOrderView;
import com.ixtavex.ypos.terminal.order.activeorders.OrderCallback;
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter;
import com.ixtavex.ypos.terminal.order.checkout.OrderCustomerActions;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.order.host.OrderView;
import com.ixtavex.ypos.terminal.store.OrderMakerView;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Single;
import rx.Subscription;

public class RichCustomerFragment extends BaseFragment2 implements NotificationCenter.NotificationObserver, OrderView, OrderCallback {
  @BindView(R.id.action_button)
  Button actionButton;
  @BindView(R.id.back_button)
  Button backButton;
  @BindView(R.id.horizontal_separator)
  View horizontalSeparator;
  @BindView(R.id.sliding_tabs)
  TabLayout tabLayout;
  @BindView(R.id.tablayout_shadow)
  View tablayoutShadow;
  @BindView(R.id.app_toolbar)
  Toolbar toolbar;
  @BindView(R.id.viewpager)
  ViewPager viewPager;
  /**
   * Deserialized from the arguments' JSON in onViewCreated and replaced only by a customerUpdated
   * notification carrying the same customerId.
   */
  Customer customer;
  private int mode;
  private boolean isTablet;
  /**
   * Holds the order shown in the receipt overlay; this is separate from the host screen's
   * presenter returned by getOrderController, and it is cleared in onDestroyView.
   */
  private OrderCheckoutPresenter orderController;
  private boolean newCustomer;
  private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
  /**
   * Built only on phones, and its order fixes the tab positions: 0 info, 1 orders, 2 addresses.
   */
  private List<PageEntry> pageItems;

  private PageAdapter pagerAdapter;

  /**
   * The customer travels as a JSON string so it fits in the Bundle. EXTRA_RICH_CUSTOMER_MODE and
   * EXTRA_PRESELECT_PAID_BY are read in onViewCreated but not set here, so Bundle defaults apply:
   * 0 for the int and null for the serializable.
   */
  public static RichCustomerFragment newInstance(Customer customer, boolean customerSelected, boolean itIsNew) {
    Bundle args = new Bundle();
    args.putInt("layoutIdArg", R.layout.customer_f_rich);
    args.putString("EXTRA_CUSTOMER", JsonUtils.toJson(customer));
    args.putBoolean("EXTRA_CUSTOMER_SELECTED", customerSelected);
    args.putBoolean("EXTRA_IT_IS_NEW", itIsNew);
    RichCustomerFragment fragment = new RichCustomerFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mode = getArguments().getInt("EXTRA_RICH_CUSTOMER_MODE");
    newCustomer = getArguments().getBoolean("EXTRA_IT_IS_NEW");
    // Passing BaseHost routes the presenter's subscriptions, strings, toasts and notification
    // observations back to this fragment.
    orderController = new OrderCheckoutPresenter(new RichCustomerFragment.BaseHost(), null, true, false, false, (PaidByStatus) getArguments().getSerializable("EXTRA_PRESELECT_PAID_BY"));
    String customerAsJson = getArguments().getString("EXTRA_CUSTOMER");
    customer = JsonUtils.fromJson(customerAsJson, Customer.class);

    // The children receive the raw JSON string rather than the Customer object.
    CustomerFragment customerFragment = CustomerFragment.newInstance(null, getArguments().getBoolean("EXTRA_CUSTOMER_SELECTED"), customerAsJson, 1);
    FindCustomerAddressFragment addressFragment = FindCustomerAddressFragment.newInstance(null, customerAsJson, 1);
    ClosedOrdersListFragment customersOrdersFragment = ClosedOrdersListFragment.newInstance(1);
    isTablet = DeviceUtils.isTablet();
    // On a tablet all three children are placed in fixed panels in one transaction, so no pager or
    // tabs are set up and pagerAdapter stays null.
    if (isTablet) {
      view.setPadding(0, 0, 0, 0);
      // commitAllowingStateLoss does not throw if the activity state is already saved, but the
      // transaction may then be missing after a restore.
      getChildFragmentManager().beginTransaction().replace(R.id.top_panel, customerFragment, customerFragment.getLogTag()).replace(R.id.bottom_panel, addressFragment, addressFragment.getLogTag()).replace(R.id.right_panel, customersOrdersFragment, customersOrdersFragment.getLogTag()).commitAllowingStateLoss();
      getBaseActivity().invalidateToolbar();
    } else {
      getBaseNavActivity().setToolbar(toolbar);
      pageItems = new ArrayList<>();
      pageItems.add(new PageEntry(R.string.info, customerFragment));
      pageItems.add(new PageEntry(R.string.orders, customersOrdersFragment));
      pageItems.add(new PageEntry(R.string.addresses, addressFragment));

      // A limit of 5 is above the three pages, so every page stays attached and findFragment can
      // always reach the address and info fragments on a phone.
      viewPager.setOffscreenPageLimit(5);
      viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_small));
      viewPager.setPageMarginDrawable(null);
      pagerAdapter = new PageAdapter(getChildFragmentManager());
      viewPager.setAdapter(pagerAdapter);
      tabLayout.setupWithViewPager(viewPager);
      View moreButton = view.findViewById(R.id.toolbar_more_button);
      // The phone toolbar's more menu offers only the edit entry; the fuller set is built by
      // getMoreMenuItems.
      moreButton.setOnClickListener(clicked -> showMoreMenu(moreButton, clicked));
    }
    updateTitle();
    // Delivers customerUpdated events to didReceivedNotification, which keeps the toolbar title in
    // step with edits.
    observe(this, NotificationCenter.customerUpdated);
  }

  private void showMoreMenu(View anchor, View clicked) {
    List<DialogOptions> dialogOptions = new ArrayList<>();
    dialogOptions.add(createEditMenuItem());
    AlertDialogHelper.showPopupMenu(dialogOptions, anchor, getActivity());
  }

  private void updateTitle() {
    if (!isTablet) {
      toolbar.setTitle(customer.getFullNameOrPhoneSafe());
    }
  }

  /**
   * Picks the presenter of the screen hosting this fragment: the OrderMakerActivity presenter when
   * the activity is an OrderMakerView, otherwise the one from the enclosing OrderCheckoutFragment.
   */
  private OrderCustomerActions getOrderController() {
    return getActivity() instanceof OrderMakerView
           ? OrderMakerActivity.presenterOf(this)
           : OrderCheckoutFragment.getPresenterOf(this);
  }

  @Override
  public String getCustomerId() {
    return customer.customerId;
  }

  public void refreshCustomer() {
    ((CustomerFragment) findFragment("CustomerFragment")).performAction();
  }

  /**
   * Builds the menu from what is on screen: close and repeat while the receipt overlay is visible,
   * otherwise edit, remove address and add address.
   */
  public List<DialogOptions> getMoreMenuItems() {
    OrderReceiptFragment orderReceiptFragment = findFragment("OrderReceiptFragment");
    List<DialogOptions> menuOptions = new ArrayList<>();
    if (orderReceiptFragment != null && orderReceiptFragment.isVisible()) {
      menuOptions.add(new DialogOptions(getString(R.string.close), null, R.drawable.ic_void_bp, this::onCloseReceipt));
      menuOptions.add(new DialogOptions(getString(R.string.repeat), null, R.drawable.ic_repeat_bp, this::onRepeatOrder));
    } else {
      FindCustomerAddressFragment addressFragment = findFragment("FindCustomerAddressFragment");
      // The address is captured when the menu is built, so remove acts on the address selected at
      // that moment. Its entry receives customerAddress != null as its last argument, so it is
      // flagged false when nothing is selected.
      CustomerAddress customerAddress = addressFragment.getSelectedAddress();
      menuOptions.add(createEditMenuItem());
      menuOptions.add(new DialogOptions(getString(R.string.remove_address), null, R.drawable.ic_delete_address_bp, di -> removeAddress(addressFragment, customerAddress, di), customerAddress != null));
      menuOptions.add(new DialogOptions(getString(R.string.add_address), null, R.drawable.ic_add_address_bp, di -> addAddress(addressFragment, di)));
    }
    return menuOptions;
  }

  private void onCloseReceipt(DialogInterface dialogInterface) {
    hideReceiptFragment();
  }

  private void onRepeatOrder(DialogInterface dialogInterface) {
    repeatOrder();
  }

  private static void removeAddress(FindCustomerAddressFragment addressFragment, CustomerAddress customerAddress, DialogInterface di) {
    addressFragment.confirmRemove(customerAddress);
  }

  private static void addAddress(FindCustomerAddressFragment addressFragment, DialogInterface di) {
    addressFragment.onAddAddressClick();
  }

  private void onEditCustomer(DialogInterface di) {
    new EditCustomerDialogShower(new EditCustomerDialogShower.CustomerDialogHost() {
      @Override
      public BaseFragment getFragment() {
        return RichCustomerFragment.this;
      }

      @Override
      public Customer getCustomer() {
        return customer;
      }
    }).show();
  }

  private DialogOptions createEditMenuItem() {
    return new DialogOptions(getString(R.string.edit), null, R.drawable.ic_edit_bp, this::onEditCustomer, true);
  }

  /**
   * Hands the order held by the local presenter, which is the one shown in the receipt, to the
   * host presenter.
   */
  private void repeatOrder() {
    getOrderController().attachOrder(orderController.getOrder());
  }

  /**
   * Logs and returns when no receipt fragment exists. Otherwise the receipt is put into its
   * loading state before it is hidden, and the panels or tabs are restored by device type.
   */
  @Optional
  @OnClick
  // Also bound to the back button in the view binding
  void hideReceiptFragment() {
    OrderReceiptFragment f = findFragment("OrderReceiptFragment");
    if (f == null) {
      AppLogger.logException(new PosFailThrowable("hideReceiptFragment called and receiptFragment is null"));
      return;
    }
    f.showLoading();

    if (DeviceUtils.isTablet()) {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.hide(f);
      transaction.show((Fragment) findFragment("FindCustomerAddressFragment"));
      transaction.show((Fragment) findFragment("CustomerFragment"));
      transaction.commitAllowingStateLoss();
      ViewUtils.show(horizontalSeparator);
      // Refreshes the host totals and clears the order-id filter that onOrderSelected applied to
      // the closed orders list.
      getOrderMakerActivity().refreshTotals();
      ((ClosedOrdersListFragment) findFragment("ClosedOrdersListFragment")).applySearchText(null);
    } else {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
      transaction.hide(f);
      transaction.commitAllowingStateLoss();
      // Buttons slide 60dp down and become GONE only when the animation ends, reversing the
      // slide-up in onOrderSelected.
      actionButton.animate().setInterpolator(interpolator).translationY(DeviceUtils.dpToPx(60)).withEndAction(this::hideActionButton).start();
      backButton.animate().setInterpolator(interpolator).translationY(DeviceUtils.dpToPx(60)).withEndAction(this::hideBackButton).start();
      // onOrderSelected left the tabs and pager GONE, so they must be VISIBLE before animating back
      // or the animation cannot be seen.
      tabLayout.setVisibility(View.VISIBLE);
      tabLayout.animate().translationY(0).setInterpolator(interpolator).start();
      tablayoutShadow.animate().translationY(0).setInterpolator(interpolator).start();
      viewPager.setVisibility(View.VISIBLE);
      viewPager.animate().alpha(1).setInterpolator(interpolator).start();
    }
  }

  private void hideActionButton() {
    actionButton.setVisibility(View.GONE);
  }

  private void hideBackButton() {
    backButton.setVisibility(View.GONE);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    orderController = null;
  }

  /**
   * createdOrShown decides whether the overlay transition runs. It is true for a newly added
   * receipt or a hidden one that is shown again, and false when the receipt is already visible. In
   * the false case, for example when a second order is picked while the receipt is open, only the
   * presenter's order is swapped.
   */
  @Override
  public void onOrderSelected(Order order) {
    if (order == null) return;

    OrderReceiptFragment receiptFragment = findFragment("OrderReceiptFragment");

    boolean createdOrShown = true;
    boolean isTablet = this.isTablet;
    if (isTablet) {
      ((ClosedOrdersListFragment) findFragment("ClosedOrdersListFragment")).applySearchText(order.orderId);
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      if (receiptFragment == null) {
        receiptFragment = OrderReceiptFragment.newInstance();
        // A newly created receipt is flagged loadPending before it is added; an existing hidden
        // one is reset with showLoading instead.
        receiptFragment.loadPending = true;
        transaction.add(R.id.left_overlap_panel, receiptFragment, receiptFragment.getLogTag());
      } else {
        createdOrShown = !receiptFragment.isVisible();
        if (createdOrShown) {
          receiptFragment.showLoading();
          transaction.show(receiptFragment);
        }
      }
      if (createdOrShown) {
        ViewUtils.hide(horizontalSeparator);
        transaction.hide((Fragment) findFragment("CustomerFragment"));
        transaction.hide((Fragment) findFragment("FindCustomerAddressFragment"));
        transaction.commitAllowingStateLoss();
      }
      // Runs even when no transition happened, so the visible receipt switches to the newly
      // selected order.
      orderController.setOrder(order);
      getOrderMakerActivity().refreshTotals();
    } else {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      if (receiptFragment == null) {
        receiptFragment = OrderReceiptFragment.newInstance();
        receiptFragment.loadPending = true;
        transaction.add(R.id.overlap_panel, receiptFragment, receiptFragment.getLogTag());
      } else {
        createdOrShown = !receiptFragment.isVisible();
        if (createdOrShown) {
          receiptFragment.showLoading();
          transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
          transaction.show(receiptFragment);
        }
      }
      if (createdOrShown) {
        actionButton.setVisibility(View.VISIBLE);
        // Both buttons start 60dp below their place and slide up to 0; hideReceiptFragment slides
        // them back by the same 60dp.
        int translationY = DeviceUtils.dpToPx(60);
        actionButton.setTranslationY(translationY);
        actionButton.animate().setInterpolator(interpolator).translationY(0).start();

        backButton.setVisibility(View.VISIBLE);
        backButton.setTranslationY(translationY);
        backButton.animate().setInterpolator(interpolator).translationY(0).start();

        // The tabs and their shadow move up by the tab height and the pager fades to alpha 0. Each
        // is set GONE only when its animation ends, so the receipt is revealed smoothly.
        tablayoutShadow.animate().translationY(-tabLayout.getHeight()).setInterpolator(interpolator).start();
        tabLayout.animate().translationY(-tabLayout.getHeight()).setInterpolator(interpolator).withEndAction(this::hideTabLayout).start();
        transaction.commitAllowingStateLoss();
        viewPager.animate().alpha(0).setInterpolator(interpolator).withEndAction(this::hideViewPager).start();
      }
      orderController.setOrder(order);
    }
  }

  private void hideTabLayout() {
    tabLayout.setVisibility(View.GONE);
  }

  private void hideViewPager() {
    viewPager.setVisibility(View.GONE);
  }

  /**
   * Consumes the back press only to close a visible receipt; returning false leaves back handling
   * to the caller.
   */
  @Override
  public boolean onBackPressed() {
    OrderReceiptFragment orderReceiptFragment = findFragment("OrderReceiptFragment");
    if (orderReceiptFragment != null && orderReceiptFragment.isVisible()) {
      hideReceiptFragment();
      return true;
    }
    return false;
  }

  @Override
  public void onOrdersChanged() {
  }

  private OrderMakerView getOrderMakerActivity() {
    return (OrderMakerView) getActivity();
  }

  @Override
  public String getLogTag() {
    return "RichCustomerFragment";
  }

  @Optional
  @OnClick
  public void onRepeatClick() {
    repeatOrder();
  }

  @Override
  public OrderScreenController getPresenter() {
    return orderController;
  }

  /**
   * args[0] is cast to Customer. A notification for a different customerId, or one arriving while
   * customer is null, is ignored.
   */
  @Override
  public void didReceivedNotification(int id, Object... args) {
    if (id == NotificationCenter.customerUpdated) {
      if (customer != null) {
        Customer modifiedCustomer = (Customer) args[0];
        if (Utilities.equalsSafe(customer.customerId, modifiedCustomer.customerId)) {
          customer = modifiedCustomer;
          updateTitle();
        }
      }
    }
  }

  /**
   * Only a new customer's address choice is pushed to the host presenter. The success value is
   * discarded, and failures are logged and shown in an error dialog.
   */
  public void selectAddress(CustomerAddress customerAddress) {
    if (newCustomer) {
      getBaseActivity().addSub(getOrderController().selectCustomerAddress(customer, customerAddress).subscribe(RichCustomerFragment::ignore, RichCustomerFragment::handleError));
    }
  }

  private static void ignore(Object item) {
  }

  private static void handleError(Throwable e) {
    AppLogger.logException(e);
    ErrorHandler.createErrorDialog(e);
  }

  public boolean isNewCustomer() {
    return newCustomer;
  }

  /**
   * Returns null when the address fragment cannot be found, as well as when no address is
   * selected.
   */
  public CustomerAddress getSelectedAddress() {
    FindCustomerAddressFragment findCustomerAddressFragment = this.findFragment("FindCustomerAddressFragment");
    return findCustomerAddressFragment != null ? findCustomerAddressFragment.getSelectedAddress() : null;
  }

  /**
   * The base lookup is tried first. The fallback scans this fragment's child fragments and matches
   * getLogTag, which casts every non-null child to BaseFragment. The unchecked cast to T means a
   * wrong expected type fails at the caller's assignment, not here.
   */
  @SuppressLint("RestrictedApi")
  @Override
  protected <T> T findFragment(String tag) {
    T fragment = super.findFragment(tag);
    if (fragment != null) {
      return fragment;
    }
    for (Fragment child : getChildFragmentManager().getFragments()) {
      if (child != null) {
        if (((BaseFragment) child).getLogTag().equals(tag)) {
          return (T) child;
        }
      }
    }
    return null;
  }

  private class PageEntry {

    private final int titleResId;
    private final BaseFragment fragment;

    public PageEntry(int titleResId, BaseFragment fragment) {
      this.titleResId = titleResId;
      this.fragment = fragment;
    }
  }

  /**
   * Serves the pre-built fragments from pageItems. FragmentPagerAdapter calls getItem only when
   * its manager has no fragment for that position yet, so each page instance is the one created in
   * onViewCreated.
   */
  public class PageAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private BaseFragment currentFragment;
    private int fetchCount;

    PageAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      fetchCount++;
      return pageItems.get(position).fragment;
    }

    @Override
    public int getCount() {
      return pageItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return getString(pageItems.get(position).titleResId);
    }

    public BaseFragment getCurrentFragment() {
      return currentFragment;
    }

    /**
     * prevPageFragment is the object the pager passes for the page now primary, and
     * currentFragment tracks it so getCurrentFragment reports the page in front.
     */
    @Override
    public void setPrimaryItem(ViewGroup overlayHost, int curPagePosition, Object prevPageFragment) {
      if (getCurrentFragment() != prevPageFragment) {
        currentFragment = (BaseFragment) prevPageFragment;
      }
      super.setPrimaryItem(overlayHost, curPagePosition, prevPageFragment);
    }
  }

  /**
   * Gives the presenter only what it needs from this fragment: subscriptions, strings, toasts and
   * notification observation. The remaining OrderView calls fall back to NoOpOrderView, and
   * isAddressValid reports false.
   */
  private class BaseHost extends NoOpOrderView {

    @Override
    public Subscription addSub(Subscription subscription) {
      return RichCustomerFragment.this.addSub(subscription);
    }

    @Override
    public String getString(int resId, Object... parameters) {
      return RichCustomerFragment.this.getString(resId, parameters);
    }

    @Override
    public void showMessage(int messageId) {
      Toaster.show(RichCustomerFragment.this.getContext(), messageId);
    }

    @Override
    public Single<String> requestInput() {
      return null;  // Don't need notes on BaseHost
    }

    @Override
    public void observe(NotificationCenter.NotificationObserver observer, int... ids) {
      RichCustomerFragment.this.observe(observer, ids);
    }

    @Override
    public void removeObservation(NotificationCenter.NotificationObserver observer, int id) {
      RichCustomerFragment.this.removeObservation(observer, id);
    }

    @Override
    public boolean isAddressValid() {
      return false;
    }
  }
}
