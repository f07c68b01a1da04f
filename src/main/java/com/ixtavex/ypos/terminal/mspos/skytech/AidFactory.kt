/*
 * Maps an EMV application identifier to a card scheme label; several identifiers share a label,
 * and null or unlisted values give UNKNOWN.
 */
package com.ixtavex.ypos.terminal.mspos.skytech

class AidFactory {

    companion object {
        fun getAid(aid: String?): String {
            return when (aid) {
                "A0000006581010", "A0000006581099" -> "MIR"
                "A0000006582010", "A0000006582099" -> "MIR"
                "A0000000031010", "A0000000032010", "A0000000033010" -> "VISA"
                "A0000000041010" -> "Mastercard"
                "A0000000043060" -> "Maestro"
                else -> "UNKNOWN"
            }
        }
    }
}
