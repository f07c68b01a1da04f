/*
 * Binds the phone modifiers layout's action button to ModifiersPhoneFragment.onActionButtonClick,
 * on top of the toolbar and content bindings made by the base binding. unbind releases this
 * listener before handing off to the base unbind.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class ModifiersPhoneFragment_ViewBinding extends OrderMakerBaseFragment_ViewBinding {
  private ModifiersPhoneFragment target;

  private View actionButtonView;

  public ModifiersPhoneFragment_ViewBinding(final ModifiersPhoneFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Required lookup: binding throws if the layout has no action_button.
    view = Utils.findRequiredView(source, R.id.action_button, "method 'onActionButtonClick'");
    actionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind fails here, before the base bindings are touched.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    actionButtonView.setOnClickListener(null);
    actionButtonView = null;

    super.unbind();
  }
}
