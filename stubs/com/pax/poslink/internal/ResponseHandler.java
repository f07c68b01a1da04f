// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.internal;

/** Reads the fields of one kind of reply. */
public interface ResponseHandler<T> {
    int handle(String transCode, String[] rspData, T response);
}
