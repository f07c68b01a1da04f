/*
 * Names, as constants, the category, page, action and payload-key strings of the card-reader
 * analytics events. Each value matches a literal that AnalyticsReporterImpl passes to
 * dispatchEvent or puts into the JSON payload.
 */
package com.zalsavel.payments.android.sdk.analytics;

public final class InternalAnalyticsReporterKt {
    private final static String DOMAIN_CARD_READER = "CardReader";
    private final static String SUB_DOMAIN_PAIRING = "Pairing";
    private final static String SUB_DOMAIN_SETTINGS = "Settings";
    private final static String PAGE_READER_DETAILS = "ReaderDetails";
    private final static String PAGE_READER_LIST = "ReaderList";
    private final static String PAGE_WIZARD = "Wizard";
    private final static String PAGE_FORGET_POPUP = "ForgetPopup";
    private final static String ACTION_VIEWED_READER_DETAILS = "ViewedReaderDetails";
    private final static String ACTION_VIEWED_READER_LIST = "ViewedReaderList";
    private final static String ACTION_CLICKED_BUY_READER = "ClickedBuyReader";
    private final static String ACTION_VIEWED_FORGET_POPUP = "ViewedForgetPopup";
    /**
     * Holds ClickedForgetReader, the action sent when the forget button in the forget popup is
     * pressed.
     */
    private final static String ACTION_CLICKED_FORGET_POPUP = "ClickedForgetReader";
    private final static String KEY_READER_COUNT = "readersCount";
    private final static String KEY_SDK_VERSION = "sdkVersion";
    private final static String KEY_READER_TYPE = "readerType";
    private final static String KEY_CONNECTION_STATE = "connectionState";
    private final static String KEY_SERIAL_NUMBER = "serialNumber";
}
