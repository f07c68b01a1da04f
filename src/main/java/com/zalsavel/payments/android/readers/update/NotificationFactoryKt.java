/*
 * Static helpers that apply Notification.Builder features only on platform versions that support
 * them, so the same call sites also run on older releases. Each setter skips its call when the
 * given version is too low and returns the builder it received, so calls can be chained. The
 * builder helper picks the channel-aware constructor from Oreo on, using this file's channel id,
 * and the plain constructor before that.
 */
package com.zalsavel.payments.android.readers.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;

import com.zalsavel.android.commons.util.AndroidVersion;
import com.zalsavel.android.commons.util.PlatformVersion;

public final class NotificationFactoryKt {

    private static final String CHANNEL_ID = "zalsaVel-Reader-Update-Channel-Id";
    private static final String NOTIFICATION_TAG = "zalsaVel-Reader-Update-Tag";

    private static final String NOTIFICATION_COLOR = "#A18EF0";

    private static final String CARD_READER_ACTIVITY = "com.zalsavel.payments.android.ui.readers.CardReadersActivity";
    private static final String CARD_READER_TOUCH_ACTIVITY = "com.zalsavel.android.sdk.payment.settings.ActivityTouchReaderInfoSettings";

    /**
     * Below Lollipop the color is dropped without any error; the lint suppression depends on this
     * version check.
     */
    @SuppressLint("NewApi")
    static Notification.Builder setColorCompat(Notification.Builder builder, int color, PlatformVersion version) {
        if (version.isAtLeast(AndroidVersion.Lollipop)) {
            builder.setColor(color);
        }
        return builder;
    }

    @SuppressLint("NewApi")
    static Notification.Builder setSortKeyCompat(Notification.Builder builder, String key, PlatformVersion version) {
        if (version.isAtLeast(AndroidVersion.KitKatWatch)) {
            builder.setSortKey(key);
        }
        return builder;
    }

    @SuppressLint("NewApi")
    static Notification.Builder createNotificationBuilderCompat(Context context, PlatformVersion version) {
        return version.isAtLeast(AndroidVersion.Oreo)
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
    }
}
