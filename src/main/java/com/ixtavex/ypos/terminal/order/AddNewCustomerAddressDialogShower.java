package com.ixtavex.ypos.terminal.order;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.helpers.ZipInputHelper;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import retrofit2.Call;
import rx.functions.Action1;

import java.util.UUID;

/**
 * Dialog for adding a customer address, or for showing an existing one read-only. In creation mode
 * the address is sent to the server and passed to the callback only after the server call
 * succeeds.
 */
public class AddNewCustomerAddressDialogShower {
    private final BaseFragment host;
    private final FragmentActivity activity;
    private final Customer customer;
    private final Action1<CustomerAddress> callback;
    private final CustomerAddress address;
    private AlertDialog dialog;

    /**
     * The activity is taken from the host here and later used to inflate the layout, so the host
     * fragment must already be attached.
     */
    public AddNewCustomerAddressDialogShower(BaseFragment host,
                                             Customer customer,
                                             CustomerAddress address,
                                             Action1<CustomerAddress> callback) {
        this.host = host;
        this.activity = host.getActivity();
        this.customer = customer;
        this.address = address;
        this.callback = callback;
    }

    public void show() {
        // without an address a new one is created, otherwise the given one is shown read-only
        final boolean creationMode = address == null;
        final ViewGroup content = (ViewGroup) LayoutInflater.from(activity)
                .inflate(R.layout.customer_d_add_address, null);
        final ViewHolder holder = new ViewHolder(content);
        final DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(activity)
                .setTitleResId(creationMode
                        ? R.string.add_new_address
                        : R.string.address_title)
                .setCustomView(content)
                .setPositiveButton(R.string.ok_button_text, AddNewCustomerAddressDialogShower::onOkClick)
                .setOnCancelListener(this::onCancel)
                .setOnDismissListener(this::onDismiss);
        if (creationMode) {
            builder.setNegativeButton(R.string.cancel_button_text, this::onNegativeClick);
        }
        dialog = builder.create();
        host.processDialog(dialog);
        dialog.show();
        // Runs after show(), so the zip field already belongs to a displayed dialog.
        ZipInputHelper.INSTANCE.applyZipInputType(holder.zipEdit);

        if (creationMode) {
            final Store storeInfo = PosAccount.getSession().getCredentials().storeInfo;
            // getButton() is only usable after show(). Replacing the button's click listener here
            // stops AlertDialog from dismissing on OK, so the dialog stays open while validation
            // fails or the request runs.
            final Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            posButton.setOnClickListener(v -> onSaveClick(holder, storeInfo, posButton, v));
            // Prefills the city from the store's address; when the store, its address or its city
            // is missing or empty, the selected endpoint's default city is used.
            if (storeInfo != null && storeInfo.address != null && !Utilities.isEmptyText(storeInfo.address.city)) {
                holder.cityEdit.setText(storeInfo.address.city);
            } else {
                holder.cityEdit.setText(ServerEndpoints.getSelected().city);
            }

            host.showKeyboard(holder.addressEdit);
            holder.commentEdit.setOnEditorActionListener(
                    (v, actionId, event) -> onEditorAction(holder, posButton, v, actionId, event));
        } else {
            // In read-only mode the keyboard stays hidden and every field is disabled, so OK only
            // closes the dialog.
            final Window dialogWindow = this.dialog.getWindow();
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            holder.zipEdit.setEnabled(false);
            holder.cityEdit.setEnabled(false);
            holder.stateEdit.setEnabled(false);
            holder.addressEdit.setEnabled(false);
            holder.aptEdit.setEnabled(false);
            holder.entranceEdit.setEnabled(false);
            holder.floorEdit.setEnabled(false);
            holder.intercomEdit.setEnabled(false);
            holder.commentEdit.setEnabled(false);
            holder.zipEdit.setText(address.getZipSafe());
            holder.cityEdit.setText(address.city);
            holder.stateEdit.setText(address.state);
            holder.addressEdit.setText(address.fullAddress);
            holder.aptEdit.setText(address.apt);
            holder.entranceEdit.setText(address.entrance);
            holder.floorEdit.setText(address.floor);
            holder.intercomEdit.setText(address.intercom);
            holder.commentEdit.setText(address.getComment());
        }
    }

    private void onCancel(DialogInterface dialog) {
        host.hackyCloseKeyboard();
    }

    private void onDismiss(DialogInterface dialog) {
        host.hackyCloseKeyboard();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        host.hackyCloseKeyboard();
    }

    private void onSaveClick(ViewHolder holder, Store storeInfo, Button posButton, View v) {
        saveAddress(holder, storeInfo, posButton);
    }

    /**
     * Done on the comment field hides the keyboard and moves focus to OK without saving. Returning
     * true consumes the action; other actions fall through to the default handling.
     */
    private static boolean onEditorAction(ViewHolder holder,
                                          Button posButton, TextView v,
                                          int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            DeviceUtils.hideKeyboard(holder.commentEdit);
            posButton.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Only the full address is required. The other fields are read as strings and may be empty,
     * but never null.
     */
    private void saveAddress(ViewHolder holder, Store storeInfo, Button posButton) {
        if (address != null) {
            dialog.dismiss();
            host.hackyCloseKeyboard();
            return;
        }
        final CustomerAddress addressToSave = new CustomerAddress();
        addressToSave.customerId = customer.customerId;
        // A fresh id is generated on every attempt, so a retry after an error sends a different
        // addressId.
        addressToSave.addressId = UUID.randomUUID().toString();
        // The country comes from the store's address, or from the selected endpoint's default when
        // the store, its address or its country is null.
        if (storeInfo != null && storeInfo.address != null && storeInfo.address.country != null) {
            addressToSave.country = storeInfo.address.country.toString();
        } else {
            addressToSave.country = ServerEndpoints.getSelected().countryCode;
        }
        addressToSave.zip = holder.zipEdit.getText().toString();
        addressToSave.city = holder.cityEdit.getText().toString();
        addressToSave.state = holder.stateEdit.getText().toString();
        String addressFull = holder.addressEdit.getText().toString();
        // An empty address only shows an error on the field; the dialog stays open and OK stays
        // enabled.
        if (addressFull.isEmpty()) {
            holder.addressEdit.setError(host.getString(R.string.required));
            return;
        }
        addressToSave.fullAddress = addressFull;
        addressToSave.apt = holder.aptEdit.getText().toString();
        addressToSave.deliveryDetails = holder.commentEdit.getText().toString();
        addressToSave.entrance = holder.entranceEdit.getText().toString();
        addressToSave.floor = holder.floorEdit.getText().toString();
        addressToSave.intercom = holder.intercomEdit.getText().toString();
        // OK stays disabled until the request fails, which blocks duplicate submissions while it
        // runs.
        holder.loading.showLoading();
        posButton.setEnabled(false);
        host.addSub(
                ApiCallback.observeForTerminal(terminalSession -> buildCreateCall(addressToSave, terminalSession))
                        .subscribe(baseResponse -> onAddressSaved(addressToSave, baseResponse),
                                throwable -> onSaveError(posButton, holder, throwable)));
    }

    private static Call buildCreateCall(CustomerAddress addressToSave,
                                        PosSession terminalSession) {
        return ((TerminalApi) terminalSession.getCoreModule().getApi())
                .addCustomerAddress(addressToSave);
    }

    /**
     * The callback receives the locally built address; the response body is not read. The dialog
     * may already have been closed with Cancel, hence the isShowing check.
     */
    private void onAddressSaved(CustomerAddress addressToSave, BaseResponse baseResponse) {
        callback.call(addressToSave);
        host.hackyCloseKeyboard();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Restores the button and the form so the user can retry with the same input.
     */
    private void onSaveError(Button posButton, ViewHolder holder, Throwable throwable) {
        posButton.setEnabled(true);
        holder.loading.hideLoading();
        AppLogger.logException(throwable);
        ErrorHandler.createErrorDialog(throwable, host, false);
    }

    /**
     * Intentionally empty: in creation mode the real OK handling is attached after show(), and in
     * read-only mode the default dismissal is all that is needed.
     */
    private static void onOkClick(DialogInterface dialog, int which) {
    }

    /**
     * The fields are filled by ButterKnife.bind. loading switches between the loading_ui view and
     * the content_ui view.
     */
    public static class ViewHolder {
        @BindView(R.id.address_zip) EditText zipEdit;
        @BindView(R.id.address_city) EditText cityEdit;
        @BindView(R.id.address_state) EditText stateEdit;
        @BindView(R.id.address_address) EditText addressEdit;
        @BindView(R.id.address_apt) EditText aptEdit;
        @BindView(R.id.entrance) EditText entranceEdit;
        @BindView(R.id.floor) EditText floorEdit;
        @BindView(R.id.intercom) EditText intercomEdit;
        @BindView(R.id.address_comment) EditText commentEdit;

        final UiStateController loading;

        public ViewHolder(ViewGroup dialogView) {
            ButterKnife.bind(this, dialogView);
            loading = new UiStateController.Builder()
                    .setLoadingView(dialogView.findViewById(R.id.loading_ui))
                    .setContentView(dialogView.findViewById(R.id.content_ui))
                    .setFadeInAnim(R.anim.new_fade_in)
                    .setFadeOutAnim(R.anim.new_fade_out)
                    .build();
        }
    }
}
