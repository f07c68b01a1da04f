/*
 * Lets code take the socket from any socket-bearing transport state alike.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

interface SocketHolder {
    PinpadSocket getSocket();
}
