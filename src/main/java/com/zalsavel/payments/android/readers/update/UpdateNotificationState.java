/*
 * Models the update state of one reader, identified by its tag, as one of four nested subclasses:
 * NotUpdating, Rebooting, InProgress and Success. Only InProgress carries extra data, a progress
 * value. Each nested class passes its tag through the private base constructor. The public
 * constructor taking a DefaultConstructorMarker ignores the marker and forwards only the tag.
 */
package com.zalsavel.payments.android.readers.update;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class UpdateNotificationState {
    /**
     * Set once at construction and shared by every subclass through getTag.
     */
    private final String tag;

    @SuppressWarnings("WeakerAccess")
    public static final class NotUpdating extends UpdateNotificationState {
        public NotUpdating(String tag) {
            super(tag);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Rebooting extends UpdateNotificationState {
        public Rebooting(String tag) {
            super(tag);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static final class InProgress extends UpdateNotificationState {
        /**
         * Stored exactly as given; no range is checked, so any int, including a negative one,
         * comes back from getProgress.
         */
        private final int progress;

        public InProgress(String tag, int progress) {
            super(tag);
            this.progress = progress;
        }

        public final int getProgress() {
            return this.progress;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Success extends UpdateNotificationState {
        public Success(String tag) {
            super(tag);
        }
    }

    private UpdateNotificationState(String tag) {
        this.tag = tag;
    }

    /**
     * The marker argument is never read, so passing null is enough; the result is the same as the
     * private constructor.
     */
    public UpdateNotificationState(String tag, DefaultConstructorMarker marker) {
        this(tag);
    }

    public final String getTag() {
        return this.tag;
    }
}
