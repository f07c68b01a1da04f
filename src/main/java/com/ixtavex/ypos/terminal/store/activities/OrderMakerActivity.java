/*
 * Runs the order-editing screen and serves as the view that OrderMakerPresenter calls back into.
 * The presenter is built from the order, new order type and dine-in table carried by the intent,
 * or from the order saved on rotation. On tablets the screen is a fixed set of panes (cart,
 * header, category and item lists), and detail fragments for modifiers, customers and gift cards
 * are laid over the menu panes in fragmentContainer; on phones each screen is pushed onto the back
 * stack instead. A tablet bottom panel of shared DialogOptions buttons is rebuilt by
 * updateBottomPanel whenever the order emits, totals refresh or the shown fragment changes. The
 * latest emitted order is kept so that onSaveInstanceState can store it and setupPresenter can
 * read it back.
 */
package com.ixtavex.ypos.terminal.store.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.LabeledValue;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.FragmentNavigator;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.sup.CheckoutParams;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.order.ChangeFromDialogShower;
import com.ixtavex.ypos.terminal.order.DeliveryZoneDialogShower;
import com.ixtavex.ypos.terminal.order.DiscountDialogShower;
import com.ixtavex.ypos.terminal.order.EditCustomerDialogShower;
import com.ixtavex.ypos.terminal.order.EditNotesDialogShower;
import com.ixtavex.ypos.terminal.order.PartySizeDialogShower;
import com.ixtavex.ypos.terminal.order.StoreListener;
import com.ixtavex.ypos.terminal.order.StoreSelectionPresenter;
import com.ixtavex.ypos.terminal.order.adapters.CardListAdapter;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFloorplanFragment;
import com.ixtavex.ypos.terminal.order.fragments.FindCustomerFragment;
import com.ixtavex.ypos.terminal.order.fragments.RichCustomerFragment;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.OrderMakerPresenter;
import com.ixtavex.ypos.terminal.store.OrderMakerView;
import com.ixtavex.ypos.terminal.store.SeatTransferDialog;
import com.ixtavex.ypos.terminal.store.AmountInputDialog;
import com.ixtavex.ypos.terminal.store.PriceOverrideDialog;
import com.ixtavex.ypos.terminal.store.fragments.MenuCategoriesFragment;
import com.ixtavex.ypos.terminal.store.fragments.MenuItemsFragment;
import com.ixtavex.ypos.terminal.store.fragments.ModifiersPhoneFragment;
import com.ixtavex.ypos.terminal.store.fragments.ModifiersTabletFragment;
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment;
import com.ixtavex.ypos.terminal.store.fragments.OrderMakerHeaderFragment;
import com.ixtavex.ypos.terminal.store.fragments.ShoppingCartFragment;
import com.ixtavex.ypos.terminal.store.misc.EgaisIdScanDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

/**
 * Implements OrderMakerView for the presenter and, on tablets only, observes
 * NotificationCenter.REFRESH_TOTALS to rebuild the bottom panel.
 */
public class OrderMakerActivity extends DrawerActivity
        implements NotificationCenter.NotificationObserver, OrderMakerView {

    private final static String LOG_TAG = "OrderMakerActivity";

    /**
     * Bottom-panel buttons, created once in onCreate and reused; getImageLoader rewrites their
     * cancelable, title, icon and count fields on each rebuild instead of making new objects, so
     * identity lookups such as actions.remove(startDoneAction) keep working.
     */
    private DialogOptions checkoutAction;
    private DialogOptions clearAction;
    private DialogOptions voidAction;
    private DialogOptions printAction;
    private DialogOptions kitchenAction;
    private DialogOptions startDoneAction;
    private DialogOptions bySeatsAction;
    private DialogOptions changeSeatAction;
    private DialogOptions guestCountAction;
    private DialogOptions noSeatsAction;
    private DialogOptions giftCardAction;
    private DialogOptions openAlcoholAction;

    /**
     * Set only in createContentFragment and only on phones; on tablets it is still false when
     * setupPresenter passes it to the presenter.
     */
    private boolean isRetail;
    /**
     * True after a detail fragment has taken over the bottom panel, so the checkout button is
     * added again once the normal panel comes back.
     */
    private boolean actionsDirty;

    /**
     * True while a non-empty search result has collapsed the tablet category panes; showMenuItems
     * uses it to switch only on a change, and showCustomerDialog checks it before showing the
     * categories separator again.
     */
    private boolean menuHidden;

    /**
     * Looked up only on tablets, so these stay null on phones and the code that touches them must
     * run only in tablet branches.
     */
    private View menuCategoriesSeparator;
    private View rootCategoriesSeparator;
    private View headerSeparator;

    /**
     * Lets setupPresenter, which takes no arguments, read the order that onSaveInstanceState
     * stored under EXTRA_ORDER.
     */
    private Bundle savedBundle;
    /**
     * Last order emitted by the presenter; null until the first emission, in which case
     * onSaveInstanceState stores nothing.
     */
    private Order order;
    /**
     * Created once in setupPresenter; fragments reach it through presenterOf.
     */
    OrderMakerContract presenter;

    /**
     * Lets fragments shared with the kiosk screen find their presenter; any host activity other
     * than these two fails the cast with a ClassCastException.
     */
    public static OrderMakerContract presenterOf(final BaseFragment fragment) {
        FragmentActivity activity = fragment.requireActivity();
        if (activity instanceof KioskOrderMakerActivity) {
            return ((KioskOrderMakerActivity) activity).getPresenter();
        } else {
            return ((OrderMakerActivity) activity).presenter;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Stored before super.onCreate so that it is already set when setupPresenter runs below.
        savedBundle = savedInstanceState;
        super.onCreate(savedInstanceState);

        // The presenter has to exist before the subscriptions and button definitions below, since
        // all of them query it.
        setupPresenter();

        // Keeps the order field current for onSaveInstanceState; errors are only logged.
        addSubscription(presenter.getOrderObservable().subscribe(this::setOrder, AppLogger::logException));

        if (DeviceUtils.isTablet()) {
            // ADJUST_NOTHING keeps the fixed tablet panes from resizing when the keyboard opens,
            // and STATE_HIDDEN keeps the keyboard closed on entry.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // The separators must be found before setupTabletLayout, which reads and changes their
            // layout params.
            menuCategoriesSeparator = findViewById(R.id.separator_under_categories);
            headerSeparator = findViewById(R.id.separator_under_header);
            rootCategoriesSeparator = findViewById(R.id.separator_root_menu_categories);

            setupTabletLayout();

            BaseFragment leftPane = ShoppingCartFragment.newInstance();
            BaseFragment header = OrderMakerHeaderFragment.newInstance();
            BaseFragment categories = MenuCategoriesFragment.newInstance(null, false);
            BaseFragment items = MenuItemsFragment.newInstance(false);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // The root category pane exists only in the subcategory UI; setupTabletLayout makes
            // its container visible and shifts the other panes to the right of it.
            if (AppSettings.isSubcategoryUiOrderMaker()) {
                BaseFragment rootCategories = MenuCategoriesFragment.newInstance(MenuCategoriesFragment.CategoriesMode.ROOT, false);
                transaction.replace(R.id.root_menu_categories, rootCategories, rootCategories.getLogTag());
            }

            transaction.replace(R.id.left_pane, leftPane, leftPane.getLogTag());
            transaction.replace(R.id.header_pane, header, header.getLogTag());
            transaction.replace(R.id.menu_categories, categories, categories.getLogTag());
            transaction.replace(R.id.menu_items, items, items.getLogTag());

            // Drops whatever fragmentContainer holds, so the tablet opens on the menu panes rather
            // than on a leftover detail fragment.
            Fragment fragmentToRemove = fragmentManager.findFragmentById(R.id.fragmentContainer);
            if (fragmentToRemove != null) {
                transaction.remove(fragmentToRemove);
            }

            transaction.commit();
        }

        // Delivery orders label this button Next, all other order types Checkout;
        // getCheckoutAction picks its label the same way.
        checkoutAction = new DialogOptions(
                getString(presenter.getOrderType() == OrderType.DELIVERY
                        ? R.string.next
                        : R.string.checkout),
                null, 0, this::onCheckout, false);
        // This starts as isReadOnly, while updateBottomPanel compares it with its negation (the
        // button is enabled while the order can be edited). On a tablet, the first panel refresh
        // therefore always finds a difference and adds the checkout button, even with actionsDirty
        // still false.
        checkoutAction.cancelable = presenter.isReadOnly();

        clearAction = new DialogOptions(
                getString(R.string.clear),
                null, R.drawable.ic_clear_bp, this::onClear);

        voidAction = new DialogOptions(getString(R.string.str_void),
                null, R.drawable.ic_void_bp, this::onVoid);

        // The last argument is the order's printPreorderCount, or 0 without an order;
        // getImageLoader rewrites the same value into styleRes on every rebuild.
        printAction = new DialogOptions(getString(R.string.print),
                null, R.drawable.ic_print_bp, this::onPrint,
                presenter.getOrder() != null ? presenter.getOrder().printPreorderCount : 0);

        kitchenAction = new DialogOptions(getString(R.string.kitchen),
                null, R.drawable.ic_print_bp, this::onKitchen);

        // Empty title and no icon here; getImageLoader fills in Start or Done and the matching
        // icon from the order status before listing it.
        startDoneAction = new DialogOptions("", null, 0, this::onOrderNotes);

        bySeatsAction = new DialogOptions(getString(R.string.by_seats),
                null, R.drawable.ic_by_seats_24_bp, this::onBySeats);

        guestCountAction = new DialogOptions(getString(R.string.guest_count),
                null, R.drawable.ic_party_size_24, this::onGuestCount);

        noSeatsAction = new DialogOptions(getString(R.string.no_seats),
                null, R.drawable.ic_without_seats_24_pb, this::onNoSeats);

        changeSeatAction = new DialogOptions(getString(R.string.change_as_modify),
                null, R.drawable.ic_change_seat_24_bp, this::onChangeSeat);

        giftCardAction = new DialogOptions(getString(R.string.gift_card),
                null, R.drawable.ic_gift_card_bp, this::onGiftCard);

        openAlcoholAction = new DialogOptions(getString(R.string.open_alcohol_short),
                null, R.drawable.ic_wine_bp, this::onOpenAlcohol);

        if (DeviceUtils.isTablet()) {
            // Moves the drawer content down by the status bar height, since no toolbar is passed
            // to setupDrawer on tablets.
            drawerLayout.getChildAt(0).setPadding(0, DeviceUtils.statusBarHeight, 0, 0);
            setupDrawer((Toolbar) null);

            // First panel build, made for whatever fragmentContainer holds at this point.
            updateBottomPanel((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));

            // A second, tablet-only subscription to the same observable, so that every emitted
            // order rebuilds the bottom panel; REFRESH_TOTALS notifications do the same through
            // refreshTotals.
            addSubscription(presenter.getOrderObservable().subscribe(this::onOrderUpdated));
            observe(this, NotificationCenter.REFRESH_TOTALS);
        }

    }

    private void setOrder(Order order) {
        this.order = order;
    }

    private void onCheckout(DialogInterface dialogInterface) {
        presenter.showCheckout();
    }

    /**
     * Asks for confirmation first; presenter.resetOrder runs only when the user confirms.
     */
    private void onClear(DialogInterface dialogInterface) {
        processDialog(AlertDialogHelper
                .showConfirmDialogById(this, R.string.clear_order_question,
                        this::clearOrder, null));
    }

    private void clearOrder() {
        presenter.resetOrder();
    }

    /**
     * Same confirm-then-act pattern as onClear, ending in presenter.closeOrder.
     */
    private void onVoid(DialogInterface dialogInterface) {
        processDialog(AlertDialogHelper
                .showConfirmDialogById(this, R.string.void_order_question,
                        this::voidOrder, null));
    }

    private void voidOrder() {
        presenter.closeOrder();
    }

    /**
     * Printing and the kitchen send both pass through checkTableNotSetAndExecute, which hands the
     * action to presenter.runAction instead of calling it directly.
     */
    private void onPrint(DialogInterface dialogInterface) {
        checkTableNotSetAndExecute(this::sendToPrinter);
    }

    private void sendToPrinter() {
        presenter.printOrder();
    }

    private void onKitchen(DialogInterface dialogInterface) {
        checkTableNotSetAndExecute(this::sendToKitchen);
    }

    private void sendToKitchen() {
        presenter.sendToKitchen();
    }

    /**
     * Handler of the Start/Done button; it calls presenter.showTax.
     */
    private void onOrderNotes(DialogInterface dialogInterface) {
        presenter.showTax();
    }

    /**
     * Writes by-seats mode to AppSettings, so the choice outlives this screen, then selects seat 1
     * and rebuilds the bottom panel.
     */
    private void onBySeats(DialogInterface dialogInterface) {
        AppSettings.setBySeatsMode(true);
        presenter.selectSeat(presenter.getSeatByNumber(1));
        refreshTotals();
    }

    /**
     * Handler of the guest-count button, which getImageLoader lists only while
     * presenter.isSearchActive is true.
     */
    private void onGuestCount(DialogInterface dialogInterface) {
        presenter.resetFilters();
    }

    /**
     * Reverse of onBySeats: clears the by-seats setting and the seat selection, then rebuilds the
     * panel.
     */
    private void onNoSeats(DialogInterface dialogInterface) {
        AppSettings.setBySeatsMode(false);
        presenter.resetSeatSelection();
        refreshTotals();
    }

    private void onChangeSeat(DialogInterface dialogInterface) {
        presenter.showSeatPicker();
    }

    /**
     * Opens the GiftCardOpsFragment by way of showProgress.
     */
    private void onGiftCard(DialogInterface dialogInterface) {
        showProgress();
    }

    /**
     * Opens the EgaisIdScanDialog by way of showEmptyState.
     */
    private void onOpenAlcohol(DialogInterface dialogInterface) {
        showEmptyState();
    }

    @Override
    protected int getLayoutResId() {
        return (DeviceUtils.isTablet())
                ? R.layout.order_maker_a_tablet
                : R.layout.main_a_without_toolbar;
    }

    /**
     * Resizes the tablet panes from two settings. More than one category row makes the categories
     * pane taller and moves the items pane and its separator down; the subcategory UI moves all
     * three right by the root pane width. Margins are added to those inflated from the layout, so
     * this has to run only once per inflated layout.
     */
    private void setupTabletLayout() {
        if (DeviceUtils.isPhone()) return;

        View menuCategories = findViewById(R.id.menu_categories);
        View rootMenuCategories = findViewById(R.id.root_menu_categories);
        View menuItems = findViewById(R.id.menu_items);

        boolean hasMultipleRowsMenuCategories = AppSettings.getTabletMenuCategoriesRowCount() > 1;
        Resources resources = getResources();
        FrameLayout.LayoutParams menuCategoriesParams =
                (FrameLayout.LayoutParams) menuCategories.getLayoutParams();
        FrameLayout.LayoutParams menuCategoriesSeparatorParams =
                (FrameLayout.LayoutParams) menuCategoriesSeparator.getLayoutParams();
        FrameLayout.LayoutParams menuItemsParams =
                (FrameLayout.LayoutParams) menuItems.getLayoutParams();

        if (hasMultipleRowsMenuCategories) {
            menuCategoriesParams.height =
                    resources.getDimensionPixelSize(R.dimen.order_maker_menu_categories_wide);
            // The chained assignment gives the items pane and the separator the same top margin,
            // the wide variant from getTabletMenuItemsMarginTop.
            menuItemsParams.topMargin = menuCategoriesSeparatorParams.topMargin =
                    getTabletMenuItemsMarginTop();
        }

        if (AppSettings.isSubcategoryUiOrderMaker()) {
            int rootCategoriesWidth = resources.getDimensionPixelSize(R.dimen.order_maker_menu_root_categories_width);
            // For example, a root pane 120 px wide turns a left margin of 0 into 120, placing the
            // categories just right of the root pane.
            menuCategoriesParams.leftMargin += rootCategoriesWidth;
            menuCategoriesSeparatorParams.leftMargin += rootCategoriesWidth;
            menuItemsParams.leftMargin += rootCategoriesWidth;

            rootCategoriesSeparator.setVisibility(View.VISIBLE);
            rootMenuCategories.setVisibility(View.VISIBLE);
        }

        // The edited params are set back on each view so that it lays out again with the new size
        // and margins.
        menuCategories.setLayoutParams(menuCategoriesParams);
        menuItems.setLayoutParams(menuItemsParams);
        menuCategoriesSeparator.setLayoutParams(menuCategoriesSeparatorParams);
    }

    /**
     * Ignores the emitted order and rebuilds from the fragment that fragmentContainer holds now.
     */
    private void onOrderUpdated(Order order) {
        updateBottomPanel((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
    }

    /**
     * Tablet only. A null, detached or viewless fragment, or the phone modifiers or cart fragment,
     * gets the normal panel: the main slot holds checkout, or Start/Done in waiter mode, and the
     * side list holds the getImageLoader buttons. Any other fragment gets a Cancel plus confirm
     * pair in the main slot, sized and offset to fit that fragment's layout.
     */
    public void updateBottomPanel(BaseFragment fragment) {
        if (!DeviceUtils.isTablet()) return;

        if (fragment == null ||
                fragment instanceof ModifiersPhoneFragment ||
                !fragment.hasView() ||
                !fragment.isAdded() ||
                fragment instanceof ShoppingCartFragment) {
            List<DialogOptions> actions = getImageLoader();

            if (AppSettings.isWaiterMode()) {
                List<DialogOptions> waiterActions = new ArrayList<>(1);
                // remove succeeds only if getImageLoader listed Start/Done (presenter.isEditing),
                // so in waiter mode that button moves from the side list to the main slot and
                // never shows twice; otherwise the main slot gets an empty list.
                if (actions.remove(startDoneAction)) waiterActions.add(startDoneAction);
                addBottomPanelItems(waiterActions, 0, -2);
            } else {
                boolean cancelable = !presenter.isReadOnly();
                // The checkout button is re-added only when its cancelable flag no longer matches
                // this, or when a detail fragment replaced the panel in between
                // (actionsDirty). Otherwise the earlier button stays as is.
                if (checkoutAction != null &&
                        (checkoutAction.cancelable != cancelable || actionsDirty)) {
                    actionsDirty = false;
                    checkoutAction.cancelable = cancelable;

                    List<DialogOptions> mainActions = new ArrayList<>(1);
                    mainActions.add(checkoutAction);
                    addBottomPanelItems(mainActions, 0, -2);
                }
            }

            setBottomPanelItems(actions, true);
        } else {
            // Marks the panel as taken over, so the next normal rebuild adds the checkout button
            // again even if its enabled state did not change.
            actionsDirty = true;

            List<DialogOptions> options = new ArrayList<>(0);

            // Cancel leads to showCustomerDialog, which on tablets removes the detail fragments
            // and shows the menu panes again.
            DialogOptions cancelOption = new DialogOptions(getString(R.string.cancel_button_text),
                    null, 0, this::onCancel, true);

            Resources resources = getResources();

            if (fragment instanceof RichCustomerFragment ||
                    fragment instanceof FindCustomerFragment) {
                Customer selectedCustomer = presenter.getCustomer();
                boolean isRichFragment = fragment instanceof RichCustomerFragment;

                List<DialogOptions> actions = new ArrayList<>();
                actions.add(cancelOption);

                // When the open rich customer is already the order's customer, the second button
                // reads Reselect and goes through onFindCustomer to closeOrderScreen, which opens
                // FindCustomerFragment; otherwise it reads Select.
                if (isRichFragment &&
                        selectedCustomer != null &&
                        ((RichCustomerFragment) fragment).getCustomerId().equals(selectedCustomer.customerId)) {
                    actions.add(new DialogOptions(getString(R.string.reselect), null, 0,
                            this::onFindCustomer, true));
                } else {
                    actions.add(new DialogOptions(getString(R.string.select), null, 0,
                            dialogInterface -> selectCustomer(isRichFragment, fragment, dialogInterface),
                            isRichFragment));
                }

                if (isRichFragment) {
                    // Only the rich customer screen fills the side list; for the other detail
                    // fragments it is set empty below.
                    options.addAll(((RichCustomerFragment) fragment).getMoreMenuItems());
                }

                // Offset is half the width left after the cart pane and the customer's left
                // column; for example, a 1280 px screen with a 400 px pane and a 300 px column
                // gives (1280 - 400 - 300) / 2 = 290.
                addBottomPanelItems(actions, 0, (DeviceUtils.getScreenSize().x -
                        resources.getDimensionPixelSize(R.dimen.order_maker_left_pane) -
                        resources.getDimensionPixelSize(R.dimen.rich_customer_left_width)) / 2);
            } else if (fragment instanceof ModifiersTabletFragment) {
                ModifiersTabletFragment modifiersTabletFragment = (ModifiersTabletFragment) fragment;
                List<DialogOptions> actions = new ArrayList<>();

                actions.add(cancelOption);
                // Update when an existing order item is being edited, Add for a new one; the flag
                // passed is canFinishSelection, so the button follows the modifier choice being
                // complete.
                actions.add(new DialogOptions(getString(modifiersTabletFragment.isEditing() ? R.string.update : R.string.add),
                        null, 0, dialogInterface -> onAddModifier(modifiersTabletFragment, dialogInterface),
                        modifiersTabletFragment.canFinishSelection()));
                // Same centering as the customer case, but over the modifiers builder's left
                // column and 2 dp less.
                addBottomPanelItems(actions, 0, (DeviceUtils.getScreenSize().x - DeviceUtils.dpToPx(2) -
                        resources.getDimensionPixelSize(R.dimen.order_maker_left_pane) -
                        resources.getDimensionPixelSize(R.dimen.modifiers_builder_left_width)) / 2);
            } else if (fragment instanceof GiftCardOpsFragment) {
                GiftCardOpsFragment cardOpsFragment = (GiftCardOpsFragment) fragment;
                List<DialogOptions> actions = new ArrayList<>();

                actions.add(cancelOption);
                actions.add(new DialogOptions(getString(R.string.ok_button_text), null, 0,
                        dialogInterface -> onOkModifier(cardOpsFragment, dialogInterface),
                        cardOpsFragment.isScreenValid()));

                // A fixed 300 dp pair centered in the space right of the cart pane; at 2x density,
                // 1280 - 400 - 600 gives an offset of 140 px.
                int width = DeviceUtils.dpToPx(300);

                addBottomPanelItems(actions, width,
                        (DeviceUtils.getScreenSize().x - resources.getDimensionPixelSize(R.dimen.order_maker_left_pane) - width) / 2);
            }

            setBottomPanelItems(options, true);
        }
    }

    private void onCancel(DialogInterface dialogInterface) {
        showCustomerDialog();
    }

    private void onFindCustomer(DialogInterface dialogInterface) {
        closeOrderScreen();
    }

    /**
     * Only the rich customer screen reacts; for FindCustomerFragment this handler does nothing.
     */
    private static void selectCustomer(boolean isRichFragment, BaseFragment fragment,
                                       DialogInterface dialogInterface) {
        if (isRichFragment) {
            ((RichCustomerFragment) fragment).refreshCustomer();
        }
    }

    private static void onAddModifier(ModifiersTabletFragment modifiersTabletFragment,
                                      DialogInterface dialogInterface) {
        modifiersTabletFragment.submitOrderItem();
    }

    private static void onOkModifier(GiftCardOpsFragment giftCardFragment,
                                     DialogInterface dialogInterface) {
        giftCardFragment.submit();
    }

    /**
     * Opens FindCustomerFragment: over the menu panes on tablets, or on phones after popping the
     * top screen at once so that Back does not return to it.
     */
    @Override
    public void closeOrderScreen() {
        BaseFragment resultFragment = FindCustomerFragment.newInstance();
        if (DeviceUtils.isTablet()) {
            showFullScreenFragment(resultFragment);
            showFragment(resultFragment);
        } else {
            getSupportFragmentManager().popBackStackImmediate();
            showFragmentWithTag(resultFragment, resultFragment.getLogTag());
        }
    }

    /**
     * Takes the order from the saved state first and from the intent's EXTRA_ORDER otherwise. The
     * launching intent must carry extras, since they are read without a null check. A second call
     * logs an error but still replaces the presenter.
     */
    protected void setupPresenter() {
        if (presenter != null) AppLogger.logError(LOG_TAG, "setupPresenter called twice!");

        String savedOrderJson = null;
        if (savedBundle != null) {
            savedOrderJson = savedBundle.getString("EXTRA_ORDER");
        }

        Bundle extras = getIntent().getExtras();

        Order order = JsonUtils.fromJson(TextUtils.isEmpty(savedOrderJson) ?
                        extras.getString("EXTRA_ORDER") : savedOrderJson,
                Order.class);

        OrderType newOrderType = JsonUtils.fromJson(
                extras.getString("EXTRA_NEW_ORDER_TYPE"), OrderType.class);

        // A table is attached only when its JSON is non-empty, and its floorplan comes from the
        // separate EXTRA_FLOORPLAN extra.
        FloorTable table = null;
        String tableJson = extras.getString("EXTRA_TABLE_FOR_DINE_IN", null);
        if (!Utilities.isEmptyText(tableJson)) {
            table = JsonUtils.fromJson(tableJson, FloorTable.class);
            table.floorplan = JsonUtils.fromJson(
                    extras.getString("EXTRA_FLOORPLAN", null), FloorPlan.class);
        }

        presenter = new OrderMakerPresenter(this, order, newOrderType, table, isRetail);
    }

    /**
     * Store loading is anchored on the active fragment, which is the cart pane on tablets.
     */
    @Override
    public void showOrderEvent(StoreListener listener) {
        new StoreSelectionPresenter(listener, getActiveFragment()).loadStores();
    }

    /**
     * Search results are wrapped in an unnamed MenuCategory and selected like any category, so
     * they reach the items list by the same path. For example, a non-empty label while menuHidden
     * is false hides the category panes and raises the items pane to just below the header.
     */
    @Override
    public void showMenuItems(LabeledValue<List<MenuItem>> searchResult) {
        // on tablets the category panes are hidden while a non-empty result is shown
        if (DeviceUtils.isTablet()) {
            if (searchResult.isLabelEmpty() && menuHidden) {
                findViewById(R.id.menu_categories).setVisibility(View.VISIBLE);
                menuCategoriesSeparator.setVisibility(View.VISIBLE);
                ((FrameLayout.LayoutParams) findViewById(R.id.menu_items).getLayoutParams()).topMargin =
                        getTabletMenuItemsMarginTop();
                if (AppSettings.isSubcategoryUiOrderMaker()) {
                    findViewById(R.id.root_menu_categories).setVisibility(View.VISIBLE);
                }
                menuHidden = false;
            } else if (!searchResult.isLabelEmpty() && !menuHidden) {
                findViewById(R.id.menu_categories).setVisibility(View.GONE);
                menuCategoriesSeparator.setVisibility(View.GONE);
                View menuItems = findViewById(R.id.menu_items);
                FrameLayout.LayoutParams menuItemsParams =
                        (FrameLayout.LayoutParams) menuItems.getLayoutParams();
                menuItemsParams.topMargin =
                        getResources().getDimensionPixelSize(R.dimen.order_maker_tablet_header_height);
                menuItems.setLayoutParams(menuItemsParams);
                if (AppSettings.isSubcategoryUiOrderMaker()) {
                    findViewById(R.id.root_menu_categories).setVisibility(View.GONE);
                }
                menuHidden = true;
            }
        }
        presenter.selectCategory(new MenuCategory(null, null, null, searchResult.value, null, 0, null, false));
    }

    /**
     * Opens the floorplan as a selection dialog and preselects the current table's id when the
     * order has a table.
     */
    @Override
    public void setButtonsEnabled(boolean showOrders, boolean allowChange) {
        FloorTable table = presenter.getFloorTable();
        BaseFragment fragment = ActiveOrdersFloorplanFragment.newInstance(
                ActiveOrdersFloorplanFragment.ActiveOrdersMode.DIALOG_SELECT,
                showOrders, table != null ? table.tableId : null, true, allowChange);
        fragment.show(getSupportFragmentManager(), fragment.getLogTag());
    }

    /**
     * On tablets, or on a phone whose items list is in search mode, the existing lists are updated
     * in place; on other phones a new MenuItemsFragment is pushed.
     */
    @Override
    public void showCategory(MenuCategory menuCategory) {
        MenuItemsFragment fragment = (MenuItemsFragment) findFragmentByTag("MenuItemsFragment");
        if (DeviceUtils.isTablet() || (fragment != null && fragment.isSearchMode())) {
            if (fragment != null) {
                fragment.setMenuCategory(menuCategory);
            }
            // update categories if necessary
            MenuCategoriesFragment menuCategoriesFragment =
                    (MenuCategoriesFragment) findFragmentByTag("MenuCategoriesFragment");
            if (menuCategoriesFragment != null) menuCategoriesFragment.refreshAdapter();

            MenuCategoriesFragment rootMenuCategoriesFragment =
                    (MenuCategoriesFragment) findFragmentByTag("RootMenuCategoriesFragment");
            if (rootMenuCategoriesFragment != null) {
                rootMenuCategoriesFragment.refreshAdapter();
            }
        } else {
            BaseFragment fragmentToShow = MenuItemsFragment.newInstance(false);
            pushFragment(fragmentToShow);
        }
    }

    @Override
    public void showCheckoutDialog() {
        // nothing here
    }

    /**
     * Returns to the menu. On tablets the detail fragments are removed and the panes shown with
     * commitAllowingStateLoss, so this also works after state is saved. showFragment(null) clears
     * the cart selection and hides both separators, which is why they are shown again after it. On
     * phones it pops back to the items list, or clears the whole back stack if there is none.
     */
    @Override
    public void showCustomerDialog() {
        if (DeviceUtils.isTablet()) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right,
                    R.anim.slide_from_right, R.anim.slide_to_left);
            hideAllFragments(transaction);

            transaction.show(findFragmentByTag("OrderMakerHeaderFragment"));
            transaction.show(findFragmentByTag("MenuCategoriesFragment"));
            showFragment(transaction, "RootMenuCategoriesFragment");
            transaction.show(findFragmentByTag("MenuItemsFragment"));
            if (AppSettings.isSubcategoryUiOrderMaker()) {
                rootCategoriesSeparator.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();
            showFragment((BaseFragment) null);
            if (!menuHidden) {
                menuCategoriesSeparator.setVisibility(View.VISIBLE);
            }
            headerSeparator.setVisibility(View.VISIBLE);
        } else {
            BaseFragment fragment = getCurrentFragment();
            // Already on the items list, so there is nothing to undo.
            if (fragment instanceof MenuItemsFragment) return;

            if (presenter.isCartOpen()) {
                // While the cart is open, the phone modifiers screen is simply popped. Other
                // screens go through showDeliveryZones.
                if (fragment instanceof ModifiersPhoneFragment) {
                    popBackStack();
                    return;
                }
                showDeliveryZones();
                return;
            }

            if (findFragment("MenuItemsFragment") != null) {
                popBackStackTo("MenuItemsFragment");
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();

                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // Popping the first entry inclusively empties the whole back stack and leaves
                    // the base content fragment.
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
    }

    /**
     * Removes rather than hides the detail fragments, only inside the caller's transaction; the
     * caller commits. The tags must match the getLogTag values used when they were added.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        removeFragment(findFragmentByTag("ModifiersPhoneFragment"), transaction);
        removeFragment(findFragmentByTag("ModifiersTabletFragment"), transaction);
        removeFragment(findFragmentByTag("RichCustomerFragment"), transaction);
        removeFragment(findFragmentByTag("FindCustomerFragment"), transaction);
        removeFragment(findFragmentByTag("GiftCardOpsFragment"), transaction);
    }

    private void removeFragment(BaseFragment fragment, FragmentTransaction transaction) {
        if (fragment != null) {
            transaction.remove(fragment);
        }
    }

    @Override
    public void showDeliveryZones() {
        // Depending on isCartOpen, the back stack is unwound or a new cart screen is pushed.
        if (presenter.isCartOpen()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            pushFragment(ShoppingCartFragment.newInstance());
        }
    }

    @Override
    public void showDeliveryZoneDialog(Store store, DeliveryZoneDialogShower.DeliveryZoneSelectionListener listener) {
        new DeliveryZoneDialogShower(listener, getActiveFragment(), store).show();
    }

    /**
     * Starts checkout for the given order through IntentHelper; onActivityResult reacts to
     * RequestCodes.CHECKOUT results.
     */
    @Override
    public void showReceipt(Order order, CheckoutParams params) {
        IntentHelper.startOrderCheckout(this, order, false, false,
                false, null);
    }

    @Override
    public void showError(Throwable error) {
        ErrorHandler.createErrorDialog(error, this);
    }

    @Override
    public void showSubscription(Subscription subscription) {
        addSubscription(subscription);
    }

    /**
     * A new item passes no existing order item; on phones the keyboard is hidden first and the
     * start count passed is 1.
     */
    @Override
    public void showMenuItem(MenuItem menuItem) {
        BaseFragment fragment;
        if (DeviceUtils.isTablet()) {
            fragment = ModifiersTabletFragment.newInstance(menuItem, null);
            showFullScreenFragment(fragment);
            showFragment(fragment);
        } else {
            BaseFragment.hideSoftKeyboard(this);
            fragment = ModifiersPhoneFragment.newInstance(menuItem, null, 1);
            pushFragment(fragment);
        }
    }

    @Override
    public void setItemSelected(OrderItem orderItem, boolean replaceOldItem) {
        new SeatTransferDialog(orderItem, replaceOldItem, this).showTransferDialog();
    }

    @Override
    public void showItemDetails(OrderItem orderItem) {
        new PriceOverrideDialog(this, orderItem).show();
    }

    /**
     * Amount prompt for items sold by a unit. Within 300 ms of the last entered amount or price it
     * retries after 300 ms, repeating until the gap is reached; for example, an entry at 1000 ms
     * and a call at 1100 ms leave the dialog to show at about 1400 ms.
     */
    @Override
    public void showDialogAction(MenuItemSelection selection) {
        if (SystemClock.elapsedRealtime() - lastActionTime < 300) {
            ThreadUtils.postDelayed(() -> retryAmountEntry(selection), 300);
            return;
        }

        // The title ends with the unit's name, and the initial text is the formatted one with a 0
        // appended.
        new AmountInputDialog(this,
                getString(R.string.specify_amount) + ", " + selection.menuItem.getUomSafe().getName(),
                Formatter.formatAmount(BigDecimal.ONE) + "0",
                (decimal) -> onQuantityEntered(selection, decimal),
                OrderMakerActivity::noopCancel, true,
                selection.menuItem.getUomSafe()
        ).show();
    }

    private void retryAmountEntry(MenuItemSelection selection) {
        showDialogAction(selection);
    }

    /**
     * The time is recorded before running the selection, so a following amount or price request
     * waits out the 300 ms gap; any result or error is discarded.
     */
    private void onQuantityEntered(MenuItemSelection selection, BigDecimal decimal) {
        lastActionTime = SystemClock.elapsedRealtime();
        selection.basePrice = decimal;
        presenter.runAfterAction(selection).subscribe(OrderMakerActivity::noopNext, OrderMakerActivity::noopErrorB);
    }

    /**
     * Shared by both amount dialogs; it starts at 0, so the first request always passes the 300 ms
     * check.
     */
    private long lastActionTime;

    /**
     * Price prompt with the same 300 ms gap as showDialogAction; when more than one unit is being
     * added, the title asks for the price of one item, and the result is stored as overridePrice.
     */
    @Override
    public void hideMenuItemSelection(MenuItemSelection selection) {
        if (SystemClock.elapsedRealtime() - lastActionTime < 300) {
            ThreadUtils.postDelayed(() -> retryPriceEntry(selection), 300);
            return;
        }

        new AmountInputDialog(this,
                getString(selection.menuItem.quantity > 1
                        ? R.string.specify_price_for_one_item
                        : R.string.specify_price),
                Formatter.formatAmount(BigDecimal.ONE),
                (decimal) -> onPriceEntered(selection, decimal),
                OrderMakerActivity::noopDismiss, false, null
        ).show();
    }

    private void retryPriceEntry(MenuItemSelection selection) {
        hideMenuItemSelection(selection);
    }

    private void onPriceEntered(MenuItemSelection selection, BigDecimal decimal) {
        lastActionTime = SystemClock.elapsedRealtime();
        selection.overridePrice = decimal;
        presenter.runAfterAction(selection).subscribe(OrderMakerActivity::noopSuccess, OrderMakerActivity::noopErrorA);
    }

    @Override
    public void highlightMenuItem(MenuItem menuItem) {
        // Acts only when the current fragment is the items list.
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof MenuItemsFragment) {
            ((MenuItemsFragment) currentFragment).updateMenuItem(menuItem);
        }
    }

    /**
     * Lists ten course choices, numbered 1 to 10; choosing one passes that number to the presenter
     * through assignCourse.
     */
    @Override
    public void removeItemView(OrderItem orderItem) {
        List<DialogOptions> list = new ArrayList<>();

        for (int i = 1; i <= 10; i++) {
            int course = i; // effectively final
            list.add(new DialogOptions(getString(R.string.course_template, Integer.toString(i)),
                    null, 0, dialogInterface -> assignCourse(orderItem,
                    course, dialogInterface)));
        }

        AlertDialogHelper.showListDialog(list, this, this.getString(R.string.change_course),
                true, null, true, false);

    }

    private void assignCourse(OrderItem orderItem, int course, DialogInterface dialogInterface) {
        // The chosen course number goes to setCourse.
        this.getPresenter().setCourse(orderItem, course);
    }

    /**
     * Reports true until the activity has been destroyed.
     */
    @Override
    public boolean isOnline() {
        return !wasDestroyed();
    }

    /**
     * Schedules a cart refresh on every call, but rebuilds the bottom panel only when loading
     * starts; a missing cart fragment gives null, which selects the normal panel.
     */
    @Override
    public void setLoading(boolean isLoading) {
        if (wasDestroyed()) return;

        ShoppingCartFragment fragment = getCartFragment();
        if (fragment != null) {
            fragment.scheduleRefresh();
        }

        if (isLoading) {
            updateBottomPanel(fragment);
        }
    }

    private ShoppingCartFragment getCartFragment() {
        return (ShoppingCartFragment) findFragmentByTag("ShoppingCartFragment");
    }

    @Override
    public void setSeatNumber(int value) {
        // Shows the value as a toast; showAdjustments passes a string resource id here.
        Toaster.show(this, value);
    }

    /**
     * Closes the screen with RESULT_OK.
     */
    @Override
    public void refreshSeats() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * An empty list shows only a toast. Otherwise each row's callback runs with the dialog before
     * the dialog is dismissed.
     */
    @Override
    public void showAdjustments(List<DialogData> data) {
        if (data.isEmpty()) {
            setSeatNumber(R.string.no_available_actions);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CardListAdapter adapter = new CardListAdapter(this, data);
            builder.setAdapter(adapter, (dialog, item) -> onActionSelected(data, dialog, item));
            AlertDialog dialog = builder.create();
            processDialog(DialogHelper.showDialog(dialog, this));
        }
    }

    @Override
    public void showItemNotes(OrderItem orderItem) {
        // The store's menu tree is loaded first because the order item holds only the menu item's
        // id; the result is handled on the main thread, and errors are shown and logged.
        addSubscription(
                PosAccount.getSession().getMenuCache().getMenuTree(presenter.getStore().id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(menuTree -> openModifiers(orderItem, menuTree),
                                this::showClockError));
    }

    /**
     * Passing the order item opens the modifiers editor for that existing line; items without
     * modifiers get a toast instead.
     */
    private void openModifiers(OrderItem orderItem, MenuCacheTree menuTree) {
        MenuItem menuItem = menuTree.getMenuItemById(orderItem.menuItemId);

        if (menuItem.hasModifiers()) {
            BaseFragment fragment;
            if (DeviceUtils.isTablet()) {
                fragment = ModifiersTabletFragment
                        .newInstance(menuItem, orderItem);
                showFullScreenFragment(fragment);
                showFragment(fragment);
            } else {
                fragment = ModifiersPhoneFragment.newInstance(menuItem, orderItem, 1);

                pushFragment(fragment);
            }
        } else {
            Toaster.showLong(this, R.string.no_modifiers);
        }
    }

    private void showClockError(Throwable error) {
        ErrorHandler.createErrorDialog(error, this);
        AppLogger.logException(error);
    }

    @Override
    public void showItemSplit(OrderItem orderItem) {
        // The notes dialog is anchored on the cart pane on tablets and on the current screen on
        // phones.
        new EditNotesDialogShower(presenter,
                DeviceUtils.isTablet() ? getCartFragment() : getCurrentFragment(),
                orderItem).show();
    }

    public void showMessageRes(int messageRes) {
        Toaster.show(this, messageRes);
    }

    @Override
    public void showToastMessage(String message) {
        // Opens the customer editor prefilled with the message; a saved customer is selected on
        // the presenter, and failures are logged and shown.
        new EditCustomerDialogShower(new EditCustomerDialogShower.CustomerDialogHost() {
            @Override
            public BaseFragment getFragment() {
                return OrderMakerActivity.this.getActiveFragment();
            }

            @Override
            public String getPrefillText() {
                return message;
            }

            @Override
            public void onCustomerSaved(Customer customer) {
                addSubscription(presenter.selectCustomer(customer)
                        .subscribe(this::logSaveSuccess, this::logSaveError));
            }

            private void logSaveSuccess(Object o) {
            }

            private void logSaveError(Throwable throwable) {
                AppLogger.logException(throwable);
                ErrorHandler.createErrorDialog(throwable);
            }
        }).show();
    }

    @Override
    public void runAction(Action0 runnable) {
        // Posted through ThreadUtils rather than shown at once; the confirmation runs the action
        // only when the user agrees.
        ThreadUtils.post(() -> confirmTableNotSet(runnable));
    }

    @Override
    public void showEmptyState() {
        new EgaisIdScanDialog(getActiveFragment()).show();
    }

    @Override
    public void showCategories(List<MenuCategory> subcategories) {
        // Without a categories fragment the new list is dropped and only a warning with its size
        // is logged.
        MenuCategoriesFragment fragment =
                (MenuCategoriesFragment) findFragmentByTag("MenuCategoriesFragment");
        if (fragment != null) {
            fragment.showCategories(subcategories);
        } else {
            AppLogger.logWarn(LOG_TAG, "showSubcategories missing for new list size=" + subcategories.size());
        }
    }

    private int getTabletMenuItemsMarginTop() {
        // Picks the wide margin when the tablet shows more than one row of categories.
        return getResources().getDimensionPixelSize(AppSettings.getTabletMenuCategoriesRowCount() > 1
                ? R.dimen.order_maker_tablet_menu_items_margin_top_wide
                : R.dimen.order_maker_tablet_menu_items_margin_top);
    }

    @Override
    public void setCustomer(Customer customer, boolean noPopupFragment) {
        // On tablets the rich customer screen replaces any detail fragment in fragmentContainer;
        // on phones it is pushed.
        BaseFragment fragment = RichCustomerFragment.newInstance(customer, false, noPopupFragment);
        if (DeviceUtils.isTablet()) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                    R.anim.slide_from_left, R.anim.slide_to_right);
            hideAllFragments(transaction);
            transaction.add(fragmentContainer.getId(), fragment, fragment.getLogTag());
            transaction.commitAllowingStateLoss();
            showFragment(fragment);
        } else {
            pushFragment(fragment);
        }
    }

    @Override
    public void showPaymentError() {
        // Without a customer on the order this opens the customer search, otherwise the rich
        // customer screen with true as its second flag.
        Customer customer = presenter.getCustomer();
        BaseFragment fragment = customer == null
                ? FindCustomerFragment.newInstance()
                : RichCustomerFragment.newInstance(customer, true, false);
        if (DeviceUtils.isTablet()) {
            showFullScreenFragment(fragment);
            showFragment(fragment);
        } else {
            pushFragment(fragment);
        }
    }

    /**
     * item is the row index the adapter reports, so it must stay in line with the order of data.
     */
    private static void onActionSelected(List data, DialogInterface dialog, int item) {
        DialogData popupItem = (DialogData) data.get(item);
        popupItem.getCallback().call(dialog);
        dialog.dismiss();
    }

    @Override
    public BaseFragment getActiveFragment() {
        // On tablets dialogs are always anchored on the cart pane, whatever detail fragment is
        // open.
        if (DeviceUtils.isTablet()) {
            return getCartFragment();
        }

        return getCurrentFragment();
    }

    @Override
    public void refreshOrder() {
        ShoppingCartFragment cartFragment = getCartFragment();
        if (cartFragment != null) {
            cartFragment.updateTableLabel();
        }
    }

    @Override
    public void addToDelivery(rx.SingleSubscriber<? super Object> emitter, AddToDeliveryRequest request) {
        // The dialog shower receives the emitter, so the pending single completes from the dialog.
        new PartySizeDialogShower(getActiveFragment(), emitter, request).show();
    }

    @Override
    public void retryAddToDelivery(rx.SingleSubscriber<? super Object> emitter, AddToDeliveryRequest request) {
        // Passes the order's calculated sum, so the presenter must have an order here.
        new ChangeFromDialogShower(getActiveFragment(), emitter, request,
                presenter.getOrder().getCalculatedSum()).show();
    }

    @Override
    public void showMenu() {
        showMessageRes(R.string.done);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same key that setupPresenter reads from the saved bundle before falling back to the
        // intent.
        if (order != null) outState.putString("EXTRA_ORDER", JsonUtils.toJson(order));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected BaseFragment createContentFragment() {
        // Tablets build their panes in onCreate, so there is no single content fragment.
        if (DeviceUtils.isTablet()) return null;

        if (DeviceUtils.isPhone()) {
            isRetail = getIntent().getExtras().getBoolean("EXTRA_IS_RETAIL", false);
            boolean goForItems = getIntent().getExtras().getBoolean("EXTRA_IS_OPEN_MENU_ITEMS", false);
            String orderJson = getIntent().getExtras().getString("EXTRA_ORDER");
            // For example, an existing order opened without EXTRA_IS_OPEN_MENU_ITEMS starts on the
            // cart; a new order starts on the categories, which get true as their second flag.
            if (isRetail || (!TextUtils.isEmpty(orderJson) && !goForItems)) {
                return ShoppingCartFragment.newInstance();
            }
        }

        return MenuCategoriesFragment.newInstance(null, true);
    }

    /** Phones: the fragment replaces the screen's content and Back returns to the one before. */
    private void pushFragment(BaseFragment fragment) {
        FragmentNavigator.showFragment(this, getSupportFragmentManager(), fragment, R.id.fragmentContainer, true, false);
    }

    /**
     * Hides the keyboard, removes any detail fragment and hides the four menu panes before adding
     * the new one. The panes are hidden rather than removed so that showCustomerDialog can show
     * them again as they were. Callers follow up with showFragment to update the cart selection
     * and the panel.
     */
    private void showFullScreenFragment(BaseFragment fragment) {
        BaseFragment.hideSoftKeyboard(this);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                R.anim.slide_from_left, R.anim.slide_to_right);
        hideAllFragments(transaction);
        hideFragment(transaction, "OrderMakerHeaderFragment");
        hideFragment(transaction, "MenuCategoriesFragment");
        hideFragment(transaction, "RootMenuCategoriesFragment");
        hideFragment(transaction, "MenuItemsFragment");
        if (AppSettings.isSubcategoryUiOrderMaker()) {
            rootCategoriesSeparator.setVisibility(View.GONE);
        }
        transaction.add(fragmentContainer.getId(), fragment, fragment.getLogTag());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Tells the cart which row to select: the fragment's tag, the order item id with modifiers set
     * to true when an existing item's modifiers are being edited, or the fixed dummy string when
     * no fragment is given. It then rebuilds the panel for that fragment.
     */
    public void showFragment(BaseFragment fragment) {
        menuCategoriesSeparator.setVisibility(View.GONE);
        headerSeparator.setVisibility(View.GONE);
        ShoppingCartFragment cartFragment = getCartFragment();
        if (cartFragment != null) {
            String message = fragment == null ? "dummy_menu_string" : fragment.getLogTag();
            boolean modifiers = false;

            if (fragment instanceof ModifiersTabletFragment) {
                String orderItemId = ((ModifiersTabletFragment) fragment).getOrderItemId();
                if (orderItemId != null) {
                    modifiers = true;
                    message = orderItemId;
                }
            }

            cartFragment.selectOrderItem(fragment == null ? "dummy_menu_string" : message, modifiers);
        }
        updateBottomPanel(fragment);
    }

    @Override
    public void showProgress() {
        // The gift card screen goes over the panes on tablets and is pushed on phones.
        BaseFragment fragment = GiftCardOpsFragment.createFragment();
        if (DeviceUtils.isTablet()) {
            showFullScreenFragment(fragment);
            showFragment(fragment);
        } else {
            pushFragment(fragment);
        }
    }

    @Override
    public void hideProgress() {
        // Without a categories fragment a new one is pushed; one showing the cart is left by a
        // single pop, otherwise the back stack is popped to it.
        BaseFragment categoriesFragment = findFragmentByTag("MenuCategoriesFragment");
        if (categoriesFragment == null) {
            BaseFragment newCategoriesFragment = MenuCategoriesFragment.newInstance(null, false);
            pushFragment(newCategoriesFragment);
        } else {
            if (((MenuCategoriesFragment) categoriesFragment).showCart) {
                popBackStack();
            } else {
                popBackStackTo("MenuCategoriesFragment");
            }
        }
    }

    @Override
    public void clearMenu() {
        ShoppingCartFragment fragment = getCartFragment();
        if (fragment != null) {
            fragment.refreshCustomerChooser();
        }
    }

    @Override
    public void notifyDataChanged() {
        ShoppingCartFragment fragment = getCartFragment();
        if (fragment != null) {
            fragment.refreshItems();
        }
    }

    @Override
    public void showItemPriceDialog(OrderItem orderItem) {
        new DiscountDialogShower(presenter, getCartFragment(), Collections.singletonList(orderItem)).show();
    }

    /**
     * In waiter mode getImageLoader is called only to refresh the Start/Done button's title, icon
     * and enabled flag before that shared object is returned; otherwise a new checkout option is
     * built on each call.
     */
    public DialogOptions getCheckoutAction() {
        if (AppSettings.isWaiterMode()) {
            getImageLoader();
            return startDoneAction;
        }

        return new DialogOptions(getString(presenter.getOrderType() == OrderType.DELIVERY
                ? R.string.next
                : R.string.checkout),
                null, 0,
                this::onCustomerScreenDismissed);
    }

    private void onCustomerScreenDismissed(DialogInterface dialog) {
        presenter.showCheckout();
    }

    public DialogOptions getEditAction() {
        return new DialogOptions(getString(R.string.edit),
                null, 0, this::onDialogDismissed);
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        presenter.pauseOrder();
    }

    public void handleBack(boolean isTablet) {
        if (isTablet) {
            pushFragment(MenuItemsFragment.newInstance(true));
        } else {
            onBackPressed();
        }
    }

    /**
     * Builds the side buttons in a fixed order: guest count, open alcohol, gift card, one seat
     * button, clear, void, print, kitchen and Start/Done, each only when its condition holds.
     * Enabled flags follow the presenter: clear when not locked, void when not paid, print and
     * kitchen when not voided. For example, an editing order whose status is not IN_PROGRESS gets
     * a Start button that is enabled only once synced.
     */
    public List<DialogOptions> getImageLoader() {
        List<DialogOptions> list = new ArrayList<>();

        if (presenter.isSearchActive()) {
            list.add(guestCountAction);
        }

        if (AppSettings.isEgaisEnabled()) {
            list.add(openAlcoholAction);
        }

        list.add(giftCardAction);

        if (presenter.isDineIn()) {
            // All three seat actions share one enabled flag. Only one of noSeats or bySeats is
            // added, chosen by isTakeaway (whether the order is taken by seats).
            boolean enabled = !presenter.isReadOnly();

            changeSeatAction.cancelable = enabled;
            noSeatsAction.cancelable = enabled;
            bySeatsAction.cancelable = enabled;

            if (presenter.isTakeaway()) {
                list.add(noSeatsAction);
            } else {
                list.add(bySeatsAction);
            }
        }

        clearAction.cancelable = !presenter.isLocked();
        list.add(clearAction);

        voidAction.cancelable = !presenter.isPaid();
        list.add(voidAction);

        boolean enabled = !presenter.isVoided();
        printAction.cancelable = enabled;
        // Refreshes the print button's count from the current order on every rebuild, with 0 when
        // there is no order.
        printAction.styleRes = presenter.getOrder() != null ? presenter.getOrder().printPreorderCount : 0;
        list.add(printAction);

        kitchenAction.cancelable = enabled;
        if (!AppSettings.isKitchenPrintHiddenInActiveOrders()) {
            list.add(kitchenAction);
        }

        if (presenter.isEditing()) {
            OrderStatus status = presenter.getOrderStatus();
            startDoneAction.title = getString(status != OrderStatus.IN_PROGRESS
                    ? R.string.start
                    : R.string.done);
            startDoneAction.buttonRes = status != OrderStatus.IN_PROGRESS
                    ? R.drawable.ic_start_bp
                    : R.drawable.ic_done_bp;

            startDoneAction.cancelable = presenter.isSynced();
            list.add(startDoneAction);
        } else {
            // Leaves the shared button disabled while not editing, since getCheckoutAction can
            // still hand it out in waiter mode.
            startDoneAction.cancelable = false;
        }

        return list;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than CHECKOUT are ignored here.
        if (requestCode == RequestCodes.CHECKOUT) {
            // A paid order ends the screen.
            if (resultCode == RESULT_OK) {
                AppLogger.logDebug(LOG_TAG, "Order was paid, finish activity");
                finish();
            } else {
                AppLogger.logDebug(LOG_TAG, "Order was NOT paid");
                // When editing non-new orders is forbidden, an unpaid order that is no longer NEW
                // closes the screen instead of being saved.
                if (AppSettings.isForbidToEditNonNewOrders()) {
                    Order order = presenter.getOrder();
                    if (order != null && order.status != OrderStatus.NEW) {
                        finish();
                        return;
                    }
                }
                // Saves the unpaid order; on success the panel shows loading and the order goes to
                // the kitchen, and on failure the error is logged and shown.
                addSubscription(presenter.saveOrder(false, null)
                        .subscribe(this::onSessionEvent, OrderMakerActivity::showBreakError));
            }
        }
    }

    private void onSessionEvent(Object o) {
        setLoading(true);
        presenter.sendToKitchen();
    }

    private static void showBreakError(Throwable error) {
        AppLogger.logException(error);
        ErrorHandler.createErrorDialog(error);
    }

    @Override
    public void onBackPressed() {
        BaseFragment currentFragment = getCurrentFragment();
        // Detail screens return to the menu rather than leaving the activity.
        if (currentFragment instanceof ModifiersPhoneFragment ||
                currentFragment instanceof FindCustomerFragment ||
                currentFragment instanceof ModifiersTabletFragment ||
                currentFragment instanceof GiftCardOpsFragment) {
            showCustomerDialog();
        } else if (currentFragment instanceof RichCustomerFragment) {
            // The rich customer screen handles Back itself first; only when it does not is the
            // customer search shown again.
            if (!currentFragment.onBackPressed()) {
                showFindCustomerBackStack();
            }
        } else {
            // Leaving the screen goes through presenter.runAction, which receives the real
            // back handling as its callback.
            checkTableNotSetAndExecute(this::callSuperBackPressed);
        }
    }

    private void callSuperBackPressed() {
        super.onBackPressed();
    }

    /**
     * Without a presenter the callback runs at once, after an error is logged.
     */
    private void checkTableNotSetAndExecute(Action0 callback) {
        if (presenter == null) {
            AppLogger.logError(LOG_TAG, "no presenter in checkTableNotSetAndExecute, strange");
            callback.call();
            return;
        }

        presenter.runAction(callback);
    }

    private void confirmTableNotSet(Action0 runnable) {
        AlertDialogHelper.showConfirmDialogById(this,
                R.string.table_not_set_are_sure_you_want_proceed, runnable, null);
    }

    /**
     * On tablets a fresh customer search is added with the reverse slide. On phones the back stack
     * is popped to an existing search, else to the cart, else by one screen.
     */
    private void showFindCustomerBackStack() {
        if (DeviceUtils.isTablet()) {
            BaseFragment fragment = FindCustomerFragment.newInstance();
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right,
                    R.anim.slide_from_right, R.anim.slide_to_left);
            hideAllFragments(transaction);
            transaction.add(fragmentContainer.getId(), fragment, fragment.getLogTag());
            transaction.commitAllowingStateLoss();
            showFragment(fragment);
        } else {
            BaseFragment fragment = findFragmentByTag("FindCustomerFragment");
            if (fragment != null) {
                popBackStackTo(fragment.getLogTag());
                return;
            }

            fragment = findFragmentByTag("ShoppingCartFragment");
            if (fragment != null) {
                popBackStackTo(fragment.getLogTag());
            } else {
                popBackStack();
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.REFRESH_TOTALS) {
            refreshTotals();
        }
    }

    @Override
    public void refreshTotals() {
        // Also reachable on phones, where updateBottomPanel returns at once.
        updateBottomPanel((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
    }

    /** The checkout button's option: its action and whether it is cancelable. */
    public DialogOptions getCheckoutOptions() {
        return checkoutAction;
    }

    public OrderMakerContract getPresenter() {
        return presenter;
    }

    /** The presenter's requests end with the screen, so that their errors show on no later one. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cast holds because setupPresenter builds an OrderMakerPresenter, so an override of
        // setupPresenter has to create the same type.
        if (presenter != null) ((OrderMakerPresenter) presenter).destroy();
    }

    /**
     * Discard results and errors of the amount and price flows and of the dialogs' cancel and
     * dismiss.
     */
    private static void noopNext(Object o) { }
    private static void noopErrorA(Throwable throwable) { }
    private static void noopErrorB(Throwable throwable) { }

    private static void noopCancel() { }

    private static void noopDismiss() { }

    private static void noopSuccess(Object o) { }
}
