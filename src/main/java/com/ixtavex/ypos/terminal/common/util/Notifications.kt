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
    const val CUSTOMER_SCREEN_ENABLED_CHANGED = 1005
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

/**
 * On the main thread this posts at once; from other threads it is queued and runs later.
 */
@JvmStatic
fun postNotification(notificationId: Int, vararg args: Any?) {
    if (MainThreadRunner.isMainThread) {
        NotificationCenter.getInstance().post(notificationId, *args)
    } else {
        MainThreadRunner.runOnMainThread(Runnable {
            NotificationCenter.getInstance().post(notificationId, *args)
        })
    }
}

@JvmStatic
fun unregisterObserver(obs: Any, id: Int) {
    // Off the main thread, removal is queued, so the observer may still get notifications until it
    // runs.
    if (Looper.getMainLooper() == Looper.myLooper()) {
        NotificationCenter.getInstance().removeObserver(obs, id)
        return
    }
    MainThreadRunner.runOnMainThread(Runnable { NotificationCenter.getInstance().removeObserver(obs, id) })
}
}
