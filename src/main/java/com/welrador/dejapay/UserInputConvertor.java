/*
 * Converts user-input prompts to and from XML text. serialize builds an XmlElement tree, a request
 * root holding RegisterId, an optional AuthKey and a UserInput element that carries the prompt
 * settings as attributes, and renders it with toXml. deserialize_2 pull-parses the reply and
 * copies the latest text into the response as the RegisterId, UserInput and Message tags close.
 */
package com.welrador.dejapay;

import com.welrador.dejapay.models.DejavooUserInputRequest;
import com.welrador.dejapay.models.DejavooUserInputResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("TryWithIdenticalCatches")
public class UserInputConvertor {

    public DejavooUserInputResponse deserialize(String packetRaw) {
        return this.deserialize_2(packetRaw);
    }

    /**
     * Callers must pass a DejavooUserInputRequest; any other type fails the cast with
     * ClassCastException.
     */
    public String serialize(Object request) {
        return this.serialize((DejavooUserInputRequest) request);
    }

    /**
     * Returns null when the XML cannot be parsed or read. Only RegisterId, UserInput and Message
     * are read, with tag names compared case-insensitively, and each takes the most recently read
     * text; an element with no text of its own gets "".
     */
    public DejavooUserInputResponse deserialize_2(String packetRaw) {

        DejavooUserInputResponse tResponse = new DejavooUserInputResponse();
        Map<String, String> map = new HashMap<>();

        // Collapsing whitespace between tags stops whitespace-only text from becoming the value
        // read at an enclosing end tag.
        String input = packetRaw.replaceAll(">\\s*<", "><");

        try {

            String name, value = "", currentValue = "";
            int eventType;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(input.getBytes()), null);
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Clearing value at each start tag makes an empty element, such as
                        // <UserInput></UserInput>, yield "" rather than the preceding element's
                        // text.
                        currentValue = name;
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        //save the current text
                        map.put(currentValue, value);
                        break;
                    case XmlPullParser.END_TAG:

                        if (name.equalsIgnoreCase("RegisterId"))
                            tResponse.setRegisterId(value);
                        else if (name.equalsIgnoreCase("UserInput"))
                            tResponse.setUserInput(value);
                        else if (name.equalsIgnoreCase("Message"))
                            tResponse.setMessage(value);

                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return tResponse;
    }

    public String serialize(DejavooUserInputRequest request)
    {
        XmlElement rootElement = new XmlElement("request");
        // RegisterId is always written; a null id becomes "", which toXml renders as the
        // self-closing <RegisterId/>.
        rootElement.addChild(new XmlElement("RegisterId", DefaultValidator.nullToEmpty(request.getRegisterId())));
        if(!DefaultValidator.isNullOrEmpty(request.getAuthKey()))
            rootElement.addChild(new XmlElement("AuthKey", request.getAuthKey()));

        // UserInput never gets text or children, so toXml renders it self-closing with only its
        // attributes, for example <UserInput maxlen="4" hide="no"/>, in HashMap order.
        XmlElement userInputElement = new XmlElement("UserInput");
        if(!DefaultValidator.isNullOrEmpty(request.getTitle()))
            userInputElement.addAttribute("title", request.getTitle());

        if(request.getTimeout() != null)
            userInputElement.addAttribute("timeout", String.valueOf(request.getTimeout()));

        // Each optional setting becomes an attribute only when it is set; strings are also skipped
        // when empty, and numbers are written with String.valueOf.
        if(request.getInputLength() != null)
            userInputElement.addAttribute("maxlen", String.valueOf(request.getInputLength()));

        if(request.getType() != null)
            userInputElement.addAttribute("type", request.getType().getValue());

        if(!DefaultValidator.isNullOrEmpty(request.getMask()))
            userInputElement.addAttribute("mask", request.getMask());

        // hide is written as yes or no, not as true or false.
        if(request.getHide() != null)
            userInputElement.addAttribute("hide", request.getHide()? "yes" : "no");

        if(!DefaultValidator.isNullOrEmpty(request.getDefaultValue()))
            userInputElement.addAttribute("default", request.getDefaultValue());

        rootElement.addChild(userInputElement);

        return rootElement.toXml();
    }
}
