/*
 * Wires one ObserversManager observer to three notification ids and routes each notification to
 * the matching handler on a UiStateController. The corresponding predicate sees the id, the
 * arguments, and a flag that is true only for thirdId, and it can veto delivery.
 */
package com.ixtavex.ypos.terminal.common.util

/**
 * Observes the three notification ids and calls the matching handler of the controller
 * whenever [corresponding] accepts the notification.
 */
fun UiStateController.bindNotifications(om: ObserversManager,
                                        firstId: Int,
                                        secondId: Int,
                                        thirdId: Int,
                                        corresponding: (Int, Array<Any?>, Boolean) -> Boolean
) {
    // A single observer is registered for all three ids, so the id comparisons below decide which
    // handler runs.
    om.register(NotificationCenter.NotificationObserver { notificationId, args ->
        if (!corresponding(notificationId, args, notificationId == thirdId)) {
            // When the predicate rejects a notification, no handler runs at all.
            return@NotificationObserver
        }
        // The ids are checked in order, so if firstId equals secondId only onFirstNotification
        // runs.
        if (notificationId == firstId) {
            this@bindNotifications.onFirstNotification()
        } else if (notificationId == secondId) {
            this@bindNotifications.onSecondNotification()
        } else if (notificationId == thirdId) {
            this@bindNotifications.onThirdNotification()
        }
    },
            firstId,
            secondId,
            thirdId
    )
}
