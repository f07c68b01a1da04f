/*
 * Modifier kinds, which Gson serializes as the JSON strings "1" and "2".
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

public enum ModifierType {
    @SerializedName(value = "1")
    COMMON_MODIFIER,
    @SerializedName(value = "2")
    RELATED_MODIFIER
}
