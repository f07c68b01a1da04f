/*
 * Turns one batch response, already split into fields, into a BatchResponse. unpack first places
 * each incoming field into a fixed slot chosen by a row of fieldIndexMap, then applies each
 * enabled row of unpackRules to copy a whole slot or one sub-field into a response field through
 * setResponseField. The key=value entries found in slot 19 are passed to the multi-merchant data,
 * set as SAF and failed-batch counters, or added as elements of an ExtData XML document. That
 * document is serialized, and its root tags are stripped before it is stored in response.ExtData.
 * The batchFields field is replaced at the start of every unpack call.
 */
package com.pax.poslink;

import com.pax.poslink.internal.UnpackUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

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
import org.w3c.dom.Text;

class BatchUnpacker {
    /**
     * Each row is selected by mapIndex and sends position i of dataArray to slot
     * fieldIndexMap[row][i]; a negative entry drops that field. With row 1, positions 0 to 4 keep
     * their index and dataArray[5] lands in slot 19, while row 0 places nothing.
     */
    static int[][] fieldIndexMap = {
            {-1},
            {0, 1, 2, 3, 4, 19},
    };

    /**
     * Holds the mapped slots 0 to 20 by name. Each slot defaults to an empty string, so an
     * unmapped slot never holds null.
     */
    class BatchFields {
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
        public String slot16 = "";
        public String slot17 = "";
        public String slot18 = "";
        public String slot19 = "";
        public String slot20 = "";

        /**
         * Sizes fieldArray in unpack and bounds the slot check there, so fieldArray has indexes 0
         * to 21.
         */
        public int fieldCount() {
            return 22;
        }
    }

    // rule columns: target response field, source slot, sub-field index, value kind, skip flag, enabled flag
    static int[][] unpackRules = {
            {0, 2, -1, 0, 0, 1},
            {1, 3, -1, 0, 0, 1},
    };

    /**
     * Rebuilt by each unpack call, so it only reflects the most recent response.
     */
    private BatchFields batchFields = null;

    /**
     * Returns 0 on success. It returns -1 when a rule has a negative source slot and no sub-field
     * index, or when a rule names an unknown value kind. Fields set before such an early return
     * stay set on response. mapIndex must be a valid row of fieldIndexMap.
     */
    public int unpack(int mapIndex, String[] dataArray, BatchResponse response) {
        batchFields = new BatchFields();
        String[] fieldArray = new String[batchFields.fieldCount()];
        // Takes the shorter of the data and the map row, so extra data fields and unused map
        // entries are both ignored. For example, 4 data fields with row 1 (6 entries) give
        // maxIndex 4, and slots 4 and 19 stay empty.
        int maxIndex = (dataArray.length < (fieldIndexMap[mapIndex].length))
                ? dataArray.length
                : (fieldIndexMap[mapIndex].length);

        // Prefilling with empty strings lets the split calls and rule lookups below work on slots
        // that received no data.
        for (int i = 0; i < fieldArray.length; i++) {
            fieldArray[i] = "";
        }

        for (int i = 0; i < maxIndex; i++) {
            int k = fieldIndexMap[mapIndex][i];
            // A slot outside 0..fieldCount()-1 is skipped rather than written.
            if ((k >= 0) && (k < batchFields.fieldCount())) {
                fieldArray[k] = dataArray[i];
            }
        }

        batchFields.slot0 = fieldArray[0];
        batchFields.slot1 = fieldArray[1];
        batchFields.slot2 = fieldArray[2];
        batchFields.slot3 = fieldArray[3];
        batchFields.slot4 = fieldArray[4];
        batchFields.slot5 = fieldArray[5];
        batchFields.slot6 = fieldArray[6];
        batchFields.slot7 = fieldArray[7];
        batchFields.slot8 = fieldArray[8];
        batchFields.slot9 = fieldArray[9];
        batchFields.slot10 = fieldArray[10];
        batchFields.slot11 = fieldArray[11];
        batchFields.slot12 = fieldArray[12];
        batchFields.slot13 = fieldArray[13];
        batchFields.slot14 = fieldArray[14];
        batchFields.slot15 = fieldArray[15];
        batchFields.slot16 = fieldArray[16];
        batchFields.slot17 = fieldArray[17];
        batchFields.slot18 = fieldArray[18];
        batchFields.slot19 = fieldArray[19];
        batchFields.slot20 = fieldArray[20];

        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc = null;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            doc = db.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e);
        }
        Element root = null;
        if (doc != null) {
            root = doc.createElement("ExtData");
            doc.appendChild(root);

        }
        // Only slots 4, 5, 6, 19 and 20 are split. Slots 4, 19 and 20 split on the unit-separator
        // char 31, and slots 5 and 6 split on '='. For example, slot 19 holding "A=1" + US + "B=2"
        // becomes {"A=1", "B=2"}.
        String[][] resultfieldArray = new String[21][];
        String strFS = "" + (char) 31;
        resultfieldArray[4] = fieldArray[4].split(strFS);
        resultfieldArray[5] = fieldArray[5].split("=");
        resultfieldArray[6] = fieldArray[6].split("=");
        resultfieldArray[19] = fieldArray[19].split(strFS);
        resultfieldArray[20] = fieldArray[20].split(strFS);
        // Column 5 enables a rule. When both the sub-field index (column 2) and the slot (column
        // 1) are non-negative, the value is that element of the split slot, or empty if the slot
        // has too few parts. Otherwise the whole slot is used. Rule {0, 2, -1, 0, 0, 1} copies all
        // of slot 2 into response field 0, ResultCode.
        for (int i = 0; i < unpackRules.length; i++) {
            String value = "";
            if (unpackRules[i][5] != 0) {
                if (unpackRules[i][2] >= 0 && unpackRules[i][1] >= 0) {
                    if (resultfieldArray[unpackRules[i][1]].length > (unpackRules[i][2])) {
                        value = resultfieldArray[unpackRules[i][1]][unpackRules[i][2]];
                    }
                } else {
                    if (unpackRules[i][1] < 0) {
                        LogStaticWrapper.getLog().e("unpackBatch program error");
                        return -1;
                    }
                    value = fieldArray[unpackRules[i][1]];
                }

                // Kind 0 passes the value through unchanged. Kind 6 also splits the value on char
                // 31 and adds each piece as a Line element under the ExtData root. Any other kind
                // aborts the whole unpack with -1.
                switch (unpackRules[i][3]) {
                    case 0: {
                        break;
                    }
                    case 6: {
                        if (value.length() > 0) {
                            String[] arr = value.split(strFS);
                            for (int j = 0; j < arr.length; j++) {
                                Element ur = doc.createElement("Line");
                                Text ut = doc.createTextNode(arr[j]);
                                ur.appendChild(ut);
                                root.appendChild(ur);
                            }
                        }
                        break;
                    }
                    default: {
                        return -1;
                    }
                }

                // A zero in column 4 writes the value to the response field named by column 0. A
                // nonzero value keeps only side effects such as the Line elements.
                if (unpackRules[i][4] == 0) {
                    setResponseField(unpackRules[i][0], value, response);
                }
            }
        }
        // Each entry of slot 19 is split at its first '='; entries without '=' are skipped. Every
        // keyed entry is offered to unpackMultiMerchant first and then routed further. Four keys
        // set counters 30, 31, 33 and 34, MM_NAME becomes an MM_Name element, and any other key
        // becomes an element named after the key.
        String[] exFields = resultfieldArray[19];
        for (int i = 0; i < exFields.length; i++) {
            String exField = exFields[i];
            int sysMerchantIdx = exField.indexOf("=");
            if (sysMerchantIdx != -1) {
                String key = exField.substring(0, sysMerchantIdx);
                // Later '=' signs stay in the value, so "K=a=b" gives key "K" and value "a=b".
                String sub = exField.substring(sysMerchantIdx + 1);
                UnpackUtil.unpackMultiMerchant(key, sub, response.MultiMerchant);
                if ("SAFFAILEDCOUNT".equals(key)) {
                    setResponseField(30, sub, response);
                } else if ("SAFFAILEDTOTAL".equals(key)) {
                    setResponseField(31, sub, response);
                } else if ("FAILEDTRANSNO".equals(key)) {
                    setResponseField(33, sub, response);
                } else if ("FAILEDCOUNT".equals(key)) {
                    setResponseField(34, sub, response);
                } else if ("MM_NAME".equals(key)) {
                    Element mr = doc.createElement("MM_Name");
                    Text mt = doc.createTextNode(sub);
                    mr.appendChild(mt);
                    root.appendChild(mr);
                } else {
                    Element pr = doc.createElement(key);
                    Text pt = doc.createTextNode(sub);
                    pr.appendChild(pt);
                    root.appendChild(pr);
                }
            }
        }

        String xml = "";
        // Indentation is switched off and the XML declaration is omitted, so the output starts
        // directly with the ExtData root tag. If serialization fails, the exception is logged and
        // xml stays empty, which leads to an empty ExtData.
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            String FEATURE = "http://javax.xml.XMLConstants/feature/secure-processing";
            tf.setFeature(FEATURE, true);
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(doc);

            transformer.setOutputProperty(OutputKeys.INDENT, "");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            StreamResult result = new StreamResult(pw);
            transformer.transform(source, result);
            pw.flush();
            // The writer is flushed first, because characters still buffered in the PrintWriter
            // would otherwise be missing from the bytes decoded here.
            xml = outputStream.toString("UTF-8");
        } catch (TransformerConfigurationException e) {
            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {
            Log.exceptionLog(e);
        } catch (TransformerException e) {
            Log.exceptionLog(e);
        } catch (UnsupportedEncodingException e) {
            Log.exceptionLog(e);
        }

        // strip the root element tags around the generated XML
        if (xml.length() < 12) {
            // An empty root serializes as "<ExtData/>", which is 10 characters, so there are no
            // children to extract.
            response.ExtData = "";
        } else {
            // Removes "<ExtData>" (9 chars) and "</ExtData>" (10 chars). For example,
            // "<ExtData><A>1</A></ExtData>" becomes "<A>1</A>".
            response.ExtData = xml.substring(9, xml.length() - 10);
        }

        return 0;
    }

    /**
     * Offsets 0 to 34 set top-level response fields, and offsets 35 to 47 set fields of
     * TORResponseInfo. Offset 25, and any offset not listed, changes nothing.
     */
    private void setResponseField(int offset, String value, BatchResponse response) {
        switch (offset) {
            case 0:
                response.ResultCode = value;
                break;
            case 1:
                response.ResultTxt = value;
                break;
            case 2:
                response.CreditCount = value;
                break;
            case 3:
                response.CreditAmount = value;
                break;
            case 4:
                response.DebitCount = value;
                break;
            case 5:
                response.DebitAmount = value;
                break;
            case 6:
                response.EBTCount = value;
                break;
            case 7:
                response.EBTAmount = value;
                break;
            case 8:
                response.GiftCount = value;
                break;
            case 9:
                response.GiftAmount = value;
                break;
            case 10:
                response.LoyaltyCount = value;
                break;
            case 11:
                response.LoyaltyAmount = value;
                break;
            case 12:
                response.CashCount = value;
                break;
            case 13:
                response.CashAmount = value;
                break;
            case 14:
                response.CHECKCount = value;
                break;
            case 15:
                response.CHECKAmount = value;
                break;
            case 16:
                response.Timestamp = value;
                break;
            case 17:
                response.TID = value;
                break;
            case 18:
                response.MID = value;
                break;
            case 19:
                response.HostTraceNum = value;
                break;
            case 20:
                response.BatchNum = value;
                break;
            case 21:
                response.AuthCode = value;
                break;
            case 22:
                response.HostCode = value;
                break;
            case 23:
                response.HostResponse = value;
                break;
            case 24:
                response.Message = value;
                break;
            case 26:
                response.SAFTotalCount = value;
                break;
            case 27:
                response.SAFTotalAmount = value;
                break;
            case 28:
                response.SAFUploadedCount = value;
                break;
            case 29:
                response.SAFUploadedAmount = value;
                break;
            case 30:
                response.SAFFailedCount = value;
                break;
            case 31:
                response.SAFFailedTotal = value;
                break;
            case 32:
                response.SAFDeletedCount = value;
                break;
            case 33:
                response.BatchFailedRefNum = value;
                break;
            case 34:
                response.BatchFailedCount = value;
                break;
            case 35:
                response.TORResponseInfo.RecordType = value;
                break;
            case 36:
                response.TORResponseInfo.ReversalTimeStamp = value;
                break;
            case 37:
                response.TORResponseInfo.HostResponseCode = value;
                break;
            case 38:
                response.TORResponseInfo.HostResponseMessage = value;
                break;
            case 39:
                response.TORResponseInfo.HostReferenceNumber = value;
                break;
            case 40:
                response.TORResponseInfo.GatewayTransactionID = value;
                break;
            case 41:
                response.TORResponseInfo.OrigAmount = value;
                break;
            case 42:
                response.TORResponseInfo.MaskedPAN = value;
                break;
            case 43:
                response.TORResponseInfo.BatchNo = value;
                break;
            case 44:
                response.TORResponseInfo.ReversalAuthCode = value;
                break;
            case 45:
                response.TORResponseInfo.OrigTransType = value;
                break;
            case 46:
                response.TORResponseInfo.OrigTransDateTime = value;
                break;
            case 47:
                response.TORResponseInfo.OrigTransAuthCode = value;
                break;
        }
    }
}
