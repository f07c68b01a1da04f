@file:JvmName("ResponseKt")

package com.zalsavel.payments.android.payment.network

import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionReferenceImpl
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.network.Response
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The reader commands the back-end issues, run under its conversation context. */
class TransactionCommandsPayload(val context: String, val commands: List<ParametrisedCommand>)

/** A decline: translation keys of its title and text. */
class TransactionDeclinedPayload(val title: String, val description: String)

/** The value under key as text, or null when the key is absent or null. */
@Throws(JSONException::class)
fun getStringOrNull(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.getString(key)

/** Reads an RFC 3339 time stamp, with or without fractions of a second; null when it is none. */
fun toDateRFC3339(value: String): Date? = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")
    .firstNotNullOfOrNull {
        try {
            SimpleDateFormat(it, Locale.US).parse(value.replace(Regex("\\.(\\d+)")) { m -> "." + m.groupValues[1].padEnd(3, '0').take(3) })
        } catch (e: ParseException) {
            null
        }
    }

/** Reads the response's PAYLOAD object. */
private fun <T> Response.read(block: (JSONObject) -> T): T = payload(object : Response.Parser<T> {
    override fun parse(json: JSONObject): T = block(json)
})

fun Response.toTransactionPayload(): TransactionPayload = payload(TransactionPayloadParser())

fun Response.toSignaturePayload(): SignaturePayload = payload(SignaturePayloadParser())

fun Response.toTransactionCommandsPayload(): TransactionCommandsPayload = read { json ->
    val array = json.getJSONArray("EMV_COMMANDS")
    val commands = (0 until array.length()).map {
        val command = array.get(it)
        if (command is JSONObject) ParametrisedCommand.parse(command) else ParametrisedCommand.parse(command.toString())
    }
    TransactionCommandsPayload(json.optString("CONVERSATION_CONTEXT"), commands)
}

fun Response.toTransactionDeclinedPayload(): TransactionDeclinedPayload = read { json ->
    TransactionDeclinedPayload(
        json.optString("ERROR_MESSAGE_TITLE_TEXT_KEY", ""),
        json.optString("ERROR_MESSAGE_BODY_TEXT_KEY", "")
    )
}

/** The approval: card, application and authorisation details, and the references sent with it. */
fun Response.toTransactionApprovedPayload(): TransactionApprovedPayload = read { json ->
    val references = json.optJSONObject("REFERENCES")
    val extras = references?.let { refs ->
        refs.keys().asSequence().filter { it != "apiReference" }.associateWith { refs.getString(it) }
    }.orEmpty()
    TransactionApprovedPayload(
        cardPaymentUUID = getStringOrNull(json, "CARD_PAYMENT_UUID"),
        amount = json.getLong("AMOUNT"),
        cardType = getStringOrNull(json, "CARD_TYPE"),
        tsi = getStringOrNull(json, "TSI"),
        cardPaymentEntryMode = getStringOrNull(json, "CARD_PAYMENT_ENTRY_MODE"),
        tvr = getStringOrNull(json, "TVR"),
        cardIssuingBank = getStringOrNull(json, "CARD_ISSUING_BANK"),
        maskedPan = getStringOrNull(json, "MASKED_PAN"),
        applicationName = getStringOrNull(json, "APPLICATION_NAME"),
        applicationIdentifier = getStringOrNull(json, "APPLICATION_IDENTIFIER"),
        authorizationCode = getStringOrNull(json, "AUTHORIZATION_CODE"),
        installmentAmount = if (json.isNull("INSTALLMENT_AMOUNT")) null else json.getLong("INSTALLMENT_AMOUNT"),
        nrOfInstallments = if (json.isNull("NR_OF_INSTALLMENTS")) null else json.getInt("NR_OF_INSTALLMENTS"),
        mxFiid = getStringOrNull(json, "MX_FIID"),
        mxCardType = getStringOrNull(json, "MX_CARD_TYPE"),
        cardHash = getStringOrNull(json, "CARD_HASH"),
        cardHolderName = getStringOrNull(json, "CARDHOLDER_NAME"),
        cardLastDigits = getStringOrNull(json, "CARD_LAST_DIGITS"),
        signatureRequired = json.optBoolean("SIGNATURE_REQUIRED", false),
        reference = references?.let { TransactionReferenceImpl(getStringOrNull(it, "apiReference"), extras) }
    )
}

/** The approval with the card payment's id that the signature upload returned. */
fun updateCardPaymentUUID(payload: TransactionApprovedPayload, cardPaymentUUID: String): TransactionApprovedPayload =
    payload.copy(cardPaymentUUID = cardPaymentUUID)
