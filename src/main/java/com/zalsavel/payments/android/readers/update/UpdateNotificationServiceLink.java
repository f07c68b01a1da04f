/*
 * Interface through which a bound client hands a notification builder to the service.
 */
package com.zalsavel.payments.android.readers.update;

public interface UpdateNotificationServiceLink {

    void bindNotification(NotificationBuilder notification);
}
