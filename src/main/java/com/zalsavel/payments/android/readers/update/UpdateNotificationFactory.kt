/*
 * Builds the reader-update notifications for progress, rebooting and success, and returns each one
 * wrapped as an already-built NotificationBuilder. Constructing the factory registers the
 * low-importance channel on Oreo and later, so the channel exists before any of these
 * notifications is posted. Every notification goes through buildNotification, which applies low
 * priority, the accent colour and the tap intent before the type-specific block runs. The tap
 * intent targets one of two activities, depending on whether the hardware is the touch reader. It
 * is left out when that activity or the app's launch intent cannot be resolved.
 */
package com.zalsavel.payments.android.readers.update

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import com.zalsavel.android.commons.util.AndroidVersion
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.commons.util.PlatformVersion
import com.zalsavel.payments.android.readers.R
import com.zalsavel.payments.android.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Info

internal class UpdateNotificationFactory(private val context: Context,
                                         private val touchReaderInfo: DatecsReaderTouchV1Info,
                                         private val platformVersion: PlatformVersion) : NotificationFactory {

    init {
        createNotificationChannel()
    }

    override fun create(type: NotificationFactory.Type): NotificationBuilder {
        // Only the three handled Type subclasses produce a notification; any other subclass throws
        // AssertionError.
        val notification = when (type) {
            is NotificationFactory.Type.ReaderUpdating -> buildProgressNotification(type.progress)
            is NotificationFactory.Type.ReaderBooting -> buildRebootingNotification()
            is NotificationFactory.Type.UpdateSuccess -> buildSuccessNotification()
            else -> throw AssertionError(type)
        }
        // The notification is already fully built at this point, so every build call on the
        // returned wrapper hands back this same instance.
        return BuiltNotificationBuilder(notification)
    }

    private fun buildSuccessNotification(): Notification {
        return buildNotification {
            setContentTitle(context.getString(R.string.reader_update_done_title))
            setContentText(context.getString(R.string.reader_update_notification_description_done))
            setSmallIcon(R.drawable.reader_update_notification_icon_1)
            // The success notification is the only one the user can dismiss: tapping it cancels it
            // and it is not ongoing, while the two progress variants stay ongoing.
            setAutoCancel(true)
            setOngoing(false)
        }
    }

    private fun buildRebootingNotification(): Notification {
        return buildNotification {
            setContentTitle(context.getString(R.string.reader_update_notification_title_progress))
            setContentText(context.getString(R.string.reader_update_notification_reader_restarting))
            setSmallIcon(R.drawable.reader_update_notification_icon_1)
            // The indeterminate flag is true, so the value 50 is never drawn and the bar animates
            // instead of showing a fraction.
            setProgress(100, 50, true)
            // Uses the same sort key as the progress notification, so the rebooting and updating
            // notifications sort alike.
            NotificationFactoryKt.setSortKeyCompat(this, NOTIFICATION_TAG, platformVersion)
            setAutoCancel(false)
            setOngoing(true)
        }
    }

    private fun buildProgressNotification(progress: Int): Notification {
        return buildNotification {
            setContentTitle(context.getString(R.string.reader_update_notification_title_progress))
            // The same progress value fills both the text and the bar against a max of 100. For
            // example, 40 shows the percentage string with 40 and a bar 40 of 100 full.
            setContentText(context.getString(R.string.reader_update_notification_percentage, progress))
            setSmallIcon(R.drawable.reader_update_notification_icon)
            setProgress(100, progress, false)
            NotificationFactoryKt.setSortKeyCompat(this, NOTIFICATION_TAG, platformVersion)
            setAutoCancel(false)
            setOngoing(true)
        }
    }

    /**
     * The block runs last inside apply, so any setting it makes overrides the shared priority,
     * colour or content intent set above it.
     */
    private fun buildNotification(block: Notification.Builder.() -> Unit): Notification {
        return NotificationFactoryKt.createNotificationBuilderCompat(context, platformVersion).apply {
            setPriority(Notification.PRIORITY_LOW)
            NotificationFactoryKt.setColorCompat(this, Color.parseColor(NOTIFICATION_ICON_BACKGROUND_COLOR_STRING), platformVersion)
            // createContentIntent can return null, in which case the notification gets no tap
            // action.
            setContentIntent(createContentIntent())
            block()
        }.build()
    }

    // Returns null when the reader settings screen or the app's launch intent can't be resolved
    @Suppress("DEPRECATION")
    private fun createContentIntent(): PendingIntent? {
        val intent = Intent().apply {
            // Touch-reader hardware opens the reader settings activity; all other hardware opens
            // the card readers screen.
            val className = when (touchReaderInfo.isDatecsReaderTouchHardware()) {
                true -> "com.zalsavel.android.sdk.payment.settings.ActivityTouchReaderInfoSettings"
                else -> "com.zalsavel.payments.android.ui.readers.CardReadersActivity"
            }
            component = ComponentName(context.applicationContext, className)
        }

        // With an explicit component, resolveActivity returns null when no activity by that class
        // name is installed in this package.
        val hasActivityForContent = context.packageManager.resolveActivity(intent, 0) != null
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return if (hasActivityForContent && launchIntent != null)
            // The target and launch intents are combined by UpdateNotificationActivity.newIntent.
            // SINGLE_TOP stops a tap from stacking a second copy of that activity when it is
            // already on top.
            PendingIntent.getActivity(context, 0, UpdateNotificationActivity.Companion.INSTANCE.newIntent(context, intent, launchIntent)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0, null)
        else
            null
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // Channels exist only from Oreo onward, so on older versions the notifications are posted
        // without one.
        if (!Platform.version.isAtLeast(AndroidVersion.Oreo)) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If a channel with this id already exists, creation is skipped, so building the factory
        // again leaves that channel as it is.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.reader_update_notification_info_channel),
                NotificationManager.IMPORTANCE_LOW)

        // Update notifications on this channel add no launcher badge.
        channel.setShowBadge(false)
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Used as the sort key rather than as a notification tag.
         */
        private const val NOTIFICATION_TAG = "zalsaVel-Reader-Update-Tag"
        private const val NOTIFICATION_CHANNEL_ID = "zalsaVel-Reader-Update-Channel-Id"
        private const val NOTIFICATION_ICON_BACKGROUND_COLOR_STRING = "#A18EF0"
    }

    /**
     * Adapter that lets an eagerly built Notification satisfy the NotificationBuilder interface.
     */
    private class BuiltNotificationBuilder(private val notification: Notification) : NotificationBuilder {
        override fun build(): Notification = notification
    }
}
