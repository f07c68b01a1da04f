/*
 * Header for the order-maker screen. It holds a search field, a close-search control, a back
 * button on phones and, on tablets with multi-store enabled, a store selector. Each text change is
 * pushed into a subject, debounced, and switch-mapped to the presenter's menu-item search, and
 * each result toggles the close control. Store, order and state notifications from this fragment's
 * presenter refresh the selector's name and enabled state, and a store change clears an open
 * search. On phones the field is focused and the keyboard is opened shortly after the view is
 * created.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.LabeledValue;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class OrderMakerHeaderFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

  @BindView(R.id.store_selector)
  TextView storeSelector;
  @BindView(R.id.close_search)
  View closeSearch;
  @BindView(R.id.search_query_edit)
  TextView searchQueryEdit;
  @BindView(R.id.back_button)
  View backButton;

  private OrderMakerContract orderMaker;
  private SearchTextWatcher searchWatcher;
  /**
   * Replays the latest query to a new subscriber, and only SearchTextWatcher feeds it.
   */
  private rx.subjects.BehaviorSubject<String> searchSubject = rx.subjects.BehaviorSubject.create();
  /**
   * True on tablets at creation. After that it tracks whether the presenter reports the order as
   * saved.
   */
  private boolean storeSelectable;
  /**
   * Store id seen on the previous refresh, used to detect a store switch. It stays null until the
   * first refresh.
   */
  private String lastStoreId;

  public static BaseFragment newInstance() {
    OrderMakerHeaderFragment fragment = new OrderMakerHeaderFragment();
    Bundle args = new Bundle();
    args.putInt("layoutIdArg", R.layout.order_f_maker_header);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    hideToolbar(view, null, null);
    if (DeviceUtils.isTablet()) {
      storeSelectable = true;
    } else {
      view.setBackgroundResource(R.drawable.white);
      storeSelectable = false;
      // Phones get a white background and a visible back button, and they never offer the store
      // selector.
      backButton.setVisibility(View.VISIBLE);
      backButton.setOnClickListener(this::onBackClick);
    }

    orderMaker = OrderMakerActivity.presenterOf(this);

    // Without selector support the view is hidden and the field is nulled, which
    // refreshStoreInfo's null check relies on.
    if (storeSelectable && AppSettings.isMultiStoreEnabled()) {
      storeSelector.setOnClickListener(this::onStoreSelectorClick);
      refreshStoreInfo();
      observe(this,
          NotificationCenter.orderMakerStoreChanged,
          NotificationCenter.orderMakerOrderChanged,
          NotificationCenter.orderMakerStateChanged
      );
    } else {
      storeSelector.setVisibility(View.GONE);
      storeSelector = null;
    }

    // Typed queries are debounced on the main thread before searching
    addSub(searchSubject
        .debounce(250, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
        .switchMap(this::searchStores)
        .subscribe(this::updateCloseButton, AppLogger::logException));

    // The watcher is kept in a field so onDestroyView can detach the same instance.
    searchWatcher = new SearchTextWatcher();
    searchQueryEdit.addTextChangedListener(searchWatcher);

    if (!DeviceUtils.isTablet()) {
      // Focus and keyboard are requested 100 ms later rather than at once, and only on phones.
      ThreadUtils.runDelayed(this::focusSearchField, 100);
    }
  }

  /**
   * Passes false to the activity's back handling, where the base fragment's toolbar search button
   * passes true.
   */
  private void onBackClick(View view) {
    ((OrderMakerActivity) getActivity()).handleBack(false);
  }

  private void onStoreSelectorClick(View v) {
    openStoreMenu();
  }

  /**
   * Called through switchMap, so a newer query unsubscribes the previous search.
   */
  private Observable<? extends LabeledValue> searchStores(String pattern) {
    return orderMaker.searchMenuItems(pattern);
  }

  /**
   * Hides the close control when a result with a non-empty label arrives and shows it when the
   * label is empty. In any other state the control is left as it is.
   */
  private void updateCloseButton(LabeledValue label) {
    if (closeSearch.getVisibility() == View.VISIBLE && !label.isLabelEmpty()) {
      closeSearch.setVisibility(View.GONE);
    } else if (closeSearch.getVisibility() == View.GONE && label.isLabelEmpty()) {
      closeSearch.setVisibility(View.VISIBLE);
    }
  }

  private void focusSearchField() {
    searchQueryEdit.requestFocus();
    InputMethodManager inputMethodManager = ( InputMethodManager ) getActivity()
        .getSystemService(Activity.INPUT_METHOD_SERVICE);
    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Guarded because the field can already be null at this point.
    if (searchQueryEdit != null) {
      searchQueryEdit.removeTextChangedListener(searchWatcher);
    }
  }

  /**
   * Opening the store menu only asks the presenter to refresh the order view.
   */
  private void openStoreMenu() {
    orderMaker.refreshOrderView();
  }

  private void refreshStoreInfo() {
    if (storeSelector != null) {
      Store store = orderMaker.getStore();
      // A null name leaves the previous text in place.
      if (store.name != null) {
        storeSelector.setText(store.name);
      }
      // The selector is usable only while the presenter reports the order as saved. Alpha and
      // enabled state change only when that flag flips; for example, going from saved to unsaved
      // dims the selector to 0.5 and disables it.
      boolean nowSelectable = orderMaker.isOrderSaved();
      if (storeSelectable != nowSelectable) {
        storeSelectable = nowSelectable;
        storeSelector.setAlpha(storeSelectable ? 1f : 0.5f);
        storeSelector.setEnabled(storeSelectable);
      }
      // Clear a pending search when another store gets selected
      if (lastStoreId != null && !lastStoreId.equals(store.id) && closeSearch.getVisibility() == View.VISIBLE) {
        // Runs only when a search is showing and the store id differs from one seen before. The
        // first refresh just records the id.
        onCloseSearchClick();
      }
      lastStoreId = store.id;
    }
  }

  /**
   * The generated binding wires this to close_search. Clearing the query makes the watcher emit an
   * empty search.
   */
  @OnClick
  public void onCloseSearchClick() {
    searchQueryEdit.setText("");
    hideSoftKeyboard();
  }

  @Override
  public void didReceivedNotification(int id, Object... args) {
    // args[0] must be the presenter that posted the notification, and notifications from any other
    // presenter are ignored.
    if (id == NotificationCenter.orderMakerStoreChanged || id == NotificationCenter.orderMakerOrderChanged || id == NotificationCenter.orderMakerStateChanged) {
      Object target = args[0];
      if (target == orderMaker) {
        refreshStoreInfo();
      }
    }
  }

  @Override
  public String getLogTag() {
    return OrderMakerHeaderFragment.class.getSimpleName();
  }

  /**
   * Forwards the final text of each change into searchSubject; the other two callbacks do nothing.
   */
  private class SearchTextWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable s) {
      searchSubject.onNext(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  }
}
