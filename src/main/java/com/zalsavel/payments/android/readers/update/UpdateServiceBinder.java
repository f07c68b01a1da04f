/*
 * Adapts an Android Context to ContextWrapper so that callers can bind to and unbind from
 * UpdateNotificationService without holding the Context themselves.
 */
package com.zalsavel.payments.android.readers.update;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

final class UpdateServiceBinder implements ContextWrapper {
    private final Context context;

    public UpdateServiceBinder(Context context) {
        this.context = context;
    }

    @Override
    public void bindService(ServiceConnection connection) {
        Intent intent = new Intent(this.context, UpdateNotificationService.class);
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if needed while this
        // binding exists.
        this.context.bindService(intent, connection, 1);
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        this.context.unbindService(connection);
    }
}
