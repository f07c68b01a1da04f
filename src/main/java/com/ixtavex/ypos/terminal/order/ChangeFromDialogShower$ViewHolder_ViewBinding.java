/*
 * Binds the three payment-mode labels, the amount field and its layout from the inflated layout
 * into the holder, and routes clicks on all three labels to onPaymentClick with the clicked view.
 * The clicked views are also kept in this object's fields so that unbind() can remove their
 * listeners. unbind() clears the holder's fields and those listeners once and throws if it is
 * called again.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;

public class ChangeFromDialogShower$ViewHolder_ViewBinding implements Unbinder {
  private ChangeFromDialogShower.ViewHolder target;

  private View paymentCashView;

  private View paymentCashNoChangeView;

  private View paymentCardView;

  public ChangeFromDialogShower$ViewHolder_ViewBinding(final ChangeFromDialogShower.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // Each label is looked up once and then cast, because it is needed both as a typed field and
    // as a click target; the lookup throws if the id is missing.
    view = Utils.findRequiredView(source, R.id.payment_cash, "field 'paymentCash' and method 'onPaymentClick'");
    target.paymentCash = Utils.castView(view, R.id.payment_cash, "field 'paymentCash'", TextView.class);
    paymentCashView = view;
    // DebouncingOnClickListener filters rapid repeated clicks before passing the view on to
    // onPaymentClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPaymentClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.payment_cash_no_change, "field 'paymentCashNoChange' and method 'onPaymentClick'");
    target.paymentCashNoChange = Utils.castView(view, R.id.payment_cash_no_change, "field 'paymentCashNoChange'", TextView.class);
    paymentCashNoChangeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPaymentClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.payment_card, "field 'paymentCard' and method 'onPaymentClick'");
    target.paymentCard = Utils.castView(view, R.id.payment_card, "field 'paymentCard'", TextView.class);
    paymentCardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPaymentClick(v);
      }
    });
    // The amount field and its layout get no click handling and are bound by type only.
    target.amountEdit = Utils.findRequiredViewAsType(source, R.id.changeFromAmount, "field 'amountEdit'", EditText.class);
    target.amountEditLayout = Utils.findRequiredViewAsType(source, R.id.amountLayout, "field 'amountEditLayout'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    ChangeFromDialogShower.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes a second unbind() fail the check above.
    this.target = null;

    target.paymentCash = null;
    target.paymentCashNoChange = null;
    target.paymentCard = null;
    target.amountEdit = null;
    target.amountEditLayout = null;

    // The listeners are removed so the labels no longer call into the holder after unbinding.
    paymentCashView.setOnClickListener(null);
    paymentCashView = null;
    paymentCashNoChangeView.setOnClickListener(null);
    paymentCashNoChangeView = null;
    paymentCardView.setOnClickListener(null);
    paymentCardView = null;
  }
}
