/*
 * Interface for posting a notification builder under a numeric id; its companion supplies the
 * implementation backed by a context.
 */
package com.zalsavel.payments.android.readers.update;

import android.content.Context;

public interface NotificationManagerWrapper {

    Companion Companion = new Companion();

    void notify(int id, NotificationBuilder notification);

    final class Companion {

        private Companion() {}

        public final NotificationManagerWrapper invoke(Context context) {
            return new NotificationManagerWrapperImpl(context);
        }
    }
}
