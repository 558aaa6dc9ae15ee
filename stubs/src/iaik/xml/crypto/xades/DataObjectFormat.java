// Stand-in for IAIK's iaik.xml.crypto.xades.DataObjectFormat (IAIK XML security can't be had): XAdES 1.3.2
// DataObjectFormat (ObjectReference attribute, Description, MimeType, Encoding).
package iaik.xml.crypto.xades;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class DataObjectFormat extends XAdESStructure {

    private final String description;
    private final String mimeType;
    private final String encoding;
    private final String objectReference;

    DataObjectFormat(String description, String mimeType, String encoding, String objectReference) {
        this.description = description;
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.objectReference = objectReference;
    }

    static DataObjectFormat unmarshal(Element e) {
        DataObjectFormat dof = new DataObjectFormat(text(e, XADES_NS, "Description"), text(e, XADES_NS, "MimeType"),
                text(e, XADES_NS, "Encoding"), attribute(e, "ObjectReference"));
        dof.element = e;
        return dof;
    }

    public String getDescription() {
        return description;
    }

    /** The reference to the signed data object, or null. */
    public URIReference getObjectReference() {
        return objectReference == null ? null : new URIReference() {
            @Override
            public String getURI() {
                return objectReference;
            }

            @Override
            public String getType() {
                return null;
            }
        };
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
        element = create(context, parent, nextSibling, XADES_NS, "DataObjectFormat");
        element.setAttributeNS(null, "ObjectReference", objectReference);
        if (description != null) {
            xades(context, element, "Description", description);
        }
        if (mimeType != null) {
            xades(context, element, "MimeType", mimeType);
        }
        if (encoding != null) {
            xades(context, element, "Encoding", encoding);
        }
        return element;
    }
}
