/*
 * Finds ErrorUIViewHolder's three views by id in the source view, assigns them to its fields, and
 * clears them on unbind.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class ErrorUIViewHolder_ViewBinding implements Unbinder {
  private ErrorUIViewHolder target;

  public ErrorUIViewHolder_ViewBinding(ErrorUIViewHolder target, View source) {
    this.target = target;

    // A missing view or a view of the wrong type throws, and the message names the field.
    target.errorLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.error_label, "field 'errorLabel'", TextView.class);
    target.tryAgainButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.try_again_button, "field 'tryAgainButton'", Button.class);
    target.rootView = butterknife.internal.Utils.findRequiredView(source, R.id.error_ui, "field 'rootView'");
  }

  @Override
  public void unbind() {
    ErrorUIViewHolder target = this.target;
    // A second unbind call throws instead of being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorLabel = null;
    target.tryAgainButton = null;
    target.rootView = null;
  }
}
