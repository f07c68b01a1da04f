/*
 * Supplies Calendar instances in the current user's time zone with the US locale, keeping that
 * zone in sync by observing the user configuration state on the given events loop.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import kotlin.jvm.functions.Function0;

public final class CalendarFactory implements Function0<Calendar> {

    /**
     * The field is volatile because the observer writes it on the events loop while invoke may run
     * on another thread. Until the first update arrives, it holds the device default zone.
     */
    private volatile TimeZone timeZone = TimeZone.getDefault();
    private StateObserver<UserConfig> profileObserver = new StateObserver<UserConfig>() {
        @Override
        public void onNext(UserConfig userConfig) {
            // A null config falls back to the device default zone.
            timeZone = userConfig == null ? TimeZone.getDefault() : userConfig.getUserInfo().getTimeZoneId().getTimeZone();
        }
    };

    @Override
    public  Calendar invoke() {
        return Calendar.getInstance(timeZone, Locale.US);
    }

    public CalendarFactory(State<UserConfig> userState, EventsLoop eventsLoop) {
        userState.addObserver(profileObserver, eventsLoop);
    }
}
