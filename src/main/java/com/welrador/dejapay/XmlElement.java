/*
 * Tree node that renders itself as an XML string: a name, optional text, attributes and child
 * elements, built up by the convertors' serialize methods and rendered recursively by toXml.
 */
package com.welrador.dejapay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlElement {

    private String name;
    private String text;
    private List<XmlElement> children;
    private Map<String, String> attributes;

    public XmlElement(String name)
    {
        this(name, "");
    }

    public XmlElement(String name, Integer text)
    {
        this(name, text != null ? String.valueOf(text) : "");
    }

    public XmlElement(String name, String text) {
        this.name = name;
        this.text = text;
        this.children = new ArrayList<>();
        this.attributes = new HashMap<>();
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void addChild(XmlElement item)
    {
        this.children.add(item);
    }

    public void addAttribute(String name, String value)
    {
        this.attributes.put(name, value);
    }

    public String toXml()
    {
        String xml = "<" + name;

        // Attributes come from a HashMap, so their order in the output isn't fixed; names and
        // values are written as given.
        for (Map.Entry<String, String> entry : this.attributes.entrySet())
            xml += " " + entry.getKey() + "=\"" + entry.getValue() + "\"";

        // Non-empty text takes precedence and any children are then not rendered; with neither
        // text nor children, the element closes itself, for example <RegisterId/>.
        if(!DefaultValidator.isNullOrEmpty(this.text))
        {
            xml += ">" + text;
            xml += "</" + name + ">";
        }
        else if(this.children.size() > 0)
        {
            xml += ">";
            for (XmlElement child : this.children)
                xml += child.toXml();

            xml += "</" + name + ">";
        }
        else
            xml += "/>";

        return xml;
    }
}
