/*
 * Ways an order can be served, each with a numeric JSON code, a name string, and icons at two
 * sizes as Android resource ids. getTypeForChoice gives the types offered for selection, toWcfEnum
 * gives the wire code text, and getNameWithIcon draws the small icon before the name.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("EnumeratedConstantNamingConvention")
public enum OrderType {
    @SerializedName("1")
    DINE_IN(R.string.order_type_dine_in, R.drawable.ic_order_dine_in_18, R.drawable.ic_dine_in_bp_accent),
    @SerializedName("2")
    TAB(R.string.order_type_tab, R.drawable.ic_take_out_18, R.drawable.ic_dine_in_bp_accent),
    @SerializedName("3")
    TAKE_OUT(R.string.order_type_takeout, R.drawable.ic_take_out_18, R.drawable.ic_takout_order_24),
    @SerializedName("4")
    DELIVERY(R.string.order_type_delivery, R.drawable.ic_delivery_18, R.drawable.ic_delivery_order_24),
    @SerializedName("5")
    QUICK(R.string.order_type_quick, R.drawable.ic_take_out_18, R.drawable.ic_takout_order_24);

    /**
     * Captures the generic Set<OrderType> type for Gson, which type erasure would otherwise lose.
     */
    public static final Type SET_TYPE = new TypeToken<Set<OrderType>>() {
    }.getType();
    public final int nameRes;
    public final int iconRes18;
    public final int iconRes24;

    OrderType(int nameRes, int iconRes18, int iconRes24) {
        this.nameRes = nameRes;
        this.iconRes18 = iconRes18;
        this.iconRes24 = iconRes24;
    }

    /**
     * TAKE_OUT is always first, and TAB follows only when the flag is true.
     */
    public static List<OrderType> getTypeForChoice(boolean orderTypeTabEnabled) {
        // Each call returns a new list, so callers may change it without affecting later calls.
        List<OrderType> orderTypes = new ArrayList<>();
        orderTypes.add(TAKE_OUT);
        if (orderTypeTabEnabled) {
            orderTypes.add(TAB);
        }
        return orderTypes;
    }

    /**
     * Uses the same quote stripping as OrderStatus.toWcfEnum, e.g. DELIVERY gives 4.
     */
    public String toWcfEnum() {
        return JsonUtils.getCamelCaseGson().toJson(this).replaceAll("\"", "");
    }

    /**
     * Uses the same placeholder-and-ImageSpan layout as OrderStatus.getNameWithIcon, with the
     * 18-size icon; the bounds must be set or the icon is drawn with no size.
     */
    public SpannableString getNameWithIcon(Resources resources) {
        // TODO use some "transparent" char instead of \u00A0 ?
        SpannableString spannableString = new SpannableString("i\u00A0\u00A0" + resources.getString(this.nameRes));
        Drawable imageOrderType = resources.getDrawable(this.iconRes18);
        imageOrderType.setBounds(0, 0,
                imageOrderType.getIntrinsicWidth(), imageOrderType.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(imageOrderType, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
