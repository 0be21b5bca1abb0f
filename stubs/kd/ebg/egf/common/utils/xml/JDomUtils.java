package kd.ebg.egf.common.utils.xml;

import org.jdom2.Element;

/**
 * Stand-in for the host framework's JDOM helper: adds children and reads child text.
 */
public class JDomUtils {
    public static Element addChild(Element parent, String name) {
        return addChild(parent, new Element(name));
    }

    public static Element addChild(Element parent, Element child) {
        parent.addContent(child);
        return child;
    }

    public static Element addChild(Element parent, String name, String text) {
        return addChild(parent, name).setText(text);
    }

    /**
     * The trimmed text of the named child, or null when there is no such child.
     */
    public static String getChildTextTrim(Element parent, String name) {
        return parent.getChildTextTrim(name);
    }
}
