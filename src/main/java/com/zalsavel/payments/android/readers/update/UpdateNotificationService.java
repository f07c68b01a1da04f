/*
 * Bound service that receives notification builders through its binder and promotes the latest one
 * to a foreground notification after a short delay. Actions update a state machine of Ready,
 * Scheduled and Destroyed: reduce computes the next state and mutate runs the timer and foreground
 * side effects. A newer builder that arrives while Scheduled replaces the pending notification
 * without restarting the timer, so the latest one is shown when the timer fires. Once Destroyed,
 * the state never changes again.
 */
package com.zalsavel.payments.android.readers.update;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.thread.EventsLoop;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public final class UpdateNotificationService extends Service implements UpdateNotificationServiceLink {

    /**
     * bindNotification posts its work to this loop, and the delayed Done task is scheduled on it.
     */
    private final EventsLoop eventsLoop = EventsLoop.Companion.getMain();

    private final MutableState<State> state = MutableState.Companion.<State>create(State.Ready.INSTANCE,
            (old, current) -> {
                mutate(old, current);
                return Unit.INSTANCE;
            });
    private final LinkBinder binder = new LinkBinder();

    @Override
    public void bindNotification(NotificationBuilder notification) {
        eventsLoop.post(() -> {
            // The builder is built before the state update, so Scheduled always holds a finished
            // Notification.
            action(new Action.Schedule(notification.build()));
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onDestroy() {
        // Destroy moves the state to Destroyed, and mutate then cancels any pending task so that
        // task cannot call startForeground after teardown.
        action(Action.Destroy.INSTANCE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    private void action(Action action) {
        state.update(it -> reduce(it, action));
    }

    /**
     * Dispatches on the current state; the else branch covers Destroyed, the only remaining kind.
     */
    private State reduce(State state, Action action) {
        if (state instanceof State.Ready) {
            return reduce((State.Ready) state, action);
        } else if (state instanceof State.Scheduled) {
            return reduce((State.Scheduled) state, action);
        } else {
            return reduce((State.Destroyed) state, action);
        }
    }

    /**
     * From Ready, Done is ignored, Schedule starts a delay, and any other action moves to
     * Destroyed.
     */
    private State reduce(State.Ready state, Action action) {
        if (action instanceof Action.Done) {
            return state;
        } else if (action instanceof Action.Schedule) {
            return new State.Scheduled(((Action.Schedule) action).getNotification());
        } else {
            return State.Destroyed.INSTANCE;
        }
    }

    /**
     * From Scheduled, Done returns to Ready, which mutate turns into startForeground with the
     * pending notification, while a new Schedule only swaps the notification.
     */
    private State reduce(State.Scheduled state, Action action) {
        if (action instanceof Action.Done) {
            return State.Ready.INSTANCE;
        } else if (action instanceof Action.Schedule) {
            return new State.Scheduled(((Action.Schedule) action).getNotification());
        } else {
            return State.Destroyed.INSTANCE;
        }
    }

    /**
     * Destroyed ignores every action.
     */
    private State reduce(State.Destroyed state, Action action) {
        return state;
    }

    // A scheduled notification is brought to the foreground once the delayed task has run
    private void mutate(State old, State current) {
        // Example: Ready to Scheduled starts the 2 second task, and Scheduled to Scheduled starts
        // nothing. The task's Done then gives Scheduled to Ready, and the old state's notification
        // goes to the foreground.
        boolean wasScheduled = old instanceof State.Scheduled;
        if (!wasScheduled && current instanceof State.Scheduled) {
            eventsLoop.schedule("UpdateNotificationService-task", 2L, TimeUnit.SECONDS, () -> {
                action(Action.Done.INSTANCE);
                return Unit.INSTANCE;
            });
        }

        if (wasScheduled && current instanceof State.Ready) {
            startForeground(-1231646415, ((State.Scheduled) old).getNotification());
        }

        // The cancel call uses the same task name as the schedule call, so the two strings must
        // stay the same.
        if (!(old instanceof State.Destroyed) && current instanceof State.Destroyed) {
            eventsLoop.cancel("UpdateNotificationService-task");
        }
    }

    private abstract static class State {

        private State() {}

        public static final class Ready extends State {
            public static final State.Ready INSTANCE = new State.Ready();

            private Ready() {
                super();
            }
        }

        public static final class Scheduled extends State {
            private final Notification notification;

            public Scheduled(Notification notification) {
                super();
                this.notification = notification;
            }

            public final Notification getNotification() {
                return notification;
            }
        }

        public static final class Destroyed extends State {
            public static final State.Destroyed INSTANCE = new State.Destroyed();

            private Destroyed() {
                super();
            }
        }
    }

    public abstract static class Action {

        private Action() {}

        public static final class Done extends Action {
            public static final Action.Done INSTANCE = new Action.Done();

            private Done() {
                super();
            }
        }

        public static final class Schedule extends Action {
            private final Notification notification;

            public Schedule(Notification notification) {
                super();
                this.notification = notification;
            }

            public final Notification getNotification() {
                return notification;
            }
        }

        public static final class Destroy extends Action {
            public static final Action.Destroy INSTANCE = new Action.Destroy();

            private Destroy() {
                super();
            }
        }
    }

    /**
     * The binder returned from onBind forwards to the service, so a bound client can cast it to
     * the link interface.
     */
    private final class LinkBinder extends Binder implements UpdateNotificationServiceLink {

        @Override
        public void bindNotification(NotificationBuilder notification) {
            UpdateNotificationService.this.bindNotification(notification);
        }
    }
}
