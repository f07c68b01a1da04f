/*
 * Points a Switch holder's label and switchView at their views in the row, the switch as a
 * SwitchCompat; a missing or mistyped view throws. unbind clears both fields.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class TableCellViewHolder$Switch_ViewBinding implements Unbinder {
  private TableCellViewHolder.Switch target;

  public TableCellViewHolder$Switch_ViewBinding(TableCellViewHolder.Switch target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.common_li_label, "field 'label'", TextView.class);
    target.switchView = Utils.findRequiredViewAsType(source, R.id.common_li_switch, "field 'switchView'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    TableCellViewHolder.Switch target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so calling unbind again throws at the check above.
    this.target = null;

    target.label = null;
    target.switchView = null;
  }
}
