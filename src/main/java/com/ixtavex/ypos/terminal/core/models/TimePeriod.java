/*
 * Turns a named reporting period into a start and an end DateTime and pushes them into a
 * TimePeriodHolder. set() always stores the period first, then computes both bounds from the
 * current time. Starts land at midnight and ends at 23:59:59.999 on the period's last day. CUSTOM
 * records only the period and leaves the holder's dates unchanged.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.R;

import org.joda.time.DateTime;

import rx.functions.Func1;

public enum TimePeriod {
    TODAY(R.string.today),
    YESTERDAY(R.string.yesterday),
    THIS_WEEK(R.string.this_week),
    LAST_WEEK(R.string.last_week),
    THIS_MONTH(R.string.this_month),
    LAST_MONTH(R.string.last_month),
    LAST_90_DAYS(R.string.last_90_days),
    ALL_TIME(R.string.all_time),
    CUSTOM(R.string.custom);

    /**
     * String resource id for the period's display label.
     */
    public int locResId;

    TimePeriod(int locNameResId) {
        locResId = locNameResId;
    }

    public static void set(TimePeriod type, TimePeriodHolder holder) {
        holder.setTimePeriod(type);
        // First day of next month at midnight; for example, on 15 March this is 1 April 00:00.
        DateTime nextMonth = DateTime.now().plusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
        // Tomorrow at midnight; end bounds are built by stepping back from such an exclusive
        // boundary.
        DateTime today = DateTime.now().plusDays(1).withTimeAtStartOfDay();

        // Turns an exclusive boundary into the last instant of the day before: 1 April 00:00
        // becomes 31 March 23:59:59.999.
        Func1<DateTime, DateTime> makeMaxDateTime = time -> time.minusDays(1).withTime(23,59,59,999);

        switch (type) {
            case TODAY:
                holder.setDateStart(DateTime.now().withTimeAtStartOfDay());
                holder.setDateEnd(makeMaxDateTime.call(today));
                break;
            case YESTERDAY:
                holder.setDateStart(DateTime.now().minusDays(1).withTimeAtStartOfDay());
                holder.setDateEnd(makeMaxDateTime.call(DateTime.now().withTimeAtStartOfDay()));
                break;
            case THIS_WEEK:
                // Joda weeks are ISO, so the minimum day is Monday and the maximum is Sunday. One
                // day past Sunday is next Monday's midnight, which makeMaxDateTime turns back into
                // Sunday 23:59:59.999.
                holder.setDateStart(DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay());
                holder.setDateEnd(makeMaxDateTime.call(DateTime.now().dayOfWeek().withMaximumValue().plusDays(1).withTimeAtStartOfDay()));
                break;
            case LAST_WEEK:
                // Stepping back seven days first lands in the previous week, whose Monday and
                // Sunday are then used.
                holder.setDateStart(DateTime.now().minusDays(7).dayOfWeek().withMinimumValue().withTimeAtStartOfDay());
                holder.setDateEnd(makeMaxDateTime.call(DateTime.now().minusDays(7).dayOfWeek().withMaximumValue().plusDays(1).withTimeAtStartOfDay()));
                break;
            case THIS_MONTH:
                holder.setDateStart(DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay());
                holder.setDateEnd(makeMaxDateTime.call(nextMonth));
                break;
            case LAST_MONTH:
                holder.setDateStart(DateTime.now().minusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay());
                holder.setDateEnd(makeMaxDateTime.call(DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay()));
                break;
            case LAST_90_DAYS:
                holder.setDateStart(DateTime.now().minusDays(90).withTimeAtStartOfDay());
                holder.setDateEnd(today.minusDays(1).withTime(23,59,59,999));
                break;
            case ALL_TIME:
                // The start is fixed at 1 January 2016 00:00, and the end is the last instant of
                // the current month.
                holder.setDateStart(DateTime.now()
                        .withYear(2016).monthOfYear()
                        .withMinimumValue().dayOfMonth().withMinimumValue().withTimeAtStartOfDay());
                holder.setDateEnd(nextMonth.minusDays(1).withTime(23,59,59,999));
                break;
            default:
                break;
        }
    }

    /**
     * Receives the period and its bounds; set() calls setTimePeriod before either date setter.
     */
    interface TimePeriodHolder {
        void setDateStart(DateTime startDate);
        void setDateEnd(DateTime endDate);
        void setTimePeriod(TimePeriod period);
    }
}
