/*
 * Converts user-choice prompts to and from XML text. serialize builds an XmlElement tree and
 * renders it with toXml: a request root holding RegisterId, an optional AuthKey and a UserChoice
 * element, whose attributes describe the prompt and whose Choice children carry the options.
 * deserialize_2 pull-parses the reply and copies the latest text into the response as the
 * RegisterId, UserChoice and Message tags close.
 */
package com.welrador.dejapay;

import com.welrador.dejapay.models.DejavooUserChoiceRequest;
import com.welrador.dejapay.models.DejavooUserChoiceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("TryWithIdenticalCatches")
public class UserChoiceConvertor {

    public DejavooUserChoiceResponse deserialize(String packetRaw) {
        return this.deserialize_2(packetRaw);
    }

    /**
     * Callers must pass a DejavooUserChoiceRequest; any other type fails the cast with
     * ClassCastException.
     */
    public String serialize(Object request) {
        return this.serialize((DejavooUserChoiceRequest) request);
    }

    /**
     * Returns null when the XML cannot be parsed or read. Only RegisterId, UserChoice and Message
     * are read, with tag names compared case-insensitively, and each takes the most recently read
     * text; an element with no text of its own gets "".
     */
    public DejavooUserChoiceResponse deserialize_2(String packetRaw) {

        DejavooUserChoiceResponse tResponse = new DejavooUserChoiceResponse();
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
                        // Clearing value at each start tag makes an empty element yield "" rather
                        // than the preceding element's text.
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
                        else if (name.equalsIgnoreCase("UserChoice"))
                            tResponse.setUserChoice(value);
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

    public String serialize(DejavooUserChoiceRequest request)
    {
        XmlElement rootElement = new XmlElement("request");
        // RegisterId is always written; a null id becomes "", which toXml renders as the
        // self-closing <RegisterId/>.
        rootElement.addChild(new XmlElement("RegisterId", DefaultValidator.nullToEmpty(request.getRegisterId())));
        if(!DefaultValidator.isNullOrEmpty(request.getAuthKey()))
            rootElement.addChild(new XmlElement("AuthKey", request.getAuthKey()));

        XmlElement userChoiceElement = new XmlElement("UserChoice");
        if(!DefaultValidator.isNullOrEmpty(request.getTitle()))
            userChoiceElement.addAttribute("title", request.getTitle());

        if(request.getTimeout() != null)
            userChoiceElement.addAttribute("timeout", String.valueOf(request.getTimeout()));

        // count always equals the number of Choice children added below; an empty list gives
        // count="0" and a self-closing UserChoice element, since it then has neither text nor
        // children.
        userChoiceElement.addAttribute("count", String.valueOf(request.getChoices().size()));

        for (String choice : request.getChoices())
        {
            // Each option becomes its own Choice element, in list order; a null or empty option
            // renders as <Choice/>.
            XmlElement choiceElement = new XmlElement("Choice", choice);
            userChoiceElement.addChild(choiceElement);
        }

        rootElement.addChild(userChoiceElement);

        return rootElement.toXml();
    }
}
