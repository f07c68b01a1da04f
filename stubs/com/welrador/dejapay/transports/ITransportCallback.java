// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay.transports;

import com.welrador.dejapay.exception.DejavooThrowable;

/** The raw SPIn reply of one packet, or the failure. */
public interface ITransportCallback {

    void onResponse(String response);

    void onError(DejavooThrowable throwable);
}
