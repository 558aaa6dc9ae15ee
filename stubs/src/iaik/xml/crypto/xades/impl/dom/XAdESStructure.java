// Stand-in part of IAIK's XAdES DOM implementation (IAIK XML security can't be had): base of the XAdES 1.3.2
// properties, marshalled as DOM elements; Santuario marshals them when they sit in a ds:Object.
package iaik.xml.crypto.xades.impl.dom;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.datatype.DatatypeFactory;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XAdESStructure extends DOMStructure {

    public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    public static final String DS_NS = XMLSignature.XMLNS;

    /** The element this structure was marshalled to or read from. */
    protected Element element;

    /**
     * Marshals this structure as a child of parent, before nextSibling (null: at the end).
     *
     * @return the element written
     */
    public abstract Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException;

    @Override
    public void marshal(Node parent, String dsPrefix, DOMCryptoContext context) throws MarshalException {
        marshal(context, parent, null);
    }

    public Element getElement() {
        return element;
    }

    /**
     * A new element of the namespace, with the context's prefix for it ("xades", "ds" by default), declaring the
     * prefix where it is not yet in scope.
     */
    public static Element create(DOMCryptoContext context, Node parent, Node next, String ns, String localName) {
        Document doc = parent instanceof Document d ? d : parent.getOwnerDocument();
        String def = XADES_NS.equals(ns) ? "xades" : "ds";
        String prefix = context == null ? def : context.getNamespacePrefix(ns, def);
        if (prefix == null) {
            prefix = "";
        }
        Element e = doc.createElementNS(ns, prefix.isEmpty() ? localName : prefix + ":" + localName);
        if (!ns.equals(parent.lookupNamespaceURI(prefix.isEmpty() ? null : prefix))) {
            e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                    prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, ns);
        }
        parent.insertBefore(e, next);
        return e;
    }

    public static Element xades(DOMCryptoContext context, Node parent, String localName) {
        return create(context, parent, null, XADES_NS, localName);
    }

    public static Element xades(DOMCryptoContext context, Node parent, String localName, String text) {
        Element e = xades(context, parent, localName);
        e.setTextContent(text);
        return e;
    }

    public static Element ds(DOMCryptoContext context, Node parent, String localName, String text) {
        Element e = create(context, parent, null, DS_NS, localName);
        if (text != null) {
            e.setTextContent(text);
        }
        return e;
    }

    /** Sets the Id attribute, if any, and registers it as an XML ID in the DOM and the context. */
    public static void setId(DOMCryptoContext context, Element e, String id) {
        if (id == null) {
            return;
        }
        e.setAttributeNS(null, "Id", id);
        e.setIdAttributeNS(null, "Id", true);
        if (context != null) {
            context.setIdAttributeNS(e, null, "Id");
        }
    }

    /** The attribute value, or null when absent. */
    public static String attribute(Element e, String name) {
        return e.hasAttributeNS(null, name) ? e.getAttributeNS(null, name) : null;
    }

    /** Child elements with the namespace and local name (any local name when null). */
    public static List<Element> children(Node e, String ns, String localName) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && ns.equals(c.getNamespaceURI())
                    && (localName == null || localName.equals(c.getLocalName()))) {
                list.add(c);
            }
        }
        return list;
    }

    public static Element child(Element e, String ns, String localName) {
        List<Element> list = children(e, ns, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    public static Element required(Element e, String ns, String localName) throws MarshalException {
        Element c = child(e, ns, localName);
        if (c == null) {
            throw new MarshalException("Missing " + localName + " in " + e.getLocalName());
        }
        return c;
    }

    public static String text(Element e, String ns, String localName) {
        Element c = child(e, ns, localName);
        return c == null ? null : c.getTextContent().trim();
    }

    /** xsd:dateTime in UTC, whole seconds. */
    public static String formatDate(Date date) {
        return date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    public static Date parseDate(String text) throws MarshalException {
        try {
            return DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
        } catch (IllegalArgumentException ex) {
            throw new MarshalException("Bad xsd:dateTime " + text, ex);
        }
    }
}
