/*
 * Shows the kiosk order's cart: the order items through a ShoppingCartAdapter, the totals,
 * optional chooser tiles for customer, table and notes, and back, cancel and next buttons that
 * hand off to KioskOrderMakerActivity. One class serves both the kiosk main screen and the cart
 * screen, chosen by the newInstance argument. Order changes arrive two ways. An Rx subscription to
 * the presenter's order observable leads to onOrderChanged, and on tablets NotificationCenter
 * orderChanged notifications lead to onCartUpdated after a delay. Both paths call refreshViews,
 * and onOrderChanged also queues a 160 ms delayed refreshAll. The refresh methods first check for
 * a bound view or hasView because they can run before the views exist or after they are gone.
 */
package com.ixtavex.ypos.terminal.kiosk.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.Selectable;
import com.ixtavex.ypos.terminal.common.misc.SelectionHelper;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThemeUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;
import com.ixtavex.ypos.terminal.store.adapters.ShoppingCartAdapter;
import com.ixtavex.ypos.terminal.store.adapters.StoreView;
import com.ixtavex.ypos.terminal.store.fragments.OrderMakerBaseFragment;
import com.ixtavex.ypos.terminal.store.misc.SeatsViewHolder;

import java.math.BigDecimal;
import java.util.Objects;

import rx.functions.Action1;

/**
 * Shopping cart fragment for Kiosk Order Maker a.k.a. Kiosk Shopping Cart.
 */
public class KioskShoppingCartFragment extends OrderMakerBaseFragment implements NotificationCenter.NotificationObserver, StoreView, SeatsViewHolder.SeatsHost
    {

    /**
     * Hidden whenever the cart is empty; on phones it is shown only when the checkout options are
     * cancelable.
     */
    @BindView(R.id.button_layout)
    public View buttonLayout;
    @BindView(R.id.seats_stub)
    ViewStub seatsStub;
    /**
     * Shows the delivery zone summary, only on tablets for delivery orders that have a zone.
     */
    @BindView(R.id.header_right_label)
    TextView header_right_label;
    /**
     * A click lets the customer choose himself (the kiosk reads his loyalty card); tablets use the
     * larger icon, phones a smaller one on an accent background.
     */
    public class CustomerChooserViewHolder extends ChooserViewHolder
        {
        /**
         * Phones get the small icon on an accent-coloured background; tablets get the 24 icon with
         * no background change.
         */
        public CustomerChooserViewHolder(final View itemView)
            {
            super(itemView);

            boolean modern = DeviceUtils.isTablet();

            if (!modern)
                {
                icon.setBackgroundColor(ThemeUtils.getColorAttr(itemView.getContext(), R.attr.colorAccent));
                }

            icon.setImageResource((modern) ? R.drawable.ic_customer_24 : R.drawable.ic_customer_18);
            title.setText(R.string.customer);

            this.itemView.setOnClickListener(this::onCustomerClicked);
            }

        @Override
        public void refresh()
            {
            super.refresh();

            // Shows the customer's name or phone, or a prompt when no customer is set on the order
            // maker.
            Customer customer = orderMaker.getCustomer();

            if (customer != null)
                {
                details.setText(customer.getFullNameOrPhoneSafe());
                }
            else
                {
                details.setText(R.string.kiosk_select_customer);
                }
            }

        private void onCustomerClicked(final View v)
            {
            getOrderMaker().chooseCustomer();
            }

        @Override
        public boolean isSelectable()
            {
            return false;
            }
        }

    /**
     * Shows the order's table and starts table selection on click; it is added only when table
     * selection is enabled in settings and by the order maker.
     */
    public class TableChooserViewHolder extends ChooserViewHolder
        {
        public TableChooserViewHolder(final View itemView)
            {
            super(itemView);

            boolean modern = DeviceUtils.isTablet();

            if (!modern)
                {
                icon.setBackgroundColor(ThemeUtils.getColorAttr(itemView.getContext(), R.attr.colorAccent));
                }

            icon.setImageResource((modern) ? R.drawable.ic_table_24 : R.drawable.ic_table_18);
            title.setText(R.string.table);

            this.itemView.setOnClickListener(this::onTableClicked);
            }

        @Override
        public void refresh()
            {
            super.refresh();

            // A null table shows the "select table" prompt instead of a description.
            FloorTable table = orderMaker.getFloorTable();

            if (table != null)
                {
                details.setText(Formatter.describeTable(table, itemView.getResources()));
                }
            else
                {
                details.setText(R.string.select_table);
                }
            }

        private void onTableClicked(final View v)
            {
            orderMaker.selectTable();
            }

        @Override
        public boolean isSelectable()
            {
            return false;
            }
        }

    /**
     * Shows the order's general note and private note in one tile; a click opens note editing for
     * the whole order, with null passed as the item.
     */
    public class NotesChooserViewHolder extends ChooserViewHolder
        {
        public NotesChooserViewHolder(final View itemView)
            {
            super(itemView);
            icon.setImageResource((DeviceUtils.isTablet()) ? R.drawable.ic_comment_24 : R.drawable.ic_notes_18);
            title.setText(R.string.notes);
            this.itemView.setOnClickListener(this::onNotesClicked);
            selectionHelper.setSelected(true);
            }

        @Override
        public void refresh()
            {
            super.refresh();

            // Passing null asks for the order-level note rather than an item's note.
            final String globalNote = orderMaker.getNote(null);
            final String shippingNote = orderMaker.getPrivateNote(null);

            selectionHelper.setSelected(true);

            if (!TextUtils.isEmpty(globalNote) || !TextUtils.isEmpty(shippingNote))
                {
                // Two lines only when both notes are present, for example a general note "no
                // onions" plus a private note gives 2, and either one alone gives 1.
                details.setMaxLines((!TextUtils.isEmpty(globalNote) && !TextUtils.isEmpty(shippingNote)) ? 2 : 1);

                SpannableTextBuilder tb = new SpannableTextBuilder();

                if (!Utilities.isEmptyText(globalNote))
                    {
                    // The general note is set in medium weight in black, followed by a line break
                    // that separates it from the private note.
                    tb = tb.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.text_black))
                            .appendText(globalNote)
                            .popSpan()
                            .appendText("\n");
                    }

                if (!Utilities.isEmptyText(shippingNote))
                    {
                    // The private note uses the markup fill colour, so the two notes can be told
                    // apart.
                    tb = tb.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.markup_fill))
                            .appendText(shippingNote)
                            .popSpan();
                    }

                details.setText(tb.build());
                }
            else
                {
                details.setText((selectionHelper.isSelected()) ? R.string.notes_hint : R.string.no_notes);
                }

            if (DeviceUtils.isTablet())
                {
                // On tablets the icon turns red when at least one note exists.
                icon.setImageResource((!TextUtils.isEmpty(globalNote) || !TextUtils.isEmpty(shippingNote)) ? R.drawable.ic_comment_red_24 : R.drawable.ic_comment_24);
                }
            }

        private void onNotesClicked(final View v)
            {
            getOrderMaker().editItemNote(null);
            }

        @Override
        public boolean isSelectable()
            {
            return false;
            }
        }

    /**
     * Base tile for the chooser row: holds the bound icon and text views and a SelectionHelper,
     * and subclasses fill their texts in refresh().
     */
    public abstract class ChooserViewHolder implements Selectable
        {
        public View itemView;
        @BindView(R.id.icon)
        public ImageView icon;
        @BindView(R.id.details)
        public TextView title, details;
        @BindView(R.id.selection_decorator_stub)
        public ViewStub selectionDecoratorStub;
        SelectionHelper selectionHelper;


        public ChooserViewHolder(final View itemView)
            {
            // Binding runs first so that selectionDecoratorStub is already set or null before it
            // is checked below.
            ButterKnife.bind(this, itemView);

            this.itemView = itemView;

            if (selectionDecoratorStub != null)
                {
                // The stub is optional in the layout, so its decorator layout is set only when the
                // stub exists.
                selectionDecoratorStub.setLayoutResource(R.layout.order_li_chooser_selection_decorator_right);
                }

            selectionHelper = new SelectionHelper(this);
            }

        /**
         * Empty by default; each subclass calls it first and then fills in its own details text.
         */
        public void refresh()
            {
            }
        }

    @BindView(R.id.total_price)
    TextView orderNumberLabel, totalAmountLabel, totalPrice;
    @BindView(R.id.main_button)
    Button mainButton;
    /**
     * Label used by notifyCartChanged for the main button; it is set only in updateCartVisibility
     * when the checkout options are cancelable.
     */
    private CharSequence mainButtonText;
    private TextView errorLabel;
    private ShoppingCartAdapter cartAdapter;
    private RecyclerView itemsList;
    private CustomerChooserViewHolder customerChooser;
    private TableChooserViewHolder tableChooser;
    private NotesChooserViewHolder notesChooser;
    private View backButton, cancelButton, nextButton;
    private String searchText;

    /**
     * Cached once by updateOrderHeader; while it is null, the header reloads the order from the
     * order maker on every refresh.
     */
    private Integer orderNumber;
    private Order order;

    /**
     * Tags passed with the delayed runs, one for cart refreshes and one for notification handling,
     * so the two kinds of run carry different tags.
     */
    private Object refreshToken = new Object();
    private Object receiveToken = new Object();

    private DialogOptions checkoutState;

    private UiStateController stateSwitcher;

    private int selectedIndex = 0;


    /**
     * {@code true} if this fragment is shown on the kiosk main screen
     * (<i>kioskcart_f_mainscreen</i>); {@code false} if shown on the
     * kiosk cart screen (<i>kioskcart_f</i>).
     * <p>
     * An example of where this is used:
     * {@link #onInventoryClick(View view)}.
     * </p>
     */
    boolean kioskOrderMakerScreen = false;


    /**
     * Instantiates {@link KioskShoppingCartFragment} instance with the correct layout resource ID;
     * depending on whether {@code kioskOrderMakerScreen} is {@code true}.
     *
     * @param kioskOrderMakerScreen {@code true} to use the kiosk main screen layout
     *                              (<i>kioskcart_f_mainscreen</i>); otherwise {@code false} to use
     *                              the kiosk cart layout (<i>kioskcart_f</i>).
     *
     * @return Instance of {@link KioskShoppingCartFragment} class.
     */
    public static KioskShoppingCartFragment newInstance(final boolean kioskOrderMakerScreen)
        {
        // Store an argument bundle
        Bundle arguments = new Bundle();
        // The flag is also stored in the bundle so that onViewCreated can restore
        // kioskOrderMakerScreen from it.
        arguments.putInt("layoutIdArg", kioskOrderMakerScreen ? R.layout.kioskcart_f_mainscreen : R.layout.kioskcart_f);
        arguments.putBoolean("kiosk_order_maker_screen", kioskOrderMakerScreen);

        KioskShoppingCartFragment fragment = new KioskShoppingCartFragment();

        // Save the arguments
        fragment.setArguments(arguments);

        return fragment;
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        }

    @Override
    protected void onViewBind(final View v)
        {
        itemsList = (RecyclerView) findView(R.id.orderItems);
        errorLabel = (TextView) findView(R.id.error_label);

        // The main button starts checkout through runCheckout.
        onClick(R.id.main_button, this::onSearchClick);
        }

    /**
     * Handles click events on the main button that triggers checkout flow.
     *
     * @param view View that was clicked.
     */
    private void onSearchClick(@SuppressWarnings("unused") final View view)
        {
        runCheckout();
        }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
        {
        super.onViewCreated(view, savedInstanceState);

        stateSwitcher = new UiStateController.Builder()
                .loadingView(view.findViewById(R.id.loading_ui))
                .contentView(view.findViewById(R.id.content_ui_placeholder))
                .errorView(view.findViewById(R.id.error_ui))
                .emptyView(view.findViewById(R.id.empty_ui))
                .inAnimation(R.anim.new_fade_in)
                .outAnimation(R.anim.new_fade_out)
                .build();

        ((TextView) view.findViewById(R.id.empty_ui)).setText(R.string.cart_empty);

        // requireNonNull fails fast if the fragment was created without the newInstance arguments.
        kioskOrderMakerScreen = Objects.requireNonNull(getArguments()).getBoolean("kiosk_order_maker_screen");

        backButton = view.findViewById(R.id.back_button);
        cancelButton = view.findViewById(R.id.kiosk_cancel_button);
        nextButton = view.findViewById(R.id.kiosk_next_button);

        // Only the back button is optional in the layouts; the cancel and next buttons must exist
        // or these calls throw.
        if (backButton != null) backButton.setOnClickListener(this::onCartClick);
        cancelButton.setOnClickListener(this::onActionsClick);
        nextButton.setOnClickListener(this::onInventoryClick);

        final OrderMakerContract orderMaker = OrderMakerActivity.presenterOf(this);
        this.order = orderMaker.getOrder();

        // Applies the current order at once so that the empty or content state and the adapter are
        // set before the first refresh.
        this.onOrderUpdated(order);

        view.setBackgroundResource(R.color.white);

        final LinearLayout additionalInfoLayout = (LinearLayout) view.findViewById(R.id.additional_info_container);

        if (AppSettings.isKioskSelectCustomer())
            {
            final View customerView = inflateChooser(additionalInfoLayout);
            customerChooser = new CustomerChooserViewHolder(customerView);
            addChooser(additionalInfoLayout, customerView);
            customerChooser.refresh();
            }

        if (AppSettings.isKioskSelectTable() && orderMaker.isTableEnabled())
            {
            final View tableView = inflateChooser(additionalInfoLayout);
            tableChooser = new TableChooserViewHolder(tableView);
            addChooser(additionalInfoLayout, tableView);
            tableChooser.refresh();
            }

        if (AppSettings.isKioskCustomerNotesEnabled())
            {
            final View notesView = inflateChooser(additionalInfoLayout);
            notesChooser = new NotesChooserViewHolder(notesView);
            addChooser(additionalInfoLayout, notesView);
            notesChooser.refresh();
            }

        // When the container ends up with a single child, an empty View is added with the same
        // layout parameters so the lone tile shares the row with a blank slot.
        if (additionalInfoLayout.getChildCount() == 1)
            {
            final View dummy = new View(getContext());
            addChooser(additionalInfoLayout, dummy);
            }

        if (kioskOrderMakerScreen)
            {
            // On the main screen the chooser row is built but hidden.
            additionalInfoLayout.setVisibility(View.GONE);
            }

        // Refresh the cart whenever the order changes.
        addSub(orderMaker.getOrderObservable().skip(1).subscribe(this::onOrderChanged, (Action1<Throwable>) AppLogger::logException));

        // Tablets refresh through NotificationCenter notifications; phones set the toolbar title
        // once here, and later updates come from refreshAll.
        if (DeviceUtils.isTablet())
            {
            observe(this, NotificationCenter.orderChanged);
            }
        else
            {
            updateToolbarTitle();
            }

        // Runs after the choosers exist so that their refresh calls inside refreshViews have
        // something to update.
        refreshViews();
        }

    private void onCartClick(final View v)
        {
        getKioskActivity().navigateBack();
        }

    /**
     * Cancel is handled as the activity's back press, while the back button calls navigateBack.
     */
    private void onActionsClick(final View v)
        {
        getKioskActivity().onBackPressed();
        }

    /**
     * The same next button leads to a different step depending on whether this fragment sits on
     * the main screen or on the cart screen.
     */
    private void onInventoryClick(final View v)
        {
        if (kioskOrderMakerScreen)
            {
            getKioskActivity().onNextFromMainScreen();
            }
        else
            {
            getKioskActivity().onNextFromCart();
            }
        }

    private void onOrderChanged(final Order order)
        {
        // The previous order is captured before refreshViews, which may replace this.order.
        // onOrderUpdated runs only when the cart goes from empty to filled: a previous order with
        // 0 items and a new one with 2 items switches to content and sets up the adapter.
        final Order tempOrder = this.order;
        this.refreshViews();

        if (tempOrder == null || Utilities.isEmptyCollection(tempOrder.orderItems))
            {
            if (Utilities.sizeOf(order.orderItems) != 0)
                {
                this.onOrderUpdated(order);
                }
            }

        this.refreshCartDelayed();
        }

    private View inflateChooser(final LinearLayout containerView)
        {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.order_li_chooser_vertical, containerView, false);
        }

    private void addChooser(final LinearLayout containerView, final View chooserView)
        {
        // Each chooser gets the same layout parameters; the 1.0f weight makes the tiles share the
        // row width equally.
        containerView.addView(chooserView, LayoutParamsFactory.linear(0, 72, 1.0f));
        }

    private KioskOrderMakerActivity getKioskActivity()
        {
        // The cast requires the host activity to be a KioskOrderMakerActivity.
        return (KioskOrderMakerActivity) getActivity();
        }

    private void updateToolbarTitle()
        {
        if (toolbar != null)
            {
            // When printing is disabled, the shopping cart string is appended after a space to the
            // order title; otherwise the title is the order title alone.
            String currentTitle = Formatter.describeOrderTitle(getResources(), orderMaker.getOrder()) + ((!orderMaker.isPrintEnabled()) ? (" " + getString(R.string.shopping_cart)) : "");
            toolbar.setTitle(currentTitle);
            }
        }

    @Override
    public void onResume()
        {
        super.onResume();

        refreshCartDelayed();
        }

    /**
     * Refreshes the views in the screen.
     * If the fragment's views haven't yet been created, skips refreshing.
     */
    private void refreshViews()
        {
        // orderNumberLabel is a bound view, so null means the views are not bound yet and nothing
        // can be refreshed.
        if (orderNumberLabel == null)
            {
            return;
            }

        updateOrderHeader();
        refreshTableChooser();
        refreshCustomerChooser();
        refreshNotesChooser();
        notifyCartChanged();
        onSetupComplete();
        }

    /**
     * Updates the order header label and, on tablets, the delivery zone label. If
     * {@link #orderNumber} is not set yet, takes the current order and stores its number.
     */
    private void updateOrderHeader()
        {
        if (orderNumberLabel == null)
            {
            return;
            }

        // Uses this.order as it stands; the reload from the order maker below happens only after
        // the label is set.
        orderNumberLabel.setText(Formatter.describeOrderTitle(getResources(), order));

        if (DeviceUtils.isTablet() && order != null && order.type == OrderType.DELIVERY && order.deliveryDetails != null && order.deliveryDetails.deliveryZone != null)
            {
            ViewUtils.show(header_right_label);
            header_right_label.setText(Formatter.buildStoreZoneSummary(getContext(), order.deliveryDetails.deliveryZone, false, true));
            }
        else
            {
            ViewUtils.hide(header_right_label);
            }

        // Once a number is cached, this.order is no longer reloaded here and changes only through
        // onViewCreated or onCartUpdated.
        if (orderNumber != null)
            {
            return;
            }

        order = orderMaker.getOrder();

        if (order != null)
            {
            orderNumber = order.number;
            }
        }

    /**
     * Updates the cart for the given order and sets up the list adapter on first use.
     */
    private void onOrderUpdated(final Order updatedOrder)
        {
        // The adapter is created on first use only; its callback runs this method again with the
        // order maker's current order.
        updateCartVisibility(updatedOrder);

        if (cartAdapter == null)
            {
            itemsList.setLayoutManager(new LinearLayoutManager(getContext()));
            cartAdapter = new ShoppingCartAdapter(getContext(), this);
            cartAdapter.setCallback(() -> onOrderUpdated(orderMaker.getOrder()));
            itemsList.setAdapter(cartAdapter);
            }
        }

    /**
     * Shows or hides the cart, depending on whether it's empty.
     */
    private void updateCartVisibility(final Order updatedOrder)
        {
        // A null order counts as empty. The empty view is switched in only on tablets, but the
        // button layout is hidden on every device.
        if (updatedOrder == null || Utilities.isEmptyCollection(updatedOrder.orderItems))
            {
            if (DeviceUtils.isTablet())
                {
                stateSwitcher.showEmpty();
                }

            ViewUtils.hide(buttonLayout);
            }
        else
            {
            stateSwitcher.showContent();

            if (!DeviceUtils.isTablet())
                {
                ViewUtils.show(buttonLayout);

                // The checkout options are fetched only here, on phones with a non-empty cart;
                // runCheckout later calls the click action these options hold.
                checkoutState = getOrderMakerActivity().getCheckoutOptions();

                if (checkoutState.cancelable)
                    {
                    ViewUtils.show(buttonLayout);
                    mainButtonText = checkoutState.getText();
                    // Refreshes the totals so the main button text shows the new label next to the
                    // total.
                    notifyCartChanged();
                    }
                else
                    {
                    ViewUtils.hide(buttonLayout);
                    }
                }
            }
        }

    public void runCheckout()
        {
        // Calls the click action of the last fetched checkout options with a null argument.
        checkoutState.getOnClick().call(null);
        }

    public void showEmptyCart()
        {
        stateSwitcher.showEmpty();
        }

    /**
     * Refreshes the cart after a short delay.
     */
    public void refreshCartDelayed()
        {
        // Delays the refresh by 160 ms and tags it with refreshToken.
        ThreadUtils.runDelayed(() -> refreshAll(), 160, refreshToken);
        }

    /**
     * Refreshes the entire cart screen.
     */
    private void refreshAll()
        {
        // The delayed run can fire after the view is gone, so it stops when there is no view.
        if (!hasView())
            {
            return;
            }

        notifyCartChanged();

        if (cartAdapter != null)
            {
            cartAdapter.refresh();
            }

        onSetupComplete();
        updateToolbarTitle();
        refreshTableChooser();
        refreshCustomerChooser();
        refreshNotesChooser();

        // The cart visibility is recomputed here only when printing is enabled; otherwise
        // onOrderUpdated handles it.
        if (orderMaker.isPrintEnabled())
            {
            updateCartVisibility(orderMaker.getOrder());
            }
        }

    /**
     * Refreshes the order total labels and the main button text.
     */
    @Override
    public void notifyCartChanged()
        {
        final Order order = orderMaker.getOrder();
        // A missing order counts as a zero total, so the labels still show a formatted amount.
        final BigDecimal orderTotal = (order != null) ? order.getCalculatedSum() : BigDecimal.ZERO;
        final String formattedTotal = Formatter.formatAmount(orderTotal);

        if (totalAmountLabel != null)
            {
            totalAmountLabel.setText(formattedTotal);
            }

        // The separate total price label is made visible only on kiosk builds.
        if (totalPrice != null && BuildFlags.isKiosk())
            {
            totalPrice.setVisibility(View.VISIBLE);
            totalPrice.setText(formattedTotal);
            }

        if (mainButton != null)
            {
            // The button reads the checkout label followed by the total in brackets, for example a
            // label "Pay" and a total formatted as "12.50" give "Pay (12.50)".
            mainButton.setText(mainButtonText + " (" + formattedTotal + ")");
            }
        }

    @Override
    public void showEmptyState()
        {
        stateSwitcher.showEmpty();
        }

    @Override
    public void hideEmptyState()
        {
        stateSwitcher.showContent();
        }

    @Override
    public boolean isKioskMainScreen()
        {
        return kioskOrderMakerScreen;
        }

    public void refreshTableChooser()
        {
        if (tableChooser != null)
            {
            tableChooser.refresh();
            }
        }

    /**
     * Stores the given text and, on tablets, lets the cart adapter refresh it.
     *
     * @param message {@link String} text to store.
     */
    @Override
    public void selectOrderItem(final String message, boolean errorFlag)
        {
        // The message is kept as this fragment's selected item (see getSelectedOrderItemId); errorFlag is not used.
        searchText = message;

        // Only tablets ask the cart adapter to redraw its title; cartAdapter must have been
        // created by then.
        if (DeviceUtils.isTablet())
            {
            cartAdapter.onTitleChanged();
            }
        }

    @OnClick
    @Optional
    public void onOrderClick(View view)
    {

    }

    @Override
    protected boolean showCartButton()
        {
        // The base class's cart button is not shown on this screen.
        return false;
        }

    public void refreshCustomerChooser()
        {
        if (customerChooser != null)
            {
            customerChooser.refresh();
            }
        }

    @Override
    public String getSelectedOrderItemId()
        {
        return searchText;
        }

    public void refreshNotesChooser()
        {
        if (notesChooser != null)
            {
            notesChooser.refresh();
            }
        }

    /**
     * Receives notification from order maker about order updates.
     */
    @Override
    public void didReceivedNotification(final int id, final Object... args)
        {
        // Only orderChanged notifications whose first argument is this fragment's own order maker
        // are handled; the rest are ignored.
        if (id == NotificationCenter.orderChanged && args[0] == getOrderMaker())
            {
            // Handling is delayed by 160 ms and tagged with receiveToken, separately from the cart
            // refresh runs.
            ThreadUtils.runDelayed(() -> onCartUpdated(args), 160, receiveToken);
            }
        }

    private void onCartUpdated(final Object[] args)
        {
        if (!hasView())
            {
            return;
            }

        // The second notification argument must be the updated Order; it replaces this.order
        // before the views are refreshed.
        order = (Order) args[1];

        refreshViews();
        }

    private void onSetupComplete()
        {
        }

    @Override
    public BaseFragment getDialogHost()
        {
        // Dialogs for this screen are shown by the fragment itself.
        return this;
        }

    @Override
    public String getLogTag()
        {
        return "KioskShoppingCartFragment";
        }
    }
