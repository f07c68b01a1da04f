/*
 * Points kinds that Gson reads and writes as codes 1, 2 and 3.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

public enum PointsType
{
    @SerializedName("1") Tenant,
    @SerializedName("2") Yuma,
    @SerializedName("3") Uds
}
