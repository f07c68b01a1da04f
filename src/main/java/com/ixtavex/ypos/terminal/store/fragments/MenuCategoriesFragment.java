/*
 * Shows the menu categories of the current order maker in a list or grid, switching between
 * loading, content, error and empty states. onViewCreated picks a layout, builds the adapter and
 * starts loadCategories. The result waits in onCategoriesLoaded until loading has been visible for
 * at least 300 ms, then applyCategories either shows it or loads again if the selected category
 * changed meanwhile. The loadingCategories flag blocks outside pushes through showCategories while
 * a load is pending. Notifications about menu, store or category changes trigger reloads, and
 * categoriesReloaded carries the sender so a fragment skips its own broadcast.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.FeatureFlags;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.ScanCodeDialogShower;
import com.ixtavex.ypos.terminal.store.adapters.MenuCategoriesAdapter;

import java.util.List;

import rx.Single;

public class MenuCategoriesFragment extends OrderMakerBaseFragment implements NotificationCenter.NotificationObserver {

  private TextView storeNameLabel;
  private ImageView storeIconView;
  @BindView(R.id.cart_button)
  Button cartButton;
  private TextView errorLabel;
  private AppCompatButton scanButton;
  private UiStateController stateViews;
  private RecyclerView categoriesList;

  /**
   * Set by newInstance; ROOT changes the layout, the error text, the log tag and skips the
   * selection re-check.
   */
  private MenuCategoriesFragment.CategoriesMode mode = MenuCategoriesFragment.CategoriesMode.NORMAL;
  public boolean showCart;

  MenuCategoriesAdapter adapter;
  /**
   * True from loadCategories until applyCategories, onLoadError or onDestroyView clears it; while
   * true, showCategories does nothing.
   */
  private boolean loadingCategories;

  /**
   * A null mode falls back to NORMAL. The mode is stored both in the field and in the arguments
   * bundle, beside the layout resource under "layoutIdArg".
   */
  public static BaseFragment newInstance(MenuCategoriesFragment.CategoriesMode mode, boolean showCart) {
    if (mode == null) {
      mode = MenuCategoriesFragment.CategoriesMode.NORMAL;
    }
    MenuCategoriesFragment fragment = new MenuCategoriesFragment();
    fragment.mode = mode;
    fragment.showCart = showCart;

    Bundle args = new Bundle();
    args.putInt("layoutIdArg", R.layout.restaurants_f_menu_categories);
    args.putSerializable("EXTRA_CATEGORIES_MODE", mode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void onViewBind(View v) {
    storeNameLabel = findView(R.id.storeName);
    storeIconView = findView(R.id.storeIcon);
    errorLabel = findView(R.id.error_label);

    // The try-again button reloads categories through notifyCartChanged. The cart button asks the
    // order maker to refresh totals.
    onClick(R.id.try_again_button, this::onCartClick);
    onClick(R.id.cart_button, this::onActionsClick);
  }

  private void onCartClick(View view) {
    notifyCartChanged();
  }

  private void onActionsClick(View view) {
    MenuCategoriesFragment.this.orderMaker.refreshTotals();
  }

  @Override
  public String getLogTag() {
    return mode == CategoriesMode.ROOT ? "RootMenuCategoriesFragment" : "MenuCategoriesFragment";
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The state controller switches between the four state views with the fade animations, and it
    // records when loading began for the 300 ms minimum.
    stateViews = new UiStateController.Builder()
        .loadingView(view.findViewById(R.id.loading_ui))
        .contentView(view.findViewById(R.id.content_ui))
        .errorView(view.findViewById(R.id.error_ui))
        .emptyView(view.findViewById(R.id.empty_ui))
        .fadeInAnimation(R.anim.new_fade_in)
        .fadeOutAnimation(R.anim.new_fade_out)
        .build();

    categoriesList = (RecyclerView) view.findViewById(R.id.restaurantMenuCategoriesList);
    categoriesList.setHasFixedSize(true);

    final DefaultItemAnimator animator = new DefaultItemAnimator();
    categoriesList.setItemAnimator(animator);
    ViewUtils.setupRecyclerView(categoriesList);

    // ROOT gets a vertical list. Kiosk gets a vertical grid with the configured column count. A
    // tablet gets a horizontal grid where the span is the configured row count, so a count of 3
    // gives three rows that scroll sideways. A phone gets a two-column grid.
    if (mode == CategoriesMode.ROOT) {
      final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
      categoriesList.setLayoutManager(layoutManager);
    } else if (BuildFlags.isKiosk()) {
      final int TABLET_COLUMNS_COUNT = AppSettings.getTabletMenuCategoriesColsCount();
      final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), TABLET_COLUMNS_COUNT, LinearLayoutManager.VERTICAL, false);
      categoriesList.setLayoutManager(layoutManager);
    } else if (DeviceUtils.isTablet()) {
      final int TABLET_ROWS_COUNT = AppSettings.getTabletMenuCategoriesRowCount();
      final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), TABLET_ROWS_COUNT, LinearLayoutManager.HORIZONTAL, false);
      categoriesList.setLayoutManager(layoutManager);
    } else {
      final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
      categoriesList.setLayoutManager(layoutManager);
    }

    // The adapter's flag is true only in NORMAL mode with the subcategory order-maker setting on.
    // Square items are used only for ROOT with compact root categories.
    adapter = new MenuCategoriesAdapter(MenuCategoriesFragment.this, mode == MenuCategoriesFragment.CategoriesMode.NORMAL && AppSettings.isSubcategoryUiOrderMaker());
    adapter.setSquareItems(mode == CategoriesMode.ROOT && AppSettings.isCompactRootCategories());
    categoriesList.setAdapter(adapter);

    updateKioskScanButton();
    loadCategories();
    updateTitle();
    // These four notifications are handled in didReceivedNotification.
    observe(this, NotificationCenter.menuCategoriesUpdated, NotificationCenter.menuUpdated, NotificationCenter.storeUpdated, NotificationCenter.categoriesReloaded);

    // A one-shot flag: on a phone the seat picker opens once and the flag is cleared, so later
    // view creations skip it.
    if(!DeviceUtils.isTablet() && FeatureFlags.enabled) {
      FeatureFlags.enabled = false;
      getOrderMakerActivity().getPresenter().showSeatPicker();
    }
  }

  /**
   * Runs only on kiosk builds with camera scanning enabled. The null check keeps a second call
   * from adding another button.
   */
  public void updateKioskScanButton() {
    if (!BuildFlags.isKiosk() || !AppSettings.isKioskMenuCameraScanEnabled()) {
      return;
    }
    if (scanButton == null) {
      // show a button to scan a menu item via camera
      final int paddingBottom = getResources().getDimensionPixelOffset(R.dimen.kiosk_bottom_panel_height_independent);
      // Bottom padding with clipping off lets the last rows scroll above the button, which takes
      // the same height at the bottom of contentUi.
      categoriesList.setPadding(0, 0, 0, paddingBottom);
      categoriesList.setClipToPadding(false);

      scanButton = new AppCompatButton(getContext(), null, R.attr.yp_accent_button_style);
      scanButton.setText(R.string.scan_via_camera);
      scanButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qr2_24, 0, 0, 0);
      scanButton.setPadding(DeviceUtils.dpToPx(16), 0, 0, 0);
      scanButton.setTextSize(24);
      scanButton.setOnClickListener(this::onInventoryClick);

      contentUi.addView(scanButton, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, paddingBottom, Gravity.BOTTOM | Gravity.RIGHT));
    }
  }

  private void onInventoryClick(View v) {
    showOrderEntry();
  }

  private static Boolean negate(Boolean b) {
    return !b;
  }

  /**
   * The scan dialog receives the negation of checkCode's Boolean for each scanned code string.
   */
  private Single observeNotLoading(String codeString) {
    return MenuCategoriesFragment.this.orderMaker.checkCode(codeString).map(MenuCategoriesFragment::negate);
  }

  private void showOrderEntry() {
    // resumeOnFailure is set before start so the dialog uses it from the first scan.
    final ScanCodeDialogShower dialogShower = new ScanCodeDialogShower(this, false, this::observeNotLoading);
    dialogShower.resumeOnFailure = true;
    dialogShower.start();
  }

  private void updateTitle() {
    if (toolbar != null) {
      final Order order = orderMaker.getOrder();
      toolbar.setTitle(Formatter.describeOrderTitle(getResources(), order));
    }
  }

  /**
   * Records the selected category id (null when none) before the request, so applyCategories can
   * detect a selection change that happened during the load. Results and errors go to
   * onCategoriesLoaded and onLoadError.
   */
  public void loadCategories() {
    loadingCategories = true;
    stateViews.showLoading();
    // save current category id to worry if it still "selected" after categories loaded
    String id = null;
    final MenuCategory category = orderMaker.getSelectedCategory();
    if (category != null) {
      id = category.id;
    }
    final String finalId = id;

    addSub(MenuCategoriesFragment.this.orderMaker.loadCategories(mode == CategoriesMode.ROOT).subscribe((categories) -> {
      MenuCategoriesFragment.this.onCategoriesLoaded(finalId, categories);
    }, (throwable) -> {
      MenuCategoriesFragment.this.onLoadError(throwable);
    }));
  }

  /**
   * For example, loading shown 120 ms ago posts applyCategories 180 ms later, while 450 ms runs it
   * at once.
   */
  private void onCategoriesLoaded(String categoryId, final List categories) {
    // keep the loading state visible for at least 300 ms
    Runnable run = () -> applyCategories(categoryId, categories);
    long start = stateViews.getLoadingStartTime();
    long passed = SystemClock.elapsedRealtime() - start;
    if (passed < 300) {
      ThreadUtils.postDelayed(run, (int) (300 - passed));
    } else {
      run.run();
    }
  }

  /**
   * If the category is no longer the one captured at load time, as when the captured id was "a"
   * and it is now "b", NORMAL mode loads again and keeps the loading state. ROOT mode always shows
   * the result.
   */
  private void applyCategories(String categoryId, List categories) {
    // start loading categories flag is not actual anymore
    loadingCategories = false;

    // check that loaded categories are still relevant
    final MenuCategory category = orderMaker.getSelectedCategory();
    String id = null;
    if (category != null) {
      id = category.id;
    }
    // reload categories if category selection was changed
    if (mode != CategoriesMode.ROOT && !Utilities.equalsSafe(id, categoryId)) {
      loadCategories();
    } else {
      stateViews.showContent();
      adapter.setCategories(categories);
    }
  }

  /**
   * The described error message is used except in ROOT mode, which shows the generic error string.
   * The exception is logged in both cases.
   */
  private void onLoadError(final Throwable e) {
    // start loading categories flag is not actual anymore
    loadingCategories = false;

    stateViews.showError();
    String errorText = ErrorHandler.describeError(e, getActivity()).message;
    if (mode == CategoriesMode.ROOT) {
      errorText = getString(R.string.error);
    }
    errorLabel.setText(errorText);
    AppLogger.logException(e);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Clears the flag so a load whose view is gone cannot keep blocking showCategories.
    loadingCategories = false;
  }

  /**
   * On a phone with at least one order item, the cart button shows the formatted total and the
   * list gets a bottom margin of 60 to clear it. Otherwise the button is hidden and the margin
   * removed. The title and all adapter rows are refreshed afterwards.
   */
  @Override
  protected void updateToolbar(Order order) {
    super.updateToolbar(order);

    int itemsCount = 0;
    if (order != null && !Utilities.isEmptyCollection(order.orderItems)) {
      itemsCount = order.orderItems.size();
    }
    // update actions button state
    if (itemsCount != 0 && !DeviceUtils.isTablet()) {
      String cartSubtitle = getString(R.string.shopping_cart) + " (" + formatTotal(order) + ")";
      cartButton.setVisibility(View.VISIBLE);
      cartButton.setText(cartSubtitle);

      ViewUtils.setBottomMargin(categoriesList, 60);
    } else {
      cartButton.setVisibility(View.GONE);

      ViewUtils.setBottomMargin(categoriesList, 0);
    }
    updateTitle();
    adapter.refreshAll();
  }

  /**
   * Besides reloading, with the subcategory UI on it broadcasts categoriesReloaded with the order
   * maker and this fragment as sender. Receivers compare that sender to themselves.
   */
  void notifyCartChanged() {
    loadCategories();
    if (AppSettings.isSubcategoryUiOrderMaker()) {
      Notifications.postNotification(NotificationCenter.categoriesReloaded, getOrderMaker(),
          MenuCategoriesFragment.this);
    }
  }

  /// Category's items selection update

  public void refreshAdapter() {
    if (adapter != null) {
      adapter.refreshSelection();
    }
  }

  /// Notifications
  public void reload() {
    stateViews.showLoading();
    loadCategories();
  }

  /**
   * menuCategoriesUpdated counts only for this fragment's own order maker, compared by identity.
   * Menu or store updates reload for any sender. categoriesReloaded reacts only when it is from
   * the same order maker, was sent by another fragment, and this one is showing content rather
   * than a load.
   */
  @Override
  public void didReceivedNotification(int id, Object... args) {
    if (id == NotificationCenter.menuCategoriesUpdated && args[0] == getOrderMaker()) {
      reload();
    } else if (id == NotificationCenter.menuUpdated || id == NotificationCenter.storeUpdated) {
      reload();
    } else if (id == NotificationCenter.categoriesReloaded) {
      if (args[0] == getOrderMaker()) {
        if (args[1] != this) {
          if (stateViews.isContentShown()) {
            notifyCartChanged();
          }
        }
      }
    }
  }

  /**
   * NORMAL is the default mode; ROOT is the top-level variant with the vertical list.
   */
  public enum CategoriesMode {NORMAL, ROOT}

  /**
   * External pushes of categories are dropped while a load is pending, so they cannot be replaced
   * by the load's result or replace it. A null list is logged as size -1.
   */
  public void showCategories(List<MenuCategory> newCategories) {

    // don't show any categories while categories are loading
    if (loadingCategories) {
      return;
    }
    AppLogger.logDebug("MenuCategoriesFragment", "showCategories size= " + (newCategories != null ? newCategories.size() : -1));

    stateViews.showContent();
    adapter.setCategories(newCategories);
  }

}
