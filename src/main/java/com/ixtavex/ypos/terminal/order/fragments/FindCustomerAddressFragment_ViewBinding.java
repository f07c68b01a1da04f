/*
 * Binds FindCustomerAddressFragment's view fields to its layout and wires two click handlers;
 * unbind undoes both. add_button calls onAddAddressClick and select_button calls onSelectClick,
 * each through a DebouncingOnClickListener, which filters out rapid repeat clicks. The two clicked
 * views are kept in fields so unbind can detach their listeners after the fragment's fields are
 * cleared.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class FindCustomerAddressFragment_ViewBinding implements Unbinder {
  private FindCustomerAddressFragment target;

  /**
   * Kept so unbind can remove the click listener from this view.
   */
  private View addButtonView;

  private View selectButtonView;

  public FindCustomerAddressFragment_ViewBinding(final FindCustomerAddressFragment target,
      View view) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(view, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.searchEdit = Utils.findRequiredViewAsType(view, R.id.search_edit_text, "field 'searchEdit'", EditText.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(view, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // One lookup serves both the addButton field and its click handler; castView then checks that
    // the view is an ImageView.
    View view1 = Utils.findRequiredView(view, R.id.add_button, "field 'addButton' and method 'onAddAddressClick'");
    target.addButton = Utils.castView(view1, R.id.add_button, "field 'addButton'", ImageView.class);
    addButtonView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddAddressClick();
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(view, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    View view2 = Utils.findRequiredView(view, R.id.select_button, "field 'actionButton' and method 'onSelectClick'");
    target.actionButton = Utils.castView(view2, R.id.select_button, "field 'actionButton'", Button.class);
    selectButtonView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectClick();
      }
    });
  }

  @Override
  public void unbind() {
    FindCustomerAddressFragment target = this.target;
    // A binding can be undone only once; a second call finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.toolbar = null;
    target.searchEdit = null;
    target.swipeRefreshLayout = null;
    target.addButton = null;
    target.recyclerView = null;
    target.actionButton = null;

    // Removing the listeners matters because each anonymous listener holds the fragment through
    // the captured target.
    addButtonView.setOnClickListener(null);
    addButtonView = null;

    selectButtonView.setOnClickListener(null);
    selectButtonView = null;
  }
}
