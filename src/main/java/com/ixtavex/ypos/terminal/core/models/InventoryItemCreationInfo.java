/*
 * Holds the lookup lists and unit settings used when an inventory item is being created; the JSON
 * key UOMSettings fills uomSettings.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InventoryItemCreationInfo {

    public List<InventoryEntity> inventoryCategories;
    public List<InventoryEntity> menuCategories;
    @SerializedName(value = "UOMSettings")
    public UOMSettings uomSettings;
}
