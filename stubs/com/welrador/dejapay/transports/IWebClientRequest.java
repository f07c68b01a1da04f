// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay.transports;

/** One web request task; it runs once, and may be cancelled. */
public interface IWebClientRequest<T> extends ICancelable {

    void execute(IWebCallback<WebResponse<T>> callback);
}
