/*
 * Query filter for cash drawer entries: an activity, paging by offset and count, a date range and
 * a sort order; newInstance supplies the defaults.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Clock;

import org.joda.time.DateTime;

public class CashDrawerItemsFilter {

    public static final int DEFAULT_COUNT = 30;

    // @formatter:off
    public CashDrawerItem.CashDrawerAct activity;
    public int           offset;
    public int           count;
    public DateTime      dateStart;
    public DateTime      dateEnd;
    public Sort          sort;
    // @formatter:on

    public CashDrawerItemsFilter() {

    }

    /**
     * Defaults: a range from one month before now to one month after, 30 entries starting at
     * offset 0, sorted by "Date" descending, and activity left null.
     */
    public static CashDrawerItemsFilter newInstance() {
        CashDrawerItemsFilter instance = new CashDrawerItemsFilter();

        instance.dateEnd = Clock.now().plusMonths(1);
        instance.dateStart = Clock.now().minusMonths(1);

        instance.count = DEFAULT_COUNT;

        instance.sort = new Sort();
        instance.sort.selector = "Date";
        instance.sort.desc = true;

        return instance;
    }

    public static class Sort {

        // @formatter:off
        public String  selector;
        public boolean desc;
        // @formatter:on

    }

}
