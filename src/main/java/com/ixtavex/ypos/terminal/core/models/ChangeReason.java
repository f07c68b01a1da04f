/*
 * A change reason with a name, description, settings bits and internal type. getLocalizedName
 * swaps two reserved names for localized text, and shouldBeHidden flags a third reserved name.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

public class ChangeReason {

    private static final String     LOG_TAG                              = "ChangeReason";

    // @formatter:off
    public static final int         EXPENDITURE                          = 2;
    public static final int         INCOME                               = 1;
    public static final int         FINANCES                             = 16;
    public static final int         CASH_DRAWER                          = 4;
    public static final int         INVENTORY                            = 8;
    public static final int         TRANSFER                             = 32;

    // @formatter:off
    public String                   name;
    // @formatter:on
    public String                   reasonId;
    public String                   description;
    public int                      bitSettings;
    public InternalReasonType       internalReasonType;

    // @formatter:on

    public String getLocalizedName() {
        // Only these two exact names are translated; any other name, including null, is returned
        // as it is.
        if ("__TransferCashIn__".equals(name)) {
            return DeviceUtils.getString(R.string.transfer_cash_in);
        }
        if ("__TransferCashOut__".equals(name)) {
            return DeviceUtils.getString(R.string.transfer_cash_out);
        }
        return name;
    }

    /**
     * True only for the exact name "__Cashing__"; a null name is not hidden.
     */
    public boolean shouldBeHidden() {
        return "__Cashing__".equals(name);
    }

    public enum InternalReasonType {
        // @formatter:off
        @SerializedName("1")   TransferCashIn,
        @SerializedName("2")   TransferCashOut,
        @SerializedName("3")   CashDrawerAdmission
        // @formatter:on
    }
}
