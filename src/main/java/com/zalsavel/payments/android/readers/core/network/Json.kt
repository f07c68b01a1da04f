package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationData
import com.zalsavel.payments.android.core.toHexString

import org.json.JSONArray
import org.json.JSONObject

/**
 * Named command keys
 */
const val KEY_NAMED_COMMAND_COMMANDS = "COMMANDS"
const val KEY_NAMED_COMMAND_BLOCKS = "NAMED_COMMAND_BLOCKS"

/*
 * Named command definitions
 */
const val NAMED_COMMAND_CAPTURE_GRATUITY = "CAPTURE_GRATUITY"
const val NAMED_COMMAND_INIT_TRANSACTION = "INIT_TRANSACTION"
/**
 * Only the string value reaches the JSON; the constant name can change without changing the
 * payload.
 */
const val NAMED_COMMAND_INIT_EMV_TRANSACTION = "START_EMV_TRANSACTION"
const val NAMED_COMMAND_INIT_CONTACTLESS_TRANSACTION = "START_CONTACTLESS_TRANSACTION"
const val NAMED_COMMAND_PRESENT_CARD_MESSAGE = "INSERT_OR_SWIPE_CARD"
const val NAMED_COMMAND_CONFIGURATION = "CONFIGURATION"
/**
 * Same string as KEY_DESCRIPTORS_RESPONSE; they are separate constants, so editing one leaves the
 * other as is.
 */
const val NAMED_COMMAND_FETCH_DESCRIPTORS = "DESCRIPTORS_RESPONSE"
const val NAMED_COMMAND_SOFTWARE_UPDATE = "SOFTWARE_UPDATE"
const val NAMED_COMMAND_RESET_DEVICE = "RESET_DEVICE"

/*
 * Payload attributes
 */
const val KEY_PAYLOAD = "PAYLOAD"
/**
 * Differs from KEY_COMMANDS only by the trailing S; mixing them up writes a different key.
 */
const val KEY_COMMAND = "EMV_COMMAND"
const val KEY_COMMANDS = "EMV_COMMANDS"

/**
 * Keys used in request/response data
 */
private const val KEY_UNIQUE_DEVICE_ID = "UNIQUE_DEVICE_ID"
/**
 * Unlike most keys here this one is camelCase; its value is the nested object from toJSON.
 */
private const val KEY_GPS_COORDINATES = "gpsCoordinates"
const val KEY_PAYMENT_AMOUNT = "AMOUNT"
const val KEY_REFERENCE_NUMBER = "REFERENCE_NUMBER"
const val KEY_MASKED_PAN = "MASKED_PAN"
const val KEY_APPLICATION_IDENTIFIER = "APPLICATION_IDENTIFIER"
const val KEY_APPLICATION_NAME = "APPLICATION_NAME"
const val KEY_LAST_RECEIPT_EMAIL = "LAST_RECEIPT_EMAIL"
const val KEY_LAST_RECEIPT_PHONE_NUMBER = "LAST_RECEIPT_PHONE_NUMBER"
const val KEY_LAST_RECEIPT_COUNTRY_CODE = "LAST_RECEIPT_COUNTRY_CODE"
const val KEY_READER_IDENTIFIER = "READER_IDENTIFIER"
const val KEY_READER_SERIAL_NUMBER = "READER_SERIAL_NUMBER"
const val KEY_CONVERSATION_CONTEXT = "CONVERSATION_CONTEXT"
/**
 * The key string is the bare "RESULT", with no REFUND prefix.
 */
const val KEY_REFUND_RESULT = "RESULT"
const val KEY_REFUND_AMOUNT = "REFUND_AMOUNT"
const val KEY_SWIPE_DATA = "SWIPE_DATA"
const val KEY_PIN_BYPASS_SUPPORT = "SUPPORTS_PIN_BYPASS"
const val KEY_CARD_PAYMENT_UUID = "CARD_PAYMENT_UUID"
const val KEY_REVERSAL_REASON = "REVERSAL_REASON"
const val KEY_CHIP_LOCAL_SCHEME_AGREEMENT_TITLE = "CHIP_LOCAL_SCHEME_AGREEMENT_TITLE"
const val KEY_CHIP_LOCAL_SCHEME_AGREEMENT_BODY = "CHIP_LOCAL_SCHEME_AGREEMENT_BODY"
const val KEY_CHIP_LOCAL_SCHEME_AGREEMENT_LINK_TEXT = "CHIP_LOCAL_SCHEME_AGREEMENT_LINK_TEXT"
const val KEY_ERROR_MESSAGE_TITLE_TEXT_KEY = "ERROR_MESSAGE_TITLE_TEXT_KEY"
const val KEY_ERROR_MESSAGE_BODY_TEXT_KEY = "ERROR_MESSAGE_BODY_TEXT_KEY"
const val KEY_GRATUITY_TYPE = "GRATUITY_TYPE"
const val KEY_GRATUITY_MIN_PA = "GRATUITY_MIN_PA_VERSION"
const val KEY_INSTALLMENT_CONFIG = "INSTALLMENT_CONFIG"
const val KEY_INSTALLMENT_OPTIONS = "OPTIONS"
/**
 * Distinct from KEY_NR_OF_INSTALLMENTS below; the two strings are different keys.
 */
const val KEY_NR_INSTALLMENTS = "NR_INSTALLMENTS"
const val KEY_INSTALLMENT_AMOUNT = "INSTALLMENT_AMOUNT"
const val KEY_INSTALLMENT_MIN_AMOUNT = "MIN_AMOUNT"
const val KEY_NR_OF_INSTALLMENTS = "NR_OF_INSTALLMENTS"
const val KEY_RESPONSE_PAYLOADS = "RESPONSE_PAYLOADS"
const val KEY_DESCRIPTORS_RESPONSE = "DESCRIPTORS_RESPONSE"
const val KEY_RESPONSE_CODE = "RESPONSE_CODE"
const val KEY_EMV_CONVERSATION_RESULT = "EMV_CONVERSATION_RESULT"
const val KEY_AUTHORIZATION_CODE = "AUTHORIZATION_CODE"
const val KEY_TSI = "TSI"
const val KEY_TVR = "TVR"
const val KEY_CARD_ISSUING_BANK = "CARD_ISSUING_BANK"
const val KEY_CARDHOLDER_NAME = "CARDHOLDER_NAME"
const val KEY_CARD_TYPE = "CARD_TYPE"
const val KEY_MX_CARD_TYPE = "MX_CARD_TYPE"
const val KEY_MX_FIID = "MX_FIID"
const val KEY_CARD_LAST_DIGITS = "CARD_LAST_DIGITS"
const val KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE"
const val KEY_ACCOUNT_TYPE_SELECTION = "ACCOUNT_TYPE_SELECTION"
const val ACCOUNT_TYPE_CREDIT = "CREDIT"
const val ACCOUNT_TYPE_DEBIT = "DEBIT"
const val KEY_CARD_HASH = "CARD_HASH"
const val KEY_CARD_PAYMENT_ENTRY_MODE = "CARD_PAYMENT_ENTRY_MODE"
const val KEY_SIGNATURE_REQUIRED = "SIGNATURE_REQUIRED"
const val KEY_SIGNATURE_POINTS = "SIGNATURE_POINTS"
const val KEY_EMV_PROTOCOL_STATE = "EMV_PROTOCOL_STATE"
const val KEY_SOFTWARE_UPDATE = "READER_SOFTWARE_UPDATE"
const val KEY_REFERENCES = "REFERENCES"
/*
 * Emv protocol states
 */
const val EMV_STATE_COMMUNICATION_FINISHED = "COMMUNICATION_FINISHED"
const val EMV_STATE_ISSUE_READER_COMMAND = "ISSUE_READER_COMMAND"
const val EMV_STATE_READY_TO_ISSUE_COMMAND = "READY_TO_ISSUE_COMMAND"
const val EMV_STATE_RESPONSE_FROM_READER = "RESPONSE_FROM_READER"
/*
 * Emv result
 */
const val EMV_RESULT_TRANSACTION_APPROVED = "TRANSACTION_APPROVED"
/**
 * Reference keys
 */
const val KEY_REFERENCES_LOCAL_TRANSACTION_UUID = "localUUID"
/**
 * Reference keys are camelCase, unlike the upper-case payload keys, and JSONObject keys are
 * case-sensitive.
 */
const val KEY_REFERENCES_GRATUTITY_AMOUNT = "gratuityAmount"
const val KEY_REFERENCES_API_REFERENCE = "apiReference"
const val KEY_REFERENCES_READER_SOFTWARE_VERSION = "readerSwVersion"
const val KEY_REFERENCES_SHOPPING_CART = "shoppingCartUUID"

/*
 * Card Payment Info keys
 */
const val KEY_CARD_PAYMENT_INFO_AMOUNT = "amount"
const val KEY_CARD_PAYMENT_INFO_IS_REFUNDABLE = "isRefundable"
const val KEY_CARD_PAYMENT_INFO_REFERENCE_NUMBER = "referenceNumber"
const val KEY_CARD_PAYMENT_INFO_CARD_HASH = "cardHash"
const val KEY_CARD_PAYMENT_INFO_CARD_LAST_4_DIGITS = "panLastDigits"
const val KEY_CARD_PAYMENT_INFO_ENTRY_MODE = "cardPaymentEntryMode"
const val KEY_CARD_PAYMENT_INFO_CARD_PAYMENT_UUID = "cardPaymentUUID"
const val KEY_CARD_PAYMENT_INFO_CARD_TYPE = "cardType"
const val KEY_CARD_PAYMENT_INFO_APPLICATION_NAME = "applicationName"
const val KEY_CARD_PAYMENT_INFO_APPLICATION_IDENTIFIER = "applicationIdentifier"
const val KEY_CARD_PAYMENT_INFO_DATE = "date"

/**
 * Currency and location keys
 */
const val KEY_NEW_CURRENCY = "currency"
/**
 * Used only inside the object built by toJSON under gpsCoordinates.
 */
private const val KEY_NEW_LONGITUDE = "longitude"
private const val KEY_NEW_LATITUDE = "latitude"
private const val KEY_ACCURACY_METERS = "accuracyMeters"

/**
 * Device & app specific details
 */
private const val KEY_DEVICE_MODEL = "DEVICE_MODEL"
private const val KEY_DEVICE_LOCALE = "DEVICE_LOCALE"
private const val KEY_DEVICE_NAME = "DEVICE_NAME"
private const val KEY_APP_VERSION = "APP_VERSION"
private const val KEY_SDK_VERSION = "SDK_VERSION"
private const val KEY_APP_LANGUAGE = "APP_LANGUAGE"
private const val KEY_DEVICE_PLATFORM = "DEVICE_PLATFORM"
private const val ANDROID_DEVICE_PLATFORM_ID = "ANDROID"
private const val KEY_APP_ID = "APP_ID"

/**
 * Method in charge of putting platform info into the Json object
 * @param json instance of [JSONObject] object.
 * @param platformInfo instance [PlatformInfo].
 */
fun putPlatformInfo(json: JSONObject, platformInfo: PlatformInfo) {
    // putOpt drops null values, so missing platform fields are omitted rather than sent as JSON
    // null. DEVICE_PLATFORM is always "ANDROID".
    json.putOpt(KEY_DEVICE_PLATFORM, ANDROID_DEVICE_PLATFORM_ID)
    json.putOpt(KEY_DEVICE_NAME, platformInfo.deviceName)
    json.putOpt(KEY_DEVICE_MODEL, platformInfo.deviceModel)
    json.putOpt(KEY_DEVICE_LOCALE, platformInfo.deviceLocale)
    // APP_LANGUAGE carries the same deviceLocale value as DEVICE_LOCALE.
    json.putOpt(KEY_APP_LANGUAGE, platformInfo.deviceLocale)
}

/**
 * Method in charge of putting sdk info into the Json object
 * @param json instance of [JSONObject] object.
 * @param appInfo instance [AppInfo].
 */
fun putSdkInfo(json: JSONObject, appInfo: AppInfo) {
    // Null app fields are left out of the object, not written as null.
    json.putOpt(KEY_APP_ID, appInfo.appId)
    json.putOpt(KEY_SDK_VERSION, appInfo.sdkVersion)
    json.putOpt(KEY_UNIQUE_DEVICE_ID, appInfo.deviceId)
}

/**
 * Method in charge of putting the last Location into the Json object
 * @param json instance of [JSONObject] object.
 * @param lastLocation instance [LocationData]
 */
fun putLastLocation(json: JSONObject, lastLocation: LocationData?) {
    // A null location leaves gpsCoordinates out entirely, since putOpt skips null values;
    // otherwise the key holds a nested object with longitude, latitude and accuracyMeters.
    json.putOpt(KEY_GPS_COORDINATES, lastLocation?.let { toJSON(lastLocation) })
}

/**
 * Method in charge of putting any buffer as HEX string into the Json object
 * @param json instance of [JSONObject] object.
 * @param path in the json object
 * @param buffer The content to add
 */
fun putBuffer(json: JSONObject, path: String, buffer: ByteArray) {
    // put, not putOpt: any value already at path is replaced.
    json.put(path, buffer.toHexString())
}

/**
 * Method in charge of putting a list of buffers as an array of HEX strings
 * @param json instance of [JSONObject] object.
 * @param path in the json object
 * @param buffers The content to add
 */
fun putBuffer(json: JSONObject, path: String, buffers: List<ByteArray>) {
    // An empty list still writes the key with an empty array. JSONArray.put returns the same
    // array, so the reassignment keeps a single array.
    var arr = JSONArray()
    for (b in buffers) {
        arr = arr.put(b.toHexString())
    }
    // Hex strings keep the order of the input list.
    json.put(path, arr)
}

/**
 * Converts a [LocationData] instance to Json format.
 *
 * @param location instance of [LocationData]
 *
 * @return the Location as Json
 */
private fun toJSON(location: LocationData): JSONObject {
    // Each field goes through putOpt, so a null value is left out of the nested object.
    return JSONObject().apply {
        putOpt(KEY_NEW_LONGITUDE, location.longitude)
        putOpt(KEY_NEW_LATITUDE, location.latitude)
        putOpt(KEY_ACCURACY_METERS, location.accuracy)
    }
}
