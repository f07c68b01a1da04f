/*
 * Runs the active-orders and delivery screens: it builds each order's action menu, moves orders
 * between statuses, polls the server for changed orders and keeps the toolbar tabs and delivery
 * counters current. Every status change goes through changeStatus, which sets the new status on
 * the order and upserts it locally before the server call, then reverts it on failure. Polling
 * runs every five seconds: a change digest, then a fetch of the changed orders, then upsertOrders
 * and view.setOrders. The orders list, the pending-operation keys, the last menu and the
 * startRequested and assignRequested flags are shared by these paths; the flags let later dialog
 * callbacks resume a delivery flow. setupDeliveryTabs must run before any count update, because
 * showCounts writes into the tab views.
 */
package com.ixtavex.ypos.terminal.order.activeorders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.address.NavDrawerItem;
import com.ixtavex.ypos.terminal.common.misc.ActionDialog;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.ChangeDigest;
import com.ixtavex.ypos.terminal.core.models.ChangedActiveOrdersDigest;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.FilteredOrderItems;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.AssembleDialogShower;
import com.ixtavex.ypos.terminal.order.AssignDriverDialogShower;
import com.ixtavex.ypos.terminal.order.ChangeFromDialogShower;
import com.ixtavex.ypos.terminal.order.MoneyDropDialogShower;
import com.ixtavex.ypos.terminal.order.PartySizeDialogShower;
import com.ixtavex.ypos.terminal.order.view.DeliveryAddCallbacks;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFloorplanFragment;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFragment;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersMapFragment;
import com.ixtavex.ypos.terminal.profile.fragments.AddAddressFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import retrofit2.Call;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;

/**
 * Receives ORDER_UPDATED notifications through didReceivedNotification once the constructor has
 * registered it with the fragment.
 */
public class ActiveOrdersController implements NotificationCenter.NotificationObserver {

    private final OrderScreen view;

    /**
     * Each key is the order id joined to the status's string form, so a second request for the
     * same order and target status is refused, while a different target status for the same order
     * is allowed; keys are removed when the server call terminates.
     */
    private final Set<String> pendingOperations = new HashSet<>(); //keeps currently running operations for given order and status

    /**
     * Session taken from PosAccount when the controller is built; it supplies the terminal,
     * payment and print modules used below.
     */
    private final PosSession posService;

    /**
     * Delivery tab views, null until setupDeliveryTabs finds them; highlightSelectedTab and
     * showCounts write into the four text tabs without null checks.
     */
    private TextView allButton;
    private TextView inStoreButton;
    private TextView deliveredButton;
    private TextView inDeliveryButton;
    /**
     * Set only by setupMapButton; it may stay null, which highlightSelectedTab allows for.
     */
    private ImageView mapButton;

    /**
     * Latest counters passed to showCounts: left counts all grouped orders, top in store, right in
     * delivery, bottom delivered.
     */
    private Margins counts;

    /**
     * Local copy of delivery orders; upsertOrders merges into it only in delivery mode, and
     * updateOrders replaces it with a fresh list or an empty one.
     */
    private List<Order> orders = new ArrayList<>();

    /**
     * Each mode pairs a screen layout with a header layout, where 0 means none: FLOORPLAN supplies
     * neither and the map mode has no header.
     */
    public enum ActiveOrdersMode {
        LIST(R.layout.activeorders_f, R.layout.activeorders_v_header),
        FLOORPLAN(0, 0),
        TABLES(R.layout.activeorders_f, R.layout.activeorders_v_tables_header),
        DELIVERY_ALL(R.layout.activeorders_f, R.layout.delivery_v_header),
        DELIVERY_IN_STORE(R.layout.activeorders_f, R.layout.delivery_v_header),
        DELIVERY_IN_DELIVERY(R.layout.activeorders_f, R.layout.delivery_v_header),
        DELIVERY_DELIVERED(R.layout.activeorders_f, R.layout.delivery_v_header),
        DELIVERY_ALL_MAP(R.layout.activeorders_f_map, 0);


        private int layoutResId;
        private int headerLayoutResId;

        ActiveOrdersMode(int layoutResId, int headerLayoutResId) {
            this.layoutResId = layoutResId;
            this.headerLayoutResId = headerLayoutResId;
        }

        /**
         * List, tables and the four delivery tabs share ActiveOrdersFragment, which receives the
         * mode itself; the final null is reached only by a constant with no case here.
         */
        public BaseFragment getFragment(){
            switch (this){
                case FLOORPLAN:
                    return ActiveOrdersFloorplanFragment.newInstance(ActiveOrdersFloorplanFragment.ActiveOrdersMode.NORMAL, false, null,
                            true, false);
                case LIST:
                case TABLES:
                case DELIVERY_ALL:
                case DELIVERY_DELIVERED:
                case DELIVERY_IN_DELIVERY:
                case DELIVERY_IN_STORE:
                    return ActiveOrdersFragment.newInstance(this);
                case DELIVERY_ALL_MAP:
                    return ActiveOrdersMapFragment.newInstance();
            }
            return null;
        }

        /**
         * if mode is not found, return {@link #LIST}
         */
        public static ActiveOrdersMode getByOrdinal(int ordinal){
            // Linear search over all constants; an ordinal outside the range, such as -1 or 42,
            // falls through to values[0], which is LIST.
            ActiveOrdersMode[] values = ActiveOrdersMode.values();
            for (ActiveOrdersMode value : values) {
                if(value.ordinal() == ordinal)
                    return value;
            }
            return values[0];
        }

        public int getLayoutResId() {
            return layoutResId;
        }

        public int getHeaderLayoutResId() {
            return headerLayoutResId;
        }
    }

    /**
     * Last menu built by refreshOrder; refreshAll resets and re-shows it, and clearSelectedOrder
     * drops it.
     */
    private List<DialogOptions> menuItems;
    /**
     * Created here and handed out through getListState; this class does not change it after that.
     */
    private OperationStage listState;

    /*Network & polling*/
    private DateTime lastSyncTime;

    /**
     * Handle of the running poll chain; startPolling unsubscribes it before starting a new one or
     * stopping.
     */
    private Subscription pollSubscription;

    /**
     * Static, so the counts survive a new controller; updateOrders shows them when it is given no
     * orders, instead of showing zeros.
     */
    private static Margins lastCounts; // only last one needed

    /**
     * startRequested is set by payOrder and read by onOrderChanged to continue advanceDelivery;
     * assignRequested is set by advanceOrder and read by onOrderUpdated to continue with payOrder.
     */
    private boolean startRequested;
    private boolean assignRequested;
    /**
     * Table chosen on the floorplan; passed to the order maker and cleared once a new order has
     * been started from it.
     */
    private FloorTable selectedTable;

    /**
     * Remembers the current mode in AppSettings for LIST, TABLES and a non-selecting FLOORPLAN, so
     * delivery modes and selection dialogs never overwrite the saved choice.
     */
    public ActiveOrdersController(final OrderScreen view) {
        this.view = view;
        this.posService = PosAccount.getSession();

        listState = new OperationStage();

        ActiveOrdersMode mode = view.getMode();

        switch (mode) {

            case FLOORPLAN:
                // the floorplan mode is not remembered when it is opened for selection
                if (view.isDialogSelect())
                    break;

            // A non-selecting FLOORPLAN falls through to here and is saved like LIST and TABLES.
            case LIST:
            case TABLES:
                AppSettings.setActiveOrdersCurrentType(mode);
                break;
        }

        // Subscribes this controller, through the fragment, to ORDER_UPDATED, which
        // didReceivedNotification handles.
        view.getFragment().observe(this, NotificationCenter.ORDER_UPDATED);
    }

    /**
     * Inflates with attachToRoot false, so the caller must add the returned button to the parent.
     */
    public ImageView createToolbarButton(ViewGroup parent) {
        return (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.common_v_toolbar_button, parent, false);
    }

    /**
     * Delivery modes always list locate, print and void, then add the actions that fit the current
     * tab; the other modes add each action only when the order allows it. Each option's lambda
     * calls one of the private handlers below with this order.
     */
    public List<DialogOptions> buildOrderMenu(Order order) {

        List<DialogOptions> options = new ArrayList<>();

        final boolean isDelivery = isDeliveryMode();
        final boolean newUi = DeviceUtils.isNewUi();

        int icon;
        int cancelableCount;

        icon = newUi
                ? R.drawable.ic_print_bp
                : R.drawable.ic_print_18;

        // The print option gets the order's preorder print count only while the order is neither
        // void nor closed; otherwise it gets 0.
        cancelableCount = !order.isVoid()
                && !order.isClosed()
                ? order.printPreorderCount
                : 0;

        DialogOptions printTicket = new DialogOptions(view.getString(R.string.print), null, icon, dialog -> printOrder(order, dialog), cancelableCount);

        DialogOptions voidOrder = new DialogOptions(view.getString(R.string.str_void),
                null, newUi ? R.drawable.ic_void_bp : R.drawable.ic_void,
                dialog -> confirmVoidOrder(order, dialog));

        DialogOptions closeOrder = new DialogOptions(view.getString(R.string.close), null,
                newUi ? R.drawable.ic_close_order_bp : R.drawable.ic_close, dialog -> closeOrder(order, dialog));

        DialogOptions editOrder = new DialogOptions(view.getString(R.string.edit), null,
                newUi ? R.drawable.ic_edit_bp : R.drawable.ic_edit, dialog -> editOrder(order, dialog));

        DialogOptions showDetails = new DialogOptions(view.getString(R.string.details), null,
                newUi ? R.drawable.ic_delivery_bp : R.drawable.ic_delivery_18, dialog -> showOrderDetails(order, dialog));

        if (isDelivery) {

            options.add(new DialogOptions(view.getString(R.string.delivery_locate), null,
                    newUi ? R.drawable.ic_location_24 : R.drawable.ic_location_18, dialog -> locateDelivery(order, dialog)));
            options.add(printTicket);
            // Void is listed in every delivery tab, with canVoid carried in its cancelable flag
            // rather than deciding whether it appears.
            voidOrder.cancelable = order.canVoid();
            options.add(voidOrder);

            ActiveOrdersMode type = view.getMode();

            closeOrder.cancelable = order.canCloseDelivery();

            DialogOptions startDelivery = new DialogOptions(view.getString(R.string.start_delivery), null,
                    newUi ? R.drawable.ic_deliver_bp : R.drawable.ic_deliver_18,
                    dialog -> startDelivery(order, dialog), order.canStartDelivery());

            DialogOptions assignDriver = new DialogOptions(view.getString(R.string.assign_driver_short), null,
                    newUi ? R.drawable.ic_delivery_bp : R.drawable.ic_delivery_18,
                    dialog -> assignDriver(order, dialog), order.canAssignDriver());

            DialogOptions markDelivered = new DialogOptions(view.getString(R.string.delivered), null,
                    newUi ? R.drawable.ic_done_bp : R.drawable.ic_done_18, dialog -> markDelivered(order, dialog),
                    order.canDoneDelivery());

            DialogOptions moneyDrop = new DialogOptions(view.getString(R.string.money_drop), null,
                    newUi ? R.drawable.ic_checkout_bp : R.drawable.ic_checkout_18, dialog -> dropMoney(order, dialog),
                    order.canDropMoney());

            // The map mode is treated as the all tab when choosing which delivery actions appear.
            boolean mapMode = type == ActiveOrdersMode.DELIVERY_ALL_MAP;

            boolean deliveryAll = type == ActiveOrdersMode.DELIVERY_ALL || mapMode;


            // On the all tab only the actions whose flag is set are added; money drop appears for
            // any unpaid order and close always appears, with both flags forced on through
            // setCancelable, which returns the option itself.
            if (deliveryAll) { // show all options

                if (startDelivery.cancelable) // show only enabled options
                    options.add(startDelivery);

                if (assignDriver.cancelable)
                    options.add(assignDriver);

                if (markDelivered.cancelable)
                    options.add(markDelivered);

                if (!order.isPaidOrRefunded())
                    options.add(moneyDrop.setCancelable(true));

                options.add(closeOrder.setCancelable(true));
            } else if (type == ActiveOrdersMode.DELIVERY_IN_STORE) {
                options.add(startDelivery);
                options.add(assignDriver);
            } else if (type == ActiveOrdersMode.DELIVERY_IN_DELIVERY) {
                options.add(markDelivered);
            } else if (type == ActiveOrdersMode.DELIVERY_DELIVERED) {
                options.add(moneyDrop);
                options.add(closeOrder);
            }


            // Editing is offered from the map only; details are offered on the map or on a tablet.
            if (mapMode && order.canEditOrder())
                options.add(editOrder);

            if (mapMode || DeviceUtils.isTablet())
                options.add(showDetails);
        }
        else {

            options.add(printTicket);

            // Kitchen printing can be hidden by a setting; the new UI uses a shorter label but the
            // same print icon.
            if (!AppSettings.isKitchenPrintHiddenInActiveOrders()) {
                options.add(new DialogOptions(view.getString(newUi ? R.string.kitchen : R.string.print_kitchen), null,
                        icon, dialog -> printKitchenTicket(order, dialog)));
            }

            if (order.canClose()) {
                options.add(closeOrder);
            }

            if (order.canVoid()) {
                options.add(voidOrder);
            }

            if (order.status == OrderStatus.IN_PROGRESS) {
                options.add(new DialogOptions(view.getString(R.string.assemble), null, newUi ? R.drawable.ic_assemble_bp : R.drawable.ic_assemble, dialog -> assembleOrder(order, dialog)));
            }

            if (order.canEditOrder()) {
                options.add(editOrder);

                // The cart entry exists only in the old UI in waiter mode, and only for orders
                // that can still be edited.
                if (!newUi && AppSettings.isWaiterMode())
                    options.add(new DialogOptions(view.getString(R.string.cart), null, R.drawable.ic_cart_18, dialog -> addToCart(order, dialog)));
            }
            if (order.canShowDeliveryConfirmation() && !AppSettings.isWaiterMode())
                options.add(showDetails);

            if (order.canCheckout() && !AppSettings.isWaiterMode())
                options.add(new DialogOptions(view.getString(R.string.checkout), null,
                        newUi ? R.drawable.ic_checkout_bp : R.drawable.ic_checkout_18, dialog -> checkoutOrder(order, dialog)));

            // Start and done never appear together: done is considered only when the order cannot
            // be started, and never in waiter mode.
            if (order.canStartOrder()) {
                options.add(new DialogOptions(view.getString(R.string.start), null,
                        newUi ? R.drawable.ic_start_bp : R.drawable.ic_start, dialog -> startOrder(order, dialog)));
            }
            else if (order.canDoneOrder() && !AppSettings.isWaiterMode()) {
                options.add(new DialogOptions(view.getString(R.string.done), null,
                        newUi ? R.drawable.ic_done_bp : R.drawable.ic_done_18, dialog -> markPrepared(order, dialog)));
            }
        }

        return options;
    }

    /**
     * Uses the session current at the time of the click rather than the field; the dialog argument
     * is not used.
     */
    private static void printOrder(Order order, DialogInterface dialog) {
        PosSession session = PosAccount.getSession();
        session.getPrintModule().printOrder(order, false, false, null);
    }

    /**
     * Shows a reason prompt; the reason typed there is passed to voidOrder and becomes the reason
     * of the VOID status change.
     */
    private void confirmVoidOrder(Order order, DialogInterface dialog) {
        view.processDialog(AlertDialogHelper.showReasonDialog(view.getContext(),
                R.string.void_order_question, aVoid -> voidOrder(order, aVoid),
                null));
    }

    private void voidOrder(Order order, String aVoid) {
        changeStatus(order, OrderStatus.VOID, aVoid, null);
    }

    /**
     * Goes through advanceDelivery rather than closing at once, so on the all and map tabs an
     * unpaid or undelivered order is first paid or moved forward.
     */
    private void closeOrder(Order order, DialogInterface dialog) {
        advanceDelivery(order);
    }

    private void editOrder(Order order, DialogInterface dialog) {
        IntentHelper.startOrderMaker(view.getContext(), order, null, selectedTable, false, false, false);
    }

    private void showOrderDetails(Order order, DialogInterface dialog) {
        IntentHelper.startOrderCheckout(view.getHostActivity(), order, false, false, false, null);
    }

    private void locateDelivery(Order order, DialogInterface dialog) {
        showAddressPicker(order);
    }

    private void startDelivery(Order order, DialogInterface dialog) {
        changeStatus(order, OrderStatus.ON_DELIVERY, "", null);
    }

    /**
     * Passes false, which clears assignRequested, so the later driver assignment does not chain
     * into payOrder.
     */
    private void assignDriver(Order order, DialogInterface dialog) {
        advanceOrder(order, false);
    }

    private void markDelivered(Order order, DialogInterface dialog) {
        changeStatus(order, OrderStatus.DELIVERED, "", null);
    }

    /**
     * startAfter false, so completing the money drop does not resume advanceDelivery.
     */
    private void dropMoney(Order order, DialogInterface dialog) {
        payOrder(order, false);
    }

    private static void printKitchenTicket(Order order, DialogInterface dialog) {
        PosAccount.getSession().getPrintModule().printKitchenTicket(order);
    }

    private void assembleOrder(Order order, DialogInterface dialog) {
        showAssembleDialog(order);
    }

    private void addToCart(Order order, DialogInterface dialog) {
        IntentHelper.startOrderMaker(view.getContext(), order, null, selectedTable, true, false, false);
    }

    private void checkoutOrder(Order order, DialogInterface dialog) {
        IntentHelper.startOrderCheckout(view.getHostActivity(), order, false, false, false, null);
    }

    /**
     * For delivery orders the add-to-delivery checks run before the order is marked in progress.
     */
    private void startOrder(Order order, DialogInterface dialog) {
        requestDelivery(order);
    }

    private void markPrepared(Order order, DialogInterface dialog) {
        changeStatus(order, OrderStatus.PREPARED, null, null);
    }

    /**
     * Delivery orders go through addToDeliveryWithChecks, whose callbacks may show the party-size
     * or change-from dialog; on success the order becomes IN_PROGRESS, and on error an error
     * dialog is shown. The subscription is registered with the view through addSub. Other order
     * types become IN_PROGRESS directly.
     */
    private void requestDelivery(Order order) {
        if (order.type == OrderType.DELIVERY) {
            view.addSub(posService.getTerminalModule().addToDeliveryWithChecks(order,
                    buildDeliveryRequest(order),
                    new DeliveryAddCallbacks() {

                        @Override
                        public void addToDelivery(rx.SingleSubscriber<? super Object> observer, AddToDeliveryRequest value) {
                            new PartySizeDialogShower(view.getFragment(), observer, value).show();
                        }

                        @Override
                        public void retryAddToDelivery(rx.SingleSubscriber<? super Object> observer, AddToDeliveryRequest value) {
                            new ChangeFromDialogShower(view.getFragment(), observer, value, order.amount)
                                    .show();
                        }

                    }, false, false, false).subscribe(o -> markInProgress(order, o),
                    this::handleError));
        }
        else {
            changeStatus(order, OrderStatus.IN_PROGRESS, null, null);
        }
    }

    private void markInProgress(Order order, Object aVoid) {
        changeStatus(order, OrderStatus.IN_PROGRESS, null, null);
    }

    private void handleError(Throwable throwable) {
        AppLogger.logException(throwable);
        ErrorHandler.createErrorDialog(throwable, view.getContext());
    }

    /**
     * A null order throws ORDER_NOT_FOUND instead of building an empty request; otherwise the
     * address, zone, expected time, notes, pay method, party size and change amount are copied
     * from the order.
     */
    private AddToDeliveryRequest buildDeliveryRequest(Order order) {
        if (order == null)
            throw new PosFailThrowable(PosFailType.ORDER_NOT_FOUND);
        String customerAddressId = order.getDeliveryCustomerAddressId();
        String zoneId = order.getDeliveryZoneId();
        AddToDeliveryRequest request = new AddToDeliveryRequest(order.orderId, customerAddressId, order.expected,
                order.notes, zoneId);
        request.wantPayBy = order.wantPayBy;
        request.partySize = order.partySize;
        request.changeFrom = order.changeFrom;
        return request;
    }

    /**
     * A missing customer or customer address is logged and shown as a missing-argument error, and
     * no address dialog opens.
     */
    private void showAddressPicker(Order order) {
        if (order.customer == null) {
            PosFailThrowable throwable = new PosFailThrowable(PosFail.fromMissingArgument("Customer"));
            AppLogger.logException(throwable);
            ErrorHandler.showErrorMessage(throwable, false);
            return;
        }
        if (order.deliveryDetails.customerAddress == null) {
            PosFailThrowable throwable = new PosFailThrowable(PosFail.fromMissingArgument("CustomerAddress"));
            AppLogger.logException(throwable);
            ErrorHandler.showErrorMessage(throwable, false);
            return;
        }
        AddAddressFragment.showAddressDialog(order.deliveryDetails.customerAddress, view.getFragment(),
                order.storeId, order.customer, address -> onAddressPicked(address));
    }

    private static void onAddressPicked(CustomerAddress customerAddress) {
    }

    /**
     * Outside the all and map tabs this only closes the order. Inside them, an unpaid order is
     * paid first with startAfter true, and a paid order is stepped forward one status, re-entering
     * here after each success. Example: a paid order in ASSIGN_TO_DRIVER becomes ON_DELIVERY,
     * re-enters and becomes DELIVERED, re-enters again and falls to CLOSED. Re-entry sees the new
     * status because changeStatus sets it on the order before the server call.
     */
    private void advanceDelivery(Order order) {

        final boolean deliveryAll = isDeliveryAllMode();

        boolean closed = !deliveryAll;

        if (deliveryAll) {

            if (!order.isPaidOrRefunded()) {
                payOrder(order, true);
            } else {
                // Paid orders in any other status, including DELIVERED, are closed at once.
                if (order.status == OrderStatus.ASSIGN_TO_DRIVER) {
                    changeStatus(order, OrderStatus.ON_DELIVERY, "",
                            () -> continueDelivery(order));
                } else if (order.status == OrderStatus.ON_DELIVERY) {
                    changeStatus(order, OrderStatus.DELIVERED, "",
                            () -> completeDelivery(order));
                } else {
                    closed = true;
                }
            }
        }

        if (closed)
            changeStatus(order, OrderStatus.CLOSED, null, null);
    }

    private void continueDelivery(Order order) {
        advanceDelivery(order);
    }

    private void completeDelivery(Order order) {
        advanceDelivery(order);
    }

    /**
     * Steps CONFIRMED to IN_PROGRESS and IN_PROGRESS to PREPARED, re-entering after each success,
     * and shows the driver dialog once neither applies. Example: a CONFIRMED order goes to
     * IN_PROGRESS, then to PREPARED, then the assign-driver dialog opens. isButton is kept in
     * assignRequested for onOrderUpdated.
     */
    private void advanceOrder(Order order, boolean isButton) {
        assignRequested = isButton;

        if (order.status == OrderStatus.CONFIRMED) {
            changeStatus(order, OrderStatus.IN_PROGRESS, "",
                    () -> advanceConfirmed(order, isButton));
        } else if (order.status == OrderStatus.IN_PROGRESS) {
            changeStatus(order, OrderStatus.PREPARED, "",
                    () -> advanceInProgress(order, isButton));
        } else {
            new AssignDriverDialogShower(this, order)
                    .show();
        }
    }

    private void advanceConfirmed(Order order, boolean isButton) {
        advanceOrder(order, isButton);
    }

    private void advanceInProgress(Order order, boolean isButton) {
        advanceOrder(order, isButton);
    }

    /**
     * On the all and map tabs a missing driver sends the order through advanceOrder, whose driver
     * assignment later comes back here through onOrderUpdated; an ASSIGN_TO_DRIVER or ON_DELIVERY
     * order is first moved one status forward and this method runs again. Only after that does
     * payment open. startAfter is saved in startRequested for onOrderChanged.
     */
    private void payOrder(Order order, boolean startAfter) {
        startRequested = startAfter;

        if (isDeliveryAllMode()) {
            if (order.deliveryDetails == null || order.deliveryDetails.driver == null) {
                advanceOrder(order, true);
                return;
            } else if (order.status == OrderStatus.ASSIGN_TO_DRIVER) {
                changeStatus(order, OrderStatus.ON_DELIVERY, "",
                        () -> payAssigned(order, startAfter));
                return;
            } else if (order.status == OrderStatus.ON_DELIVERY) {
                changeStatus(order, OrderStatus.DELIVERED, "",
                        () -> payDelivered(order, startAfter));
                return;
            }
        }


        // A build flag selects the checkout screen in money-drop form; otherwise the money-drop
        // dialog starts by checking fees.
        if (BuildFlags.useCheckoutForMoneyDrop()) {

            // The customer's preferred pay method is passed as the paid-by status only in the new
            // UI and only when one is set.
            IntentHelper.startOrderCheckout(view.getHostActivity(), order, false, true, false,
                    order.wantPayBy != null && DeviceUtils.isNewUi() ? order.wantPayBy.toPaidByStatus() : null);
        } else {
            new MoneyDropDialogShower(this, order)
                    .checkFees();
        }
    }

    private void payAssigned(Order order, boolean startAfter) {
        payOrder(order, startAfter);
    }

    private void payDelivered(Order order, boolean startAfter) {
        payOrder(order, startAfter);
    }

    private boolean isDeliveryAllMode() {

        ActiveOrdersMode mode = view.getMode();

        return mode == ActiveOrdersMode.DELIVERY_ALL ||
                mode == ActiveOrdersMode.DELIVERY_ALL_MAP;
    }

    /**
     * Refuses a second identical request with a toast; otherwise marks the key pending, sets the
     * new status on the order and upserts it so the screen shows it at once, then asks the server.
     * Success runs onStatusChanged, failure restores the old status, and the key is released after
     * either.
     */
    private void changeStatus(final Order order, final OrderStatus status, String reason, Action0 finishAction) {

        String key = order.orderId + status;

        if (pendingOperations.contains(key)) {
            Toaster.showToast(view.getContext(), R.string.operation_in_progress);
            return;
        }

        pendingOperations.add(key);

        OrderStatus oldStatus = order.status;
        order.status = status;

        upsertOrders(Collections.singletonList(order));

        posService.getPaymentModule().changeOrderStatus(reason, order, status)
                .doAfterTerminate(() -> finishPending(key))
                .subscribe(o -> onStatusChanged(order, finishAction, o),
                        throwable -> revertStatus(true, order, oldStatus, throwable));
    }

    private void finishPending(String key) {
        pendingOperations.remove(key);
    }

    /**
     * When the screen has no view the finish action is skipped, so any chained step of a delivery
     * or assign flow stops there.
     */
    private void onStatusChanged(Order order, Action0 finishAction, Object response) {
        if (!view.hasView()) {
            return;
        }

        // In the new UI, the menu of the selected order is rebuilt so it reflects the new status.
        if (DeviceUtils.isNewUi() && Utilities.equalsSafe(order.orderId, view.getSelectedOrderId())) {
            refreshOrder(order);
        }

        if (finishAction != null) {
            finishAction.call();
        }
    }

    /**
     * The local status and the view are restored only when the screen still has a view and
     * showAlert is set; the error is logged and shown either way.
     */
    private void revertStatus(boolean showAlert, Order order, OrderStatus oldStatus, Throwable throwable) {
        if (view.hasView() && showAlert) {
            order.status = oldStatus;

            upsertOrders(Collections.singletonList(order));
            view.onOrderChanged(order);
        }

        AppLogger.logException(throwable);
        ErrorHandler.createErrorDialog(throwable, (Context)null);
    }


    public OperationStage getListState() {
        return listState;
    }

    private void showAssembleDialog(Order order) {
        new AssembleDialogShower(order, view.getFragment())
                .show();
    }

    /**
     * Null is ignored. Except on a non-selecting floorplan the order becomes the selected one;
     * selection dialogs stop after that. On the floorplan an order that may be opened is opened,
     * and otherwise the menu goes to the side panel in the new UI or to a dialog in the old one.
     */
    public void refreshOrder(Order order) {
        if (order == null) return;

        if (view.getMode() != ActiveOrdersMode.FLOORPLAN || view.isDialogSelect()) {
            view.setSelectedOrderId(order.orderId);
        }

        if (view.isDialogSelect()) return;

        boolean newUi = DeviceUtils.isNewUi();

        if (view.getMode() == ActiveOrdersMode.FLOORPLAN && canOpenInFloorplan(order)) {

            openOrder(order);

        } else if (newUi) {

            menuItems = buildOrderMenu(order);
            view.getMainActivity().showOrderMenu(menuItems, true);
        }
        else {
            menuItems = buildOrderMenu(order);

            ActionDialog dialog = new ActionDialog.ActionDialogBuilder(view.getContext())
                    .setItems(menuItems, null)
                    .build(true);

            dialog.setListener(new ActionDialog.ActionDialogListener() {
                @Override
                public void onDismiss() {
                    // Closing the old-UI dialog clears the selection.
                    view.setSelectedOrderId(null);
                }
            });

            view.processDialog(dialog);
            dialog.show();
        }
    }

    /**
     * resets the state of all menu items and shows the menu again
     */
    public void refreshAll() {
        // Items are changed in place, clearing their cancelable flag and style, and only in the
        // new UI when a menu has been built.
        if (view.isDialogSelect()) return;

        if (DeviceUtils.isNewUi() && !Utilities.isEmptyCollection(menuItems)) {
            for (int i = 0; i < menuItems.size(); i++) {
                menuItems.get(i).cancelable = false;
                menuItems.get(i).styleRes = 0;
            }

            view.getMainActivity().showOrderMenu(menuItems, true);
        }
    }

    /**
     * Maps a new-order menu id to an order type and opens the order maker with the selected table,
     * then clears the table. Basic sale and take-out both give TAKE_OUT; an unknown id shows an
     * internal error instead.
     */
    public void onNewOrderSelected(int menuId) {
        boolean isRetail = false;
        OrderType type;
        switch (menuId) {


            case R.id.new_dine_in:
                type = OrderType.DINE_IN;
                break;

            case R.id.new_basic_sale:
                type = OrderType.TAKE_OUT;
                break;

            // Falls through on purpose: retail is a take-out order with the retail flag set.
            case R.id.new_retail:
                isRetail = true;

            case R.id.new_take_out:
                type = OrderType.TAKE_OUT;
                break;

            case R.id.new_delivery:
                type = OrderType.DELIVERY;
                break;

            default:
                type = null;
        }
        if (type == null) {
            PosFailThrowable posFailThrowable = new PosFailThrowable(PosFail.fromType(PosFailType.INTERNAL_UNEXPECTED));
            AppLogger.logException(posFailThrowable);
            ErrorHandler.showErrorDialog(posFailThrowable, view.getFragment(), true);
            return;
        }
        IntentHelper.startOrderMaker(view.getHostActivity(), null, type, selectedTable, false, isRetail, false);
        selectedTable = null;
    }

    /**
     * Static, so it can be set before this screen exists; openPendingOrder consumes it once.
     */
    public static OrderType pendingOrderType;

    /**
     * Only DINE_IN, TAKE_OUT and DELIVERY open an order maker; any other pending type is cleared
     * without opening anything.
     */
    public void openPendingOrder() {
        if (pendingOrderType != null) {

            switch (pendingOrderType) {

                case DINE_IN:
                    onNewOrderSelected(R.id.new_dine_in);
                    break;

                case TAKE_OUT:
                    onNewOrderSelected(R.id.new_take_out);
                    break;

                case DELIVERY:
                    onNewOrderSelected(R.id.new_delivery);
                    break;
            }

            pendingOrderType = null;
        }
    }


    /**
     * Always stops an existing poll first, so false only stops polling. With true, polling starts
     * from utcTime, and ticks that arrive while the fragment is not resumed are skipped. switchMap
     * drops a digest request still running when the next tick comes, and responses with no orders
     * are filtered out before they reach the view.
     */
    public void startPolling(boolean resume, DateTime utcTime) {

        if (pollSubscription != null && !pollSubscription.isUnsubscribed())
            pollSubscription.unsubscribe();

        pollSubscription = null;

        if (resume) {

            lastSyncTime = utcTime;
            // These two empty responses are built once and reused as the fallback result on every
            // tick.
            BaseResponse<List<Order>> emptyOrdersResponse = new BaseResponse<>();
            emptyOrdersResponse.value = new ArrayList<>();

            BaseResponse<ChangedActiveOrdersDigest> emptyDigestResponse = ChangedActiveOrdersDigest.emptyResponse();

            // every 5 seconds while the fragment is resumed
            pollSubscription = view.addSub(Observable.interval(5L, TimeUnit.SECONDS)
                    .filter(aLong -> isResumed()).switchMap(aLong ->

                            // get the digest of orders changed since the last sync
                            pollChanges(emptyDigestResponse, aLong))
                    // load changed orders by ids
                    .flatMap(digestResponse -> handleDigest(emptyOrdersResponse, digestResponse))
                    .filter(res2 -> hasChanges(res2)).subscribe(this::applyResponse, AppLogger::logException));
        }
    }

    /**
     * Used as the tick filter, so polling pauses without unsubscribing while the fragment is not
     * resumed.
     */
    private Boolean isResumed() {
        return view.getFragment().isResumed();
    }

    /**
     * Makes one digest request per tick; a failure is logged and replaced by the empty digest so
     * the interval chain keeps running. The tick value is not used.
     */
    private Observable<BaseResponse<ChangedActiveOrdersDigest>> pollChanges(BaseResponse<ChangedActiveOrdersDigest> emptyDigestResponse, Long aLong) {
        return ApiCallback.forSubscriber(this::fetchChangeDigest).toObservable()
                .onErrorReturn(throwable -> recoverFromError(emptyDigestResponse, throwable)).take(1);
    }

    /**
     * Asks for changes since lastSyncTime under the view's current orders filter.
     */
    private Call<BaseResponse<ChangedActiveOrdersDigest>> fetchChangeDigest() {
        return ((TerminalApi) view.getCore().getClient().getApi()).getActiveOrdersChangesDigest(
               ChangeDigest.from(view.getOrdersFilter(), lastSyncTime));
    }

    /**
     * Moves lastSyncTime to the server's time when the response carries one, so the next poll only
     * asks for later changes. No changed ids yields the empty response, which hasChanges then
     * filters out; otherwise only the changed orders are fetched under the current filter and
     * merged.
     */
    private Observable<BaseResponse<List<Order>>> handleDigest(BaseResponse<List<Order>> emptyOrdersResponse, BaseResponse<ChangedActiveOrdersDigest> digestResponse) {
        if(digestResponse.serverInfo.utcTime != null){
            lastSyncTime = digestResponse.serverInfo.utcTime;
        }
        ChangedActiveOrdersDigest changedDigest = digestResponse.value;

        Set<String> changedIds = changedDigest.getChangedIds();

        if (changedIds.isEmpty()) {
            return Observable.just(emptyOrdersResponse);
        }
        else {
            return ApiCallback.forSubscriber(()
                    -> ((TerminalApi) view.getCore().getClient().getApi())
                    .getPagedActiveOrders(OrdersFilter.newInstance(changedIds, view.getOrdersFilter())))
                    .map(ordersResponse -> mergeOrders(emptyOrdersResponse, changedIds, ordersResponse)).toObservable()
                    .onErrorReturn(throwable -> recoverFromError(emptyOrdersResponse, throwable))
                    .take(1);
        }
    }

    /**
     * returns response where all not returned orders are marked closed
     */
    private static BaseResponse<List<Order>> mergeOrders(BaseResponse<List<Order>> emptyOrdersResponse, Set<String> changedIds, BaseResponse<FilteredOrderItems> ordersResponse) {
        if(ordersResponse.value != null && ordersResponse.value.results != null){
            emptyOrdersResponse = new BaseResponse<>();
            emptyOrdersResponse.value = ordersResponse.value.results;
        }

        List<Order> closingOrders = null;
        for (String id : changedIds) {
            boolean exists = false;
            for (int i = 0; i < emptyOrdersResponse.value.size(); i++) {
                if(emptyOrdersResponse.value.get(i).orderId.equals(id)){
                    exists = true;
                    break;
                }
            }
            if(!exists){
                if(closingOrders == null)
                    closingOrders = new ArrayList<>();
                Order closingOrder = new Order();
                closingOrder.orderId = id;
                closingOrder.status = OrderStatus.CLOSED;
                closingOrder.type = OrderType.DINE_IN;
                closingOrders.add(closingOrder);
            }
        }

        if(closingOrders != null) {
            BaseResponse<List<Order>> mergedResponse = new BaseResponse<>();
            // Copies into a new list before appending, so neither the server's list nor the shared
            // empty fallback list is changed.
            mergedResponse.value = new ArrayList<>(emptyOrdersResponse.value);
            mergedResponse.value.addAll(closingOrders);
            emptyOrdersResponse = mergedResponse;
        }

        return emptyOrdersResponse;
    }

    /**
     * Logs and returns whichever fallback response it is given; the raw type lets both polling
     * stages use it.
     */
    private static BaseResponse recoverFromError(BaseResponse emptyDigestResponse, Throwable throwable) {
        AppLogger.logException(throwable);
        return emptyDigestResponse;
    }



    private static Boolean hasChanges(BaseResponse<List<Order>> useOrders) {
        return !Utilities.isEmptyCollection(useOrders.value);
    }

    /**
     * Updates the local list and counters first, then passes only the changed orders to the view.
     */
    private void applyResponse(BaseResponse<List<Order>> response) {
        applyOrders(response);

        view.setOrders(response.value);
    }


    private void applyOrders(BaseResponse<List<Order>> response) {
        upsertOrders(response.value);
    }

    /**
     * Does nothing outside delivery mode. Each incoming order replaces the stored order with the
     * same id or is appended, then the counters are rebuilt from the whole list. A CLOSED
     * placeholder from mergeOrders stays in the list, but its status matches none of the three
     * counted groups.
     */
    private void upsertOrders(List<Order> value) {

        if(isDeliveryMode()){
            for (int i = 0, c = value.size(); i < c; i++) {
                Order updatedOrder = value.get(i);
                boolean found = false;

                for (int j = 0, s = orders.size(); j < s; j++) {
                    Order existingOrder = orders.get(j);

                    if(Utilities.equalsSafe(existingOrder.orderId, updatedOrder.orderId)){//update or remove
                        orders.set(j, updatedOrder);
                        found = true;
                        break;
                    }

                }
                if(!found){
                    orders.add(updatedOrder);
                }

            }

            updateOrders(new FilteredOrderItems(orders), 0);
        }
    }

    /**
     * In the new UI an empty list is shown so the side menu is cleared as well.
     */
    public void clearSelectedOrder() {
        view.setSelectedOrderId(null);
        menuItems = null;
        if (DeviceUtils.isNewUi()) view.getMainActivity().showOrderMenu(new ArrayList<>(), true);
    }

    public void setSelectedTable(FloorTable selectedTable) {
        this.selectedTable = selectedTable;
    }



    /**
     * The parameter shadows the view field, so the screen is reached as this.view. Delivery modes
     * wire the delivery tabs; the others wire list, floorplan and tables, then move the underline
     * under the current tab.
     */
    public void setupTabs(ViewGroup view) {
        ActiveOrdersMode viewMode;

        viewMode = this.view.getMode();

        if (isDeliveryMode()) {
            setupDeliveryTabs(view);
        } else {
            findTab(view, R.id.activeorders_as_list, ActiveOrdersMode.LIST);
            findTab(view, R.id.activeorders_as_floorplan, ActiveOrdersMode.FLOORPLAN);
            findTab(view, R.id.activeorders_as_tables, ActiveOrdersMode.TABLES);

            View viewById = view.findViewById(R.id.bottom_stroke);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewById.getLayoutParams();
            int index;
            if(viewMode == ActiveOrdersMode.LIST)
                index = 0;
            else if(viewMode == ActiveOrdersMode.FLOORPLAN)
                index = 1;
            else if(viewMode == (ActiveOrdersMode.TABLES))
                index = 2;
            else
                index = 0;
            // The underline starts 56dp in and moves 182dp per tab; TABLES has index 2 and gets 56
            // + 364 = 420dp. Modes not listed use index 0.
            lp.leftMargin = DeviceUtils.dpToPx(56) + index * DeviceUtils.dpToPx(182);
            viewById.setLayoutParams(lp);
        }
    }

    public void setupDeliverySwitch(ViewGroup view) {
        // A layout without the switch is left as it is.
        View deliverySwitch = view.findViewById(R.id.switch_delivery_or_active);
        //hidden if delivery is disabled
        if (deliverySwitch != null) {
            if (!AppSettings.isDeliveryAllowed())
                deliverySwitch.setVisibility(View.GONE);
            else {
                deliverySwitch.setVisibility(View.VISIBLE);
                deliverySwitch.setOnClickListener(this::onDeliverySwitchClicked);
            }
        }
    }

    /**
     * Toggles between the active-orders and delivery screens based on the current mode.
     */
    private void onDeliverySwitchClicked(View v) {
        view.getMainActivity().navigateTo(isDeliveryMode() ? NavDrawerItem.ACTIVE_ORDERS : NavDrawerItem.DELIVERY, false, true);
    }

    /**
     * Ends with updateOrders(null, 0), which shows the static last counts, or zeros, until real
     * orders arrive.
     */
    private void setupDeliveryTabs(View v) {
        allButton = (TextView) findTab(v, R.id.delivery_all, ActiveOrdersMode.DELIVERY_ALL);
        inStoreButton = (TextView) findTab(v, R.id.delivery_in_store, ActiveOrdersMode.DELIVERY_IN_STORE);
        inDeliveryButton = (TextView) findTab(v, R.id.delivery_in_delivery, ActiveOrdersMode.DELIVERY_IN_DELIVERY);
        deliveredButton = (TextView) findTab(v, R.id.delivery_delivered, ActiveOrdersMode.DELIVERY_DELIVERED);
        highlightSelectedTab();

        updateOrders(null, 0);
    }

    /**
     * The tab of the current mode gets the accent underline and every other tab gets the plain
     * background; modes with no delivery tab change nothing. The map button may be absent and is
     * then skipped.
     */
    private void highlightSelectedTab() {
        View selectedView = null;

        switch (view.getMode()) {
            case DELIVERY_ALL:
                selectedView = allButton;
                break;

            case DELIVERY_IN_STORE:
                selectedView = inStoreButton;
                break;

            case DELIVERY_IN_DELIVERY:
                selectedView = inDeliveryButton;
                break;

            case DELIVERY_DELIVERED:
                selectedView = deliveredButton;
                break;

            case DELIVERY_ALL_MAP:
                selectedView = mapButton;
                break;
        }

        if (selectedView != null) {

            if (allButton != selectedView)
                allButton.setBackgroundResource(R.drawable.selectable_color_primary);

            if (inStoreButton != selectedView)
                inStoreButton.setBackgroundResource(R.drawable.selectable_color_primary);

            if (inDeliveryButton != selectedView)
                inDeliveryButton.setBackgroundResource(R.drawable.selectable_color_primary);

            if (deliveredButton != selectedView)
                deliveredButton.setBackgroundResource(R.drawable.selectable_color_primary);

            if (mapButton != selectedView && mapButton != null)
                mapButton.setBackgroundResource(R.drawable.selectable_color_primary);

            selectedView.setBackgroundResource(R.drawable.selectable_accent_bottom_stroke_6);
        }
    }

    /**
     * Returns null when the layout lacks the id; a found tab switches to its mode when clicked.
     */
    private View findTab(View v, int id, ActiveOrdersMode type) {
        View tab = v.findViewById(id);

        if (tab == null)
            return null;

        tab.setOnClickListener(view1 -> onTabClicked(type, view1));

        return tab;
    }

    /**
     * In delivery mode the tab switches in place and is re-highlighted; otherwise the main
     * activity switches the screen.
     */
    private void onTabClicked(ActiveOrdersMode type, View view1) {

        if (isDeliveryMode()) {

            view.setViewMode(type);
            highlightSelectedTab();
        } else {
            view.getMainActivity().setViewMode(type);

        }
    }


    /**
     * Cycles LIST to FLOORPLAN to TABLES and back to LIST; any other mode also goes to LIST.
     */
    public void cycleMode() {
        ActiveOrdersMode type = view.getMode();

        ActiveOrdersMode mode;

        if(type == ActiveOrdersMode.LIST){
            mode = ActiveOrdersMode.FLOORPLAN;
        }
        else if(type == ActiveOrdersMode.FLOORPLAN){
            mode = ActiveOrdersMode.TABLES;
        }
        else
            mode = ActiveOrdersMode.LIST;
        view.getMainActivity().setViewMode(mode);
    }

    public boolean isTablesMode() {
        return view.getMode() == ActiveOrdersMode.TABLES;
    }



    /**
     * Tabs are wired only in the new-UI layouts, and for non-delivery modes only when dine-in is
     * allowed; the delivery switch is set up for every layout that contains it.
     */
    public ViewGroup createToolbar(LinearLayout parent) {
        ViewGroup toolbarView;
        if(isDeliveryMode()){
            if(DeviceUtils.isNewUi()){
                toolbarView = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.activeorders_v_toolbar_with_delivery, parent, false);
                setupTabs(toolbarView);
            }
            else {
                toolbarView = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.activeorders_v_toolbar, parent, false);
            }
        }
        else {
            if (DeviceUtils.isNewUi() && AppSettings.isDineInAllowed()) {
                toolbarView = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.activeorders_v_toolbar_with_dine_in, parent, false);
                setupTabs(toolbarView);
            }
            else
                toolbarView = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.activeorders_v_toolbar, parent, false);
        }
        setupDeliverySwitch(toolbarView);
        return toolbarView;
    }

    /**
     * Covers the four delivery tabs and the delivery map.
     */
    public boolean isDeliveryMode() {

        ActiveOrdersMode type = view.getMode();

        switch (type) {
            case DELIVERY_DELIVERED:
            case DELIVERY_IN_STORE:
            case DELIVERY_IN_DELIVERY:
            case DELIVERY_ALL:
            case DELIVERY_ALL_MAP:
                return true;

            default: {
                return false;
            }
        }
    }


    /**
     * Every current mode has a case, so null is returned only for a constant not handled here.
     */
    public OrdersFilter createFilter() {

        OrdersFilter result = null;

        switch (view.getMode()) {

            case FLOORPLAN:
                result = OrdersFilter.newInstanceForFloorplans();
                break;

            case LIST:
                result = OrdersFilter.newInstanceForActiveOrdersList();
                break;

            case TABLES:
                result = OrdersFilter.newInstanceForActiveOrdersTables();
                break;

            case DELIVERY_ALL:
            case DELIVERY_IN_STORE:
            case DELIVERY_IN_DELIVERY:
            case DELIVERY_DELIVERED:
            case DELIVERY_ALL_MAP:
                result = OrdersFilter.newInstanceForDelivery();
                break;
        }

        return result;
    }

    public boolean passesFilter(Order order) {
        return matchesMode(order, view.getMode());
    }

    /**
     * checks if order has statuses that should be here, by pressed tab
     */
    private boolean matchesMode(Order order, ActiveOrdersMode type) {

        // Orders whose status the current filter rejects never match, whatever the tab.
        if (!view.getOrdersFilter().isPassesStatuses(order))// checks the statuses of the filter
            return false;

        // DELIVERY_ALL accepts anything the filter passes; any other mode without a case,
        // including the map and non-delivery modes, matches nothing.
        switch (type) {

            case DELIVERY_ALL:
                return true;

            case DELIVERY_IN_STORE:{
                // In store covers every status before the order leaves: CONFIRMED, IN_PROGRESS,
                // PREPARED and ASSIGN_TO_DRIVER.
                return order.status == OrderStatus.CONFIRMED
                        || order.status == OrderStatus.IN_PROGRESS
                        || order.status == OrderStatus.PREPARED
                        || order.status == OrderStatus.ASSIGN_TO_DRIVER;
            }

            case DELIVERY_IN_DELIVERY:
                return order.status == OrderStatus.ON_DELIVERY;

            case DELIVERY_DELIVERED:
                return order.status == OrderStatus.DELIVERED;

            default:
                return false;
        }

    }

    /**
     * The filter is checked first; delivery modes then use the tab's status groups and other modes
     * defer to the order's own rule.
     */
    public boolean isOrderVisible(Order order, OrdersFilter filter) {
        if (!filter.isPasses(order)) {
            return false;
        }
        if (isDeliveryMode()) {
            return passesFilter(order);
        }
        return order.canShowInActiveOrders();
    }

    public void initDelivery(ViewGroup view) {
        setupDeliveryTabs(view);
    }

    public OrderScreen getView() {
        return view;
    }

    /**
     * Null, or an empty list with offset -1, shows the static last counts, or zeros, and leaves an
     * empty list. Otherwise each order is counted in at most one group, and left counts the orders
     * in any group. Example: two CONFIRMED, one ON_DELIVERY and one CLOSED give left 3, top 2,
     * right 1, bottom 0; these become the new static counts. An empty list with offset 0 takes
     * this second path and stores zeros.
     */
    public void updateOrders(FilteredOrderItems filtered, int resultsOffset) {
        orders = filtered != null ? filtered.results : null;
        Margins newCounts = new Margins();

        if(orders == null || orders.isEmpty() && resultsOffset == -1){
            if(lastCounts!=null)
                newCounts = lastCounts;
            orders = new ArrayList<>();
        }
        else{
            for (int i = 0, c = orders.size(); i < c; i++) {
                Order order = orders.get(i);
                if (matchesMode(order, ActiveOrdersMode.DELIVERY_IN_STORE)) {
                    newCounts.top++;

                    newCounts.left++;
                } else if (matchesMode(order, ActiveOrdersMode.DELIVERY_IN_DELIVERY)) {
                    newCounts.right++;

                    newCounts.left++;

                } else if (matchesMode(order, ActiveOrdersMode.DELIVERY_DELIVERED)) {
                    newCounts.bottom++;

                    newCounts.left++;
                }
            }

            lastCounts = newCounts;
        }
        showCounts(newCounts);
    }

    /**
     * Requires the four text tabs to exist; labels read like the tab name followed by the count in
     * brackets.
     */
    private void showCounts(Margins newCounts) {
        counts = newCounts;

        Resources resources = view.getContext().getResources();

        allButton.setText(resources.getString(R.string.all) + " (" + newCounts.left + ")");
        inStoreButton.setText(resources.getString(R.string.in_store) + " (" + newCounts.top + ")");
        inDeliveryButton.setText(resources.getString(R.string.in_delivery) + " (" + newCounts.right + ")");
        deliveredButton.setText(resources.getString(R.string.delivered) + " (" + newCounts.bottom + ")");
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // the checkout posts the same id with its presenter or screen, for its own panes
        if (id == NotificationCenter.ORDER_UPDATED && args[0] instanceof Order) {
            // Expects at least one argument; the order is upserted locally and handed to the view
            // as a one-element list.
            final List<Order> data = Collections.singletonList((Order) args[0]);

            upsertOrders(data);

            view.setOrders(data);
        }
    }


    /**
     * When assignRequested is set, payment continues with the saved startRequested; otherwise, if
     * a setting asks for it, an order that is now ASSIGN_TO_DRIVER starts delivery. A receipt is
     * printed afterwards when its setting is on.
     */
    public void onOrderUpdated(Order order) {

        upsertOrders(Collections.singletonList(order));

        view.updateOrder(order);

        if (assignRequested) {
            payOrder(order, startRequested);
        }
        else if (AppSettings.isStartDeliveryAfterAssignDriver() && order.status == OrderStatus.ASSIGN_TO_DRIVER) {
            changeStatus(order, OrderStatus.ON_DELIVERY, "", null);
        }

        if (AppSettings.isPrintReceiptAfterAssignDriver()) {
            posService.getPrintModule().printOrder(order, false, false, null);
        }
    }

    /**
     * With startRequested set, the close flow begun in advanceDelivery continues with the updated
     * order.
     */
    public void onOrderChanged(Order order) {
        upsertOrders(Collections.singletonList(order));
        view.updateOrder(order);

        if (startRequested) {
            advanceDelivery(order);
        }
    }

    /**
     * The map button must already be in the toolbar, which addMapToolbarButton does by giving it
     * the delivery_map id.
     */
    public void setupMapButton(LinearLayout toolbar) {
        mapButton = (ImageView) findTab(toolbar, R.id.delivery_map, ActiveOrdersMode.DELIVERY_ALL_MAP);

        if (mapButton != null) {
            mapButton.setBackgroundResource(view.getMode() == ActiveOrdersMode.DELIVERY_ALL_MAP
                    ? R.drawable.selectable_accent_bottom_stroke_6 : R.drawable.selectable_color_primary);
        }
    }

    /**
     * Adds nothing outside delivery mode or on devices without map support.
     */
    public void addMapToolbarButton(List<View> leftButtons) {
        if (!isDeliveryMode() || !DeviceUtils.hasMapSupport(view.getHostActivity()))
            return;

        ImageView deliveryMap = (ImageView) LayoutInflater.from(view.getContext()).inflate(R.layout.toolbar_button_modern, null, false);
        deliveryMap.setImageResource(R.drawable.ic_location_24);
        deliveryMap.setScaleType(ImageView.ScaleType.CENTER);
        deliveryMap.setId(R.id.delivery_map);

        leftButtons.add(deliveryMap);
    }

    public void addToolbarButtons(List<View> buttons, ViewGroup parent) {

        for (int i = 0; i < buttons.size(); i++) {
            // Buttons are 56 by 56 and aligned right; the offset grows by 56 per button, so the
            // third button gets 112.
            parent.addView(buttons.get(i), LayoutParamsFactory.create(56, 56, Gravity.RIGHT, 0, 0, 56 * i, 0));
        }
    }

    public void adjustMargin(TextView toolbarTitle, List<View> leftButtons) {
        if (DeviceUtils.isNewUi()) {
            FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams) toolbarTitle.getLayoutParams();
            // Keeps the title clear of the buttons: two buttons give a right margin of 2 * 56 + 16
            // = 128dp. Only the new UI changes it.
            toolbarParams.rightMargin = DeviceUtils.dpToPx(leftButtons.size() * 56 + 16);
            toolbarTitle.setLayoutParams(toolbarParams);
        }
    }

    public void updateStoreFilterIcon(ImageView icon) {
        if (icon == null) {
            return;
        }
        // The applied icon shows when the current filter names at least one store.
        icon.setImageResource(!Utilities.isEmptyCollection(view.getOrdersFilter().storeIds)
                ? R.drawable.ic_store_applied_24 : R.drawable.ic_store_24);
    }

    /**
     * Outside waiter mode every order may be opened; in waiter mode only orders that are not
     * read-only.
     */
    public boolean canOpenInFloorplan(Order order) {
        return !AppSettings.isWaiterMode() || !isReadOnly(order);
    }

    private boolean isReadOnly(Order order) {
        // Read-only means paid or refunded, or CONFIRMED outside the floorplan, or not editable.
        // Example: an unpaid editable CONFIRMED order is read-only in LIST but editable on the
        // floorplan.
        return order.isPaidOrRefunded() || order.status == OrderStatus.CONFIRMED && view.getMode() != ActiveOrdersMode.FLOORPLAN
                || !order.canEditOrder();
    }

    /**
     * Read-only orders open in checkout; others open in the order maker with no table attached.
     */
    public void openOrder(Order order) {
        if (isReadOnly(order)) {
            IntentHelper.startOrderCheckout(view.getHostActivity(), order, false, false, false, null);
        } else {
            IntentHelper.startOrderMaker(view.getHostActivity(), order, null, null, false, false, false);
        }
    }
}
