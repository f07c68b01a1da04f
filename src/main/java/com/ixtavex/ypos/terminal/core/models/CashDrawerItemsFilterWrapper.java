/*
 * Keeps a cash drawer filter together with the time period that set its dates, and stores both as
 * JSON in app settings. applyTimePeriod passes the wrapper to TimePeriod.set as the holder, which
 * updates it through setTimePeriod, setDateStart and setDateEnd. savedInstance reads the stored
 * JSON, moves its dates to the device zone, checks it, resets the page size and applies the stored
 * period again, and falls back to newInstance when nothing usable is saved. saveInstance writes
 * the current state back under the same key.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Wrapper for the CashDrawerItemsFilter class. Used to persist state of the CashDrawer filter together with time
 * period.
 *
 */
public class CashDrawerItemsFilterWrapper implements TimePeriod.TimePeriodHolder {

    /**
     * Settings key that saveInstance writes and savedInstance reads.
     */
    private static final String CASH_DRAWER_FILTER = "CASH_DRAWER_FILTER";

    // @formatter:off
    public CashDrawerItemsFilter  cashDrawerFilter;
    public TimePeriod             timePeriod;
    // @formatter:on

    public CashDrawerItemsFilterWrapper() {

    }

    /**
     * Starts from the filter defaults, then applies THIS_MONTH through the holder setters, so
     * timePeriod is set and the filter's dates can follow that period.
     */
    public static CashDrawerItemsFilterWrapper newInstance() {
        CashDrawerItemsFilterWrapper instance = new CashDrawerItemsFilterWrapper();

        instance.cashDrawerFilter        = CashDrawerItemsFilter.newInstance();

        instance.applyTimePeriod(TimePeriod.THIS_MONTH);

        return instance;
    }

    public void applyTimePeriod(TimePeriod aPeriod) {
        TimePeriod.set(aPeriod, this);
    }

    @Override
    public void setTimePeriod(TimePeriod aPeriod) {
        timePeriod = aPeriod;
    }

    @Override
    public void setDateEnd(DateTime anEnd) {
        cashDrawerFilter.dateEnd = anEnd;
    }

    @Override
    public void setDateStart(DateTime aStart) {
        cashDrawerFilter.dateStart = aStart;
    }

    public static CashDrawerItemsFilterWrapper savedInstance() {
        CashDrawerItemsFilterWrapper instance = null;
        String json = AppSettings.getStringSetting(CASH_DRAWER_FILTER, null);

        // When no JSON is stored, this branch is skipped and the default instance is built below.
        if (json != null) {
            instance = fromJson(json);

            if ((instance != null) && instance.isValid()) {
                // The saved page size is not trusted; reset it to the default one
                instance.cashDrawerFilter.count = CashDrawerItemsFilter.DEFAULT_COUNT;

                // The saved period is applied again, so the dates come from the period rather than
                // staying as they were saved.
                instance.reApplyTimePeriod();
            } else {
                instance = null;
            }
        }

        if (instance == null) {
            // Nothing valid was saved
            instance = CashDrawerItemsFilterWrapper.newInstance();
        }

        return instance;
    }

    private void reApplyTimePeriod() {
        applyTimePeriod(timePeriod);
    }

    /**
     * Deserialized dates are moved to the device's default zone with withZone, which keeps the
     * same instant and changes only the zone used for fields and display.
     */
    private static CashDrawerItemsFilterWrapper fromJson(String json) {
        CashDrawerItemsFilterWrapper data = JsonUtils.fromJson(json, CashDrawerItemsFilterWrapper.class);

        if (data.cashDrawerFilter != null) {
            if (data.cashDrawerFilter.dateStart != null) {
                data.cashDrawerFilter.dateStart = data.cashDrawerFilter.dateStart.withZone(DateTimeZone.getDefault());
            }

            if (data.cashDrawerFilter.dateEnd != null) {
                data.cashDrawerFilter.dateEnd = data.cashDrawerFilter.dateEnd.withZone(DateTimeZone.getDefault());
            }
        }

        return data;
    }

    /**
     * A saved state is used only if it has a period other than CUSTOM, both dates and a sort; a
     * saved CUSTOM range is therefore never restored, and the default instance takes its place.
     */
    private boolean isValid() {
        // @formatter:off
        return timePeriod != null
                && timePeriod != TimePeriod.CUSTOM
                && cashDrawerFilter != null
                && cashDrawerFilter.dateEnd != null
                && cashDrawerFilter.dateStart != null
                && cashDrawerFilter.sort != null;
        // @formatter:on
    }

    public void saveInstance() {
        AppSettings.setStringSetting(CASH_DRAWER_FILTER, JsonUtils.toJson(this));
    }
}
