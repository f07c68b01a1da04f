package com.ixtavex.ypos.terminal.common.util

import android.os.Looper

/**
 * The settings' notification ids, and posting to NotificationCenter from any thread.
 */
object Notifications {

    const val DELIVERY_ALLOWED_CHANGED = 1001
    const val WAITER_MODE_CHANGED = 1002
    const val ORDER_NOTIFICATIONS_CHANGED = 1003
    const val IDLE_TIME_REPORTED = 1004
    /** The screens' BaseActivity shows or dismisses the customer screen on it (a Boolean). */
    const val CUSTOMER_SCREEN_ENABLED_CHANGED = NotificationCenter.DISPLAY_STATE_CHANGED
    const val CUSTOMER_SCREEN_INTERVAL_CHANGED = 1006
    const val KITCHEN_COLUMN_COUNT_CHANGED = 1007
    const val KITCHEN_LEFT_TO_RIGHT_CHANGED = 1008
    const val INVENTORY_CHANGED = 1009
    const val EGAIS_ENABLED_CHANGED = 1010
    const val COURSES_ENABLED_CHANGED = 1011
    const val ALERT_OLD_ORDERS_ENABLED_CHANGED = 1012
    const val ALERT_OLD_ORDERS_AGE_CHANGED = 1013
    const val eConduitTransaction = 1014

    @JvmStatic
    fun getInstance(): NotificationCenter = NotificationCenter.getInstance()

    @JvmStatic
    fun post(notificationId: Int, vararg args: Any?) = postNotification(notificationId, *args)

    @JvmStatic
    fun removeObserver(obs: Any, id: Int) = unregisterObserver(obs, id)

    /** The same as the top-level postNotification (NotificationsKt for Java). */
    @JvmStatic
    fun postNotification(notificationId: Int, vararg args: Any?) =
        com.ixtavex.ypos.terminal.common.util.postNotification(notificationId, *args)

    /** The same as the top-level unregisterObserver. */
    @JvmStatic
    fun unregisterObserver(obs: Any, id: Int) =
        com.ixtavex.ypos.terminal.common.util.unregisterObserver(obs, id)
}
