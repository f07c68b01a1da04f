// Stand-in for the SmartSkyPos service library (com.skytech.smartskyposlib), which no registry serves.
// rc "00" is an approval; slip holds the printable receipt text.
package com.skytech.smartskyposlib;

import java.math.BigDecimal;
import java.util.Date;

public class TransactionResult {
    public String type;
    public BigDecimal amount;
    public Date datetime;
    public String acquirerId;
    public String aid;
    public String rrn;
    public String alternativeRrn;
    public String rrnOriginal;
    public String applicationLabel;
    public String authCode;
    public String cardholder;
    public int code;
    public String cvmResultsDescription;
    public String merchantId;
    public String message;
    public String pan;
    public String paySysName;
    public String posEntryModeDescription;
    public String terminalId;
    public String rc;
    public String bin;
    public String sha256;
    public String slip;
    public String tsi;
    public String tvr;

    public String getTSI() {
        return tsi;
    }

    public String getTVR() {
        return tvr;
    }
}
