/*
 * Shows closed orders in a vertical RecyclerView backed by a ClosedOrdersAdapter that receives
 * this fragment. The filter is built lazily by getFilterWrapper. The search panel opens
 * ClosedOrdersFilterFragment with request code 11, and the returned filter replaces the current
 * one and goes to the adapter. Order updates from NotificationCenter reach the adapter while the
 * view exists. Selecting and refreshing orders are delegated to the parent fragment, which must
 * implement OrderCallback.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrdersFilterWrapper;
import com.ixtavex.ypos.terminal.core.models.TimePeriod;
import com.ixtavex.ypos.terminal.order.adapters.ClosedOrdersAdapter;
import com.ixtavex.ypos.terminal.order.activeorders.OrderCallback;

/**
 * Own presenter of own layout closedorders_f.xml
 */
public class ClosedOrdersListFragment extends BaseFragment implements NotificationCenter.NotificationObserver
{

  @BindView(R.id.recycler_view)
  RecyclerView             recyclerView;
  @BindView(R.id.app_toolbar)
  Toolbar                  toolbar;
  @BindView(R.id.swipe_refresh)
  SwipeRefreshLayout       swipeRefresh;
  @BindView(R.id.search_panel_text)
  TextView                 filterValue;

  private ClosedOrdersAdapter adapter;
  private OrdersFilterWrapper filterWrapper;
  private SwipeRefreshController swipeRefreshHelper;
  /**
   * Mode 1 is history mode, which hides the toolbar and limits the filter to the parent's customer
   * over all time. Any other value, including the default 0, uses the saved filter.
   */
  private int listMode;

  public int getListMode()
  {
    return listMode;
  }

  public static ClosedOrdersListFragment newInstance( int listMode)
  {
    ClosedOrdersListFragment fragment = new ClosedOrdersListFragment();
    Bundle args = new Bundle();
    args.putInt("layoutIdArg", R.layout.closedorders_f);
    args.putInt("EXTRA_CLOSED_ORDERS_LIST_MODE", listMode);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onViewCreated( View view, Bundle savedInstanceState )
  {
    super.onViewCreated(view, savedInstanceState);

    // The mode is read here, so a getFilterWrapper call made before this point would take the
    // non-history branch.
    listMode = getArguments().getInt("EXTRA_CLOSED_ORDERS_LIST_MODE", 0);


    getBaseNavActivity().setSupportToolbar( toolbar );
    getActivity().setTitle(R.string.closed_orders);

    adapter = new ClosedOrdersAdapter( this );

    recyclerView.setHasFixedSize(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(),
      /* vertically */ LinearLayoutManager.VERTICAL,
      /* reversed */   false);

    recyclerView.setLayoutManager( layoutManager );
    recyclerView.setAdapter( adapter );

    swipeRefreshHelper = new SwipeRefreshController( swipeRefresh );
    adapter.setLoadingIndicator( swipeRefreshHelper );
    swipeRefreshHelper.setProgressOffset(0);
    swipeRefreshHelper.setColorSchemeResources( android.R.color.holo_red_dark, R.color.colorAccent, R.color.accent, R.color.text_secondary );

    // The observer is added here and removed in onDestroyView, so updates arrive only while the
    // view exists.
    NotificationCenter.getInstance().addObserver( this, NotificationCenter.ORDER_UPDATED );
    updateFilterText();

    if(listMode == 1) {
      // hide toolbar in history mode
      hideToolbar(view, toolbar, swipeRefresh);
    }
  }

  private void updateFilterText()
  {
    filterValue.setText( filterWrapper.getAsString( getActivity() ) );
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    removeObservation( this, NotificationCenter.ORDER_UPDATED );
  }

  @OnClick
  public void onSearchPanelClick()
  {
    ClosedOrdersFilterFragment fragment = ClosedOrdersFilterFragment.newInstance( getFilterWrapper() );
    // Request code 11 is the one onActivityResult checks before it accepts the returned filter.
    fragment.setTargetFragment( this, 11 );
    fragment.show( this.getFragmentManager(), fragment.getDialogTag() );
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The adapter loads only when it has no items, so returning to the screen keeps the current
    // list.
    adapter.refreshIfEmpty();
  }

  public RecyclerView getRecyclerView()
  {
    return recyclerView;
  }

  /**
   * Lazily creates the filter: the parent's customer over all time in history
   * mode, otherwise the saved closed orders filter.
   */
  public OrdersFilterWrapper getFilterWrapper()
  {
    if ( filterWrapper == null)
    {
      if (listMode == 1)
      {
        filterWrapper = OrdersFilterWrapper.newInstance();
        filterWrapper.ordersFilter.customerId = getParentHost().getCustomerId();
        filterWrapper.applyTimePeriod( TimePeriod.ALL_TIME );
      }
      else
      {
        filterWrapper = OrdersFilterWrapper.savedClosedOrdersInstance();
      }
    }

    return filterWrapper;
  }

  public int getPageSize()
  {
    return 50;
  }

  /**
   * Worked numbers: with 50 loaded and 42 visible, 50 - 42 = 8 is below 10, so more loads. With 40
   * visible the gap is exactly 10, so nothing loads.
   */
  public boolean shouldLoadMore( int visibleByLayoutManager, int loadedInAdapter )
  {
    return loadedInAdapter - visibleByLayoutManager < 10;
  }

  public void onPostLoad()
  {
    // nop
  }

  public void refresh()
  {
    getParentHost().onOrdersChanged();
  }

  public void forwardOrder(Order order)
  {
    getParentHost().onOrderSelected(order);
  }

  private OrderCallback getParentHost()
  {
    // The parent fragment must implement OrderCallback; otherwise the cast fails.
    return (OrderCallback) getParentFragment();
  }

  @Override
  public String getLogTag()
  {
    return "ClosedOrdersListFragment";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Cancelled results are ignored. The filter dialog reports only RESULT_OK.
    if (resultCode != Activity.RESULT_OK)
    {
      return;
    }

    if (requestCode == 11)
    {
      // The dialog has already saved this filter, and here it replaces the current one for the
      // adapter and the label.
      filterWrapper = OrdersFilterWrapper.fromJson( data.getStringExtra( "extra_search_filter" ) );
      adapter.setFilter( filterWrapper );
      updateFilterText();
    }
  }

  public void applySearchText( String searchText )
  {
    // Before onViewCreated there is no adapter yet, and the search text is dropped.
    if ( adapter != null)
    {
      adapter.setSearchQuery( searchText );
    }
  }

  /**
   * Reads args[0] only after the code check, so ORDER_UPDATED must come with at least one
   * argument.
   */
  @Override
  public void didReceivedNotification( int code, Object... args )
  {
    // the checkout posts the same id with its presenter or screen, for its own panes
    if (code == NotificationCenter.ORDER_UPDATED && args[0] instanceof Order)
    {
      if ( adapter != null)
      {
        adapter.updateOrder( (Order) args[0] );
      }
    }
  }
}
