/*
 * Posts notifications through the system NotificationManager, fetched lazily on first use, and
 * builds each NotificationBuilder only when notify is called.
 */
package com.zalsavel.payments.android.readers.update

import android.app.NotificationManager
import android.content.Context

class NotificationManagerWrapperImpl(private val context: Context) : NotificationManagerWrapper {

    val manager by lazy{
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun notify(id: Int, builder: NotificationBuilder) {
        manager.notify(id, builder.build())
    }
}
