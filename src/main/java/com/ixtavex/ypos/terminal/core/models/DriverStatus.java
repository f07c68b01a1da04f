/*
 * Driver states read from JSON as "1" to "4", each pairing a colored circle drawable with a
 * localized label resource.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;

public enum DriverStatus {
    @SerializedName(value = "1") IN_DELIVERY(R.drawable.red_circle_12, R.string.in_delivery),
    @SerializedName(value = "2") IN_STORE(R.drawable.green_circle_12, R.string.in_store),
    @SerializedName(value = "3") OUT_OF_ORDER(R.drawable.blue_circle_12, R.string.out_of_orders),
    @SerializedName(value = "4") PAUSE(R.drawable.darkgrey_circle_12, R.string.paused),
    ;

    public final int circleResId;
    public final int locResId;

    DriverStatus(final int circleResId, final int locResId) {
        this.circleResId = circleResId;
        this.locResId    = locResId;
    }
}
