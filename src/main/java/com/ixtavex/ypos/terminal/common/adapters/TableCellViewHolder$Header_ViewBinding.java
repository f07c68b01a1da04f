/*
 * Binds a Header holder's headerView to the common_header view of its row, failing if that view is
 * missing or not a TextView; unbind nulls the field and may run only once per binding.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class TableCellViewHolder$Header_ViewBinding implements Unbinder {
  private TableCellViewHolder.Header target;

  public TableCellViewHolder$Header_ViewBinding(TableCellViewHolder.Header target, View source) {
    this.target = target;

    target.headerView = Utils.findRequiredViewAsType(source, R.id.common_header, "field 'headerView'", TextView.class);
  }

  @Override
  public void unbind() {
    TableCellViewHolder.Header target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field so a repeat call is caught by the check above.
    this.target = null;

    target.headerView = null;
  }
}
