// Stand-in for IAIK's iaik.xml.crypto.xades.OCSPRef (IAIK XML security can't be had): XAdES 1.3.2 OCSPRef,
// read back from documents only.
package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class OCSPRef extends XAdESStructure {

    /** XAdES OCSPIdentifier: responder (ByName, or base64 ByKey) and ProducedAt. */
    public record OCSPIdentifier(String uri, String responderID, Date producedAt) {
    }

    private final OCSPIdentifier ocspIdentifier;

    private OCSPRef(OCSPIdentifier ocspIdentifier) {
        this.ocspIdentifier = ocspIdentifier;
    }

    static OCSPRef unmarshal(Element e) throws MarshalException {
        Element id = required(e, XADES_NS, "OCSPIdentifier");
        Element responder = required(id, XADES_NS, "ResponderID");
        String by = text(responder, XADES_NS, "ByName");
        OCSPRef ref = new OCSPRef(new OCSPIdentifier(attribute(id, "URI"),
                by != null ? by : text(responder, XADES_NS, "ByKey"),
                parseDate(text(id, XADES_NS, "ProducedAt"))));
        ref.element = e;
        return ref;
    }

    public OCSPIdentifier getOCSPIdentifier() {
        return ocspIdentifier;
    }

    /** Read back only: references are written to documents as they were read. */
    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        if (element == null) {
            throw new MarshalException("OCSPRef is read back only");
        }
        Node copy = parent.getOwnerDocument().importNode(element, true);
        return parent.insertBefore(copy, nextSibling);
    }
}
