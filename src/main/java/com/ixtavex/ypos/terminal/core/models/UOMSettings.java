/*
 * Default and enabled units of measure; the JSON key Default binds to defaultt because default is
 * a Java keyword.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;

import java.util.List;

public class UOMSettings {
    @SerializedName("Default")
    public UOM defaultt;
    public List<UOM> enabled;
}
