package com.ixtavex.ypos.terminal.hardware.receipt

import com.ixtavex.ypos.terminal.common.util.Formatter
import java.math.BigDecimal
import org.joda.time.DateTime
import java.util.Locale

/**
 * Receipt blocks shared by the printers and the pin pads: the big order number, a centred banner,
 * the card payment slip and a terminal's preformatted report text.
 */
object ReceiptFormatter2 {

    /**
     * Digits three columns wide and five rows high, drawn with '#'.
     */
    private val DIGITS = arrayOf(
            arrayOf("###", "# #", "# #", "# #", "###"),
            arrayOf("  #", "  #", "  #", "  #", "  #"),
            arrayOf("###", "  #", "###", "#  ", "###"),
            arrayOf("###", "  #", "###", "  #", "###"),
            arrayOf("# #", "# #", "###", "  #", "  #"),
            arrayOf("###", "#  ", "###", "  #", "###"),
            arrayOf("###", "#  ", "###", "# #", "###"),
            arrayOf("###", "  #", "  #", "  #", "  #"),
            arrayOf("###", "# #", "###", "# #", "###"),
            arrayOf("###", "# #", "###", "  #", "###"))

    /**
     * The number drawn five rows high and centred, e.g. 42 gives rows such as "# # ###".
     */
    @JvmStatic
    fun bigNumberLines(number: Int, rowLength: Int): List<String> {
        val digits = Math.abs(number).toString().map { it - '0' }
        return (0 until 5).map { row ->
            TextPadding.padCenter(digits.joinToString(" ") { DIGITS[it][row] }, rowLength)
        }
    }

    /**
     * The text centred between two rows of '*'.
     */
    @JvmStatic
    fun centerBanner(text: String?, rowLength: Int): List<String> {
        val stars = "*".repeat(rowLength)
        return listOf(stars, TextPadding.padCenter(text ?: "", rowLength), stars)
    }

    /**
     * The card slip kept with the order: card type and masked number, amount, auth code,
     * cardholder, reference and time. time is epoch milliseconds; timestamp, when given, is
     * printed as it is instead.
     */
    @JvmStatic
    fun cardPaymentLines(
            cardType: String,
            amount: BigDecimal,
            bogusAccountNum: String,
            authCode: String,
            nameFromCard: String,
            refNum: String?,
            time: DateTime? = null,
            timestamp: String? = null): List<String> {
        val lines = ArrayList<String>()
        lines.add("$cardType **** $bogusAccountNum")
        lines.add("AMOUNT: " + Formatter.formatAmount(amount))
        lines.add("AUTH CODE: $authCode")
        if (nameFromCard.isNotEmpty()) lines.add(nameFromCard)
        if (refNum != null) lines.add("REF: $refNum")
        val printedTime = timestamp
                ?: time?.toString("yyyy/MM/dd HH:mm:ss", Locale.US)
        if (!printedTime.isNullOrEmpty()) lines.add(printedTime)
        return lines
    }

    /**
     * A terminal's report text split into printer lines, with carriage returns and trailing
     * spaces removed.
     */
    @JvmStatic
    fun alignLines(text: String): List<String> {
        return text.split('\n').map { it.trimEnd('\r', ' ') }
    }
}
