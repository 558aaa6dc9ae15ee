/*
 * Builds JAXP factories hardened against loading outside resources. Each call returns a new
 * factory. If a required feature cannot be set, the call throws IllegalStateException, so a partly
 * configured factory is never returned.
 */
package md.cts.cryptography.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML factories for signature files that may come from anyone: no DTD, no external entity,
 * stylesheet or schema is ever loaded.
 */
public final class SecureXml {

    private SecureXml() {
    }

    /**
     * Namespace aware, as XML signatures need. A document with a DOCTYPE fails to parse.
     */
    public static DocumentBuilderFactory documentBuilderFactory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            // Secure processing also makes the JDK parser enforce its entity expansion and size
            // limits.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // This ban also rules out entities declared inside the document itself.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // These switches keep external entities and DTDs from being loaded on their own, even
            // without the DOCTYPE ban.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
            // The JDK parser knows these features; another one that does not must not be used.
            throw new IllegalStateException("The XML parser cannot be secured", ex);
        }
        // setAttribute throws IllegalArgumentException for an attribute the implementation does
        // not support, and that exception is not caught here.
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        dbf.setXIncludeAware(false);
        // Entity references stay as nodes instead of being replaced by their text.
        dbf.setExpandEntityReferences(false);
        return dbf;
    }

    public static TransformerFactory transformerFactory() {
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            // For a transformer, secure processing also limits what a stylesheet may call, such as
            // extension functions.
            tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (TransformerConfigurationException ex) {
            throw new IllegalStateException("The XML transformer cannot be secured", ex);
        }
        // As with the parser, an unsupported attribute throws IllegalArgumentException, which is
        // not caught.
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return tf;
    }
}
