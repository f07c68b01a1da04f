/*
 * Binds the list fragment's toolbar, swipe-refresh layout, recycler view and filter label from the
 * source view. It sends taps on the search panel to onSearchPanelClick through a debouncing
 * listener. unbind nulls the fields, detaches the listener and may run only once.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

/**
 * Own view binder.
 */
public class ClosedOrdersListFragment_ViewBinding implements Unbinder
{

  private ClosedOrdersListFragment target;

  /**
   * The search panel is not a fragment field, so the binder keeps it itself in order to detach its
   * listener later.
   */
  private View searchPanelView;

  public ClosedOrdersListFragment_ViewBinding( final ClosedOrdersListFragment target, View source )
  {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class );
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class );
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class );
    target.filterValue = Utils.findRequiredViewAsType(source, R.id.search_panel_text, "field 'filterValue'", TextView.class );

    // The quoted description names the bound method, so a layout missing the search panel fails at
    // bind time with that name in the error.
    searchPanelView = Utils.findRequiredView(source, R.id.search_panel, "method 'onSearchPanelClick'" );
    searchPanelView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick( View view )
      {
        target.onSearchPanelClick();
      }
    });
  }

  @Override
  public void unbind()
  {
    ClosedOrdersListFragment target = this.target;
    // A null target means unbind already ran.
    if ( this.target == null ) throw new IllegalStateException( "Bindings already cleared." );

    this.target = null;

    target.toolbar = null;
    target.swipeRefresh = null;
    target.recyclerView = null;
    target.filterValue = null;

    // Detaching the listener prevents a tap after unbind from opening the filter dialog on a
    // released fragment.
    searchPanelView.setOnClickListener( null );
    searchPanelView = null;
  }
}
