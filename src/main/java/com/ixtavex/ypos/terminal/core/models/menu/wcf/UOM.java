/*
 * Lists the UOM values that Gson reads from the numeric strings in the SerializedName annotations,
 * each tied to a string resource for its shown name. getName looks that resource up through
 * DeviceUtils and lowercases it, so names follow the device's resources at call time. getNameSafe
 * covers a null UOM with a fixed English text, which RecipeItemCache.getFullName relies on.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

public enum UOM {
    /**
     * Gson matches the JSON string, not the constant name. A code with no entry here reads as
     * null, which RecipeItemCache.getUomSafe turns into Pcs.
     */
    @SerializedName("1")
    Oz(R.string.oz),

    @SerializedName("2")
    Ct(R.string.ct),

    @SerializedName("3")
    Lb(R.string.lb),

    @SerializedName("4")
    Ml(R.string.ml),

    @SerializedName("5")
    Ea(R.string.ea),

    @SerializedName("7")
    Ltr(R.string.ltr),

    @SerializedName("8")
    Gal(R.string.gal),

    @SerializedName("9")
    Qt(R.string.qt),

    @SerializedName("10")
    Pt(R.string.pt),

    @SerializedName("11")
    Yd(R.string.yd),

    @SerializedName("12")
    Grm(R.string.grm),

    @SerializedName("13")
    Doz(R.string.doz),

    @SerializedName("14")
    Kg(R.string.kg),

    @SerializedName("15")
    Sqft(R.string.sqft),

    @SerializedName("16")
    Sqyd(R.string.sqyd),

    @SerializedName("17")
    Mm(R.string.mm),

    @SerializedName("18")
    Cm(R.string.cm),

    @SerializedName("19")
    In(R.string.in),

    @SerializedName("20")
    Ft(R.string.ft),

    @SerializedName("21")
    Pcs(R.string.pcs),

    @SerializedName("22")
    Mg(R.string.mg),

    @SerializedName("23")
    Pck(R.string.uom_pck),

    @SerializedName("24")
    Prt(R.string.uom_prt),

    @SerializedName("25")
    Set(R.string.uom_set),

    @SerializedName("26")
    Btl(R.string.uom_btl),

    @SerializedName("27")
    Gls(R.string.uom_gls);

    private final int locResId;

    UOM(int locResId) {
        this.locResId = locResId;
    }

    public String getName() {
        // toLowerCase without a locale follows the device's default locale.
        return DeviceUtils.getString(locResId).toLowerCase();
    }

    public static String getNameSafe(UOM uom) {
        if (uom == null) {
            return "unknown uom";
        } else {
            return uom.getName();
        }
    }
}
