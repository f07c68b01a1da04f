/*
 * Declares the factory that turns a kind of update notification into a NotificationBuilder, with a
 * closed set of three kinds: update success, reader booting, and reader updating with a progress
 * value. The companion builds the concrete UpdateNotificationFactory from a context, reader info
 * created from that same context, and the platform version.
 */
package com.zalsavel.payments.android.readers.update;

import android.content.Context;

import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Info;

public interface NotificationFactory {

    Companion Companion = new Companion();

    NotificationBuilder create(Type state);

    abstract class Type {

        /**
         * The private constructor limits subclasses to the three nested kinds, and the two kinds
         * without data are reached through their INSTANCE singletons.
         */
        private Type() {}

        public static final class UpdateSuccess extends Type {
            public static final Type.UpdateSuccess INSTANCE = new Type.UpdateSuccess();

            private UpdateSuccess() {
                super();
            }
        }

        public static final class ReaderBooting extends Type {
            public static final Type.ReaderBooting INSTANCE = new Type.ReaderBooting();

            private ReaderBooting() {
                super();
            }
        }

        public static final class ReaderUpdating extends Type {
            /**
             * Progress is stored exactly as given; no range is checked here.
             */
            private final int progress;

            public ReaderUpdating(int progress) {
                super();
                this.progress = progress;
            }

            public final int getProgress() {
                return progress;
            }
        }
    }

    final class Companion {

        private Companion() {}

        public final NotificationFactory create(Context context) {
            DatecsReaderTouchV1Info info = DatecsReaderTouchV1Info.Companion.create(context);
            return new UpdateNotificationFactory(context, info, Platform.Companion.getVersion());
        }
    }
}
