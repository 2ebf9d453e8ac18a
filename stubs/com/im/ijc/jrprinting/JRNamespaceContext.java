/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/** Maps the prefix {@code jr} to the JasperReports namespace, for XPath over JRXML. */
public class JRNamespaceContext implements NamespaceContext {

    public static final String PREFIX = "jr";

    @Override
    public String getNamespaceURI(String prefix) {
        if (PREFIX.equals(prefix)) {
            return JRXMLTemplateBuilder.JR_NAMESPACE;
        }
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        return XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        return JRXMLTemplateBuilder.JR_NAMESPACE.equals(namespaceURI) ? PREFIX : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        String p = getPrefix(namespaceURI);
        return p == null ? Collections.<String>emptyIterator() : Collections.singletonList(p).iterator();
    }
}
