/*
 * Assigns the filter dialog's period, start-date, end-date, sort-by and sort-direction stubs and
 * its search field from the content view into the fragment's fields. No click listeners are bound
 * here, because the fragment attaches its own after inflating the stubs. unbind nulls these fields
 * and may run only once.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

/**
 * Own view binder.
 */
public class ClosedOrdersFilterFragment_ViewBinding implements Unbinder
{

  private ClosedOrdersFilterFragment target;

  public ClosedOrdersFilterFragment_ViewBinding( ClosedOrdersFilterFragment target, View source )
  {
    this.target = target;

    // The stubs are found here, before the fragment inflates them. Once inflated, a stub leaves
    // the hierarchy and replaces itself with its layout.
    target.periodStub = Utils.findRequiredViewAsType(source, R.id.closedorders_period_stub, "field 'periodStub'", ViewStub.class );
    target.dateStartStub = Utils.findRequiredViewAsType(source, R.id.closedorders_period_date_start, "field 'dateStartStub'", ViewStub.class );
    target.dateEndStub = Utils.findRequiredViewAsType(source, R.id.closedorders_period_date_end, "field 'dateEndStub'", ViewStub.class );
    target.editOrderSearch = Utils.findRequiredViewAsType(source, R.id.edit_order_search, "field 'editOrderSearch'", EditText.class );
    target.sortByStub = Utils.findRequiredViewAsType(source, R.id.closedorders_sort_by_stub, "field 'sortByStub'", ViewStub.class );
    target.sortDirectionStub = Utils.findRequiredViewAsType(source, R.id.closedorders_sort_direction_stub, "field 'sortDirectionStub'", ViewStub.class );
  }

  @Override
  public void unbind()
  {
    ClosedOrdersFilterFragment target = this.target;
    // A null target means the bindings were already cleared, so a repeated unbind fails loudly.
    if ( this.target == null ) throw new IllegalStateException( "Bindings already cleared." );

    this.target = null;

    target.periodStub = null;
    target.dateStartStub = null;
    target.dateEndStub = null;
    target.editOrderSearch = null;
    target.sortByStub = null;
    target.sortDirectionStub = null;
  }
}
