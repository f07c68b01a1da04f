/*
 * Interface for binding and unbinding a service through a given ServiceConnection.
 */
package com.zalsavel.payments.android.readers.update;

import android.content.ServiceConnection;

public interface ContextWrapper {

    void bindService(ServiceConnection connection);

    void unbindService(ServiceConnection connection);
}
