/*
 * Lists the kitchen readiness states of an order and ties each one to Android resources for its
 * label, a 30-size icon, a 24-size icon and a color. Gson reads and writes each state as the
 * quoted string given in its @SerializedName, "1" to "5". PREPARING and ASSEMBLING reuse the
 * in-progress color.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;

public enum ReadyStatus {
    //region Constants
    @SerializedName("1") NEW(R.string.order_status_new, R.drawable.ic_status_new_30, R.drawable.ic_status_new_24, R.color.kitchen_new),
    @SerializedName("2") IN_PROGRESS(R.string.order_status_in_progress, R.drawable.ic_status_in_progress_30, R.drawable.ic_status_in_progress_24, R.color.kitchen_in_progress),
    @SerializedName("3") DONE(R.string.order_status_done, R.drawable.ic_status_ready_30, R.drawable.ic_status_ready_24, R.color.kitchen_done),
    @SerializedName("4") PREPARING(R.string.order_status_preparing, R.drawable.ic_status_preparing_30, R.drawable.ic_status_preparing_24, R.color.kitchen_in_progress),
    @SerializedName("5") ASSEMBLING(R.string.order_status_assembling, R.drawable.ic_status_assembling_30, R.drawable.ic_status_assembling_24, R.color.kitchen_in_progress);
    //endregion

    //region Public Fields
    public final int locResId;
    public final int icon30ResId;
    public final int icon24ResId;
    /**
     * Unlike the other fields this one is not final. Each constant is a single shared instance, so
     * any reassignment changes the color for every user of that state.
     */
    public int colorResId;
    //endregion

    //region Constructors
    ReadyStatus(int locResId, int iconResId, int smallerIconResId, int colorRestRes) {
        this.locResId = locResId;
        this.icon30ResId = iconResId;
        this.icon24ResId = smallerIconResId;
        colorResId = colorRestRes;
    }
    //endregion

    //region Public Methods
    public String toWcfEnum() {
        // Serializes the constant with the camel-case Gson, which gives a JSON string literal,
        // then strips every double quote so that only the bare value is returned.
        return JsonUtils.getCamelCaseGson().toJson(this).replaceAll("\"", "");
    }
    //endregion
}
