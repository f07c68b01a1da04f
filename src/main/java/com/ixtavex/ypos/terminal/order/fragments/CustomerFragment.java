/*
 * Shows one customer's profile and lets the user select that customer for the current order. The
 * profile covers the avatar, name, phone, card number and email, birth date, gender, total spent,
 * points and groups. The customer arrives as JSON in the arguments and is parsed in onCreate. The
 * presenter comes from OrderMakerActivity when that is the host; otherwise it comes from the
 * enclosing checkout fragment. Selecting calls the presenter, with an address when a
 * RichCustomerFragment parent supplies one. On success the fragment posts CUSTOMER_UPDATED, and
 * every observer holding the same customer id rebinds. Mode 1 hides the toolbar and its more
 * button, and on tablets also both action buttons.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.order.EditCustomerDialogShower;
import com.ixtavex.ypos.terminal.order.checkout.OrderCustomerActions;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;

import rx.Single;

public class CustomerFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    /**
     * Non-null after onCreate: an empty Customer replaces a failed parse, and updates only assign
     * a customer that has already been read.
     */
    Customer customer;
    /**
     * True when the customer is already on the order. On phones it shows the secondary button
     * labelled reselect, and performAction calls reselectCustomer without a request.
     */
    private boolean  customerSelected;

    private UiStateController      stateSwitcher;
    private OrderCustomerActions presenter;

    /**
     * On phones this is whichever action button bindCustomer made visible; it stays null on
     * tablets.
     */
    @Nullable Button primaryActionButton;
    /**
     * 1 selects the compact layout; any other value, 0 by default, keeps the toolbar.
     */
    private int            mode;
    private View           phoneButton;

    @BindView(R.id.action_button_accent)
    Button actionAccentButton;
    @BindView(R.id.action_button_secondary)
    Button actionSecondaryButton;

    @BindView(R.id.app_toolbar)       Toolbar   toolbar;
    @BindView(R.id.toolbar_more_button)
    View      toolbarMoreButton;
    @BindView(R.id.avatar_view)       ImageView avatarView;
    @BindView(R.id.avatar_label)      TextView  avatarLabel;
    @BindView(R.id.birth_date_label)  TextView  birthDateLabel;
    @BindView(R.id.groups_label)      TextView  groupsLabel;
    @BindView(R.id.gender)            TextView  genderLabel;
    @BindView(R.id.total_spent_label) TextView  totalSpentLabel;
    @BindView(R.id.points_label)      TextView  pointsLabel;

    @BindView(R.id.content_ui)          ViewGroup contentUi;

    /**
     * A non-null customer is serialized and takes precedence; customerJson is stored as given only
     * when customer is null.
     */
    @NonNull
    public static CustomerFragment newInstance(@Nullable Customer customer, boolean selected, String customerJson, int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.customer_f);
        bundle.putString("EXTRA_CUSTOMER", customer != null? 
                JsonUtils.toJson(customer) : customerJson);
        bundle.putBoolean("EXTRA_CUSTOMER_SELECTED", selected);
        bundle.putInt("EXTRA_CUSTOMER_MODE", mode);

        CustomerFragment fragment = new CustomerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getLogTag() {
        return "CustomerFragment";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes arguments exist, which newInstance always provides.
        customer = JsonUtils.fromJson(
                getArguments().getString("EXTRA_CUSTOMER"), Customer.class);

        if(customer == null) {
            customer = new Customer();
        }

        customerSelected = getArguments().getBoolean("EXTRA_CUSTOMER_SELECTED", false);
        mode = getArguments().getInt("EXTRA_CUSTOMER_MODE", 0);
        presenter = createPresenter();
    }

    /**
     * The host activity decides where the presenter comes from; it is fixed once in onCreate.
     */
    private OrderCustomerActions createPresenter() {
        if(getActivity() instanceof OrderMakerActivity) {
            return OrderMakerActivity.presenterOf(this);
        }
        return OrderCheckoutFragment.getPresenterOf(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        stateSwitcher = new UiStateController
                .Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(view.findViewById(R.id.content_ui))
                .setErrorView(view.findViewById(R.id.error_ui))
                .setEmptyView(view.findViewById(R.id.empty_ui))
                .setInAnimation(R.anim.new_fade_in)
                .setOutAnimation(R.anim.new_fade_out)
                .build();

        ((DrawerActivity)getActivity()).setupToolbar(toolbar);

        // Mode 1 hands the toolbar and content to hideToolbar. Other modes hide the toolbar only
        // on tablets, passing nulls.
        if(mode == 1) {
            hideToolbar(view, toolbar, contentUi);
            if(DeviceUtils.isTablet()) {
                actionAccentButton.setVisibility(View.GONE);
                actionSecondaryButton.setVisibility(View.GONE);
            }
            toolbarMoreButton.setVisibility(View.GONE);
        }
        else {
            toolbarMoreButton.setOnClickListener(this::showMoreMenu);
            if(DeviceUtils.isTablet()) {
                hideToolbar(view, null, null);
            }
        }

        // Found by id rather than bound. It must be assigned before bindCustomer, which toggles
        // its visibility.
        phoneButton = view.findViewById(R.id.phone_button);
        phoneButton.setOnClickListener(this::dialPhone);
        bindCustomer();

        observe(this, NotificationCenter.CUSTOMER_UPDATED);
    }

    /**
     * The menu holds only the edit action, anchored to the toolbar's more button.
     */
    private void showMoreMenu(View view) {
        ArrayList<DialogOptions> options = new ArrayList<>();
        options.add(createEditAction());
        AlertDialogHelper.showPopupMenu(options, toolbarMoreButton, getActivity());
    }
    
    /**
     * Does nothing without a phone number. ACTION_DIAL opens the dialer with the number filled in.
     * If no app can take it, the exception is logged and a PHONE_APP_NOT_FOUND error dialog is
     * shown.
     */
    private void dialPhone(View view) {
        if(customer == null || Utilities.isEmptyText(customer.phoneNumber)) {
            return;
        }

        try {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.fromParts("tel", customer.phoneNumber, null));
            startActivity(dialIntent);
        }
        catch (Exception e) {
            AppLogger.logException(e);
            ErrorHandler.createErrorDialog(
                    new PosFailThrowable(PosFailType.PHONE_APP_NOT_FOUND));
        }
    }

    /**
     * getCustomer reads the field when the dialog asks for it, so it returns whatever the last
     * CUSTOMER_UPDATED rebind stored.
     */
    private void openEditCustomer(DialogInterface dialog) {
        EditCustomerDialogShower shower =
                new EditCustomerDialogShower(new EditCustomerDialogShower.CustomerDialogHost() {
                    @Override
                    public BaseFragment getFragment() {
                        return CustomerFragment.this;
                    }

                    @Override
                    public Customer getCustomer() {
                        return customer;
                    }
                });
        shower.show();
    }

    @NonNull
    private DialogOptions createEditAction() {
        return new DialogOptions(
                getResources().getString(R.string.edit),
                null,
                (R.drawable.ic_edit_bp),
                this::openEditCustomer,
                true
        );
    }

    /**
     * Runs on view creation and again for each matching CUSTOMER_UPDATED. It only overwrites view
     * text, visibility and listeners, so a repeat call replaces the earlier values.
     */
    private void bindCustomer() {

        // Without an image id the placeholder is set directly; otherwise the loaded image falls
        // back to the same placeholder on error.
        if(Utilities.isEmptyText(customer.imageId)) {
            avatarView.setImageResource(R.drawable.placeholder_avatar_color);
        } else {
            ImageLoader
                    .getScaledImage(customer.imageId, 80, true)
                            .error(R.drawable.placeholder_avatar_color)
                            .into(avatarView);
        }

        // Mode 1 leaves the title alone because its toolbar is hidden. Tablets show the name or
        // phone; phones show a fixed customer title.
        if(mode != 1) {
            if(DeviceUtils.isTablet()) {
                toolbar.setTitle(customer.getFullNameOrPhoneSafe());
            }
            else {
                toolbar.setTitle(R.string.customer);
            }
        }

        String phone = customer.getPhoneNumber(getContext());
        String email = customer.getEmail(getContext());

        // The name line uses a medium typeface and ends in a newline. The light typeface and the
        // 0.9 size span stay open for all the contact lines that follow.
        SpannableTextBuilder textBuilder =
                new SpannableTextBuilder()
                        .pushSpan(TypefaceCache.resolveTypefaceSpan(getContext(), "sans-serif-medium", 0, R.color.text_black, true))
                        .append(customer.getFullNameSafe() + "\n").popSpan()
                        .pushSpan(TypefaceCache.resolveTypefaceSpan(getContext(), "sans-serif-light", 0, R.color.text_black, true))
                        .pushSpan(new RelativeSizeSpan(0.9F));

        // No leading newline is needed, because the name line already ends in one.
        if(!Utilities.isEmptyText(phone)) {
            textBuilder.append(phone);
            phoneButton.setVisibility(View.VISIBLE);
        }
        else {
            phoneButton.setVisibility(View.GONE);
        }

        // For name "A", phone "1" and card "C", the text so far reads "A", "1", "C" on three
        // lines.
        if(!Utilities.isEmptyText(customer.cardNo)) {
            textBuilder.append('\n' + customer.cardNo);
        }

        // The email gets a leading newline only when a phone or card number was appended. With
        // phone "1" and email "e", the lines read "Name", "1", "e".
        if(!Utilities.isEmptyText(email)) {
            textBuilder.append((Utilities.isEmptyText(phone) && Utilities.isEmptyText(customer.cardNo)? "" : "\n") + email);
        }

        avatarLabel.setText(textBuilder.build());
        // A missing birth date or gender shows the R.string.tire text instead.
        birthDateLabel.setText(customer.birthDate != null?
                Formatter.formatDateTime(customer.birthDate, false, false, false) :
                getString(R.string.tire));
        genderLabel.setText(customer.sex != null?
                customer.sex.nameResId : R.string.tire);

        totalSpentLabel.setText(Formatter.formatMoney(customer.getTotalSpentSafe()));
        pointsLabel.setText(Integer.toString(customer.getPointsEarnedSafe()));
        groupsLabel.setText(customer.getGroupsAsString());

        // In mode 1 on a tablet, onViewCreated already hid both action buttons.
        if (mode == 1 && DeviceUtils.isTablet()) {
            return;
        }

        // Tablets hide both buttons. On phones exactly one shows: the secondary button when the
        // customer is already selected, the accent button otherwise.
        if(DeviceUtils.isTablet()) {
            actionAccentButton.setVisibility(View.GONE);
            actionSecondaryButton.setVisibility(View.GONE);
        }
        else {
            actionAccentButton.setVisibility(customerSelected? View.GONE : View.VISIBLE);
            actionSecondaryButton.setVisibility(customerSelected? View.VISIBLE : View.GONE);

            primaryActionButton = customerSelected?
                    actionSecondaryButton :
                    actionAccentButton;

            // On read-only orders the button reads back, matching performAction's first branch.
            // Otherwise the button is hidden when the presenter refuses customer selection.
            if(presenter.isReadOnly()) {
                primaryActionButton.setText(R.string.back);
            }
            else {
                primaryActionButton.setText(customerSelected? R.string.reselect : R.string.select);
                if(!presenter.canSelectCustomer()) {
                    primaryActionButton.setVisibility(View.GONE);
                }
            }

            primaryActionButton.setOnClickListener(this::onActionClick);
        }

    }

    private void onActionClick(View view) {
        performAction();
    }

    /**
     * Read-only goes back first. A tap while loading is shown is ignored, so a second request
     * can't start while one is running. An already selected customer is reselected without
     * loading.
     */
    public void performAction() {
        if(presenter.isReadOnly()) {
            getActivity().onBackPressed();
            return;
        }

        if(stateSwitcher.isLoading()) {
            return;
        }

        if(customerSelected) {
            presenter.reselectCustomer();
            return;
        }

        Fragment parentFragment = getParentFragment();

        CustomerAddress address = null;
        // With no RichCustomerFragment parent, or no address chosen, selectCustomer is used.
        if(parentFragment != null && parentFragment instanceof RichCustomerFragment) {
            address = ((RichCustomerFragment)parentFragment).getSelectedAddress();
        }

        stateSwitcher.showLoading();

        Single<?> order = address == null ?
                presenter.selectCustomer(customer) :
                presenter.selectCustomerAddress(customer, address);

        // The subscription is added to the base activity's list rather than this fragment's.
        getBaseActivity().addSubscription(
                order
                .subscribe(this::onCustomerSaved, this::onCustomerError));
    }

    /**
     * The returned order is ignored. Broadcasting the customer makes every observer with its id
     * rebind, this fragment included.
     */
    private void onCustomerSaved(Object order) {
        NotificationCenter.getInstance().postNotification(NotificationCenter.CUSTOMER_UPDATED, new Object[]{customer});
    }

    /**
     * The view may be gone by the time the request fails, so content is restored only when there
     * is one; the error dialog shows either way.
     */
    private void onCustomerError(Throwable e) {
        if(hasView()) {
            stateSwitcher.showContent();
        }
        ErrorHandler.createErrorDialog(e, this, true);
    }

    public String getCustomerId() {
        return customer != null? customer.customerId : null;
    }

    /**
     * Only an update for the same customer id replaces the held customer. Holding "c1" and
     * receiving "c2" changes nothing.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.CUSTOMER_UPDATED && customer != null) {
            Customer beaconCustomer = (Customer) args[0];
            if (Utilities.equalsSafe(customer.customerId, beaconCustomer.customerId)) {
                customer = beaconCustomer;
                bindCustomer();
            }
        }
    }
}
