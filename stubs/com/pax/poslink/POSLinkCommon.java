// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's shared tables and helpers. The one-letter tables keep the names their callers in this
 * tree use: m transaction types, f tender types, g EDC types, n manage, o batch and p report
 * commands, k and h card and payment type names, q pack error messages.
 */
class POSLinkCommon {

    /** Payment reply rules; the unpacker switches on their ordinals. */
    enum UnpackAction { COPY, ACCTNUM, CARDTYPE, COPY_AS_IS, REQUESTAMT, BALANCE }

    /** Report reply rules; the unpacker switches on their ordinals. */
    enum PinEvent { COPY, ACCTNUM, CARDTYPE, EDCTYPE, BALANCE, RESERVED, USS, REPORTTOTAL, TIMESTAMP, REPORTTYPE, PAYMENTTYPE }

    static final String[] m = {"UNKNOWN", "AUTH", "SALE", "RETURN", "VOID", "POSTAUTH", "FORCEAUTH", "ADJUST", "WITHDRAWAL", "ACTIVATE", "ISSUE", "ADD", "CASHOUT", "DEACTIVATE", "REPLACE", "MERGE", "REPORTLOST", "REDEEM", "VERIFY", "REACTIVATE", "FORCED ISSUE", "FORCED ADD", "UNLOAD", "RENEW", "GET CONVERT DETAIL", "CONVERT", "TOKENIZE", "REVERSAL"};
    static final String[] f = {"ALL", "CREDIT", "DEBIT", "CHECK", "EBT", "GIFT", "LOYALTY", "CASH"};
    static final String[] edcTypes = f;
    static final String[] g = f;
    static final String[] n = {"INIT", "GETVAR", "SETVAR", "SHOWMESSAGE", "CLEARMESSAGE", "RESET", "UPDATE_RESOURCE_FILE", "DO_SIGNATURE", "GET_SIGNATURE", "DELETE_IMAGE"};
    static final String[] o = {"BATCHCLOSE", "FORCEBATCHCLOSE", "BATCHCLEAR", "PURGEBATCH", "SAFUPLOAD", "DELETESAFFILE", "DELETETRANSACTION"};
    static final String[] p = {"LOCALTOTALREPORT", "LOCALDETAILREPORT", "LOCALFAILEDREPORT", "HOSTREPORT", "HISTORYREPORT", "SAFSUMMARYREPORT"};
    static final String[] k = {"VISA", "MASTERCARD", "AMEX", "DISCOVER", "DINER CLUB", "ENROUTE", "JCB", "REVOLUTIONCARD", "VISAFLEET", "MASTERCARDFLEET", "FLEETONE", "FLEETWIDE", "FUELMAN", "GASCARD", "VOYAGER", "WRIGHTEXPRESS", "INTERAC", "CUP", "OTHER"};
    static final String[] cardTypeNames = k;
    static final String[] h = m;
    /** Batch command codes: {TransType as text, command}. */
    static final String[][] transTypeCodes = {{"1", "B00"}, {"2", "B02"}, {"3", "B04"}, {"4", "B06"}, {"5", "B08"}, {"6", "B10"}, {"7", "B12"}};
    static final Map<Integer, String> q = new HashMap<>();

    static {
        q.put(-998, "REQUEST NULL");
        q.put(-1000, "TRANS TYPE NOT SET");
        q.put(-1001, "TENDER TYPE NOT SET");
        q.put(-1002, "REQUEST NOT SET");
        q.put(-1004, "TRANS TYPE ERROR");
    }

    static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** XOR of every character but a leading STX. */
    static char lrc(String data) {
        char lrc = 0;
        for (int i = 0; i < data.length(); i++) {
            if (i == 0 && data.charAt(0) == 0x02) {
                continue;
            }
            lrc ^= data.charAt(i);
        }
        return lrc;
    }

    /** The text of the element named tag in ExtData ("<tag>value</tag>"), or "". */
    static String readFromExt(String extData, String tag) {
        if (extData == null || tag.isEmpty()) {
            return "";
        }
        int start = extData.indexOf("<" + tag + ">");
        int end = extData.indexOf("</" + tag + ">");
        return start < 0 || end < start ? "" : extData.substring(start + tag.length() + 2, end);
    }

    static String getPayType(int paymentType) {
        return paymentType >= 0 && paymentType < m.length ? String.valueOf(paymentType) : "";
    }

    static String getCardType(int cardType) {
        return cardType >= 1 && cardType <= k.length ? String.format("%02d", cardType) : "";
    }
}
