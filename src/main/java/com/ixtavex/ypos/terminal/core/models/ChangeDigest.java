/*
 * Request for changes since a given date, limited to a list of store ids.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.util.Collection;
import java.util.Collections;

import org.joda.time.DateTime;

public class ChangeDigest {

    // @formatter:off
    public DateTime            lastDateUpdate;
    public Collection<String>  storeIds;
    // @formatter:on

    public static ChangeDigest from(final OrdersFilter iFilter, final DateTime iLastUpdDate) {
        // A null filter or a null store list gives an empty list, so storeIds is not null after
        // this; otherwise the filter's own collection is shared, not copied.
        ChangeDigest digest = new ChangeDigest();
        digest.lastDateUpdate = iLastUpdDate;
        if ((iFilter == null) || (iFilter.storeIds == null)) {
            digest.storeIds = Collections.emptyList();
        } else {
            digest.storeIds = iFilter.storeIds;
        }
        return digest;
    }
}
