/*
 * Shows one customer's profile (avatar, contact details, identity and age status, total spent and
 * points) and starts identity verification for that customer. The customer arrives as JSON in the
 * arguments, is parsed in onCreate and drawn by bindCustomer. bindCustomer runs again whenever the
 * customer object is replaced, either by a matching customerUpdated notification or when polling
 * ends. Pressing the accent button stores the customer on the shared checkInHost and submits its
 * card number to the verification helper. The parent then calls startVerificationPolling, which
 * re-fetches the customer by card number until its status is no longer pending. onDestroyView
 * cancels that polling subscription.
 */
package com.ixtavex.ypos.terminal.checkin.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.checkin.JumioResultHandler;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.verification.VerificationHelperHolder;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Years;

import retrofit2.Call;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class CustomerFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    @BindView(R.id.app_toolbar)
    Toolbar toolbar;

    @BindView(R.id.content_ui)
    ViewGroup contentUi;

    @BindView(R.id.avatar_view)
    ImageView avatarView;

    @BindView(R.id.name)
    TextView name;

    @BindView(R.id.verification_state)
    TextView verificationStateTxt;

    @BindView(R.id.verification_state_img)
    ImageView verificationState;

    @BindView(R.id.age_verification_status)
    ImageView ageVerification;

    @BindView(R.id.phone_email)
    TextView phoneEmail;

    @BindView(R.id.birth_date_label)
    TextView birthDateLabel;

    @BindView(R.id.gender)
    TextView genderLabel;

    @BindView(R.id.total_spent_label)
    TextView totalSpentLabel;

    @BindView(R.id.points_label)
    TextView pointsLabel;

    @BindView(R.id.action_button_accent)
    Button actionAccentButton;

    @BindView(R.id.action_button_secondary)
    Button actionSecondaryButton;

    @BindView(R.id.toolbar_more_button)
    View toolbarMoreButton;

    private UiStateController stateLayout;
    private Customer customer;

    private boolean customerSelected;
    /**
     * In mode 1, bindCustomer leaves the toolbar title untouched; any other value sets it.
     */
    private int customerMode;

    /**
     * Kept so that onDestroyView can cancel a running poll.
     */
    private Subscription verificationSubscription;

    /**
     * Passed by reference from the parent rather than through the arguments Bundle. startCheckIn
     * writes the current customer into it.
     */
    private JumioResultHandler checkInHost;

    public static CustomerFragment newInstance(Customer customer, boolean customerSelected, String customerJson, int customerMode, JumioResultHandler checkInHost) {
        final Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.check_in_customer_f);
        // A non-null customer is serialized and takes precedence; otherwise the caller's JSON
        // string is stored as given.
        args.putString("EXTRA_CUSTOMER", customer != null ? JsonUtils.toJson(customer) : customerJson);
        args.putBoolean("EXTRA_CUSTOMER_SELECTED", customerSelected);
        args.putInt("EXTRA_CUSTOMER_MODE", customerMode);

        CustomerFragment fragment = new CustomerFragment();

        fragment.checkInHost = checkInHost;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getLogTag() {
        return "CustomerFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        customer = JsonUtils.fromJson(getArguments().getString("EXTRA_CUSTOMER"), Customer.class);
        // If parsing yields null, a blank Customer is used so the field reads in bindCustomer do
        // not hit a null customer.
        if (customer == null) {
            customer = new Customer();
        }

        customerSelected = getArguments().getBoolean("EXTRA_CUSTOMER_SELECTED", false);
        customerMode = getArguments().getInt("EXTRA_CUSTOMER_MODE", 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Switches between the loading, content, error and empty views. startCheckIn checks
        // isLoading on it.
        stateLayout = new UiStateController.Builder()
                .loadingView(view.findViewById(R.id.loading_ui))
                .contentView(view.findViewById(R.id.content_ui))
                .errorView(view.findViewById(R.id.error_ui))
                .emptyView(view.findViewById(R.id.empty_ui))
                .inAnimation(R.anim.new_fade_in)
                .outAnimation(R.anim.new_fade_out)
                .build();

        ((DrawerActivity) getActivity()).setToolbar(toolbar);

        // The views are drawn once before the observer is registered, so a later notification only
        // redraws an already-filled screen.
        bindCustomer();

        // Registers for customerUpdated, which arrives in didReceivedNotification.
        observe(this, NotificationCenter.customerUpdated);
    }

    /**
     * Redraws the views from the current customer. It is called on first display, after a matching
     * notification, when polling starts and when polling finishes.
     */
    private void bindCustomer() {
        if (Utilities.isEmptyText(customer.imageId)) {
            avatarView.setImageResource(R.drawable.placeholder_avatar_color);
        } else {
            // Loads the image by id with size argument 80 and shows the placeholder until it
            // arrives.
            ImageLoader.getScaledImage(customer.imageId, 80, true)
                    .placeholder(R.drawable.placeholder_avatar_color)
                    .into(avatarView);
        }

        if (customerMode != 1) {
            // Tablets show the customer's name or phone; phones show the generic customer label.
            if (DeviceUtils.isTablet()) {
                toolbar.setTitle(customer.getFullNameOrPhoneSafe());
            } else {
                toolbar.setTitle(R.string.customer);
            }
        }

        String phone = customer.getPhoneNumber(getContext());
        String email = customer.getEmail(getContext());

        // Empty values are replaced, so a customer with a phone but no email shows the phone
        // followed by " / No email".
        phone = TextUtils.isEmpty(phone) ? "No phone" : phone;
        email = TextUtils.isEmpty(email) ? "No email" : email;

        name.setText(customer.getFullNameSafe());
        phoneEmail.setText(phone + " / " + email);

        String verificationTxt = null;
        // Only VERIFIED hides the action button. The default branch leaves the text null, so the
        // status label shows nothing.
        switch (customer.identityVerificationStatus) {
            case NOT_VERIFIED:
                verificationTxt = "Not Verified";
                verificationState.setImageResource(R.drawable.ic_status_void_24);
                break;
            case PENDING_VERIFICATION:
                verificationTxt = "Pending";
                verificationState.setImageResource(R.drawable.ic_status_void_24);
                break;
            case VERIFIED:
                verificationTxt = "Verified";
                verificationState.setImageResource(R.drawable.ic_status_ready_24);
                actionAccentButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        verificationStateTxt.setTextColor(Color.WHITE);
        verificationStateTxt.setText(verificationTxt);

        // Customers younger than 21 are shown as not age-verified
        if (customer.birthDate != null) {
            // Example: a birth date 20 years and 11 months ago gives yearsBetween = 20 whole
            // years, which is below 21, so the void icon is shown. From the 21st birthday on, the
            // ready icon is shown. With no birth date, the icon is left as it was.
            DateTime today = new DateTime();
            Years ageYears = Years.yearsBetween(customer.birthDate, today);

            if (ageYears.toPeriod().getYears() < 21) {
                ageVerification.setImageResource(R.drawable.ic_status_void_24);
            } else {
                ageVerification.setImageResource(R.drawable.ic_status_ready_24);
            }
        }

        // A missing birth date or sex falls back to the R.string.tire text.
        birthDateLabel.setText(customer.birthDate != null ? Formatter.formatDateTime(customer.birthDate, false, false, false) : getString(R.string.tire));
        genderLabel.setText(customer.sex != null ? customer.sex.nameResId : R.string.tire);

        totalSpentLabel.setText(Formatter.formatAmount(customer.getTotalSpentSafe()));
        pointsLabel.setText(Integer.toString(customer.getPointsEarnedSafe()));

        // Setting the listener on each bind replaces the previous one.
        actionAccentButton.setOnClickListener(this::onActionClick);
    }

    private void onActionClick(View v) {
        startCheckIn();
    }

    public void startCheckIn() {
        // Taps are ignored while the loading view is showing.
        if (stateLayout.isLoading()) {
            return;
        }

        try {
            // The customer is stored on the host before submitting, so it is there when the result
            // comes back through the parent's onActivityResult.
            checkInHost.customer = customer;

            VerificationHelperHolder.getHelper().submitToken(customer.cardNo);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            ErrorHandler.createErrorDialog(ex);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.customerUpdated) {
            // The update replaces the shown customer only when the customer ids match, using
            // equalsSafe. args[0] is expected to be a Customer.
            if (customer != null) {
                Customer cst = (Customer) args[0];
                if (Utilities.equalsSafe(customer.customerId, cst.customerId)) {
                    customer = cst;
                    bindCustomer();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // Cancelled before super, so onCustomerUpdated cannot redraw once the view hierarchy is
        // being destroyed.
        if (verificationSubscription != null) {
            verificationSubscription.unsubscribe();
            verificationSubscription = null;
        }
        super.onDestroyView();
    }

    /**
     * Marks the customer as pending and rebinds at once, so "Pending" shows before the first poll
     * returns. Polling then begins after a 500 ms delay.
     */
    public void startVerificationPolling() {
        customer.identityVerificationStatus = Customer.IdentityVerificationStatus.PENDING_VERIFICATION;
        bindCustomer();

        // Re-requests the customer until its verification status is no longer pending
        verificationSubscription = ApiCallback.forSubscriber(this::createVerificationCall)
                .toObservable()
                .compose(CustomerFragment::withTimeout)
                .onErrorResumeNext(t -> {
                    // Each attempt times out after 3 s (see withTimeout). Its failure is logged
                    // and turned into an empty result, so repeat moves on instead of ending the
                    // poll. repeat runs the request up to 2 * 60 = 120 times and adds no wait of
                    // its own. The 500 ms delay applies once, before the first attempt. filter and
                    // take(1) stop at the first response that is not pending. If all 120 responses
                    // stay pending, the stream completes without emitting, and the screen keeps
                    // showing Pending.
                    AppLogger.logException(t);
                    return Observable.empty();
                })
                .repeat(2 * 60)
                .delaySubscription(500L, TimeUnit.MILLISECONDS)
                .filter(CustomerFragment::isVerificationDone)
                .take(1)
                .map(CustomerFragment::extractCustomer)
                .onErrorResumeNext(this::onPollError)
                .subscribe(this::onCustomerUpdated, (Action1<Throwable>) ErrorHandler::createErrorDialog);
    }

    private Call<BaseResponse<Customer>> createVerificationCall() {
        // Builds a new request by card number for each attempt, through the session's API cast to
        // TerminalApi.
        return ((TerminalApi) PosAccount.getInstance().getSession().getApi()).getCustomerByCardNo(customer.cardNo);
    }

    private static <T> Observable<T> withTimeout(Observable<T> customerObservable) {
        return customerObservable.timeout(3L, TimeUnit.SECONDS);
    }

    private static Boolean isVerificationDone(BaseResponse customerUpdatedResponse) {
        // True for any status other than pending, including NOT_VERIFIED, so a failed verification
        // also ends the poll.
        return ((Customer) customerUpdatedResponse.value).identityVerificationStatus
                != Customer.IdentityVerificationStatus.PENDING_VERIFICATION;
    }

    private static Customer extractCustomer(BaseResponse customerUpdatedResponse) {
        return (Customer) customerUpdatedResponse.value;
    }

    private Observable<Customer> onPollError(Throwable t) {
        // Errors that escape the per-attempt handler end the poll by emitting the current, still
        // pending customer so it is drawn again.
        AppLogger.logException(t);
        return Observable.just(customer);
    }

    private void onCustomerUpdated(Customer customerUpdatedResponse) {
        AppLogger.logDebug("CustomerFragment", "Customer and order got updated");
        // Swaps in the fetched customer and redraws, which replaces Pending with the final status.
        customer = customerUpdatedResponse;
        bindCustomer();

        AppLogger.logDebug("CustomerFragment", "Finished polling for customer verification status");
    }
}
