package com.ixtavex.ypos.terminal.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The request codes of the activities the app starts for a result, a generator for more, and the
 * names shown for items that have none.
 */
public final class RequestCodes {

    public static final int CHECKOUT = 101;
    public static final int PAYMENT = 102;
    public static final int REFUND = 103;
    public static final int PAY_ORDER = 104;
    public static final int REQUEST_COMPLETE_ORDER = 105;
    public static final int TIPS_ADJUST = 106;
    public static final int LOCATION_PERMISSION = 107;
    /** The runtime-permission requests of PermissionHelper. */
    public static final int PERMISSIONS = 108;
    public static final int ATOL_SETTINGS = 201;
    public static final int ESC_POS_SETTINGS_REQUEST = 202;
    public static final int INDIA_MATE_PRINTER = 203;
    public static final int INDIA_MATE_SETTINGS = 204;
    public static final int LOGCAT_ALERT_SETTINGS = 205;
    public static final int PAYMENTSENSE_SETTINGS = 206;
    public static final int REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_PAYMENT = 301;
    public static final int REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_REFUND = 302;
    public static final int REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_PAYMENT = 303;
    public static final int REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_REFUND = 304;
    public static final int REQUEST_CODE_BELVINO_PIN_PAD_ADJUST_TIPS = 305;

    public static final String NO_NAME = "-";
    public static final String NAMELESS_ITEM = NO_NAME;
    public static final String DEFAULT_NAME = NO_NAME;

    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /** A request code no other caller has. */
    public static int next() {
        return nextCode.incrementAndGet();
    }

    public static int nextCode() {
        return next();
    }

    /** The settings screens of the Z1 and N5 pin pads hand their result back under these codes. */
    public static final int Z1_PIN_PAD_SETTINGS = 207;
    public static final int N5_SETTINGS = 208;
}
