/*
 * Binds four views of the settings activity from its inflated layout into its fields, and clears
 * them again on unbind. Each lookup is required and typed, and the quoted field name is what
 * ButterKnife reports when the view is absent or of another type. unbind works once: target is
 * cleared before the fields, so a second call throws IllegalStateException.
 */
package com.ixtavex.ypos.terminal.indiamtp;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class IndiaMateSettingsActivity_ViewBinding implements Unbinder {
  private IndiaMateSettingsActivity target;

  public IndiaMateSettingsActivity_ViewBinding(IndiaMateSettingsActivity target, View source) {
    this.target = target;

    target.currentDevice = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.current_device, "field 'currentDevice'", TextView.class);
    target.radioButton2inch = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.radio_2_inch, "field 'radioButton2inch'", RadioButton.class);
    target.radioButton3inch = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.radio_3_inch, "field 'radioButton3inch'", RadioButton.class);
    target.buttonSave = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.button_save, "field 'buttonSave'", Button.class);
  }

  @Override
  public void unbind() {
    IndiaMateSettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currentDevice = null;
    target.radioButton2inch = null;
    target.radioButton3inch = null;
    target.buttonSave = null;
  }
}
