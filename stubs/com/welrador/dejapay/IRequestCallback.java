// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay;

import com.welrador.dejapay.exception.DejavooThrowable;

/** The answer to one terminal request: a parsed reply or the failure. */
public interface IRequestCallback<T> {

    void onResponse(T response);

    void onError(DejavooThrowable throwable);
}
