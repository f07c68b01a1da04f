/*
 * Pairs an OrdersFilter with a TimePeriod and serves as a TimePeriod.TimePeriodHolder whose
 * setters write the period into this wrapper and the dates into ordersFilter. Because those
 * setters dereference ordersFilter, it must be assigned before a period is applied. saveFilter
 * stores the closed-orders filter as JSON in AppSettings. savedClosedOrdersInstance reads it back,
 * validates it, recomputes its dates and resets paging, and falls back to a new this-month filter
 * when nothing usable is stored.
 */
package com.ixtavex.ypos.terminal.core.models;

import androidx.fragment.app.FragmentActivity;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class OrdersFilterWrapper implements TimePeriod.TimePeriodHolder
{
  public TimePeriod timePeriod;
  public OrdersFilter ordersFilter;

  private static final String CLOSED_ORDERS_FILTER = "CLOSED_ORDERS_FILTER";

  public static OrdersFilterWrapper newInstance()
  {
    return newInstance(null);
  }

  /**
   * The filter is built before applyTimePeriod because the holder setters write into ordersFilter.
   */
  public static OrdersFilterWrapper newInstance(Set<String> selectedOrdrs)
  {
    OrdersFilterWrapper wrapper = new OrdersFilterWrapper();
    wrapper.ordersFilter = OrdersFilter.newInstance(selectedOrdrs, null);
    wrapper.applyTimePeriod(TimePeriod.THIS_MONTH);

    return wrapper;
  }

  public void applyTimePeriod(TimePeriod timePeriod)
  {
    TimePeriod.set(timePeriod, this);
  }

  /**
   * A named period gives its localized label, and CUSTOM gives "start - end". Non-empty search
   * text is then appended as " / text"; for example, search "42" gives "<period> / 42".
   */
  public String getAsString(FragmentActivity activity)
  {
    String filterText = "";
    if (timePeriod != TimePeriod.CUSTOM)
    {
      filterText = filterText + activity.getString(timePeriod.locResId);
    }
    else
    {
      filterText = filterText + Formatter.formatDateTime(ordersFilter.dateStart, false, false, false);
      filterText = filterText + " - " + Formatter.formatDateTime(ordersFilter.dateEnd, false, false, false);
    }

    if (!Utilities.isEmptyText(ordersFilter.searchText))
    {
      filterText += " / " + ordersFilter.searchText;
    }

    return filterText;
  }


  /**
   * Deserialized dates are moved to the device's default zone with withZone, which keeps the
   * instant but changes the zone. The parsed wrapper itself must be non-null.
   */
  public static OrdersFilterWrapper fromJson(String json)
  {
    OrdersFilterWrapper wrapper = JsonUtils.fromJson(json, OrdersFilterWrapper.class);
    if (wrapper.ordersFilter != null && wrapper.ordersFilter.dateStart != null)
    {
      wrapper.ordersFilter.dateStart = wrapper.ordersFilter.dateStart.withZone(DateTimeZone.getDefault());
    }
    if (wrapper.ordersFilter != null && wrapper.ordersFilter.dateEnd != null)
    {
      wrapper.ordersFilter.dateEnd = wrapper.ordersFilter.dateEnd.withZone(DateTimeZone.getDefault());
    }
    return wrapper;
  }

  public static OrdersFilterWrapper savedClosedOrdersInstance()
  {
    String filterJs = AppSettings.getStringSetting(CLOSED_ORDERS_FILTER, null);
    OrdersFilterWrapper filterWrapper = null;
    if (filterJs != null)
    {
      filterWrapper = fromJson(filterJs);
      // A stored filter is used only when it has a period, both dates and a sort with a selector;
      // otherwise the method falls through to a new instance.
      if (filterWrapper.isValid())
      {
        // Recomputes the dates from the stored period now rather than keeping the saved ones.
        filterWrapper.reApplyTimePeriod();

        // Reloading always starts at the first page of DEFAULT_COUNT orders.
        filterWrapper.ordersFilter.offset = 0;
        filterWrapper.ordersFilter.count = OrdersFilter.DEFAULT_COUNT;
        if (filterWrapper.ordersFilter.sort != null)
        {
          // Applies the same "Expected" selector mapping as OrdersFilter.loadSort.
          if ("Expected".equalsIgnoreCase(filterWrapper.ordersFilter.sort.selector))  // map the "Expected" selector to its API value
          {
            filterWrapper.ordersFilter.sort.selector = OrdersSortSelector.EXPECTED.getApiValue();
          }
        }
      }
      else
      {
        filterWrapper = null;
      }
    }

    if (filterWrapper == null)
    {
      filterWrapper = OrdersFilterWrapper.newInstance();
    }

    // Store ids always come from a fresh active-list filter, so any stored store choice is
    // discarded. Building that filter reads settings and the session.
    filterWrapper.ordersFilter.storeIds = OrdersFilter.newInstanceForActiveOrdersList().storeIds;

    return filterWrapper;
  }

  private void reApplyTimePeriod()
  {
    applyTimePeriod(timePeriod);
  }

  private boolean isValid()
  {
    return timePeriod != null && ordersFilter != null && ordersFilter.dateEnd != null && ordersFilter.dateStart != null
           && ordersFilter.sort !=null && ordersFilter.sort.selector != null;
  }

  /**
   * A null wrapper is ignored and the previously saved filter stays.
   */
  public static void saveFilter(OrdersFilterWrapper filterWrapper)
  {
    if (filterWrapper != null)
    {
      AppSettings.setStringSetting(CLOSED_ORDERS_FILTER, JsonUtils.toJson(filterWrapper));
    }
  }

  @Override
  public void setTimePeriod(TimePeriod timePeriod)
  {
    this.timePeriod = timePeriod;
  }

  @Override
  public void setDateEnd(DateTime dateTime)
  {
    ordersFilter.dateEnd = dateTime;
  }

  @Override
  public void setDateStart(DateTime dateTime)
  {
    ordersFilter.dateStart = dateTime;
  }
}
