/*
 * Checks whether a string is well-formed XML by parsing it with a default DOM parser; any setup or
 * parse exception gives false.
 */
package org.op.opencv;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class XmlTools {
    /** true if the string is well-formed XML; false for null */
    public static boolean isValidXml(String xml) {
        if (xml == null) {
            return false;
        }
        try {
            // The parsed document is discarded, because only the success of parsing matters.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
