// Stand-in for the SmartSkyPos service library (com.skytech.smartskyposlib), which no registry serves.
// The end-of-day totals exchange with the bank; transactionLog lists the settled operations.
package com.skytech.smartskyposlib;

import java.util.ArrayList;
import java.util.List;

public class ReconciliationResult {
    public int code;
    public String rc;
    public String rrn;
    public List<TransactionResult> transactionLog = new ArrayList<>();
}
