/*
 * Connects PartySizeDialogShower.ViewHolder to its inflated layout. The constructor looks up the
 * two count buttons and the count label, stores them in the holder's fields, and routes clicks on
 * both buttons to the holder's onButtonClick through debouncing listeners. unbind reverses all of
 * this and may run only once.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class PartySizeDialogShower$ViewHolder_ViewBinding implements Unbinder {
  private PartySizeDialogShower.ViewHolder target;

  /**
   * The button views are kept here as well so that unbind can detach their click listeners after
   * the holder's fields are cleared.
   */
  private View viewIncreaseCount;

  private View viewDecreaseCount;

  public PartySizeDialogShower$ViewHolder_ViewBinding(final PartySizeDialogShower.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    view = butterknife.internal.Utils.findRequiredView(source, R.id.increase_count, "field 'increaseCountButton' and method 'onButtonClick'");
    target.increaseCountButton = view;
    viewIncreaseCount = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClick(clicked);
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.decrease_count, "field 'decreaseCountButton' and method 'onButtonClick'");
    target.decreaseCountButton = view;
    viewDecreaseCount = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClick(clicked);
      }
    });
    // This lookup fails if the count view is missing or is not a TextView, which updateCountView
    // relies on because it writes the view's text.
    target.countLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.count, "field 'countLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    PartySizeDialogShower.ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding must be unbound at
    // most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.increaseCountButton = null;
    target.decreaseCountButton = null;
    target.countLabel = null;

    viewIncreaseCount.setOnClickListener(null);
    viewIncreaseCount = null;
    viewDecreaseCount.setOnClickListener(null);
    viewDecreaseCount = null;
  }
}
