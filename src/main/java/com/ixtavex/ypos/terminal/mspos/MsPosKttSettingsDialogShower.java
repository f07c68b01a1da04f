/*
 * Shows a non-cancelable dialog for reading and writing the settings of the MsPosFiscalPrinter
 * singleton and for registering the device. show inflates the layout, builds a ViewHolder that
 * binds the widgets, wires listeners and immediately requests the current hardware settings, then
 * creates and shows the dialog. A page spinner switches between five page containers by hiding all
 * but the selected one. Each set button copies one page's text fields into a fresh
 * MsPosHardwareSettings and sends it, while the register buttons pack checkbox groups into bit
 * masks on an MsPosRegisterInfo. Failures in the set and load paths are logged and shown in an
 * error dialog.
 */
package com.ixtavex.ypos.terminal.mspos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.mspos.fragments.MsPosSettingsFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the host activity and the currently shown dialog; the ViewHolder reaches back here only to
 * dismiss that dialog.
 */
public class MsPosKttSettingsDialogShower {

    /**
     * Activity taken from the fragment once, at construction; used as the context for inflating,
     * building the dialog and hiding the keyboard.
     */
    private final BaseActivity cntx;
    private final MsPosSettingsFragment fragment;

    /**
     * Null until show runs, and assigned only after the ViewHolder is built, so holder code may
     * use it from click handlers but not from its constructor.
     */
    private AlertDialog dialog;

    public MsPosKttSettingsDialogShower(MsPosSettingsFragment fragment) {
        this.fragment = fragment;
        this.cntx = fragment.getBaseActivity();
    }

    public void show() {
        // Inflated with no parent because the dialog built below becomes its container; the layout
        // root must be a ViewGroup for this cast.
        ViewGroup view = (ViewGroup) LayoutInflater.from(cntx).inflate(R.layout.mspos_d_register_kkt_ofd, null);
        // The holder is not stored: it binds the widgets, attaches listeners that keep it
        // reachable from the views, and starts loading settings before the dialog exists.
        new ViewHolder(this, view);
        // Not cancelable, so leaving goes through the close button's confirmation; both dismiss
        // and cancel hide the soft keyboard an edit text may have left open.
        dialog = new DialogHelper.DialogBuilder(cntx)
                .setCustomView(view)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable(false)
                .setOnDismissListener(dialogInterface -> BaseFragment.hackyCloseKeyboard(cntx))
                .setOnCancelListener(dialogInterface -> BaseFragment.hackyCloseKeyboard(cntx))
                .create();
        // Each call inflates a fresh view and holder, so the form starts from newly loaded
        // settings every time the dialog opens.
        dialog.show();
    }

    /**
     * Owns every widget of the dialog and all its behavior: paging, loading settings, writing them
     * back, closing the archive and registration.
     */
    public static class ViewHolder {

        /**
         * Order matters: the index in this list is the page number the page spinner selects, so it
         * must follow the spinner item order built in the constructor.
         */
        @BindViews({
                R.id.page_0,
                R.id.page_1,
                R.id.page_2,
                R.id.page_3,
                R.id.page_4,
        })
        public List<ViewGroup> pagesContainers;

        private final MsPosKttSettingsDialogShower shower;
        /**
         * Root of the inflated layout; its context is used for the confirm dialogs and the reason
         * adapter.
         */
        private final ViewGroup view;

        /**
         * Reloads the form from the printer on demand.
         */
        @BindView(R.id.settings_get) public Button settings_get_button;

        /**
         * OFD page fields (page 0), filled by onSettingsGetClick and written by onOfdSetClick.
         */
        @BindView(R.id.ofd_name_edit_text) public EditText ofd_name_edit_text;
        @BindView(R.id.ofd_inn_edit_text) public EditText ofd_inn_edit_text;
        @BindView(R.id.ofd_hostname_edit_text) public EditText ofd_hostname_edit_text;
        @BindView(R.id.ofd_port_edit_text) public EditText ofd_port_edit_text;
        @BindView(R.id.ofd_set) public Button ofd_set_button;

        /**
         * Page 1 fields; the org_name and org_address ids feed the user_name and user_address
         * fields.
         */
        @BindView(R.id.params_1_org_name) public EditText params_1_user_name;
        @BindView(R.id.params_1_org_address) public EditText params_1_user_address;
        @BindView(R.id.params_1_physical_address) public EditText params_1_physical_address;
        @BindView(R.id.params_1_sender_email) public EditText params_1_sender_email;
        @BindView(R.id.params_1_receipt_check_uri) public EditText params_1_receipt_check_uri;
        @BindView(R.id.params_1_fn_server_address) public EditText params_1_fn_server_address;
        @BindView(R.id.params_1_tax_id_cashier) public EditText params_1_tax_id_cashier;
        @BindView(R.id.params_1_vending_serial) public EditText params_1_vending_serial;
        @BindView(R.id.params_1_set) public Button params_1_set;

        /**
         * Page 2 fields, sent with page number 2 by onParams2SetClick.
         */
        @BindView(R.id.params_2_transfer_oper_name) public EditText params_2_transfer_oper_name;
        @BindView(R.id.params_2_transfer_oper_tax_id) public EditText params_2_transfer_oper_tax_id;
        @BindView(R.id.params_2_transfer_oper_tel_num) public EditText params_2_transfer_oper_tel_num;
        @BindView(R.id.params_2_transfer_oper_address) public EditText params_2_transfer_oper_address;
        @BindView(R.id.params_2_pay_agent_tel_num) public EditText params_2_pay_agent_tel_num;
        @BindView(R.id.params_2_pay_agent_operation) public EditText params_2_pay_agent_operation;
        @BindView(R.id.params_2_commission_agent_tel_num) public EditText params_2_commission_agent_tel_num;
        @BindView(R.id.params_2_contractor_tel_num) public EditText params_2_contractor_tel_num;
        @BindView(R.id.params_2_set) public Button params_2_set;

        /**
         * Page 3 takes one header or trailer line per text line; onSettingsGetClick does not
         * refill these two boxes.
         */
        @BindView(R.id.params_3_header_lines) public EditText params_3_header_lines;
        @BindView(R.id.params_3_trailer_lines) public EditText params_3_trailer_lines;
        @BindView(R.id.params_3_set) public Button params_3_set;

        /**
         * Registration page fields, read only by register after its confirmation is accepted.
         */
        @BindView(R.id.inn_edit_text) public EditText inn_edit_text;
        @BindView(R.id.kkt_number_edit_text) public EditText kkt_number_edit_text;

        /**
         * Each checkbox in this group and in the om and at groups below stands for one bit of a
         * mask built in register, in declaration order from value 1 upward.
         */
        @BindView(R.id.tax_common) public CheckBox tax_common;
        @BindView(R.id.tax_simplified) public CheckBox tax_simplified;
        @BindView(R.id.tax_simplified_with_expense) public CheckBox tax_simplified_with_expense;
        @BindView(R.id.tax_envd) public CheckBox tax_envd;
        @BindView(R.id.tax_esn) public CheckBox tax_esn;
        @BindView(R.id.tax_patent) public CheckBox tax_patent;

        @BindView(R.id.om_encryption) public CheckBox om_encryption;
        @BindView(R.id.om_autonomous) public CheckBox om_autonomous;
        @BindView(R.id.om_automatic) public CheckBox om_automatic;
        @BindView(R.id.om_service) public CheckBox om_service;
        @BindView(R.id.om_bso) public CheckBox om_bso;
        @BindView(R.id.om_internet_using) public CheckBox om_internet_using;

        /**
         * Its selected position is sent as corr_reason.
         */
        @BindView(R.id.registration_reason) public Spinner registration_reason;

        @BindView(R.id.at_bank_pay) public CheckBox at_bank_pay;
        @BindView(R.id.at_bank_pay_sub) public CheckBox at_bank_pay_sub;
        @BindView(R.id.at_pay) public CheckBox at_pay;
        @BindView(R.id.at_pay_sub) public CheckBox at_pay_sub;
        @BindView(R.id.at_attorney) public CheckBox at_attorney;
        @BindView(R.id.at_commission) public CheckBox at_commission;
        @BindView(R.id.at_agent) public CheckBox at_agent;

        @BindView(R.id.cashier_edit_text) public EditText cashier_edit_text;
        @BindView(R.id.register_button) public Button register_button;
        @BindView(R.id.re_register_button) public Button re_register_button;

        @BindView(R.id.close_archive_button) public Button close_archive_button;
        @BindView(R.id.close_button) public Button close_button;
        @BindView(R.id.page_spinner) public Spinner page_spinner;

        /**
         * Must run on the inflated layout before the dialog is shown; binding fills every field
         * the later steps use, so it comes first.
         */
        public ViewHolder(MsPosKttSettingsDialogShower shower, ViewGroup viewGroup) {
            this.shower = shower;
            this.view = viewGroup;
            // Every widget field is null until this returns.
            ButterKnife.bind(this, viewGroup);

            // init page_spinner
            List<String> spinnerItems = new ArrayList<>();
            // Five labels for the five page containers; the position of each label is the page
            // index it shows.
            spinnerItems.add("Настройки ОФД");
            spinnerItems.add("Настройки ККТ 1");
            spinnerItems.add("Настройки ККТ 2");
            spinnerItems.add("Настройки ККТ 3");
            spinnerItems.add("Регистрация ККТ");
            page_spinner.setAdapter(new ArrayAdapter<>(
                    page_spinner.getContext(),
                    R.layout.simple_dropdown_item_1line_xsmall,
                    spinnerItems
            ));
            // Shows exactly the selected page: for position 2, pages 0, 1, 3 and 4 become GONE and
            // page 2 VISIBLE.
            page_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the bound list's size rather than a fixed count, so the loop follows
                    // whatever pages were bound.
                    for (int pageIndex = 0; pageIndex < pagesContainers.size(); ++pageIndex) {
                        ViewGroup pageContainer = pagesContainers.get(pageIndex);
                        pageContainer.setVisibility(position == pageIndex ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Starts on the OFD page; the selection callback hides the other four.
            page_spinner.setSelection(0);

            // set click listeners
            settings_get_button.setOnClickListener(v -> onSettingsGetClick());
            ofd_set_button.setOnClickListener(v -> onOfdSetClick());
            params_1_set.setOnClickListener(v -> onParams1SetClick());
            params_2_set.setOnClickListener(v -> onParams2SetClick());
            params_3_set.setOnClickListener(v -> onParams3SetClick());
            // Both registration buttons share one method and differ only in the flag passed on to
            // registerKKT, true for re-register; the button itself is passed so its label can
            // title the confirmation.
            register_button.setOnClickListener(v -> register((Button)v, false));
            re_register_button.setOnClickListener(v -> register((Button)v, true));
            close_archive_button.setOnClickListener(v -> onCloseArchiveClick());
            // Dismissal asks for confirmation first; declining leaves the dialog open.
            close_button.setOnClickListener(v -> {
                AlertDialogHelper.showConfirmDialogById(view.getContext(), R.string.close, () -> {
                    // Reads the shower's dialog at click time, by which point show has already
                    // stored it.
                    shower.dialog.dismiss();
                }, null);
            });

            // init registration_reason
            List<String> registrationReasonItems = new ArrayList<>();
            // Each position equals the leading number of its label, and register sends the
            // position, so the order must not change.
            registrationReasonItems.add("0 Регистрация");
            registrationReasonItems.add("1 Замена ФН");
            registrationReasonItems.add("2 Смена ОФД");
            registrationReasonItems.add("3 Смена реквизитов пользователя");
            registrationReasonItems.add("4 Смена настроек ККТ");
            registration_reason.setAdapter(new ArrayAdapter<>(
                    view.getContext(),
                    R.layout.simple_dropdown_item_1line_medium,
                    registrationReasonItems
            ));
            registration_reason.setSelection(0);

            // Fills the form from the printer as soon as the holder is built; the reply may arrive
            // after the dialog is on screen.
            onSettingsGetClick();
        }

        private void selectPage(int index) {
        }

        /**
         * Guarded by two nested confirmations; declining either one does nothing.
         */
        private void onCloseArchiveClick() {
            AlertDialogHelper.showConfirmDialog(
                    view.getContext(), "Закрыть архив", () -> {
                        AlertDialogHelper.showConfirmDialog(
                                view.getContext(), "Точно хотите закрыть архив?", () -> {

                                    // Runs only after both confirmations: inside doRawWork the
                                    // lambda calls resetDisplay on the fiscal core and then check
                                    // on the callback.
                                    MsPosFiscalPrinter.getInstance().doRawWork("onCloseArchiveClick", false, (fiscalCore, callback) -> {
                                        fiscalCore.resetDisplay(callback);
                                        callback.check();
                                    });

                                }, (dialog, which) -> {
                                });
                    }, (dialog, which) -> {
                    });
        }

        /**
         * Splits each box on newlines: "A\nB\n" gives ["A", "B"] because split drops trailing
         * empty strings, while an empty box gives a list with one empty string. Arrays.asList
         * yields a fixed-size list.
         */
        private void onParams3SetClick() {
            MsPosHardwareSettings setValue = new MsPosHardwareSettings();
            try {
                setValue.header_lines = Arrays.asList(params_3_header_lines.getText().toString().split("\n"));
                setValue.trailer_lines = Arrays.asList(params_3_trailer_lines.getText().toString().split("\n"));
                // The second argument selects the settings page, matching the 1 and 2 used by the
                // other params handlers.
                MsPosFiscalPrinter.getInstance().setParamsSettings(setValue, 3);
            } catch (Exception ex) {
                // Any exception from reading or sending is logged and shown; nothing is retried
                // and the form keeps what the user typed.
                AppLogger.logException(ex);
                ErrorHandler.createErrorDialog(ex);
            }
        }

        /**
         * Sends only the page 1 values; the other fields of the new settings object are left as
         * constructed.
         */
        private void onParams1SetClick() {
            MsPosHardwareSettings setValue = new MsPosHardwareSettings();
            try {
                setValue.org_name = params_1_user_name.getText().toString();
                setValue.org_address = params_1_user_address.getText().toString();
                setValue.physical_address = params_1_physical_address.getText().toString();
                setValue.sender_email = params_1_sender_email.getText().toString();
                setValue.receipt_check_uri = params_1_receipt_check_uri.getText().toString();
                setValue.fn_server_address = params_1_fn_server_address.getText().toString();
                setValue.tax_id_cashier = params_1_tax_id_cashier.getText().toString();
                setValue.vending_serial = params_1_vending_serial.getText().toString();
                MsPosFiscalPrinter.getInstance().setParamsSettings(setValue, 1);
            } catch (Exception ex) {
                AppLogger.logException(ex);
                ErrorHandler.createErrorDialog(ex);
            }
        }

        /**
         * Same pattern as page 1, with the eight page 2 fields and page number 2.
         */
        private void onParams2SetClick() {
            MsPosHardwareSettings setValue = new MsPosHardwareSettings();
            try {
                setValue.transfer_oper_name = params_2_transfer_oper_name.getText().toString();
                setValue.transfer_oper_tax_id = params_2_transfer_oper_tax_id.getText().toString();
                setValue.transfer_oper_tel_num = params_2_transfer_oper_tel_num.getText().toString();
                setValue.transfer_oper_address = params_2_transfer_oper_address.getText().toString();
                setValue.pay_agent_tel_num = params_2_pay_agent_tel_num.getText().toString();
                setValue.pay_agent_operation = params_2_pay_agent_operation.getText().toString();
                setValue.commission_agent_tel_num = params_2_commission_agent_tel_num.getText().toString();
                setValue.contractor_tel_num = params_2_contractor_tel_num.getText().toString();
                MsPosFiscalPrinter.getInstance().setParamsSettings(setValue, 2);
            } catch (Exception ex) {
                AppLogger.logException(ex);
                ErrorHandler.createErrorDialog(ex);
            }
        }

        /**
         * OFD values go through setOfdSettings rather than setParamsSettings; the port is the only
         * field parsed.
         */
        private void onOfdSetClick() {
            MsPosHardwareSettings setValue = new MsPosHardwareSettings();
            try {
                setValue.ofd_name = ofd_name_edit_text.getText().toString();
                setValue.ofd_inn = ofd_inn_edit_text.getText().toString();
                setValue.ofd_hostname = ofd_hostname_edit_text.getText().toString();
                // Empty or non-numeric text such as "" or "80a" throws NumberFormatException here,
                // so setOfdSettings is never called and the error dialog shows instead.
                setValue.ofd_port = Integer.parseInt(ofd_port_edit_text.getText().toString());
                MsPosFiscalPrinter.getInstance().setOfdSettings(setValue);
            } catch (Exception ex) {
                AppLogger.logException(ex);
                ErrorHandler.createErrorDialog(ex);
            }
        }

        /**
         * Subscribes with a value handler and an error handler; on success it overwrites the OFD,
         * page 1 and page 2 fields, leaving page 3 and the registration fields as they were.
         */
        private void onSettingsGetClick() {
            MsPosFiscalPrinter.getInstance().getHardwareSettings().subscribe(v -> {

                // ofd
                ofd_name_edit_text.setText(v.ofd_name);
                ofd_inn_edit_text.setText(v.ofd_inn);
                ofd_hostname_edit_text.setText(v.ofd_hostname);
                // The port number becomes text by concatenation: 7777 becomes "7777".
                ofd_port_edit_text.setText(v.ofd_port + "");

                // 1
                params_1_user_name.setText(v.org_name);
                params_1_user_address.setText(v.org_address);
                params_1_physical_address.setText(v.physical_address);
                params_1_sender_email.setText(v.sender_email);
                params_1_receipt_check_uri.setText(v.receipt_check_uri);
                params_1_fn_server_address.setText(v.fn_server_address);
                params_1_tax_id_cashier.setText(v.tax_id_cashier);
                params_1_vending_serial.setText(v.vending_serial);

                // 2
                params_2_transfer_oper_name.setText(v.transfer_oper_name);
                params_2_transfer_oper_tax_id.setText(v.transfer_oper_tax_id);
                params_2_transfer_oper_tel_num.setText(v.transfer_oper_tel_num);
                params_2_transfer_oper_address.setText(v.transfer_oper_address);
                params_2_pay_agent_tel_num.setText(v.pay_agent_tel_num);
                params_2_pay_agent_operation.setText(v.pay_agent_operation);
                params_2_commission_agent_tel_num.setText(v.commission_agent_tel_num);
                params_2_contractor_tel_num.setText(v.contractor_tel_num);

            }, e -> {
                // On failure the form keeps its previous contents.
                AppLogger.logException(e);
                ErrorHandler.createErrorDialog(e);
            });
        }

        /**
         * Nothing is read until the user confirms; the confirmation is titled with the pressed
         * button's label, and declining sends nothing.
         */
        private void register(Button button, boolean reRegister) {
            AlertDialogHelper.showConfirmDialog(view.getContext(), button.getText().toString(), () -> {
                MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();

                // A new object per confirmation, so the masks are built fresh each time rather
                // than accumulating across clicks.
                MsPosRegisterInfo rInfo = new MsPosRegisterInfo();

                rInfo.inn = inn_edit_text.getText().toString();
                rInfo.reg_num = kkt_number_edit_text.getText().toString();

                // Tax bits: common 1, simplified 2, simplified with expense 4, envd 8, esn 16,
                // patent 32; starting from zero, common plus patent gives 1 | 32 = 33.
                rInfo.tax |= tax_common.isChecked() ? 1 : 0;
                rInfo.tax |= tax_simplified.isChecked() ? 2 : 0;
                rInfo.tax |= tax_simplified_with_expense.isChecked() ? 4 : 0;
                rInfo.tax |= tax_envd.isChecked() ? 8 : 0;
                rInfo.tax |= tax_esn.isChecked() ? 16 : 0;
                rInfo.tax |= tax_patent.isChecked() ? 32 : 0;

                // Operation mode bits follow the same scheme: encryption plus internet_using gives
                // 1 | 32 = 33.
                rInfo.op_mode |= om_encryption.isChecked() ? 1 : 0;
                rInfo.op_mode |= om_autonomous.isChecked() ? 2 : 0;
                rInfo.op_mode |= om_automatic.isChecked() ? 4 : 0;
                rInfo.op_mode |= om_service.isChecked() ? 8 : 0;
                rInfo.op_mode |= om_bso.isChecked() ? 16 : 0;
                rInfo.op_mode |= om_internet_using.isChecked() ? 32 : 0;

                // A value from 0 to 4, the leading number of the chosen label.
                rInfo.corr_reason = registration_reason.getSelectedItemPosition();

                // The agent mask uses seven bits, 1 through 64; with all seven checked it is 127.
                rInfo.agent |= at_bank_pay.isChecked() ? 1 : 0;
                rInfo.agent |= at_bank_pay_sub.isChecked() ? 2 : 0;
                rInfo.agent |= at_pay.isChecked() ? 4 : 0;
                rInfo.agent |= at_pay_sub.isChecked() ? 8 : 0;
                rInfo.agent |= at_attorney.isChecked() ? 16 : 0;
                rInfo.agent |= at_commission.isChecked() ? 32 : 0;
                rInfo.agent |= at_agent.isChecked() ? 64 : 0;

                rInfo.cashier = cashier_edit_text.getText().toString();

                // The same info is sent for both buttons; reRegister is false from register_button
                // and true from re_register_button.
                fp.registerKKT(reRegister, rInfo);

            }, (dialog, which) -> {
            });
        }
    }
}
