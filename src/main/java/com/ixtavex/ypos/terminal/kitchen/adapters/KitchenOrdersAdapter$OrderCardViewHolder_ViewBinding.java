/*
 * Binds the card holder's views and click handlers to its layout, after the parent binding has
 * filled the fields every order row shares, and undoes that in unbind. The constructor looks up
 * each view by id, and a required lookup fails with the quoted description when the id is absent.
 * Print and hide get debouncing listeners that call the holder's handlers. unbind may run only
 * once: it clears this level's fields and listeners first, then hands over to the parent.
 */
package com.ixtavex.ypos.terminal.kitchen.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KitchenOrdersAdapter$OrderCardViewHolder_ViewBinding extends KitchenOrdersAdapter$OrderViewHolder_ViewBinding {
  private KitchenOrdersAdapter.OrderCardViewHolder target;

  /**
   * Kept so unbind can still detach the listener after target's own field has been nulled.
   */
  private View printButtonView;

  private View hideButtonView;

  public KitchenOrdersAdapter$OrderCardViewHolder_ViewBinding(
      final KitchenOrdersAdapter.OrderCardViewHolder target, View source) {
    // Runs first so the shared fields (number, icon, date, void stub) exist before the card-only
    // views are looked up.
    super(target, source);

    this.target = target;

    View view;
    target.headerContainer = Utils.findRequiredViewAsType(source, R.id.header_container, "field 'headerContainer'", ViewGroup.class);
    target.itemsContainer = Utils.findRequiredViewAsType(source, R.id.items_container, "field 'itemsContainer'", LinearLayout.class);
    target.bottomSpace = Utils.findRequiredView(source, R.id.bottom_space, "field 'bottomSpace'");
    // Only the field is bound here; the holder's own constructor attaches the click listener for
    // this button.
    target.doneButton = Utils.findRequiredView(source, R.id.done_button, "field 'doneButton'");
    view = Utils.findRequiredView(source, R.id.print_button, "field 'printButton' and method 'onPrintButtonClick'");
    target.printButton = view;
    printButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrintButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.hide_button, "field 'hideButton' and method 'onHideClick'");
    target.hideButton = view;
    hideButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHideClick();
      }
    });
    target.commentStub = Utils.findRequiredViewAsType(source, R.id.comment_stub, "field 'commentStub'", ViewStub.class);
    target.showHiddenStub = Utils.findRequiredViewAsType(source, R.id.show_hidden_stub, "field 'showHiddenStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    KitchenOrdersAdapter.OrderCardViewHolder target = this.target;
    // A second call lands here, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerContainer = null;
    target.itemsContainer = null;
    target.bottomSpace = null;
    target.doneButton = null;
    target.printButton = null;
    target.hideButton = null;
    target.commentStub = null;
    target.showHiddenStub = null;

    printButtonView.setOnClickListener(null);
    printButtonView = null;
    hideButtonView.setOnClickListener(null);
    hideButtonView = null;

    // Called last, so the parent clears the shared fields through its own separate target
    // reference.
    super.unbind();
  }
}
