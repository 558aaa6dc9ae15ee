// Stand-in for IAIK's iaik.xml.crypto.xades.UnsignedProperties (IAIK XML security can't be had): XAdES 1.3.2
// UnsignedProperties.
package iaik.xml.crypto.xades;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.XAdESStructure;

public class UnsignedProperties extends XAdESStructure {

    private UnsignedSignatureProperties unsignedSignatureProperties;
    private final String id;

    UnsignedProperties(UnsignedSignatureProperties usp, String id) {
        this.unsignedSignatureProperties = usp;
        this.id = id;
    }

    static UnsignedProperties unmarshal(Element e, XMLSignatureFactory factory) throws MarshalException {
        Element usp = child(e, XADES_NS, "UnsignedSignatureProperties");
        UnsignedProperties up = new UnsignedProperties(
                usp == null ? null : UnsignedSignatureProperties.unmarshal(usp, factory), attribute(e, "Id"));
        up.element = e;
        return up;
    }

    public UnsignedSignatureProperties getUnsignedSignatureProperties() {
        return unsignedSignatureProperties;
    }

    UnsignedSignatureProperties unsignedSignatureProperties(DOMCryptoContext context) throws MarshalException {
        if (unsignedSignatureProperties == null) {
            unsignedSignatureProperties = new UnsignedSignatureProperties(null);
            unsignedSignatureProperties.marshal(context, element, element.getFirstChild());
        }
        return unsignedSignatureProperties;
    }

    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        element = create(context, parent, nextSibling, XADES_NS, "UnsignedProperties");
        setId(context, element, id);
        if (unsignedSignatureProperties != null) {
            unsignedSignatureProperties.marshal(context, element, null);
        }
        return element;
    }
}
