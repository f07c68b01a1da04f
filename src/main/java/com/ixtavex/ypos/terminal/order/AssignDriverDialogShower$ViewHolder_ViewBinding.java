/*
 * Looks up the driver dialog's empty label, error label and list in the inflated layout and stores
 * them in the holder's fields. unbind() clears those fields once and throws if it is called again.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class AssignDriverDialogShower$ViewHolder_ViewBinding implements Unbinder {
  private AssignDriverDialogShower.ViewHolder target;

  public AssignDriverDialogShower$ViewHolder_ViewBinding(AssignDriverDialogShower.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, so a layout without
    // these views fails while the holder is being built.
    target.emptyUiLabel = Utils.findRequiredViewAsType(source, R.id.empty_ui, "field 'emptyUiLabel'", TextView.class);
    target.errorText = Utils.findRequiredViewAsType(source, R.id.error_label, "field 'errorText'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AssignDriverDialogShower.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before clearing the fields makes a second unbind() fail the check above.
    this.target = null;

    target.emptyUiLabel = null;
    target.errorText = null;
    target.recyclerView = null;
  }
}
