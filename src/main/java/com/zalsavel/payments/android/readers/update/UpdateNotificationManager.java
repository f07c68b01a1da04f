/*
 * Exposes an observable state saying whether an update notification is shown and, if it is, its
 * tag and builder. The companion wires the default implementation. A state observer over the
 * readers manager feeds it, a notification manager wrapper posts one-off notifications, and a
 * service linker publishes the ongoing notification.
 */
package com.zalsavel.payments.android.readers.update;

import android.content.Context;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.manager.ReadersManager;
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt;

public interface UpdateNotificationManager {

    Companion Companion = new Companion();

    com.zalsavel.android.commons.state.State<State> getState();

    /**
     * Inactive is a singleton, and Active pairs the tag of the chosen update notification state
     * with the builder made for it.
     */
    abstract class State {

        private State() {}

        public static final class Inactive extends State {
            public static final State.Inactive INSTANCE = new State.Inactive();

            private Inactive() {
                super();
            }
        }

        public static final class Active extends State {
            private final String tag;
            private final NotificationBuilder notification;

            public Active(String tag, NotificationBuilder notification) {
                super();
                this.tag = tag;
                this.notification = notification;
            }

            public final NotificationBuilder getNotification() {
                return notification;
            }

            public final String getTag() {
                return tag;
            }
        }
    }

    final class Companion {

        private Companion() {}

        public final UpdateNotificationManager invoke(Context context, ReadersManager readers,
                NotificationFactory factory) {

            // The observer, the linker and the manager all receive this one readers loop, so all
            // three are driven by the same events loop.
            EventsLoop loop = ReadersManagerKt.getReaders(EventsLoop.Companion);
            UpdateNotificationStateObserver observer = UpdateNotificationStateObserver.Companion.INSTANCE.invoke(readers, loop);
            return new UpdateNotificationManagerImpl(
                    factory,
                    NotificationManagerWrapper.Companion.invoke(context),
                    UpdateNotificationServiceLinker.Companion.invoke(context, loop),
                    observer,
                    loop);
        }
    }
}
