// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.internal;

/** Appends the fields of one kind of request. */
public interface RequestPacker<T> {
    int fill(T request, StringBuilder builder);
}
