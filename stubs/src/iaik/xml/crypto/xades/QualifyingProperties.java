// Stand-in for IAIK's iaik.xml.crypto.xades.QualifyingProperties (IAIK XML security can't be had): XAdES 1.3.2
// QualifyingProperties, marshalled into its ds:Object when Santuario marshals the signature, or read back.
package iaik.xml.crypto.xades;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class QualifyingProperties extends XAdESStructure {

    private final SignedProperties signedProperties;
    private UnsignedProperties unsignedProperties;
    private final String target;
    private final String id;

    QualifyingProperties(SignedProperties sp, UnsignedProperties up, String target, String id) {
        this.signedProperties = sp;
        this.unsignedProperties = up;
        this.target = target;
        this.id = id;
    }

    public static boolean isQualifyingProperties(Element e) {
        return XADES_NS.equals(e.getNamespaceURI()) && "QualifyingProperties".equals(e.getLocalName());
    }

    /**
     * @param factory reads the signatures of counter-signatures
     */
    public static QualifyingProperties unmarshal(Element e, XMLSignatureFactory factory) throws MarshalException {
        Element sp = child(e, XADES_NS, "SignedProperties");
        Element up = child(e, XADES_NS, "UnsignedProperties");
        QualifyingProperties qp = new QualifyingProperties(sp == null ? null : SignedProperties.unmarshal(sp),
                up == null ? null : UnsignedProperties.unmarshal(up, factory), attribute(e, "Target"), attribute(e, "Id"));
        qp.element = e;
        return qp;
    }

    public SignedProperties getSignedProperties() {
        return signedProperties;
    }

    public UnsignedProperties getUnsignedProperties() {
        return unsignedProperties;
    }

    public String getTarget() {
        return target;
    }

    public String getId() {
        return id;
    }

    /** The unsigned signature properties in the document, added there when missing. */
    UnsignedSignatureProperties unsignedSignatureProperties(DOMCryptoContext context) throws MarshalException {
        if (element == null) {
            throw new MarshalException("The QualifyingProperties are not marshalled yet");
        }
        if (unsignedProperties == null) {
            unsignedProperties = new UnsignedProperties(null, null);
            unsignedProperties.marshal(context, element, null);
        }
        return unsignedProperties.unsignedSignatureProperties(context);
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "QualifyingProperties");
        element.setAttributeNS(null, "Target", target);
        setId(context, element, id);
        if (signedProperties != null) {
            signedProperties.marshal(context, element, null);
        }
        if (unsignedProperties != null) {
            unsignedProperties.marshal(context, element, null);
        }
        return element;
    }
}
