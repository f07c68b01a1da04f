/*
 * Runs the kiosk ordering screen. It builds one OrderMakerPresenter from the order, order type and
 * dine-in table that arrive as JSON in the launching intent, or from the order saved in the
 * instance state. It then answers the presenter's view callbacks by swapping fragments, opening
 * dialogs and refreshing the kiosk cart fragment. On tablets the menu category and item fragments
 * sit in fixed panes. Overlay screens such as modifiers, customer or gift-card fragments are added
 * over them and later dropped through hideOverlayFragments, while phones navigate through the
 * fragment back stack. The quantity and price prompts share a 300 ms pause kept in lastActionTime,
 * and a payment result either closes the screen or saves the unpaid order.
 */
package com.ixtavex.ypos.terminal.kiosk.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.LabeledValue;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.ThemeUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.views.InsetsFrameLayout;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.FeatureFlags;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Image;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.sup.CheckoutParams;
import com.ixtavex.ypos.terminal.kiosk.KioskPaymentController;
import com.ixtavex.ypos.terminal.kiosk.fragments.KioskDescriptionFragment;
import com.ixtavex.ypos.terminal.kiosk.fragments.KioskShoppingCartFragment;
import com.ixtavex.ypos.terminal.kiosk.images.ImageLoader;
import com.ixtavex.ypos.terminal.kiosk.images.ImageLoaderProvider;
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
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFloorplanFragment.ActiveOrdersMode;
import com.ixtavex.ypos.terminal.order.fragments.FindCustomerFragment;
import com.ixtavex.ypos.terminal.order.fragments.RichCustomerFragment;
import com.ixtavex.ypos.terminal.store.AmountInputDialog;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.OrderMakerPresenter;
import com.ixtavex.ypos.terminal.store.OrderMakerView;
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment;
import com.ixtavex.ypos.terminal.store.fragments.MenuCategoriesFragment;
import com.ixtavex.ypos.terminal.store.fragments.MenuItemsFragment;
import com.ixtavex.ypos.terminal.store.fragments.ModifiersPhoneFragment;
import com.ixtavex.ypos.terminal.store.fragments.ModifiersTabletFragment;
import com.ixtavex.ypos.terminal.store.fragments.ShoppingCartFragment;
import com.ixtavex.ypos.terminal.store.misc.EgaisIdScanDialog;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Serves three roles. It observes REFRESH_ORDER_SCREEN notifications, hands out the fly-to-cart
 * animator as its ImageLoader, and acts as the OrderMakerView that the presenter drives.
 */
public class KioskOrderMakerActivity extends DrawerActivity implements NotificationCenter.NotificationObserver, ImageLoaderProvider, OrderMakerView
{

    /**
     * Null until setupPresenter runs inside onCreate, so no callback that touches it may run
     * earlier. It is torn down in onDestroy.
     */
    OrderMakerContract presenter;
    /**
     * Stays false unless createContentFragment runs on a phone that supports retail and the intent
     * carries EXTRA_IS_RETAIL set to true.
     */
    private boolean retailMode;
    private View backButton;
    private View nextButton;
    private View cancelButton;
    /**
     * Created lazily by getImageLoader. showMenu triggers its animation only when it already
     * exists.
     */
    private ImageLoader flyAnimator;
    private TextView orderTotalLabel;
    /**
     * Mirrors the last order emitted by the presenter's order stream. It is read only by
     * onSaveInstanceState, so the order survives recreation.
     */
    private Order order;

    /**
     * SystemClock.elapsedRealtime() in milliseconds of the last confirmed quantity or price entry.
     * It starts at 0, so the first prompt is not delayed.
     */
    private long lastActionTime;
    private InsetsFrameLayout menuCategoriesPane;
    private InsetsFrameLayout menuItemsPane;
    private InsetsFrameLayout cartPane;
    private InsetsFrameLayout bottomPane;
    private View cartSeparator;
    private View categorySeparator;
    /**
     * Holds the bundle passed to onCreate so setupPresenter can look for a saved order there
     * before falling back to the intent.
     */
    private Bundle savedState;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so the bundle is already stored by the time
        // setupPresenter reads it a few lines later.
        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);

        // The drawer stays locked closed, so customers cannot open the navigation drawer from the
        // kiosk.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        showBottomPanel(false);

        // Must come before any getOrderObservable call below, because presenter is still null
        // until this returns.
        setupPresenter();

        // Keeps the order field current for onSaveInstanceState. Stream errors are only logged, so
        // a failure leaves the last saved order in place.
        addSubscription(presenter.getOrderObservable()
                .subscribe(new Action1<Order>()
                {
                    @Override public void call(final Order order)
                    {
                        KioskOrderMakerActivity.this.setOrder(order);
                    }
                }, new Action1<Throwable>()
                {
                    @Override public void call(final Throwable ignored)
                    {
                        AppLogger.logException(ignored);
                    }
                }));

        // Tablets install the category and item fragments into their fixed panes in one
        // transaction. replaceContent and showCustomerDialog later find them by the literal tags
        // "MenuCategoriesFragment" and "MenuItemsFragment", which works only while getLogTag
        // returns those strings.
        if (DeviceUtils.isTablet())
        {
            // With ADJUST_NOTHING the window is not resized when the keyboard opens, so the menu
            // and cart panes keep their layout. STATE_HIDDEN keeps the keyboard closed on entry.
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_NOTHING | LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            final BaseFragment categoriesFragment = MenuCategoriesFragment.newInstance(null, false);
            final BaseFragment itemsFragment = MenuItemsFragment.newInstance(false);
            final FragmentManager supportFragmentManager = getSupportFragmentManager();
            final FragmentTransaction ft = supportFragmentManager.beginTransaction();
            ft.replace(R.id.menu_categories, categoriesFragment, categoriesFragment.getLogTag());
            ft.replace(R.id.menu_items, itemsFragment, itemsFragment.getLogTag());
            final Fragment parkingFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer);
            // Any fragment already sitting in fragmentContainer is removed in the same commit, so
            // the menu panes are what the customer sees first.
            if (parkingFragment != null)
            {
                ft.remove(parkingFragment);
            }
            ft.commit();
        }

        if (DeviceUtils.isTablet())
        {
            // Pads the drawer's first child by the status bar height so the content starts below
            // the status bar.
            drawerLayout.getChildAt(0).setPadding(0, DeviceUtils.statusBarHeight, 0, 0);

            // Catch order refresh
            addSubscription(presenter.getOrderObservable()
                    .subscribe(new Action1<Order>()
                    {
                        @Override public void call(final Order ignored)
                        {
                            KioskOrderMakerActivity.this.onOrderUpdated(ignored);
                        }
                    }));
            // The notification is routed through didReceivedNotification to refreshTotals. The
            // second order subscription above redraws the total label each time the order changes.
            observe(this, NotificationCenter.REFRESH_ORDER_SCREEN);
        }

        backButton = findViewById(R.id.back_button);
        cancelButton = findViewById(R.id.kiosk_cancel_button);
        nextButton = findViewById(R.id.kiosk_next_button);
        orderTotalLabel = (TextView) findViewById(R.id.order_total_label);
        menuCategoriesPane = (InsetsFrameLayout) findViewById(R.id.menu_categories);
        menuItemsPane = (InsetsFrameLayout) findViewById(R.id.menu_items);
        cartPane = (InsetsFrameLayout) findViewById(R.id.cart_container);
        bottomPane = (InsetsFrameLayout) findViewById(R.id.bottom_container);
        categorySeparator = findViewById(R.id.category_separator);
        cartSeparator = findViewById(R.id.cart_separator);
        // Runs only after every pane and separator lookup above, because applyOrientation changes
        // their margins and visibility.
        applyOrientation(getResources().getConfiguration().orientation);

        // The back button stays hidden on the kiosk. Navigation goes through the cancel and next
        // buttons and through onBackPressed instead.
        backButton.setVisibility(View.GONE);

        // Cancel never closes the screen directly. It goes through the confirmation in
        // confirmCancelOrder.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View v)
            {
                KioskOrderMakerActivity.this.onBreakClicked(v);
            }
        });

        // Next opens the full kiosk cart over the menu via showKioskCart.
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View v)
            {
                KioskOrderMakerActivity.this.onClockInOutClicked(v);
            }
        });

        // Draws the label once at start-up, before any order update arrives. A null order shows a
        // zero amount.
        updateOrderTotal();
    }

    private void setOrder(final Order order)
    {
        this.order = order;
    }

    private void onBreakClicked(final View v)
    {
        confirmCancelOrder();
    }

    private void onClockInOutClicked(final View v)
    {
        showKioskCart();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    /**
     * Switches between two layouts. Landscape shows the side cart pane and hides the bottom pane,
     * and portrait does the reverse. Orientations other than these two change nothing. For
     * example, in portrait the categories' bottom margin becomes kiosk_bottom_button_height and
     * the separators take bottom_panel_height, while in landscape those margins drop to 0 and the
     * items pane is offset by kiosk_cart_pane_width.
     */
    private void applyOrientation(final int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setCartVisibility(View.VISIBLE, View.GONE);
            // Offsets the items pane by the cart width so the visible cart pane does not cover the
            // rightmost menu items.
            setItemsPadding(0, ThemeUtils.getDimensionPx(getContext(), R.dimen.kiosk_cart_pane_width));
            setCategoriesHeight(0);
            setCartSeparatorMargin(0);
            setCategorySeparatorHeight(0);
            // Replaces the cart fragment with a fresh one each time landscape is applied, including
            // on every rotation into landscape.
            showCartPane();
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Refreshes the total before the bottom pane becomes visible, so it does not show a
            // stale amount while the side cart was in use.
            updateOrderTotal();
            setCartVisibility(View.GONE, View.VISIBLE);
            setItemsPadding(ThemeUtils.getDimensionPx(getContext(), R.dimen.kiosk_bottom_button_height), 0);
            setCategoriesHeight(ThemeUtils.getDimensionPx(getContext(), R.dimen.kiosk_bottom_button_height));
            setCartSeparatorMargin(ThemeUtils.getDimensionPx(getContext(), R.dimen.bottom_panel_height));
            setCategorySeparatorHeight(ThemeUtils.getDimensionPx(getContext(), R.dimen.bottom_panel_height));
        }
    }

    /**
     * The cart separator always follows the cart's visibility. The cart width is reset to
     * kiosk_cart_pane_width on every call, whatever the orientation.
     */
    private void setCartVisibility(final int cartVisibility, final int bottomVisibility)
    {
        cartPane.setVisibility(cartVisibility);
        cartSeparator.setVisibility(cartVisibility);
        bottomPane.setVisibility(bottomVisibility);
        ViewUtils.setLayoutWidth(cartPane, ThemeUtils.getDimensionPx(getContext(), R.dimen.kiosk_cart_pane_width));
    }

    /**
     * Passes top and right through to ViewUtils.setMargins. Each orientation sets exactly one of
     * them and zeroes the other.
     */
    private void setItemsPadding(final int top, final int right)
    {
        ViewUtils.setMargins(menuItemsPane, top, right);
    }

    private void setCategoriesHeight(final int height)
    {
        ViewUtils.setBottomMargin(menuCategoriesPane, height);
    }

    private void setCategorySeparatorHeight(final int height)
    {
        ViewUtils.setBottomMargin(categorySeparator, height);
    }

    private void setCartSeparatorMargin(final int bottomMargin)
    {
        // Gives the separator the requested bottom value plus the cart pane width, so it lines up
        // with the cart's edge.
        ViewUtils.setMargins(cartSeparator, bottomMargin, ThemeUtils.getDimensionPx(getContext(), R.dimen.kiosk_cart_pane_width));
    }

    @Override
    protected int getLayoutResId()
    {
        // Returns the tablet kiosk layout on every device. Phones therefore also get the pane
        // views that onCreate looks up.
        return R.layout.kiosk_order_maker_a_tablet;
    }

    /**
     * Returns the same ItemFlyAnimator for the life of the activity. Its container field calls
     * findViewById when the animator is constructed, which this lazy creation puts after the
     * layout exists.
     */
    @Override
    public ImageLoader getImageLoader()
    {
        if (flyAnimator == null)
        {
            flyAnimator = new ItemFlyAnimator();
        }
        return flyAnimator;
    }

    /**
     * Builds two lines. The first is the order title from Formatter.describeOrderTitle. The second
     * is the formatted calculated sum at 40 dp in medium sans-serif black. With no order, the
     * amount is BigDecimal.ZERO and the title is built from null.
     */
    private void updateOrderTotal()
    {
        final Order order = getPresenter().getOrder();
        final BigDecimal amount = order != null ? order.getCalculatedSum() : BigDecimal.ZERO;
        final String formatted = Formatter.formatAmount(amount);
        // The label may be missing from the layout, in which case nothing is drawn but the amount
        // is still computed.
        if (orderTotalLabel != null)
        {
            final SpannableStringBuilder text = new SpannableTextBuilder()
                    .appendCharSequence(Formatter.describeOrderTitle(getResources(), order)).appendText("\n")
                    .pushSpan(new AbsoluteSizeSpan(DeviceUtils.dpToPx(40.0F)))
                    .pushSpan(TypefaceCache.getTypefaceSpan(this, "sans-serif-medium", Typeface.NORMAL, R.color.black))
                    .appendText(formatted)
                    .build();
            orderTotalLabel.setText(text);
        }
    }

    /**
     * The positive action runs cancelOrder. The negative listener does nothing, so dismissing the
     * dialog leaves the order and screen untouched.
     */
    private void confirmCancelOrder()
    {
        AlertDialogHelper.showConfirmDialogById(this,
                R.string.are_you_sure_you_want_cancel_the_order,
                new Action0()
                {
                    @Override public void call()
                    {
                        KioskOrderMakerActivity.this.cancelOrder();
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(final DialogInterface dialog, final int which)
                    {
                        KioskOrderMakerActivity.ignoreConfirm(dialog, which);
                    }
                });

    }

    /**
     * Only a paid order gets the "Exit from order maker" note before the screen closes. An unpaid
     * order is closed without being saved here.
     */
    private void cancelOrder()
    {
        if (getPresenter().isPaid())
        {
            getPresenter().setOrderNote("Exit from order maker");
        }
        finish();
    }

    private void onOrderUpdated(final Order ignored)
    {
        updateOrderTotal();
    }

    /**
     * No-op handler for the negative button of the cancel confirmation.
     */
    private static void ignoreConfirm(final DialogInterface dialog, final int which)
    {
    }

    /**
     * Opens FindCustomerFragment. On tablets it is added over the hidden menu and the cart header
     * is updated. On phones the top back-stack entry is popped synchronously first, so the
     * customer search replaces that entry instead of stacking on it.
     */
    @Override
    public void closeOrderScreen()
    {
        final FindCustomerFragment fragment = FindCustomerFragment.newInstance();
        if (DeviceUtils.isTablet())
        {
            replaceContent(fragment);
            refreshCartFor(fragment);
        }
        else
        {
            getSupportFragmentManager().popBackStackImmediate();
            showFragmentWithTag(fragment, fragment.getLogTag());
        }
    }

    @Override
    public void showOrderEvent(final StoreListener storeListener)
    {
        // Loads the store list through StoreSelectionPresenter, anchored to getActiveFragment. On
        // tablets that is the kiosk cart fragment, which may be null.
        new StoreSelectionPresenter(storeListener, getActiveFragment()).loadStores();
    }

    @Override
    public void refreshTotals()
    {
        // Passes the fragment currently in fragmentContainer, or null if there is none, to
        // onFragmentShown.
        onFragmentShown((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
    }

    @Override
    public void showDeliveryZoneDialog(final Store store, final DeliveryZoneDialogShower.DeliveryZoneSelectionListener listener)
    {
        new DeliveryZoneDialogShower(listener, getActiveFragment(), store).show();
    }

    @Override
    public boolean isOnline()
    {
        // Reports true for as long as the activity has not been destroyed.
        return !wasDestroyed();
    }

    /**
     * Opens the floor plan as a dialog in DIALOG_SELECT mode, preselecting the presenter's current
     * table id when there is one. The kiosk setting decides whether occupied tables can be picked.
     */
    @Override
    public void setButtonsEnabled(final boolean selectable, final boolean dineInEnabled)
    {
        final FloorTable floorTableInfo = getPresenter().getFloorTable();
        final BaseFragment fragment = ActiveOrdersFloorplanFragment.newInstance(
                ActiveOrdersMode.DIALOG_SELECT,
                selectable,
                floorTableInfo != null ? floorTableInfo.tableId : null,
                AppSettings.isKioskAllowToSelectOccupiedTables(), false);

        fragment.show(getSupportFragmentManager(), fragment.getLogTag());
    }

    /**
     * Offers courses 1 to 10 in a list dialog. Picking the third entry, labelled from
     * course_template with "3", calls presenter.setCourse(item, 3). The loop variable is copied
     * into course because the lambda needs an effectively final value.
     */
    @Override
    public void removeItemView(final OrderItem item)
    {
        final List actions = new ArrayList<>();
        for (int i = 1; i <= 10; i++)
        {
            final int course = i;
            actions.add(new DialogOptions(getString(R.string.course_template, Integer.toString(i)), null, 0,
                    dialog -> setCourse(item, course, dialog)));
        }
        AlertDialogHelper.showListDialog(actions, this, getString(R.string.change_course), true, null, true, false);
    }

    /**
     * Only forwards to the presenter. The dialog is not dismissed here.
     */
    private void setCourse(final OrderItem item, final int course, final DialogInterface dialog)
    {
        getPresenter().setCourse(item, course);
    }

    /**
     * Shows GiftCardOpsFragment. On tablets it goes over the menu with a cart header refresh, and
     * on phones it goes through showFragment.
     */
    @Override
    public void showProgress()
    {
        final BaseFragment fragment = GiftCardOpsFragment.createFragment();
        if (DeviceUtils.isTablet())
        {
            replaceContent(fragment);
            refreshCartFor(fragment);
        }
        else
        {
            showFragment(fragment);
        }
    }

    @Override
    public void hideProgress()
    {
        // Pushes a fresh MenuCategoriesFragment with the same arguments onCreate uses on tablets.
        showFragment(MenuCategoriesFragment.newInstance(null, false));
    }

    public void showCenteredToast(final int messageId)
    {
        // Used by showMenu to confirm that an item went into the cart.
        Toaster.showWithGravity(this, messageId, 0, 17);
    }

    /**
     * Opens the customer edit dialog prefilled with the given text. A saved customer is passed to
     * presenter.saveCustomer, and the subscription is kept with the activity's subscriptions.
     * Success does nothing further, while a failure is logged and shown as an error dialog.
     */
    @Override
    public void showToastMessage(final String query)
    {
        new EditCustomerDialogShower(new EditCustomerDialogShower.CustomerDialogHost()
        {
            @Override
            public BaseFragment getFragment()
            {
                return KioskOrderMakerActivity.this.getActiveFragment();
            }

            @Override
            public String getPrefillText()
            {
                return query;
            }

            @Override
            public void onCustomerSaved(final Customer customer)
            {
                final KioskOrderMakerActivity activity = KioskOrderMakerActivity.this;
                activity.addSubscription(activity.presenter.saveCustomer(customer)
                        .subscribe(new Action1<Object>()
                        {
                            @Override public void call(final Object result)
                            {
                                ignoreResult(result);
                            }
                        }, new Action1<Throwable>()
                        {
                            @Override public void call(final Throwable e)
                            {
                                onSaveFailed(e);
                            }
                        }));
            }

            private void onSaveFailed(final Throwable e)
            {
                AppLogger.logException(e);
                ErrorHandler.createErrorDialog(e);
            }

            private void ignoreResult(final Object result)
            {
            }
        }).show();
    }

    private void showTableNotSetDialog(final Action0 onConfirm)
    {
        // Passing null as the negative listener means declining simply closes the dialog and
        // onConfirm never runs.
        AlertDialogHelper.showConfirmDialogById(this, R.string.table_not_set_are_sure_you_want_proceed, onConfirm, null);
    }

    @Override
    public void runAction(final Action0 onConfirm)
    {
        // Posts to the UI thread so callers on any thread can request the table-not-set
        // confirmation.
        ThreadUtils.runOnUiThread(() -> showTableNotSetDialog(onConfirm));
    }

    @Override
    public void showEmptyState()
    {
        // Opens EgaisIdScanDialog anchored to the active fragment.
        new EgaisIdScanDialog(getActiveFragment()).show();
    }

    @Override
    public void showMenu()
    {
        // Reads the field once. An animator that was never created means no item image was
        // registered, so only the toast appears.
        final ImageLoader animator = this.flyAnimator;
        if (animator != null)
        {
            animator.clearImage();
        }
        showCenteredToast(R.string.item_added_to_cart);
    }

    /**
     * Shows KioskDescriptionFragment as a dialog fragment.
     */
    @Override
    public void refreshOrder()
    {
        final KioskDescriptionFragment fragment = KioskDescriptionFragment.newInstance();
        fragment.show(getSupportFragmentManager(), fragment.getLogTag());
    }

    /**
     * On tablets, dialogs are anchored to the kiosk cart fragment. That fragment is null whenever
     * no fragment with its tag is added.
     */
    @Override
    public BaseFragment getActiveFragment()
    {
        if (DeviceUtils.isTablet())
        {
            return getKioskCartFragment();
        }
        return getCurrentFragment();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Writes the order as JSON under EXTRA_ORDER, the key setupPresenter checks first. With no
        // order yet, the key is left out and the intent's order is used after recreation.
        final Order order = this.order;
        if (order != null)
        {
            outState.putString("EXTRA_ORDER", JsonUtils.toJson(order));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Tablets return no content fragment because onCreate places the menu fragments into their
     * panes itself. Phones start on ShoppingCartFragment in retail mode and on
     * MenuCategoriesFragment otherwise.
     */
    @Override
    protected BaseFragment createContentFragment()
    {
        if (DeviceUtils.isTablet())
        {
            return null;
        }
        if (DeviceUtils.isRetailSupported())
        {
            retailMode = getIntent().getExtras().getBoolean("EXTRA_IS_RETAIL", false);
            if (retailMode)
            {
                return ShoppingCartFragment.newInstance();
            }
        }
        return MenuCategoriesFragment.newInstance(null, false);
    }

    /**
     * A second call only logs an error and then replaces the presenter. An order saved in the
     * bundle wins over the intent's EXTRA_ORDER, but an empty saved string falls back to the
     * intent. The dine-in table is parsed only when its JSON is non-empty, and its floorplan is
     * then filled from EXTRA_FLOORPLAN.
     */
    protected void setupPresenter()
    {
        if (presenter != null)
        {
            AppLogger.logError("OrderMakerActivity", "setupPresenter called twice!");
        }
        final Bundle state = savedState;
        final String savedOrder;
        if (state != null)
        {
            savedOrder = state.getString("EXTRA_ORDER");
        }
        else
        {
            savedOrder = null;
        }
        final Bundle extras = getIntent().getExtras();
        final Order order = JsonUtils.fromJson(TextUtils.isEmpty(savedOrder) ? extras.getString("EXTRA_ORDER") : savedOrder, Order.class);
        final OrderType type = JsonUtils.fromJson(extras.getString("EXTRA_NEW_ORDER_TYPE"), OrderType.class);
        final String tableJson = extras.getString("EXTRA_TABLE_FOR_DINE_IN", null);
        final FloorTable table;
        if (!Utilities.isEmpty((CharSequence) tableJson))
        {
            table = JsonUtils.fromJson(tableJson, FloorTable.class);
            table.floorplan = JsonUtils.fromJson(extras.getString("EXTRA_FLOORPLAN", null), FloorPlan.class);
        }
        else
        {
            table = null;
        }
        // retailMode is assigned only in createContentFragment, so this passes whatever value that
        // left. On tablets it is always false, because that method returns before assigning it.
        presenter = new OrderMakerPresenter(this, order, type, table, retailMode);
    }

    @Override
    public void showCategory(final MenuCategory category)
    {
        // The cast relies on the fragment registered under the "MenuItemsFragment" tag being a
        // MenuItemsFragment.
        final MenuItemsFragment itemsFragment = (MenuItemsFragment) findFragmentByTag("MenuItemsFragment");
        // On a phone without a live items view, a new MenuItemsFragment is shown instead of
        // updating one. Otherwise the existing items fragment gets the category and the categories
        // list redraws so its selection matches.
        if (!DeviceUtils.isTablet() && (itemsFragment == null || !itemsFragment.hasView()))
        {
            showFragment(MenuItemsFragment.newInstance(false));
        }
        else
        {
            if (itemsFragment != null)
            {
                itemsFragment.setMenuCategory(category);
            }
            final MenuCategoriesFragment categoriesFragment = (MenuCategoriesFragment) findFragmentByTag("MenuCategoriesFragment");
            if (categoriesFragment != null)
            {
                categoriesFragment.refreshAdapter();
            }
        }
    }

    /**
     * Leads back to the menu by one of three routes. With the split-cart flag, the cart pane is
     * rebuilt and anything in fragmentContainer is removed with a forward slide. On other tablets,
     * overlays are removed with a backward slide and the cart header resets to
     * "dummy_menu_string". On phones, the back stack is unwound.
     */
    @Override
    public void showCustomerDialog()
    {
        if (FeatureFlags.isSplitCart())
        {
            showCartPane();
            updateOrderTotal();
            BaseFragment.hideSoftKeyboard(this);
            final FragmentManager supportFragmentManager = getSupportFragmentManager();
            final Fragment fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer);
            // If fragmentContainer is empty, the split-cart path stops after refreshing the cart
            // pane and total without touching the menu fragments.
            if (fragment != null)
            {
                final FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
                hideOverlayFragments(fragmentTransaction);
                fragmentTransaction.show(findFragmentByTag("MenuCategoriesFragment"));
                fragmentTransaction.show(findFragmentByTag("MenuItemsFragment"));
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            return;
        }
        if (DeviceUtils.isTablet())
        {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right, R.anim.slide_from_right, R.anim.slide_to_left);
            hideOverlayFragments(fragmentTransaction);
            fragmentTransaction.show(findFragmentByTag("MenuCategoriesFragment"));
            fragmentTransaction.show(findFragmentByTag("MenuItemsFragment"));
            fragmentTransaction.commitAllowingStateLoss();
            refreshCartFor((BaseFragment) null);
        }
        else
        {
            final BaseFragment currentFragment = getCurrentFragment();
            // A phone already showing menu items is where this route ends, so nothing is popped.
            if (currentFragment instanceof MenuItemsFragment)
            {
                return;
            }
            // With the cart open, a modifiers screen is popped by one entry. Anything else goes
            // through showDeliveryZones, which in this state unwinds to the first back-stack
            // entry.
            if (presenter.isCartOpen())
            {
                if (currentFragment instanceof ModifiersPhoneFragment)
                {
                    popBackStack();
                    return;
                }
                showDeliveryZones();
                return;
            }
            // Unwinds to the cart if it is on the stack, otherwise to the item list, and otherwise
            // to the first back-stack entry. With an empty stack nothing happens.
            if (findFragmentByTag("ShoppingCartFragment") != null)
            {
                popBackStackTo("ShoppingCartFragment");
                return;
            }
            if (findFragmentByTag("MenuItemsFragment") != null)
            {
                popBackStackTo("MenuItemsFragment");
            }
            else
            {
                final FragmentManager supportFragmentManager = getSupportFragmentManager();
                if (supportFragmentManager.getBackStackEntryCount() > 0)
                {
                    supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(0).getId(), 1);
                }
            }
        }
    }

    /**
     * Null-safe removal. It only queues the removal, and the caller's transaction commits it.
     */
    private void detachFragment(final BaseFragment fragment, final FragmentTransaction transaction)
    {
        if (fragment != null)
        {
            transaction.remove(fragment);
        }
    }

    /**
     * Acts as a cart toggle. An open cart unwinds the back stack to its first entry, and a closed
     * cart pushes a new ShoppingCartFragment.
     */
    @Override
    public void showDeliveryZones()
    {
        if (presenter.isCartOpen())
        {
            final FragmentManager supportFragmentManager = getSupportFragmentManager();
            if (supportFragmentManager.getBackStackEntryCount() > 0)
            {
                supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(0).getId(), 1);
            }
        }
        else
        {
            showFragment(ShoppingCartFragment.newInstance());
        }
    }

    @Override
    public void showReceipt(final Order order, final CheckoutParams params)
    {
        // Starts the checkout flow for the given order with every flag false and no extra
        // argument.
        IntentHelper.startOrderCheckout(this, order, false, false, false, null);
    }

    @Override
    public void showError(final Throwable e)
    {
        ErrorHandler.createErrorDialog(e, this);
    }

    @Override
    public void showSubscription(final Subscription subscription)
    {
        // Hands the subscription to the activity's subscription list so it is managed together
        // with the screen's others.
        addSubscription(subscription);
    }

    @Override
    public void showMenuItem(final MenuItem item)
    {
        // Tagged "ModifiersPhoneFragment", the same tag hideOverlayFragments removes. The item's
        // current quantity is preset.
        ModifiersPhoneFragment.newInstance(item, null, item.quantity).show(getSupportFragmentManager(), "ModifiersPhoneFragment");
    }

    /**
     * Adds the full kiosk cart, created with false, into fragmentContainer over the hidden menu.
     * The side pane uses a true instance instead.
     */
    public void showKioskCart()
    {
        final KioskShoppingCartFragment fragment = KioskShoppingCartFragment.newInstance(false);
        replaceContent(fragment);
        refreshCartFor(fragment);
    }

    /**
     * A new cart fragment replaces whatever is in cart_container. commitAllowingStateLoss lets
     * this run from configuration changes and callbacks that may come after state has been saved.
     */
    private void showCartPane()
    {
        final BaseFragment cartFragment = KioskShoppingCartFragment.newInstance(true);
        BaseFragment.hideSoftKeyboard(this);
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
        fragmentTransaction.replace(R.id.cart_container, cartFragment, cartFragment.getLogTag());
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showDialogAction(final MenuItemSelection selection)
    {
        // Postpone the dialog if the previous input was confirmed less than 300 ms ago
        if (SystemClock.elapsedRealtime() - lastActionTime < 300L)
        {
            ThreadUtils.runOnUiThreadDelayed(() -> retryRequestQuantity(selection), 300);
            return;
        }
        // The prompt title appends the item's unit name. For example, an item sold by a kilogram
        // unit shows the specify_amount text, a comma, and that unit's name. The confirmed value
        // goes to onQuantityEntered.
        new AmountInputDialog(this,
                getString(R.string.specify_amount) + ", " + selection.menuItem.getUomSafe().getName(),
                Formatter.formatAmount(new BigDecimal(1)) + "0",
                decimal -> onQuantityEntered(selection, decimal), () -> onQuantityCancelled(), true,
                selection.menuItem.getUomSafe()).show();
    }

    /**
     * Re-enters showDialogAction, which checks the 300 ms window again. A retry that is still too
     * early simply postpones itself once more.
     */
    private void retryRequestQuantity(final MenuItemSelection selection)
    {
        showDialogAction(selection);
    }

    /**
     * Stamps the time before the presenter runs. A prompt triggered by this entry arriving within
     * 300 ms, for example at 1150 ms after a stamp at 1000 ms, is pushed to about 1450 ms. The
     * entered amount becomes selection.basePrice, and the result and error of runAfterAction are
     * both ignored.
     */
    private void onQuantityEntered(final MenuItemSelection selection, final BigDecimal amount)
    {
        lastActionTime = SystemClock.elapsedRealtime();
        selection.basePrice = amount;
        presenter.runAfterAction(selection).subscribe(new Action1<Object>()
        {
            @Override public void call(final Object result)
            {
                ignoreQuantityResult(result);
            }
        }, new Action1<Throwable>()
        {
            @Override public void call(final Throwable e)
            {
                ignoreQuantityError(e);
            }
        });
    }

    /**
     * Asks for a price and stores it as selection.overridePrice. When the item quantity is above
     * 1, the title asks for the price of one item, so a quantity of 3 prompts for a per-unit
     * price.
     */
    @Override
    public void hideMenuItemSelection(final MenuItemSelection selection)
    {
        // Postpone the dialog if the previous input was confirmed less than 300 ms ago
        if (SystemClock.elapsedRealtime() - lastActionTime < 300L)
        {
            ThreadUtils.runOnUiThreadDelayed(() -> retryRequestPrice(selection), 300);
            return;
        }
        final AmountInputDialog dialog = new AmountInputDialog(this,
                getString(selection.menuItem.quantity > 1 ? R.string.specify_price_for_one_item : R.string.specify_price),
                Formatter.formatAmount(new BigDecimal(1)), decimal -> onPriceEntered(selection, decimal),
                () -> onPriceCancelled(), false, null);
        dialog.show();
    }

    /**
     * Re-enters hideMenuItemSelection so the 300 ms check is repeated.
     */
    private void retryRequestPrice(final MenuItemSelection selection)
    {
        hideMenuItemSelection(selection);
    }

    /**
     * Like onQuantityEntered, this stamps lastActionTime first so any follow-up prompt waits the
     * full 300 ms.
     */
    private void onPriceEntered(final MenuItemSelection selection, final BigDecimal price)
    {
        lastActionTime = SystemClock.elapsedRealtime();
        selection.overridePrice = price;
        presenter.runAfterAction(selection).subscribe(new Action1<Object>()
        {
            @Override public void call(final Object result)
            {
                ignorePriceResult(result);
            }
        }, new Action1<Throwable>()
        {
            @Override public void call(final Throwable e)
            {
                ignorePriceError(e);
            }
        });
    }

    /**
     * Only refreshes the item when the current fragment is the items list. On any other screen the
     * call has no visible effect.
     */
    @Override
    public void highlightMenuItem(final MenuItem menuItem)
    {
        final BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof MenuItemsFragment)
        {
            ((MenuItemsFragment) currentFragment).updateMenuItem(menuItem);
        }
    }

    /**
     * Returns at once after destruction. When no kiosk cart is present, SHOPPING_CART_NOT_FOUND is
     * posted with the presenter as its argument. With notifyShown, onFragmentShown is still called
     * even if the fragment is null.
     */
    @Override
    public void setLoading(final boolean notifyShown)
    {
        if (wasDestroyed())
        {
            return;
        }
        final KioskShoppingCartFragment fragment = getKioskCartFragment();
        if (fragment != null)
        {
            fragment.refreshCartDelayed();
            AppLogger.logDebug("OrderMakerActivity", "refreshShoppingCart succeed");
        }
        else
        {
            AppLogger.logDebug("OrderMakerActivity", "refreshShoppingCart failed, no fragment");
            Notifications.postNotification(NotificationCenter.SHOPPING_CART_NOT_FOUND, new Object[]{getPresenter()});
        }
        if (notifyShown)
        {
            onFragmentShown(fragment);
        }
    }

    /**
     * Looks up the cart by the literal tag "KioskShoppingCartFragment". It returns null when none
     * is added.
     */
    private KioskShoppingCartFragment getKioskCartFragment()
    {
        return (KioskShoppingCartFragment) getSupportFragmentManager().findFragmentByTag("KioskShoppingCartFragment");
    }

    @Override
    public void setSeatNumber(final int numberId)
    {
        // Shows the given string resource as a plain toast. showAdjustments reuses it for its
        // empty case.
        Toaster.show(this, numberId);
    }

    /**
     * An empty list produces a toast instead of an empty dialog. Otherwise each DialogData row is
     * rendered by CardListAdapter, and a tap runs that row's callback.
     */
    @Override
    public void showAdjustments(final List<DialogData> actions)
    {
        if (actions.isEmpty())
        {
            setSeatNumber(R.string.no_available_actions);
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(new CardListAdapter(this, actions), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    runAction(actions, dialog, which);
                }
            });
            processDialog(DialogHelper.showDialog(builder.create(), this));
        }
    }

    /**
     * The tapped index selects the entry. Its callback receives the dialog while it is still
     * showing, and the dialog is dismissed only after the callback returns.
     */
    private static void runAction(final List actions, final DialogInterface dialog, final int which)
    {
        final DialogData data = (DialogData) actions.get(which);
        data.getCallback().call(dialog);
        dialog.dismiss();
    }

    /**
     * Closes the screen with RESULT_OK for the caller.
     */
    @Override
    public void refreshSeats()
    {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Starts checkout only when the kiosk cart fragment is present. Otherwise the call does
     * nothing.
     */
    @Override
    public void showCheckoutDialog()
    {
        final KioskShoppingCartFragment fragment = getKioskCartFragment();
        if (fragment != null)
        {
            fragment.runCheckout();
        }
    }

    @Override
    public void showPaymentError()
    {
        // Opens KioskCustomerDialog.
        new KioskCustomerDialog(this).show();
    }

    /**
     * On tablets the customer fragment is added after earlier overlays are removed. Unlike
     * replaceContent, the menu fragments are not hidden here.
     */
    @Override
    public void setCustomer(final Customer customer, final boolean editEnabled)
    {
        final RichCustomerFragment fragment = RichCustomerFragment.newInstance(customer, false, editEnabled);
        if (DeviceUtils.isTablet())
        {
            final FragmentManager supportFragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
            hideOverlayFragments(fragmentTransaction);
            fragmentTransaction.add(fragmentContainer.getId(), fragment, fragment.getLogTag());
            fragmentTransaction.commitAllowingStateLoss();
            refreshCartFor(fragment);
        }
        else
        {
            showFragment(fragment);
        }
    }

    /**
     * Queues removal of the five overlay tags that are currently added. Missing ones are skipped,
     * and the caller must commit the transaction.
     */
    private void hideOverlayFragments(final FragmentTransaction transaction)
    {
        detachFragment(findFragmentByTag("ModifiersPhoneFragment"), transaction);
        detachFragment(findFragmentByTag("ModifiersTabletFragment"), transaction);
        detachFragment(findFragmentByTag("RichCustomerFragment"), transaction);
        detachFragment(findFragmentByTag("FindCustomerFragment"), transaction);
        detachFragment(findFragmentByTag("GiftCardOpsFragment"), transaction);
    }

    /**
     * Chooses the cart header text. A null fragment gives "dummy_menu_string" with no back button.
     * A ModifiersTabletFragment with an item name gives that name and a back button. Any other
     * fragment gives its log tag. onFragmentShown is called even when no cart fragment exists.
     */
    private void refreshCartFor(final BaseFragment fragment)
    {
        final KioskShoppingCartFragment cartFragment = getKioskCartFragment();
        if (cartFragment != null)
        {
            String helptext = fragment == null ? "dummy_menu_string" : fragment.getLogTag();
            boolean showBackButton = false;
            if (fragment instanceof ModifiersTabletFragment)
            {
                final String itemName = ((ModifiersTabletFragment) fragment).getItemName();
                if (itemName != null)
                {
                    showBackButton = true;
                    helptext = itemName;
                }
            }
            cartFragment.selectOrderItem(fragment == null ? "dummy_menu_string" : helptext, showBackButton);
        }
        onFragmentShown(fragment);
    }

    @Override
    public void clearMenu()
    {
        final KioskShoppingCartFragment fragment = getKioskCartFragment();
        if (fragment != null)
        {
            fragment.showEmptyCart();
        }
    }

    @Override
    public void showItemPriceDialog(final OrderItem item)
    {
        // Opens the discount dialog for this single item, anchored to the kiosk cart fragment.
        new DiscountDialogShower(getPresenter(), getKioskCartFragment(), Collections.singletonList(item)).show();
    }

    @Override
    public void showItemNotes(final OrderItem item)
    {
        // Fetches the menu tree for the presenter's store and handles the result on the main
        // thread, since openModifiers changes fragments. Errors are shown and logged.
        addSubscription(PosAccount.getSession()
                .getMenuCache()
                .getMenuTree(getPresenter().getStore().id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MenuCacheTree>()
                {
                    @Override
                    public void call(final MenuCacheTree menuCacheTree)
                    {
                        openModifiers(item, menuCacheTree);
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(final Throwable e)
                    {
                        showClockError(e);
                    }
                }));
    }

    /**
     * Looks up the cart line's menu item by menuItemId. Items with modifiers open the modifiers
     * screen over the menu with the existing order item and a quantity of 1. Items without
     * modifiers only get a long toast.
     */
    private void openModifiers(final OrderItem item, final MenuCacheTree menuCache)
    {
        final MenuItem menuItem = menuCache.getMenuItemById(item.menuItemId);

        if (menuItem.hasModifiers())
        {
            final BaseFragment modifiersFragment = ModifiersPhoneFragment.newInstance(menuItem, item, 1);
            replaceContent(modifiersFragment);
            refreshCartFor(modifiersFragment);
        }
        else
        {
            Toaster.showLong(this, R.string.no_modifiers);
        }
    }

    private void showClockError(final Throwable e)
    {
        ErrorHandler.createErrorDialog(e, this);
        AppLogger.logException(e);
    }

    @Override
    public void showItemSplit(final OrderItem item)
    {
        // Opens the notes dialog, anchored to the kiosk cart on tablets and to the current
        // fragment on phones.
        new EditNotesDialogShower(getPresenter(), DeviceUtils.isTablet() ? getKioskCartFragment() : getCurrentFragment(), item).show();
    }

    @Override
    public void notifyDataChanged()
    {
        // Only a present kiosk cart is told about changes, so updates are silently skipped while
        // no cart is added.
        final KioskShoppingCartFragment cartFragment = getKioskCartFragment();
        if (cartFragment != null)
        {
            cartFragment.notifyCartChanged();
        }
    }

    /**
     * Adds the given fragment to fragmentContainer over the hidden menu fragments instead of
     * pushing it on the back stack. Back navigation is therefore handled by onBackPressed. The
     * hide calls rely on both menu fragments being added under their literal tags, as onCreate
     * does on tablets.
     */
    private void replaceContent(final BaseFragment fragment)
    {
        BaseFragment.hideSoftKeyboard(this);
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
        hideOverlayFragments(fragmentTransaction);
        fragmentTransaction.hide(findFragmentByTag("MenuCategoriesFragment"));
        fragmentTransaction.hide(findFragmentByTag("MenuItemsFragment"));
        fragmentTransaction.add(fragmentContainer.getId(), fragment, fragment.getLogTag());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * loadImage only remembers the tapped item's image, view and label. clearImage then plays a
     * copy of it flying toward the cart and removes that copy when the animation ends.
     */
    private class ItemFlyAnimator implements ImageLoader
    {

        private Image image;
        private ImageView imageView;
        private String label;
        /**
         * Resolved when the animator is constructed. The flying view is drawn inside this
         * container, over the screen content.
         */
        private ViewGroup container = (ViewGroup) findViewById(R.id.empty_navigation_drawer);

        /**
         * Stores the references only. clearImage must not run before this, because it reads
         * imageView's size and position.
         */
        @Override
        public void loadImage(final Image imageParfixedWidth, final ImageView imageView, final String label)
        {
            this.image = imageParfixedWidth;
            this.imageView = imageView;
            this.label = label;
        }

        @Override
        public void clearImage()
        {
            final View mailBox;
            // An image with an id is shown as a picture, otherwise the inflated placeholder shows
            // the label text.
            final boolean useImage = image != null && image.imageId != null;

            if (useImage)
            {
                mailBox = new ImageView(getContext());
            }
            else
            {
                mailBox = getLayoutInflater().inflate(R.layout.item_placeholder, null);
            }
            // The copy takes the source view's current size and its window position, raised by 24
            // dp.
            mailBox.setLayoutParams(new FrameLayout.LayoutParams(imageView.getWidth(), imageView.getHeight()));
            final int[] location = new int[2];
            imageView.getLocationInWindow(location);
            final int locX = location[0];
            final int locY = location[1];
            mailBox.setX(locX);
            mailBox.setY(locY - DeviceUtils.dpToPx(24.0F));
            if (useImage)
            {
                final Drawable drawable = imageView.getDrawable();
                if (drawable != null)
                {
                    ((ImageView) mailBox).setImageDrawable(drawable);
                }
                else
                {
                    // The new view has not been measured yet, so this width is 0 here and the
                    // loader is asked for an image without a positive width.
                    final int width = Math.max(mailBox.getMeasuredWidth(), 0);
                    com.ixtavex.ypos.terminal.common.util.ImageLoader.getCroppedImage(image.imageId, width, false)
                            .placeholder(R.color.transparent)
                            .error(R.color.transparent)
                            .into((ImageView) mailBox);
                }
            }
            else
            {
                ((TextView) mailBox).setText(label);
            }

            container.addView(mailBox);
            final int posY = DeviceUtils.getDisplaySize().y;
            final int posX = DeviceUtils.getDisplaySize().x;
            // In portrait the copy flies to about 50 dp from the left edge, since translating by
            // -locX + 50 dp from locX ends at x = 50 dp. In landscape it moves to 50 dp past the
            // display width. Vertically it ends at display height minus 74 dp, because it starts
            // 24 dp above locY and moves by height − locY − 50 dp.
            final int endX = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                    -locX + DeviceUtils.dpToPx(50.0F) : DeviceUtils.dpToPx(50.0F) + (posX - locX);
            // Over one second the copy shrinks to zero scale while moving. The end action removes
            // it, so repeated additions do not leave views behind.
            mailBox.animate().translationXBy(endX).translationYBy(posY - locY - DeviceUtils.dpToPx(50.0F))
                    .scaleX(0.0F)
                    .scaleY(0.0F)
                    .setDuration(1000L)
                    .withEndAction(new Runnable()
                    {
                        @Override public void run()
                        {
                            removeFlyView(mailBox);
                        }
                    })
                    .start();
        }

        private void removeFlyView(final View mailBox)
        {
            container.removeView(mailBox);
        }
    }

    /**
     * Only the PAY_ORDER result is handled. A successful payment closes the screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.PAY_ORDER)
        {
            if (resultCode == RESULT_OK)
            {
                AppLogger.logDebug("OrderMakerActivity", "Order was paid, finish activity");
                finish();
            }
            else
            {
                AppLogger.logDebug("OrderMakerActivity", "Order was NOT paid");
                // When editing of non-new orders is forbidden and the order has left NEW, the
                // screen closes without saving.
                if (AppSettings.isForbidToEditNonNewOrders())
                {
                    final Order order = getPresenter().getOrder();
                    if (order != null && order.status != OrderStatus.NEW)
                    {
                        finish();
                        return;
                    }
                }
                // Save order
                addSubscription(getPresenter().saveOrder(false, null)
                        .subscribe(new Action1<Object>()
                        {
                            @Override public void call(final Object o)
                            {
                                KioskOrderMakerActivity.this.onSessionEvent(o);
                            }
                        }, new Action1<Throwable>()
                        {
                            @Override public void call(final Throwable throwable)
                            {
                                KioskOrderMakerActivity.handleError(throwable);
                            }
                        }));
            }
        }
    }

    private static void handleError(final Throwable ignored)
    {
        AppLogger.logException(ignored);
        ErrorHandler.createErrorDialog(ignored);
    }

    /**
     * The save result itself is not used. Its arrival only triggers a cart refresh.
     */
    private void onSessionEvent(final Object ignored)
    {
        setLoading(true);
    }

    /**
     * Overlay screens return to the menu through showCustomerDialog. A customer details screen
     * first gets a chance to handle back itself. Anything else asks whether to cancel the order,
     * and super is never called, so back cannot close the screen without that confirmation.
     */
    @Override
    public void onBackPressed()
    {
        final BaseFragment currentFragment = getCurrentFragment();

        if (currentFragment instanceof ModifiersPhoneFragment || currentFragment instanceof FindCustomerFragment
                || currentFragment instanceof ModifiersTabletFragment
                || currentFragment instanceof GiftCardOpsFragment)
        {
            showCustomerDialog();
        }
        else if (currentFragment instanceof RichCustomerFragment)
        {
            if (!currentFragment.onBackPressed())
            {
                showFindCustomerOrBack();
            }
        }
        else
        {
            confirmCancelOrder();
        }
    }

    /**
     * On tablets, FindCustomerFragment is added with a backward slide. On phones the stack unwinds
     * to the customer search if present, otherwise to the cart, otherwise by one entry.
     */
    private void showFindCustomerOrBack()
    {
        if (DeviceUtils.isTablet())
        {
            final FindCustomerFragment fragment = FindCustomerFragment.newInstance();
            final FragmentManager supportFragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right, R.anim.slide_from_right, R.anim.slide_to_left);
            hideOverlayFragments(fragmentTransaction);
            fragmentTransaction.add(fragmentContainer.getId(), fragment, fragment.getLogTag());
            fragmentTransaction.commitAllowingStateLoss();
            refreshCartFor(fragment);
        }
        else
        {
            final BaseFragment findCustomer = findFragmentByTag("FindCustomerFragment");
            if (findCustomer != null)
            {
                popBackStackTo(findCustomer.getLogTag());
                return;
            }
            final BaseFragment cart = findFragmentByTag("ShoppingCartFragment");
            if (cart != null)
            {
                popBackStackTo(cart.getLogTag());
                return;
            }
            popBackStack();
        }
    }

    /**
     * Empty hook. refreshTotals, setLoading and refreshCartFor all report the shown fragment here,
     * and it may be null.
     */
    public void onFragmentShown(final BaseFragment fragment)
    {
    }

    @Override
    public void didReceivedNotification(final int id, final Object... args)
    {
        // Other notification ids are ignored.
        if (id == NotificationCenter.REFRESH_ORDER_SCREEN)
        {
            refreshTotals();
        }
    }

    public OrderMakerContract getPresenter()
    {
        return presenter;
    }

    /** The presenter's requests end with the screen, so that their errors show on no later one. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // setupPresenter constructs an OrderMakerPresenter, so the cast holds for it. The null
        // check covers destruction before the presenter was created.
        if (presenter != null) ((OrderMakerPresenter) presenter).destroy();
    }

    @Override
    public void addToDelivery(final rx.SingleSubscriber<? super Object> subscriber, final AddToDeliveryRequest orderRequest)
    {
        // Asks for party size through a dialog that reports back to the given subscriber.
        new PartySizeDialogShower(getActiveFragment(), subscriber, orderRequest).show();
    }

    @Override
    public void retryAddToDelivery(final rx.SingleSubscriber<? super Object> subscriber, final AddToDeliveryRequest retryRequest)
    {
        // The change dialog receives the current order's calculated sum, so the presenter must
        // hold an order at this point.
        new ChangeFromDialogShower(getActiveFragment(), subscriber,
                retryRequest, presenter.getOrder().getCalculatedSum()).show();
    }

    /**
     * A null order, a null item list or an empty one all fail with CANNOT_PAY_FOR_EMPTY_ORDER.
     * Otherwise KioskPaymentController takes over the payment.
     */
    public void payOrder()
    {
        final Order order = getPresenter().getOrder();
        if (order == null || order.orderItems == null || order.orderItems.isEmpty())
        {
            ErrorHandler.showFail(PosFail.fromType(PosFailType.CANNOT_PAY_FOR_EMPTY_ORDER));
        }
        else
        {
            new KioskPaymentController(this, order).show();
        }
    }

    /**
     * Pops a single back-stack entry.
     */
    public void navigateBack()
    {
        popBackStack();
    }

    /**
     * The screen flow runs from the main menu to the kiosk cart, and onNextFromCart then goes on
     * to payment.
     */
    public void onNextFromMainScreen()
    {
        showKioskCart();
    }

    public void onNextFromCart()
    {
        payOrder();
    }

    /**
     * These empty handlers mean that cancelling an amount prompt, or any result or error of
     * runAfterAction, leads to no further action on this screen.
     */
    private static void onPriceCancelled()
    {
    }

    private static void onQuantityCancelled()
    {
    }

    private static void ignorePriceResult(final Object result)
    {
    }

    private static void ignoreQuantityResult(final Object result)
    {
    }

    private static void ignorePriceError(final Throwable e)
    {
    }

    private static void ignoreQuantityError(final Throwable e)
    {
    }

    /**
     * These four view callbacks have empty bodies, so presenter calls to them change nothing on
     * this screen.
     */
    @Override
    public void showMenuItems(final LabeledValue<List<MenuItem>> menuItems)
    {
    }

    @Override
    public void showItemDetails(final OrderItem item)
    {
    }

    @Override
    public void setItemSelected(final OrderItem item, final boolean selected)
    {
    }

    @Override
    public void showCategories(final List<MenuCategory> categories)
    {
    }
}
