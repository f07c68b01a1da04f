/*
 * Points an Info holder's label at the row's common_li_label TextView, throwing if it is absent or
 * of another type; unbind clears the field.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class TableCellViewHolder$Info_ViewBinding implements Unbinder {
  private TableCellViewHolder.Info target;

  public TableCellViewHolder$Info_ViewBinding(TableCellViewHolder.Info target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.common_li_label, "field 'label'", TextView.class);
  }

  @Override
  public void unbind() {
    TableCellViewHolder.Info target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a second unbind call throws at the check above.
    this.target = null;

    target.label = null;
  }
}
