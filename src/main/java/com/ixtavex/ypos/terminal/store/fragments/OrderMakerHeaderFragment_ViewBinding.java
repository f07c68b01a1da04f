/*
 * Wires the header fragment's views. The store selector and search field are optional and may stay
 * null, while the close-search control and back button are required. The close control gets a
 * debouncing listener that calls onCloseSearchClick. unbind nulls every field and detaches that
 * listener, and a second call throws.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderMakerHeaderFragment_ViewBinding implements Unbinder {
  private OrderMakerHeaderFragment target;

  private View closeSearchView;

  public OrderMakerHeaderFragment_ViewBinding(final OrderMakerHeaderFragment target, View source) {
    this.target = target;

    // Optional lookups leave the field null when the layout lacks the id. The fragment checks
    // storeSelector for null in refreshStoreInfo and searchQueryEdit in onDestroyView.
    target.storeSelector = Utils.findOptionalViewAsType(source, R.id.store_selector, "field 'storeSelector'", TextView.class);
    target.searchQueryEdit = Utils.findOptionalViewAsType(source, R.id.search_query_edit, "field 'searchQueryEdit'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.close_search, "field 'closeSearch' and method 'onCloseSearchClick'");
    target.closeSearch = view;
    closeSearchView = view;
    // The binding keeps its own reference to the view so unbind can still remove the listener
    // after it clears the fragment's field.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseSearchClick();
      }
    });
    target.backButton = Utils.findRequiredView(source, R.id.back_button, "field 'backButton'");
  }

  @Override
  public void unbind() {
    OrderMakerHeaderFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.storeSelector = null;
    target.searchQueryEdit = null;
    target.closeSearch = null;
    target.backButton = null;

    closeSearchView.setOnClickListener(null);
    closeSearchView = null;
  }
}
