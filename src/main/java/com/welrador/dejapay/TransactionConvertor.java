/*
 * Converts transactions between request and response model objects and XML text packets. serialize
 * reads a DejavooTransactionRequest and concatenates one element per set field inside <request>,
 * using formatElement for plain values and base64Coder for the signature and tethering message.
 * deserialize pull-parses the reply and, at each known end tag, copies the text read last into the
 * matching response field. ExtData and Receipt text goes to parseExtData and parseReceipt, which
 * split and decode it. The base64Coder instance is the only state kept between calls.
 */
package com.welrador.dejapay;

import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooTransactionCardData;
import com.welrador.dejapay.models.DejavooTransactionRequest;
import com.welrador.dejapay.models.DejavooTransactionResponse;
import com.welrador.dejapay.models.DejavooTransactionType;
import com.welrador.dejapay.models.IDejavooPrintoutItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("TryWithIdenticalCatches")
public class TransactionConvertor {

    /**
     * Created once per convertor; it decodes incoming Sign and msg text and encodes the outgoing
     * signature and tethering message.
     */
    private final Base64Coder base64Coder;

    public TransactionConvertor()
    {
        this.base64Coder = new Base64Coder();
    }

    public DejavooTransactionResponse deserialize(String packetRaw) {
        return this.deserialize_2(packetRaw);
    }

    /**
     * Callers must pass a DejavooTransactionRequest; any other type fails the cast with
     * ClassCastException before any text is built.
     */
    public String serialize(Object request) {
        return serialize((DejavooTransactionRequest) request);
    }

    /**
     * Returns null when the XML cannot be parsed or read. Tags not listed below are ignored. On
     * each closing tag, the text used is the most recently read text; an element with no text of
     * its own gets "".
     */
    public DejavooTransactionResponse deserialize_2(String packetRaw) {

        DejavooTransactionResponse tResponse = new DejavooTransactionResponse();
        Map<String, String> map = new HashMap<>();

        // drop anything after the closing </xmp> tag
        int idx = packetRaw.lastIndexOf("</xmp>");
        // lastIndexOf finds the final closing tag, and adding 6, the length of "</xmp>", keeps the
        // tag itself in the cut; input without the tag is used whole.
        if(idx != -1)
            packetRaw = packetRaw.substring(0,idx + 6);

        // Whitespace between adjacent tags is removed so that the parser reports no
        // whitespace-only text, which would otherwise become the value seen at an enclosing end
        // tag and overwrite entries in the map.
        String input = packetRaw.replaceAll(">\\s*<", "><");

        try {

            String name, value = "", currentValue = "";
            int eventType;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // getBytes uses the platform default charset, and a null encoding leaves the encoding
            // to the parser's own detection.
            parser.setInput(new ByteArrayInputStream(input.getBytes()), null);
            // The stored raw packet is the trimmed, whitespace-collapsed text, not the string the
            // caller passed in.
            tResponse.setPacketRaw(input);
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Remembering the open tag and clearing value makes an empty element, such
                        // as <Message></Message>, end with "" instead of the previous element's
                        // text.
                        currentValue = name;
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        // The map stores text under the most recent start tag; only the error and
                        // code branches read it back.
                        value = parser.getText();
                        //save the current text
                        map.put(currentValue, value);
                        break;
                    case XmlPullParser.END_TAG:

                        // Values are stored as text except where converted: RespMSG and error are
                        // URL-decoded as UTF-8, Sign and msg go through base64Coder,
                        // SignatureRequired is true only for "true" in any case, SignatureTimeout
                        // falls back to 120 when it isn't a number, and a non-numeric port aborts
                        // the whole parse through the NumberFormatException catch.
                        if (name.equals("ResultCode")) {
                            // Only the text "0" counts as success; any other code, including an
                            // empty element, sets Failed.
                            if (value.equalsIgnoreCase("0"))
                                tResponse.setResultCode(DejavooTransactionResponse.ResultCode.Succeded);
                            else
                                tResponse.setResultCode(DejavooTransactionResponse.ResultCode.Failed);
                        } else if (name.equals("Message"))
                            tResponse.setMessage(value);
                        else if (name.equals("InvNum"))
                            tResponse.setInvoiceNumber(value);
                        else if (name.equals("ExtData"))
                            parseExtData(tResponse, value);
                        else if (name.equals("Receipt"))
                            parseReceipt(tResponse, value);
                        else if (name.equals("PNRef"))
                            tResponse.setPnReference(value);
                        else if (name.equals("AuthCode"))
                            tResponse.setAuthenticationCode(value);
                        else if (name.equals("RefId"))
                            tResponse.setReferenceId(value);
                        else if (name.equals("RegisterId"))
                            tResponse.setRegisterId(value);
                        else if (name.equals("RespMSG"))
                            tResponse.setResponseMessage(URLDecoder.decode(value, "UTF-8"));
                        else if (name.equals("hostname"))
                            tResponse.setTetheringHost(value);
                        else if (name.equals("port"))
                            tResponse.setTetheringPort(Integer.parseInt(value));
                        else if (name.equals("security"))
                            tResponse.setTetheringSecurity(value);
                        else if (name.equals("protocol"))
                            tResponse.setTetheringProtocol(value);
                        else if (name.equals("SignatureTimeout"))
                            tResponse.setSignatureTimeout(parseSignatureTimeout(value, 120));
                        else if (name.equals("SignatureRequired"))
                            tResponse.setSignatureRequired(value == null ? false : value.equalsIgnoreCase("true"));
                        else if (name.equals("EMVData"))
                            tResponse.setEmvData(value);
                        else if (name.equals("Sign"))
                            tResponse.setSign(this.base64Coder.decode(value));
                        else if (name.equals("msg"))
                            tResponse.setTetheringMessage(this.base64Coder.decode(value));
                        else if (name.equals("error"))
                        {
                            // Reading from the map instead of value means an <error> element that
                            // never had text of its own leaves the error unset rather than setting
                            // it to "".
                            if(map.containsKey(name))
                                tResponse.setError(URLDecoder.decode(map.get(name), "UTF-8"));
                        }
                        else if (name.equals("code"))
                        {
                            // The same rule applies to code: it is set only when text followed a
                            // <code> start tag, and that text is kept undecoded.
                            if(map.containsKey(name))
                                tResponse.setErrorCode(map.get(name));
                        }
                        else if(name.equals("PaymentType"))
                        {
                            // The text is matched against enum constant names, ignoring case; text
                            // that matches no constant leaves the payment type unset.
                            for (DejavooPaymentType paymentType : DejavooPaymentType.values())
                            {
                                if(paymentType.name().equalsIgnoreCase(value))
                                {
                                    tResponse.setPaymentType(paymentType);
                                    break;
                                }
                            }

                        }
                        else if(name.equals("TransType"))
                        {

                            // The text "Purchase Correction" maps to Void before the name match;
                            // any other text is matched against constant names, ignoring case, and
                            // leaves the type unset when none matches.
                            if(value.equalsIgnoreCase("Purchase Correction"))
                                tResponse.setTransactionType(DejavooTransactionType.Void);
                            else
                            {
                                for (DejavooTransactionType transactionType : DejavooTransactionType.values())
                                {
                                    if(transactionType.name().equalsIgnoreCase(value))
                                    {
                                        tResponse.setTransactionType(transactionType);
                                        break;
                                    }
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            // A parse or read failure, or a non-numeric port, discards the partly filled response.
            return null;
        } catch (IOException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }

        return tResponse;
    }

    /**
     * Elements are appended in a fixed order, each followed by a newline, and optional fields are
     * left out when null or empty. A request with every optional field unset still yields
     * <request> holding just the SignCapable element.
     */
    public String serialize(DejavooTransactionRequest request) {

        String packet = "";

        if(request.getPaymentType()!= null)
            packet += "<PaymentType>" + request.getPaymentType().name() + "</PaymentType>\n";

        if(request.getTransactionType() != null)
            packet += "<TransType>" + request.getTransactionType().name() + "</TransType>\n";

        // formatElement returns "" for null and empty strings, so each of these elements appears
        // only when its value is set.
        packet += formatElement(request.getAuthenticationKey(), "AuthKey");
        packet += formatElement(request.getAmount(), "Amount");
        packet += formatElement(request.getTip(), "Tip");
        packet += formatElement(request.getPoints(), "Points");
        packet += formatElement(request.getInvoiceNumber(), "InvNum");
        packet += formatElement(request.getReferenceId(), "RefId");
        packet += formatElement(request.getAuthenticationCode(), "AuthCode");
        packet += formatElement(request.getClerkId(), "ClerkId");
        packet += formatElement(request.getTableNumber(), "TableNum");
        packet += formatElement(request.getTickerNumber(), "TicketNum");
        packet += formatElement(request.getAcntLast4(), "AcntLast4");
        packet += formatElement(request.getRegisterId(), "RegisterId");
        packet += formatElement(request.getParameter(), "Param");
        packet += formatElement(request.getToken(), "Token");

        // Each printout item's data becomes one line. The lines go inside ItemList, which is
        // wrapped in ExtReceiptData, so two items "A" and "B" give
        // <ExtReceiptData><ItemList>A\nB\n</ItemList>\n</ExtReceiptData>\n.
        if(request.getPrinter() != null && request.getPrinter().size() > 0)
        {
            String printData = "";
            for (IDejavooPrintoutItem item: request.getPrinter())
            {
                printData += item.data() + "\n";
            }

            packet += formatElement(formatElement(printData, "ItemList"), "ExtReceiptData");
        }


        if(request.getFrequency()!= null)
            packet += formatElement(request.getFrequency().name(), "Frequency");

        if(request.getReceiptType() != null)
            packet += "<GetReceipt>" + request.getReceiptType().name() + "</GetReceipt>\n";

        if(request.getPrintReceipt() != null)
            packet += "<PrintReceipt>" + request.getPrintReceipt().name() + "</PrintReceipt>\n";

        // SignCapable is the only element that is always written, as true or false.
        packet += "<SignCapable>"+ (request.isSignatureCapable()? "true" : "false") + "</SignCapable>\n";

        // Card data is sent as comma-separated key=value pairs in a single element; because dic is
        // a HashMap, the order of the pairs is not fixed.
        if(request.getCardData() != null) {

            DejavooTransactionCardData cardData = request.getCardData();
            Map<String, String> dic = new HashMap<>();

            // EntType is always added, so the pair string holds at least one pair, and cutting its
            // last character removes only the trailing comma.
            dic.put("EntType", cardData.getEntType().getValue());

            // Manual entry sends the typed card fields, each only when it is non-null; any other
            // entry type sends both track strings, with null written as "".
            if(cardData.getEntType() == DejavooTransactionCardData.Type.Manual) {

                if(cardData.getPAN() != null)
                    dic.put("PAN", cardData.getPAN());

                if(cardData.getExpiryDate() != null)
                    dic.put("ExpDate", String.valueOf(cardData.getExpiryDate()));

                if(cardData.getAVS() != null)
                    dic.put("AVS", orEmpty(cardData.getAVS()));

                if(cardData.getZIP() != null)
                    dic.put("ZIP", orEmpty(cardData.getZIP()));

                if(cardData.getCVV() != null)
                    dic.put("CVV", orEmpty(cardData.getCVV()));

                // CardPresent is sent as 1 or 0 and left out when it is null.
                if(cardData.getCardPresent() != null) {
                    if (cardData.getCardPresent())
                        dic.put("CardPresent", "1");
                    else
                        dic.put("CardPresent", "0");
                }
            }
            else {

                dic.put("Track1", orEmpty(cardData.getTrack1()));
                dic.put("Track2", orEmpty(cardData.getTrack2()));
            }

            String cardDataString = "";
            for(Map.Entry<String, String> keyValuePair : dic.entrySet())
                cardDataString +=  keyValuePair.getKey() + "=" + keyValuePair.getValue() + ",";

            packet += "<CardData>"+
                    cardDataString.substring(0, cardDataString.length() - 1) +
                    "</CardData>\n";
        }

        byte[] signature = request.getSignature();
        // The signature is sent Base64-encoded, and only when the encoding gives a non-empty
        // string.
        if(signature!=null)
        {
            String sign = this.base64Coder.encode(signature);
            if(!TransactionConvertor.isEmpty(sign))
                packet += "<Sign>"+ sign + "</Sign>\n";
        }

        if(request.getTetheringMessage() != null) {

            String msg = this.base64Coder.encode(request.getTetheringMessage());
            // Line breaks in the encoded text are removed before it is wrapped in <msg>, and
            // nothing is written if the result is empty.
            msg = msg.replace("\n", "");
            if(!TransactionConvertor.isEmpty(msg))
                packet += "<msg>"+ msg + "</msg>\n";
        }

        // Custom fields become numbered pairs, Cust1/Cust1Value, Cust2/Cust2Value and so on, in
        // the map's iteration order; an empty key or value drops only that element, while the
        // number still advances.
        if(request.getCustomFields() != null)
        {
            int i = 1;
            for(Map.Entry<String, String> entry : request.getCustomFields().entrySet())
            {
                packet += formatElement(entry.getKey(), String.format("Cust%d", i));
                packet += formatElement(entry.getValue(), String.format("Cust%dValue", i));

                i++;
            }
        }

        return "<request>" + packet + "</request>";
    }

    /**
     * Renders one element followed by a newline. Null and empty strings give "", a Float gets
     * exactly two fraction digits (the setters override the pattern's optional digits, so 3f gains
     * two zeros and DecimalFormat rounds half-even), and any other value uses its toString.
     */
    private static <T> String formatElement(T value, String elementName)
    {
        if (value == null)
            return "";
        else if (value instanceof String)
        {
            String element = (String)value;
            if(!TransactionConvertor.isEmpty(element))
                return "<" + elementName + ">"+ element + "</" + elementName + ">\n";
            else
                return "";
        }
        else if (value instanceof Float)
        {
            DecimalFormat df = new DecimalFormat("#.##");
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            return "<" + elementName + ">"+ df.format(value) + "</" + elementName + ">\n";
        }
        else
            return "<" + elementName + ">"+ value + "</" + elementName + ">\n";
    }

    /**
     * Splits the text on commas into trimmed key=value pairs, keeping their order; a piece with no
     * "=" or with more than one gets "", so "App=CREDIT,Tip,X=a=b" gives App=CREDIT, Tip="" and
     * X="".
     */
    private static void parseExtData(DejavooTransactionResponse tResponse, String rawData)
    {
        try{

            Map<String, String> dic = new LinkedHashMap<>();

            ArrayList<String> lines = new ArrayList<String>(Arrays.asList(rawData.split(",")));
            for (String line : lines) {

                String [] parts = line.split("=");
                String key = parts[0].trim();
                if(parts.length == 2)
                    dic.put(key, parts[1].trim());
                else
                    dic.put(key, "");
            }

            // Without an App entry the response is passed "" in place of the App value, but it
            // still receives every pair.
            if(!dic.containsKey("App")) {
                tResponse.setExtData("", dic);
                return;
            }

            tResponse.setExtData(dic.get("App"), dic);

        }catch(Exception e)
        {
            // A failure here is only printed, and parsing of the rest of the packet continues.
            e.printStackTrace();
        }
    }

    /**
     * Cuts the text into Customer= and Merchant= sections at each marker's first occurrence,
     * URL-decodes each section after its marker and stores it by receipt type.
     * "Customer=A+1Merchant=B%21" gives Merchant "B!" (at index 12, handled first) and then, with
     * that tail removed, Customer "A 1".
     */
    private void parseReceipt(DejavooTransactionResponse tResponse, String rawData) {

        //find the first occurrences, ordered from the last one,
        //and parse them
        Map<Integer, String> dic = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs.compareTo(lhs);
            }
        });

        Map<DejavooTransactionResponse.ReceiptType, String> decodedReceipts = new HashMap<>();
        String decodedLine = "";

        int index0 = rawData.indexOf("Customer=");
        if(index0 != -1)
            dic.put(index0, "Customer=");

        int index1 = rawData.indexOf("Merchant=");
        if(index1 != -1)
            dic.put(index1, "Merchant=");

        // Descending order matters: each section runs from its marker to the end of the remaining
        // text, and replace then removes that tail, so the earlier section no longer contains the
        // later one; text before the first marker is never stored.
        for(Integer index : dic.keySet())
        {
            String line = rawData.substring(index);
            String key = dic.get(index);
            rawData = rawData.replace(line, "");

            if(key.equals("Merchant="))
            {
                try {
                    // replace strips every copy of the marker from the section; the decoder then
                    // turns '+' into a space and decodes %XX escapes as UTF-8.
                    decodedLine = URLDecoder.decode(line.replace(key, ""), "UTF-8");
                    decodedReceipts.put(DejavooTransactionResponse.ReceiptType.Merchant, decodedLine);
                } catch (UnsupportedEncodingException e) {

                }
            }
            else if(key.equals("Customer="))
            {
                try {
                    decodedLine = URLDecoder.decode(line.replace(key, ""), "UTF-8");
                    decodedReceipts.put(DejavooTransactionResponse.ReceiptType.Customer, decodedLine);
                } catch (UnsupportedEncodingException e) {

                }
            }
        }

        tResponse.setRawReceipts(new HashMap<>(decodedReceipts));
    }

    private static boolean isEmpty(String str)
    {
        return (str == null || str.isEmpty());
    }

    /**
     * Returns 120.0 for text that isn't a number, such as "" from an empty element.
     */
    private static Double parseSignatureTimeout(String str, double defaultVal)
    {
        try{

            return Double.parseDouble(str);

        }catch (NumberFormatException ex)
        {
            ex.printStackTrace();
            return 120.0d;
        }
    }

    private static String orEmpty(String input)
    {
        if(input == null)
            return "";
        else
            return input;
    }
}
