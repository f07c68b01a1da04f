/*
 * Describes a source of the overall update-notification picture. getState returns an observable
 * State, which is either the shared Empty singleton or HasUpdates wrapping a list of per-reader
 * UpdateNotificationState values. Companion.invoke builds the concrete
 * UpdateNotificationStateObserverImpl from a ReadersManager and an EventsLoop, and COMPANION
 * exposes that one Companion.
 */
package com.zalsavel.payments.android.readers.update;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.manager.ReadersManager;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface UpdateNotificationStateObserver {

    com.zalsavel.android.commons.state.State<State> getState();

    abstract class State {

        public static final class Empty extends State {
            /**
             * The constructor is private, so this is the only Empty there is, and callers can
             * compare against it by identity.
             */
            public static final Empty INSTANCE = new Empty();

            private Empty() {
                super();
            }
        }

        public static final class HasUpdates extends State {
            private final List<UpdateNotificationState> notifications;

            @SuppressWarnings("unchecked")
            public HasUpdates(List<? extends UpdateNotificationState> notifications) {
                super();
                // The unchecked cast only changes the declared element type. The caller's list is
                // stored by reference with no copy, so later changes to it show through
                // getNotifications.
                this.notifications = (List<UpdateNotificationState>) notifications;
            }

            public final List<UpdateNotificationState> getNotifications() {
                return this.notifications;
            }
        }

        private State() {
        }

        public State(DefaultConstructorMarker marker) {
            this();
        }
    }

    @SuppressWarnings({"unused"})
    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        // Each call builds a new implementation; nothing here caches or reuses an earlier
        // observer.
        public final UpdateNotificationStateObserver invoke(ReadersManager manager, EventsLoop eventsLoop) {
            return new UpdateNotificationStateObserverImpl(manager, eventsLoop);
        }
    }

    Companion COMPANION = Companion.INSTANCE;
}
