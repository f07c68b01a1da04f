/*
 * Server digest of the active orders added, updated and deleted since digestDate. emptyResponse
 * and empty give blank results whose lists are all null, and getChangedIds merges the three lists
 * into one set of ids.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Value object for changed ids.
 * All changes (added, updated and deleted) are merged together by getChangedIds.
 *
 */
public class ChangedActiveOrdersDigest {

    // @formatter:off
    public List<String> deletedItems;
    public List<String> addedItems;
    public List<String> updatedItems;
    public DateTime     digestDate;
    // @formatter:on

    public ChangedActiveOrdersDigest() { }

    public static BaseResponse<ChangedActiveOrdersDigest> emptyResponse() {
        final BaseResponse<ChangedActiveOrdersDigest> result = new BaseResponse<>();
        result.value = new ChangedActiveOrdersDigest();
        result.serverInfo = new BaseResponse.ServerInfo();
        return result;
    }

    public static ChangedActiveOrdersDigest empty() {
        return new ChangedActiveOrdersDigest();
    }

    /**
     * Null lists are replaced with empty lists in the fields themselves, so later reads of this
     * object see empty lists instead of null.
     */
    public Set<String> getChangedIds() {
        if (addedItems == null) {
            addedItems = Collections.emptyList();
        }
        if (updatedItems == null) {
            updatedItems = Collections.emptyList();
        }
        if (deletedItems == null) {
            deletedItems = Collections.emptyList();
        }

        // The set removes duplicates: for example, an id listed in both addedItems and
        // updatedItems appears once.
        final Set<String> changedIds = new HashSet<>(addedItems.size() + updatedItems.size());
        // Deleted ids are included as well
        changedIds.addAll(addedItems);
        changedIds.addAll(updatedItems);
        changedIds.addAll(deletedItems);
        return changedIds;
    }

}
