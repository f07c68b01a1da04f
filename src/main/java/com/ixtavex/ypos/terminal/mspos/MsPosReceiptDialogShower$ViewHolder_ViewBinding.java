/*
 * Connects the widget fields of MsPosReceiptDialogShower.ViewHolder, the holder for the ordinary
 * receipt dialog, to the views of its inflated layout, and detaches them again. The constructor
 * finds each id under the root and stores the typed view in the matching public field, including
 * the open, add-position, close-receipt and void buttons whose listeners the holder attaches right
 * after binding. unbind nulls the same fields. Binding happens once, and unbind may be called only
 * once because a second call throws.
 */
package com.ixtavex.ypos.terminal.mspos;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class MsPosReceiptDialogShower$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; unbind sets it to null and uses that null to reject a repeated call.
   */
  private MsPosReceiptDialogShower.ViewHolder target;

  /**
   * All fourteen ids must be present under source with the stated widget types. A missing or
   * mistyped view makes findRequiredViewAsType throw with the field's name in the message, and
   * fields assigned before it stay assigned.
   */
  public MsPosReceiptDialogShower$ViewHolder_ViewBinding(MsPosReceiptDialogShower.ViewHolder target,
      View source) {
    this.target = target;

    target.cashier_edit_text = Utils.findRequiredViewAsType(source, R.id.cashier_edit_text, "field 'cashier_edit_text'", EditText.class);
    target.operation_type_spinner = Utils.findRequiredViewAsType(source, R.id.operation_type_spinner, "field 'operation_type_spinner'", Spinner.class);
    target.tax_mode_spinner = Utils.findRequiredViewAsType(source, R.id.tax_mode_spinner, "field 'tax_mode_spinner'", Spinner.class);
    target.open_rec = Utils.findRequiredViewAsType(source, R.id.open_rec, "field 'open_rec'", Button.class);
    target.order_item_name_edit_text = Utils.findRequiredViewAsType(source, R.id.order_item_name_edit_text, "field 'order_item_name_edit_text'", EditText.class);
    target.qty_edit_text = Utils.findRequiredViewAsType(source, R.id.qty_edit_text, "field 'qty_edit_text'", EditText.class);
    target.tax_spinner = Utils.findRequiredViewAsType(source, R.id.tax_spinner, "field 'tax_spinner'", Spinner.class);
    target.price_edit_text = Utils.findRequiredViewAsType(source, R.id.price_edit_text, "field 'price_edit_text'", EditText.class);
    target.add_position_button = Utils.findRequiredViewAsType(source, R.id.add_position_button, "field 'add_position_button'", Button.class);
    target.cash_pay_edit_text = Utils.findRequiredViewAsType(source, R.id.cash_pay_edit_text, "field 'cash_pay_edit_text'", EditText.class);
    target.card_pay_edit_text = Utils.findRequiredViewAsType(source, R.id.card_pay_edit_text, "field 'card_pay_edit_text'", EditText.class);
    target.close_receipt_button = Utils.findRequiredViewAsType(source, R.id.close_receipt_button, "field 'close_receipt_button'", Button.class);
    target.void_receipt_button = Utils.findRequiredViewAsType(source, R.id.void_receipt_button, "field 'void_receipt_button'", Button.class);
    target.close_button = Utils.findRequiredViewAsType(source, R.id.close_button, "field 'close_button'", Button.class);
  }

  @Override
  public void unbind() {
    MsPosReceiptDialogShower.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the resets so that a second unbind fails. Each null below matches one lookup
    // in the constructor, so a field added there needs a matching reset here.
    this.target = null;

    target.cashier_edit_text = null;
    target.operation_type_spinner = null;
    target.tax_mode_spinner = null;
    target.open_rec = null;
    target.order_item_name_edit_text = null;
    target.qty_edit_text = null;
    target.tax_spinner = null;
    target.price_edit_text = null;
    target.add_position_button = null;
    target.cash_pay_edit_text = null;
    target.card_pay_edit_text = null;
    target.close_receipt_button = null;
    target.void_receipt_button = null;
    target.close_button = null;
  }
}
