/*
 * Turns a terminal's payment reply, given as positional string arguments, into fields of a
 * PaymentResponse and an XML fragment stored in its ExtData. unpack first routes each argument
 * into one of sixteen slots through slotIndices, then splits every slot into columns on the 0x1F
 * unit separator. It then walks fieldSpecs to pick, transform and deliver each value, either to a
 * response member via setResponseField or to an element under an ExtData root. Slot 12 is also
 * read as key=value pairs, which storeField, parseAddlRspData and the SIGNDATA handling consume,
 * and most of which also become elements. Finally the DOM is serialized and the root tags are cut
 * off.
 */
package com.pax.poslink;

import com.pax.poslink.internal.TextUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PaymentUnpacker {
    
    /**
     * Renames keys found in the slot-12 key=value pairs to the element names used in ExtData; for
     * example a pair TABLE=5 becomes <TableNum>5</TableNum>. Keys absent from the map keep their
     * raw text as the element name. TIC and ADDLRSPDATA are listed so unpack recognizes them, but
     * their pairs go to response members and produce no element.
     */
    private static final Map<String, String> xmlTagMap = com.pax.poslink.internal.MapBuilder.create()
            .put("TABLE", "TableNum")
            .put("GUEST", "GuestNum")
            .put("TICKET", "TicketNum")
            .put("DISAMT", "DisamtNum")
            .put("CHGAMT", "ChgamtNum")
            .put("SIGNSTATUS", "SignStatusNum")
            .put("FPS", "FPSOffline")
            .put("FPSSIGN", "FPSSignStatusNum")
            .put("FPSRECEIPT", "FPSReceiptModeNum")
            .put("REPORTSTATUS", "ReportStatusNum")
            .put("TOKEN", "Token")
            .put("ADDLRSPDATA", "AddlRspData")
            .put("SIGNDATA", "SIGNDATA")
            .put("PRINTLINE1", "PRINTLINE1")
            .put("PRINTLINE2", "PRINTLINE2")
            .put("PRINTLINE3", "PRINTLINE3")
            .put("PRINTLINE4", "PRINTLINE4")
            .put("PRINTLINE5", "PRINTLINE5")
            .put("MM_NAME", "MM_Name")
            .put("HOSTECHODATA", "HostEchoData")
            .put("VALCODE", "ValCode")
            .put("USERLANGUAGESTATUS", "UserLanguageStatus")
            .put("GLOBALUID", "GlobalUID")
            .put("REVERSEDAMT", "ReversedAmt")
            .put("REVERSALSTATUSNUM", "ReversalStatusNum")
            .put("TACDEFAULT", "TACDefault")
            .put("TACDENIAL", "TACDenial")
            .put("TACONLINE", "TACOnline")
            .put("IACDEFAULT", "IACDefault")
            .put("IACDENIAL", "IACDenial")
            .put("IACONLINE", "IACOnline")
            .put("TIC", "TIC")

            .build();
    /**
     * Element names indexed by the same field id that column 0 of fieldSpecs and the switch in
     * setResponseField use, so id 84 is GateWayTransaction here and GatewayTransactionID in the
     * response. The array holds 86 names (ids 0 to 85); getTagName returns an empty string for any
     * higher id such as 86, and the id-86 row writes only a response member.
     */
    static String tagNames[] = {"AuthCode", "ApprovedAmount", "AvsResponse", "BogusAccountNum", "CardType", "CvResponse",
            "HostCode", "HostResponse", "Message", "RefNum", "RawResponse", "RemainingBalance", "ExtraBalance",
            "RequestedAmount", "ResultCode", "ResultTxt", "Timestamp",   "SignatureResponse", "PLCardPresent", "PLStreet",
            "PLEntryMode", "PLNameOnCard", "PLZip", "PLPONumber", "PLCustCode", "AmountDue", "TipAmount",
            "CashBackAmount", "MerchantFee", "TaxAmount", "ExpDate", "EBTType", "VoucherNum", "NewAccountNo",
            "CVVMessage", "CheckSaleType", "CheckRoutingNum", "CheckNum", "CheckType", "CheckIDType",
            "CheckIDValue", "Birth", "PhoneNum", "ECRRefNum", "AVSMessgae", "TaxExempt", "TaxExemptID",
            "MOTOECommerceMode", "MOTOECommerceTransType", "ECommerceSecureType", "MOTOECommerceOrderNum", "Installments", "CurrentInstallment",
            "HostTraceNum", "BatchNum", "InvNum", "TransactionIdentifier", "ServiceFee", "ZipCode",
            "Address1", "Address2", "MerchantTaxID", "DestinationZipCode", "ProductDescription",
            "VASCode", "VASData", "NDEFData",
            "RecordType", "ReversalTimeStamp", "HostResponseCode", "HostResponseMessage", "HostReferenceNumber",
            "GatewayTransactionID", "OrigAmount", "MaskedPAN", "BatchNo", "ReversalAuthCode", "OrigTransType", "OrigTransDateTime", "OrigTransAuthCode",
			"GiftCardType", "TransactionRemainingAmount", "DebitAccountType", "TranIntgClass",
			"GateWayTransaction", "HostDetailedMessage"
    };


    /**
     * The row number is the cmdId passed to unpack, and entry i of a row is the slot that args[i]
     * is copied into, so cmdId must lie between 0 and 13. Rows holding only -1 route nothing,
     * leaving every slot empty for those commands. In row 13 argument 7 lands in slot 13 and
     * argument 8 in slot 8, whereas row 11 sends argument 7 to slot 8 and leaves slot 13 empty.
     * Arguments past the end of a row are dropped.
     */
    static int slotIndices[][] = {
            {-1},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15},
            {-1},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 14, 15},
            {-1},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 14, 15},
            {-1},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 14, 15},
            {-1},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 14, 15},
            {-1},
            {0, 1, 2, 3, 4, 5, 6, 8, 12, 14, 15},
            {-1},
            {0, 1, 2, 3, 4, 5, 6, 13, 8, 12, 14, 15},
    };

    /**
     * One row per output value, processed top to bottom: [0] field id, [1] slot, [2] column in
     * that slot or -1 for the whole slot, [3] UnpackAction ordinal, [4] 0 for a response member or
     * nonzero for an ExtData element, [5] 0 to skip the row, [6] and [7] a second slot and column
     * for actions that need one. For example {20, 7, 1, ...} puts column 1 of slot 7 in a
     * PLEntryMode element when it is not empty. Row order also fixes the order of elements in
     * ExtData.
     */
    static int fieldSpecs[][] = {
            {10,    -1, -1, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 0, -1, -1},
            {17,    -1, -1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 0, -1, -1},
            {19,    -1, -1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 0, -1, -1},
            {14,    2,  -1, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {15,    3,  -1, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {7,     4, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {8,     4, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {0,     4, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {6,     4, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {53,    4, 4, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {54,    4, 5, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {56,    4, 6, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {84,    4, 7, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {85,    4, 8, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {83,    4, 9, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {86,    4, 10, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {1,     6, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {13,    6, 0, POSLinkCommon.UnpackAction.REQUESTAMT.ordinal(), 0, 1, 6, 1},
            {25,    6, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {26,    6, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {27,    6, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {28,    6, 4, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {29,    6, 5, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {11,    6, 6, POSLinkCommon.UnpackAction.BALANCE.ordinal(), 0, 1, -1, -1},
            {12,    6, 7, POSLinkCommon.UnpackAction.BALANCE.ordinal(), 0, 1, -1, -1},
            {57,    6, 8, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {81,    6, 9, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {3,     7, 0, POSLinkCommon.UnpackAction.ACCTNUM.ordinal(), 0, 1, 13, 2},
            {20,    7, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {30,    7, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {31,    7, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {32,    7, 4, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {33,    7, 5, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {4,     7, 6, POSLinkCommon.UnpackAction.CARDTYPE.ordinal(), 0, 1, -1, -1},
            {21,    7, 7, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {5,     7, 8, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {34,    7, 9, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {18,    7, 10, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {80,    7, 11, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {82,    7, 12, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {9,     8, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {43,    8, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {16,    8, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {55,    8, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {2,     9, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {44,    9, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {58,    9, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {59,    9, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {60,    9, 4, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {23,    10, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {24,    10, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {45,    10, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {46,    10, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {61,    10, 4, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {62,    10, 5, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {63,    10, 6, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {47,    11, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {48,    11, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {49,    11, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {50,    11, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {51,    11, 4, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {52,    11, 5, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {35,    13, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {36,    13, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {37,    13, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {38,    13, 4, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {39,    13, 5, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {40,    13, 6, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {41,    13, 7, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {42,    13, 8, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {22,    13, 9, POSLinkCommon.UnpackAction.COPY.ordinal(), 1, 1, -1, -1},
            {64,    14, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},  //VAS res
            {65,    14, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},  //VAS res
            {66,    14, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},  //VAS res
            {67,    15, 0, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {68,    15, 1, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {69,    15, 2, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {70,    15, 3, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {71,    15, 4, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {72,    15, 5, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {73,    15, 6, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {74,    15, 7, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {75,    15, 8, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {76,    15, 9, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {77,    15, 10, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {78,    15, 11, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
            {79,    15, 12, POSLinkCommon.UnpackAction.COPY.ordinal(), 0, 1, -1, -1},
    };


    /**
     * Holds the slot strings of the most recent unpack call on this instance; each call replaces
     * it with a new object.
     */
    private UnpackSlots slots = null;

    /**
     * Returns 0 after filling pResponse, or -1 when a fieldSpecs row is malformed or a card type
     * code is out of range; on -1 the response keeps whatever members were already written. tt
     * only affects action 5. A non-numeric value reaching the card-type or amount-sum action, or a
     * non-numeric RefNum when SIGNDATA is present, throws NumberFormatException out of this
     * method.
     */
    public int unpack(int cmdId, String args[], PaymentResponse pResponse, int tt)  // tt: transaction type
    {
        slots = new UnpackSlots();
        // getSlotCount reports 17, so m_slots gets one entry beyond the sixteen slot fields; no
        // slotIndices entry exceeds 15, and the copy below reads only entries 0 to 15.
        int slots_cnt = slots.getSlotCount();

        String m_slots[] = new String[slots_cnt];

        // Example: 20 arguments with cmdId 1, whose row has 15 entries, gives 15, so args[15]
        // onward are ignored; 3 arguments gives 3 and the remaining slots stay empty.
        int m_col_cnt = args.length < slotIndices[cmdId].length ? args.length : slotIndices[cmdId].length;

        // Slots start as empty strings rather than null so the split and length checks below work
        // on slots that no argument reached.
        for (int i = 0; i < m_slots.length; i++) {
            m_slots[i] = "";
        }

        for (int i = 0; i < m_col_cnt; i++) {
            int index = slotIndices[cmdId][i];
            // Negative entries in slotIndices mark argument positions that fill no slot; the upper
            // bound keeps any entry from indexing past m_slots.
            if (index >= 0 && index < slots_cnt)
                m_slots[index] = args[i];
        }

        // Mirrors the routed strings into the slots object; the rest of unpack reads m_slots and
        // fields instead.
        slots.slot0 = m_slots[0];
        slots.slot1 = m_slots[1];
        slots.slot2 = m_slots[2];
        slots.slot3 = m_slots[3];
        slots.slot4 = m_slots[4];
        slots.slot5 = m_slots[5];
        slots.slot6 = m_slots[6];
        slots.slot7 = m_slots[7];
        slots.slot8 = m_slots[8];
        slots.slot9 = m_slots[9];
        slots.slot10 = m_slots[10];
        slots.slot11 = m_slots[11];
        slots.slot12 = m_slots[12];
        slots.slot13 = m_slots[13];
        slots.slot14 = m_slots[14];
        slots.slot15 = m_slots[15];
        DocumentBuilderFactory dbfskm;
        DocumentBuilder dbskm;
        org.w3c.dom.Document doc = null;
        try {
            // A parser configuration failure is only logged and leaves doc null.
            dbfskm = DocumentBuilderFactory.newInstance();
            dbskm = dbfskm.newDocumentBuilder();
            doc = dbskm.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e);
        }
        Element ele = null;
        if (doc != null) {
            // Every ExtData value hangs under this single root, which is stripped off again after
            // serialization.
            ele = doc.createElement("ExtData");
            doc.appendChild(ele);
        }

        String fields[][] = new String[16][];
        String LINE_SEPARATOR = "" + '\u001f';
        for (int i = 0; i < 16; i++) {
            fields[i] = m_slots[i].split(LINE_SEPARATOR);
        }
        for (int i = 0; i < fieldSpecs.length; i++) {
            String sField;
            sField = "";

            // Rows with 0 in column 5 are skipped outright; the first three rows, ids 10, 17 and
            // 19, are disabled this way.
            if (fieldSpecs[i][5] == 0) {
                continue;
            }
            // With a column given, the value is that column of the slot; with column -1 it is the
            // whole unsplit slot, separators included. A row with no slot cannot be resolved and
            // aborts the unpack.
            if (fieldSpecs[i][2] >= 0 && fieldSpecs[i][1] >= 0) {
                if (fields[fieldSpecs[i][1]].length > fieldSpecs[i][2])
                    sField = fields[fieldSpecs[i][1]][fieldSpecs[i][2]];
            } else {
                if (fieldSpecs[i][1] < 0) {
                    LogStaticWrapper.getLog().e("unpackPayment program error");
                    return -1;
                }
                sField = m_slots[fieldSpecs[i][1]];
            }

            // Dispatches on the UnpackAction ordinal stored in column 3, so these numeric cases
            // must stay in step with that enum's declaration order.
            switch (fieldSpecs[i][3]) {
                case 0:    // copy
                case 3:    // copy
                    break;
                case 1: {  // use the fallback column when the field is shorter than 4 characters
                    // The second slot and column come from columns 6 and 7 and must both be
                    // present.
                    if (fieldSpecs[i][6] < 0
                            || fieldSpecs[i][7] < 0) {
                        LogStaticWrapper.getLog().e("unpackPayment program error");
                        return -1;
                    }
                    String sTmp;
                    if (fields[fieldSpecs[i][6]].length > fieldSpecs[i][7])
                        sTmp = fields[fieldSpecs[i][6]][fieldSpecs[i][7]];
                    else
                        sTmp = "";
                    // Example: sField "12" and a second column "4111" gives "4111"; sField "" and
                    // a second column "12" are both short, so sField stays "".
                    if (sField.length() >= 4)
                        break;
                    if (sTmp.length() < 4)
                        break;
                    sField = sTmp;
                    break;
                }
                case 2:   // 1-based card type code, 99 maps to the last entry
                    if (sField.length() != 0) {
                        // With N names, codes 1 to N-1 map to names[code-1] and the final name is
                        // reached only through 99; 0, N, negative and other codes abort with -1.
                        // An empty value stays empty.
                        int value = Integer.parseInt(sField);
                        if (value > 0 && value < POSLinkCommon.cardTypeNames.length)
                            sField = POSLinkCommon.cardTypeNames[value - 1];
                        else if (value == 99)
                        {
                            sField = POSLinkCommon.cardTypeNames[POSLinkCommon.cardTypeNames.length - 1];
                        } else {
                            LogStaticWrapper.getLog().e("unpackPayment error");
                            return -1;
                        }
                    }
                    break;
                case 4: {   // add the amount from the second column
                    if (fieldSpecs[i][6] < 0
                            || fieldSpecs[i][7] < 0) {
                        LogStaticWrapper.getLog().e("unpackPayment program error");
                        return -1;
                    }
                    String sTmp;
                    // Same missing-column rule as above: an absent second column reads as "".
                    if (fields[fieldSpecs[i][6]].length > fieldSpecs[i][7])
                        sTmp = fields[fieldSpecs[i][6]][fieldSpecs[i][7]];
                    else
                        sTmp = "";
                    // Both empty leaves the value empty rather than "0". Example: "100" plus "25"
                    // gives "125"; "100" with an empty second column gives "100".
                    if (sTmp.length() == 0 && sField.length() == 0)
                        break;
                    int value = 0;
                    if (sField.length() > 0)
                        value = Integer.parseInt(sField);
                    if (sTmp.length() > 0)
                        value += Integer.parseInt(sTmp);

                    sField = Integer.toString(value);
                    break;
                }
                case 5:
                    // Maps a one-letter code according to tt: with tt 4, V becomes T and F or C
                    // become F; with tt 9 only V survives, as T; any other tt or letter yields an
                    // empty string.
                    if (tt == 4) {
                        if (sField.compareTo("V") == 0) {
                            sField = "T";
                        } else if (sField.compareTo("F") == 0 || sField.compareTo("C") == 0) {
                            sField = "F";
                        } else {
                            sField = "";
                        }
                    } else if (tt == 9) {
                        if (sField.compareTo("V") == 0) {
                            sField = "T";
                        } else {
                            sField = "";
                        }
                    } else {
                        sField = "";
                    }
                    break;
                // Any other ordinal cannot be handled and aborts with -1.
                default:
                    LogStaticWrapper.getLog().e("unpackPayment error");
                    return -1;
            }

            // Response members are assigned even when the value is empty, so an empty column
            // clears what the member held (VASData excepted); elements, by contrast, are added
            // only for non-empty values, named through tagNames by the field id.
            if (fieldSpecs[i][4] == 0) {
                setResponseField(fieldSpecs[i][0], sField, pResponse);
            } else {
                if (sField.length() > 0 && fieldSpecs[i][5] > 0) {
                    Element child = doc.createElement(getTagName(fieldSpecs[i][0]));
                    child.appendChild(doc.createTextNode(sField));
                    ele.appendChild(child);
                }
            }
        }

        // key=value pairs carried in slot 12
        for (int i = 0; i < fields[12].length; i++) {
            // Entries without "=" are skipped; the text is split at the first "=", so "A=b=c"
            // gives key A and value "b=c".
            String sField = fields[12][i];
            final int idx = sField.indexOf("=");
            if (-1 != idx) {
                String tagName = sField.substring(0, idx);
                sField = sField.substring(idx + 1);
                // Every pair is offered to storeField under its raw key before any renaming, so a
                // key can fill a nested response object and still appear in ExtData.
                this.storeField(tagName, sField, pResponse);
                if (xmlTagMap.containsKey(tagName)) {
                    // TIC and ADDLRSPDATA end here with continue, so they set response members
                    // only and add no element.
                    if ("TIC".equals(tagName)) {
                        pResponse.TransactionIntegrityClass = sField;
                        continue;
                    }

                    if ("ADDLRSPDATA".equals(tagName)) {
                        parseAddlRspData(sField, pResponse);
                        continue;
                    }

                    tagName = xmlTagMap.get(tagName);
                }

                // Checked after renaming; SIGNDATA maps to itself, so the key reaches this branch
                // either way. This depends on the fieldSpecs loop having already set RefNum and
                // Timestamp.
                if (tagName.equals("SIGNDATA")) {
                    if (pResponse.RefNum.length() > 0 && pResponse.Timestamp.length() > 0) {
                        int r = Integer.valueOf(pResponse.RefNum).intValue();
                        // Joins Timestamp and RefNum padded to four digits, e.g. "abc" and "42"
                        // give "abc_0042"; a RefNum of five or more digits is printed in full.
                        pResponse.SigFileName = String.format("%s_%04d", pResponse.Timestamp, r);
                    }

                    // SignData is set whether or not the file name could be built, and the pair
                    // still becomes a SIGNDATA element below.
                    pResponse.SignData = sField;
                }

                // An unmapped key becomes the element name verbatim, so it must be a legal XML
                // name or createElement throws a DOMException. Repeated keys yield repeated
                // elements in arrival order.
                Element child = doc.createElement(tagName);
                child.appendChild(doc.createTextNode(sField));

                ele.appendChild(child);
            }
        }


        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = null;

        String sOutput = "";
        try {
            // Secure processing is set on the factory before the transformer is created so that it
            // applies to that transformer.
            tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            t = tf.newTransformer();

            DOMSource source = new DOMSource(doc);    // serialize the document

            // No indentation and no XML declaration leave the output as just the root element and
            // its children, which the fixed-length substring at the end relies on.
            t.setOutputProperty(OutputKeys.INDENT, "no");
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            ByteArrayOutputStream streamx = new ByteArrayOutputStream(1024);
            // Characters are encoded as UTF-8 and decoded with the same charset so non-ASCII
            // values survive; the flush pushes buffered characters into streamx before it is read.
            PrintWriter pwx = new PrintWriter(new OutputStreamWriter(streamx, "UTF-8"));
            StreamResult result = new StreamResult(pwx);
            t.transform(source, result);
            pwx.flush();
            sOutput = streamx.toString("UTF-8");
        } catch (TransformerConfigurationException e) {
            // Each of these failures is logged and leaves sOutput empty, which in turn leaves
            // ExtData empty.
            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {
            Log.exceptionLog(e);
        } catch (TransformerException e) {
            Log.exceptionLog(e);
        } catch (UnsupportedEncodingException e) {
            Log.exceptionLog(e);
        }
        // Cuts the 9-character "<ExtData>" and the 10-character "</ExtData>". A root without
        // children serializes as "<ExtData/>", 10 characters, so it and an empty sOutput give an
        // empty ExtData; e.g. "<ExtData><A>1</A></ExtData>" yields "<A>1</A>".
        if (sOutput.length() < 12)
            pResponse.ExtData = "";
        else
            pResponse.ExtData = sOutput.substring(9, sOutput.length() - 10);
        // 0 is returned even when serialization failed; ExtData is then empty.
        return 0;
    }

    /**
     * Offers one pair to the nested response objects in a fixed order, Restaurant, MultiMerchant,
     * CardInfo, PaymentTransInfo, PaymentEmvTag and then FleetCard, and stops at the first whose
     * FieldSetter.setField call returns true. If two objects accept the same key, only the earlier
     * one receives the value; the FleetCard result is not checked.
     */
    private void storeField(String tagName, String value, PaymentResponse pPaymentResponse) {
        //Restaurant
        if (com.pax.poslink.internal.FieldSetter.setField(tagName, value, pPaymentResponse.Restaurant)
        ) {
            return;
        }

        //MultiMerchant
        if (com.pax.poslink.internal.FieldSetter.setField(tagName, value, pPaymentResponse.MultiMerchant)
        ) {
            return;
        }

        //May be CardInfo
        if (com.pax.poslink.internal.FieldSetter.setField(tagName, value, pPaymentResponse.CardInfo)
        ) {
            return;
        }

        //May be PaymentTransInfo
        if (com.pax.poslink.internal.FieldSetter.setField(tagName, value, pPaymentResponse.PaymentTransInfo)
        ) {
            return;
        }

        //May be EmvTag
        if (com.pax.poslink.internal.FieldSetter.setField(tagName, value, pPaymentResponse.PaymentEmvTag)
        ) {
            return;
        }

        //Fleet Card
        com.pax.poslink.internal.FieldSetter.setField(tagName, value, pPaymentResponse.FleetCard);
    }

    /**
     * Splits the value on the 0x1E record separator and assigns the pieces by position to 25
     * AddlRspData members, ACI first and EMVTags at position 24; further pieces are ignored.
     * Because String.split drops trailing empty pieces, trailing members keep their previous
     * values. Without any separator the whole value goes to ACI.
     */
    private void parseAddlRspData(String value, PaymentResponse pPaymentResponse) {
        if (value.contains("\u001e")) {
            final String[] vals = value.split("\u001e");
            for (int i = 0; i < vals.length; i++) {
                switch (i) {
                    case 0:
                        pPaymentResponse.AddlRspData.ACI = vals[i];
                        break;
                    case 1:
                        pPaymentResponse.AddlRspData.TransID = vals[i];
                        break;
                    case 2:
                        pPaymentResponse.AddlRspData.CardLevelResult = vals[i];
                        break;
                    case 3:
                        pPaymentResponse.AddlRspData.SourceReasonCode = vals[i];
                        break;
                    case 4:
                        pPaymentResponse.AddlRspData.BankNetData = vals[i];
                        break;
                    case 5:
                        pPaymentResponse.AddlRspData.POSEntryModeChg = vals[i];
                        break;
                    case 6:
                        pPaymentResponse.AddlRspData.TranEditErrCode = vals[i];
                        break;
                    case 7:
                        pPaymentResponse.AddlRspData.DiscProcCode = vals[i];
                        break;
                    case 8:
                        pPaymentResponse.AddlRspData.DiscPOSEntry = vals[i];
                        break;
                    case 9:
                        pPaymentResponse.AddlRspData.DiscRespCode = vals[i];
                        break;
                    case 10:
                        pPaymentResponse.AddlRspData.POSData = vals[i];
                        break;
                    case 11:
                        pPaymentResponse.AddlRspData.DiscTransQualifier = vals[i];
                        break;
                    case 12:
                        pPaymentResponse.AddlRspData.DiscNRID = vals[i];
                        break;
                    case 13:
                        pPaymentResponse.AddlRspData.TrnmsnDateTime = vals[i];
                        break;
                    case 14:
                        pPaymentResponse.AddlRspData.OrigSTAN = vals[i];
                        break;
                    case 15:
                        pPaymentResponse.AddlRspData.CVVErrorCode = vals[i];
                        break;
                    case 16:
                        pPaymentResponse.AddlRspData.XCodeResp = vals[i];
                        break;
                    case 17:
                        pPaymentResponse.AddlRspData.AthNtwkID = vals[i];
                        break;
                    case 18:
                        pPaymentResponse.AddlRspData.TermEntryCapablt = vals[i];
                        break;
                    case 19:
                        pPaymentResponse.AddlRspData.POSEntryMode = vals[i];
                        break;
                    case 20:
                        pPaymentResponse.AddlRspData.ServCode = vals[i];
                        break;
                    case 21:
                        pPaymentResponse.AddlRspData.SpendQInd = vals[i];
                        break;
                    case 22:
                        pPaymentResponse.AddlRspData.WltID = vals[i];
                        break;
                    case 23:
                        pPaymentResponse.AddlRspData.LocalDateTime = vals[i];
                        break;
                    case 24:
                        pPaymentResponse.AddlRspData.EMVTags = vals[i];
		    default:
			break;
                }
            }
        } else {
            pPaymentResponse.AddlRspData.ACI = value;
        }
    }

    /**
     * Copies a value into the PaymentResponse member matching a fieldSpecs id; ids follow the
     * tagNames positions. Ids 17 to 63 have no case here and are dropped, and every fieldSpecs row
     * with such an id sends its value to ExtData instead.
     */
    private void setResponseField(int index, String strValue, PaymentResponse pResponse) {
        switch (index) {
            case 0:
                pResponse.AuthCode = strValue;
                break;
            case 1:
                pResponse.ApprovedAmount = strValue;
                break;
            case 2:
                pResponse.AvsResponse = strValue;
                break;
            case 3:
                pResponse.BogusAccountNum = strValue;
                break;
            case 4:
                pResponse.CardType = strValue;
                break;
            case 5:
                pResponse.CvResponse = strValue;
                break;
            case 6:
                pResponse.HostCode = strValue;
                break;
            case 7:
                pResponse.HostResponse = strValue;
                break;
            case 8:
                pResponse.Message = strValue;
                break;
            case 9:
                pResponse.RefNum = strValue;
                break;
            case 10:
                pResponse.RawResponse = strValue;
                break;
            case 11:
                pResponse.RemainingBalance = strValue;
                break;
            case 12:
                pResponse.ExtraBalance = strValue;
                break;
            case 13:
                pResponse.RequestedAmount = strValue;
                break;
            case 14:
                pResponse.ResultCode = strValue;
                break;
            case 15:
                pResponse.ResultTxt = strValue;
                break;
            case 16:
                pResponse.Timestamp = strValue;
                break;
            case 64:// VAS res
                pResponse.VASResponseInfo.VASCode = strValue;
                break;
            case 65:
                // An empty VASData value leaves the existing array untouched instead of clearing
                // it.
                if (TextUtil.isEmpty(strValue)) {
                    // ignore
                } else {
                    String[] valueArr;
                    if (strValue.contains("\u001e")) {
                        valueArr = strValue.split("\u001e");
                    } else {
                        valueArr = new String[1];
                        valueArr[0] = strValue;
                    }

                    pResponse.VASResponseInfo.VASData = valueArr;
                }
                break;
            case 66:
                pResponse.VASResponseInfo.NDEFData = strValue;
                break;
            case 67:
                pResponse.TORResponseInfo.RecordType = strValue;
                break;
            case 68:
                pResponse.TORResponseInfo.ReversalTimeStamp = strValue;
                break;
            case 69:
                pResponse.TORResponseInfo.HostResponseCode = strValue;
                break;
            case 70:
                pResponse.TORResponseInfo.HostResponseMessage = strValue;
                break;
            case 71:
                pResponse.TORResponseInfo.HostReferenceNumber = strValue;
                break;
            case 72:
                pResponse.TORResponseInfo.GatewayTransactionID = strValue;
                break;
            case 73:
                pResponse.TORResponseInfo.OrigAmount = strValue;
                break;
            case 74:
                pResponse.TORResponseInfo.MaskedPAN = strValue;
                break;
            case 75:
                pResponse.TORResponseInfo.BatchNo = strValue;
                break;
            case 76:
                pResponse.TORResponseInfo.ReversalAuthCode = strValue;
                break;
            case 77:
                pResponse.TORResponseInfo.OrigTransType = strValue;
                break;
            case 78:
                pResponse.TORResponseInfo.OrigTransDateTime = strValue;
                break;
            case 79:
                pResponse.TORResponseInfo.OrigTransAuthCode = strValue;
                break;
            case 80:
                pResponse.GiftCardType = strValue;
                break;
            case 81:
                pResponse.TransactionRemainingAmount = strValue;
                break;
            case 82:
                pResponse.DebitAccountType = strValue;
                break;
	    case 83:
		pResponse.TransactionIntegrityClass = strValue;
		break;
	    case 84:
		pResponse.GatewayTransactionID = strValue;
		break;
	    case 85:
		pResponse.HostDetailedMessage = strValue;
		break;
	    case 86:
		pResponse.RetrievalReferenceNumber = strValue;
		break;
	    default:
    	        break;
        }
    }

    /**
     * Returns the trimmed name for an id, or an empty string for ids past the end of tagNames.
     */
    private String getTagName(int ID) {
        String tagName;
        if (ID >= tagNames.length)
            return "";
        tagName = tagNames[ID];
        tagName = tagName.trim();
        return tagName;
    }

    /**
     * Named holders for the sixteen slot strings of one unpack call, filled from m_slots.
     */
    class UnpackSlots {
        public String slot0 = "";
        public String slot1 = "";
        public String slot2 = "";
        public String slot3 = "";
        public String slot4 = "";
        public String slot5 = "";
        public String slot6 = "";
        public String slot7 = "";
        public String slot8 = "";
        public String slot9 = "";
        public String slot10 = "";
        public String slot11 = "";
        public String slot12 = "";
        public String slot13 = "";
        public String slot14 = "";
        public String slot15 = "";

        /**
         * Sizes unpack's working array; 17 is one more than the slot fields declared here.
         */
        public int getSlotCount() {
            return 17;
        }
    }
}
