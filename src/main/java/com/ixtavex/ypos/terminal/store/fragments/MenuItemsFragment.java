/*
 * Shows the menu items of the category currently selected in the order maker, as a list on phones
 * and a grid on tablets, and reacts to order changes. onViewCreated builds the view-state
 * controller, reads the search flag and the selected category, and picks a layout manager. It then
 * calls setMenuCategory, which fills a lazily created adapter and switches between the empty and
 * content states. In kiosk builds that call waits until a layout listener has measured the list.
 * ORDER_CHANGED notifications either show loading on tablets or arm a one-shot back stack listener
 * on phones, and onDestroyView removes both listeners.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;
import com.ixtavex.ypos.terminal.store.adapters.MenuItemAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class MenuItemsFragment extends OrderMakerBaseFragment implements NotificationCenter.NotificationObserver {
    /**
     * The currently shown {@link MenuCategory}
     */
    public MenuCategory menuCategory;

    /**
     * Creates a new instance of this fragment.
     *
     * @param searchMode The search flag
     * @return The {@link BaseFragment} instance
     */
    public static BaseFragment newInstance(boolean searchMode) {
        MenuItemsFragment fragment = new MenuItemsFragment();
        Bundle args = new Bundle();

        // The layout ID goes into the arguments under layoutIdArg and the search flag under
        // EXTRA_SEARCH_MODE, which onViewCreated reads back.
        args.putInt("layoutIdArg", R.layout.restaurants_f_menu_items);
        args.putBoolean("EXTRA_SEARCH_MODE", searchMode);
        fragment.setArguments(args);
        return fragment;
    }

    private Button cartButton;

    private RecyclerView recyclerView;

    /**
     * The list's adapter.
     */
    private MenuItemAdapter adapter;

    /**
     * The search flag.
     */
    private boolean searchMode;

    /**
     * A layout listener that is registered only in kiosk builds. It updates the span count of the
     * list whenever the list's measured width changes.
     */
    private Ref<ViewTreeObserver.OnGlobalLayoutListener> layoutListenerHolder;

    /**
     * The view state controller
     */
    private UiStateController viewState;

    /**
     * The back stack listener.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * The {@link OrderMakerContract}
     */
    private OrderMakerContract orderMaker;

    @Override
    protected void onViewBind(View view) {
        cartButton = (Button) findView(R.id.menu_cartButton);
        recyclerView = (RecyclerView) findView(R.id.restaurantMenuItemsList);
        // The cart button only asks the order maker to refresh its totals; whether the button is
        // shown at all is decided in updateToolbar.
        onClick(R.id.menu_cartButton, view1 -> onInventoryClick(view1));
    }

    private void onInventoryClick(View view) {
        orderMaker.refreshTotals();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View loadingView = view.findViewById(R.id.loading_ui);

        // Built before any call to setMenuCategory, which uses it to switch between the empty,
        // loading and content views.
        viewState = new UiStateController.Builder()
                .contentView(view.findViewById(R.id.content_ui))
                .emptyView(view.findViewById(R.id.empty_ui))
                .loadingView(loadingView)
                .build();

        searchMode = getArguments().getBoolean("EXTRA_SEARCH_MODE");
        // The presenter must be fetched before the category, because the selected category comes
        // from it; a null category leaves the title unchanged and later shows the empty view.
        orderMaker = OrderMakerActivity.presenterOf(this);
        menuCategory = orderMaker.getSelectedCategory();

        if (menuCategory != null) getActivity().setTitle(menuCategory.name);

        recyclerView.setHasFixedSize(true);

        // Search mode gets a scroll listener and a header
        if (searchMode) {
            // Only search mode adds the scroll listener and puts an OrderMakerHeaderFragment into
            // header_pane; commitAllowingStateLoss lets the transaction go through even after
            // state has been saved.
            recyclerView.addOnScrollListener(new BaseFragment.ScrollListener());

            BaseFragment headerFragment = OrderMakerHeaderFragment.newInstance();

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.header_pane, headerFragment, headerFragment.getLogTag())
                    .commitAllowingStateLoss();
        }

        if (DeviceUtils.isTablet()) {
            int columns = AppSettings.getTabletMenuItemsColCount();

            // Kiosk tablets set no layout manager here, because the span count depends on the
            // list's measured width; the layout manager and the first setMenuCategory call are
            // deferred to the global layout listener.
            if (BuildFlags.isKiosk()) {
                observeLayoutWidth(loadingView, columns);
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(
                        getActivity(),
                        columns,
                        GridLayoutManager.VERTICAL,
                        false)
                );

                // Adjust bottom margin of the loading view
                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) loadingView.getLayoutParams();

                // Tablets give the loading view a 100dp bottom margin, the same value the kiosk
                // path applies in applyGridLayout.
                layoutParams.bottomMargin = DeviceUtils.dpToPx(100);
                loadingView.setLayoutParams(layoutParams);

                ViewUtils.setupRecyclerView(recyclerView);

                setMenuCategory(menuCategory);
            }
        } else {
            // Phones always use a single vertical column and load the category at once.
            recyclerView.setLayoutManager(new LinearLayoutManager(
                    getActivity(),
                    LinearLayoutManager.VERTICAL,
                    false)
            );

            ViewUtils.setupRecyclerView(recyclerView);

            setMenuCategory(menuCategory);
        }

        // Observe NotificationCenter.ORDER_CHANGED notifications
        observe(this, NotificationCenter.ORDER_CHANGED);
    }

    private void observeLayoutWidth(View loadingView, int columns) {
        // The Ref holders let the listener lambda keep mutable state across calls, since a lambda
        // cannot reassign captured locals; lastWidth starts at 0, so the first positive width
        // always counts as a change.
        Ref<Integer> spanCount = new Ref<>(columns);
        Ref<Integer> lastWidth = new Ref<>(0);

        layoutListenerHolder = new Ref<>(null);
        layoutListenerHolder.value = () -> updateSpanCount(lastWidth, columns, spanCount, loadingView);

        // The listener stays registered while the view lives and runs on every layout pass;
        // onDestroyView removes it.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListenerHolder.value);
    }

    private void updateSpanCount(Ref<Integer> lastWidth, int tabletSpanCount,
                                 Ref<Integer> spanCount, View loadingView) {
        // Compare width values in order to update the list's span count
        int newWidth = recyclerView.getMeasuredWidth();

        // A width of 0 or less means the list has not been measured yet, and an unchanged width
        // needs no new span count.
        if (newWidth <= 0) {
            return;
        } else if (lastWidth.value == newWidth) {
            return;
        }

        lastWidth.value = newWidth;

        // Each column needs at least 140dp. For example, with 4 configured columns and 140dp equal
        // to 280px, a 1000px wide list gives 1000 / 280 = 3, so min(4, 3) = 3 columns.
        int maxSpanCount = recyclerView.getWidth() / DeviceUtils.dpToPx(140);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // A missing layout manager means the grid has never been applied, which is how the first
        // layout is detected; on that pass the grid is applied even if the span count is
        // unchanged.
        boolean itIsFirstLayout = layoutManager == null;
        int newSpanCount = Math.min(tabletSpanCount, maxSpanCount);

        AppLogger.logDebug(
                "MenuItemsFragment",
                "kioskListenerRef newWidth=" + newWidth + " newSpanCount=" + newSpanCount + " itIsFirstLayout=" + itIsFirstLayout
        );

        if (itIsFirstLayout || newSpanCount != spanCount.value) {
            spanCount.value = newSpanCount;

            // The grid is applied in a posted task instead of inside the layout callback: the
            // first time after 1 ms, and on later width changes after 100 ms.
            ThreadUtils.postDelayed(
                    () -> applyGridLayout(spanCount, itIsFirstLayout, loadingView),
                    itIsFirstLayout ? 1 : 100,
                    layoutListenerHolder
            );
        }
    }

    /**
     * Replaces the layout manager with a grid of the current span count. Only on the first call
     * does it also set the loading margin, set up the list and load the category, so these steps
     * happen once.
     */
    private void applyGridLayout(Ref<Integer> spanCount, boolean itIsFirstLayout, View loadingView) {
        recyclerView.setLayoutManager(new GridLayoutManager(
                getActivity(),
                spanCount.value,
                GridLayoutManager.VERTICAL,
                false)
        );

        // Check for first layout attempt
        if (itIsFirstLayout) {
            // Adjust bottom margin of the loading view
            ViewUtils.setBottomMargin(loadingView, DeviceUtils.dpToPx(100));

            ViewUtils.setupRecyclerView(recyclerView);

            setMenuCategory(menuCategory);
        }
    }

    @Override
    protected void updateToolbar(Order order) {
        super.updateToolbar(order);

        // A null order or one without items counts as zero items.
        int orderItemCount = order == null || Utilities.isEmptyCollection(order.orderItems)
                ? 0
                : order.orderItems.size();

        // Change the cart button's state
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) recyclerView.getLayoutParams();

        // Tablets never show the cart button, and the list then has no bottom margin.
        if (orderItemCount == 0 || DeviceUtils.isTablet()) {
            cartButton.setVisibility(View.GONE);

            layoutParams.bottomMargin = 0;
            recyclerView.setLayoutParams(layoutParams);
        } else {
            // The fade-in runs only when the button goes from hidden to visible. The 60dp bottom
            // margin that keeps the list clear of the button is applied only once the fade ends.
            if (cartButton.getVisibility() == View.GONE) {
                cartButton.setVisibility(View.VISIBLE);
                cartButton.setAlpha(0f);
                cartButton.animate()
                        .alpha(1f)
                        .withEndAction(() -> applyCartMargin(layoutParams))
                        .start();
            }

            // The text is the shopping_cart string followed by the result of formatTotal in
            // parentheses, and it is refreshed on every call.
            cartButton.setText(getString(R.string.shopping_cart) + " (" + formatTotal(order) + ")");
        }
    }

    private void applyCartMargin(FrameLayout.LayoutParams layoutParams) {
        layoutParams.bottomMargin = DeviceUtils.dpToPx(60);
        recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * Updates the associated adapter
     *
     * @param menuItem The {@link MenuItem}
     */
    public void updateMenuItem(MenuItem menuItem) {
        // Until the first non-empty category is set the adapter is null, so the update is dropped.
        if (adapter != null) adapter.updateMenuItem(menuItem);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Remove back stack listener
        if (backStackListener != null) {
            // This listener exists only if an ORDER_CHANGED arrived on a phone and the fragment
            // had not yet come back to the top.
            getBaseActivity().getSupportFragmentManager()
                    .removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }

        ViewTreeObserver observer = recyclerView.getViewTreeObserver();

        // The layout listener is set only on kiosk tablets, so the holder may be null; removal
        // also requires a live observer.
        if (observer.isAlive() && layoutListenerHolder != null && layoutListenerHolder.value != null) {
            observer.removeGlobalOnLayoutListener(layoutListenerHolder.value);
            layoutListenerHolder = null;
        }
    }

    /**
     * Sets a new category for the associated adapter
     *
     * @param menuCategory The {@link MenuCategory}
     */
    public void setMenuCategory(MenuCategory menuCategory) {
        // In subcategory mode the item animator is turned off, so swapping item lists is not
        // animated.
        if (AppSettings.isSubcategoryUiOrderMaker()) {
            recyclerView.setItemAnimator(null);
        }

        this.menuCategory = menuCategory;

        // A null category or one without items shows the empty view; in subcategory mode the
        // adapter is also emptied so that old items do not stay behind it.
        if (menuCategory == null || menuCategory.menuItems.isEmpty()) {
            if (AppSettings.isSubcategoryUiOrderMaker() && adapter != null) {
                adapter.setMenuItems(new ArrayList<>());
            }

            viewState.showEmpty();
        } else {
            // The adapter is created once, with stable IDs, and later calls only swap its items.
            if (adapter == null) {
                adapter = new MenuItemAdapter(
                        getActivity(),
                        OrderMakerActivity.presenterOf(this),
                        this
                );
                adapter.setHasStableIds(true);

                recyclerView.setAdapter(adapter);
            }

            adapter.setMenuItems(menuCategory.menuItems);

            // In subcategory mode a hidden list is made visible at alpha 0 and the content state
            // follows after 32 ms; otherwise content is shown at once.
            if (AppSettings.isSubcategoryUiOrderMaker() && recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAlpha(0f);
                ThreadUtils.postDelayed(this::showContent, 32);
            } else {
                viewState.showContent();
            }
        }
    }

    private void showContent() {
        viewState.showContent();
    }

    // region >> NOTIFICATION OBSERVER << //

    /**
     * Notifies this class that an event occurred.
     *
     * @param notificationId The notification ID
     * @param args           The notification arguments
     */
    @Override
    public void didReceivedNotification(int notificationId, Object... args) {
        if (notificationId == NotificationCenter.ORDER_CHANGED) {
            // Only changes to this fragment's own order maker count, compared by identity with the
            // first argument.
            if (args[0] == getOrderMaker()) {
                // On tablets the list is cleared and the loading view stays up until a new
                // category is set.
                if (DeviceUtils.isTablet()) {
                    if (adapter != null) {
                        adapter.setMenuItems(Collections.emptyList());
                    }

                    // Show loading view
                    viewState.showLoading();
                } else {
                    FragmentManager fm = getBaseActivity().getSupportFragmentManager();

                    // Observe back stack changes in order to discard this fragment automatically
                    if (backStackListener == null) {
                        backStackListener = () -> onBackStackChanged(fm);
                        fm.addOnBackStackChangedListener(backStackListener);
                    }
                }
            }
        }
    }

    private void onBackStackChanged(FragmentManager fm) {
        // Once the fragment is back on top, it removes its listener and posts goBack, so it leaves
        // by itself after the order changed while it was covered. Posting keeps the back press out
        // of the back stack callback.
        if (fm.findFragmentById(R.id.fragmentContainer) == this) {
            fm.removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;

            ThreadUtils.post(this::goBack);
        }
    }

    private void goBack() {
        getBaseActivity().onBackPressed();
    }

    /**
     * @return The search flag
     */
    public boolean isSearchMode() {
        return searchMode;
    }

    // endregion

    // region >> INHERITED FROM BASE FRAGMENT << //

    @Override
    public String getLogTag() {
        return "MenuItemsFragment";
    }

    // endregion
}
