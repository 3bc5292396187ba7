/*
 * Parses XML text into a dom4j Document and writes a Document back out as UTF-8 bytes;
 * OfdConvertUtil uses the second for its SVG output.
 */
package com.dornemex.util;

import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class XmlUtil {
    public static Document loadXML(String xml) throws DocumentException {
        return DocumentHelper.parseText(xml);
    }

    /**
     * The document as UTF-8 XML, declaration included.
     */
    public static byte[] toByteArray(Document document) {
        return document.asXML().getBytes(StandardCharsets.UTF_8);
    }
}
