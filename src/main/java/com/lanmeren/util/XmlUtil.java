/*
 * Static helpers that parse XML into JDOM Documents with external entity resolution turned off,
 * and that check elements for required attributes and non-blank text.
 */
package com.lanmeren.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class XmlUtil {
	public static Document FileToDocument (String fileName) throws JDOMException, IOException{
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        File f = new File(fileName);
        if (!f.exists()) {
            // A missing file yields null rather than an exception; parse errors still throw.
            return null;
        }
        return builder.build(f);
    }
	public static Document InputSourceToDocument (InputSource is) throws JDOMException, IOException{
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder.build(is);
    }
	/**
	 * Returns false only when an attribute flagged true is absent; for optional entries the test
	 * reduces to the value being non-null, which then always holds. Example: {id:true, name:false}
	 * on an element carrying only name fails because id is missing.
	 */
	public static boolean isLegalAttribute(Element element, Map<String,Boolean> attributes) {
		String name;
		boolean necessary;
		Set<Map.Entry< String,Boolean >> entrySet = attributes.entrySet();
		Iterator<Map.Entry< String,Boolean >> entries = entrySet.iterator();
		while (entries.hasNext()) {
			Map.Entry< String,Boolean> entry = entries.next();
			name = entry.getKey();
			necessary = entry.getValue().booleanValue();
			if (necessary || element.getAttributeValue(name) != null) {
				if (element.getAttributeValue(name) == null) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static boolean isLegalElement(Element element) {
		// Only the element's own trimmed text is tested, not text held by child elements.
		return !StringUtil.isBlank(element.getTextTrim());
	}
	public static boolean isValidElement(Element element) {
		// A null element gives false instead of an exception.
		return (element == null ? false : XmlUtil.isLegalElement(element));
	}
}
