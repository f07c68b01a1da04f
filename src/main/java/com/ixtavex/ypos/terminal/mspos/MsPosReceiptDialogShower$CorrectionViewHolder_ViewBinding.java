/*
 * Connects the widget fields of MsPosReceiptDialogShower.CorrectionViewHolder to the views of an
 * inflated correction-receipt layout, and later detaches them. The constructor looks up each id
 * under the given root and writes the typed view straight into the holder's matching public field.
 * unbind reverses this by nulling every field the constructor filled. The two calls are meant to
 * run once each, in that order, and a second unbind throws.
 */
package com.ixtavex.ypos.terminal.mspos;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class MsPosReceiptDialogShower$CorrectionViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being bound; unbind sets it to null, and that null is how a repeated unbind is
   * detected.
   */
  private MsPosReceiptDialogShower.CorrectionViewHolder target;

  /**
   * Every one of the twelve ids must exist under source with the stated widget type.
   * findRequiredViewAsType throws on the first one that does not, naming the field in its message,
   * and fields assigned before that point stay set.
   */
  public MsPosReceiptDialogShower$CorrectionViewHolder_ViewBinding(
      MsPosReceiptDialogShower.CorrectionViewHolder target, View source) {
    this.target = target;

    target.cashier_edit_text = Utils.findRequiredViewAsType(source, R.id.cashier_edit_text, "field 'cashier_edit_text'", EditText.class);
    target.operation_type_spinner = Utils.findRequiredViewAsType(source, R.id.operation_type_spinner, "field 'operation_type_spinner'", Spinner.class);
    target.tax_mode_spinner = Utils.findRequiredViewAsType(source, R.id.tax_mode_spinner, "field 'tax_mode_spinner'", Spinner.class);
    target.doc_name_edit_text = Utils.findRequiredViewAsType(source, R.id.doc_name_edit_text, "field 'doc_name_edit_text'", EditText.class);
    target.doc_date_button = Utils.findRequiredViewAsType(source, R.id.doc_date_button, "field 'doc_date_button'", Button.class);
    target.doc_num_edit_text = Utils.findRequiredViewAsType(source, R.id.doc_num_edit_text, "field 'doc_num_edit_text'", EditText.class);
    target.tax_spinner = Utils.findRequiredViewAsType(source, R.id.tax_spinner, "field 'tax_spinner'", Spinner.class);
    target.correction_type_spinner = Utils.findRequiredViewAsType(source, R.id.correction_type_spinner, "field 'correction_type_spinner'", Spinner.class);
    target.cash_pay_edit_text = Utils.findRequiredViewAsType(source, R.id.cash_pay_edit_text, "field 'cash_pay_edit_text'", EditText.class);
    target.card_pay_edit_text = Utils.findRequiredViewAsType(source, R.id.card_pay_edit_text, "field 'card_pay_edit_text'", EditText.class);
    target.correction_receipt_button = Utils.findRequiredViewAsType(source, R.id.correction_receipt_button, "field 'correction_receipt_button'", Button.class);
    target.close_button = Utils.findRequiredViewAsType(source, R.id.close_button, "field 'close_button'", Button.class);
  }

  @Override
  public void unbind() {
    MsPosReceiptDialogShower.CorrectionViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field resets so that a later unbind sees null and throws. Each null
    // written below mirrors one lookup in the constructor.
    this.target = null;

    target.cashier_edit_text = null;
    target.operation_type_spinner = null;
    target.tax_mode_spinner = null;
    target.doc_name_edit_text = null;
    target.doc_date_button = null;
    target.doc_num_edit_text = null;
    target.tax_spinner = null;
    target.correction_type_spinner = null;
    target.cash_pay_edit_text = null;
    target.card_pay_edit_text = null;
    target.correction_receipt_button = null;
    target.close_button = null;
  }
}
