/*
 * Holds the criteria for listing and checking orders: a date range, search text, sets of stores,
 * types, statuses and employees, paging through count and offset, and a sort selector with a
 * direction. Every factory starts from newInstance, which creates empty sets and the default
 * descending sort. The factory then overwrites fields from AppSettings and from the session's
 * terminal store and employee. Sort choices are stored in AppSettings under separate keys for the
 * list view and the tables view. isPasses checks a single order locally against the store, status
 * and type sets.
 */
package com.ixtavex.ypos.terminal.core.models;

import androidx.collection.ArraySet;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.util.Set;

import org.joda.time.DateTime;

public class OrdersFilter
{
  /**
   * Page size used when no selected orders are given; OrdersFilterWrapper also restores it when a
   * saved filter is reloaded.
   */
  public static final int DEFAULT_COUNT = 50;
  /**
   * Prefix of the settings key; getActiveSortStoreKey appends the boolean, giving
   * "ACTIVE_ORDERS_SORTfalse" for the list and "ACTIVE_ORDERS_SORTtrue" for the tables view.
   */
  public static final String ACTIVE_ORDERS_SORT = "ACTIVE_ORDERS_SORT";
  public DateTime dateEnd;
  public DateTime dateStart;
  public String searchText;
  public Set<String> storeIds;
  public Set<OrderType> types;
  public Set<OrderStatus> statuses;
  public Set<String> employeeIds;

  public String customerId;

  public int count;
  public int offset;

  /**
   * When this is set, newInstance sets count to its size.
   */
  public Set<String> selectedOrders;

  public Sort sort;

  public static final int DELIVERY_COUNT = 10000;


  public static OrdersFilter newInstance()
  {
    return newInstance(null, null);
  }

  /**
   * count is the size of selectedOrders, or DEFAULT_COUNT when it is null; for example, three
   * selected ids give count 3. Only the four sets are taken from filter, and they are shared by
   * reference, so adding to one filter's set changes the other. Dates, search text, customerId and
   * sort are not carried over.
   */
  public static OrdersFilter newInstance(Set<String> selectedOrders, OrdersFilter filter)
  {
    OrdersFilter ordersFilter = new OrdersFilter();
    ordersFilter.count = selectedOrders == null ? DEFAULT_COUNT : selectedOrders.size();
    ordersFilter.selectedOrders = selectedOrders;

    if (filter != null)
    {
      ordersFilter.storeIds = filter.storeIds;
      ordersFilter.types = filter.types;
      ordersFilter.statuses = filter.statuses;
      ordersFilter.employeeIds = filter.employeeIds;
    }
    else
    {
      // Sets start empty rather than null, so callers can call contains or add on them straight
      // away.
      ordersFilter.storeIds = new ArraySet<>(0);
      ordersFilter.types = new ArraySet<>(0);
      ordersFilter.statuses = new ArraySet<>(0);
      ordersFilter.employeeIds = new ArraySet<>(0);
    }

    ordersFilter.sort = new Sort();
    ordersFilter.sort.selector = OrdersSortSelector.defaultVal.getApiValue();
    ordersFilter.sort.desc = true;

    return ordersFilter;
  }

  /**
   * The same isTablesView value must be passed to loadSort to read this sort back.
   */
  public static void storeActiveOrdersSort(Sort sort, boolean isTablesView)
  {
    AppSettings.setObjectSetting(getActiveSortStoreKey(isTablesView), sort);
  }

  /**
   * Checks the store, then the status, then the type; employeeIds, dates, search text and
   * customerId are not checked here. A set that Utilities.isEmptyCollection reports as empty adds
   * no constraint.
   */
  public boolean isPasses(Order order)
  {
    if (!Utilities.isEmptyCollection(storeIds))
    {
      if (!storeIds.contains(order.storeId))
        return false;
    }

    if (!isPassesStatuses(order))
      return false;

    if (!Utilities.isEmptyCollection(types))
    {
      if (!types.contains(order.type))
        return false;
    }
    return true;
  }

  public boolean isPassesStatuses(Order order)
  {
    if (!Utilities.isEmptyCollection(statuses))
    {
      if (!statuses.contains(order.status))
        return false;
    }
    return true;
  }

  /**
   * Waiter mode returns early with its own rules. Otherwise, with multi-store enabled the store
   * ids come from settings; without it the filter is limited to the terminal's store. The sort is
   * read with the list-view key.
   */
  public static OrdersFilter newInstanceForActiveOrdersList()
  {
    if (AppSettings.isWaiterMode())
    {
      return newInstanceWaiterMode();
    }

    OrdersFilter ordersFilter = newInstance();

    if (AppSettings.isMultiStoreEnabled())
    {
      ordersFilter.storeIds = AppSettings.getActiveOrdersStoreIds();
    }
    else
    {
      ordersFilter.storeIds = new ArraySet<>();
      ordersFilter.storeIds.add(PosAccount.getSession().getCredentials().terminalInfo.storeId);
    }
    ordersFilter.statuses = AppSettings.getActiveOrdersStatuses();
    ordersFilter.types = AppSettings.getActiveOrdersTypes();
    ordersFilter.employeeIds = AppSettings.getActiveOrdersEmployees();
    ordersFilter.sort = loadSort(false);

    return ordersFilter;
  }

  /**
   * Falls back to the default descending sort when nothing is stored or the stored selector is
   * null. A stored "Expected", matched in any letter case, is replaced by EXPECTED's API value.
   */
  private static Sort loadSort(boolean isTablesView)
  {
    Sort sort = AppSettings.getObjectSetting(getActiveSortStoreKey(isTablesView), Sort.class);
    if (sort == null || sort.selector == null)
    {
      sort = new Sort();
      sort.selector = OrdersSortSelector.defaultVal.getApiValue();
      sort.desc = true;
    }
    else
    {
      if ("Expected".equalsIgnoreCase(sort.selector))  // map the "Expected" selector to its API value
      {
        sort.selector = OrdersSortSelector.EXPECTED.getApiValue();
      }
    }
    return sort;
  }

  private static String getActiveSortStoreKey(boolean isTablesView)
  {
    return ACTIVE_ORDERS_SORT + isTablesView;
  }

  /**
   * Limits the filter to the terminal's store and clears the status and type filters. Employees
   * come from settings only when waiter mode may change that filter. Otherwise the set holds just
   * the signed-in employee, or stays empty when the session has no employeeId. The sort stays at
   * the default.
   */
  private static OrdersFilter newInstanceWaiterMode()
  {
    OrdersFilter ordersFilter = newInstance();
    ordersFilter.storeIds = new ArraySet<>();
    ordersFilter.storeIds.add(PosAccount.getSession().getCredentials().terminalInfo.storeId);
    ordersFilter.statuses = new ArraySet<>();
    ordersFilter.types = new ArraySet<>();
    if (AppSettings.isChangeEmployeeFilterInWaiterMode())
    {
      ordersFilter.employeeIds = AppSettings.getActiveOrdersEmployees();
    }
    else
    {
      ordersFilter.employeeIds = new ArraySet<>();
      String employeeId = PosAccount.getSession().getCredentials().employeeId;
      if (employeeId != null)
      {
        ordersFilter.employeeIds.add(employeeId);
      }
    }
    return ordersFilter;
  }

  /**
   * Floorplans show dine-in orders with count 400. In waiter mode DINE_IN is added to the empty
   * types set created by newInstanceWaiterMode. Otherwise the statuses, employees and sort keep
   * newInstance's defaults.
   */
  public static OrdersFilter newInstanceForFloorplans()
  {
    if (AppSettings.isWaiterMode())
    {
      OrdersFilter waiterModeOrderFilter = newInstanceWaiterMode();
      waiterModeOrderFilter.types.add(OrderType.DINE_IN);
      waiterModeOrderFilter.count = 400;
      return waiterModeOrderFilter;
    }

    OrdersFilter ordersFilter = newInstance();
    ordersFilter.storeIds = new ArraySet<>();
    ordersFilter.storeIds.add(PosAccount.getSession().getCredentials().terminalInfo.storeId);
    ordersFilter.types = new ArraySet<>();
    ordersFilter.types.add(OrderType.DINE_IN);
    ordersFilter.count = 400;
    return ordersFilter;
  }

  /**
   * Like the floorplan filter, but the sort comes from the tables-view key. Outside waiter mode,
   * statuses and employees come from the tables-specific settings.
   */
  public static OrdersFilter newInstanceForActiveOrdersTables()
  {
    if (AppSettings.isWaiterMode())
    {
      OrdersFilter waiterModeOrderFilter = newInstanceWaiterMode();
      waiterModeOrderFilter.types.add(OrderType.DINE_IN);
      waiterModeOrderFilter.sort = loadSort(true);
      return waiterModeOrderFilter;
    }

    OrdersFilter ordersFilter = newInstance();
    ordersFilter.storeIds = new ArraySet<>();
    ordersFilter.storeIds.add(PosAccount.getSession().getCredentials().terminalInfo.storeId);
    ordersFilter.statuses = AppSettings.getActiveOrdersTablesStatuses();
    ordersFilter.employeeIds = AppSettings.getActiveOrdersTablesEmployees();
    ordersFilter.types = new ArraySet<>();
    ordersFilter.types.add(OrderType.DINE_IN);
    ordersFilter.sort = loadSort(true);

    return ordersFilter;
  }

  /**
   * Starts from the active-list filter to reuse its stores, employees and sort. It then replaces
   * the stored type and status choices with DELIVERY and a fixed set of six statuses.
   */
  public static OrdersFilter newInstanceForDelivery()
  {
    OrdersFilter ordersFilter = newInstanceForActiveOrdersList();
    ordersFilter.types = new ArraySet<>();
    ordersFilter.types.add(OrderType.DELIVERY);
    ordersFilter.statuses = new ArraySet<>();
    ordersFilter.statuses.add(OrderStatus.CONFIRMED);
    ordersFilter.statuses.add(OrderStatus.IN_PROGRESS);
    ordersFilter.statuses.add(OrderStatus.PREPARED);
    ordersFilter.statuses.add(OrderStatus.ASSIGN_TO_DRIVER);
    ordersFilter.statuses.add(OrderStatus.ON_DELIVERY);
    ordersFilter.statuses.add(OrderStatus.DELIVERED);
    return ordersFilter;
  }

  /**
   * True when any status, type or employee filter is set, or when the sort differs from the
   * default selector in descending order; store ids and dates are not considered. sort and its
   * selector must be non-null, and every factory here sets both.
   */
  public boolean shouldHighlightIcon()
  {
    return !Utilities.isEmptyCollection(statuses)
           || !Utilities.isEmptyCollection(types)
           || !Utilities.isEmptyCollection(employeeIds)
           || !sort.desc
           || !sort.selector.equals(OrdersSortSelector.defaultVal.getApiValue());
  }

  public static class Sort
  {
    public String selector;
    public boolean desc;

    /**
     * selectedValue is unboxed, so it must not be null; true gives the descending label, false the
     * ascending one.
     */
    public static int getDescLocResId(Boolean selectedValue)
    {
      return selectedValue ? R.string.descending : R.string.ascending;
    }
  }

  /**
   * Bundles a user's filter and sort choices; the fields are final, but the sets are held by
   * reference.
   */
  public static class ChangeSet
  {
    public final Set<OrderStatus> statuses;
    public final Set<OrderType> types;
    public final Set<String> employeesIds;
    public final String sortBy;
    public final boolean sortIsDesc;

    public ChangeSet(Set<OrderStatus> statuses, Set<OrderType> type, Set<String> employeesIds,
                     String sortBy, boolean sortIsDesc)
    {
      this.statuses = statuses;
      this.types = type;
      this.employeesIds = employeesIds;
      this.sortBy = sortBy;
      this.sortIsDesc = sortIsDesc;
    }
  }
}
