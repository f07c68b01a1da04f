/*
 * Turns a printout reply XML into a DejavooPrintoutResponse with a pull parser and builds single
 * XML elements for outgoing text. parseResponse removes whitespace between tags, walks the parser
 * events, and sets response fields from the text of RespMSG, Message and RegisterId elements as
 * each one closes. A parse or read failure returns null instead of a partially filled response.
 * toXmlElement returns an empty string for null or empty-string values, so absent values add
 * nothing when results are concatenated.
 */
package com.welrador.dejapay;

import com.welrador.dejapay.models.DejavooPrintoutResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class DejavooXmlHelper {
    public static DejavooPrintoutResponse parseResponse(String xml) {

        DejavooPrintoutResponse response = new DejavooPrintoutResponse();

        Map<String, String> values = new HashMap<>();
        // Collapses whitespace between adjacent tags, e.g. ">\n  <" becomes "><", so indentation
        // yields no TEXT events stored as element text; a null xml throws NullPointerException
        // here, outside the try.
        xml = xml.replaceAll(">\\s*<", "><");

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The bytes use the platform default charset, and passing null as the encoding lets
            // the parser determine it.
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);

            // tag holds the name of the most recently opened element and is the key for text
            // stored in values.
            String name, tag = "";
            int eventType = parser.getEventType();
            // Holds the text of the element most recently opened; it is cleared at each START_TAG
            // so that an element with no text of its own gets "" at its END_TAG.
            String text = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events; only the START_TAG and END_TAG branches use
                // name.
                name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = name;
                        text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        // Text is stored under the latest opened tag, so a later element with the
                        // same name overwrites the earlier value.
                        values.put(tag, text);
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("RespMSG")) {
                            response.setResponseMessage(text);
                        } else if (name.equals("Message")) {
                            response.setMessage(text);
                            // Any Message text other than Success, ignoring case and including an
                            // empty element, sets the result to Failed.
                            if (text.equalsIgnoreCase("Success")) {
                                response.setResultCode(DejavooPrintoutResponse.ResultCode.Succeded);
                            } else {
                                response.setResultCode(DejavooPrintoutResponse.ResultCode.Failed);
                            }
                        } else if (name.equals("RegisterId")) {
                            response.setRegisterId(text);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Callers get null on a malformed document, not a Failed response, so they have to
            // check for null.
            return null;
        } catch (IOException e) {
            return null;
        }


        return response;
    }

    /**
     * Wraps the value's toString in an element named name, followed by a newline, e.g. (5, "Amt")
     * gives "<Amt>5</Amt>\n"; the value is inserted as-is.
     */
    static <T> String toXmlElement(T value, String name) {
        if (value == null) return "";
        if (value instanceof String) {
            String str = (String) value;
            // An empty string yields "" just like a null value.
            if (str == null || str.isEmpty()) return "";
            else return "<" + name + ">" + value + "</" + name + ">\n";
        }
        return "<" + name + ">" + value + "</" + name + ">\n";
    }
}
