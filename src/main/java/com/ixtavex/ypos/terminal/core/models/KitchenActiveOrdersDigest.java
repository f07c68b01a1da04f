/*
 * Holds a dated digest of kitchen order ids that were added, updated or deleted, and reports which
 * ids changed. The getters replace null lists with empty ones in place, so later reads of those
 * fields see empty lists instead of null.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class KitchenActiveOrdersDigest {

	public DateTime digestDate;
	public List<String> addedItems;
	public List<String> updatedItems;
	public List<String> deletedItems;

	/**
	 * Merges the three lists into one set, so an id found in several lists appears once; added
	 * [a], updated [a, b] and deleted [c] give {a, b, c}.
	 */
	public Set<String> getChangedOrderIds() {
		if (addedItems == null) {
			addedItems = Collections.emptyList();
		}
		if (updatedItems == null) {
			updatedItems = Collections.emptyList();
		}
		if (deletedItems == null) {
			deletedItems = Collections.emptyList();
		}
		// The initial size counts only added and updated ids; deleted ids still fit because
		// HashSet grows as needed.
		Set<String> result = new HashSet<>(addedItems.size() + updatedItems.size());
		result.addAll(addedItems);
		result.addAll(updatedItems);
		result.addAll(deletedItems);
		return result;
	}

	/**
	 * Returns a digest whose date and lists are all null.
	 */
	public static KitchenActiveOrdersDigest empty() {
		return new KitchenActiveOrdersDigest();
	}

	/**
	 * Unlike empty(), this also gives the response a fresh ServerInfo, so both its value and its
	 * serverInfo are non-null.
	 */
	public static BaseResponse<KitchenActiveOrdersDigest> emptyResponse() {
		BaseResponse<KitchenActiveOrdersDigest> result = new BaseResponse<>();
		result.value = new KitchenActiveOrdersDigest();
		result.serverInfo = new BaseResponse.ServerInfo();
		return result;
	}

    /**
     * Copies the deleted ids into a new set, which drops duplicates.
     */
    public Set<String> getDeletedOrderIds() {
        if (deletedItems == null) {
           deletedItems = Collections.emptyList();
        }
        return new HashSet<>(deletedItems);
    }
}
