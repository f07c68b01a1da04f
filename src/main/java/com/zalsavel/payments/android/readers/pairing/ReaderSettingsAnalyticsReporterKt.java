/*
 * Holds the string names for pairing analytics events: a domain and subdomain, page names for the
 * scanning, bonding and wizard screens, attribute keys, and action names. All are private static
 * final constants, so only code inside this class can refer to them by name.
 */
package com.zalsavel.payments.android.readers.pairing;

public final class ReaderSettingsAnalyticsReporterKt {
    /**
     * Domain, subdomain and page together give an event's location, e.g. CardReader, Pairing,
     * Bonding.
     */
    private static final String DOMAIN = "CardReader";
    private static final String SUBDOMAIN = "Pairing";
    private static final String PAGE_SCANNING = "Scanning";
    private static final String PAGE_BONDING = "Bonding";
    private static final String PAGE_WIZARD = "Wizard";

    /**
     * Attribute keys; the value of KEY_READER_IDENTIFIER is "readerType", so the sent key differs
     * from the constant's name.
     */
    private static final String KEY_COLOR = "color";
    private static final String KEY_POWER_STATE = "powerState";
    private static final String KEY_SDK_VERSION = "sdkVersion";
    private static final String KEY_NAME = "name";
    private static final String KEY_REASON = "reason";
    private static final String KEY_RSSI = "rssi";
    private static final String KEY_READER_IDENTIFIER = "readerType";
    private static final String KEY_SESSION_ID = "sessionId";

    /**
     * Action names start with Viewed, Clicked, Found or Exited; the bonding group includes
     * separate clicks for confirming on the phone and on the reader.
     */
    private static final String ACTION_BONDING_VIEWED_FINALIZING = "ViewedBondingFinalizing";
    private static final String ACTION_BONDING_VIEWED_FINISHED = "ViewedBondingFinished";
    private static final String ACTION_BONDING_VIEWED_FAILED = "ViewedBondingFailed";
    private static final String ACTION_BONDING_VIEWED_CONFIRM_CODE = "ViewedConfirmCode";
    private static final String ACTION_BONDING_VIEWED_ADVERT_STOP_NEEDED = "ViewedAdvertisingStopNeeded";
    private static final String ACTION_BONDING_VIEWED_STARTED = "ViewedBondingStarted";
    private static final String ACTION_BONDING_CLICKED_CONFIRM_CODE_ON_PHONE = "ClickedConfirmOnPhone";
    private static final String ACTION_BONDING_CLICKED_CONFIRM_CODE_ON_READER = "ClickedConfirmOnReader";
    private static final String ACTION_MODELS_VIEWED_WIZARD = "ViewedWizard";
    private static final String ACTION_SCANNING_VIEWED_SCANNING = "ViewedScanning";
    private static final String ACTION_SCANNING_CLICKED_START = "ClickedStartScanning";
    private static final String ACTION_SCANNING_FOUND_DEVICE = "FoundDevice";
    private static final String ACTION_SCANNING_EXITED_SCANNING = "ExitedScanning";

}
