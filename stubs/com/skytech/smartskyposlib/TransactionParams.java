// Stand-in for the SmartSkyPos service library (com.skytech.smartskyposlib), which no registry serves.
// A payment, or with the original RRN a cancellation.
package com.skytech.smartskyposlib;

import java.math.BigDecimal;

public class TransactionParams {
    public final BigDecimal amount;
    public final String rrn;

    public TransactionParams(BigDecimal amount) {
        this(amount, null);
    }

    public TransactionParams(BigDecimal amount, String rrn) {
        this.amount = amount;
        this.rrn = rrn;
    }
}
