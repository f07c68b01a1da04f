/*
 * Pairs an order id, kept private, with its list of text lines.
 */
package com.ixtavex.ypos.terminal.core

class OrderLines(private val orderId: String,
                 val lines: List<String>)
