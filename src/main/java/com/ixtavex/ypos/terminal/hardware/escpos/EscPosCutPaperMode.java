/*
 * Lists the paper-cut options a printer setting can hold, kept in Gson under the same names as the
 * constants. Each constant carries the string resource id of its display label. EscPosConnection
 * sends a three-byte Star command for each STAR_ value and a two-byte default cut for NORMAL, so
 * adding a constant without a case there gives it the default cut.
 */
package com.ixtavex.ypos.terminal.hardware.escpos;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;

public enum EscPosCutPaperMode {
    @SerializedName(value = "NORMAL") NORMAL(R.string.cut_paper_mode_normal),
    @SerializedName(value = "STAR_FULL_CUT") STAR_FULL_CUT(R.string.cut_paper_mode_star_full_cut),
    @SerializedName(value = "STAR_PARTIAL_CUT") STAR_PARTIAL_CUT(R.string.cut_paper_mode_star_partial_cut),
    @SerializedName(value = "STAR_FULL_CUT_ALT") STAR_FULL_CUT_ALT(R.string.cut_paper_mode_star_full_cut_alt),
    @SerializedName(value = "STAR_PARTIAL_CUT_ALT") STAR_PARTIAL_CUT_ALT(R.string.cut_paper_mode_star_partial_cut_alt),
    @SerializedName(value = "STAR_FULL_CUT_2") STAR_FULL_CUT_2(R.string.cut_paper_mode_star_full_cut_2),
    @SerializedName(value = "STAR_PARTIAL_CUT_2") STAR_PARTIAL_CUT_2(R.string.cut_paper_mode_star_partial_cut_2),
    @SerializedName(value = "STAR_FULL_CUT_ALT_2") STAR_FULL_CUT_ALT_2(R.string.cut_paper_mode_star_full_cut_alt_2),
    @SerializedName(value = "STAR_PARTIAL_CUT_ALT_2") STAR_PARTIAL_CUT_ALT_2(R.string.cut_paper_mode_star_partial_cut_alt_2);

    public final int nameResId;

    EscPosCutPaperMode(int nameResId) {
        this.nameResId = nameResId;
    }
}
