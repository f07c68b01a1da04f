/*
 * Looks up the date and time fields and their clickable layouts in the inflated view and stores
 * them in the holder. unbind() clears them once and throws if it is called again.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class DeliveryTimeDialogShower$ViewHolder_ViewBinding implements Unbinder {
  private DeliveryTimeDialogShower.ViewHolder target;

  public DeliveryTimeDialogShower$ViewHolder_ViewBinding(DeliveryTimeDialogShower.ViewHolder target,
      View source) {
    this.target = target;

    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", EditText.class);
    // The layouts are bound as plain View with no cast, because they only receive click listeners.
    target.dateLayout = Utils.findRequiredView(source, R.id.date_layout, "field 'dateLayout'");
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", EditText.class);
    target.timeLayout = Utils.findRequiredView(source, R.id.time_layout, "field 'timeLayout'");
  }

  @Override
  public void unbind() {
    DeliveryTimeDialogShower.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes a repeated unbind() fail the check above.
    this.target = null;

    target.date = null;
    target.dateLayout = null;
    target.time = null;
    target.timeLayout = null;
  }
}
