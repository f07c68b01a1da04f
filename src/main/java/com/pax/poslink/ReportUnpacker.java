/*
 * Turns the raw fields of a report reply into a ReportResponse. unpack first copies raw fields
 * into fixed slots, using the report type's row of fieldIndices. It then walks every row of
 * fieldRules. Each row reads one slot or sub-field, may convert it, and either sets a response
 * field through setFieldByIndex or appends an element to one of two DOM documents, ExtData or
 * TransTotal. While total elements are appended, per-tender counts and amounts are summed and
 * written back after the loop, and the name=value entries of slot 17 are handled. Both documents
 * are then serialized and their root tags cut off into rspData.ExtData and rspData.TransTotal.
 */
package com.pax.poslink;

import com.pax.poslink.internal.NumberUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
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

/**
 * Apart from reportFields, which unpack replaces on every call, all data the class works from is
 * in static tables that every instance shares.
 */
class ReportUnpacker {
    /**
     * Maps upper-case tag names found in slot 17's name=value entries to element names for
     * ExtData, so TABLE=12 becomes <TableNum>12</TableNum>. TIC and ADDLRSPDATA are listed so
     * unpack can recognise them and route them to their own response fields instead of ExtData.
     * Names absent here are used as element names unchanged.
     */
    private static final Map<String, String> tagAliasMap = com.pax.poslink.internal.MapBuilder.create()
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
            .put("MM_NAME", "MM_Name")
            .put("HOSTECHODATA", "HostEchoData")
            .put("VALCODE", "ValCode")
            .put("USERLANGUAGESTATUS", "UserLanguageStatus")
            .put("GLOBALUID", "GlobalUID")
            .put("TIC", "TIC")
            .build();

    /**
     * Element names indexed by the field number in column [0] of a fieldRules row; getFieldName
     * reads them when a rule writes to ExtData or TransTotal. The accumulation in unpack picks its
     * sum by substrings of these names (Credit, Count, Return and so on), so renaming an entry
     * between 3 and 78 changes which total it feeds. Index 144, Line, is the last one.
     */
    static String[] fieldNames = {
            "ResultCode", "ResultTxt", "EDCType", "CreditSaleCount", "CreditSaleAmount", "CreditForcedCount",
            "CreditForcedAmount", "CreditReturnCount", "CreditReturnAmount", "CreditAuthCount", "CreditAuthAmount",
            "CreditPostAuthCount", "CreditPostAuthAmount", "CreditVoidCount", "CreditVoidAmount", "DebitSaleCount",
            "DebitSaleAmount", "DebitReturnCount", "DebitReturnAmount", "EBTSaleCount", "EBTSaleAmount",
            "EBTReturnCount", "EBTReturnAmount", "EBTWithdrawalCount", "EBTWithdrawalAmount", "EBTVoidCount",
            "EBTVoidAmount", "GiftSaleCount", "GiftSaleAmount", "GiftAuthCount", "GiftAuthAmount",
            "GiftPostAuthCount", "GiftPostAuthAmount", "GiftActivateCount", "GiftActivateAmount", "GiftIssueCount",
            "GiftIssueAmount", "GiftReloadCount", "GiftReloadAmount", "GiftReturnCount", "GiftReturnAmount",
            "GiftForcedCount", "GiftForcedAmount", "GiftCashoutCount", "GiftCashoutAmount",
            "GiftDeactivateCount", "GiftDeactivateAmount", "GiftVoidCount", "GiftVoidAmount", "GiftAdjustCount",
            "GiftAdjustAmount", "LoyaltyRedeemCount", "LoyaltyRedeemAmount", "LoyaltyIssueCount",
            "LoyaltyIssueAmount", "LoyaltyReloadCount", "LoyaltyReloadAmount", "LoyaltyReturnCount",
            "LoyaltyReturnAmount", "LoyaltyForcedCount", "LoyaltyForcedAmount", "LoyaltyActivateCount",
            "LoyaltyActivateAmount", "LoyaltyDectivateCount", "LoyaltyDeactivateAmount", "LoyaltyVoidCount",
            "LoyaltyVoidAmount", "CashSaleCount", "CashSaleAmount", "CashReturnCount", "CashReturnAmount",
            "CashVoidCount", "CashVoidAmount", "CheckSaleCount", "CheckSaleAmount", "CheckAdjustCount",
            "CheckAdjustAmount", "CheckVoidCount", "CheckVoidAmount", "TotalRecord", "RecordNumber",
            "PaymentType", "OrigPaymentType", "HostTraceNum", "BatchNum", "AuthCode", "HostCode", "HostResponse",
            "Message", "ApprovedAmount", "RemainingBalance", "ExtraBalance", "BogusAccountNum", "CardType",
            "CvResponse", "RefNum", "ECRRefNum", "Timestamp", "ClerkID", "ShiftID", "ReportType", "CreditCount",
            "CreditAmount", "DebitCount", "DebitAmount", "EBTCount", "EBTAmount", "GiftCount", "GiftAmount",
            "LoyaltyCount", "LoyaltyAmount", "CashCount", "CashAmount", "CHECKCount", "CHECKAmount",
            "PLEntryMode", "PLNameOnCard", "PLCardPresent", "PLZip", "PLPONumber", "PLCustCode", "AmountDue",
            "TipAmount", "CashBackAmount", "MerchantFee", "TaxAmount", "ExpDate", "EBTType", "VoucherNum",
            "NewAccountNo", "CVVMessage", "CheckSaleType", "CheckRoutingNum", "CheckNum", "CheckType",
            "CheckIDType", "CheckIDValue", "Birth", "PhoneNum", "TaxExempt", "TaxExemptID", "TableNum", "GuestNum",
            "TicketNum", "Line"
    };

    /**
     * One row per report type, read in raw-field order: entry i is the slot that raw field i is
     * copied into, and -1 drops that field. A row holding only -1 copies nothing, so no rule can
     * apply for that type. In row 3, for example, raw field 4 goes to slot 6 and raw field 7 goes
     * to slot 4. The report type passed to unpack must index a row here.
     */
    static int[][] fieldIndices = {
            {-1},
            {0, 1, 2, 3, 4, 5, 17},
            {-1},
            {0, 1, 2, 3, 6, 7, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27},
            {-1},
            {0, 1, 2, 3, 8, 4, 9, 11, 12, 13},
            {-1},
            {0, 1, 2, 3, 18, 19, 20, 21},
            {-1},
            {0, 1, 2, 3, 22, 23, 21, 24},
            {-1},
            {0, 1, 2, 3, 25, 26},
            {-1},
            {0, 1, 2, 3, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27, 28, 29}
    };

    /**
     * Each row produces one output value, applied in table order. Columns: [0] field number, used
     * as the setFieldByIndex case and the fieldNames index; [1] source slot, which must be below
     * 30 because only slots 0–29 are pre-split; [2] piece of the split slot, or -1 for the whole
     * slot; [3] a PinEvent ordinal that picks the conversion case; [4] 0 to set a response field,
     * otherwise write an XML element; [5] 0 to skip the row; [6] and [7] extra parameters for some
     * conversions. A later row with the same field number overwrites an earlier one, as the two
     * BatchNum (84) rows do.
     */
    static int[][] fieldRules = {
            {0, 2, -1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {1, 3, -1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {2, 4, -1, POSLinkCommon.PinEvent.EDCTYPE.ordinal(), 0, 1, -1, -1},

            {3, 5, 0, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {4, 5, 1, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {5, 5, 2, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {6, 5, 3, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {7, 5, 4, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {8, 5, 5, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {9, 5, 6, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {10, 5, 7, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {11, 5, 8, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {12, 5, 9, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {13, 5, 10, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 0, 1},
            {14, 5, 11, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 0, 1},

            {15, 5, 0, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
            {16, 5, 1, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
            {17, 5, 2, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
            {18, 5, 3, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 1, 2},

            {19, 5, 0, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {20, 5, 1, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {21, 5, 2, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {22, 5, 3, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {23, 5, 4, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {24, 5, 5, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {25, 5, 6, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 2, 4},
            {26, 5, 7, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 2, 4},

            {27, 5, 0, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {28, 5, 1, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {29, 5, 2, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {30, 5, 3, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {31, 5, 4, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {32, 5, 5, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {33, 5, 6, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {34, 5, 7, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {35, 5, 8, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {36, 5, 9, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {37, 5, 10, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {38, 5, 11, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {39, 5, 12, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {40, 5, 13, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {41, 5, 14, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {42, 5, 15, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {43, 5, 16, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {44, 5, 17, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {45, 5, 18, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {46, 5, 19, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {47, 5, 20, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 3, 5},
            {48, 5, 21, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 3, 5},
            {49, 5, 20, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {50, 5, 21, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 3, 5},

            {51, 5, 0, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {52, 5, 1, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {53, 5, 2, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {54, 5, 3, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {55, 5, 4, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {56, 5, 5, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {57, 5, 6, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {58, 5, 7, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {59, 5, 8, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {60, 5, 9, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {61, 5, 10, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {62, 5, 11, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {63, 5, 12, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {64, 5, 13, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {65, 5, 14, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 4, 6},
            {66, 5, 15, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 4, 6},

            {67, 5, 0, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
            {68, 5, 1, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
            {69, 5, 2, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
            {70, 5, 3, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
            {71, 5, 4, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 5, 7},
            {72, 5, 5, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 5, 7},

            {73, 5, 0, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
            {74, 5, 1, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
            {75, 5, 2, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
            {76, 5, 3, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
            {77, 5, 4, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 6, 3},
            {78, 5, 5, POSLinkCommon.PinEvent.REPORTTOTAL.ordinal(), 1, 0, 6, 3},

            {79, 6, -1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {80, 7, -1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {81, 9, -1, POSLinkCommon.PinEvent.PAYMENTTYPE.ordinal(), 0, 1, -1, -1},
            {82, 10, -1, POSLinkCommon.PinEvent.PAYMENTTYPE.ordinal(), 0, 1, -1, -1},
            {83, 8, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {84, 8, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {84, 24, -1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {85, 8, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {86, 8, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {87, 8, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {88, 8, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {178, 8, 6, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {207, 8, 7, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {208, 8, 8, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {206, 8, 9, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {209, 8, 10, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},

            {89, 11, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {90, 11, 6, POSLinkCommon.PinEvent.BALANCE.ordinal(), 0, 1, -1, -1},
            {91, 11, 7, POSLinkCommon.PinEvent.BALANCE.ordinal(), 0, 1, -1, -1},
            {92, 12, 0, POSLinkCommon.PinEvent.ACCTNUM.ordinal(), 0, 1, 16, 2},
            {93, 12, 6, POSLinkCommon.PinEvent.CARDTYPE.ordinal(), 0, 1, -1, -1},
            {94, 12, 8, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {95, 13, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {96, 13, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {97, 21, -1, POSLinkCommon.PinEvent.TIMESTAMP.ordinal(), 0, 1, 13, 2},
            {98, 14, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {99, 14, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {100, 20, -1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {101, 22, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {102, 23, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {103, 22, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {104, 23, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {105, 22, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {106, 23, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {107, 22, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {108, 23, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {109, 22, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {110, 23, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {111, 22, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {112, 23, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {113, 22, 6, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {114, 23, 6, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {115, 12, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {116, 12, 7, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {117, 12, 10, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {193, 12, 11, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {194, 12, 12, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {118, 16, 9, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {119, 15, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {120, 15, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},

            {121, 11, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {122, 11, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {123, 11, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {124, 11, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {125, 11, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {192, 11, 9, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},

            {126, 12, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {127, 12, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {128, 12, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {129, 12, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {130, 12, 9, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},

            {131, 16, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {132, 16, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {133, 16, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {134, 16, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {135, 16, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {136, 16, 6, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {137, 16, 7, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {138, 16, 8, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},

            {139, 15, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {140, 15, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 1, 1, -1, -1},
            {144, 19, -1, POSLinkCommon.PinEvent.USS.ordinal(), 1, 1, -1, -1},
            {145, 25, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {146, 25, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {147, 25, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {148, 25, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {149, 25, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {150, 25, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {151, 25, 6, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {152, 25, 7, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {161, 25, 8, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {162, 25, 9, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {163, 25, 10, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {164, 25, 11, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {165, 25, 12, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {166, 25, 13, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {167, 25, 14, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {168, 25, 15, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {153, 26, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {154, 26, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {155, 26, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {156, 26, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {157, 26, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {158, 26, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {159, 26, 6, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {160, 26, 7, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {169, 26, 8, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {170, 26, 9, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {171, 26, 10, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {172, 26, 11, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {173, 26, 12, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {174, 26, 13, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {175, 26, 14, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {176, 26, 15, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {177, 13, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {179, 27, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {180, 27, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {181, 27, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {182, 27, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {183, 27, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {184, 27, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {185, 27, 6, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {186, 27, 7, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {187, 27, 8, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {188, 27, 9, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {189, 27, 10, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {190, 27, 11, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {191, 27, 12, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {195, 28, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {196, 28, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {197, 28, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {198, 28, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {199, 28, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {200, 29, 0, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {201, 29, 1, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {202, 29, 2, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {203, 29, 3, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {204, 29, 4, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
            {205, 29, 5, POSLinkCommon.PinEvent.COPY.ordinal(), 0, 1, -1, -1},
    };
    /**
     * unpack replaces this at the start of every call and copies slots 0–29 into it by position.
     */
    private ReportFields reportFields = null;

    /**
     * Returns 0 when every applicable rule succeeds and -1 at the first conversion error. rspData
     * is filled in place as rules run, so after a -1 it may already hold part of the result while
     * ExtData and TransTotal have not been assigned. The edcType argument is read for total rules
     * only when rspData.EDCType is still empty at that point.
     */
    public int unpack(int reportType, String[] lsRawField, ReportResponse rspData, int edcType) {
        this.reportFields = new ReportFields();
        // The slot array size comes from ReportFields.fieldCount(), which is 32; slot numbers at
        // or beyond it are dropped when raw fields are placed.
        int fieldCount = this.reportFields.fieldCount();
        String[] lsField = new String[fieldCount];

        // Only as many raw fields as the row describes are placed. Extra raw fields are ignored,
        // and when fewer arrive the remaining slots stay empty. Example: 5 raw fields against an
        // 8-entry row place raw fields 0–4 only.
        int iFieldCount = (lsRawField.length < fieldIndices[reportType].length) ? lsRawField.length :
                fieldIndices[reportType].length;
        // Every slot starts as "", so the splits and length checks below never meet null for a
        // slot the report did not fill.
        for (int i = 0; i < lsField.length; i++) {
            lsField[i] = "";
        }

        // lsInt records every slot number this report type supplied, -1 included. A rule runs only
        // if its source slot is listed here, so rows meant for other report types do not write
        // empty values into the response.
        List<Integer> lsInt = new ArrayList<>();
        for (int i = 0; i < iFieldCount; i++) {
            int j = fieldIndices[reportType][i];
            lsInt.add(j);
            // Drops -1 and any slot at or beyond fieldCount, but the number has already been added
            // to lsInt.
            if (j >= 0 && j < fieldCount) {
                lsField[j] = lsRawField[i];
            }
        }

        // Copied by position, so each ReportFields name follows slot order. That is not the
        // meaning fieldRules gives the same slot: rule 0, ResultCode, reads slot 2.
        reportFields.resultCode = lsField[0];
        reportFields.resultTxt = lsField[1];
        reportFields.edcType = lsField[2];
        reportFields.creditSaleCount = lsField[3];
        reportFields.creditSaleAmount = lsField[4];
        reportFields.creditForcedCount = lsField[5];
        reportFields.creditForcedAmount = lsField[6];
        reportFields.creditReturnCount = lsField[7];
        reportFields.creditReturnAmount = lsField[8];
        reportFields.creditAuthCount = lsField[9];
        reportFields.creditAuthAmount = lsField[10];
        reportFields.creditPostAuthCount = lsField[11];
        reportFields.creditPostAuthAmount = lsField[12];
        reportFields.creditVoidCount = lsField[13];
        reportFields.creditVoidAmount = lsField[14];
        reportFields.debitSaleCount = lsField[15];
        reportFields.debitSaleAmount = lsField[16];
        reportFields.debitReturnCount = lsField[17];
        reportFields.debitReturnAmount = lsField[18];
        reportFields.ebtSaleCount = lsField[19];
        reportFields.ebtSaleAmount = lsField[20];
        reportFields.ebtReturnCount = lsField[21];
        reportFields.ebtReturnAmount = lsField[22];
        reportFields.ebtWithdrawalCount = lsField[23];
        reportFields.ebtWithdrawalAmount = lsField[24];
        reportFields.ebtVoidCount = lsField[25];
        reportFields.ebtVoidAmount = lsField[26];
        reportFields.giftSaleCount = lsField[27];
        reportFields.giftSaleAmount = lsField[28];
        reportFields.giftAuthCount = lsField[29];

        // ExtData collects non-total values, text lines and slot 17 tags. If no document builder
        // can be created, the document stays null.
        String extData = "";
        Document extFieldsDoc;
        Element extFieldsRoot = null;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            extFieldsDoc = documentBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e);
            extFieldsDoc = null;
        }
        if (extFieldsDoc != null) {
            extFieldsRoot = extFieldsDoc.createElement("ExtData");
            extFieldsDoc.appendChild(extFieldsRoot);
        }

        // TransTotal collects one element for each non-empty per-tender total kept by the EDC-type
        // selection.
        String totalData = "";
        Document totalFieldsDoc;
        Element totalFieldsRoot = null;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            totalFieldsDoc = documentBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e);
            totalFieldsDoc = null;
        }
        if (totalFieldsDoc != null) {
            totalFieldsRoot = totalFieldsDoc.createElement("TransTotal");
            totalFieldsDoc.appendChild(totalFieldsRoot);
        }

        // Pre-splits slots 0–29 for sub-field rules: slots 5, 22, 23, 25 and 26 are split on '=',
        // all others on the 0x1F unit separator. String.split drops trailing empty pieces and
        // turns an empty slot into one empty piece, so lookups below check the length first.
        // Example: "a=b=c" in slot 22 gives ["a","b","c"].
        String[][] lsDelFieldName = new String[30][];
        // 0x1F has no special meaning in a regular expression, so split matches this one-character
        // string literally.
        String strLineDelimitor = "" + (char) (0x1f);
        for (int i = 0; i < 30; i++) {
            if (i == 22 || i == 23 || i == 5 || i == 25 || i == 26) {
                lsDelFieldName[i] = lsField[i].split("=");
            } else {
                lsDelFieldName[i] = lsField[i].split(strLineDelimitor);
            }
        }
        // Set once at least one non-empty total element of that tender has been written; only then
        // is the matching summary pair in rspData overwritten after the loop.
        boolean bDebit = false;
        boolean bEBT = false;
        boolean bCredit = false;
        boolean bGift = false;
        boolean bLoyalty = false;
        boolean bCash = false;
        boolean bCheck = false;

        // Running sums over the TransTotal values: counts are added, and amounts are added or
        // subtracted depending on the wording of the element name.
        int iCreditCount = 0;
        int iCreditAmount = 0;
        int iDebitCount = 0;
        int iDebitAmount = 0;
        int iEBTCount = 0;
        int iEBTAmount = 0;
        int iGiftCount = 0;
        int iGiftAmount = 0;
        int iLoyaltyCount = 0;
        int iLoyaltyAmount = 0;
        int iCashCount = 0;
        int iCashAmount = 0;
        int iCheckCount = 0;
        int iCheckAmount = 0;

        // Rows run in table order. The EDCType row (field 2) precedes every total row, so
        // setFieldByIndex has already filled rspData.EDCType when the total conversion reads it,
        // provided slot 4 was supplied.
        for (int i = 0; i < fieldRules.length; i++) {

            String strElementName;
            // Skips rows whose source slot this report type did not supply and rows whose column
            // [5] is 0. The credit void rows (fields 13 and 14) are disabled this way and never
            // reach the sums.
            if (lsInt.contains(fieldRules[i][1]) && fieldRules[i][5] != 0) {
                String strValue;
                // get the field value form the raw data
                if (fieldRules[i][2] >= 0 && fieldRules[i][1] >= 0) {
                    // sub-field of a split raw field
                    if (lsDelFieldName[fieldRules[i][1]].length > fieldRules[i][2]) {
                        strValue = lsDelFieldName[fieldRules[i][1]][fieldRules[i][2]];
                    } else {
                        // A piece index past the end of the split, such as piece 3 of a two-piece
                        // slot, gives "" instead of an exception.
                        strValue = "";
                    }
                } else if (fieldRules[i][1] >= 0) {
                    // whole raw field
                    strValue = lsField[fieldRules[i][1]];
                } else {
                    // A negative source slot is a fault in the rule table, not in the data; the
                    // whole unpack stops with -1.
                    LogStaticWrapper.getLog().e("unpackReport program error");
                    return -1;
                }
                // The case labels are compared with PinEvent ordinals stored in column [3], so
                // reordering that enum changes which case each row runs. Cases 0 and 3 keep the
                // value as read.
                switch (fieldRules[i][3]) {
                    case 0:
                        break;

                    // Needs [6] (slot) and [7] (piece) to name a secondary sub-field, otherwise
                    // the call fails with -1. Example: primary "12" with secondary "4111" gives
                    // "4111"; primary "12" with secondary "41" keeps "12".
                    case 1:
                        if (fieldRules[i][6] >= 0 && fieldRules[i][7] >= 0) {
                            String strTemp;
                            if (lsDelFieldName[fieldRules[i][6]].length > fieldRules[i][7]) {
                                strTemp = lsDelFieldName[fieldRules[i][6]][fieldRules[i][7]];
                            } else {
                                strTemp = "";
                            }
                            // fall back to the secondary field when the value is shorter than 4 chars
                            if (strValue.length() < 4 && strTemp.length() >= 4) {
                                strValue = strTemp;
                            }
                        } else {
                            return -1;
                        }
                        break;

                    // Maps a numeric code to a name in POSLinkCommon.k: 0 uses k[17], n from 1 to
                    // k.length-1 uses k[n-1], and 99 uses k[8]. Any other number stops the call
                    // with -1. An empty value is left empty. Example: "3" gives k[2].
                    case 2:
                        if (strValue.length() != 0) {
                            int iPaymentType = NumberUtil.parseInt(strValue);
                            if (iPaymentType >= 0 && iPaymentType < POSLinkCommon.k.length) {
                                if (iPaymentType == 0) {
                                    strValue = POSLinkCommon.k[17];

                                } else {
                                    strValue = POSLinkCommon.k[iPaymentType - 1];
                                }
                            } else if (iPaymentType == 99) {
                                strValue = POSLinkCommon.k[8];
                            } else {
                                LogStaticWrapper.getLog().e("unpackReport format error");
                                return -1;
                            }
                        }
                        break;

                    case 3:
                        break;
                    // With EDC type ALL (0), the value is taken from slot 5 regrouped by '&'. For
                    // any other type, the value is kept only when the row's code in [7] equals the
                    // EDC type; otherwise it becomes "" and is not written. Empty values skip the
                    // EDC type check.
                    case 7:
                        // pick the total that matches the EDC type
                        if (strValue.length() > 0) {
                            // A name already in rspData.EDCType takes precedence over the edcType
                            // argument, and it must be one that parseReportType knows or the call
                            // fails.
                            if (rspData.EDCType.length() > 0) {
                                int realEdcType = parseReportType(rspData.EDCType);

                                if (realEdcType == -1) {
                                    LogStaticWrapper.getLog().e("unpackReport edc type error");
                                    return -1;
                                }

                                // Slot 5 is the raw source for ALL, [6] picks the '&' group and
                                // [2] picks the piece inside it.
                                strValue = resolveEdcValue(fieldRules[i][7], realEdcType, fieldRules[i][6], strValue, lsField[5], fieldRules[i][2]);
                            } else {
                                // The caller's edcType is used only when no EDC type name is set;
                                // a negative value means none is known and stops the call.
                                if (edcType >= 0) {
                                    strValue = resolveEdcValue(fieldRules[i][7], edcType, fieldRules[i][6], strValue, lsField[5], fieldRules[i][2]);
                                } else {
                                    LogStaticWrapper.getLog().e("unpackReport edc type missing");
                                    return -1;
                                }
                            }
                        }
                        break;
                    // Each 0x1F-separated piece of the value becomes its own <Line> element in
                    // ExtData, in order. The placement step below leaves out this conversion, so
                    // the whole value is not added a second time. Example: "A", unit separator,
                    // "B" adds <Line>A</Line><Line>B</Line>.
                    case 6:
                        if (strValue.length() > 0) {
                            // breakup the line
                            String[] lsLine = strValue.split(strLineDelimitor);

                            for (int j = 0; j < lsLine.length; j++) {
                                Element lineEelement = extFieldsDoc.createElement("Line");
                                lineEelement.appendChild(extFieldsDoc.createTextNode(lsLine[j]));
                                extFieldsRoot.appendChild(lineEelement);
                            }
                        }
                        break;
                    // Replaces the value with the secondary sub-field ([6] slot, [7] piece)
                    // whenever that sub-field is non-empty, whatever the primary holds. A row
                    // without these parameters stops the call with -1.
                    case 8:
                        if (fieldRules[i][6] >= 0 && fieldRules[i][7] >= 0) {
                            String strTemp;
                            if (lsDelFieldName[fieldRules[i][6]].length > fieldRules[i][7]) {
                                strTemp = lsDelFieldName[fieldRules[i][6]][fieldRules[i][7]];
                            } else {
                                strTemp = "";
                            }

                            if (strTemp.length() > 0) {
                                strValue = strTemp;
                            }
                        } else {
                            LogStaticWrapper.getLog().e("unpackReport timestamp error");
                            return -1;
                        }
                        break;
                    // Turns a two-digit code such as "01" into its report-type name; unknown codes
                    // become "".
                    case 9:
                        if (strValue.length() > 0) {
                            strValue = formatReportType(strValue);
                        }
                        break;
                    // Converts through POSLinkCommon.h. Unlike case 2, this step cannot fail the
                    // call: unknown numbers become "".
                    case 10:
                        if (strValue.length() > 0) {
                            strValue = lookupPaymentType(strValue);
                        }
                        break;

                    // Any ordinal not handled above stops the whole unpack, so a new conversion
                    // needs a case here before a row may use it.
                    default:
                        LogStaticWrapper.getLog().e("unpackReport payment type error");
                        return -1;
                }
                // Set the value to ReportResponse
                if (fieldRules[i][4] == 0) {
                    // Response fields are written even when the value is empty, so a later empty
                    // row clears an earlier one. Field numbers with no case in setFieldByIndex are
                    // dropped.
                    setFieldByIndex(fieldRules[i][0], strValue, rspData);
                } else if (strValue.length() > 0 && fieldRules[i][5] > 0 && fieldRules[i][3] != 6 && fieldRules[i][3] != 7) {
                    // Non-total values reach ExtData only when non-empty, named by field number
                    // through fieldNames; for example, field 115 gives <PLEntryMode>.
                    strElementName = getFieldName(fieldRules[i][0]);
                    Element field = extFieldsDoc.createElement(strElementName);
                    field.appendChild(extFieldsDoc.createTextNode(strValue));
                    extFieldsRoot.appendChild(field);
                } else if (strValue.length() > 0 && fieldRules[i][5] > 0 && fieldRules[i][3] == 7) {
                    // Total values go to TransTotal and also feed the per-tender sums below.
                    strElementName = getFieldName(fieldRules[i][0]);
                    Element field = totalFieldsDoc.createElement(strElementName);
                    field.appendChild(totalFieldsDoc.createTextNode(strValue));
                    totalFieldsRoot.appendChild(field);
                    // Calculate the sum of a particular value, for example, int iCreditCount;
                    if (strElementName.contains("Credit")) {
                        bCredit = true;
                        if (strElementName.contains("Count")) {
                            try {
                                iCreditCount += NumberUtil.parseInt(strValue);
                            } catch (Exception ex) {
                                Log.exceptionLog(ex);
                            }
                        } else if (strElementName.contains("Amount")) {
                            // Credit amount is sales-type amounts minus returns, with
                            // CreditAuthAmount excluded. Example: sale 1000, forced 50, return 200
                            // and auth 300 give 850.
                            if (strElementName.contains("Return")) {
                                try {
                                    iCreditAmount -= NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            } else if (!strElementName.contains("CreditAuthAmount")) {
                                try {
                                    iCreditAmount += NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            }
                        }
                    } else if (strElementName.contains("Debit")) {
                        // The debit branch, and the EBT, cash and check branches below, have no
                        // exclusions: Count names add, Return amounts subtract, and every other
                        // amount adds.
                        bDebit = true;
                        if (strElementName.contains("Count")) {
                            try {
                                iDebitCount += NumberUtil.parseInt(strValue);
                            } catch (Exception ex) {
                                Log.exceptionLog(ex);
                            }
                        } else if (strElementName.contains("Amount")) {
                            if (strElementName.contains("Return")) {
                                try {
                                    iDebitAmount -= NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            } else {
                                try {
                                    iDebitAmount += NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            }
                        }
                    } else if (strElementName.contains("EBT")) {
                        bEBT = true;
                        if (strElementName.contains("Count")) {
                            try {
                                iEBTCount += NumberUtil.parseInt(strValue);
                            } catch (Exception ex) {
                                Log.exceptionLog(ex);
                            }
                        } else if (strElementName.contains("Amount")) {
                            if (strElementName.contains("Return")) {
                                try {
                                    iEBTAmount -= NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            } else {
                                try {
                                    iEBTAmount += NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            }
                        }
                    } else if (strElementName.contains("Gift")) {
                        // Gift amounts subtract for Return, Reload, Activate and Issue, skip
                        // GiftAuthAmount, and add the rest. The test is case-sensitive, so
                        // GiftDeactivateAmount, with a lower-case "activate", is added. Example:
                        // sale 500, reload 200 and deactivate 30 give 330.
                        bGift = true;
                        if (strElementName.contains("Count")) {
                            try {
                                iGiftCount += NumberUtil.parseInt(strValue);
                            } catch (Exception ex) {
                                Log.exceptionLog(ex);
                            }
                        } else if (strElementName.contains("Amount")) {
                            if (strElementName.contains("Return") || strElementName.contains("Reload") ||
                                    strElementName.contains("Activate") || strElementName.contains("Issue")) {
                                try {
                                    iGiftAmount -= NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            } else if (!strElementName.equals("GiftAuthAmount")) {
                                try {
                                    iGiftAmount += NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            }
                        }
                    } else if (strElementName.contains("Loyalty")) {
                        // Uses the same signs as gift: Return, Reload, Activate and Issue
                        // subtract, and any name containing Auth is left out of the amount.
                        bLoyalty = true;
                        if (strElementName.contains("Count")) {
                            try {
                                iLoyaltyCount += NumberUtil.parseInt(strValue);
                            } catch (Exception ex) {
                                Log.exceptionLog(ex);
                            }
                        } else if (strElementName.contains("Amount")) {
                            if (strElementName.contains("Return") || strElementName.contains("Reload") ||
                                    strElementName.contains("Activate") || strElementName.contains("Issue")) {
                                try {
                                    iLoyaltyAmount -= NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            } else if (!strElementName.contains("Auth")) {
                                try {
                                    iLoyaltyAmount += NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            }
                        }
                    } else if (strElementName.contains("Cash")) {
                        // Only names without the earlier words arrive here, so GiftCashout values
                        // stay with gift.
                        bCash = true;
                        if (strElementName.contains("Count")) {
                            try {
                                iCashCount += NumberUtil.parseInt(strValue);
                            } catch (Exception ex) {
                                Log.exceptionLog(ex);
                            }
                        } else if (strElementName.contains("Amount")) {
                            if (strElementName.contains("Return")) {
                                try {
                                    iCashAmount -= NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            } else {
                                try {
                                    iCashAmount += NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            }
                        }
                    } else if (strElementName.contains("Check")) {
                        // CheckAdjustAmount has no Return in its name and is therefore added like
                        // a sale.
                        bCheck = true;
                        if (strElementName.contains("Count")) {
                            try {
                                iCheckCount += NumberUtil.parseInt(strValue);
                            } catch (Exception ex) {
                                Log.exceptionLog(ex);
                            }
                        } else if (strElementName.contains("Amount")) {
                            if (strElementName.contains("Return")) {
                                try {
                                    iCheckAmount -= NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            } else {
                                try {
                                    iCheckAmount += NumberUtil.parseInt(strValue);
                                } catch (Exception ex) {
                                    Log.exceptionLog(ex);
                                }
                            }
                        }
                    }
                }
            }
        }

        // name=value pairs: fill the response, TIC and AddlRspData go to their fields, the rest into extfields
        for (int i = 0; i < lsDelFieldName[17].length; i++) {
            // Slot 17 is split on 0x1F, so each piece is one name=value entry. An unfilled slot
            // gives one empty piece, which has no '=' and is ignored.
            String strEntry = lsDelFieldName[17][i];
            // Only the first '=' separates the name, so the value may contain '='. Example:
            // "X=a=b" gives name X and value "a=b".
            int iEqualPos = strEntry.indexOf("=");

            if (iEqualPos != -1) {
                String strName = strEntry.substring(0, iEqualPos);
                String strValue = strEntry.substring(iEqualPos + 1);

                // Every entry, aliased or not, is first offered to the nested response objects by
                // name. ExtData still receives its own copy afterwards, unless the name is TIC or
                // ADDLRSPDATA.
                setFieldByName(strName, strValue, rspData);

                if (tagAliasMap.containsKey(strName)) {
                    // This assignment comes after the rule loop, so it replaces any value that
                    // field 206 set from slot 8.
                    if ("TIC".equals(strName)) {
                        rspData.TransactionIntegrityClass = strValue;
                        continue;
                    }
                    // The raw value is split into AddlRspData members and is not copied into
                    // ExtData.
                    if ("ADDLRSPDATA".equals(strName)) {
                        parseAddlRspData(strValue, rspData);
                        continue;
                    }

                    // Known tags are renamed, for example MM_NAME to MM_Name; unknown names are
                    // used as element names exactly as received.
                    strName = tagAliasMap.get(strName);
                }
                Element field = extFieldsDoc.createElement(strName);
                field.appendChild(extFieldsDoc.createTextNode(strValue));
                extFieldsRoot.appendChild(field);
            }
        }

        // Assign the calcuated value to the report rsponse
        if (bCredit) {
            // The sums overwrite the summary fields only for tenders that produced a total
            // element. Otherwise, whatever setFieldByIndex wrote for fields 101–114 stays.
            rspData.CreditCount = Integer.toString(iCreditCount);
            rspData.CreditAmount = Integer.toString(iCreditAmount);
        }
        if (bDebit) {
            rspData.DebitCount = Integer.toString(iDebitCount);
            rspData.DebitAmount = Integer.toString(iDebitAmount);
        }
        if (bEBT) {
            rspData.EBTCount = Integer.toString(iEBTCount);
            rspData.EBTAmount = Integer.toString(iEBTAmount);
        }
        if (bGift) {
            rspData.GiftCount = Integer.toString(iGiftCount);
            rspData.GiftAmount = Integer.toString(iGiftAmount);
        }
        if (bLoyalty) {
            rspData.LoyaltyCount = Integer.toString(iLoyaltyCount);
            rspData.LoyaltyAmount = Integer.toString(iLoyaltyAmount);
        }
        if (bCash) {
            rspData.CashCount = Integer.toString(iCashCount);
            rspData.CashAmount = Integer.toString(iCashAmount);
        }
        if (bCheck) {
            rspData.CHECKCount = Integer.toString(iCheckCount);
            rspData.CHECKAmount = Integer.toString(iCheckAmount);
        }

        // rsponse extData field get
        TransformerFactory factoryExtData = TransformerFactory.newInstance();
        // Serialization errors are logged and leave extData empty, which yields an empty
        // rspData.ExtData.
        try {
            factoryExtData.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformerExtData = factoryExtData.newTransformer();
            DOMSource domSourceExtData = new DOMSource(extFieldsDoc);
            // With no indentation and no XML declaration, the output is exactly
            // <ExtData>…</ExtData>, which the fixed-offset cut below depends on.
            transformerExtData.setOutputProperty(OutputKeys.INDENT, "no");
            transformerExtData.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            // Text is encoded as UTF-8 on write and decoded as UTF-8 below, so non-ASCII values
            // come back as they went in.
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, "UTF-8"));
            StreamResult result = new StreamResult(pw);
            transformerExtData.transform(domSourceExtData, result);

            // The OutputStreamWriter buffers, so bytes only reach baos after this flush.
            pw.flush();
            extData = baos.toString("UTF-8");

        } catch (TransformerConfigurationException e) {
            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {
            Log.exceptionLog(e);
        } catch (TransformerException e) {
            Log.exceptionLog(e);
        } catch (UnsupportedEncodingException e) {
            Log.exceptionLog(e);
        }

        // Cuts off the 9-character <ExtData> and the 10-character </ExtData>. Anything shorter
        // than 19 characters, such as an empty <ExtData/>, has no content. Example:
        // "<ExtData><Line>a</Line></ExtData>" gives "<Line>a</Line>".
        if (extData.length() < 19) {
            rspData.ExtData = "";
        } else {
            rspData.ExtData = extData.substring(9, extData.length() - 10);
        }

        // rsponse transTotal field get
        TransformerFactory factoryTotalFields = TransformerFactory.newInstance();
        // Same settings as for ExtData, so the output has no declaration and no line breaks.
        try {
            factoryTotalFields.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformerTotalFields = factoryTotalFields.newTransformer();
            DOMSource domSourceTotalFields = new DOMSource(totalFieldsDoc);
            transformerTotalFields.setOutputProperty(OutputKeys.INDENT, "no");
            transformerTotalFields.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            PrintWriter pw = new PrintWriter(baos);
            StreamResult result = new StreamResult(pw);
            transformerTotalFields.transform(domSourceTotalFields, result);

            totalData = baos.toString();
        } catch (TransformerConfigurationException e) {
            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {
            Log.exceptionLog(e);
        } catch (TransformerException e) {
            Log.exceptionLog(e);
        }

        // The same cut for the 12-character <TransTotal> and the 13-character </TransTotal>. 25 is
        // their combined length, so an empty <TransTotal/> gives "". Example:
        // "<TransTotal><CashSaleCount>2</CashSaleCount></TransTotal>" keeps only the inner
        // element.
        if (totalData.length() < 25) {
            rspData.TransTotal = "";
        } else {
            rspData.TransTotal = totalData.substring(12, totalData.length() - 13);
        }
        // 0 is returned even if serialization failed, because those errors are only logged.
        return 0;
    }

    /**
     * Offers the name and value to Restaurant, MultiMerchant, CardInfo, ReportTransInfo and
     * ReportEmvTag in that order, stopping at the first setField call that returns true. FleetCard
     * is tried only if all of them return false. A name that two objects both accept is therefore
     * stored only in the earlier one.
     */
    private void setFieldByName(String strName, String strValue, ReportResponse response) {
        if (!(com.pax.poslink.internal.FieldSetter.setField(strName, strValue, response.Restaurant)
                || com.pax.poslink.internal.FieldSetter.setField(strName, strValue, response.MultiMerchant)
                || com.pax.poslink.internal.FieldSetter.setField(strName, strValue, response.CardInfo)
                || com.pax.poslink.internal.FieldSetter.setField(strName, strValue, response.ReportTransInfo)
                || com.pax.poslink.internal.FieldSetter.setField(strName, strValue, response.ReportEmvTag))) {
            com.pax.poslink.internal.FieldSetter.setField(strName, strValue, response.FleetCard);
        }
    }

    /**
     * Splits on the 0x1E record separator and assigns pieces by position, from 0 for ACI to 24 for
     * EMVTags; pieces past 24 are ignored. Without a separator, the whole string goes to ACI.
     * Example: "A", separator, "B" sets ACI to "A" and TransID to "B".
     */
    private void parseAddlRspData(String addlRspData, ReportResponse response) {
        if (addlRspData.contains("\u001e")) {
            // split drops trailing empty pieces, so members after the last non-empty piece keep
            // their earlier values.
            String[] da = addlRspData.split("\u001e");
            for (int i = 0; i < da.length; i++) {
                switch (i) {
                    case 0:
                        response.AddlRspData.ACI = da[i];
                        break;
                    case 1:
                        response.AddlRspData.TransID = da[i];
                        break;
                    case 2:
                        response.AddlRspData.CardLevelResult = da[i];
                        break;
                    case 3:
                        response.AddlRspData.SourceReasonCode = da[i];
                        break;
                    case 4:
                        response.AddlRspData.BankNetData = da[i];
                        break;
                    case 5:
                        response.AddlRspData.POSEntryModeChg = da[i];
                        break;
                    case 6:
                        response.AddlRspData.TranEditErrCode = da[i];
                        break;
                    case 7:
                        response.AddlRspData.DiscProcCode = da[i];
                        break;
                    case 8:
                        response.AddlRspData.DiscPOSEntry = da[i];
                        break;
                    case 9:
                        response.AddlRspData.DiscRespCode = da[i];
                        break;
                    case 10:
                        response.AddlRspData.POSData = da[i];
                        break;
                    case 11:
                        response.AddlRspData.DiscTransQualifier = da[i];
                        break;
                    case 12:
                        response.AddlRspData.DiscNRID = da[i];
                        break;
                    case 13:
                        response.AddlRspData.TrnmsnDateTime = da[i];
                        break;
                    case 14:
                        response.AddlRspData.OrigSTAN = da[i];
                        break;
                    case 15:
                        response.AddlRspData.CVVErrorCode = da[i];
                        break;
                    case 16:
                        response.AddlRspData.XCodeResp = da[i];
                        break;
                    case 17:
                        response.AddlRspData.AthNtwkID = da[i];
                        break;
                    case 18:
                        response.AddlRspData.TermEntryCapablt = da[i];
                        break;
                    case 19:
                        response.AddlRspData.POSEntryMode = da[i];
                        break;
                    case 20:
                        response.AddlRspData.ServCode = da[i];
                        break;
                    case 21:
                        response.AddlRspData.SpendQInd = da[i];
                        break;
                    case 22:
                        response.AddlRspData.WltID = da[i];
                        break;
                    case 23:
                        response.AddlRspData.LocalDateTime = da[i];
                        break;
                    case 24:
                        response.AddlRspData.EMVTags = da[i];
                        break;
                }
            }
        } else {
            response.AddlRspData.ACI = addlRspData;
        }
    }

    /**
     * Writes one response field by field number. Numbers 3–78 and 115–144 have no case here and
     * are ignored; the rows using them write XML elements instead.
     */
    private void setFieldByIndex(int fieldIndex, String strValue, ReportResponse response) {
        switch (fieldIndex) {
            case 0:
                response.ResultCode = strValue;
                break;
            case 1:
                response.ResultTxt = strValue;
                break;
            case 2:
                response.EDCType = strValue;
                break;
            case 79:
                response.TotalRecord = strValue;
                break;
            case 80:
                response.RecordNumber = strValue;
                break;
            case 81:
                response.PaymentType = strValue;
                break;
            case 82:
                response.OrigPaymentType = strValue;
                break;
            case 83:
                response.HostTraceNum = strValue;
                break;
            case 84:
                response.BatchNum = strValue;
                break;
            case 85:
                response.AuthCode = strValue;
                break;
            case 86:
                response.HostCode = strValue;
                break;
            case 87:
                response.HostResponse = strValue;
                break;
            case 88:
                response.Message = strValue;
                break;
            case 89:
                response.ApprovedAmount = strValue;
                break;
            case 90:
                response.RemainingBalance = strValue;
                break;
            case 91:
                response.ExtraBalance = strValue;
                break;
            case 92:
                response.BogusAccountNum = strValue;
                break;
            case 93:
                response.CardType = strValue;
                break;
            case 94:
                response.CvResponse = strValue;
                break;
            case 95:
                response.RefNum = strValue;
                break;
            case 96:
                response.ECRRefNum = strValue;
                break;
            case 97:
                response.Timestamp = strValue;
                break;
            case 98:
                response.ClerkID = strValue;
                break;
            case 99:
                response.ShiftID = strValue;
                break;
            case 100:
                response.ReportType = strValue;
                break;
            case 101:
                response.CreditCount = strValue;
                break;
            case 102:
                response.CreditAmount = strValue;
                break;
            case 103:
                response.DebitCount = strValue;
                break;
            case 104:
                response.DebitAmount = strValue;
                break;
            case 105:
                response.EBTCount = strValue;
                break;
            case 106:
                response.EBTAmount = strValue;
                break;
            case 107:
                response.GiftCount = strValue;
                break;
            case 108:
                response.GiftAmount = strValue;
                break;
            case 109:
                response.LoyaltyCount = strValue;
                break;
            case 110:
                response.LoyaltyAmount = strValue;
                break;
            case 111:
                response.CashCount = strValue;
                break;
            case 112:
                response.CashAmount = strValue;
                break;
            case 113:
                response.CHECKCount = strValue;
                break;
            case 114:
                response.CHECKAmount = strValue;
                break;
            // Counts 145–152 come from pieces 0–7 of slot 25, and amounts 153–160 from pieces 0–7
            // of slot 26. Both slots are split on '=', so each piece is one value.
            case 145:
                response.VisaCount = strValue;
                break;
            case 146:
                response.MasterCardCount = strValue;
                break;
            case 147:
                response.AMEXCount = strValue;
                break;
            case 148:
                response.DinersCount = strValue;
                break;
            case 149:
                response.DiscoverCount = strValue;
                break;
            case 150:
                response.JCBCount = strValue;
                break;
            case 151:
                response.enRouteCount = strValue;
                break;
            case 152:
                response.ExtendedCount = strValue;
                break;
            case 153:
                response.VisaAmount = strValue;
                break;
            case 154:
                response.MasterCardAmount = strValue;
                break;
            case 155:
                response.AMEXAmount = strValue;
                break;
            case 156:
                response.DinersAmount = strValue;
                break;
            case 157:
                response.DiscoverAmount = strValue;
                break;
            case 158:
                response.JCBAmount = strValue;
                break;
            case 159:
                response.enRouteAmount = strValue;
                break;
            case 160:
                response.ExtendedAmount = strValue;
                break;
            // Fields 161–168 and 169–176 come from pieces 8–15 of slots 25 and 26 respectively.
            case 161:
                response.VisaFleetCount = strValue;
                break;
            case 162:
                response.MasterCardFleetCount = strValue;
                break;
            case 163:
                response.FleetOneCount = strValue;
                break;
            case 164:
                response.FleetwideCount = strValue;
                break;
            case 165:
                response.FuelmanCount = strValue;
                break;
            case 166:
                response.GascardCount = strValue;
                break;
            case 167:
                response.VoyagerCount = strValue;
                break;
            case 168:
                response.WrightExpressCount = strValue;
                break;
            case 169:
                response.VisaFleetAmount = strValue;
                break;
            case 170:
                response.MasterCardFleetAmount = strValue;
                break;
            case 171:
                response.FleetOneAmount = strValue;
                break;
            case 172:
                response.FleetwideAmount = strValue;
                break;
            case 173:
                response.FuelmanAmount = strValue;
                break;
            case 174:
                response.GascardAmount = strValue;
                break;
            case 175:
                response.VoyagerAmount = strValue;
                break;
            case 176:
                response.WrightExpressAmount = strValue;
                break;
            case 177:
                response.InvNum = strValue;
                break;
            case 178:
                response.TransactionIdentifier = strValue;
                break;
            // Fields 179–191 are pieces 0–12 of slot 27, in order, stored in the nested
            // TORResponseInfo object, which must exist on the response.
            case 179:
                response.TORResponseInfo.RecordType = strValue;
                break;
            case 180:
                response.TORResponseInfo.ReversalTimeStamp = strValue;
                break;
            case 181:
                response.TORResponseInfo.HostResponseCode = strValue;
                break;
            case 182:
                response.TORResponseInfo.HostResponseMessage = strValue;
                break;
            case 183:
                response.TORResponseInfo.HostReferenceNumber = strValue;
                break;
            case 184:
                response.TORResponseInfo.GatewayTransactionID = strValue;
                break;
            case 185:
                response.TORResponseInfo.OrigAmount = strValue;
                break;
            case 186:
                response.TORResponseInfo.MaskedPAN = strValue;
                break;
            case 187:
                response.TORResponseInfo.BatchNo = strValue;
                break;
            case 188:
                response.TORResponseInfo.ReversalAuthCode = strValue;
                break;
            case 189:
                response.TORResponseInfo.OrigTransType = strValue;
                break;
            case 190:
                response.TORResponseInfo.OrigTransDateTime = strValue;
                break;
            case 191:
                response.TORResponseInfo.OrigTransAuthCode = strValue;
                break;
            case 192:
                response.TransactionRemainingAmount = strValue;
                break;
            case 193:
                response.GiftCardType = strValue;
                break;
            case 194:
                response.DebitAccountType = strValue;
                break;
            // Fields 195–199 are pieces 0–4 of slot 28, stored in AVSInformation.
            case 195:
                response.AVSInformation.AVSApprovalCode = strValue;
                break;
            case 196:
                response.AVSInformation.AVSMessage = strValue;
                break;
            case 197:
                response.AVSInformation.ZipCode = strValue;
                break;
            case 198:
                response.AVSInformation.Address = strValue;
                break;
            case 199:
                response.AVSInformation.Address2 = strValue;
                break;
            // Fields 200–205 are pieces 0–5 of slot 29, stored in MOTOECommerce.
            case 200:
                response.MOTOECommerce.MOTOECommerceMode = strValue;
                break;
            case 201:
                response.MOTOECommerce.TransactionType = strValue;
                break;
            case 202:
                response.MOTOECommerce.SecureType = strValue;
                break;
            case 203:
                response.MOTOECommerce.OrderNumber = strValue;
                break;
            case 204:
                response.MOTOECommerce.Installments = strValue;
                break;
            case 205:
                response.MOTOECommerce.CurrentInstallment = strValue;
                break;
            case 206:
                response.TransactionIntegrityClass = strValue;
                break;
            case 207:
                response.GatewayTransactionID = strValue;
                break;
            case 208:
                response.HostDetailedMessage = strValue;
                break;
            case 209:
                response.RetrievalReferenceNumber = strValue;
                break;
        }
    }

    /**
     * Returns the total for one row. For edcType 0 (ALL), it ignores strKey, regroups strRaw (slot
     * 5) by '&' into up to 7 groups split on '=', and returns piece formatRule of group itemType,
     * or "" if absent. For any other edcType, it returns strKey only when edcType equals
     * reportRule, and "" otherwise. Example: ALL with "2=900&1=40", itemType 1 and formatRule 1
     * gives "40".
     */
    private String resolveEdcValue(int reportRule, int edcType,
                                   int itemType, String strKey, String strRaw, int formatRule) {
        String[][] saDelEdc;
        String strResult = "";

        if (edcType == 0) {
            String[] lsRawEDC = {"", "", "", "", "", "", ""};
            // Groups past the seventh are ignored; missing groups become empty arrays.
            String[] lsTmpEDC = strRaw.split("&");
            saDelEdc = new String[7][];
            for (int i = 0; i < lsRawEDC.length; i++) {
                if (i < lsTmpEDC.length) {
                    saDelEdc[i] = lsTmpEDC[i].split("=");
                } else {
                    saDelEdc[i] = new String[0];
                }
            }

            // Empty or short groups give "" here instead of an exception; itemType in the table is
            // at most 6.
            if (itemType < saDelEdc.length && formatRule < saDelEdc[itemType].length) {
                strResult = saDelEdc[itemType][formatRule];
            }
        } else {
            // Example: a CREDIT report (1) keeps the credit rows, whose [7] is 1, and blanks the
            // debit rows, whose [7] is 2.
            if (edcType == reportRule) {
                strResult = strKey;
            }
        }
        return strResult;
    }

    private String getFieldName(int fieldIndex) {
        // Field numbers past the end of fieldNames give "", and surrounding spaces are trimmed
        // from found names.
        if (fieldIndex >= fieldNames.length) {
            return "";
        } else {
            return fieldNames[fieldIndex].trim();
        }
    }

    /**
     * Maps an exact, case-sensitive EDC name to the code in column [7] of the total rows: ALL 0,
     * CREDIT 1, DEBIT 2, CHECK 3, EBT 4, GIFT 5, LOYALTY 6, CASH 7. Anything else, including "" or
     * lower case, gives -1, which makes unpack fail.
     */
    private int parseReportType(String strReportType) {
        if (strReportType.compareTo("ALL") == 0) {
            return 0;
        } else if (strReportType.compareTo("CREDIT") == 0) {
            return 1;
        } else if (strReportType.compareTo("DEBIT") == 0) {
            return 2;
        } else if (strReportType.compareTo("CHECK") == 0) {
            return 3;
        } else if (strReportType.compareTo("EBT") == 0) {
            return 4;
        } else if (strReportType.compareTo("GIFT") == 0) {
            return 5;
        } else if (strReportType.compareTo("LOYALTY") == 0) {
            return 6;
        } else if (strReportType.compareTo("CASH") == 0) {
            return 7;
        }
        return -1;
    }

    /**
     * Maps two-digit codes 00–07 to names. The numbering differs from parseReportType: here 03 is
     * EBT and 07 is CHECK, while there CHECK is 3 and EBT is 4. Input without the leading zero,
     * such as "1", gives "".
     */
    private String formatReportType(String strReportType) {
        String strReturn = "";

        if (strReportType.compareTo("00") == 0) {
            strReturn = "ALL";
        } else if (strReportType.compareTo("01") == 0) {
            strReturn = "CREDIT";
        } else if (strReportType.compareTo("02") == 0) {
            strReturn = "DEBIT";
        } else if (strReportType.compareTo("03") == 0) {
            strReturn = "EBT";
        } else if (strReportType.compareTo("04") == 0) {
            strReturn = "GIFT";
        } else if (strReportType.compareTo("05") == 0) {
            strReturn = "LOYALTY";
        } else if (strReportType.compareTo("06") == 0) {
            strReturn = "CASH";
        } else if (strReportType.compareTo("07") == 0) {
            strReturn = "CHECK";
        }

        return strReturn;
    }

    /**
     * Indexes POSLinkCommon.h directly by the number, without the n-1 offset that case 2 applies
     * to k, and trims the entry.
     */
    private String lookupPaymentType(String strPaymentType) {
        String strReturn = "";
        int iPaymentType = NumberUtil.parseInt(strPaymentType);

        if (iPaymentType >= 0 && iPaymentType < POSLinkCommon.h.length) {
            strReturn = POSLinkCommon.h[iPaymentType].trim();
        } else if (iPaymentType == 99) {
            // 99 is handled after the range check, so it only reaches this branch when h has 99 or
            // fewer entries; other numbers give "".
            strReturn = "REVERSAL";
        }

        return strReturn;
    }

    /**
     * Holds slots 0–29 as strings, all starting empty. fieldCount() sets the size of unpack's slot
     * array, and since unpack reads up to slot 29 it must return at least 30.
     */
    class ReportFields {
        public String resultCode = "";
        public String resultTxt = "";
        public String edcType = "";
        public String creditSaleCount = "";
        public String creditSaleAmount = "";
        public String creditForcedCount = "";
        public String creditForcedAmount = "";
        public String creditReturnCount = "";
        public String creditReturnAmount = "";
        public String creditAuthCount = "";
        public String creditAuthAmount = "";
        public String creditPostAuthCount = "";
        public String creditPostAuthAmount = "";
        public String creditVoidCount = "";
        public String creditVoidAmount = "";
        public String debitSaleCount = "";
        public String debitSaleAmount = "";
        public String debitReturnCount = "";
        public String debitReturnAmount = "";
        public String ebtSaleCount = "";
        public String ebtSaleAmount = "";
        public String ebtReturnCount = "";
        public String ebtReturnAmount = "";
        public String ebtWithdrawalCount = "";
        public String ebtWithdrawalAmount = "";
        public String ebtVoidCount = "";
        public String ebtVoidAmount = "";
        public String giftSaleCount = "";
        public String giftSaleAmount = "";
        public String giftAuthCount = "";

        public int fieldCount() {
            return 32;
        }
    }
}
