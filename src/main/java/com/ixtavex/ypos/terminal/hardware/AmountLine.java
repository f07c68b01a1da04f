/*
 * Mutable holder pairing a label with an amount, text and position.
 */
package com.ixtavex.ypos.terminal.hardware;

import java.math.BigDecimal;

public class AmountLine {
    public String label;
    public BigDecimal amount;
    public String value;
    public int position;
}
