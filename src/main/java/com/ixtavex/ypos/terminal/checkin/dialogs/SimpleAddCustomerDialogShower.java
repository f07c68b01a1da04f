/*
 * Opens a dialog that creates a customer, or edits a copy of the host's customer, and sends the
 * result to the server. show builds and opens the dialog and fills in the fields. It then replaces
 * the positive button's click handling so that verify can keep the dialog open while the request
 * runs. verify checks the phone and calls add or update. It then searches for customers whose
 * phone ends with the number and takes the one with an exact match. onCustomerSaved gives that
 * customer to the Host and closes the dialog. The negative button sets verified, and any response
 * that arrives after that is ignored.
 */
package com.ixtavex.ypos.terminal.checkin.dialogs;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FilteredRequest;
import com.ixtavex.ypos.terminal.core.models.ResultsWithCount;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;

import rx.functions.Func1;
import rx.Single;

/**
 * Shows a dialog for adding a new customer or editing an existing one by first name and phone number.
 */
public class SimpleAddCustomerDialogShower {

    /**
     * Supplies the fragment, an optional customer and default phone, and receives the saved
     * customer.
     */
    private final Host host;
    private final BaseFragment fragment;
    private final BaseActivity activity;
    /**
     * True only when the host returned a customer. It picks the title, update or add, and the
     * CUSTOMER_UPDATED post.
     */
    private boolean editing;
    private AlertDialog dialog;
    private ViewHolder viewHolder;
    /**
     * Created anew in each show call and emptied on dismiss, on cancel, or when this fragment is
     * destroyed.
     */
    private ObserversManager listenerRegistry;
    private Customer customer;
    /**
     * Set by the negative button. Once it is true, onCustomerSaved drops the result.
     */
    private boolean verified;
    private List<String> phoneNumbers = new ArrayList<>(0);

    /**
     * The fragment and its activity are read once here, so the host must be able to return them
     * when it is constructed.
     */
    public SimpleAddCustomerDialogShower(Host host) {
        this.host = host;
        this.fragment = host.getFragment();
        this.activity = fragment.getBaseActivity();
    }

    public void show() {
        customer = host.getCustomer();

        if (customer != null) {
            // Create a clone
            String json = JsonUtils.toJson(customer);
            // The JSON round trip means that typed values and the saved result never change the
            // host's own instance.
            customer = JsonUtils.fromJson(json, Customer.class);

            editing = true;
        }

        ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.customer_d_simple_add_customer, null);

        viewHolder = new ViewHolder(root);
        listenerRegistry = new ObserversManager();

        // The positive button gets a listener that does nothing, because its real click handler is
        // attached after show. The negative button runs onVerifyClicked.
        dialog = new DialogHelper.Builder(activity)
                .setTitleResId(editing ? R.string.edit_customer : R.string.add_new_customer)
                .setCustomView(root).setPositiveButton(R.string.verify, SimpleAddCustomerDialogShower::ignoreClick)
                .setNegativeButton(R.string.cancel_button_text, (dialog, which) -> onVerifyClicked(dialog, which))
                .setOnCancelListener(this::onCancelled)
                .setOnDismissListener(this::onDismissed)
                .create();

        fragment.processDialog(dialog);
        dialog.show();

        // AlertDialog creates its buttons only when shown, so the handler can only be replaced
        // after show.
        Button verifyBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        /* We need to know when it is being clicked and manually disable the dialog dismissal and perform
           the verification so we only close the dialog after a response is returned. */
        verifyBtn.setOnClickListener(v -> onVerifyButtonClick(verifyBtn, v));

        // Disable animation while setting the text
        viewHolder.phoneEditLayout.setHintAnimationEnabled(false);
        viewHolder.firstNameEditLayout.setHintAnimationEnabled(false);

        // A new customer gets a random UUID as its id before it is sent to addCustomer.
        if (customer == null) {
            customer = new Customer();
            customer.customerId = UUID.randomUUID().toString();
            String phone = host.getDefaultPhone();
            if (Utilities.isEmptyText(phone)) {
                // The phone field is prefilled as "+" plus the country code plus any default
                // phone, e.g. code 44 and phone 7000 give "+447000".
                viewHolder.phoneEdit.setText("+" + AppSettings.getDefaultCountryCode());
            } else {
                viewHolder.phoneEdit.setText("+" + AppSettings.getDefaultCountryCode() + phone);
            }
        } else {
            viewHolder.firstNameEdit.setText(customer.firstName);
            viewHolder.phoneEdit.setText(customer.phoneNumber);
        }

        // The phone hint animation comes back at once, while the first name hint waits 300 ms
        // after the text is applied.
        viewHolder.phoneEditLayout.setHintAnimationEnabled(true);

        // The keyboard opens on the first name field only when creating a new customer.
        if (!editing) {
            fragment.showKeyboard(viewHolder.firstNameEdit);
        }

        // Re-enable the first name hint animation once the initial text has been applied
        ThreadUtils.runDelayed(this::restoreHintAnimation, 300);

        // On focus the cursor moves to the end, so typing goes after the prefilled country code.
        viewHolder.phoneEdit.setOnFocusChangeListener(this::onPhoneFocusChanged);

        listenerRegistry.register(this::onNotification, new int[]{
                NotificationCenter.DIALOG_FLAG, NotificationCenter.FRAGMENT_DESTROYED
        });
    }

    /**
     * The dialog then closes through the default handling of the negative button. Because verified
     * is now true, a save still in flight is not reported.
     */
    private void onVerifyClicked(DialogInterface dialog, int which) {
        verified = true;
        dismissDialog();
    }

    private void onCancelled(DialogInterface dialog) {
        dismissDialog();
    }

    /**
     * Cancel is followed by dismiss, so dismissDialog can run twice for one dialog.
     */
    private void onDismissed(DialogInterface dialog) {
        dismissDialog();
    }

    private void onVerifyButtonClick(Button verifyBtn, View v) {
        verify(verifyBtn);
    }

    private void restoreHintAnimation() {
        viewHolder.firstNameEditLayout.setHintAnimationEnabled(true);
    }

    private void onPhoneFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            Editable editable = viewHolder.phoneEdit.getText();
            Selection.setSelection(editable, editable.length());
        }
    }

    private void onNotification(int id, Object[] args) {
        // Only this fragment's destruction drops the listeners. The fragment is passed as the
        // first argument.
        if (id == NotificationCenter.FRAGMENT_DESTROYED && args[0] == fragment) {
            listenerRegistry.unregisterAll();
        } else if (id == NotificationCenter.DIALOG_FLAG) {
            // Answers a DIALOG_FLAG query by setting the Ref passed as the second argument to
            // true.
            Ref ref = (Ref) args[1];
            ref.value = true;
        }
    }

    /**
     * Closes the keyboard and stops listening. It does not dismiss the dialog itself.
     */
    private void dismissDialog() {
        fragment.hackyCloseKeyboard();
        listenerRegistry.unregisterAll();
    }

    private void verify(final Button verifyBtn) {
        String firstName = viewHolder.firstNameEdit.getText().toString();

        // An empty first name keeps the existing value, which is null for a new customer.
        if (!firstName.isEmpty()) {
            customer.firstName = firstName;
        }

        String phone = viewHolder.phoneEdit.getText().toString();
        // An empty or invalid phone shows an error and returns before any request, so the button
        // stays enabled.
        if (!phone.isEmpty() && Formatter.isValidPhone(phone)) {
            // The stored number always carries a "+", so the exact match below compares numbers in
            // the same form.
            if (!phone.startsWith("+")) {
                phone = "+" + phone;
            }
            customer.phoneNumber = phone;
        } else {
            viewHolder.phoneEdit.setError(fragment.getString(R.string.invalid));
            return;
        }

        // Showing the loading view and disabling the button stops a second submission until
        // onCustomerSaved or onVerifyError runs.
        viewHolder.loadingSwitcher.showLoading();
        verifyBtn.setEnabled(false);

        Single<Customer> saved = ApiCallback.observeForTerminal(session -> {
            TerminalApi orderApi = session.getCoreModule().getTerminalApi();

            Call call;

            // Editing sends updateCustomer with the existing id, and a new customer goes to
            // addCustomer.
            if (editing) {
                call = orderApi.updateCustomer(customer);
            } else {
                call = orderApi.addCustomer(customer);
            }

            return call;
        }).flatMap((Func1) ((Func1<BaseResponse, Single>) response -> {
            // Look up the saved customer by phone number
            FilteredRequest request = new FilteredRequest();
            request.skip = 0;
            // Only the first 100 matches are fetched. If the saved customer is not among them, the
            // result is null.
            request.take = 100;
            request.count = true;

            // The server filter matches phones that end with the number. The map step below then
            // keeps only an exact match.
            request.addFilter(new FilteredRequest.FilteredRequestFilter("PhoneNumber", customer.phoneNumber,
                    FilteredRequest.FilterCompareMethod.EndsWith, FilteredRequest.FilterRelationMethod.Or));

            return ApiCallback.observe(() -> searchCustomers(request));
        })).map(response -> {
            // Takes the first customer whose phone equals the submitted one, or null when there is
            // none.
            List<Customer> results = ((ResultsWithCount) ((BaseResponse) response).value).results;

            Customer existing = null;
            for (Customer found : results) {
                if (TextUtils.equals(found.phoneNumber, customer.phoneNumber)) {
                    existing = found;
                    break;
                }
            }

            return existing;
        });

        fragment.addSub(
                saved.subscribe(this::onCustomerSaved, e -> onVerifyError(verifyBtn, e))
        );
    }

    private static Call searchCustomers(FilteredRequest request) {
        // Gets the API from the current PosAccount session rather than from the session that made
        // the save call.
        TerminalApi cartApi = (TerminalApi) PosAccount.getSession().getCoreModule().getTerminalApi();
        return cartApi.getFilteredCustomers(request);
    }

    private void onCustomerSaved(Customer savedCustomer) {
        // A null lookup result keeps the local copy, which already holds the submitted name and
        // phone.
        if (savedCustomer != null) {
            customer = savedCustomer;
        }

        if (!verified) {
            dismissDialog();

            host.onCustomerAdded(customer);

            if (editing) {
                NotificationCenter.getInstance().postNotification(NotificationCenter.CUSTOMER_UPDATED, customer);
            }

            // The dialog is closed only if it is still open, because the user may already have
            // dismissed it.
            if (dialog.isShowing()) {
                fragment.hackyCloseKeyboard();
                dialog.dismiss();
            }
        }
    }

    /**
     * Puts the button and the form back so the user can retry, then logs the error and shows it in
     * an error dialog.
     */
    private void onVerifyError(Button verifyBtn, Throwable e) {
        verifyBtn.setEnabled(true);
        viewHolder.loadingSwitcher.hideLoading();
        AppLogger.logException(e);
        ErrorHandler.createErrorDialog(e, fragment, false);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
        // Ignore the click event
    }

    /**
     * Holds the dialog's fields. loadingSwitcher fades between loading_ui and content_ui while a
     * request runs.
     */
    public static class ViewHolder {
        final UiStateController loadingSwitcher;
        @BindView(R.id.first_name_text_input_layout)
        TextInputLayout firstNameEditLayout;
        @BindView(R.id.first_name)
        EditText firstNameEdit;
        @BindView(R.id.phone_text_input_layout)
        TextInputLayout phoneEditLayout;
        @BindView(R.id.phone)
        EditText phoneEdit;

        public ViewHolder(ViewGroup root) {
            ButterKnife.bind(this, root);

            loadingSwitcher = new UiStateController.Builder().setLoadingView(root.findViewById(R.id.loading_ui))
                    .setContentView(root.findViewById(R.id.content_ui))
                    .setFadeInAnimation(R.anim.new_fade_in)
                    .setFadeOutAnimation(R.anim.new_fade_out).build();
        }
    }

    /**
     * Only getFragment must be provided. The other methods default to no customer, no default
     * phone and no reaction to the result.
     */
    public abstract static class Host {
        public abstract BaseFragment getFragment();

        public void onCustomerAdded(Customer customer) {

        }

        public String getDefaultPhone() {
            return null;
        }

        public Customer getCustomer() {
            return null;
        }
    }
}
