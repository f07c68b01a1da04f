/*
 * Lifecycle statuses of an order. Each constant carries its numeric code, which matches its
 * @SerializedName JSON code, plus a name string and icons at two sizes as Android resource ids.
 * toWcfEnum turns a status into its wire code text, and getNameWithIcon builds a label with the
 * small icon drawn in front of the name.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;

import java.lang.reflect.Type;
import java.util.Set;

@SuppressWarnings("EnumeratedConstantNamingConvention")
public enum OrderStatus {
    @SerializedName("0")
    DRAFT(0, R.drawable.ic_status_draft, R.drawable.ic_status_draft_24, R.string.order_status_draft),
    @SerializedName("1")
    NEW(1, R.drawable.ic_status_new_16, R.drawable.ic_status_new_24, R.string.order_status_new),
    @SerializedName("2")
    ON_HOLD(2, R.drawable.ic_status_on_hold, R.drawable.ic_status_on_hold_24, R.string.order_status_on_hold),
    @SerializedName("3")
    CHANGED(3, R.drawable.ic_status_changed, R.drawable.ic_status_changed_24, R.string.order_status_changed),
    @SerializedName("4")
    CONFIRMED(4, R.drawable.ic_status_confirmed, R.drawable.ic_status_confirmed_24, R.string.order_status_confirmed),
    @SerializedName("5")
    IN_PROGRESS(5, R.drawable.ic_staus_in_progress, R.drawable.ic_status_in_progress_24, R.string.order_status_in_progress),
    @SerializedName("6")
    PREPARED(6, R.drawable.ic_status_ready, R.drawable.ic_status_ready_24, R.string.order_status_done),
    @SerializedName("7")
    ASSIGN_TO_DRIVER(7, R.drawable.ic_status_assigned, R.drawable.ic_status_assigned_24, R.string.order_status_assign_driver),
    @SerializedName("8")
    ON_DELIVERY(8, R.drawable.ic_status_on_delivery, R.drawable.ic_staus_on_delivery_24, R.string.order_status_delivery),
    @SerializedName("9")
    DELIVERED(9, R.drawable.ic_status_delivered, R.drawable.ic_status_delivered_24, R.string.order_status_delivered),
    @SerializedName("10")
    CANCELED(10, R.drawable.ic_status_canceled, R.drawable.ic_status_canceled_24, R.string.order_status_canceled),
    @SerializedName("11")
    CLOSED(11, R.drawable.ic_status_closed, R.drawable.ic_status_canceled_24, R.string.order_status_closed),
    @SerializedName("12")
    VOID(12, R.drawable.ic_status_void, R.drawable.ic_status_void_24, R.string.order_status_void),
    @SerializedName("13")
    PREPARING(13, R.drawable.ic_status_preparing_16, R.drawable.ic_status_preparing_24, R.string.order_status_preparing),
    @SerializedName("14")
    ASSEMBLING(14, R.drawable.ic_status_assembling_16, R.drawable.ic_status_assembling_24, R.string.order_status_assembling),
    ;

    /**
     * The anonymous TypeToken subclass keeps the generic Set<OrderStatus> type at run time, which
     * Gson needs to deserialise a set of statuses despite type erasure.
     */
    public static final Type SET_TYPE = new TypeToken<Set<OrderStatus>>() {
    }.getType();
    private final int value;
    private final int nameRes;
    private final int icon18Res;
    private final int icon24Res;

    /**
     * The argument order is value, 18-size icon, 24-size icon, then name, which differs from the
     * field declarations; new constants must follow the argument order.
     */
    OrderStatus(int value, int icon18Res, int icon24Res, int nameRes) {
        this.value = value;
        this.icon18Res = icon18Res;
        this.icon24Res = icon24Res;
        this.nameRes = nameRes;
    }

    public int getValue() {
        return value;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getIcon18Res() {
        return icon18Res;
    }

    public int getIcon24Res() {
        return icon24Res;
    }

    public String toWcfEnum() {
        return JsonUtils.getCamelCaseGson().toJson(this).replaceAll("\"", "");
    }


    /**
     * The name is prefixed with a placeholder character and two non-breaking spaces. An ImageSpan
     * over [0, 1) draws the icon in place of the placeholder, and the non-breaking spaces keep a
     * gap that cannot split across lines.
     */
    public CharSequence getNameWithIcon(Resources resources) {
        // the leading "i" is replaced by the icon span
        SpannableString spannableString = new SpannableString("i\u00A0\u00A0" + resources.getString(getNameRes()));
        Drawable ic = resources.getDrawable(getIcon18Res());
        // An ImageSpan draws its drawable within the drawable's bounds, so the bounds are set to
        // its intrinsic size; without this the icon would have empty bounds.
        ic.setBounds(0, 0, ic.getIntrinsicWidth(), ic.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(ic, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
