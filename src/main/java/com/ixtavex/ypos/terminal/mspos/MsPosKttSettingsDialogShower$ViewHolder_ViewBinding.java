/*
 * Connects each widget field of MsPosKttSettingsDialogShower.ViewHolder to a view in an inflated
 * dialog layout, and later releases those references. The constructor looks up every id under the
 * source view, casts it to the field's declared widget type and stores it on the target holder;
 * the five page containers are collected into one list in page_0 to page_4 order. unbind clears
 * the holder's fields and its own target, and may run only once. Its field list mirrors the
 * constructor's, so a widget added to one must be added to the other.
 */
package com.ixtavex.ypos.terminal.mspos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

/**
 * Implements Unbinder so the binding can later be undone through unbind; one instance serves
 * exactly one holder, the one passed to its constructor.
 */
public class MsPosKttSettingsDialogShower$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled; set in the constructor and set to null by unbind, which is how
   * a second unbind is detected.
   */
  private MsPosKttSettingsDialogShower.ViewHolder target;

  /**
   * source is the root view to search, here the inflated dialog layout. Every lookup is required,
   * so a layout lacking any listed id makes construction fail with IllegalStateException naming
   * the field from the quoted description, rather than leaving a null field behind.
   */
  public MsPosKttSettingsDialogShower$ViewHolder_ViewBinding(
      MsPosKttSettingsDialogShower.ViewHolder target, View source) {
    // Stored before the lookups so unbind later clears the same holder the fields were written
    // into.
    this.target = target;

    // Each call finds the view by id under source and casts it to the given class; a view of a
    // different widget type under that id makes the lookup throw instead of returning it. The
    // quoted string is only used in that error message.
    target.settings_get_button = Utils.findRequiredViewAsType(source, R.id.settings_get, "field 'settings_get_button'", Button.class);
    target.ofd_name_edit_text = Utils.findRequiredViewAsType(source, R.id.ofd_name_edit_text, "field 'ofd_name_edit_text'", EditText.class);
    target.ofd_inn_edit_text = Utils.findRequiredViewAsType(source, R.id.ofd_inn_edit_text, "field 'ofd_inn_edit_text'", EditText.class);
    target.ofd_hostname_edit_text = Utils.findRequiredViewAsType(source, R.id.ofd_hostname_edit_text, "field 'ofd_hostname_edit_text'", EditText.class);
    target.ofd_port_edit_text = Utils.findRequiredViewAsType(source, R.id.ofd_port_edit_text, "field 'ofd_port_edit_text'", EditText.class);
    target.ofd_set_button = Utils.findRequiredViewAsType(source, R.id.ofd_set, "field 'ofd_set_button'", Button.class);
    // Ids and field names differ here and on the next line: the org_name and org_address ids feed
    // the user_name and user_address fields, so renaming either side means keeping this pairing by
    // hand.
    target.params_1_user_name = Utils.findRequiredViewAsType(source, R.id.params_1_org_name, "field 'params_1_user_name'", EditText.class);
    target.params_1_user_address = Utils.findRequiredViewAsType(source, R.id.params_1_org_address, "field 'params_1_user_address'", EditText.class);
    target.params_1_physical_address = Utils.findRequiredViewAsType(source, R.id.params_1_physical_address, "field 'params_1_physical_address'", EditText.class);
    target.params_1_sender_email = Utils.findRequiredViewAsType(source, R.id.params_1_sender_email, "field 'params_1_sender_email'", EditText.class);
    target.params_1_receipt_check_uri = Utils.findRequiredViewAsType(source, R.id.params_1_receipt_check_uri, "field 'params_1_receipt_check_uri'", EditText.class);
    target.params_1_fn_server_address = Utils.findRequiredViewAsType(source, R.id.params_1_fn_server_address, "field 'params_1_fn_server_address'", EditText.class);
    target.params_1_tax_id_cashier = Utils.findRequiredViewAsType(source, R.id.params_1_tax_id_cashier, "field 'params_1_tax_id_cashier'", EditText.class);
    target.params_1_vending_serial = Utils.findRequiredViewAsType(source, R.id.params_1_vending_serial, "field 'params_1_vending_serial'", EditText.class);
    target.params_1_set = Utils.findRequiredViewAsType(source, R.id.params_1_set, "field 'params_1_set'", Button.class);
    target.params_2_transfer_oper_name = Utils.findRequiredViewAsType(source, R.id.params_2_transfer_oper_name, "field 'params_2_transfer_oper_name'", EditText.class);
    target.params_2_transfer_oper_tax_id = Utils.findRequiredViewAsType(source, R.id.params_2_transfer_oper_tax_id, "field 'params_2_transfer_oper_tax_id'", EditText.class);
    target.params_2_transfer_oper_tel_num = Utils.findRequiredViewAsType(source, R.id.params_2_transfer_oper_tel_num, "field 'params_2_transfer_oper_tel_num'", EditText.class);
    target.params_2_transfer_oper_address = Utils.findRequiredViewAsType(source, R.id.params_2_transfer_oper_address, "field 'params_2_transfer_oper_address'", EditText.class);
    target.params_2_pay_agent_tel_num = Utils.findRequiredViewAsType(source, R.id.params_2_pay_agent_tel_num, "field 'params_2_pay_agent_tel_num'", EditText.class);
    target.params_2_pay_agent_operation = Utils.findRequiredViewAsType(source, R.id.params_2_pay_agent_operation, "field 'params_2_pay_agent_operation'", EditText.class);
    target.params_2_commission_agent_tel_num = Utils.findRequiredViewAsType(source, R.id.params_2_commission_agent_tel_num, "field 'params_2_commission_agent_tel_num'", EditText.class);
    target.params_2_contractor_tel_num = Utils.findRequiredViewAsType(source, R.id.params_2_contractor_tel_num, "field 'params_2_contractor_tel_num'", EditText.class);
    target.params_2_set = Utils.findRequiredViewAsType(source, R.id.params_2_set, "field 'params_2_set'", Button.class);
    target.params_3_header_lines = Utils.findRequiredViewAsType(source, R.id.params_3_header_lines, "field 'params_3_header_lines'", EditText.class);
    target.params_3_trailer_lines = Utils.findRequiredViewAsType(source, R.id.params_3_trailer_lines, "field 'params_3_trailer_lines'", EditText.class);
    target.params_3_set = Utils.findRequiredViewAsType(source, R.id.params_3_set, "field 'params_3_set'", Button.class);
    target.inn_edit_text = Utils.findRequiredViewAsType(source, R.id.inn_edit_text, "field 'inn_edit_text'", EditText.class);
    target.kkt_number_edit_text = Utils.findRequiredViewAsType(source, R.id.kkt_number_edit_text, "field 'kkt_number_edit_text'", EditText.class);
    // The tax, om and at checkboxes bound below are read as bit flags by the holder's register
    // method, so each must bind to the checkbox whose meaning matches that bit.
    target.tax_common = Utils.findRequiredViewAsType(source, R.id.tax_common, "field 'tax_common'", CheckBox.class);
    target.tax_simplified = Utils.findRequiredViewAsType(source, R.id.tax_simplified, "field 'tax_simplified'", CheckBox.class);
    target.tax_simplified_with_expense = Utils.findRequiredViewAsType(source, R.id.tax_simplified_with_expense, "field 'tax_simplified_with_expense'", CheckBox.class);
    target.tax_envd = Utils.findRequiredViewAsType(source, R.id.tax_envd, "field 'tax_envd'", CheckBox.class);
    target.tax_esn = Utils.findRequiredViewAsType(source, R.id.tax_esn, "field 'tax_esn'", CheckBox.class);
    target.tax_patent = Utils.findRequiredViewAsType(source, R.id.tax_patent, "field 'tax_patent'", CheckBox.class);
    target.om_encryption = Utils.findRequiredViewAsType(source, R.id.om_encryption, "field 'om_encryption'", CheckBox.class);
    target.om_autonomous = Utils.findRequiredViewAsType(source, R.id.om_autonomous, "field 'om_autonomous'", CheckBox.class);
    target.om_automatic = Utils.findRequiredViewAsType(source, R.id.om_automatic, "field 'om_automatic'", CheckBox.class);
    target.om_service = Utils.findRequiredViewAsType(source, R.id.om_service, "field 'om_service'", CheckBox.class);
    target.om_bso = Utils.findRequiredViewAsType(source, R.id.om_bso, "field 'om_bso'", CheckBox.class);
    target.om_internet_using = Utils.findRequiredViewAsType(source, R.id.om_internet_using, "field 'om_internet_using'", CheckBox.class);
    // registration_reason and page_spinner are the two Spinners here; both get their adapters in
    // the holder's constructor once this binding has finished.
    target.registration_reason = Utils.findRequiredViewAsType(source, R.id.registration_reason, "field 'registration_reason'", Spinner.class);
    target.at_bank_pay = Utils.findRequiredViewAsType(source, R.id.at_bank_pay, "field 'at_bank_pay'", CheckBox.class);
    target.at_bank_pay_sub = Utils.findRequiredViewAsType(source, R.id.at_bank_pay_sub, "field 'at_bank_pay_sub'", CheckBox.class);
    target.at_pay = Utils.findRequiredViewAsType(source, R.id.at_pay, "field 'at_pay'", CheckBox.class);
    target.at_pay_sub = Utils.findRequiredViewAsType(source, R.id.at_pay_sub, "field 'at_pay_sub'", CheckBox.class);
    target.at_attorney = Utils.findRequiredViewAsType(source, R.id.at_attorney, "field 'at_attorney'", CheckBox.class);
    target.at_commission = Utils.findRequiredViewAsType(source, R.id.at_commission, "field 'at_commission'", CheckBox.class);
    target.at_agent = Utils.findRequiredViewAsType(source, R.id.at_agent, "field 'at_agent'", CheckBox.class);
    target.cashier_edit_text = Utils.findRequiredViewAsType(source, R.id.cashier_edit_text, "field 'cashier_edit_text'", EditText.class);
    target.register_button = Utils.findRequiredViewAsType(source, R.id.register_button, "field 'register_button'", Button.class);
    target.re_register_button = Utils.findRequiredViewAsType(source, R.id.re_register_button, "field 're_register_button'", Button.class);
    target.close_archive_button = Utils.findRequiredViewAsType(source, R.id.close_archive_button, "field 'close_archive_button'", Button.class);
    target.close_button = Utils.findRequiredViewAsType(source, R.id.close_button, "field 'close_button'", Button.class);
    target.page_spinner = Utils.findRequiredViewAsType(source, R.id.page_spinner, "field 'page_spinner'", Spinner.class);
    // The five page containers are gathered in id order page_0 to page_4, so list index equals
    // page number and matches the page spinner's positions. listFilteringNull drops nulls, but
    // each lookup here is required and never yields null, so the list always holds five entries.
    target.pagesContainers = Utils.listFilteringNull(new ViewGroup[] {
                Utils.findRequiredViewAsType(source, R.id.page_0, "field 'pagesContainers'", ViewGroup.class),
                Utils.findRequiredViewAsType(source, R.id.page_1, "field 'pagesContainers'", ViewGroup.class),
                Utils.findRequiredViewAsType(source, R.id.page_2, "field 'pagesContainers'", ViewGroup.class),
                Utils.findRequiredViewAsType(source, R.id.page_3, "field 'pagesContainers'", ViewGroup.class),
                Utils.findRequiredViewAsType(source, R.id.page_4, "field 'pagesContainers'", ViewGroup.class)}
        );
  }

  /**
   * Clears every reference this binding wrote, so the holder no longer keeps the dialog's views
   * alive through these fields.
   */
  @Override
  public void unbind() {
    // Read into a local so the field can be cleared before the holder's fields are.
    MsPosKttSettingsDialogShower.ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding may be unbound at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset so the guard above rejects every later call.
    this.target = null;

    // Fields are nulled in the same order they were bound; after this, holder code that touches a
    // widget field gets a NullPointerException.
    target.settings_get_button = null;
    target.ofd_name_edit_text = null;
    target.ofd_inn_edit_text = null;
    target.ofd_hostname_edit_text = null;
    target.ofd_port_edit_text = null;
    target.ofd_set_button = null;
    target.params_1_user_name = null;
    target.params_1_user_address = null;
    target.params_1_physical_address = null;
    target.params_1_sender_email = null;
    target.params_1_receipt_check_uri = null;
    target.params_1_fn_server_address = null;
    target.params_1_tax_id_cashier = null;
    target.params_1_vending_serial = null;
    target.params_1_set = null;
    target.params_2_transfer_oper_name = null;
    target.params_2_transfer_oper_tax_id = null;
    target.params_2_transfer_oper_tel_num = null;
    target.params_2_transfer_oper_address = null;
    target.params_2_pay_agent_tel_num = null;
    target.params_2_pay_agent_operation = null;
    target.params_2_commission_agent_tel_num = null;
    target.params_2_contractor_tel_num = null;
    target.params_2_set = null;
    target.params_3_header_lines = null;
    target.params_3_trailer_lines = null;
    target.params_3_set = null;
    target.inn_edit_text = null;
    target.kkt_number_edit_text = null;
    target.tax_common = null;
    target.tax_simplified = null;
    target.tax_simplified_with_expense = null;
    target.tax_envd = null;
    target.tax_esn = null;
    target.tax_patent = null;
    target.om_encryption = null;
    target.om_autonomous = null;
    target.om_automatic = null;
    target.om_service = null;
    target.om_bso = null;
    target.om_internet_using = null;
    target.registration_reason = null;
    target.at_bank_pay = null;
    target.at_bank_pay_sub = null;
    target.at_pay = null;
    target.at_pay_sub = null;
    target.at_attorney = null;
    target.at_commission = null;
    target.at_agent = null;
    target.cashier_edit_text = null;
    target.register_button = null;
    target.re_register_button = null;
    target.close_archive_button = null;
    target.close_button = null;
    target.page_spinner = null;
    // The page list is dropped as a whole rather than emptied, so the holder's page spinner
    // listener would fail on its size call if it fired after unbind.
    target.pagesContainers = null;
  }
}
