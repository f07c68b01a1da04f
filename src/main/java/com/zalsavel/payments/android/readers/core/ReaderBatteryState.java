/*
 * Models a reader's battery as unknown, charging with a level, or not charging with a level. The
 * private constructor means only the nested classes can extend it. Companion.create picks the case
 * from a charging flag and a level, and the static Companion field exposes that factory.
 */
package com.zalsavel.payments.android.readers.core;

public abstract class ReaderBatteryState {
    public static final class Unknown extends ReaderBatteryState {
        public static final Unknown
        INSTANCE;
        private Unknown() {
            super();
        }
        static {
            INSTANCE = new Unknown();
        }
    }

    public static final class NotCharging extends ReaderBatteryState {
        private final int level;

        public NotCharging(int level) {
            super();
            this.level = level;
        }

        public final int getLevel() {
            return this.level;
        }
    }

    public static final class Charging extends ReaderBatteryState {
        private final int level;

        public Charging(int level) {
            super();
            this.level = level;
        }

        public final int getLevel() {
            return this.level;
        }
    }

    private ReaderBatteryState() {
    }

    public static final class Companion {

        public static final Companion INSTANCE = new Companion();

        public final ReaderBatteryState create(boolean charging, int level) {
            // Levels outside 0 to 100 inclusive yield the shared Unknown instance and the charging
            // flag is ignored; create(true, 101) gives Unknown, while create(false, 0) gives
            // NotCharging with level 0.
            if (0 <= level && level <= 100) {
                return charging
                        ? new Charging(level)
                        : new NotCharging(level);
            }

            return Unknown.INSTANCE;
        }

        private Companion() {
        }
    }

    public static final Companion Companion
    = ReaderBatteryState.Companion.INSTANCE;
}
