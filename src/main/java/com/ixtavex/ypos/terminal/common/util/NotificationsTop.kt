/*
 * Posts a notification to NotificationCenter, or removes an observer from it, on the main thread:
 * at once when already there, otherwise through MainThreadRunner.runOnMainThread.
 */
@file:JvmName("NotificationsKt")

package com.ixtavex.ypos.terminal.common.util

import android.os.Looper

fun postNotification(notificationId: Int, vararg args: Any?) {
    if (MainThreadRunner.isMainThread) {
        NotificationCenter.getInstance().post(notificationId, *args)
    } else {
        MainThreadRunner.runOnMainThread(Runnable {
            NotificationCenter.getInstance().post(notificationId, *args)
        })
    }
}

fun unregisterObserver(obs: Any, id: Int) {
    // Compares loopers directly rather than asking MainThreadRunner.isMainThread as
    // postNotification does.
    if (Looper.getMainLooper() == Looper.myLooper()) {
        NotificationCenter.getInstance().removeObserver(obs, id)
        return
    }
    MainThreadRunner.runOnMainThread(Runnable { NotificationCenter.getInstance().removeObserver(obs, id) })
}
