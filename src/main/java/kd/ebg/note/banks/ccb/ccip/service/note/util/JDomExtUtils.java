package kd.ebg.note.banks.ccb.ccip.service.note.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * The XML helpers of the bank's messages, beside those of the host's JDomUtils.
 */
public class JDomExtUtils extends JDomUtils {

    /**
     * Adds a child whose value is written as a CDATA section; a null value gives an empty one.
     */
    public static Element addChildCDData(Element parent, String name, String value) {
        Element child = addChild(parent, name);
        child.addContent(new CDATA(value == null ? "" : value));
        return child;
    }

    public static Element getChildElement(Element parent, String name) {
        return parent.getChild(name);
    }

    public static String getChildText(Element parent, String name) {
        return parent.getChildText(name);
    }

    /**
     * The whole message, with an XML declaration naming the charset.
     */
    public static String root2String(Element root, String charset) {
        return new XMLOutputter(Format.getRawFormat().setEncoding(charset)).outputString(new Document(root));
    }

    /**
     * Parses a message, read in the charset it was sent in, and returns its root element.
     */
    public static Element string2Root(String xml, String charset) {
        try {
            return new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes(charset))).getRootElement();
        } catch (JDOMException | IOException e) {
            throw EBExceiptionUtil.serviceException("unreadable XML message: " + e.getMessage(), e);
        }
    }
}
