/*
 * Gson-mapped address part: its human-readable name plus the type tags that classify it.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddressComponent {

    @SerializedName("long_name")
    public String longName;

    @SerializedName("types")
    public List<ComponentType> types;
}
