package com.elranex.eap.util.common;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * dom4j helpers.
 */
public class XmlUtil {

    /**
     * Creates a new UTF-8 document with a root element of the given name and returns that root.
     */
    public static Element createXml(String rootName) {
        Document document = DocumentHelper.createDocument();
        // Sets the encoding named in the XML declaration. The document stays reachable from the
        // returned root.
        document.setXMLEncoding("UTF-8");
        return document.addElement(rootName);
    }
}
