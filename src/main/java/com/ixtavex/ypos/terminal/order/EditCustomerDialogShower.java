package com.ixtavex.ypos.terminal.order;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.dialogs.TitledDatePickerDialog;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.TitledOption;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerGroup;
import com.ixtavex.ypos.terminal.core.models.Gender;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;

/**
 * Shows the add or edit customer dialog for a host. Add mode starts when the host returns no
 * customer; edit mode works on a JSON round-trip of the host's customer. The dialog stays open
 * until a save succeeds.
 */
public class EditCustomerDialogShower
{
    private final CustomerDialogHost host;
    private final BaseFragment      fragment;
    private       AlertDialog       dialog;
    private       Customer          customer;
    private       Gender            gender;
    private       ViewHolder        viewHolder;
    private       ObserversManager  eventReceiver;
    private       boolean           cancelled;
    private       String            prefillText;
    private       List<String>      selectedGroupIds = new ArrayList<>(0);
    private       List<CustomerGroup> customerGroups;
    private final BaseActivity activity;
    private       boolean      editing;

    public EditCustomerDialogShower(CustomerDialogHost host)
    {
        this.host = host;
        fragment = host.getFragment();
        activity = fragment.getBaseActivity();
    }

    public void show()
    {
        customer = host.getCustomer();
        if (customer != null)
        {
            // From here on the dialog changes the object parsed from JSON, not the reference the
            // host returned. The host receives it only in onCustomerSaved.
            customer = JsonUtils.fromJson(JsonUtils.toJson(customer), Customer.class);
            // editing picks the title and update versus create. It also controls the auto keyboard
            // and which notifications are posted.
            editing = true;
        }
        ViewGroup emptyRoot = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.customer_d_add_customer,
                                                                                null);
        viewHolder = new ViewHolder(emptyRoot);
        eventReceiver = new ObserversManager();
        DialogHelper.DialogBuilder dialogBuilder = new DialogHelper.DialogBuilder(activity).setTitleResId(editing ? R.string.edit_customer : R.string.add_new_customer)
                                                                 .setCustomView(emptyRoot)
                                                                 .setPositiveButton(R.string.ok_button_text,
                                                                                    EditCustomerDialogShower::onOkClicked)
                                                                 .setNegativeButton(R.string.cancel_button_text,
                                                                                    this::onCancelClicked)
                                                                 .setOnCancelListener(this::onDialogCancel)
                                                                 .setOnDismissListener(this::onDialogDismiss);
        dialog = dialogBuilder.create();
        fragment.processDialog(dialog);
        dialog.show();

        // The button exists only after show(). Replacing its click listener stops AlertDialog from
        // dismissing on OK, so a failed validation or request keeps the dialog open.
        Button confirmBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirmBtn.setOnClickListener(view -> onSubmitClicked(confirmBtn, view));

        // Hint animation is off while fields are filled in code. Phone turns it back on right
        // after, and first name after a 300 ms delay.
        viewHolder.phoneEditLayout.setHintAnimationEnabled(false);
        viewHolder.firstNameEditLayout.setHintAnimationEnabled(false);

        if (customer == null)
        {
            customer = new Customer();
            // A new customer gets its id on the device, before any request is sent.
            customer.customerId = UUID.randomUUID().toString();

            prefillText = host.getPrefillText();
            String phoneText;
            // Empty or digits-only prefill goes to the phone, and anything else goes to the first
            // name. With country code 1, "5551234" gives "+15551234", and "Anna" gives first name
            // "Anna" and phone "+1".
            if (Utilities.isEmptyText(prefillText) || TextUtils.isDigitsOnly(prefillText))
            {
                phoneText = prefillText;
            }
            else
            {
                viewHolder.firstNameEdit.setText(prefillText);
                phoneText = null;
            }
            viewHolder.phoneEdit.setText(Utilities.isEmptyText(phoneText) ? "+" + AppSettings.getDefaultCountryCode() :
                                                 "+" + AppSettings.getDefaultCountryCode() + phoneText);
        }
        else
        {
            viewHolder.firstNameEdit.setText(customer.firstName);
            viewHolder.lastNameEdit.setText(customer.lastName);
            viewHolder.phoneEdit.setText(customer.phoneNumber);
            viewHolder.cardNoEdit.setText(customer.cardNo);
            viewHolder.emailEdit.setText(customer.email);
            // With no birth date the field stays blank, and save parses the blank back into the
            // customer.
            if (customer.birthDate != null)
            {
                viewHolder.birthDate.setText(Formatter.formatDateTime(customer.birthDate,
                                                                      false,
                                                                      false,
                                                                      false));
            }
            if (customer.sex != null)
            {
                setGender(customer.sex);
            }
            // Seeding the existing group ids makes the group picker show them as already checked.
            if (!Utilities.isEmptyCollection(customer.groups))
            {
                for (CustomerGroup group : customer.groups)
                {
                    selectedGroupIds.add(group.groupId);
                }
            }
        }

        viewHolder.phoneEditLayout.setHintAnimationEnabled(true);
        viewHolder.birthDateLayout.setOnClickListener(this::onBirthDateClicked);
        viewHolder.sexLayout.setOnClickListener(this::onSexClicked);

        if (!editing)
        {
            // The keyboard opens only when adding. In edit mode the fields are already filled.
            fragment.showKeyboard(viewHolder.firstNameEdit);
        }

        ThreadUtils.runOnUiThreadDelayed(this::enableFirstNameHint, 300);

        viewHolder.emailEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(confirmBtn,
                                                                                              v,
                                                                                              actionId,
                                                                                              event));

        viewHolder.phoneEdit.setOnFocusChangeListener(this::onPhoneFocusChanged);

        viewHolder.editGroupsButton.setOnClickListener(this::onEditGroupsClicked);

        // Both registrations are removed in closeDialog or when this fragment is destroyed.
        eventReceiver.register(this::onEvent,
                               new int[]{NotificationCenter.BARCODE_SCANNED,
                                         NotificationCenter.FRAGMENT_DESTROYED});
    }

    private void onCancelClicked(DialogInterface dialog, int which)
    {
        cancelled = true;
        closeDialog();
    }

    private void onDialogCancel(DialogInterface dialog)
    {
        closeDialog();
    }

    private void onDialogDismiss(DialogInterface dialog)
    {
        closeDialog();
    }

    private boolean onEditorAction(Button confirmBtn,
                                   TextView v,
                                   int actionId,
                                   KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            DeviceUtils.hideKeyboard(viewHolder.emailEdit);
            confirmBtn.requestFocus();
            return true;
        }
        return false;
    }

    private void onBirthDateClicked(View v)
    {
        showBirthDatePicker();
    }

    private void onSexClicked(View v)
    {
        showSexPicker();
    }

    private void enableFirstNameHint()
    {
        viewHolder.firstNameEditLayout.setHintAnimationEnabled(true);
    }

    private void onPhoneFocusChanged(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            Editable text = viewHolder.phoneEdit.getText();
            Selection.setSelection(text, text.length());
        }
    }

    private void onEditGroupsClicked(View view)
    {
        loadGroups();
    }

    private void onSubmitClicked(Button confirmBtn, View view)
    {
        save(confirmBtn);
    }

    private void onEvent(int id, Object[] args)
    {
        if (id == NotificationCenter.FRAGMENT_DESTROYED)
        {
            // Other fragments' destruction is ignored. Only this dialog's own fragment ends the
            // subscription.
            if (args[0] == fragment)
            {
                eventReceiver.unregisterAll();
            }
        }
        else if (id == NotificationCenter.BARCODE_SCANNED)
        {
            // Mark the scan as consumed, then put it into the card number field
            Ref scanResultUsed = (Ref) args[1];
            scanResultUsed.value = true;

            // The scan is still marked used while a save is in flight, so it is swallowed rather
            // than passed on.
            if (!viewHolder.loader.isContentShown())
            {
                return;
            }

            // args[0] is the scanned text. Only its digits reach the card field.
            String scannedText = (String) args[0];
            viewHolder.cardNoEdit.setText(Formatter.extractDigits(scannedText));
        }
    }

    private void loadGroups()
    {
        // Groups are fetched again on every tap. requireGroups turns an empty list into a
        // NO_RESULTS failure, so the user sees an error dialog instead of nothing.
        fragment.addSub(PosAccount.getSession()
                                  .getKitchenModule().customerGroups()
                                  .doOnSuccess(EditCustomerDialogShower::requireGroups)
                                  .subscribe(this::onGroupsLoaded,
                                     EditCustomerDialogShower::handleError));
    }

    private static void requireGroups(List<CustomerGroup> customerGroups)
    {
        if (Utilities.isEmptyCollection(customerGroups))
        {
            throw new PosFailThrowable(PosFailType.NO_RESULTS);
        }
    }

    private void onGroupsLoaded(List<CustomerGroup> customerGroups)
    {
        if (Utilities.isEmptyCollection(customerGroups))
        {
            return;
        }
        // Kept so fillGroupNames can put names on the id-only groups after a save.
        this.customerGroups = customerGroups;
        List<TitledOption> list = new ArrayList<>();
        for (int i = 0; i < customerGroups.size(); i++)
        {
            CustomerGroup customerGroup = customerGroups.get(i);
            // Options start checked from selectedGroupIds, so reopening the picker shows the last
            // applied choice.
            list.add(new TitledOption(customerGroup.getNameSafe(),
                                      customerGroup,
                                      selectedGroupIds.contains(customerGroup.groupId)));
        }
        AlertDialogHelper.showSearchableListDialog(list,
                                                   fragment,
                                                   fragment.getString(R.string.select_customer_groups),
                                                   null,
                                                   EditCustomerDialogShower::onGroupChecked,
                                                   true,
                                                   () -> applySelectedGroups(list),
                                                   this::clearSelectedGroups);
    }

    private void applySelectedGroups(List<TitledOption> customerGroups)
    {
        // Cleared first so unchecked groups drop out. Ids keep the picker's order.
        selectedGroupIds.clear();
        for (int i = 0; i < customerGroups.size(); i++)
        {
            TitledOption titledOption = customerGroups.get(i);
            if (titledOption.selected)
            {
                selectedGroupIds.add(((CustomerGroup) titledOption.value).groupId);
            }
        }
    }

    private void clearSelectedGroups()
    {
        selectedGroupIds.clear();
    }

    private static void handleError(Throwable throwable)
    {
        AppLogger.logException(throwable);
        ErrorHandler.createErrorDialog(throwable);
    }

    /**
     * This may run more than once per dialog, e.g. the cancel button followed by the dismiss it
     * causes.
     */
    private void closeDialog()
    {
        fragment.hackyCloseKeyboard();
        eventReceiver.unregisterAll();
    }

    private void showSexPicker()
    {
        DeviceUtils.hideKeyboard(viewHolder.emailEdit);

        List<DialogOptions> options = new ArrayList<>();
        options.add(new DialogOptions(fragment.getString(Gender.MALE.nameResId),
                                      null,
                                      0,
                                      this::onMaleSelected));
        options.add(new DialogOptions(fragment.getString(Gender.FEMALE.nameResId),
                                      null,
                                      0,
                                      this::onFemaleSelected));

        AlertDialogHelper.showPopupMenu(options, viewHolder.sexEdit, fragment.getContext());
    }

    private void onMaleSelected(DialogInterface dialog)
    {
        setGender(Gender.MALE);
    }

    private void onFemaleSelected(DialogInterface dialog)
    {
        setGender(Gender.FEMALE);
    }

    /**
     * null clears the field. Otherwise the text is the gender's string resource.
     */
    private void setGender(Gender gender)
    {
        this.gender = gender;
        if (this.gender == null)
        {
            viewHolder.sexEdit.setText("");
        }
        else
        {
            viewHolder.sexEdit.setText(gender.nameResId);
        }
    }

    /**
     * Only getFragment is required. The defaults give add mode with no prefill and no callback.
     */
    public abstract static class CustomerDialogHost
    {
        public abstract BaseFragment getFragment();

        public void onCustomerSaved(Customer customer) {}

        public String getPrefillText()
        {
            return null;
        }

        public Customer getCustomer()
        {
            return null;
        }
    }

    /**
     * Blank first or last names keep the customer's existing values. Birth date, sex and card
     * number are always overwritten, even with empty values.
     */
    private void save(Button confirmBtn)
    {
        String firstName = viewHolder.firstNameEdit.getText().toString();
        // These assignments stay on the customer even if a later check below returns early.
        if (!firstName.isEmpty())
        {
            customer.firstName = firstName;
        }

        String lastName = viewHolder.lastNameEdit.getText().toString();
        if (!lastName.isEmpty())
        {
            customer.lastName = lastName;
        }

        String phone = viewHolder.phoneEdit.getText().toString();
        if (phone.isEmpty() || !Formatter.isValidPhone(phone))
        {
            viewHolder.phoneEdit.setError(fragment.getString(R.string.invalid));
            return;
        }
        // A phone without "+" gets one, e.g. "15551234" becomes "+15551234".
        if (!phone.startsWith("+"))
        {
            phone = "+" + phone;
        }
        customer.phoneNumber = phone;

        String email = viewHolder.emailEdit.getText().toString();
        // Email is optional. An empty field keeps the previous email, while a non-empty one must
        // be valid.
        if (!email.isEmpty())
        {
            if (!Formatter.isValidEmail(email))
            {
                viewHolder.emailEdit.setError(fragment.getString(R.string.invalid));
                return;
            }
            customer.email = email;
        }

        customer.birthDate = Utilities.parseDate(viewHolder.birthDate.getText().toString());
        customer.sex = gender;
        customer.cardNo = viewHolder.cardNoEdit.getText().toString();

        // Groups are rebuilt from ids only. Names are added after a successful save.
        customer.groups = new ArrayList<>();
        for (int i = 0; i < selectedGroupIds.size(); i++)
        {
            String selectedGroupId = selectedGroupIds.get(i);
            customer.groups.add(new CustomerGroup(selectedGroupId));
        }

        // The loading state blocks barcode input, and the disabled button blocks a second submit.
        // onSaveFailed restores both.
        viewHolder.loader.showLoading();
        confirmBtn.setEnabled(false);
        fragment.addSub(ApiCallback.forSubscriber(this::buildRequest)
                                   .subscribe(this::onSaveSucceeded, t -> onSaveFailed(confirmBtn, t)));
    }

    private Call buildRequest(PosSession session)
    {
        TerminalApi terminalApi = session.getApiModule().getApi();

        Call call = null;
        if (editing)
        {
            call = terminalApi.updateCustomer(customer);
        }
        else
        {
            call = terminalApi.createCustomer(customer);
        }
        return call;
    }

    private void onSaveSucceeded(BaseResponse response)
    {
        // Posted only for a new customer created from prefill text, even when the dialog was
        // cancelled meanwhile.
        if (!editing && (prefillText != null))
        {
            Notifications.postNotification(NotificationCenter.CUSTOMER_CREATED, prefillText, customer);
        }

        // After the cancel button, a late success does not reach the host and does not touch the
        // dialog.
        if (!cancelled)
        {
            closeDialog();
            fillGroupNames(customer);
            host.onCustomerSaved(customer);
            if (editing)
            {
                NotificationCenter.getInstance().postNotification(NotificationCenter.CUSTOMER_UPDATED,
                                                                  new Object[]{customer});
            }
            // The dialog may already be gone, for example dismissed while the request ran.
            if (dialog.isShowing())
            {
                fragment.hackyCloseKeyboard();
                dialog.dismiss();
            }
        }
    }

    private void onSaveFailed(Button confirmBtn, Throwable throwable)
    {
        confirmBtn.setEnabled(true);
        viewHolder.loader.showContent();
        AppLogger.logException(throwable);
        ErrorHandler.createErrorDialog(throwable, fragment, false);
    }

    /**
     * Fills in group names from the last loaded group list, matching by groupId. This does nothing
     * if the picker was never opened, so groups then keep only their ids.
     */
    private void fillGroupNames(Customer customer)
    {
        List<CustomerGroup> groups = customerGroups;
        if (Utilities.isEmptyCollection(groups))
        {
            return;
        }

        List<CustomerGroup> customerGroups = customer.groups;
        if (Utilities.isEmptyCollection(customerGroups))
        {
            return;
        }

        for (CustomerGroup customerGroup : customerGroups)
        {
            if (Utilities.isEmptyText(customerGroup.name))
            {
                for (CustomerGroup group : groups)
                {
                    if (group.groupId.equals(customerGroup.groupId))
                    {
                        customerGroup.name = group.name;
                        break;
                    }
                }
            }
        }
    }

    private void showBirthDatePicker()
    {
        DeviceUtils.hideKeyboard(viewHolder.emailEdit);

        FragmentActivity activity = fragment.getActivity();
        // Allowed birth dates: between 151 and 13 years ago
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -13);
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -151);
        // With no stored date the picker opens 13 years back, at the latest allowed date.
        Calendar initialDate = maxDate;

        String textDate = viewHolder.birthDate.getText().toString();
        if (!TextUtils.isEmpty(textDate))
        {
            initialDate = Formatter.parseCalendar(textDate);
            // A stored date older than the 151-year bound lowers the minimum to that date so it
            // can be shown. The maximum is not widened.
            minDate = minDate.getTimeInMillis() > initialDate.getTimeInMillis() ? initialDate : minDate;
        }

        final int initialYear = initialDate.get(Calendar.YEAR);
        final int initialMonth = initialDate.get(Calendar.MONTH);
        final int initialDay = initialDate.get(Calendar.DAY_OF_MONTH);

        // Changes while scrolling are ignored. The date is read only when OK is pressed.
        TitledDatePickerDialog dialog = new TitledDatePickerDialog(activity,
                                                                   EditCustomerDialogShower::ignoreDateChange,
                                                                   initialYear,
                                                                   initialMonth,
                                                                   initialDay);
        dialog.updateTitle(activity.getString(R.string.pick_birth_date));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                         activity.getString(android.R.string.ok),
                         (di, which) -> onDatePickOk(dialog, di, which));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                         activity.getString(android.R.string.cancel),
                         (di, which) -> onDatePickCancel(dialog, di, which));
        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        dialog.show();
    }

    private void onDatePickOk(TitledDatePickerDialog dialog,
                              DialogInterface di,
                              int which)
    {
        DatePicker datePicker = dialog.getDatePicker();
        onDatePicked(datePicker,
                     datePicker.getYear(),
                     datePicker.getMonth(),
                     datePicker.getDayOfMonth());
        dialog.dismiss();
    }

    private static void onDatePickCancel(TitledDatePickerDialog dialog,
                                         DialogInterface di,
                                         int which)
    {
        dialog.dismiss();
    }

    private static void ignoreDateChange(DatePicker view, int year, int month, int dayOfMonth) { }

    /**
     * Placeholder listener. The real OK handler is attached to the button after show().
     */
    private static void onOkClicked(DialogInterface dialog, int which) { }

    private static void onGroupChecked(CustomerGroup customerGroup) { }

    private void onDatePicked(DatePicker datePicker, int year, int month, int dayOfMonth)
    {
        // DatePicker months are zero-based, like GregorianCalendar's, so the month passes through
        // unchanged.
        viewHolder.birthDate.setText(Formatter.formatDateTimeMillis(new GregorianCalendar(year,
                                                                                    month,
                                                                                    dayOfMonth).getTimeInMillis(),
                                                              false,
                                                              false,
                                                              false));
    }

    /**
     * Holds the dialog's views. Binding must come before the loader is built from the same root.
     */
    public static class ViewHolder
    {
        final         UiStateController loader;
        @BindView(R.id.first_name)                    EditText        firstNameEdit;
        @BindView(R.id.first_name_text_input_layout)  TextInputLayout firstNameEditLayout;
        @BindView(R.id.phone_text_input_layout)       TextInputLayout phoneEditLayout;
        @BindView(R.id.last_name)                     EditText        lastNameEdit;
        @BindView(R.id.phone)                         EditText        phoneEdit;
        @BindView(R.id.email)                         EditText        emailEdit;
        @BindView(R.id.card_no)                       EditText        cardNoEdit;
        @BindView(R.id.birth_date)                    EditText        birthDate;
        @BindView(R.id.birth_date_layout)             View            birthDateLayout;
        @BindView(R.id.sex)                           EditText        sexEdit;
        @BindView(R.id.sex_layout)                    View            sexLayout;
        @BindView(R.id.edit_groups)                   View            editGroupsButton;

        public ViewHolder(ViewGroup view)
        {
            ButterKnife.bind(this, view);
            // Switches between loading_ui and content_ui. isContentShown tells the scan handler
            // whether a save is running.
            loader = new UiStateController.Builder().setLoadingView(view.findViewById(R.id.loading_ui))
                                                    .setContentView(view.findViewById(R.id.content_ui))
                                                    .setShowAnimation(R.anim.new_fade_in)
                                                    .setHideAnimation(R.anim.new_fade_out)
                                                    .build();
        }
    }
}
