/*
 * Lists the transaction kinds, each with an integer code from 1 to 6.
 */
package com.ixtavex.ypos.terminal.hardware.greenlight

enum class TransactionType(val value: Int) {
    Sale(1),
    Refund(2),
    Void(3),
    Add_Value(4),
    Balance_Inquiry(5),
    Reprint(6)
}
