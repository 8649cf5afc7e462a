/*
 * Parses XML files into normalized DOM documents and provides the lookups the PMD report reader
 * needs: a single element by tag name, an attribute as a string that is never null, and direct
 * children by node name.
 */
package com.lanbeno.util.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtils
{
    private XmlUtils() {}

    public static Document parseFile(File xmlFile) throws Exception
    {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(new EmptyEntityResolver());
        Document doc = builder.parse(xmlFile);
        // normalize merges adjacent text nodes, so an element's text that was split across nodes
        // is seen as one first child.
        doc.normalize();
        return doc;
    }

    public static Document parsePath(String path) throws Exception
    {
        return parseFile(new File(path));
    }

    public static Node findUniqueElement(Document doc, String name)
    {
        NodeList list = doc.getElementsByTagName(name);
        // Zero or several matches both give null. Example: two "pmd" elements give null, not the
        // first one.
        return (list.getLength() == 1) ? list.item(0)  : null;
    }

    /**
     * A missing attribute gives "". The node must be an element, because getAttributes returns
     * null for other node types and the call below would then throw.
     */
    public static String getAttribute(Node node, String name)
    {
        String value = "";
        if (node.getAttributes().getNamedItem(name) != null)
        {
            value = node.getAttributes().getNamedItem(name).getNodeValue(); //获取XML文件中节点node属性name的值
        }
        return StringUtil.nullToEmpty(value);
    }

    /**
     * Only direct children are checked, by exact node name, and they are returned in document
     * order. A null or childless node gives an empty array, never null.
     */
    public static Node[] getChildrenByName(Node node, String name)
    {
        final List result = new ArrayList();

        if (node != null && node.hasChildNodes())
        {
            final NodeList children = node.getChildNodes();
            Node currentChild = null;
            for (int i = 0, n = children.getLength(); i < n; i++)
            {
                currentChild = children.item(i);
                if (currentChild.getNodeName().equals(name))
                {
                    result.add(currentChild);
                }
            }

            final Node[] arrayToReturn = new Node[result.size()];
            result.toArray(arrayToReturn);
            return arrayToReturn;
        }

        return new Node[0];
    }
}
