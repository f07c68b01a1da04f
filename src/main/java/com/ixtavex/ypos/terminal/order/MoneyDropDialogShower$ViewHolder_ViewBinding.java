/*
 * Attaches the money-drop dialog's views to the fields of MoneyDropDialogShower.ViewHolder and
 * sends clicks on the cash, card and other payment tiles to its onPaymentClick. The constructor
 * fills every field from the source layout, where each lookup is required and typed. unbind later
 * clears those fields and click listeners. The instance keeps one reference per clickable tile so
 * that unbind can detach exactly the listeners the constructor attached. unbind works once per
 * binding; a second call throws.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;

public class MoneyDropDialogShower$ViewHolder_ViewBinding implements Unbinder {

    private MoneyDropDialogShower.ViewHolder target;

    /**
     * Scratch reference reused for each clickable lookup; after the constructor it is left
     * pointing at the payment_other tile, which unbind relies on.
     */
    private View view;

    /**
     * Keeps the cash tile so its listener can be removed in unbind.
     */
    private View view2;

    /**
     * Keeps the card tile so its listener can be removed in unbind.
     */
    private View view3;

    public MoneyDropDialogShower$ViewHolder_ViewBinding(MoneyDropDialogShower.ViewHolder target, View source) {
        this.target = target;

        target.paymentStatusIcon =
                butterknife.internal.Utils.findRequiredViewAsType(source, R.id.payment_status_icon,
                        "field 'paymentStatusIcon'", ImageView.class);
        target.driverLabel =
                butterknife.internal.Utils.findRequiredViewAsType(source, R.id.driver_label, "field 'driverLabel'",
                        TextView.class);
        target.deliveryAddressLabel =
                butterknife.internal.Utils.findRequiredViewAsType(source, R.id.delivery_address,
                        "field 'deliveryAddressLabel'", TextView.class);
        // Looked up untyped once so the same instance both fills the paymentCash field and
        // receives the click listener.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.payment_cash,
                "field 'paymentCash' and method 'onPaymentClick'");
        target.paymentCash = butterknife.internal.Utils.castView(view, R.id.payment_cash,
                "field 'paymentCash'", TextView.class);
        view2 = view;
        // The debouncing listener suppresses a rapid second click before it reaches
        // onPaymentClick.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPaymentClick(p0);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.payment_card,
                "field 'paymentCard' and method 'onPaymentClick'");
        target.paymentCard = butterknife.internal.Utils.castView(view, R.id.payment_card,
                "field 'paymentCard'", TextView.class);
        view3 = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPaymentClick(p0);
            }
        });
        target.tipsEdit = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tipsAmount,
                "field 'tipsEdit'", EditText.class);
        target.tipsEditLayout =
                butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tipsAmountLayout,
                        "field 'tipsEditLayout'", TextInputLayout.class);
        target.subtotalLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.subtotal,
                "field 'subtotalLabel'", TextView.class);
        target.totalLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.total,
                "field 'totalLabel'", TextView.class);
        target.changeLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.change,
                "field 'changeLabel'", TextView.class);
        target.moneyToDrop = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.money_to_drop,
                "field 'moneyToDrop'", TextView.class);
        // The other-payment tile has no field on the holder, only a click handler, so it is never
        // cast and only kept in view.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.payment_other, "method 'onPaymentClick'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPaymentClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        MoneyDropDialogShower.ViewHolder target = this.target;
        // target doubles as the bound marker: it is null only after a previous unbind.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.paymentStatusIcon = null;
        target.driverLabel = null;
        target.deliveryAddressLabel = null;
        target.paymentCash = null;
        target.paymentCard = null;
        target.tipsEdit = null;
        target.tipsEditLayout = null;
        target.subtotalLabel = null;
        target.totalLabel = null;
        target.changeLabel = null;
        target.moneyToDrop = null;

        // All three tiles lose their listeners, so a click after unbind can no longer reach the
        // released holder.
        view2.setOnClickListener(null);
        view2 = null;
        view3.setOnClickListener(null);
        view3 = null;
        view.setOnClickListener(null);
        view = null;
    }
}
