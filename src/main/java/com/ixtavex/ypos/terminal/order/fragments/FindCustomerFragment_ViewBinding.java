/*
 * Connects FindCustomerFragment's annotated fields and click handlers to its inflated layout. The
 * constructor finds each required view by id, casts it to the field's type and assigns it, and
 * attaches click listeners for the add, QR and empty-state buttons. unbind reverses this: it
 * clears every field, removes the three listeners, and may be called only once.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class FindCustomerFragment_ViewBinding implements Unbinder {
  private FindCustomerFragment target;

  /**
   * The three views with listeners are kept so unbind can remove their listeners after the
   * target's fields are cleared.
   */
  private View addButtonView;

  private View qrButtonView;

  private View emptyUiButtonView;

  public FindCustomerFragment_ViewBinding(final FindCustomerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an exception naming the field if the id is missing from
    // the layout or the view has another type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.searchEdit = Utils.findRequiredViewAsType(source, R.id.search_edit_text, "field 'searchEdit'", EditText.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.add_button, "field 'addButton' and method 'onAddClick'");
    target.addButton = Utils.castView(view, R.id.add_button, "field 'addButton'", ImageView.class);
    addButtonView = view;
    // DebouncingOnClickListener ignores clicks that come in quick succession, so one tap opens
    // only one add dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddClick();
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.numPadStub = Utils.findRequiredViewAsType(source, R.id.num_pad_stub, "field 'numPadStub'", ViewStub.class);
    view = Utils.findRequiredView(source, R.id.qr, "field 'qrButton' and method 'onQrButtonClick'");
    target.qrButton = Utils.castView(view, R.id.qr, "field 'qrButton'", ImageView.class);
    qrButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onQrButtonClick();
      }
    });
    target.country_code_label = Utils.findRequiredViewAsType(source, R.id.country_code_label, "field 'country_code_label'", TextView.class);
    view = Utils.findRequiredView(source, R.id.empty_ui_button, "field 'emptyUiButton' and method 'onEmptyUiButtonClick'");
    target.emptyUiButton = Utils.castView(view, R.id.empty_ui_button, "field 'emptyUiButton'", Button.class);
    emptyUiButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEmptyUiButtonClick();
      }
    });
    target.emptyUi = Utils.findRequiredView(source, R.id.empty_ui, "field 'emptyUi'");
  }

  @Override
  public void unbind() {
    FindCustomerFragment target = this.target;
    // A second unbind fails here, since the target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.searchEdit = null;
    target.swipeRefreshLayout = null;
    target.addButton = null;
    target.recyclerView = null;
    target.numPadStub = null;
    target.qrButton = null;
    target.country_code_label = null;
    target.emptyUiButton = null;
    target.emptyUi = null;

    // Removing the listeners means the views no longer hold references to the fragment through the
    // anonymous listener classes.
    addButtonView.setOnClickListener(null);
    addButtonView = null;
    qrButtonView.setOnClickListener(null);
    qrButtonView = null;
    emptyUiButtonView.setOnClickListener(null);
    emptyUiButtonView = null;
  }
}
