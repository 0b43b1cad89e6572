/*
 * Both methods turn failure or absence into a value instead of an exception: parse returns null
 * and getValue returns "". Callers must therefore check parse's result for null.
 */
package it.nbf.evoapplibrary;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the server's XML reply and reads element text from it.
 */
public class XmlReader {

    /**
     * The parsed document, or null when the stream holds no well-formed XML.
     */
    public Document parse(InputStream in) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            // Any exception, I/O or parsing, ends here as null.
            return null;
        }
    }

    /**
     * Text of the first element named tagName below parent, or "" when there is none.
     */
    public String getValue(Element parent, String tagName) {
        // Searches all descendants in document order, not only direct children, so a same-named
        // element nested deeper can be the first match.
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() == 0) return "";
        String text = nodes.item(0).getTextContent();
        return text == null ? "" : text;
    }
}
