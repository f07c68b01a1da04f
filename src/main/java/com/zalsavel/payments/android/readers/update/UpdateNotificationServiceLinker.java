/*
 * Interface that accepts actions covering both the service connection and what to show. Connected
 * and Disconnected report the bound link, while Publish and Unpublish carry the notification to
 * present or clear. The companion creates the implementation from an UpdateServiceBinder built on
 * the context, together with the given events loop.
 */
package com.zalsavel.payments.android.readers.update;

import android.content.Context;

import com.zalsavel.android.commons.thread.EventsLoop;

public interface UpdateNotificationServiceLinker {

    Companion Companion = new Companion();

    void action(Action action);

    abstract class Action {

        /**
         * The private constructor limits actions to the four nested kinds, and the kinds without
         * data are singletons.
         */
        private Action() {}

        public static final class Connected extends Action {
            private final UpdateNotificationServiceLink link;

            public Connected(UpdateNotificationServiceLink link) {
                super();
                this.link = link;
            }

            public final UpdateNotificationServiceLink getLink() {
                return link;
            }
        }

        public static final class Disconnected extends Action {
            public static final Action.Disconnected INSTANCE = new Action.Disconnected();

            private Disconnected() {
                super();
            }
        }

        public static final class Publish extends Action {
            private final NotificationBuilder notification;

            /**
             * Holds the builder, not a built Notification; UpdateNotificationService builds it
             * inside bindNotification.
             */
            public Publish(NotificationBuilder notification) {
                super();
                this.notification = notification;
            }

            public final NotificationBuilder getNotification() {
                return notification;
            }
        }

        public static final class Unpublish extends Action {
            public static final Action.Unpublish INSTANCE = new Action.Unpublish();

            private Unpublish() {
                super();
            }
        }
    }

    final class Companion {

        private Companion() {}

        public final UpdateNotificationServiceLinker invoke(Context context, EventsLoop loop) {
            return new UpdateNotificationServiceLinkerImpl(new UpdateServiceBinder(context), loop);
        }
    }
}
