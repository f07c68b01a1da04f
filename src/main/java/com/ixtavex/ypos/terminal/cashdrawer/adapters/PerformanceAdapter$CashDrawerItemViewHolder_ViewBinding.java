/*
 * Attaches the views of one cash drawer log row to the fields of a CashDrawerItemViewHolder, and
 * detaches them again. The constructor looks up each view by id inside the row's source view. The
 * date, action and employee labels must be present. The employee icon and amount label may be
 * missing from the layout, in which case those fields stay null.
 */
package com.ixtavex.ypos.terminal.cashdrawer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class PerformanceAdapter$CashDrawerItemViewHolder_ViewBinding implements Unbinder {
  private PerformanceAdapter.CashDrawerItemViewHolder target;

  public PerformanceAdapter$CashDrawerItemViewHolder_ViewBinding(
      PerformanceAdapter.CashDrawerItemViewHolder target, View source) {
    this.target = target;

    target.dateLabel = Utils.findRequiredViewAsType(source, R.id.date_label, "field 'dateLabel'", TextView.class);
    target.actionLabel = Utils.findRequiredViewAsType(source, R.id.action_label, "field 'actionLabel'", TextView.class);
    target.employeeLabel = Utils.findRequiredViewAsType(source, R.id.employee_label, "field 'employeeLabel'", TextView.class);
    target.employeeIcon = Utils.findOptionalViewAsType(source, R.id.employee_icon, "field 'employeeIcon'", ImageView.class);
    target.amountLabel = Utils.findOptionalViewAsType(source, R.id.amount_label, "field 'amountLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied locally and the field is cleared first, so a null field marks bindings
    // that were already released.
    PerformanceAdapter.CashDrawerItemViewHolder target = this.target;
    // A second unbind throws instead of silently doing nothing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dateLabel = null;
    target.actionLabel = null;
    target.employeeLabel = null;
    target.employeeIcon = null;
    target.amountLabel = null;
  }
}
